/*
 * Loads the ProxySettings library once so getProxyInfo can be called. A failure prints the trace
 * and leaves isInitialized false, so init retries.
 */
package lorlelin.nativeCode;

public class ProxySettingsNative
{
   public native static String getProxyInfo();

   private static boolean isInitialized = false;

   public static void init()
   {
      if( isInitialized )
         return;

      try
      {
         System.loadLibrary("ProxySettings");
      }
      catch( Throwable e )
      {
         e.printStackTrace();
         return;
      }

      isInitialized = true;
   }
}
