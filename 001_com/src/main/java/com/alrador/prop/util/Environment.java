package com.alrador.prop.util;

import com.telletro.prop.NativeLibraryAnnotation;

@NativeLibraryAnnotation
public class Environment
{
   /** Boolean for if the native library initialized properly. */
   public static boolean initialized = false;

   /**
    * A load failure is recorded rather than thrown, so the class still loads. getenv then throws
    * IllegalStateException instead.
    */
   static 
   {
      try
      {
         System.loadLibrary("com_alrador_prop_util_Environment");
         initialized = true;
      }
      catch (UnsatisfiedLinkError usle)
      {
         usle.printStackTrace();
         initialized = false;
      }
   } 

   /**
    * 
    * @param s The string name of environment variable to be retrieved.
    * @return result The value of the named environment variable.
    * 
    */
   public static String getenv(String s)  
   {
      if (!initialized)
      {
         throw new IllegalStateException("Error loading Environment library.");
      }
      
      return nativeGetenv(s);
   }

   public final native static String nativeGetenv(String s) throws UnsatisfiedLinkError;
}
