/*
 * Holds a subscription with its video source and timing: the time it was created with no
 * subscribers and a start time. The constructor sets both times to the current time.
 */
package lorlelin.webTop.device.video;

public class VideoSubscription extends lorlelin.webTop.comm.DeviceCommSubscription {
		public static final long CURRENTLY_SUBSCRIBED = -1;
		public lorlelin.device.camera.VideoSource videoSource;
		boolean isFullUpdateNeeded = true;
		public long timeOfNoSubscribers;
		/**
		 * Starts as CURRENTLY_SUBSCRIBED, but the constructor overwrites it at once through
		 * resetStartTime.
		 */
		private long startTime = CURRENTLY_SUBSCRIBED;
		int counter = 0;
		public VideoSubscription(lorlelin.service.b.Message subscriptionDefinitionMessage, lorlelin.webTop.comm.SubscriptionHandler deviceCommOwner, lorlelin.device.camera.VideoSource videoSource) {			
			super(subscriptionDefinitionMessage, deviceCommOwner);
			this.videoSource = videoSource;
			timeOfNoSubscribers = System.currentTimeMillis();
			resetStartTime();
		}
		
		public void resetStartTime() {
			startTime = System.currentTimeMillis();
		}
	}
