package com.telletro.prop;

/**
 * An implementation for a dictionary designed to handle
 *  incoming byte buffers of ASCII characters and convert
 *  them into interned Strings.
 * 
 * <p>
 * Uses a tree where every node has an array of 127 children
 *  for quick byte lookup.
 * <p>
 * A warning about leakage: nodes are never removed, so this tree
 *  grows with every distinct String that is looked up.
 * <p>
 * This class is not synchronized.
 *
 */
public class AsciiDictionaryImpl implements AsciiDictionary {

    /**
     * Trie node. value is the interned string for the bytes on the path from the root; children
     * are indexed by byte value.
     */
    private static class Node {
        private final String value;

        private final Node[] children;

        Node(String value) {
            this.value = value;
            children = new Node[127];
        }

        String get(byte[] buffer, int off, int ioff, int len) {
            // Each call consumes one byte. Repeated lookups of the same bytes return the same
            // String instance without allocating.
            if (len == 0) {
                return value;
            }
            // The byte is used directly as the index, so only bytes 0..126 are accepted; 127 or
            // any negative byte throws ArrayIndexOutOfBoundsException.
            Node child = children[buffer[ioff]];
            if (child == null) {
                // Stores the prefix read so far. Looking up "IBM" at off 4, the child for 'B' has
                // ioff 5 and holds 5-4+1 = 2 bytes, "IB".
                child = new Node(new String(buffer, off, ioff - off + 1).intern());
                children[buffer[ioff]] = child;
            }
            return child.get(buffer, off, ioff + 1, len - 1);
        }
    }

    private Node root = new Node("");
    
    public String get(byte[] buffer, int off, int len) {
        return root.get(buffer,off,off,len);
    }
    
    
    private static byte[] combine(byte[] b1, byte[] b2) {
        byte[] b3 = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, b3, 0, b1.length);
        System.arraycopy(b2, 0, b3, b1.length, b2.length);
        return b3;
    }

    public static void main(String[] args) {
        String s1 = "MSFT";
        String s2 = "IBM";
        byte[] b1 = s1.getBytes();
        byte[] b2 = s2.getBytes();
        byte[] b3 = combine(b1, b2);
        AsciiDictionary dict = new AsciiDictionaryImpl();
        for (int i = 0; i < 5; i++) {
            System.out.println(dict.get(b3, 0, 4));
            System.out.println(dict.get(b3, 4, 3));
        }
    }

}
