package lorlelin.service.internal;

//-------------------------------------------------------//

/**
 * This class contains all constants needed by the Service Engine.
 */
public class ServiceConstants {

	//-------------------------------------------------------//
	//					Device ID                            //
	//-------------------------------------------------------//
	/** The Device ID of the Device that hosts the Service Engine */
	private static long serverDeviceID = -42;
	/** The Device ID of the client Device */
	private static long clientDeviceID = -43;
	/** The Device ID of the user */
	private static long userDeviceID = 1348;

	/**
	 * Returns the serverDeviceID
	 * 
	 * @return the serverDeviceID
	 */
	public static long getServerDeviceID() {
		// No setter exists for serverDeviceID, so this always returns -42.
		return serverDeviceID;
	}

	/**
	 * Returns the clientDeviceID
	 * 
	 * @return the clientDeviceID
	 */
	public static long getClientDeviceID() {
		// Returns -43 until setClientDeviceID is called. The field is static, so every caller in
		// the same class loader sees the latest value.
		return clientDeviceID;
	}

	/**
	 * Sets the clientDeviceID
	 * 
	 * @param newID
	 *            the new clientDeviceID
	 */
	public static void setClientDeviceID(long newID) {
		// Any long is accepted without a check, and it replaces the value for all later callers of
		// getClientDeviceID.
		clientDeviceID = newID;
	}

	/**
	 * @return the userDeviceID
	 */
	public static long getUserID() {
		// The value comes from userDeviceID and is 1348 until setUserID is called.
		return userDeviceID;
	}

	/**
	 * @param deviceID
	 *            the userDeviceID to set
	 */
	public static void setUserID(long deviceID) {
		// The class-qualified name writes the same static field as a plain assignment would.
		ServiceConstants.userDeviceID = deviceID;
	}

	//-------------------------------------------------------//
	//				Internal Exception Message ID			 //
	//-------------------------------------------------------//
	/** Message id which is returned to context device when service is cancelled */
	public static final long MESSAGE_ID_EXCEPTION_SERVICE_CANCELLED = 1100000000L;
	/** Message id which is returned when input message is null */
	public static final long MESSAGE_ID_EXCEPTION_NULL_MESSAGE = 1100000001L;
	/** Message id which is returned when device is not connected */
	public static final long MESSAGE_ID_EXCEPTION_N0_SUCH_DEVICE_CONNECTED = 1100000002L;
	/** Message id which is returned on a local filter override */
	public static final long MESSAGE_ID_EXCEPTION_LOCAL_FILTER_OVERRIDE = 1100000003L;
	/** Message id which is returned on a central security restriction */
	public static final long MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION = 1100000004L;
	/** Message id which is returned when logical lock can not be granted */
	public static final long MESSAGE_ID_EXCEPTION_LOCK_CAN_NOT_BE_OBTAINED = 1100000005L;
	/** Message id which is returned when logical lock check fails */
	public static final long MESSAGE_ID_EXCEPTION_LOCK_CHECK_UNVERIFIABLE = 1100000006L;
	/** Message id which is returned when granted lock can not be verified */
	public static final long MESSAGE_ID_EXCEPTION_VERIFY_GRANTED_LOCK = 1100000007L;
	/** Error while adding monitor */
	public static final long MESSAGE_ID_EXCEPTION_MONITOR_ADD_EXCEPTION = 1100000008L;
	/** Error concerning exclusive control */
	public static final long MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION = 1100000009L;
	/** Error while adding monitor server not available */
	public static final long MESSAGE_ID_EXCEPTION_MONITOR_NOT_AVAILABLE = 1100000010L;
	/** Error while submitting attributes */
	public static final long MESSAGE_ID_EXCEPTION_MONITOR_SUBMIT_ATTRIBUTES = 1100000011L;
	/** Error while adding Subscriber */
	public static final long MESSAGE_ID_EXCEPTION_ADD_SUBSCRIBER = 1100000012L;
	/** Error while removing Subscriber */
	public static final long MESSAGE_ID_EXCEPTION_REMOVE_SUBSCRIBER = 1100000013L;
	/** Error while setting exclusive controller */
	public static final long MESSAGE_ID_EXCEPTION_SET_EXCLUSIVE_CONTROLLER = 1100000014L;
	/** Error while setting allow join */
	public static final long MESSAGE_ID_EXCEPTION_MONITOR_ALLOW_JOIN = 1100000015L;
	/** Error while removing process */
	public static final long MESSAGE_ID_EXCEPTION_MONITOR_REMOVE_PROCESS = 1100000016L;

	//-------------------------------------------------------//
	//				Internal Input Message ID			     //
	//-------------------------------------------------------//
	/** The internal Message ID to cancel some service */
	public static final long MESSAGE_ID_INPUT_SERVICE_CANCEL_REQUEST = 1200000000L;
	/** The internal MessageID used for Device locks. */
	public static final long MESSAGE_ID_INPUT_DEVICE_LOCK_REQUEST = 1200000001L;
	/** The internal MessageID used for DeviceLock releases. */
	public static final long MESSAGE_ID_INPUT_LOCK_RELEASE_REQUEST = 1200000002L;
	/** The internal MessageID used for logical lock check. */
	public static final long MESSAGE_ID_INPUT_LOCK_CHECK_REQUEST = 1200000003L;
	/** The internal MessageID used for granted lock verification. */
	public static final long MESSAGE_ID_INPUT_VERIFY_GRANTED_LOCK_REQUEST = 1200000004L;
	/** The internal MessageID used for adding a monitor. */
	public static final long MESSAGE_ID_INPUT_MONITOR_ADD_REQUEST = 1200000005L;
	/** The internal MessageID used for submitting monitor attributes. */
	public static final long MESSAGE_ID_INPUT_MONITOR_SUBMIT_ATTRIBUTES_REQUEST = 1200000006L;
	/** The internal MessageID used for adding subscribers */
	public static final long MESSAGE_ID_INPUT_MONITOR_ADD_SUBSCRIBER_REQUEST = 1200000007L;
	/** The internal MessageID used for removing subscribers */
	public static final long MESSAGE_ID_INPUT_MONITOR_REMOVE_SUBSCRIBER_REQUEST = 1200000008L;
	/** The internal MessageID used for exclusive controller */
	public static final long MESSAGE_ID_INPUT_MONITOR_SET_EXCLUSIVE_CONTROLLER = 1200000009L;
	/** The internal MessageID used for allow join */
	public static final long MESSAGE_ID_INPUT_MONITOR_ALLOW_JOIN = 1200000010L;
	/** The internal MessageID used for removing process */
	public static final long MESSAGE_ID_INPUT_MONITOR_REMOVE_PROCESS = 1200000011L;
	/** The internal MessageID used for discovery info */
	public static final long MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO = 1200000012L;
	/** The internal MessageID used for discovery info confirmation */
	public static final long MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO_CONFIRMATION = 1200000013L;
	//-------------------------------------------------------//
	//				Internal Output Message ID			     //
	//-------------------------------------------------------//
	/** The internal MessageID used for DeviceLock response. */
	public static final long MESSAGE_ID_OUTPUT_DEVICE_LOCK_RESPONSE = 1300000000L;
	/** The internal MessageID used for DeviceLock release response. */
	public static final long MESSAGE_ID_OUTPUT_LOCK_RELEASE_RESPONSE = 1300000001L;
	/** The internal MessageID used for DeviceLock check response. */
	public static final long MESSAGE_ID_OUTPUT_LOCK_CHECK_RESPONSE = 1300000002L;
	/** The internal MessageID used for granted lock verification response. */
	public static final long MESSAGE_ID_OUTPUT_VERIFY_GRANTED_LOCK_RESPONSE = 1300000003L;
	/** The internal MessageID used for adding monitor. */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_ADD_RESPONSE = 1300000004L;
	/** The internal MessageID used for transmitting monitor data. */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_DATA = 1300000005L;
	/** The internal MessageID used for transmitting monitor info. */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_INFO = 1300000006L;
	/** The internal MessageID used when receiving confirmation of monitorInfo */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_INFO_CONFIRM = 1300000007L;
	/** The internal MessageID used for informing about stop of monitor. */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_STOP = 1300000008L;
	/** The internal MessageID sending success on submitting attributes. */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_SUBMIT_ATTRIBUTES_SUCESS = 1300000009L;
	/** The internal MessageID used for confirming that subscriber was added */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_ADD_SUBSCRIBER_SUCCESS = 1300000010L;
	/** The internal MessageID used for confirming that subscriber was removed */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_REMOVE_SUBSCRIBER_SUCCESS = 1300000011L;
	/** The internal MessageID used to set exclusive controller */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_SET_EXCLUSIVE_CONTROLLER = 1300000012L;
	/** The internal MessageID used for allow join */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_ALLOW_JOIN = 1300000013L;
	/** The internal MessageID used for removing process */
	public static final long MESSAGE_ID_OUTPUT_MONITOR_REMOVE_PROCESS = 1300000014L;
	/** The internal MessageID used for device watch close (request)*/
	public static final int MESSAGE_ID_REQUEST_CLOSE_DEVICE_WATCHES = 1300000015;
	//-------------------------------------------------------//
	//					Service IDs          			     //
	//-------------------------------------------------------//

	/** Service: ServiceCancellation */
	public static final long SERVICE_ID_SERVICE_CANCELATION = 1400000000L;
	/** Service: addMonitorProcess */
	public static final long SERVICE_ID_MONITOR_ADD_PROCESS = 1400000005L;
	/** Service: monitor data */
	public static final long SERVICE_ID_MONITOR_DATA = 1400000006L;
	/** Service: stop monitor */
	public static final long SERVICE_ID_MONITOR_STOP = 1400000007L;
	/** Service: monitor info */
	public static final long SERVICE_ID_MONITOR_INFO = 1400000008L;
	/** Service: monitor info confirmation */
	public static final long SERVICE_ID_MONITOR_INFO_CONFIRM = 1400000009L;
	/** Service: submit monitor attributes */
	public static final long SERVICE_ID_MONITOR_SUBMIT_ATTRIBUTES_SERVICE = 1400000010L;
	/** Service: add subscriber */
	public static final long SERVICE_ID_MONITOR_ADD_SUBSCRIBER = 1400000011L;
	/** Service: remove subscriber */
	public static final long SERVICE_ID_MONITOR_REMOVE_SUBSCRIBER = 1400000012L;
	/** Service: set exclusive controller */
	public static final long SERVICE_ID_MONITOR_SET_EXCLUSIVE_CONTROLLER = 1400000013L;
	/** Service: allow join */
	public static final long SERVICE_ID_MONITOR_ALLOW_JOIN = 1400000014L;
	/** Service: remove process */
	public static final long SERVICE_ID_MONITOR_REMOVE_PROCESS = 1400000015L;
	/** Service: discovery device info */
	public static final long SERVICE_ID_DISCOVERY_DEVICE_INFO = 1400000016L;
	/** Service: discovery device info confirmation */
	public static final long SERVICE_ID_DISCOVERY_DEVICE_INFO_CONFIRMATION = 1400000017L;
	/** Service: command for device watch close (request) */
	public static final int SERVICE_ID_CLOSE_DEVICE_WATCHES = 1400000018;

	//-------------------------------------------------------//
	//					Other Device IDs          			 //
	//-------------------------------------------------------//

	/** Service engine */
	public static final long DEVICE_ID_SERVICE_ENGINE = -1000L;
	/** Monitor Call manager */
	public static final long DEVICE_ID_MONITOR_CALL_MANAGER = -1001L;
	/** Monitor Receive manager */
	public static final long DEVICE_ID_MONITOR_RECEIVE_MANAGER = -1002L;
	/** Discovery Device Engine */
	public static final long DEVICE_ID_DISCOVERY_ENGINE = -1003L;

	//-------------------------------------------------------//
	//					Thread Pooling           			 //
	//-------------------------------------------------------//
	/** The name of the ThreadPool */
	public static final String THREAD_POOL_NAME = "GENERAL_SERVICE_THREAD_POOL_M100";
	/** The base size of the ThreadPool */
	public static int THREAD_POOL_MIN = 4;
	/** The maximum limit for the ThreadPool size */
	public static int THREAD_POOL_MAX = 200;

	//-------------------------------------------------------//
	//					Component Guard Layer     			 //
	//-------------------------------------------------------//

	/** Component id for service bus */
	public static final int COMPONENT_ID = 2012131568;

	/** Command id device id*/
	public static final int COMMAND_ID_DEVICE_IDS = 1;

	/** Command id caller id*/
	public static final int COMMAND_ID_CALLER_ID = 2;

	/** Command id service id */
	public static final int COMMAND_ID_SERVICE_ID = 3;

	/** Command id message type */
	public static final int COMMAND_ID_MESSAGE_TYPE = 4;

	/** Command id message id */
	public static final int COMMAND_ID_MESSAGE_ID = 5;

	/** Command id registree id */
	public static final int COMMAND_ID_REGISTREE_ID = 6;

	/** Command id type listener status */
	public static final int COMMAND_ID_LISTENER_STATUS = 7;

	/** Command id log id */
	public static final int COMMAND_ID_LOG_ID = 8;

	/** Command id parent log id */
	public static final int COMMAND_ID_PARENT_LOG_ID = 9;

	/** Command id lock id */
	public static final int COMMAND_ID_LOCK_ID = 10;

	/** Command id monitor id */
	public static final int COMMAND_ID_MONITOR_ID = 11;

	/** Command id parameter count */
	public static final int COMMAND_ID_PARAMS_COUNT = 12;

	/** Command id parameter value */
	public static final int COMMAND_ID_PARAMS_VALUE = 13;

	/** Command id end packet */
	public static final int COMMAND_ID_END_PACKET = 14;

	/**
	 * Every member is static, so an instance carries no state of its own. The message and service
	 * IDs are grouped by their leading digits: 11 for exceptions, 12 for input, 13 for output and
	 * 14 for services. Each group counts up from its ...000000 base, so a new ID takes the next
	 * unused number in its group. For example, the next exception ID after 1100000016 is
	 * 1100000017. The service group skips 1400000001 to 1400000004.
	 * MESSAGE_ID_REQUEST_CLOSE_DEVICE_WATCHES and SERVICE_ID_CLOSE_DEVICE_WATCHES are declared
	 * int, and both stay below Integer.MAX_VALUE (2147483647). They widen to long when compared
	 * with the long IDs. THREAD_POOL_MIN and THREAD_POOL_MAX are not final, so their values of 4
	 * and 200 can be changed at run time. The COMMAND_ID values run from 1 to 14 without gaps.
	 */
	public ServiceConstants() {
	}
}
