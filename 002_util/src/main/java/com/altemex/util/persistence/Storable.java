/*
 * Requires implementers to expose a String identifier through getId.
 */
package com.altemex.util.persistence;

public interface Storable {
    String getId();
}
