/*
 * Runs a loopback TCP server for one native client at a time, on a thread the constructor starts.
 * Each client message is a big-endian int change type, an int byte length and that many UTF-8 path
 * bytes; a move adds a second length and path. Positive types are forwarded to
 * SocketFileMonitorImpl.processFileSocketEvent. Commands go the other way through static send
 * methods that write to the current connection's static dout, so they work only after a client has
 * connected. Any read failure closes the listener, waits two seconds and listens again, and each
 * new connection replays the last watched folder.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Socket server that exchanges change notifications with a native C program:
 * it reads file change events and sends watched folder commands.
 */

public class SocketServerForC implements Runnable {

    /**
     * Codes 1 to 7 arrive from the client as event types; codes 10 and above are sent to the
     * client as folder commands.
     */
    public static final int CHANGE_TYPE_CREATE = 1;
    public static final int CHANGE_TYPE_DELETE = 2;
    public static final int CHANGE_TYPE_MOVE = 3;
    public static final int CHANGE_TYPE_ADMIN_DATA_CHANGE = 4;
    public static final int CHANGE_TYPE_CONTENT_DATA_CHANGE = 5;
    public static final int CHANGE_TYPE_MOVED_FROM = 6;
    public static final int CHANGE_TYPE_MOVED_TO = 7;

    public static final int CHANGE_TYPE_ADD_FOLDER = 10;
    public static final int CHANGE_TYPE_ADD_FOLDER_RECURSIVE = 20;
    public static final int CHANGE_TYPE_REMOVE_FOLDER = 11;
    public static final int CHANGE_TYPE_REMOVE_ALL_FOLDER = 21;


    public static final int  PORT   = 7011;
    private boolean keepRunning     = false;

    ServerSocket     serverSocket   = null;
    DataInputStream  din            = null;
    /**
     * Static so that the static send methods reach the live connection. It is replaced on each
     * accept and is null before the first one, which the two-argument sendWachedFolderEvent
     * checks.
     */
    static DataOutputStream dout    = null;
    private static boolean VERBOSE  = false;
    /**
     * Matches DataOutputStream.writeInt, which always writes four bytes; here it only sizes the
     * buffer in send_ints.
     */
    static int INT_SIZE             = 0x4; // Size (in bytes) of an int on server architecture
    byte[]           data;
    static int       count          = 0;

    /** Creates a new instance of SocketServerForC and starts its listener thread */
    public SocketServerForC() {

       keepRunning     = true;
       new Thread(this, "SocketServerForC_m").start();

     }

    public void run() {
        System.out.println("<><><><><>  ><><><><  [SocketServerForC.java] Starting.....");
        while(keepRunning){
          try{
              System.out.println("Listening for socket");

              // A new ServerSocket is bound on every pass and stays open while this connection is
              // read, so a later client waits until this connection fails. Binding only the
              // loopback address keeps the port closed to other hosts.
              serverSocket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
              Socket socket = serverSocket.accept();
              System.out.println("A socket opened PORT= " + PORT);

              din   = new DataInputStream(socket.getInputStream() );
              dout  = new DataOutputStream(socket.getOutputStream() );

              // Must come after dout is set, because the replay sends through it.
              SocketFileMonitorImpl.getMyInstance().addCurrentWatchedFolderAgain();


              while(keepRunning){

                  try {
                     // readIntWithBlocking waits for all four bytes, so an int split across TCP
                     // packets is still read whole. End of stream raises EOFException and ends the
                     // connection.
                     int event = readIntWithBlocking();
                     int fileLength = readIntWithBlocking();
                     // A negative length ends this connection through the catch below.
                     if (fileLength < 0) {
                            throw new IOException("Invalid file name length: " + fileLength);
                     }

                     String filename1 = recv_string((char)0, fileLength);
                     String filename2 = null;
                     int fileLength2 = 0;

                     // Only a move carries a second length and name; for every other type
                     // filename2 stays null.
                     if (event == CHANGE_TYPE_MOVE) {
                            fileLength2 = readIntWithBlocking();
                            if (fileLength2 < 0) {
                                   throw new IOException("Invalid file name length: " + fileLength2);
                            }
                            filename2 = recv_string((char)0,  fileLength2);
                     }

                     // Non-positive types are read in full but not forwarded, so the stream stays
                     // aligned on message boundaries.
                     if(event > 0){
                       System.out.println("event="+event);
                       ((SocketFileMonitorImpl) SocketFileMonitorImpl.getInstance()).processFileSocketEvent(filename1, filename2, event);
                     }
                   } catch (Throwable ex) {
                     // Any failure drops the connection, including an exception thrown while the
                     // monitor dispatches the event. The listener is closed, the thread sleeps two
                     // seconds, and the outer loop binds a new listener.
                     ex.printStackTrace();

                     if (serverSocket != null) {
                           try {
                              serverSocket.close();
                           } catch(Throwable th) {}
                           serverSocket = null;
                     }
                     System.out.println("Breaking out of socket loop");
                     Thread.sleep(2000);
                     break;
                  }

              }//while

          } catch(Throwable t){
            t.printStackTrace();
            if (serverSocket != null) {
                  try {
                     serverSocket.close();
                  } catch(Throwable th) {}
                  serverSocket = null;
            }
          }// try..catch
        }// while..keepRunning

    }// run

  
  /**
   * Gives the same result as din.readInt: readFully reads four bytes, which are decoded most
   * significant byte first. Example: bytes 00 00 00 03 give 3, a move.
   */
  public int readIntWithBlocking() throws Exception {
    byte[] data = new byte[4];
    din.readFully(data);
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    int result = dis.readInt();
    dis.close();
    
    return result;
  }//readIntWithBlocking




  /**
   * Message layout is the change type, the byte length of the UTF-8 path, then the path bytes with
   * no terminator. Example: adding /shares/Public without recursion sends 10, then 14, then the 14
   * bytes.
   */
  public static void sendWachedFolderEvent(int changeType, String foldername) throws IOException {
    // Until the native client connects there is nowhere to send; it is sent the watch on connecting.
    if (dout == null) throw new IOException("No change notification client connected");
    int eve[] = new int[1];
    int len[] = new int[1];
    eve[0] = changeType;
    len[0] = foldername.getBytes("UTF-8").length;
    System.out.println("sendWachedFolderEvent(): SENDING, event="+eve[0] + ", len="+len[0] + ", folder="+foldername);

    // send_ints does not flush; the flush in send_string comes after all three parts are written.
    send_ints(eve, 1);
    send_ints(len, 1);
    send_string(foldername);
    if (VERBOSE) {
      System.out.println("sendWachedFolderEvent(): DONE, event="+eve[0] + ", len="+len[0] + ", folder="+foldername);
    }
  }


  /**
   * Sends a bare type with no length or path, for commands that need no folder.
   */
  public static void sendWachedFolderEvent(int changeType) throws IOException {
    int eve[] = new int[1];
    eve[0] = changeType;

    send_ints(eve,1);
  }
  
  /**
   * Writes the same wire layout as the two-argument sendWachedFolderEvent: type, length, bytes. It
   * uses writeInt directly, and sendString does the single flush.
   */
  public static void sendWachedFolderEvent222(int changeType, String foldername) throws IOException {
    sendInt(changeType);
    sendString(foldername);
    if (VERBOSE) {
      System.out.println("[ServerForC.java] sendWachedFolderEvent(): DONE, event="+ changeType + ",  folder="+foldername);
    }
  }
   

   /**
    * Writes the raw UTF-8 bytes with no length prefix or terminator, so the reader must already
    * know the length from the preceding int.
    */
   public static void send_string(String s) throws IOException {
     byte b[] = s.getBytes("UTF-8");
     ByteArrayOutputStream out_stream = new ByteArrayOutputStream(b.length);
     DataOutputStream bytes = new DataOutputStream(out_stream);
     for (int k=0; k<b.length; k++) {
       bytes.write(b[k]);
     }
     dout.write(out_stream.toByteArray(), 0, out_stream.size());
     dout.flush();

     if(VERBOSE){
       System.out.println("[ServerForC.java] : sending '"+s + "'");
     }

   }//send_string


  public static void sendString(String str) throws IOException {
    byte[] strBytes = str.getBytes("UTF-8"); // Choose an appropriate charset
    int byteCount = strBytes.length; // Number of bytes

    // Send the number of bytes as a 4-byte integer in big-endian format
    dout.writeInt(byteCount);

    // Send the byte array
    dout.write(strBytes);

    dout.flush();
    if (VERBOSE) {
      System.out.println("Sending to C: " + byteCount + ", " + strBytes);
    }

    for (int i = 0; i < byteCount; i++) {
      System.out.println("  Byte " + i + ": " + strBytes[i]);
      // Note that bytes are signed in Java, so negative numbers can occur.
    }

  }

  public static void sendInt(int intVal) throws IOException {
    // sent in "big-endian" (most significant byte first)
    dout.writeInt(intVal);
  }


  public static void send_ints(int[] vals, int count) throws IOException{
    if (VERBOSE) {
       System.out.print("[SocketServerForC.java]: sending " + count + " ints: ");
    }
    // Each int becomes four big-endian bytes, so the buffer holds count*4 bytes. Example: vals
    // {20} with count 1 writes 00 00 00 14.
    ByteArrayOutputStream out_stream = new ByteArrayOutputStream(count*INT_SIZE);
    DataOutputStream bytes = new DataOutputStream(out_stream);
      for(int i=0; i<count; i++) {
          bytes.writeInt(vals[i]);
          if (VERBOSE) {
            System.out.print(vals[i]+ " ");
          }    

      }
    byte byte_array[] = out_stream.toByteArray();
    dout.write(byte_array, 0, out_stream.size());

    if (VERBOSE) {
      System.out.println(", bytestream.size = "+out_stream.size());
    }
    if(VERBOSE){System.out.println("");}
  }//send_ints


  /*
   * Reads exactly len bytes and decodes them as UTF-8.
   * deliminal is not used.
   */
  public String recv_string(char deliminal, int len){
    String out=null;
    if(VERBOSE){ System.out.println("[SocketServerForC.java] recv_string called,  len =" + len);}
    try {
       if (len < 0) {
          throw new IOException("Invalid length: " + len);
       }
       // Reads in chunks of at most 8192 bytes, so a large claimed length does not allocate one
       // buffer of that size at the start; readFully blocks until each chunk is complete. Example:
       // len 10000 reads 8192 bytes, then 1808. Any IOException, including end of stream, gives
       // null instead of being thrown.
       int chunkSize = Math.min(len, 8192);
       ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
       byte buf[] = new byte[chunkSize];
       int remaining = len;
       while (remaining > 0) {
          int n = Math.min(remaining, buf.length);
          din.readFully(buf, 0, n);
          received.write(buf, 0, n);
          remaining -= n;
       }
       out = new String(received.toByteArray(), "UTF-8");
    } catch (IOException exp) {
        System.out.println("[SocketServerForC.java] recv_string():  IOException " + exp );
        out = null;
        return out;
    }

    if(VERBOSE){System.out.println("[SocketServerForC.java]: recvd "+out + ", recvd.length=" + out.length() + ",  int value=" + (int)out.charAt(out.length()-1));}
    return out;
  }


  /**
   * SocketFileMonitorImpl.setVerboseStatus calls this; the flag is static, so it affects every
   * send and receive.
   */
  public static void setVerboseStatus(boolean bool){
        VERBOSE = bool;
        System.out.println(" SocketServerForC VERBOSE =" + VERBOSE);
  }
}
