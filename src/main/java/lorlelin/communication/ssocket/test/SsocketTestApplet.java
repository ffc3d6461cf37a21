/*
 * Exercises the tunneled socket end to end: start() opens an SSocket through the servlet URL,
 * starts run() as a reader thread, then writes alternating message frames and large data frames.
 * Each frame begins with an int: a positive value is the frame's total length including that int,
 * and a negative one marks a message with a 16-byte body.
 */
package lorlelin.communication.ssocket.test;

import java.applet.Applet;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import lorlelin.communication.ssocket.client.SSocket;

/** This class is for testing the ssocket client package.
 *
 */
public class SsocketTestApplet extends Applet implements Runnable{

    SSocket ssocket;
    Thread thisThread;
    byte[] dataBuf;
    DataInputStream din;
    DataOutputStream dout;
    int data_length = 182122;
    Socket mySocket = null;


    public void init(){
    }


    public void start(){
        try{
            // Closing any earlier socket means a restarted applet replaces its previous connection
            // instead of keeping it.
            if(mySocket != null)mySocket.close();
            mySocket = new SSocket( "203.0.113.10",
                                                 4242,
                                                 "http://203.0.113.10:81/servlet/lorlelin.communication.ssocket.server.FetchServlet");
            din = new DataInputStream(mySocket.getInputStream());
            dout = new DataOutputStream(mySocket.getOutputStream());
            // The reader is started only after din is assigned, so echoed frames are drained while
            // the long send loop below runs.
            thisThread = new Thread(this);
            thisThread.start();
        
        
            //do a little writing:
	    byte[] dataToSend = null;
	    //prepare a larger buffer:
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(data_length);
            for(int j = 0; j < data_length; j++){
            	byteBuffer.write('*');
            }
            dataToSend = byteBuffer.toByteArray();
            byteBuffer.close();


             for(int j = 0; j < 1; j++){
             // Runs 1980 times (i = 20 to 1999), each time sending one message frame and one data
             // frame, then pausing 888 ms.
             for(int i = 20; i < 2000; i++){
                 int packetLength = -1;
                 // Five -1 ints form a 20-byte message frame: the negative header plus 16 body
                 // bytes.
                 dout.writeInt(packetLength);
                 dout.writeInt(packetLength);
                 dout.writeInt(packetLength);
                 dout.writeInt(packetLength);
                 dout.writeInt(packetLength);
                 dout.flush();

                 // The length counts its own 4-byte header, so 182122 payload bytes are announced
                 // as 182126.
                 packetLength = data_length + 4;
                 dout.writeInt(packetLength);
                 dout.write(dataToSend);
                 dout.flush();
                 System.out.println("SEND DATA ....................................:" + j + ":" + i);
                 Thread.currentThread().sleep(888);
	     }
             Thread.currentThread().sleep(15000);
	    }
        }catch(Exception e){
            System.out.println("Error in start:");
            System.out.println(e);
        }
        System.out.println("Done with start .....................");
    }

    public void run(){
        int counter = 0;
        // A data frame body (packetSize - 4) larger than this buffer makes readFully throw, which
        // ends the loop.
        byte[] dataBuff = new byte[5220000];
        try{
            while(true){
                System.out.println("Read from tunnel Socket");
		int packetSize = din.readInt(); //a negative value marks an "event" message.
                if(packetSize > 0){
                    din.readFully(dataBuff, 0,  packetSize - 4);
                    System.out.println("Got DATA " + (counter++)+" :"+packetSize);
                }
		else{
		  // A message body is 16 bytes: 12 are skipped here and the last int is read and printed
		  // below.
		  din.readFully(dataBuff, 0, 12);
		  System.out.println("Got message " + (counter)+" :"+ packetSize + " :: " + din.readInt());
		}
            }
        }catch(Exception e){
            System.out.println("Error in readd: "+e);
        }
        System.out.println("Client READ END");
    }

    public void stop(){
        System.out.println("Stop...");
        try{mySocket.close();}catch(Exception e){}
    }

    public void destroy(){
        System.out.println("Destroy...");
    }


    public static void main(String[] args){
        Frame f= new Frame("Test SSocket");
        SsocketTestApplet ac = new SsocketTestApplet();
        ac.init();
        ac.start();
        ac.setVisible(false);
        ac.setVisible(true);
        }
}
