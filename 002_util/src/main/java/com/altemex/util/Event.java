/*
 * Something a queue model can run later by calling fire.
 */
package com.altemex.util;

public interface Event
{
    public void fire();
}
