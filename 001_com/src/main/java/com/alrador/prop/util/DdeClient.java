package com.alrador.prop.util;

import com.telletro.prop.NativeLibraryAnnotation;

@NativeLibraryAnnotation
public class DdeClient
{
   /** Boolean for if the native library initialized properly. */
   public static boolean initialized = false;

   static 
   {
      try
      {
         System.loadLibrary("com_alrador_prop_util_DdeClient");
         initialized = true;
      }
      catch (UnsatisfiedLinkError usle)
      {
         usle.printStackTrace();
         initialized = false;
      }
   } 

   /**
    * Sends a command over a DDE link.
    * 
    * @param service The DDE service name, e.g. "winblp" for a Bloomberg terminal.
    * @param topic The DDE topic.
    * @param command The command to execute.
    * @return result 0 if the command was sent.
    * 
    */
   public static int sendDdeMessage(String service, String topic, String command)  
   {
      if (!initialized)
      {
         throw new IllegalStateException("Error loading DdeClient library.");
      }
      
      return nativeSendDdeMessage(service, topic, command);
   }

   public final native static int nativeSendDdeMessage(String service, String topic, String command) throws UnsatisfiedLinkError;
}
