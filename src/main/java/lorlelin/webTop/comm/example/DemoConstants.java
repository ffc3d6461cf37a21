package lorlelin.webTop.comm.example;

/* Holds constants for the demo
 * 
 */
public class DemoConstants
{
	// The factory in the Demo will provide 3 signal generators for factory 1, on for
	// each signal type in the DemoConstants class (f1, f2, f3)
	// An device id should be assigned to each of these signaling devies
	public static final long INTERNAL_DEVICE_ID_1 = -10001;
	/**
	 * The positive counterparts of the internal device IDs, one for each signal device of factory
	 * 1.
	 */
	public static final long DEVICE_ID_1_1 = 10001;
	public static final long DEVICE_ID_1_2 = 10002;
	public static final long DEVICE_ID_1_3 = 10003;

	// The user will be a subscriber for the device owned by the f1
	// An ID should also be assigned for this client
	public static final long INTERNAL_DEVICE_ID_2 = -20001;
	public static final long USER_ID_2_1 = 20001;

	public static final long REPLY_MESSAGE_ID1 = 8001;
	/**
	 * Message ID of the service request sent by SubscriptionCaller.
	 */
	public static final long INPUT_MESSAGE_ID1 = 9001;
	/**
	 * Reply ID set by SignalGenerator.processSubscriptionService and required by
	 * SubscriptionCaller to count a reply.
	 */
	public static final long OUTOUT_MESSAGE_ID1 = 9002;

	// The following codes are used to indicate to the signal generator the
	// type of signal to generate.
	public static final int SIGNAL_TYPE_CODE_SINE = 1;
	public static final int SIGNAL_TYPE_CODE_COSINE = 2;
	

}
