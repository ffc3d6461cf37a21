package lorlelin.util.logmessage;

import java.util.Date;
import java.util.Vector;

import lorlelin.util.Signaler;

/**
 * Buffers messages and hands them in batches to a LogWriteListener, either from its own thread on
 * a timer or directly once enough are queued.
 */
public class LogMessage implements Runnable {
	
	private Vector messages = null;
	
	private int		writeTriggerMinWaitTime = 0;
	private int		writeTriggerMinMessageNumber = 0;
	
	private Signaler	signaler = null;
	private boolean 	keepRunning = false;
	
	private LogWriteListener writeListener = null;
	
	private String name = null;
	
	public LogMessage(int writeTriggerMinWaitTime, int writeTriggerMinMessageNumber,
			LogWriteListener writeListener){
		
		//it is OK to set writeTriggerMinWaitTime == 0
		//other than that, it must be >= 250 mSec
		if(writeTriggerMinWaitTime <= 0)
			this.writeTriggerMinWaitTime = 0;
		else if(writeTriggerMinWaitTime < 250)
			this.writeTriggerMinWaitTime = 250;
		else
			this.writeTriggerMinWaitTime = writeTriggerMinWaitTime;
		
		// A negative count becomes 0. Without a timer a count of 0 or 1 writes on every message.
		if(writeTriggerMinMessageNumber < 0)
			this.writeTriggerMinMessageNumber = 0;
		else
			this.writeTriggerMinMessageNumber = writeTriggerMinMessageNumber;
		
		this.writeListener = writeListener;
		
		messages = new Vector(1024, 1024);
		keepRunning = true;

		// The writer thread starts only for a positive wait time.
		if(isTimeBasedTrigger()){
			signaler = new Signaler();
			new Thread(this, "LogMessage").start();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	private boolean isTimeBasedTrigger(){
		return (writeTriggerMinWaitTime > 0);
	}
	
	public void terminate(){
		keepRunning = false;
		
		if(signaler != null){
			// Wakes the writer thread so it rechecks keepRunning instead of waiting out the full
			// interval.
			signaler.signal(); signaler.signal(); signaler.signal();
		}
	}
	
	public void addMessageWithTimeStamp(String message) {
	}

	public void addMessage(String message) {
	}
	
	/**
	 * add this message to the buffer to be flushed to the log later;
	 * without a time based trigger the buffer is written once it holds
	 * enough messages
	 */
	private synchronized void addMessage(String message, boolean isWithTimeStamp) {
		if(isWithTimeStamp)
			messages.addElement(new Date() + " : " + message);
		else
			messages.addElement(message);
		
		// With a timer a message only wakes the writer thread; without one the write runs on the
		// caller's thread while holding this lock.
		if(isTimeBasedTrigger())
			signaler.signal();
		else if(messages.size() >= writeTriggerMinMessageNumber)
			performWrite();
	}
	
	private synchronized int getMessageSize(){
		return messages.size();
	}
	
	/**
	 * Works on a copy so the listener writes without holding this lock. Returns null when nothing
	 * is queued.
	 */
	private synchronized Vector getMessages(){
		if(messages.size() <= 0) return null;
		
		Vector result = new Vector(messages.size());

		for(int i=0; i<messages.size(); i++)
			result.addElement(messages.elementAt(i));

		return result;
	}
	
	private synchronized void removeMessages(Vector messageToRemove){
		int messageRemHash = -1;
		
		//can not use remove messages in message to remove since 
		//same messages within message to remove causes trouble
		//in this case rely on different hashcode instead of same message
		//reference
		
		for(int i=0; i<messageToRemove.size(); i++){
			messageRemHash = messageToRemove.elementAt(i).hashCode();
			
			for(int j=0; j<messages.size(); j++){
				if(messageRemHash == messages.elementAt(j).hashCode()){
					messages.removeElementAt(j);
					break;
				}
						
			}
		}
	}
	
	/**
	 * Messages are removed only after the listener returns true; on failure they stay queued and
	 * go out again with the next batch. With no listener they are dropped.
	 */
	public void performWrite(){
		Vector message = getMessages();
		
		if(message == null) return;
		
		if(writeListener == null)
			//simply remove it, no one is writing to listen
			removeMessages(message);
		else if(writeListener.writeMessage(message))
			removeMessages(message);
	}
	
	public void run(){
		// The first timed write comes at the earliest one full interval after start.
		long lastWrite = System.currentTimeMillis();
		
		while(keepRunning){
			try{
				// Returns on a signal or after the wait time. Each new message signals, so the
				// checks below run once per message.
				signaler.waitForSignal(writeTriggerMinWaitTime);

				//write once enough time has passed or enough messages are queued
				if(System.currentTimeMillis() - lastWrite > writeTriggerMinWaitTime ||
						getMessageSize() >= writeTriggerMinMessageNumber){
					performWrite();
					
					//mark as written
					lastWrite = System.currentTimeMillis();
				}
				
			}catch(Exception e){
				System.out.println("Error in LogMessage: " + e);
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args){
		LogMessage log = new LogMessage(
				3000,
				100000, 
				new LogFileWriter("C:/infratrutureTest/results/tunneling",
						"tunneling.txt", 30000, 5));
		
		for(int i=0; i<30000; i++){
			try{
				System.out.println("message: " + i);
				log.addMessageWithTimeStamp("hello " + i);
				Thread.currentThread().sleep(50);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
