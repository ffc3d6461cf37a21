/*
 * Sends three identical requests to a server on localhost port 1971 and times them: each pass
 * opens a socket, writes the byte 'I', an int, false and another int, then reads one int reply and
 * prints it.
 */
package lorlelin.communication.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class ScoutTest{

	private static final int NO_CLIENT_IS_CONNECTED = 1;
	private static final int CLIENTS_ARE_CONNECTED = 2;
	
	public ScoutTest() {
		
	}

	public static void main( String[] arg) {		

		Socket socket;
		DataInputStream dataIN;
		DataOutputStream dataOUT;
		
		long before = System.currentTimeMillis();
	
		for (int i=1; i<=3; i++){

			try {	 

				socket		= new Socket("localhost", 1971);				
				
				dataIN 		= new DataInputStream( socket.getInputStream());
				
				dataOUT 	= new DataOutputStream( socket.getOutputStream());
				
				dataOUT.writeByte('I'); 
				
				dataOUT.writeInt(10000001);
				
				dataOUT.writeBoolean(false);
				
				dataOUT.writeInt(21111);

				// Blocks until four bytes arrive; if one pass fails, the exception is printed and
				// the next pass still runs.
				int dataTemp = dataIN.readInt();

				System.out.println("Data : " + dataTemp);				

				dataOUT.close();

				dataIN.close();

				socket.close();

			} catch (Exception e) {
				System.out.println(e);
			}
	
		}
		System.out.println("Time Long: " + (System.currentTimeMillis() - before));
	}
}
