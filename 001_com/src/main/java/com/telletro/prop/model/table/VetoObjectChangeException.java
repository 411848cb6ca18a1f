/*
 * A checked exception that carries only a message string, passed on to Exception.
 */
package com.telletro.prop.model.table;

public class VetoObjectChangeException extends Exception
{
    public VetoObjectChangeException(final String msg)
    {
        super(msg);
    }
}
