package com.telletro.prop;

/**
 * A Dictionary that returns {@link String#intern} handles to a byte array.
 * <p>
 * This class internally uses String.intern.  If you use this class,
 *  you do not need to use String.intern.
 *
 */
public interface AsciiDictionary {
    /**
     * Return an interned String representing a byte buffer.
     * 
     * @param buffer
     * @param off
     * @param len
     * @return An interned String of <tt>new String(buffer,off,len)</tt>.
     */
    String get(byte[] buffer, int off, int len);

}
