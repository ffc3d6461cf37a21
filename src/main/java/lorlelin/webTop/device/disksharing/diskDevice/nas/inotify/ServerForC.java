/*
 * Runs a loopback TCP server through which a local peer process reports file-system change events
 * and receives the folders it should watch. The constructor starts run on its own thread. run
 * accepts one connection at a time, pushes every remembered folder through WatchTreeModifier, then
 * reads event records in a loop and forwards each one to ChangeNotifyNative.notify. The static
 * send methods write to the stream of the most recently accepted connection, so folder events
 * reach the peer only after run has accepted one.
 */
package lorlelin.webTop.device.disksharing.diskDevice.nas.inotify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.nativeCode.ChangeNotifyNative;

public class ServerForC implements Runnable{

	/**
	 * Event codes shared with the peer: 1 to 5 arrive in records read by run, and 10 and 11 are
	 * sent out by WatchTreeModifier.
	 */
	public static final int CHANGE_TYPE_CREATE              = 1;
	public static final int CHANGE_TYPE_DELETE              = 2;
	public static final int CHANGE_TYPE_MOVE                = 3;
	public static final int CHANGE_TYPE_ADMIN_DATA_CHANGE   = 4;
	public static final int CHANGE_TYPE_CONTENT_DATA_CHANGE = 5;
	public static final int CHANGE_TYPE_ADD_FOLDER          = 10;
	public static final int CHANGE_TYPE_REMOVE_FOLDER       = 11;
	
	
	public static final int  PORT = 7011;
	private boolean keepRunning = false;
	ServerSocket serverSocket = null;
	DataInputStream  din      = null;
	/**
	 * Static so the static send methods can reach it; each new connection accepted in run replaces
	 * it.
	 */
	static DataOutputStream dout     = null;
	static boolean VERBOSE=false;
	static int INT_SIZE = 4;
	
    byte data[];
    static int count = 0;
	
	public ServerForC() {
		keepRunning = true;
		new Thread(this, "IServer_m").start();
	}
	

	public void run() {
		
		System.out.println("<><><><><>  ><><><><  [ServerForC.java] started.....");
		
		while( keepRunning ) {
			try {
				System.out.println("Launching runInotify");
				
				System.out.println("Listening for socket");
				// Bound to the loopback address only, so only processes on this host can connect.
				// A fresh server socket is made on each outer pass because the error path below
				// closes it and clears the field.
				serverSocket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
				
				Socket socket = serverSocket.accept();
				
				
				System.out.println("Opened a socket");
				
				
				din      = new DataInputStream(socket.getInputStream() );
				dout     = new DataOutputStream(socket.getOutputStream() );
				
				//Initialize watch tree to tell C program what folders to watch for changes
			    
				WatchTreeModifier.get().addAllFoldersAgain();
				
				while(keepRunning)
				{
					try {
						count ++;
						
						// Each record is a 4-byte big-endian event code, a 4-byte byte length and
						// that many UTF-8 path bytes; a move (code 3) adds a second length and
						// path.
						int event    = readIntWithBlocking();
						
						int fileLength    = readIntWithBlocking();
						
						String filename     = recv_string('\0', fileLength);
						
				        
						int fileLength2 = 0;
						 String filename2    = " ";
							
						// a move event carries a second (target) file name
						if( event == 3 )
						{
							fileLength2 = readIntWithBlocking();
							filename2     = recv_string('\0', fileLength2);
						}
						
						// Codes of 0 or below are still read in full but are not forwarded, so the
						// stream stays aligned on record boundaries.
						if(event>0)
						   ChangeNotifyNative.notify(filename,filename2, event );
						
					}catch(Throwable t2)
					{
						t2.printStackTrace();
						if (serverSocket != null)
						{
							try {
								serverSocket.close();
							}
							catch(Throwable t)
							{}
							
							serverSocket = null;
						}
						
						System.out.println("Breaking out of socket loop");
						
						Thread.sleep(2 * 1000);
						break;
					}
				}	
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				if (serverSocket != null)
				{
					try {
						serverSocket.close();
					}
					catch(Throwable t3)
					{}
					serverSocket = null;
				}
			}
		}
	}


	/**
	 * Blocks until exactly four bytes arrive and decodes them big-endian; readFully throws
	 * EOFException if the peer closes mid-integer, which ends the connection in run.
	 */
	public int readIntWithBlocking() throws Exception
	{
		byte[] data = new byte[4];
		
		
		din.readFully(data);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int result = dis.readInt();
		
		dis.close();
		
		return result;
	}

	/**
	 * Writes the event code, the UTF-8 byte count and the bytes, with no terminator. The count is
	 * in bytes, not characters, so a folder named é gives 2. Nothing is flushed until send_string,
	 * so all three parts go out together.
	 */
	public static void sendWachedFolderEvent( int event, String folder ) throws IOException{
		
		int eve [] = new int[1];
		int len [] = new int[1];
		
		eve[0]=event;
		len[0] = folder.getBytes("UTF-8").length;
		
		
		send_ints( eve,1 );  // write event number
		send_ints( len, 1 );     // write length of the filename
		send_string( folder );       // write the filename
		
		System.out.println("sendWachedFolderEvent(): DONE"
				+ ", event="   + eve[0]
				+ ", len="     + len[0]
				+ ", folder=" + folder);
		
	}
	
	/**
	 * Gives the same wire layout as sendWachedFolderEvent, because sendString writes the length
	 * itself.
	 */
	public static void sendWachedFolderEvent222( int event, String folder ) throws IOException{
		
		sendInt( event );  // write event number
		sendString( folder );       // write the filename
		
		
		System.out.println("[ServerForC.java] sendWachedFolderEvent(): DONE"
				+ ", event="  + event
				+ ",  folder=" + folder);
		
	}
	
	
	public static void send_string(String str) throws IOException{
		byte byteData[] = str.getBytes("UTF-8");
		ByteArrayOutputStream bytestream=new ByteArrayOutputStream(byteData.length);
		DataOutputStream out=new DataOutputStream(bytestream);
		
		for(int i=0; i < byteData.length; i++)
		{
			out.write(byteData[i]);
		}
		
		dout.write(bytestream.toByteArray(),0,bytestream.size());
		dout.flush();
			if (VERBOSE) System.out.println("[ServerForC.java] : sending '" + str + "'");
	}

	public static void sendString(String str) throws IOException{

		byte[] strBytes = str.getBytes("UTF-8");

		int byteCount = strBytes.length;
		
		dout.writeInt( byteCount );
		dout.write(strBytes);
		dout.flush();
		if (VERBOSE) System.out.println("Sending to C: "  + byteCount
				+ ", "  + strBytes 
				);
		for(int i=0; i< byteCount; i++)
		{
			System.out.println("  Byte " + i + ": " + strBytes[i]);
		}
    }
	
	public static void sendInt( int val ) throws IOException
	{
		dout.writeInt( val );
	}
    
	/**
	 * Packs the first len ints big-endian into a buffer and writes it in one call without
	 * flushing; a later flush sends it.
	 */
	public static void send_ints(int[] vals, int len) throws IOException{
		if (VERBOSE) System.out.print("[ServerForC.java]: sending "+len+" ints: ");
		ByteArrayOutputStream bytestream=new ByteArrayOutputStream(len*INT_SIZE);
		
		DataOutputStream out=new DataOutputStream(bytestream);
		for (int i=0; i<len; i++) {
			out.writeInt(vals[i]);
			if (VERBOSE) System.out.print(vals[i]+" ");
		}
		
		byte[] byte_array = bytestream.toByteArray();
		dout.write(byte_array,0,bytestream.size());
		if (VERBOSE) System.out.println(", bytestream.size = "+bytestream.size() );
		if (VERBOSE) System.out.println("");
	}

	/**
	 * An IOException, including end of stream, is logged and the method returns null instead of
	 * throwing.
	 */
	public String recv_string(final char terminal, int len) {
		if (len < 0)
			throw new IllegalArgumentException("invalid string length: " + len);
		if( VERBOSE) 
		   System.out.println("[ServerForC.java] recv_string called,  len =" + len);
		
		
		String out;
		try {
			out = new String(readBytes(len), "UTF-8");
		} catch (IOException exp) {
			System.out.println("[ServerForC.java] recv_string():  IOException " + exp );
			return null;
		}
		
		
		if (VERBOSE)
    	  System.out.println("[ServerForC.java]: recvd " + out + ", recvd.length="
				+ out.length()
				+ ",  int value=" + (int) out.charAt(out.length() - 1));
		
		return out;
	}

	/**
	 * Reads in chunks of at most 8192 bytes and counts down remaining, since read may return fewer
	 * bytes than requested; len 20000 needs at least three reads (8192, 8192, 3616). A len of 0
	 * returns an empty array without reading.
	 */
	private byte[] readBytes(int len) throws IOException {
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = din.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			received.write(chunk, 0, n);
			remaining -= n;
		}
		return received.toByteArray();
	}

}
