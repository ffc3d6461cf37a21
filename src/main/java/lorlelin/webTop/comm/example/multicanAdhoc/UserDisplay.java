/*
 * Acts as the subscriber side of a device. start launches a thread that retries
 * findOrCreateSubscription every 500 ms until it gets a subscription. In demo mode the thread then
 * sends a 5,000,000-byte transfer in segments as subscription service calls. Each call runs on a
 * Worker thread, and the display thread polls the Worker's synchronized running flag every 10 ms,
 * so segments go out one at a time. The callbacks log subscription updates from the device and
 * fill in replies for updates that expect one.
 */
package lorlelin.webTop.comm.example.multicanAdhoc;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;

public class UserDisplay implements Runnable, DeviceCommSubscriber {

	private long
		providerDeviceID,
		subscriberID;
	/**
	 * Written by start before the thread is started, so run always sees the value start set.
	 */
	boolean
		isDemoTrasmission = false;


	/**
	 * parameterStr is ignored and the result is always true.
	 */
	public boolean initialize(
		long providerDeviceID,
		String parameterStr,
		long subscriberID)
	{
		this.providerDeviceID = providerDeviceID;
		this.subscriberID = subscriberID;

		return true;
	}

	public long getProviderDeviceID() {
		return providerDeviceID;
	}

	public long getSubscriberID() {
		return subscriberID;
	}


	public void processSubscriptionDefinitionMessageUpdate(
		ClientCommSubscription subscription,
		Message subscriptionDefinitionMessage)
	{
		System.out.println("SglDispl (SubsDefinitionMessageUpdate): " + subscription.getSubscriptionID() +
			":" + subscriptionDefinitionMessage.getParameterString(3));
	}

	/**
	 * Expects the first device's update layout, a string at index 0 and a byte array at index 1,
	 * and logs only the array's length, for example 200000.
	 */
	public void processSubscriptionUpdate(ClientCommSubscription subscription, Message subscriptionUpdateMessage)
	{
		System.out.println("ClientEx (processSubscriptionUpdate)A: " + subscription.getDeviceID() + ":" +
			subscriptionUpdateMessage.getParameterString(0) + ":" +
			subscriptionUpdateMessage.getParameterByteArray(1).length);
	}


	public void processSubscriptionUpdate(
		ClientCommSubscription subscription,
		Message subscriptionUpdateMessage,
		Message replyMessage)
	{
		System.out.println("SglDispl (processSubscriptionUpdate)B: " + subscription.getSubscriptionID() + ":" + subscriptionUpdateMessage.getParameterString(0));

		// Fills the supplied reply in place with ID 8001 and the update's string plus "-REP", so
		// "update: 5" becomes "update: 5-REP".
		replyMessage.setMessageID(8001);
		replyMessage.addParameterString(subscriptionUpdateMessage.getParameterString(0) + "-REP");

	}


	public void notifySubscriptionStatus(ClientCommSubscription subscription, int newStatus)
	{
		System.out.println("SglDispl (notifySubscriptionStatus): " + subscription.getSubscriptionID() + " status: " + newStatus);
	}


	public void notifyIsConnected(boolean isConnected) {

		System.out.println("SglDispl (notifyIsConnected): " + isConnected + ":::" + isConnected);
	}

	/****************************************/
	/*******   Display Thread    ************/
	/****************************************/
	public void start(boolean isDemoTrasmission) {
		this.isDemoTrasmission = isDemoTrasmission;

		new Thread(this, "multicanAdhoc.UserDisplay").start();
	}

	public void run() {

		// One message with ID 789 is built once and passed for both message arguments on every
		// attempt.
		Message creatingMessage = MessageFactory.createInputMessage(789);
		ClientCommSubscription clientCommSubscription = null;

		for(int i=0; i<1000000; i++) {
			try {
				System.out.println("Create sunscription: " + (i) + ":" + providerDeviceID +
						":" + subscriberID);
				clientCommSubscription =
					lorlelin.webTop.comm.CommManager.getClientCommManager().findOrCreateSubscription(
						this, creatingMessage, creatingMessage);

				// Only a non-null subscription ends the retries. A null result or an exception
				// leads to another attempt after 500 ms, for up to 1,000,000 attempts.
				if(clientCommSubscription != null) break;

			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.currentThread().sleep(500);
			} catch(Exception e) {}
		}

		// Skipped when demo mode is off or when every attempt failed.
		if(isDemoTrasmission && clientCommSubscription != null) {

			/**
			 * Demo a huge file transfer
			 */
			Message updateMessage = null;
			int totalsize = 5000000;
			int segmentNum = 20;
			// 5,000,000 / 20 gives 250,000 bytes per segment, and the same payload array is reused
			// for every segment.
			int segmentSize = totalsize / segmentNum;
			int workerNum = 1;
			Worker[] workers = new Worker[workerNum];
			for(int i=0; i<workers.length; i++) {
				workers[i] = new Worker();
			}

			byte[] payload = new byte[segmentSize];
			for(int i=0; i<payload.length; i++) {
				payload[i] = 8;
			}

			long
				now1 = 0,
				now2 = 0;

			for(int i=0; i<10000000; i++) {

				now1 = System.currentTimeMillis();

				// With one worker, each round sends 20 / 1 = 20 segments one after another, each
				// in a fresh message that carries the round i and segment j.
				for(int j=0; j < (segmentNum / workerNum); j++) {

					updateMessage = MessageFactory.createInputMessage(123123123);
					updateMessage.addParameterString("client update: " + i + " : " + j);
					updateMessage.addParameterInt(i);
					updateMessage.addParameterByteArray(payload);

					now2 = System.currentTimeMillis();

					// Each worker makes one service call, with a timeout value of 30000, on its
					// own thread.
					for(int k=0; k<workers.length; k++)
						workers[k].start(clientCommSubscription, updateMessage, 30000);

					boolean
						isDone = true;

					// Polls every 10 ms until no worker is running, then logs the segment time
					// measured from now2, so a segment starts only after the previous one has
					// finished.
					while(true) {

						isDone = true;
						for(int k=0; k<workers.length; k++) {
							if(workers[k].isRunning() == true) {
								isDone = false;
								break;
							}
						}

						if(isDone == true) {
							System.out.println("  === @@@ >>> Segment Done: " + i + " : " +
								(j * workerNum) + " : " + providerDeviceID + " : " +
								(System.currentTimeMillis() - now2));
							try {
								Thread.currentThread().sleep(10);
							} catch(Exception e) {}
							break;
						}

						try {
							Thread.currentThread().sleep(10);
						} catch(Exception e) {}
					}

				}

				System.out.println("  === @@@ >>> >>> >>> >>> DONE ALL: " + i + " : " + providerDeviceID + " : " +
					(System.currentTimeMillis() - now1));

				try {
					// Pauses 10 seconds between rounds.
					Thread.currentThread().sleep(10000);
				} catch(Exception e) {}

			}
		}

	}


	/**
	 * A single Worker is reused for every segment. start overwrites its fields and starts a new
	 * thread, so it may only be called again once isRunning is false, which the polling loop
	 * ensures.
	 */
	private class Worker implements Runnable {
		ClientCommSubscription
			sunscription = null;
		Message
			message = null;
		int
			timeout = -1;
		boolean
			isRunning = false;

		public void start(ClientCommSubscription sunscription, Message message, int timeout) {
			this.sunscription = sunscription;
			this.message = message;
			this.timeout = timeout;
			// The flag is set before the thread starts, so the polling loop cannot see false for a
			// call that has not yet begun.
			isRunning = true;

			new Thread(this).start();
		}

		private synchronized void setRunning(boolean running) {
			isRunning = running;
		}

		public synchronized boolean isRunning() {
			return isRunning;
		}

		public void run() {

			try {
				long now2 = System.currentTimeMillis();

				Message replyMessage =
					sunscription.callSubscriptionService(message, timeout);

				int updateNumber = -1;
				// Only a reply of message type 1 is read; its int at index 0 is the update number
				// that Device2 echoes back. In every other case -1 is logged.
				if(replyMessage != null && replyMessage.getMessageType() == 1) {
					updateNumber = replyMessage.getParameterInt(0);
				}

				System.out.println("  === @@@ >>> S: " + providerDeviceID + ": (done***): " +
					updateNumber + ": " +
					(System.currentTimeMillis() - now2));

			} catch(Exception e) {
				e.printStackTrace();
			}

			// Runs after the try and catch, so the flag is cleared even when the call throws and
			// the polling loop does not wait forever.
			setRunning(false);
		}
	}

}
