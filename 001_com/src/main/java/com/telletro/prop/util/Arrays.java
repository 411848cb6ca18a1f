package com.telletro.prop.util;

/**
 * Helper functions for adding and removing items from arrays
 */
public abstract class Arrays {

    /**
     * Returns the position of the first element equal to the given object.
     *
     * @param arr any array
     * @param obj object to look for
     * @return index of the first matching element, or -1 if none matches
     */
    public static final int indexOf(Object[] arr, Object obj) {
        // Both arguments are checked up front, so a null array or null search object throws even
        // when the array is empty.
        if (arr == null)
            throw new NullPointerException();
        if (obj == null)
            throw new NullPointerException();
        // Matching calls obj.equals on each element, so null elements are skipped rather than
        // matched.
        for (int i = 0; i < arr.length; i++)
            if (obj.equals(arr[i]))
                return i;
        return -1;
    }

    /**
     * Returns an array that contains contents of the current array minus the indicated element.
     *
     * @param arr any array
     * @param index index of object to remove
     * @return new array with all elements from original after removing the indicated index
     */
    @SuppressWarnings("unchecked")
    public static final <T> T[] removeAt(T[] arr, int index) {
        if (arr == null)
            throw new NullPointerException();
        if (index < 0 || index >= arr.length)
            throw new IllegalArgumentException("Invalid index " + index);
        // make room
        final T[] newArray = java.util.Arrays.copyOf(arr,arr.length-1);
        // copy old to new, but skip index to remove
        for (int i = 0,j=0; i < arr.length; i++) {
            if (i == index)
                continue; // skip
            newArray[j++] = arr[i];
        }
        return newArray;
    }

    /**
     * Returns an array that contains contents of the current array minus the indicated element.
     *
     * @param arr any array
     * @param entry object to remove
     * @return new array with all elements from original after removing the indicated entry
     */
    public static final <T> T[] removeFirst(T[] arr, T entry) {
        if (arr == null)
            throw new NullPointerException();
        if (entry == null)
            throw new NullPointerException();
        final int idx = indexOf(arr, entry);
        if (idx >= 0)
            return removeAt(arr, idx);
        // The same array instance comes back when entry is absent, so callers can test identity to
        // see whether anything was removed.
        return arr;
    }

    /**
     * Returns an array that contains contents of the current array and adds a new element on the end
     *
     * @param arr any array
     * @param t new object to add to array
     * @return new array with all elements from original with new object appended on the end
     */
    @SuppressWarnings("unchecked")
    public static final <T> T[] add(T[] arr, T t) {
        if (arr == null)
            throw new NullPointerException();
        if (t == null)
            throw new NullPointerException();
        // Because copyOf keeps the runtime type of arr, storing t throws ArrayStoreException if t
        // does not fit that type.
        final T[] newArray = java.util.Arrays.copyOf(arr,arr.length+1);
        newArray[newArray.length-1] = t;
        return newArray;
    }

    public static final long[] add(long[] arr, long t) {
        if (arr == null)
            throw new NullPointerException();
        final long[] newArray = java.util.Arrays.copyOf(arr,arr.length+1);
        newArray[newArray.length-1] = t;
        return newArray;
    }

    /**
     * Returns an array that contains contents of the current array and adds a new element on the end
     *
     * @param arr any array
     * @param t new object to add to array
     * @return new array with all elements from original with new object appended on the end
     */
    public static final int[] add(int[] arr, int t) {
        if (arr == null)
            throw new NullPointerException();
        final int[] newArray = java.util.Arrays.copyOf(arr,arr.length+1);
        newArray[newArray.length-1] = t;
        return newArray;
    }

    @SuppressWarnings("unchecked")
    /**
     * Returns an array that contains contents of the current array and appends the elements of another array
     *
     * @param arr any array
     * @param t elements to append to array
     * @return new array with all elements from original with the new elements appended on the end
     */
    public static final long[] add(long[] arr, long[] t) {
        if (arr == null)
            throw new NullPointerException();
        // t must not be null either; t.length throws before anything is copied.
        final long[] newArray = java.util.Arrays.copyOf(arr,arr.length+t.length);
        System.arraycopy(t, 0, newArray, arr.length, t.length);
        return newArray;
    }

    /**
     * Returns an array that contains contents of the current array and appends the elements of another array
     *
     * @param arr any array
     * @param t elements to append to array
     * @return new array with all elements from original with the new elements appended on the end
     */
    @SuppressWarnings("unchecked")
    public static final int[] add(int[] arr, int[] t) {
        if (arr == null)
            throw new NullPointerException();
        final int[] newArray = java.util.Arrays.copyOf(arr,arr.length+t.length);
        System.arraycopy(t, 0, newArray, arr.length, t.length);
        return newArray;
    }

    /**
     * Prepends rather than appends: add(5, [1,2]) gives [5,1,2].
     */
    public static final long[] add(long arr, long[] t) {
        final long[] newArray = new long[t.length + 1];
        newArray[0] = arr;
        System.arraycopy(t,0,newArray,1,t.length);
        return newArray;
    }

    public static final int[] add(int arr, int[] t) {
        final int[] newArray = new int[t.length+1];
        newArray[0] = arr;
        System.arraycopy(t,0,newArray,1,t.length);
        return newArray;
    }

}
