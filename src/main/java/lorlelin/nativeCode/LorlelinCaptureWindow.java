/*
 * Java bindings for a native capture window that opens a video device by index and copies frames
 * into caller-supplied arrays, plus a console demo. demoCamera loads the library and opens a
 * visible 640x480 window. It then grabs ten YUV frames half a second apart, prints a sample of
 * each and closes the window. main takes the device index from the first argument.
 */
package lorlelin.nativeCode;

import lorlelin.util.ThreadUtil;

public class LorlelinCaptureWindow {
    
    native public static boolean LorlelinCaptureWindowNative( int index, int width, int height, boolean isVisible );
    native public static void disconnectCaptureWindow();
    native public static void closeWindow();
    native public static void showWindow( boolean state );
    native public static boolean resize( int width, int height, boolean isFullScreen );
    /**
     * These capture methods are static synchronized, so they lock the class object and no two run
     * at once; the other native methods take no lock.
     */
    native public static synchronized boolean captureColorData( int[] pixels );
    native public static synchronized boolean captureBWData( byte[] bwPixels );
    native public static synchronized boolean captureYUVData( byte[] bwPixels );
    native public static synchronized boolean captureYUV22Data( byte[] bwPixels );
    native public static synchronized boolean captureSizedColorData( int[] pixels, int width, int height );
    native public static synchronized boolean captureSizedBWData( byte[] bwPixels, int width, int height );
    native public static synchronized boolean captureSizedYUVData( byte[] bwPixels, int width, int height );
    native public static synchronized boolean captureSizedYUV22Data( byte[] bwPixels, int width, int height );
    native public static int getDriverListCount();
    native public static String getDriverName( int index );

    private static boolean isLibraryLoaded = false;

    public static synchronized boolean loadLibrary() {
        String libraryName = "LorlelinCaptureDLL";
        if (isLibraryLoaded) 
            return true;

        try {
            System.loadLibrary(libraryName);
            isLibraryLoaded = true;
            return true;
        } catch (Throwable e) {
            System.out.println("ERROR: failed to load library " + libraryName);
            return false;
        }
    }

    public static void demoCamera( int deviceIndex)
    {
       loadLibrary();
       int resX = 640;
       int resY = 480;
       System.out.println( "Entering demoCamera deviceIndex="+deviceIndex );
       boolean success = LorlelinCaptureWindowNative( deviceIndex, resX, resY, true );
       System.out.println( "Succeeded: "+success );
       // A failed open returns before any capture, so closeWindow is never reached in that case.
       if( !success )
          return;

       // 3*640*480/2 = 460800 bytes, 1.5 bytes per pixel; the sampling loop reads indexes up to
       // 19*50 = 950.
       byte bData[] = new byte[ 3*resX*resY / 2 ];
       for( int i=0; i<10; i++ )
       {
          // The boolean result is ignored, so a failed capture still prints whatever the buffer
          // already holds.
          captureYUV22Data( bData );
          System.out.print( "Image: "+i+" data: " );
          for( int j=0; j<20; j++ )
          {
             if( j != 0 )
                System.out.print( ", " );
             System.out.print( bData[j*50] );
          }
          System.out.println();
          ThreadUtil.snore(500);
       }

       closeWindow();
       System.out.println( "Exiting demoCamera" );
    }

    public static void main( String args[] )
    {
       // Device 1 unless the first argument names another; a non-numeric argument makes parseInt
       // throw NumberFormatException.
       int deviceIndex = 1;
       if( args.length > 0 )
          deviceIndex = Integer.parseInt(args[0]);
       LorlelinCaptureWindow.demoCamera( deviceIndex );
    }
}
