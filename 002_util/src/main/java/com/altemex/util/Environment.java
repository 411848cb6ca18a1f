/*
 * Reads environment variables through a native library loaded once when the class initialises. If
 * loading fails, the error is printed, initialized stays false and getenv throws
 * IllegalStateException instead of calling the native method.
 */
package com.altemex.util;

@NativeLibraryAnnotation
public class Environment
{
    public static boolean initialized = false;

    static {
        try {
            System.loadLibrary("com_alrador_prop_util_Environment");
            initialized = true;
        }
        catch (UnsatisfiedLinkError usle) {
            usle.printStackTrace();
            initialized = false;
        }
    }

    public static String getenv(String name)
    {
        if (!initialized) throw new IllegalStateException("Error loading Environment library.");
        return nativeGetenv(name);
    }

    public static final native String nativeGetenv(String name) throws UnsatisfiedLinkError;
}
