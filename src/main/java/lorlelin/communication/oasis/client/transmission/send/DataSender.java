/*
 * Splits outgoing byte arrays into numbered segments, queues them in a SegmentTransmitter and runs
 * its own thread that pushes them over the Connection. Callers feed data through addDataToBeSent,
 * which blocks while more than 1000 segments are buffered. Each addition or confirmation wakes the
 * sender loop through the shared Signaler. Confirmations arrive through receiveConfirmation, which
 * updates the buffer and restarts the silence timer. When nothing can be sent but segments are
 * still outstanding, the loop sends empty probe chunks after a waiting threshold. The
 * last-interaction time and the running flag are shared between caller threads and the sender
 * thread, hence their synchronized accessors.
 */
package lorlelin.communication.oasis.client.transmission.send;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.client.transmission.IntervalSequence;
import lorlelin.util.SequenceLoop;
import lorlelin.util.Signaler;


public class DataSender implements Runnable, ReceiveConfirmationListener{

	
	/**
	 * Last segment number handed out; it starts at -1, so the first number is whatever
	 * SequenceLoop returns after -1.
	 */
	private int segmentNumber = -1;
	private SegmentTransmitter sendBuffer = null;
	private Connection connection = null;
	private boolean keepRunning = false;
	private Signaler signaler = null;
	/**
	 * Time in ms of the last send or confirmation; run compares the silence since then with
	 * waittime to decide when to probe the receiver.
	 */
	private long lastReceiverInteraction = 0;
	/**
	 * Silence thresholds in ms for probing: run advances it after each probe, and sending data or
	 * receiving a confirmation resets it.
	 */
	IntervalSequence waittime = new IntervalSequence(new int[] {5000, 200, 400, 800, 1600, 3200});

	public static boolean debugFlagSend = false;
	
	public DataSender(Connection connectionL) {
		
		this.sendBuffer = new SegmentTransmitter();
		this.connection = connectionL;
		this.signaler = new Signaler();
		
		this.resetLastReceiverInteraction();
		
		this.keepRunning = true;
		
		// The sender thread starts here, so the buffer, signaler and keepRunning must already be
		// set before this line.
		new Thread(this).start();
	}
	
	public void terminate(){
		
		this.setKeepRunning(false);
		
		// Wakes the sender loop so it sees keepRunning is false without waiting out the 200 ms
		// timeout.
		this.signaler.signal();
		this.signaler.signal();
		this.signaler.signal();
		
		this.sendBuffer.terminate();
	}
	
	
	private synchronized long getLastReceiverInteraction(){
		return this.lastReceiverInteraction;
	}

    public synchronized void resetLastReceiverInteraction(){
		
		this.lastReceiverInteraction = System.currentTimeMillis(); 
	}
	
	
	private synchronized boolean isKeepRunning() {
		return this.keepRunning;
	}

	private synchronized void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
	}

	
	public SegmentTransmitter getSendBuffer(){
		return this.sendBuffer;
	}
	
    
	private synchronized int getSegmentNumber(){
		
		this.segmentNumber = SequenceLoop.getNextSequence(this.segmentNumber);
		
		return this.segmentNumber;
	}
	
	public void addDataToBeSent(byte[] data){
	
		this.addDataToBeSent(data, 0, data.length);
	}
	
	public void addDataToBeSent(byte[] data, int off, int len){
		
		if(!this.isKeepRunning()) {
			return;
		}
        
        
        // Back-pressure: the caller's thread sleeps in 1 s steps while the buffer holds more than
        // 1000 segments; if the sender is terminated meanwhile, the data is dropped.
        while(this.sendBuffer.getSegmentNumbersInBuffer() > 1000){
        	if(DataSender.debugFlagSend) System.out.println("SendProcess addDataToBeSent wait wait wait wait wait...: " + this.sendBuffer.getSegmentNumbersInBuffer());
        	try{Thread.sleep(1000);} catch (Throwable t) {}
        	
        	//wenn der buffer noch immer voll ist udn die verbindung inzwischen geschlossen wurde, dann span-
        	//nen wir nicht noch zu lange ...
        	if(!this.isKeepRunning()){
        		return;
        	}
        }
        
        this.addDataToBeSentInternal(data, off, len);
	}
	
	
	private synchronized void addDataToBeSentInternal(byte[] data, int off, int len){
		
		if(data == null) return;
		
		// Clamps len to the end of the array, e.g. length 100, off 80, len 50 gives len 20; an off
		// at or past the end gives a len of zero or less, and nothing is queued.
		if(off+len > data.length){
			len = data.length - off;
		}
		
		if(len <= 0){
			return;
		}
		
		// Numbers are drawn consecutively while holding this object's lock, so one unit gets an
		// unbroken run; e.g. len 2000 gives 3 segments of 850, 850 and 300 bytes.
		int numberOfSegs = DataTransmissionUnit.getNumberofSegments(len);
		int[] segmenNumbers = new int[numberOfSegs];
		for(int i=0; i<segmenNumbers.length; i++){
			segmenNumbers[i] = this.getSegmentNumber();
		}
		
		
		this.sendBuffer.addSegmentedData(new DataTransmissionUnit(data, off, len, segmenNumbers));
		
		// Wakes run so the new segments go out at once rather than after the timeout.
		this.signaler.signal();
        
	}
	
	
	public void receiveConfirmation(int expectedSegmentNumber) {

		this.resetLastReceiverInteraction();
		this.waittime.resetIndex();
		
		this.sendBuffer.receiveConfirmation(expectedSegmentNumber);
		
		// Once the buffer is empty, an empty chunk with sequence -1, the highest sequence number
		// and type 3 is sent; a failed send is ignored.
		if(this.sendBuffer.getCount() == 0){
			try{this.connection.send(new lorlelin.communication.oasis.util.DataChunk(new byte[0], -1,
					                                            this.sendBuffer.getHighestSeqNumber(),
					                                            (short) 3));
			} catch (Throwable t) {}
		}
		
		this.signaler.signal();
	}
		
	public void run() {
		
		lorlelin.communication.oasis.util.DataChunk[] dataTobeSent = null;
				
		// Loops until terminate clears keepRunning; every exception inside an iteration is
		// swallowed, so one failed send does not stop the thread.
		while(this.isKeepRunning()){
			try{
				
				//timeout muss sein, wenn nur alle packets als retransmission liegen, wird sonst nie weiter gemacht ...
				this.signaler.waitForSignal(200);
				
				//daten für neuübertragung holen ...
				dataTobeSent = this.sendBuffer.getDataTobeRetransmitted();
				// Retransmissions take priority; fresh data is fetched only when none are pending.
				if(dataTobeSent == null){
					dataTobeSent = this.sendBuffer.getDataTobeSent();
				}

				
							
				if(dataTobeSent == null){
					
					if(this.sendBuffer.getCount() > 0){
						// Nothing to send but segments outstanding: after the current waittime of
						// silence, send an empty type 4 chunk carrying the highest sequence
						// number, then restart the timer and move to the next threshold.
						if(System.currentTimeMillis() - this.getLastReceiverInteraction() > this.waittime.get()){
							if(DataSender.debugFlagSend) System.out.println("SendProcess sending 5: (No Interaction): " + this.sendBuffer.getHighestSeqNumber()
									+ " w:" + this.waittime.get());
							
							try{this.connection.send(new lorlelin.communication.oasis.util.DataChunk(new byte[0], -1,
									                                            this.sendBuffer.getHighestSeqNumber(),
									                                            (short) 4));
							} catch (Throwable t) {}
							this.resetLastReceiverInteraction();
							this.waittime.next();
						}

					}
				}
				else{
					this.resetLastReceiverInteraction();
					this.waittime.resetIndex();
							
					if(DataSender.debugFlagSend) System.out.println("SendProcess sending 10 - (1): send data: " + dataTobeSent.length);
					
					for(int i=0; i<dataTobeSent.length; i++){
						
						// A 1 ms pause separates consecutive chunks; resetTimeSent stores only the
						// first send time, so a retransmission does not move it.
						try{Thread.sleep(1);} catch (Throwable t) {}
						
						((SendSegment) dataTobeSent[i]).resetTimeSent();
						this.connection.send(dataTobeSent[i]);
					}
						
				}
				dataTobeSent = null;
				
			}
			catch (Throwable t){}
		}
		
	}
	
}
