/*
 * Runs the subscriber side of the permission test. It registers a participant, opens a subscriber
 * channel whose listener prints every reply, and requests a subscription to a fixed publisher.
 * Console commands then drive it: "c" logs in a user and sends a series of requests, "s" stops the
 * subscription, and "x" or end of input leaves the loop. Every request carries TYPE 10 and
 * USER_ITEM_ID, which the publisher uses to choose a device and check permissions. Synchronous
 * requests judge success by the reply's MESSAGE_ID, while asynchronous ones depend on the listener
 * printing the publisher's acks.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestSecurityForSubscriber {
	private static final Log log = LogFactory.getLog(TestSecurityForSubscriber.class);

	/**
	 * Static, and set once in start. Every send method below goes through it, so none can run
	 * before start has created the channel.
	 */
	private static SubscriberChannel subscriberChannel;

	private LocalParticipant subscriber;

	private ParticipantId publisher;

	private RoutingAgent routingAgent;
	
	/**
	 * Stays 0 until a test method logs in. Requests sent before that carry USER_ITEM_ID 0.
	 */
	private long  userItemID=0;

	public static void main(String[] args) throws Exception {
		TestSecurityForSubscriber tmp = new TestSecurityForSubscriber();
		tmp.start();
		// The JVM is terminated as soon as start returns, even if channel threads are still
		// running.
		System.exit(0);
	}

	private void start() throws Exception {
		CommunicationUtility.initialize();

		String input;

		subscriber = CommunicationFactory.getSingleton()
				.createLocalParticipant("TestSecuritySubscriber", new Authentication("dt1", "<password>"));
		System.out.println("ParticipantId="+subscriber.getParticipantId());
		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
				.registerParticipant(subscriber);

		//create the subscriber with SubscriberChannel
		subscriberChannel = CommunicationFactory.getSingleton()
				.createSubscriberChannel(subscriber);
		// The listener is attached before the subscription is requested, so acks sent on
		// subscribing are printed.
		subscriberChannel.addSubscriberListener(new TestSubscriberListener());

		//register publisher
		publisher = CommunicationFactory.getSingleton().createParticipantId("U364118-RA-0A0A0474:011ED9AEB229:FC00:0118F375-10.10.4.116");

		//request subscriber 
		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId="";
		message.addAttribute("PublisherID",publisherId);
		// The same message object is passed again when the subscription is stopped after the loop.
		subscriberChannel.startSubscription(publisher, message);

		// Input other than "c", "s" or "x" is ignored. After "s" the loop keeps running, and
		// leaving it still calls stopSubscription once more.
		do {
			input=readInput();
			if("c".equals(input)) {
				
				//test full right
				this.testFullRight();
			}
			if("s".equals(input)) {
				this.stopSubscription();
			}
		} while (input != null && !"x".equals(input));
		// Reached on "x" or when readInput returns null at end of input. A failure here propagates
		// out of main, so the System.exit(0) there is skipped.
		subscriberChannel.stopSubscription(publisher, message);	
	}

	private void testNoRight() throws Exception {
		System.out.println("*******begin testNoRight*******");
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
									.getSingleton()
									.getUserAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();
        request.setUserName("dt2");
        request.setPassword("<password>");
		nodeAuthorizationAgent.init(request);

		ClientUserItem userItem = AuthorizationUtil.getRootUser();
        userItemID = userItem.getUserItemId();
		
		this.setColorQualityBitCount();
		Thread.sleep(20000);
		System.out.println("*******end testNoRight*******");

	}
	private void testViewRight() throws Exception {
		System.out.println("*******begin testViewRight*******");
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
									.getSingleton()
									.getUserAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();
        request.setUserName("dt4");
        request.setPassword("<password>");

		nodeAuthorizationAgent.init(request);
		
		ClientUserItem userItem = AuthorizationUtil.getRootUser();
        userItemID = userItem.getUserItemId();
		
		this.sendSetControllerService();

		Thread.sleep(60000);
		System.out.println("*******end testViewRight*******");
	}
	private void testMoveRight() throws Exception {
		System.out.println("*******begin testMoveRight*******");
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
									.getSingleton()
									.getUserAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();
        request.setUserName("dt6");
        request.setPassword("<password>");
		nodeAuthorizationAgent.init(request);
		
		ClientUserItem userItem = AuthorizationUtil.getRootUser();
        userItemID = userItem.getUserItemId();
		
		this.sendSetControllerService();

		Thread.sleep(30000);
		System.out.println("*******end testMoveRight*******");
	}
	/**
	 * Logs in first, so userItemID holds this user's id before any request is built. It then sends
	 * the requests in a fixed order. The synchronous ones (color quality, CtlAltDel, set
	 * controller) block for a reply, while the others return right after sending.
	 */
	private void testFullRight() throws Exception {
		System.out.println("*******begin testFullRight*******");
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
									.getSingleton()
									.getUserAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();
        request.setUserName("dt9");
        request.setPassword("<password>");
		nodeAuthorizationAgent.init(request);
		
		// Read after init, so it reflects the user just logged in.
		ClientUserItem userItem = AuthorizationUtil.getRootUser();
        userItemID = userItem.getUserItemId();
		
		this.sendUserInfoMessage();
		this.setColorQualityBitCount();
		this.sendCtlAltDel();
		this.sendKeyInputEvent();
		this.sendMouseInputEvent();
		this.sendControllingUserUpdate();
		this.sendSetControllerService();
	}

	/**
	 * Catches only RuntimeException, so checked exceptions from stopSubscription propagate to
	 * start.
	 */
	private void stopSubscription() throws Exception {
		System.out.println("*******Stop subscription*******");
		try {
			subscriberChannel.stopSubscription(publisher, null);
		}catch (RuntimeException  esc) {
			System.out.println("*******Stop subscription fail*******");
			esc.printStackTrace();
		}
	}
	/**
	 * Always returns true, whether the send succeeded or not. The publisher only logs this ID and
	 * sends no reply beyond its general ack.
	 */
	private boolean sendUserInfoMessage(){
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("MESSAGE_ID",
				99594);
		message.addAttribute("USER_ITEM_ID",
				userItemID);
		message.addAttribute("TYPE",
				10);
		try {
			subscriberChannel.sendASyncMessage(message, publisher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Success means a non-null reply whose MESSAGE_ID is 99585. A null or different reply prints
	 * failure, and any exception is swallowed without output.
	 */
	public void setColorQualityBitCount() {
		try {
			Message requestControlMessage = CommunicationFactory
					.getSingleton().createMessage();
			requestControlMessage.addAttribute("MESSAGE_ID",
					99584);
			requestControlMessage.addAttribute("USER_ITEM_ID",
					userItemID);
			requestControlMessage.addAttribute("TYPE",
					10);
			Message responseSynchMessage = subscriberChannel.sendSyncMessage(
					requestControlMessage, publisher);
			if(responseSynchMessage!=null &&
					responseSynchMessage
						.getIntegerAttribute("MESSAGE_ID")==99585){
				System.out.println("*******Send ColorQuality success and get return response msg*******");
			}else{
				System.out.println("*******Send ColorQuality fail *******");
			}
		} catch (Exception exception) {
		}
	}
    
	/**
	 * The publisher answers with 99080 only at control level 3. At lower levels no 99080 arrives
	 * and failure is printed.
	 */
	public void sendCtlAltDel() {
		try {
			Message requestCtrlAltDelMessage = CommunicationFactory
			.getSingleton().createMessage();
			requestCtrlAltDelMessage.addAttribute("MESSAGE_ID",
						99079);
			requestCtrlAltDelMessage.addAttribute("USER_ITEM_ID",
					userItemID);
			requestCtrlAltDelMessage.addAttribute("TYPE",
						10);
			Message respondCtrlAltDelMessage = subscriberChannel
					.sendSyncMessage(requestCtrlAltDelMessage, publisher);
			if (respondCtrlAltDelMessage!=null &&
					respondCtrlAltDelMessage
						.getIntegerAttribute("MESSAGE_ID")
						==99080) {
				System.out.println("*******Send CtlAltDel success*******");
			} else {
				System.out.println("*******Send CtlAltDel failure! *******");
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * Starts from createKeyInputMessage and adds the routing attributes. An exception from
	 * building the message is swallowed by the outer catch without output.
	 */
	private void sendKeyInputEvent() {
		try {
			Message message = this.createKeyInputMessage();
			message.addAttribute("TYPE",
					10);
			message.addAttribute("USER_ITEM_ID",
					userItemID);
			try {
				subscriberChannel.sendASyncMessage(message, publisher);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * Starts from createMouseInputMessage and adds TYPE and USER_ITEM_ID, then sends
	 * asynchronously. Send errors are printed, and other errors are swallowed silently.
	 */
	private void sendMouseInputEvent() {
		try {			
			Message message = this.createMouseInputMessage();
			message.addAttribute("TYPE",
					10);
			AuthorizationUtil.getRootUser();
			message.addAttribute("USER_ITEM_ID",
					userItemID);
			try {
				subscriberChannel.sendASyncMessage(message, publisher);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * The publisher only logs this ID, so the sole feedback is its ack, printed by the listener.
	 */
	private void sendControllingUserUpdate() {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("TYPE",
				10);
		message.addAttribute("MESSAGE_ID",
                99848);
		message.addAttribute("USER_ITEM_ID",
                userItemID);
		try {
			subscriberChannel.sendASyncMessage(message, publisher);
     } catch (Exception e) {
			e.printStackTrace();
     }
	}
	/**
	 * Success requires a 99587 reply, which the publisher sends only at control levels 3 and 2.
	 * Level 1 gets an INFO ack and this method prints failure.
	 */
	private void sendSetControllerService() {
		try {
			Message requestControlMessage = CommunicationFactory
			.getSingleton().createMessage();
			requestControlMessage.addAttribute("TYPE",
					10);			
			requestControlMessage.addAttribute("MESSAGE_ID",
					99586);
			requestControlMessage.addAttribute("USER_ITEM_ID",
					userItemID);
			Message responseSynchMessage = subscriberChannel.sendSyncMessage(
					requestControlMessage, publisher);
			if (responseSynchMessage!=null &&
					responseSynchMessage
					.getIntegerAttribute("MESSAGE_ID")==99587) {
					System.out.println("*******Send SET_CONTROLLER success! *******");
			}else {
				System.out.println("*******Send SET_CONTROLLER fail! *******");
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * Returns only the ID and key code. Callers must add TYPE and USER_ITEM_ID, or the publisher
	 * reads no device type for it.
	 */
	public Message createKeyInputMessage() {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("MESSAGE_ID",98705);
		message.addAttribute("KEY_CODE", 65);
		return message;
	}
	/**
	 * Fixed position 300,400 with scroll 1. As with the key message, the caller adds TYPE and
	 * USER_ITEM_ID.
	 */
	private Message createMouseInputMessage() {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("MESSAGE_ID",98688);
		message.addAttribute("POSITION_X", 300);
		message.addAttribute("POSITION_Y", 400);
		message.addAttribute("SCROLL", 1);
		return message;
	}

	private synchronized void doSyhcMessage() throws Exception
	{
		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId="";
		message.addAttribute("PublisherID", publisherId);
		message.addAttribute("SubscriberControlMessage", "PPBB");
		Message reponse=subscriberChannel.sendSyncMessage(message,publisher);
		System.out.println(reponse.getStringAttribute("SubscriberControlMessage"));
	}

	/**
	 * Prints every message the publisher sends here. Closing and exception callbacks do nothing,
	 * so errors reported through them are dropped.
	 */
	static class TestSubscriberListener implements SubscriberListener {
		public Message currentMsg;

		public Message getMessage() {
			return currentMsg;
		}

		/**
		 * INFO is printed only when present, but MESSAGE_ID is printed for every message,
		 * including plain acks.
		 */
		public void receiveMessage(Message message) {
			if(message.getAttribute("INFO")!=null){
				System.out.println("Receive pub send msg:"+message.getAttribute("INFO"));
			}
            System.out.println("Return MESSAGE_ID:"+message.getIntegerAttribute("MESSAGE_ID"));
		}

		public void subscriptionClosed() {
		}

		public void handleException(Exception exception) {

		}
	}
	/**
	 * Wraps System.in in a new reader on each call and returns null at end of input, which ends
	 * the command loop. An IOException terminates the process with status 1.
	 */
	private static String readInput()
    {
    	BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
    	String content=null;
        try{
        content=br.readLine();
        }
        catch(IOException ioe){
           System.out.println("IO error trying to read");
           System.exit(1);
        }
		return content;
    }
}
