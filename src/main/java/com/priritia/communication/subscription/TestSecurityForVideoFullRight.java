/*
 * JUnit 3 test that logs in with the full-right credentials, subscribes to a fixed video device
 * and sends a run of control requests over one SubscriberChannel, then checks that video bytes
 * come back. setUp initializes the communication layer, creates and registers the local
 * participant, builds the channel, attaches the listener and resolves the publisher id, and every
 * test step uses those fields. Each request carries a SUBSCRIBER_REQUEST_ID plus the user item id
 * that startSubscription stores, so startSubscription must run before the other senders. The
 * listener adds the length of each received "Video" byte array to the static returnDataSize, which
 * the test polls and asserts on.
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
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import junit.framework.TestCase;

public class TestSecurityForVideoFullRight extends TestCase {
	/**
	 * Reassigned in every setUp; being static, it is one value shared by all instances of this
	 * class.
	 */
	private static SubscriberChannel subscriberChannel = null;
	private LocalParticipant subscriber;
	private ParticipantId publisher; // Publisher
	/**
	 * Stays 0 until startSubscription reads the root user's item id; every later request sends
	 * this field, so a request sent before the start would carry 0.
	 */
	private long userItemID = 0;
	/**
	 * Written by the listener on its callback thread and read by the polling loop on the test
	 * thread, hence volatile; it starts at 0 and is only ever increased.
	 */
	private static volatile long returnDataSize = 0;
	private static final String FULL_RIGHT_USER_NAME = "full-right-user";

	private static final String FULL_RIGHT_USER_PASSWOED = "<password>";

	private static final String VIDEO_DEVICE_ID = "D657140";

	/**
	 * Order matters: the layer is initialized before the factory hands out a participant, the
	 * participant is registered before a channel is made for it, and the listener is attached
	 * before any request is sent.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		CommunicationUtility.initialize();
		subscriber = CommunicationFactory.getSingleton().createLocalParticipant("TestSecuritySubscriber", new Authentication(FULL_RIGHT_USER_NAME, FULL_RIGHT_USER_PASSWOED));
		CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);
		subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
		subscriberChannel.addSubscriberListener(new TestSubscriberListener());
		publisher = CommunicationFactory.getSingleton().createParticipantId(VIDEO_DEVICE_ID);
	}
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * The steps run in a fixed order: start, snapshot, modify settings, source check, refresh,
	 * then the request with id 102404. Most senders catch and print their own failures, so the
	 * byte total is what decides the result.
	 */
	public void testFullRight() throws Exception {
		System.out.println("*******begin testFullVideoRight*******");
		startSubscription(FULL_RIGHT_USER_NAME, FULL_RIGHT_USER_PASSWOED);
		sendDoSnapshotRequest();
		sendModifySettings();
		sendTestVideoSourceExist();
		SendDoRefresh();
		sendMouseClick();
		// Video comes back on the listener's thread, so wait up to 20 s for its first bytes.
		for (int i = 0; i < 200 && returnDataSize == 0; i++) {
			Thread.sleep(100);
		}
		System.out.println("back data size="+returnDataSize);
		// Runs before the assert, so the subscription is stopped even when no video arrived.
		stopSubscription();
		// Passes once any video byte was counted; one 4096-byte chunk makes the total 4096, which
		// is > 0.
		assertTrue("testNoRight: All requests have not been back response", returnDataSize > 0);
		System.out.println("*******end testFullVideoRight*******");
	}

	/**
	 * Initializes the user authorization agent with the given credentials, then takes the item id
	 * of the root user from AuthorizationUtil as the identity carried by this start message and by
	 * all later requests.
	 */
	private void startSubscription(String userName, String password) throws Exception {
		Message message = CommunicationFactory.getSingleton().createMessage();
		AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
		AuthorizationRequest request = new AuthorizationRequest();
		request.setUserName(userName);
		request.setPassword(password);
		nodeAuthorizationAgent.init(request);
		ClientUserItem userItem = AuthorizationUtil.getRootUser();
		userItemID = userItem.getUserItemId();
		message.addAttribute("SUBSCRIBER_REQUEST_ID", 1);// REQUEST_START = 1;
        message.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);
		subscriberChannel.startSubscription(publisher, message);
	}

	/**
	 * Sends request id 2 with the same user item id as the start; only RuntimeExceptions are
	 * caught and printed, so a checked exception from the channel reaches the test.
	 */
	private void stopSubscription() throws Exception {
		try {
			Message message = CommunicationFactory.getSingleton().createMessage();
        	message.addAttribute("SUBSCRIBER_REQUEST_ID", 2);
	        message.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);
			subscriberChannel.stopSubscription(publisher, message);
		} catch (RuntimeException e) {
			System.out.println("*******Stop subscription fail!*******");
			e.printStackTrace();
		}
	}

	/**
	 * Blocks on sendSyncMessage and counts as success only when a reply exists and has a
	 * MESSAGE_RESPONSE_SNAPSHOT attribute; exceptions are dropped, so a failure shows only in the
	 * console output.
	 */
	public void sendDoSnapshotRequest() {
		try {
			Message requestControlMessage = CommunicationFactory.getSingleton().createMessage();
			requestControlMessage.addAttribute("SUBSCRIBER_REQUEST_ID", 3); // REQUEST_DO_SNAPSHOT = 3;
			requestControlMessage.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);

			Message responseSynchMessage = subscriberChannel.sendSyncMessage(requestControlMessage, publisher);
			if(responseSynchMessage != null && responseSynchMessage.getAttribute("MESSAGE_RESPONSE_SNAPSHOT")!=null){
				System.out.println("*******Send DoSnapshotRequest success!*******");
			}else{
				System.out.println("*******Send DoSnapshotRequest failure! *******");
			}

		} catch (Exception e) {}
	}

	/**
	 * Asynchronous, so no reply is read and the outcome is not checked here; beyond the two common
	 * attributes it sends the settings id 10 with the value 640.
	 */
	public void sendModifySettings() {
		try {
			Message messageRequestModifySettings = CommunicationFactory.getSingleton().createMessage();

			messageRequestModifySettings.addAttribute("SUBSCRIBER_REQUEST_ID", 5); // REQUEST_MODIFY_SETTINGS = 5;
	        messageRequestModifySettings.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);

			messageRequestModifySettings.addAttribute("MODIFY_SETTINGS_ID", 10);
			messageRequestModifySettings.addAttribute("MODIFY_SETTINGS_VALUE", 640);

			subscriberChannel.sendASyncMessage(messageRequestModifySettings, publisher);

		} catch (Exception e) {}
	}

	/**
	 * Asks the publisher whether a video source exists and prints the answer.
	 */
	public void sendTestVideoSourceExist(){
		try {
			Message requestControlMessage = CommunicationFactory.getSingleton().createMessage();
			requestControlMessage.addAttribute("SUBSCRIBER_REQUEST_ID", 6);
			requestControlMessage.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);
			Message responseSynchMessage = subscriberChannel.sendSyncMessage(requestControlMessage, publisher);

			if(responseSynchMessage != null && responseSynchMessage.getAttribute("MESSAGE_RESPONSE_TEST_VIDEO_SOURCE_EXIST")!=null){
				// String.valueOf takes any attribute type, so Boolean.FALSE and the string "false"
				// both go to the not-exist branch, while any other value, "FALSE" included, is
				// reported as existing.
				String vedioExist = String.valueOf(responseSynchMessage.getAttribute("MESSAGE_RESPONSE_TEST_VIDEO_SOURCE_EXIST"));
				if("false".equals(vedioExist)){
					System.out.println("*******Not exist video device!*******");
				}else{
					System.out.println("*******Exist video device!*******");
				}
			}else{
				System.out.println("*******Send TestVideoSourceExist failure! *******");
			}
		} catch (Exception e) {}
	}

	/**
	 * Fire-and-forget refresh; only RuntimeExceptions are caught, so any checked exception from
	 * sendASyncMessage would fail testFullRight.
	 */
	private void SendDoRefresh() throws Exception {
		try {
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("SUBSCRIBER_REQUEST_ID", 4);// STREAM_PLAYER_DO_REFRESH =4;
	        message.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);
			subscriberChannel.sendASyncMessage(message, publisher);

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message is built outside the try, so only the send itself is guarded.
	 */
	private void sendMouseClick() {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("SUBSCRIBER_REQUEST_ID", 102404);
        message.addAttribute("SUBSCRIBER_USER_ITEM_ID", userItemID);
		try {
			subscriberChannel.sendASyncMessage(message, publisher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts video bytes: messages without a "Video" attribute are ignored, and close and error
	 * callbacks do nothing, so a failure reaches the test only as a zero total.
	 */
	static class TestSubscriberListener implements SubscriberListener {
		public Message currentMsg; // current msg

		public Message getMessage() {
			return currentMsg;
		}

		public void receiveMessage(Message message) {
			byte[] videoData = null;
			// The cast expects the "Video" attribute, when present, to be a byte array; any other
			// type throws ClassCastException inside the callback.
			videoData = (byte[])message.getAttribute("Video");
			if(videoData!=null){
				System.out.println("Return videoData size=:"+videoData.length);
				// Adds rather than replaces, so three 1000-byte chunks give a total of 3000.
				returnDataSize+=videoData.length;
			}
		}

		public void subscriptionClosed() {}

		public void handleException(Exception exception) {}

	}

}
