/*
 * Java side of a native translator that redirects traffic between IP addresses and ports, plus
 * test helpers. The native methods work only after loadLibrary succeeds. main and demoTranslator
 * both open the adapter, add redirect rules around starting the translator, and at the end stop it
 * and then close the adapter. getIpAddress packs four octets into the int form the redirect calls
 * take. startServer is a socket test that listens on port 1700, the target port of the redirect in
 * main.
 */
package lorlelin.nativeCode;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;

import lorlelin.util.ThreadUtil;

public class AddressTranslator
{
   public static native boolean open();
   public static native boolean close();
   public static native boolean startTranslator();
   public static native boolean stopTranslator();
   public static native boolean isTranslatorRunning();
   public static native int getAdaptorHashCode();
   public static native int getAdaptorCount();
   public static native boolean addRemoteRedirect( int sourceAddress, int targetAddress, short sourcePort, short targetPort, int remoteAddress, int remotePort );
   public static native boolean addLocalRedirect( int sourceAddress, int targetAddress, short sourcePort, short targetPort );
   public static native boolean addSMBTranslations();
   
   private static Random random = null;

   public static synchronized int getRandomInt( int minInclusive, int maxInclusive )
   {
      if( random == null )
         random = new Random(System.currentTimeMillis());

      int range = maxInclusive - minInclusive + 1;
      // range counts both ends, so 5..9 gives 5, and floorMod keeps the offset in 0..4 even when
      // nextInt is negative. With bounds Integer.MIN_VALUE..Integer.MAX_VALUE, range wraps to 0
      // and floorMod throws ArithmeticException.
      return minInclusive + Math.floorMod(random.nextInt(), range);
   }
   
   public static int getIpAddress( int a, int b, int c, int d )
   {
      // a goes in the lowest byte. For 100,100,100,200 this gives 100 + 25600 + 6553600 +
      // (200<<24); 200<<24 sets the sign bit, so the result is -932944796.
      return a + (b<<8) + (c<<16) + (d<<24);
   }
   
   private static boolean isLibraryLoaded = false;

   /**
    * Returns true at once after a successful load. A failed load leaves the flag false, so a later
    * call tries again.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "RouterDll";

      if( isLibraryLoaded )
         return true;

      try
      {
         System.loadLibrary(libraryName);
         isLibraryLoaded = true;
         return true;
      }
      catch( Throwable e )
      {
         System.out.println( "ERROR: failed to load library " + libraryName );
         System.out.println( "      " + e );
         return false;
      }
   }

   private static void demoTranslator()
   {
      System.out.println( "Start...1" );

      // Open a adapter
      open();

      // Add a few local translation rules
      addLocalRedirect( getIpAddress(100, 100, 100, 200), getIpAddress(100, 100, 100, 200), (short)445, (short)1700 );
      addLocalRedirect( getIpAddress(100, 100, 100, 201), getIpAddress(100, 100, 100, 201), (short)445, (short)1701 );

      // Start the translator
      startTranslator();

      ThreadUtil.snore( 1000 );

      // Runs 8 hours, 60*60*8 = 28800 one-second sleeps, printing the time left whenever it is a
      // multiple of 10.
      int secondsRemaining = 60*60*8;

      while( secondsRemaining > 0 )
      {
         secondsRemaining--;
         ThreadUtil.snore( 1000 );
         if( secondsRemaining%10 == 0 )
            System.out.println( "Time: " + secondsRemaining );
      }

      // Close the adapter
      stopTranslator();
      close();
   }

   private static void snore( int dt )
   {
      try
      {
         Thread.sleep(dt);
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * Holds the latest accepted socket. Each loop copies it into a final local, so a handler thread
    * keeps its own connection after the next accept overwrites this field.
    */
   private static Socket tempSocket;

   /**
    * Loops on accept forever, starting one thread per connection. It returns only after binding or
    * accept throws, once the stack trace is printed.
    */
   public static void startServer()
   {
      try
      {
         ServerSocket serverSocket = new ServerSocket( 1700 );

         while(true)
         {
            tempSocket = serverSocket.accept();
            System.out.println( "Accepted socket" );
            final Socket acceptedSocket = tempSocket;
            Thread thread = new Thread()
            {
               public void run()
               {
                  try
                  {
                     Socket socket = acceptedSocket;

                     InputStream is = socket.getInputStream();
                     int c = is.read();
                     System.out.println( "Read: " + c );

                     PrintWriter pw = new PrintWriter( socket.getOutputStream() );
                     for( int i=0; i<10; i++ )
                     {
                        System.out.println( "Wrote data" );
                        pw.println( ""+i+". code="+c );
                        pw.flush();
                        snore( 250 );
                     }
                  }
                  catch( Exception e )
                  {
                     e.printStackTrace();
                  }
               }
            };
            thread.start();
         }
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
   }

   /**
    * startServer never returns normally, so this runs it on its own thread to keep the caller
    * free.
    */
   public static void startServerOnSeparateThread()
   {
      Thread thread = new Thread()
      {
         public void run()
         {
            startServer();
         }
      };
      thread.start();
   }

    public static void main( String[] args )
    {
       loadLibrary();

       System.out.println( "Opening translator..." );
       boolean success = open();
       System.out.println( "Opened translator result=" + success );

       System.out.println( "Starting translator..." );
       startTranslator();

       // Sends port 445 on one address to port 1700 on another, the port startServer listens on.
       addLocalRedirect( getIpAddress(100, 100, 100, 200), getIpAddress(100, 100, 100, 225), (short)445, (short)1700 );

       JFrame myFrame = new JFrame( "AddressTranslater" );
       myFrame.getContentPane().add( new JLabel("Close this window when done with translation") );
       myFrame.pack();
       // The window keeps the program alive. Closing it stops the translator, closes the adapter,
       // then exits.
       myFrame.addWindowListener( new WindowAdapter()
       {
          public void windowClosing( WindowEvent e )
          {
             System.out.println( "Stopping translator" );
             stopTranslator();
             System.out.println( "Stopped translator" );

             System.out.println( "Closing translator" );
             close();
             System.out.println( "Closed translator" );
             System.exit(0);
          }
       });
       myFrame.show();
    }
}
