/*
 * Runs start and stop commands for a connection server through native methods in the JNIAgent
 * library, then writes the native result text back to the requesting user agent. The Packet
 * methods from Agent do nothing; the work happens in the four-argument writePacket, which splits
 * the line into a command word and its argument.
 */
package lorlelin.communication.monitor.JNI;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import lorlelin.communication.monitor.Agent;
import lorlelin.communication.monitor.Packet;
import lorlelin.communication.monitor.admin.ConnectionServerAdmin;
import lorlelin.communication.monitor.admin.UserAgent;

public class JNIAgent implements Agent{

	private String buffer;
	private native String startConnectionServer(String notepadName);
	private native String stopConnectionServer(String notepadName);
	private native String removeConnectionServer(String notepadName);
	private native String createConnectionServer(String notepadName);
	
	static
	{
		// The library loads once when the class initializes; if it cannot be found, class loading
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("JNIAgent");
	}
	
	public Packet readPacket() {
		return null;
		}
	public void writePacket(Packet p) {

	  
}
	   
	public void writePacket(int id, int dest, byte broadcast, String line) throws IOException
	{  	    
		StringTokenizer parse = new StringTokenizer(line);
		String cmd_name = parse.nextToken();
   
		// Everything after the first space is the argument; with no space, indexOf gives -1, so
		// the whole line is used and "start" yields param "start".
		String param = line.substring(line.indexOf(' ')+1);//get the rest parameters
    
		// Kept when the command is neither start nor stop, so an unknown command still gets a
		// reply.
		String returnValue = "SYNTAX ERROR: Cannot recognize the command" ;
		parse.countTokens();
		int count = 1;
    	System.out.println("--"+param+"--");
		if (cmd_name.equals("start"))
			returnValue = startConnectionServer(param);
		else if (cmd_name.equals("stop"))
			returnValue = stopConnectionServer(param);
     	
		//invoke write command to send it back
		UserAgent userAgent = ConnectionServerAdmin.connectionManager.getUserAgent(id);
		// The reply goes to the user agent registered under the sender id.
		userAgent.write(returnValue);
		//check to see if email is also needed
		String email = ConnectionServerAdmin.connectionManager.getEmail(id);
	        if (returnValue.indexOf("ERROR :") == -1)
		{
		}
}
    
/**
 * Reads the first line of the named file into buffer and returns 0; for a missing or unreadable
 * file it returns -1 and buffer holds the error text instead.
 */
private int getParameters(String param) {
      int retval = 0;
 
      try {
	      BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(param)));
	      buffer = is.readLine();
              
      } catch (FileNotFoundException fnfe) {
	  retval = -1;
	  buffer = "File \"" + param + "\"  not found.";
      } catch (IOException ioe) {
          retval = -1;
	  buffer = "Cannot acccess file " + param;
      }
    
      return retval;
}
}
