/*
 * Turns one-way channel messaging into request/reply calls. sendSyncMessage tags an outgoing
 * message with an integer synch id, registers a ThreadResult under that id in a shared Hashtable,
 * sends the message and waits on that ThreadResult. receiveMessage, called as the channel's
 * MessageListener, looks up the reply's id, stores the message and wakes the waiter. A map entry
 * exists only while a sender is waiting, so replies for unknown or expired ids are dropped.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.Hashtable;

/**
 * Synchronizes methods within a channel specifically addressing
 * methods in <code>MethodCallChannel</code>. For methods with
 * return values the class will temporarily store the calling thread
 * and a response from a server channel. The channel is assumed 
 * to be half duplex.
 *
 */
public class ChannelSynchManager implements MessageListener {
	public static final String MESSAGE_KEY_SYNCH_ID = "CHANNEL_SYNCH_ID";
	/**
	 * Source of synch ids, advanced only through getNextSynchId.
	 */
	protected final AtomicInteger lastSynchId = new AtomicInteger(0);
	
	public static final int SYNCHMANAGER_NUMTHREADS = 16;
	
	private final Hashtable waitingThreads; // thread safe; SYNCHMANAGER_NUMTHREADS is its initial capacity 
	private Channel localChannel; // channel that is in use
	
	public ChannelSynchManager( Channel localChannel ) {
		this.localChannel = localChannel;
		this.waitingThreads = new Hashtable( SYNCHMANAGER_NUMTHREADS );		
	}
	
	/**
	 * Per-call meeting point shared by the waiting sender and the listener thread that delivers
	 * the reply. Its own monitor is used both for locking and for waiting.
	 */
	private class ThreadResult {
		private boolean done = false;
		private Message message = null;		
	}
	
	/**
	 * Sends the message to the system and waits for the synch reply message for the given
	 * timeout period of time. The message is matched to its reply through the
	 * MESSAGE_KEY_SYNCH_ID attribute, which is added if the message does not carry it yet.
	 * 
	 * For more manual synchronization please use <code>receiveMessage</code>
	 *   
	 * @param message
	 * @param timeout in millisecods
	 * @return null if the time transpired and it timed out if not the appropriate
	 * reply message.
	 */
	public Message sendSyncMessage( Message message, ParticipantId participantId, long timeout ) {		
		int synchId = 0;
		// An id already on the message is reused as is, so the reply must carry that same id.
		if ( message.attributeExists( MESSAGE_KEY_SYNCH_ID ) ) {
			synchId = message.getIntegerAttribute( MESSAGE_KEY_SYNCH_ID );
		} else {
			synchId = getNextSynchId();		
			message.addAttribute( MESSAGE_KEY_SYNCH_ID, synchId );			
		}
		Integer synchIDObject = new Integer( synchId );
		ThreadResult threadResult = new ThreadResult();
		// Registered before sending, so a reply that arrives before this thread starts waiting
		// still finds its entry.
		waitingThreads.put( synchIDObject, threadResult ); // place result access for the given thread in map



		localChannel.sendMessage( message ); // send the message	
		
		// synchronize block on the thread result which should have the return Message object placed to it when received Message is called
		synchronized( threadResult ) {
			long waitUntil = System.currentTimeMillis() + timeout;
			// The remaining time is recomputed after every wake-up, so spurious or early wake-ups
			// keep waiting until the deadline. For example, with a timeout of 500 ms, a wake-up at
			// 200 ms waits 300 ms more.
			while ( threadResult.message == null && System.currentTimeMillis() < waitUntil ) {
				try {
					long remaining = waitUntil - System.currentTimeMillis();
					if ( remaining <= 0 ) {
						break;
					}
					threadResult.wait( remaining );
				} catch ( InterruptedException e ) {
					// An interrupt ends the wait early, and the call then returns whatever reply
					// has arrived, if any.
					break; //TODO: for later need to determine if there is condition to address here
				}
			}
			if ( threadResult.message != null ) {
				// Set under the lock, so later receiveMessage calls for the same id ignore further
				// replies instead of replacing this one.
				threadResult.done = true; // indicate to other Channels trying to receive a message that this one is done no newer message is needed
			} else if ( threadResult.message == null ) {
				threadResult.done = false; // no reply arrived in time
			}
		} // synchronize keyword ends

		
		// Removed on both outcomes, so later replies for this id are dropped at the lookup in
		// receiveMessage.
		waitingThreads.remove( synchIDObject ); // remove thread result object
		
		
		return threadResult.message; // may be null but this is according to if the thread timed out	
	}
	
	/**
	 * Implements MessageListener so that messages received are properly synchronized
	 * to what is being sent.
	 * 
	 * @param message
	 * @param assocChannel
	 */
	public void receiveMessage( Message message, Channel assocChannel ) {
		int synchId = 0;
		// Messages without a synch id are ignored.
		if ( message.attributeExists( MESSAGE_KEY_SYNCH_ID ) ) {
			synchId = message.getIntegerAttribute( MESSAGE_KEY_SYNCH_ID );
			ThreadResult threadResult = ( ThreadResult ) waitingThreads.get( new Integer( synchId ) ); // retrieve the waiting thread result from HashMap
			if ( threadResult == null ) { // if the thread has already transpired and removed from waiting list just return without doing anything
				return;
			}
			synchronized( threadResult ) {
				if ( threadResult.done ) { // a reply was already accepted for this synch id
					return;
				}
				threadResult.message = message;
				// notify is enough because exactly one sender waits on each ThreadResult.
				threadResult.notify(); // synchronized thread result object notify waits
			} // synchronized keyword ends		
		}
	}

	public void handleException( Exception exception ) {
	}
	
	// synchronized to avoid duplicate numbers
	protected synchronized int getNextSynchId() {
		// Ids wrap to 0 once the counter reaches Integer.MAX_VALUE, so MAX_VALUE itself is never
		// returned. synchronized keeps the reset and the increment as one step. Without it, two
		// callers at MAX_VALUE - 1 could both skip the reset, and the second would receive
		// MAX_VALUE and leave the counter negative.
		lastSynchId.compareAndSet( Integer.MAX_VALUE, 0 );		
		return lastSynchId.getAndIncrement();
	}	
}
