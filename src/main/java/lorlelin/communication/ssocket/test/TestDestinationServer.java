/*
 * Stands in for the destination server: accepts one connection on port 4242 and echoes frames in
 * the test applet's framing. A positive header is the frame's total length, so a body of
 * packetSize - 4 bytes is read and written back under the same header. Any other header is a
 * message with a 16-byte body, answered by -1 and then four copies of the count of data frames
 * seen so far.
 */
package lorlelin.communication.ssocket.test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TestDestinationServer implements Runnable{

    private ServerSocket myServerSocket = null;
    private Socket mySocket = null;
    private DataInputStream myDataIn = null;
    private DataOutputStream myDataOut = null;
    private static final int LISTENING_PORT = 4242;

    public TestDestinationServer(){
        Thread thisThread = new Thread(this);
        thisThread.start();
    }


    public void run(){
        // A data frame body over 5,200,000 bytes overflows this buffer, so readFully throws and
        // the loop ends.
        byte[] dataBuff = new byte[5200000];
        try{
            myServerSocket = new ServerSocket(LISTENING_PORT);
            System.out.println("Server Listening...");
            // Only one client is accepted; no further accept call is made.
            mySocket = myServerSocket.accept();
            System.out.println("Got connection: " + mySocket);
            myDataIn = new DataInputStream(mySocket.getInputStream());
            myDataOut = new DataOutputStream(mySocket.getOutputStream());
        }catch(Exception e){}

        int counter = 0;
        try{
            int data_length = 102256;
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(data_length + 9);
            DataOutputStream bOut = new DataOutputStream(byteBuffer);
	    bOut.writeInt(data_length+4);
            for (int j = 0; j < data_length ; j++) {
		bOut.writeByte('*');
	    }
	    byteBuffer.toByteArray();
	    byteBuffer.close();
	    bOut.close();
            while(true){
                System.out.println("Read from tunnel Socket");
                int packetSize = myDataIn.readInt();
                if(packetSize > 0){
                    myDataIn.readFully(dataBuff, 0, packetSize - 4);
                    System.out.println("Got Data " + (counter++)+" :"+packetSize);
                    myDataOut.writeInt(packetSize);
                    myDataOut.write(dataBuff, 0, packetSize - 4);
                    myDataOut.flush();
                }
		//it is some other sequence of packet:
                else{
                    // Skips the 16 body bytes after a negative header, such as the four remaining
                    // -1 ints the applet sends.
                    myDataIn.readFully(dataBuff, 0, 16);
                    System.out.println("Got Mesaage " + (counter)+" :"+packetSize);
		    // The 20-byte reply matches the 20 bytes TunnelConnectionHandler.run reads for a
		    // negative header.
		    packetSize = -1;
		    
		    myDataOut.writeInt(packetSize);
                    myDataOut.writeInt(counter);
		    myDataOut.writeInt(counter);
		    myDataOut.writeInt(counter);
		    myDataOut.writeInt(counter);
                    myDataOut.flush();
                }
            }
        }catch(Exception e){
            System.out.println("Error in TestDestinationServer: "+e);
        }
    }


    public static void main(String[] args){
        new TestDestinationServer();

    }

}
