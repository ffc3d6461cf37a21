/*
 * Runs the publisher side of a permission test: it registers a local participant, opens a
 * publisher channel with one fixed subscriber, and then publishes the same message to that
 * subscriber without stopping. Incoming subscriber requests go to TestPublisherListener. For each
 * request, the listener looks up a client device by the request's TYPE and derives a control level
 * from the requesting user's permissions on that device. It then acknowledges the request and
 * dispatches on MESSAGE_ID. The listener is a static nested class, so it reaches the channel and
 * the logger only through the static fields.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.SystemMessageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestSecurityForPublisher {
	/**
	 * Static so the static nested listener and getClientDeviceItem can log through it.
	 */
	private static final Log log = LogFactory.getLog(TestSecurityForPublisher.class);
	
	/**
	 * Static because TestPublisherListener has no enclosing instance and sends every reply through
	 * this field. start assigns it before the listener is registered, so callbacks find it already
	 * set.
	 */
	private static PublisherChannel publisherChannel = null;
	
	/**
	 * The one participant this publisher targets: start adds it as a subscriber, and
	 * doPublishMessage uses it as the destination of every message.
	 */
	private ParticipantId sub = null;
	
	public TestSecurityForPublisher() throws Exception {
		sub = CommunicationFactory.getSingleton()
				.createParticipantId("U364076-RA-0A0A020C:011D9477715F:4C33:0054C4AD-10.10.2.12-388189");
	}
	public static void main (String[] arg) throws Exception{
		TestSecurityForPublisher tmp = new TestSecurityForPublisher();
		tmp.start();
	}
	
	/**
	 * Initializes the communication layer before any factory use. It then registers the
	 * participant, creates the channel, attaches the listener and adds the subscriber, in that
	 * order, before publishing starts.
	 */
	private void start() throws Exception {
		CommunicationUtility.initialize();
		
		
		LocalParticipant participantsCamera;
		
		//register publisher participant
		participantsCamera = CommunicationFactory.getSingleton()
				.createLocalParticipant("TestSecurityPublisher", new Authentication("dt3", "<password>"));
		System.out.println("ParticipantId="+participantsCamera.getParticipantId());
		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
				.registerParticipant(participantsCamera);
		
		//create publisher with PublisherChannel
		publisherChannel = CommunicationFactory
				.getSingleton().createPublisherChannel(participantsCamera);
		publisherChannel.addPublisherListener(new TestPublisherListener());
		publisherChannel.addSubscriber(sub);
		
		// The loop has no exit condition, so start returns only when doPublishMessage throws, and
		// that exception propagates out of main.
		while (true) {
			this.doPublishMessage();
		}
	
	}
	
	/**
	 * Builds a new message on each call with the same fixed attributes and addresses it to sub. It
	 * is synchronized on this instance, so concurrent callers publish one at a time.
	 */
	private synchronized void doPublishMessage() throws Exception {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("MESSAGE_ID",99590);
		message.addAttribute("Desktop", "");
		message.addAttribute("updateIndex",1);
		message.setDestination(sub);
		publisherChannel.publish(message);

	}
	
	private synchronized void doSynMessage() throws Exception
	{
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("message", "test control message to subscriber");
		message.addAttribute("PublisherControlMessage", "KaKa");
		ParticipantId oneSubscriber = CommunicationFactory.getSingleton().createParticipantId("TestSecuritySubscriber");	
		Message feedBackMsg=publisherChannel.sendSyncMessage(message, oneSubscriber);
		System.out.println(feedBackMsg.getStringAttribute("PublisherControlMessage"));
	}

	/**
	 * Derives a control level from the sender's permissions, then acknowledges and answers
	 * subscriber requests. Subscription changes are only printed, apart from the initial message
	 * sent on subscriberAdded.
	 */
	static class TestPublisherListener implements PublisherListener {

		public TestPublisherListener() {
			
		}

		public void subscriberAdded(ParticipantId subscriber,
				Message subscriptionMessage) {
			System.out.println("subscriber Added");
			
			// The source is copied from the subscription message because sendAckInfoMsgToSub
			// replies to message.getSource(). This makes the initial message go back to the
			// participant that just subscribed.
			Message initMessage = CommunicationFactory.getSingleton().createMessage();
			initMessage.setSource(subscriptionMessage.getSource());
			initMessage.addAttribute("MESSAGE_ID", 99590);

			try {
				this.sendAckInfoMsgToSub(initMessage,"Send initial obsolete frame");
			} catch (Exception e) {
				// A send failure is logged and not rethrown, so the subscription is still added.
				log.error("Send initData failed", e);
			}
		}

		public void subscriberRemoved(ParticipantId subscriber, Message message) {
			System.out.println("subscriber Removed");
		}

		/**
		 * Looks up the device for the request's TYPE, computes allowedControlLevel, and sends an
		 * acknowledgement. It then handles the specific MESSAGE_ID, answering some IDs with a
		 * response message and others with acks or log output only.
		 */
		public void receiveSubscriberMessage(Message requestMessage) {
			ClientDeviceItem clientDeviceItem = null;
			int type = requestMessage.getIntegerAttribute("TYPE");
			try {
				clientDeviceItem = TestSecurityForPublisher.getClientDeviceItem(type);
			} catch (Exception e) {
				// On lookup failure the stack trace is printed and clientDeviceItem stays null,
				// and that null is still passed to the permission checks below.
				e.printStackTrace();
			}
			int messageID = requestMessage.getIntegerAttribute("MESSAGE_ID");
			// Stays 0 when the user has none of the checked permissions. Otherwise it is 3, 2 or
			// 1.
			int allowedControlLevel=0;
			
			// only desktop devices (type 10) are handled
			if(type==10) {
				long userID = requestMessage.getLongAttribute("USER_ITEM_ID");
				UserItem userItem = new UserItem();
				userItem.setUserItemId(new Long(userID));
				// The checks run in this order and the first match wins. For example, a user
				// holding permissions 4 and 6 gets level 2, because the check for 3 fails and the
				// check for 4 succeeds.
				if(AuthorizationUtil.isPermissionEnabled(userItem, clientDeviceItem, 3)){
					allowedControlLevel = 3;
				} else if(AuthorizationUtil.isPermissionEnabled(userItem, clientDeviceItem, 4)){
					allowedControlLevel = 2;
				} else if(AuthorizationUtil.isPermissionEnabled(userItem, clientDeviceItem, 6)){
					allowedControlLevel = 1;
				}
				System.out.println("allowedControlLevel:"+allowedControlLevel);			
				// With level 0 the sender gets only an INFO ack and no request-specific handling.
				// Any other level first gets a plain ack with no INFO.
				if(allowedControlLevel==0){
					System.out.println("Insufficient permissions of DESKTOP!");
				    this.sendAckInfoMsgToSub(requestMessage, "Insufficient permissions of DESKTOP!");
				    return;
				}else{
					this.sendAckInfoMsgToSub(requestMessage, null);
				}
				// This range holds the input events: the subscriber's mouse message uses 98688 and
				// its key message uses 98705. They get at most an ack, never a response message,
				// and any other ID inside the range matches no case.
				if(messageID >= 98688 &&
						messageID <= 98705) {
					switch (messageID) {
					case 98688: 
						System.out.println("I have received information you have entered the mouse ");
						break;
					case 98705:
						// Below level 3 an extra INFO ack is sent, but the print after it still
						// runs.
						if(allowedControlLevel!=3){
							this.sendAckInfoMsgToSub(requestMessage, "No key input right!");
						}
						System.out.println("I have received your keyboard input information ");						
						break;
					}
				} else {
					// The response is addressed to the requester and marked as a system response,
					// but it is sent only in the cases that add a reply MESSAGE_ID.
					Message response = CommunicationFactory.getSingleton().createMessage();
					response.setDestination(requestMessage.getSource());
					SystemMessageManager.setSystemResponseMessage(response);
					switch (messageID) {
					case 99584:
						System.out.println("I have already received your Send Request change in color quality  ");
											
						response.addAttribute("MESSAGE_ID", 
								99585);
						// The subscriber's setColorQualityBitCount counts a 99585 reply as
						// success.
						publisherChannel.sendResponseMessage(requestMessage, response);
						break;
					case 99079:
						System.out.println("I have already received your Send SET_CTLALTDEL ");
						// Only level 3 gets the 99080 reply. Lower levels get an INFO ack instead,
						// so the subscriber's synchronous CtlAltDel call does not see 99080.
						if(allowedControlLevel==3){
						response.addAttribute("MESSAGE_ID", 
								99080);
						publisherChannel.sendResponseMessage(requestMessage, response);
						}else{
							this.sendAckInfoMsgToSub(requestMessage, "Insufficient permissions SET_CTLALTDEL!");
						}
						break;
					case 99848:
						System.out.println("I have already received your Send controlling user info  ");
						break;
					case 99586:
						System.out.println("I have already received your Send SET_CONTROLLER ");
						// Levels 3 and 2 get the 99587 reply plus an INFO ack. Level 1 gets only
						// the INFO ack.
						if(allowedControlLevel==3||allowedControlLevel==2){
							response.addAttribute("MESSAGE_ID", 
									99587);
							publisherChannel.sendResponseMessage(requestMessage, response);
							this.sendAckInfoMsgToSub(requestMessage, "you have mouse move right");
						}else{
							this.sendAckInfoMsgToSub(requestMessage,"Insufficient permissions SET_CONTROLLER!you have only view right");
						}
					    break;
					case 99594:
						System.out.println("I have already received your Send user information  ");
						break;
					case 99592:
						System.out.println("Desktop device: " +
								"MESSAGE_ID_REQUEST_RAISE_PENDING_RESTART_FLAG");
						response.addAttribute("MESSAGE_ID", 
								99593);
						publisherChannel.sendResponseMessage(requestMessage, response);
						break;
					default:
						System.out.println("Desktop device: Default condition.  messageID = " + messageID);
						break;
					}
				}
			}
		}
		/**
		 * Echoes the request's MESSAGE_ID and adds INFO only when info is non-null. It sends
		 * asynchronously to the request's source. Send errors are printed and swallowed, so
		 * callers never see a failure.
		 */
		private void sendAckInfoMsgToSub(Message message,String info){
			Message response = CommunicationFactory.getSingleton().createMessage();
			response.addAttribute("MESSAGE_ID", message.getIntegerAttribute("MESSAGE_ID"));
			if(info!=null){
				response.addAttribute("INFO", info);
			}
			try {
				publisherChannel.sendASyncMessage(response, message.getSource());
			} catch (Exception e) {			
				e.printStackTrace();
			}
		}

	}
	/**
	 * Initializes the node authorization agent with a fixed node id and auth code on every call,
	 * then scans the root node's devices for a matching type. It returns null when no device
	 * matches.
	 */
	public static ClientDeviceItem getClientDeviceItem(int type) throws Exception{
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory
									.getSingleton()
									.getNodeAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();
		request.setNodeId(379847L);
		request.setAuthCode(0L);
		nodeAuthorizationAgent.init(request);

		log.info("WebtopClientApp: Adding Devices Started");
		ClientNodeItem clientNodeItem = AuthorizationUtil.getRootNode();
		List deviceList = clientNodeItem.getDeviceItems();
		
		
		Authentication nodeAuthentication = new Authentication();
		nodeAuthentication.setNodeId(clientNodeItem.getNodeId());

		ClientDeviceItem rresult=null;
		// The loop never breaks, so the last match wins. For device types [10, 5, 10] and type 10,
		// the third item is returned.
		for(int i=0;i<deviceList.size();i++){
			ClientDeviceItem clientDeviceItem= (ClientDeviceItem)deviceList.get(i);
			Integer deviceType = clientDeviceItem.getType();        	
	        // deviceType is unboxed here, so a device whose getType returns null raises an
	        // exception out of this method.
	        if (type == deviceType.intValue()){
	        	rresult=clientDeviceItem;
	        }
		}
		return rresult;
	}
	private static String readInput()
    {
    	BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
    	String userName=null;
        try{
        userName=br.readLine();
        }
        catch(IOException ioe){
           System.out.println("IO error trying to read your name!");
           System.exit(1);
        }
		return userName;
    }
	
	
}
