/*
 * A list whose lookup is rebuilt on demand by reIndex().
 */
package com.altemex.util;

import java.util.List;

public interface HashedList<T>
extends List<T>
{
    public void reIndex();
}
