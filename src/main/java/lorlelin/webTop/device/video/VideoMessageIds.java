/*
 * Constants shared by the video device and its subscribers: attribute keys for message fields and
 * integer codes for requests, settings, responses and commands. VideoDevice reads
 * SUBSCRIBER_REQUEST_ID and switches on the request codes, then on the settings codes and their
 * values.
 */
package lorlelin.webTop.device.video;

public class VideoMessageIds {

	public static final int MESSAGE_ID_MOUSE_CLICK = 102404;
	
	public static final int MESSAGE_ID_UPDATE_SETTINGS = 102412;
	public static final int MESSAGE_ID_UPDATE_VIDEO	= 102416;

	/**
	 * Keys that name message attributes; VideoDevice reads the request code and the user id for
	 * permission checks from these.
	 */
	public static final String SUBSCRIBER_REQUEST_ID = "SUBSCRIBER_REQUEST_ID";
	public static final String SUBSCRIBER_USER_ITEM_ID = "SUBSCRIBER_USER_ITEM_ID";
	/**
	 * Request codes matched by the switch in VideoDevice.receiveSubscriberMessage; start and stop
	 * subscription are accepted there with no effect.
	 */
	public static final int SUBSCRIBER_REQUEST_START_SUBSCRIPTION = 1;
	public static final int SUBSCRIBER_REQUEST_STOP_SUBSCRIPTION = 2;
	public static final int SUBSCRIBER_REQUEST_DO_SNAPSHOT = 3;
	public static final int SUBSCRIBER_REQUEST_DO_REFRESH = 4;
	public static final int SUBSCRIBER_REQUEST_MODIFY_VIDEO_SETTINGS = 5;
	public static final int SUBSCRIBER_REQUEST_TEST_VIDEO_SOURCE_EXIST = 6;

	public static final String MODIFY_SETTINGS_ID = "MODIFY_SETTINGS_ID";
	public static final String MODIFY_SETTINGS_VALUE = "MODIFY_SETTINGS_VALUE";
	
	/**
	 * Setting kinds read from the MODIFY_SETTINGS_ID attribute; the matching value is read from
	 * MODIFY_SETTINGS_VALUE.
	 */
	public static final int MODIFY_SETTINGS_RESOLUTION = 10;
	public static final int MODIFY_SETTINGS_FRAME_RATE = 20;
	public static final int MODIFY_SETTINGS_VIDEO_QUALITY = 30;
	
	public static final int MESSAGE_ID_RESPOND_SNAPSHOT = 102421;
	public static final int MESSAGE_ID_REQUEST_MOTION_INFO = 102421;
	public static final int MESSAGE_ID_RESPOND_MOTION_INFO = 102422;
	public static final int MESSAGE_ID_STOP_VIDEO = 102423;
	public static final int MESSAGE_ID_START_VIDEO = 102424;
	
	/**
	 * Keys under which VideoDevice puts the JPEG bytes and the source-exists flag in its
	 * responses.
	 */
	public static final String MESSAGE_RESPONSE_SNAPSHOT = "MESSAGE_RESPONSE_SNAPSHOT";
	public static final String MESSAGE_RESPONSE_TEST_VIDEO_SOURCE_EXIST = "MESSAGE_RESPONSE_TEST_VIDEO_SOURCE_EXIST";

	public static final int MESSAGE_ID_SUBSCRIPTION_MATCH = 102912;
	public static final int MESSAGE_ID_SUBSCRIPTION_CREATION = 102913;

	public static final int MESSAGE_ID_MOTION = 103248;
	public static final int COMMAND_ID_INCREMENT_PAN = 103168;
	public static final int COMMAND_ID_DECREMENT_PAN = 103169;
	public static final int COMMAND_ID_INCREMENT_TILT = 103170;
	public static final int COMMAND_ID_DECREMENT_TILT = 103171;
	public static final int COMMAND_ID_INCREMENT_ZOOM = 103172;
	public static final int COMMAND_ID_DECREMENT_ZOOM = 103173;
	public static final int COMMAND_ID_STOP = 103424;
	public static final int COMMAND_ID_START = 103426;
	public static final int COMMAND_ID_RESET_TIMER = 103428;
	public static final int COMMAND_ID_NOTIFY_STOPPED = 103430;
	public static final int COMMAND_ID_NOTIFY_STARTED = 103432;
}
