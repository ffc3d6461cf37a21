package lorlelin.communication.ssocket.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import lorlelin.communication.ssocket.a.PacketBuffer;
import lorlelin.communication.ssocket.a.OutgoingBuffer;

/** This class will accompolish several tasks:
 * 1. start a connection with a destination server and act as its proxy to get
 * and send data to the destination server.
 * 2. maintain a buffer to buffer the incoming data (from the client applet)
 * that is supposed to be send to the destination server.
 * 3. maintain a buffer to buffer the outgoing data (received from the destination
 * server) , the data will be read from this object.
 *
 */
public class TunnelConnectionHandler implements Runnable{
    private int tunnelSessionID = Integer.MIN_VALUE;
    private static final int LOWER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS = 1;
    private static final int UPPER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS = 6;
    private int maxNumOfLingeringConnections = 0;

    private Socket destinationSocket = null;
    private DataInputStream destinationDataInput = null;
    private BufferedInputStream buffInputTemp = null;
    private DataOutputStream destinationDataOutput = null;
    //serializes writes to the destination and use of incomingBuffer, apart from the object lock.
    private final Object sendLock = new Object();

    private boolean keepRunning = false;
    private Thread thisThread = null;

    //for buffering incoming data from client applet
    private PacketBuffer incomingBuffer = null;
    //for buffering outgoing data received from destination server.
    private OutgoingBuffer outgoingBuffer = null;

    private static final int MAX_INCOMING_PACKET_SIZE = 256000; //250K
    //wait time for garbage + consecutive data to be sent together.
    private static final long SEND_WAIT_TIME = 80; //milli-seconds

    //This is to keep track of the lingering connections:
    private Vector connectionArrivalTimeRegistra = null;

    //This is to keep track of the last access time;
    private long lastAccessTime = -1;

    /**
     * Connects to the destination right away, so an unreachable host makes the constructor throw.
     * The reader thread starts last, after both buffers exist, because run() writes into
     * outgoingBuffer.
     */
    public TunnelConnectionHandler(String destinationServerName,
                                   int destinationPort,
                                   int tunnelSessionIDL,
                                   int numOfLingeringConnection
                                   ) throws IOException, Exception{

        lastAccessTime = System.currentTimeMillis();
        connectionArrivalTimeRegistra = new Vector(10, 2);
        destinationSocket = new Socket(destinationServerName, destinationPort);
        destinationDataOutput = new DataOutputStream(destinationSocket.getOutputStream());
	buffInputTemp = new BufferedInputStream(destinationSocket.getInputStream(), 256);
        destinationDataInput = new DataInputStream(buffInputTemp);

        tunnelSessionID = tunnelSessionIDL;
        // Clamps the requested count into 1..6, so 0 becomes 1 and 9 becomes 6.
        if(numOfLingeringConnection < LOWER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS) maxNumOfLingeringConnections = LOWER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS;
        else if (numOfLingeringConnection > UPPER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS) maxNumOfLingeringConnections = UPPER_LIMIT_FOR_NUM_LINGERING_CONNECTIONS;
        else maxNumOfLingeringConnections = numOfLingeringConnection;

        incomingBuffer = new PacketBuffer();
        outgoingBuffer = new OutgoingBuffer();

        keepRunning = true;
        thisThread = new Thread(this,"TunnelConnectionHandler");
        thisThread.start();
    }


    /**
     * Timestamps are in milliseconds, so two arrivals in the same millisecond give equal entries
     * that differ only by position.
     */
    public synchronized long registerConnectionArrivalTime(){
      long timeStamp = System.currentTimeMillis();
      connectionArrivalTimeRegistra.addElement(new Long(timeStamp));
      return timeStamp;
    }


    /**
     * Removes only the first equal entry, so one of two equal timestamps stays for a later call.
     * An unknown value is ignored.
     */
    public synchronized void removeConnectionArrivalTime(long arrivalTimeToRemove){
      for(int i = 0; i < connectionArrivalTimeRegistra.size(); i++){
        Long arrivalTime = (Long) connectionArrivalTimeRegistra.elementAt(i);
        if( arrivalTime.longValue() == arrivalTimeToRemove){
          connectionArrivalTimeRegistra.removeElementAt(i);
          return;
        }
      }
    }



    public synchronized int getSizeOfArrivalTimeRegistra(){
      return connectionArrivalTimeRegistra.size();
    }



    /**
     * True while the last poll of getOutgoingData is younger than the timeout. For example, a last
     * access 1000 ms ago with a 5000 ms timeout gives true. Only the constructor and
     * getOutgoingData refresh lastAccessTime.
     */
    public synchronized boolean connectionMaintainance(long lastAccessTimeOut){
        return ((System.currentTimeMillis() - lastAccessTime) < lastAccessTimeOut);    }


    /**
     * Returns the position of the first equal timestamp, or -1 when there is none.
     */
    public synchronized int isArrivalTimeRegister(long arrivalTimeL){
      for(int i = 0; i < connectionArrivalTimeRegistra.size(); i++){
        Long arrivalTime = (Long) connectionArrivalTimeRegistra.elementAt(i);
        if( arrivalTime.longValue() == arrivalTimeL){
          return i;
        }
      }
      return -1;
    }





    public int getTunnelSessionID(){
        return tunnelSessionID;
    }
    public int getMaxNumOfLingeringConnections(){
      return maxNumOfLingeringConnections;
    }



    public synchronized int totalByteOutgoingBuffer(){
      return outgoingBuffer.getTotalByteInBuffer();
    }



    /** Somebody want to put some data for sending to the destination server.
     */
    public boolean gotDataToBeSentDestination(byte[] dataToSend, int receivedPacketSeqNum){
      synchronized(sendLock){
       // A packet in sequence goes straight to the destination. Later ones wait in incomingBuffer
       // until the gap before them is filled.
       if (incomingBuffer.getExpectedPacketSequence() == receivedPacketSeqNum) {
            // put to the destination server:
            try{
                // A write failure falls through to close() below and returns false.
                destinationDataOutput.write(dataToSend);
                destinationDataOutput.flush();
                //move onto the next expected packet sequence:
                incomingBuffer.updateExpectedPacketSequence();
                //check to see if the buffer contains data to be sent to the destination server:
                while(true){
                    // Drains buffered packets whose numbers now follow on without a gap, and stops
                    // at the first missing one.
                    byte[] bufferredData = incomingBuffer.getBufferedData(incomingBuffer.getExpectedPacketSequence());
                    if(bufferredData == null) break;
                    //got a buffered one to be sent:
                    destinationDataOutput.write(bufferredData);
                    destinationDataOutput.flush();
                    //move onto the next expected packet sequence:
                    incomingBuffer.updateExpectedPacketSequence();
                }
                return true;
            }catch(Exception e){
                //close this connection:
            }
        }
        else if(incomingBuffer.storeData(dataToSend, receivedPacketSeqNum)){
            return true;
        }

      //close this tunnel as something went wrong:
      close();
      return false;//meaning that this tunnel session should be closed !
      }
    }


    /** get data to be sent out to the end client through the returning packet.
     * return: null if no data present.
     */
    public synchronized byte[] getOutgoingData(){
        // Any poll counts as activity, even one that returns null.
        lastAccessTime = System.currentTimeMillis();
        // Data is handed out at most once per 80 ms, so bytes arriving close together go into one
        // reply. With the last get at t=1000, a poll at 1050 gets null and one at 1081 gets data.
        if((System.currentTimeMillis() - outgoingBuffer.getTimeStampOfLastGetData())
            > SEND_WAIT_TIME){
            try{
                return outgoingBuffer.getData(tunnelSessionID);
            }catch(Exception e){
                return null;
            }
        }
        else return null;
    }


   public void run(){
        //read data from the destination server and putting it to the out going
        //buffer for the end client to read.
        byte[] packetIN = null;
        while(keepRunning){
            try{
	      // The length is peeked, not consumed: reset() puts its 4 bytes back, so packetIN holds
	      // the whole packet including the length field. mark(4) is enough because readInt reads
	      // exactly 4 bytes.
	      buffInputTemp.mark(4);
	      int packetSize = destinationDataInput.readInt();
	      buffInputTemp.reset();
                // The length counts its own 4 bytes. Zero, or anything from 256000 upward, ends
                // the loop and closes the tunnel.
                if(packetSize > 0 && packetSize < MAX_INCOMING_PACKET_SIZE){
                    packetIN =  new byte[packetSize];		 
		    destinationDataInput.readFully(packetIN);
                    storeToOutGoingBuffer(packetIN);
                }
	        //message packet:
	      else if(packetSize < 0){
		      // A negative length marks a fixed 20-byte message: the 4-byte marker plus 16 bytes.
		      packetIN =  new byte[20];
		      destinationDataInput.readFully(packetIN);
                      storeToOutGoingBuffer(packetIN);
	      }  
                else{
                    throw new Exception("Error: exceeding max packet size for reading.");
                }
                
                Thread.sleep(1);
            }catch(Exception e){
                System.out.println("TunnelConnectionHandler, Error in Read:");
                System.out.println(e);
                // Any read error stops this thread, including the one caused when close() shuts
                // the socket.
                keepRunning = false;
            }
        }
        close();
    }


    /**
     * Synchronized so puts from the reader thread don't interleave with getOutgoingData and
     * totalByteOutgoingBuffer.
     */
    private synchronized void storeToOutGoingBuffer(byte[] dataL) throws Exception{
        outgoingBuffer.putData(dataL);
    }


    public boolean getRunningStatus(){
        return keepRunning;
    }

    /* Close down this tunneled connection */
    public synchronized void close(){
        // Each resource closes in its own try, so one failure doesn't skip the rest. Both run()
        // and gotDataToBeSentDestination reach here, so this can run twice.
        keepRunning = false;
        System.out.println("TunnelConnectionHandler Close...");
        try{
            if(destinationSocket != null) destinationSocket.close();
        }catch(Exception e){}
        
        try{
            if(destinationDataInput!= null) destinationDataInput.close();
        }catch(Exception e){}
        
        try{
            if(destinationDataOutput!= null) destinationDataOutput.close();
        }catch(Exception e){}
	
	try{
            if(buffInputTemp!= null) buffInputTemp.close();
        }catch(Exception e){}

        try{
            if(incomingBuffer!= null) incomingBuffer.close();
        }catch(Exception e){}
        
        try{
            if(outgoingBuffer!= null) outgoingBuffer.close();
        }catch(Exception e){}
    }


    public static void main(String[] args){
        try{
            // Port 4242 is the port TestDestinationServer listens on.
            TunnelConnectionHandler c = new TunnelConnectionHandler("127.0.0.1",
                                                                    4242,
                                                                    1234567689,
                                                                    2);
        }catch(Exception e){
            System.out.println("Error: Connection to destination socket can not be established:");
            System.out.println(e);
        }
    }


}
