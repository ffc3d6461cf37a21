package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Utility class for synchronizing responses with request messages.
 */
abstract class SynchronizingAgent implements MessageListener {
	public static final int NO_TIMEOUT = -1;

	// attributes used for synchronous operations.
	protected static final String MESSAGE_KEY_SYNCH_ID = "SYNCH_ID";
	protected static final String MESSAGE_KEY_SYNCH_REQUEST = "SYNCH_REQUEST";
	protected static final String MESSAGE_KEY_SYNCH_RESPONSE = "SYNCH_RESPONSE";

	/** The initial allocation size for various collections */
	protected static final int INITIAL_ALLOCATION_SIZE = 256;

	/** 
	 * A map of pending synchronous send response objects. 
	 * Key is the SynchId (from message) and the value is a SynchResponse object associated with a send of a request message.
	 */
	protected final Map pendingSynchResponses;

	/** The id of the last sync request, used to generate a new unique id for a new sync request */
	protected final AtomicInteger lastSynchId = new AtomicInteger(0);

	private static Logger log = LoggerFactory.getLogger(SynchronizingAgent.class);

	protected SynchronizingAgent() {
		// Hashtable synchronizes each call, because senders register entries while receiveMessage
		// looks them up on other threads.
		pendingSynchResponses = new Hashtable(INITIAL_ALLOCATION_SIZE);
	}

	public static void addResponseInformation(Message requestMessage, Message responseMessage) {
		int synchId = requestMessage.getIntegerAttribute(MESSAGE_KEY_SYNCH_ID);

		// Copies the request's synch ID so receiveMessage on the sender can match this response to
		// its pending entry.
		responseMessage.addAttribute(MESSAGE_KEY_SYNCH_ID, synchId);

		setResponseMessage(responseMessage, true);
	}

	protected static void setResponseMessage(Message message, boolean isResponse) {
		message.addAttribute(MESSAGE_KEY_SYNCH_RESPONSE, isResponse);
	}

	protected static void setRequestMessage(Message message, boolean isRequest) {
		message.addAttribute(MESSAGE_KEY_SYNCH_REQUEST, isRequest);
	}

	/**
	 * A message without the attribute counts as not a response, and the attribute is never read.
	 */
	public static boolean isResponseMessage(Message message) {
		if(!message.attributeExists(MESSAGE_KEY_SYNCH_RESPONSE))
			return false;

		return message.getBooleanAttribute(MESSAGE_KEY_SYNCH_RESPONSE);
	}

	public static boolean isRequestMessage(Message message) {
		if(!message.attributeExists(MESSAGE_KEY_SYNCH_REQUEST))
			return false;

		return message.getBooleanAttribute(MESSAGE_KEY_SYNCH_REQUEST);
	}

	/**
	 * Receive messages.
	 *
	 * @param message
	 * @param assocChannel
	 */
	public void receiveMessage(Message message, Channel assocChannel) {
		// process only synchronous messages
		if(!isResponseMessage(message))
			return;

		int synchId = message.getIntegerAttribute(MESSAGE_KEY_SYNCH_ID);

		// Map keys are Integer objects, so the int is boxed for the lookup.
		Integer synchIdObject = new Integer(synchId);
		SynchResponse synchResponse = (SynchResponse) pendingSynchResponses.get(synchIdObject);

		// A response whose ID has no pending entry, because it is unknown or already removed, is
		// dropped without notice.
		if(synchResponse != null) {
			synchResponse.addResponse(message);
		}
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

	/**
	 * This is synchronized so the wrap check and the increment act as one step. Otherwise two
	 * threads could both pass the check and one would increment MAX_VALUE to a negative ID. IDs
	 * run from 0 to MAX_VALUE - 1 and then start again at 0.
	 */
	protected synchronized int getNextSynchId() {
		lastSynchId.compareAndSet(Integer.MAX_VALUE, 0);
		return lastSynchId.getAndIncrement();
	}

	/**
	 * Construct a response message, based on the request message.
	 *
	 * @param request
	 * @return The newly created response message.
	 */
	public Message createResponseMessage(Message request) {
		// Unlike the two-argument form, this also copies MESSAGE_OBJECT_SUPPORT from the request.
		Message response = CommunicationFactory.getSingleton().createMessage();

		if(request.getAttribute(MESSAGE_KEY_SYNCH_ID) != null)
			response.addAttribute(MESSAGE_KEY_SYNCH_ID, request.getAttribute(MESSAGE_KEY_SYNCH_ID));

		if(request.getAttribute("MESSAGE_OBJECT_SUPPORT") != null)
			response.addAttribute("MESSAGE_OBJECT_SUPPORT", request.getAttribute("MESSAGE_OBJECT_SUPPORT"));

		response.addAttribute(MESSAGE_KEY_SYNCH_RESPONSE, true);

		return response;
	}

	/**
	 * Mark the given message as the response to the request message.
	 *
	 * @param request
	 * @param response
	 * @return The given response message.
	 */
	public Message createResponseMessage(Message request, Message response) {
		if(request.getAttribute(MESSAGE_KEY_SYNCH_ID) != null)
			response.addAttribute(MESSAGE_KEY_SYNCH_ID, request.getAttribute(MESSAGE_KEY_SYNCH_ID));

		response.addAttribute(MESSAGE_KEY_SYNCH_RESPONSE, true);

		return response;
	}

	/**
	 * Collects the responses to a synchronous request.
	 */
	protected static class SynchResponse {
		/**
		 * Complete means exactly destinationCount responses. Waiters are woken only when the size
		 * reaches that number. With a count of 0, or once extra responses push the size past the
		 * count, addResponse wakes no one.
		 */
		private int destinationCount;
		private List responseMessages;
		private Exception exception;

		public SynchResponse(int destinationCount) {
			this.destinationCount = destinationCount;
			responseMessages = new ArrayList(destinationCount);
			exception = null;
		}

		/**
		 * Wakes waiters so they can see the failure instead of waiting for the responses still
		 * missing.
		 */
		public synchronized void handleException(Exception exception) {
			this.exception = exception;
			notifyAll();
		}

		public Exception getException() {
			return exception;
		}

		public synchronized void addResponse(Message message) {
			responseMessages.add(message);

			if(isResponseComplete()) {
				notifyAll();
			}
		}

		public boolean isResponseComplete() {
			return responseMessages.size() == destinationCount;
		}

		public List getResponseMessages() {
			return responseMessages;
		}
	}
}
