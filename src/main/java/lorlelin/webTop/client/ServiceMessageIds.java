/*
 * Assigns the integer codes for client-server services and their messages. Service IDs are even
 * numbers starting at 10000. Each message ID is its service ID plus a small offset, normally 0 for
 * the request and 1 for the response, so a request and its response fit in that service's
 * two-number slot. A few entries depart from that pattern, noted where they appear.
 */
package lorlelin.webTop.client;

public class ServiceMessageIds
{
	//
	// Service ids:
	//
	
	public static final int SERVICE_ID_AUTHENTICATE = 10000;
	
	/**
	 * Service IDs step by 2, so the +0 and +1 messages of one service stay below the next
	 * service's ID. The step after 10020 is 4 instead.
	 */
	public static final int SERVICE_ID_CONNECT_NODE = 10002;
	
	public static final int SERVICE_ID_CONNECT_USER = 10004;
	
	public static final int SERVICE_ID_TRANSACTION = 10006;
	
	public static final int SERVICE_ID_UPDATE_NODE = 10008;
	
	public static final int SERVICE_ID_UPDATE_USER = 10010;
	
	public static final int SERVICE_ID_USER_INFO = 10012;
	
	public static final int SERVICE_ID_DELETE_NODE = 10014;
	
	public static final int SERVICE_ID_CONN_INFO = 10016;
	
	public static final int SERVICE_ID_USER_FINDER = 10018;
	
	/**
	 * This service's four messages, at offsets 0 to 3, span 10020 through 10023 and stop just
	 * below the next service ID, 10024.
	 */
	public static final int SERVICE_ID_USAGE_SYSTEM = 10020;
	
	public static final int SERVICE_ID_EMAIL_VERIFICATION_RESEND = 10024;
	
	public static final int SERVICE_ID_TRANSACTION2 = 10026;
	
	public static final int SERVICE_ID_REMOTE_DIR = 10028;
	
	public static final int SERVICE_ID_ACTION_LOG = 10030;

	//
	// Message ids:
	//
	public static final int MESSAGE_ID_AUTHENTICATION_REQUEST = SERVICE_ID_AUTHENTICATE + 0;
	/**
	 * This pair follows the +0/+1 rule, giving 10000 and 10001.
	 */
	public static final int MESSAGE_ID_AUTHENTICATION_RESPONSE = SERVICE_ID_AUTHENTICATE + 1;

	public static final int MESSAGE_ID_CONNECT_NODE_REQUEST = SERVICE_ID_CONNECT_NODE + 0;
	public static final int MESSAGE_ID_CONNECT_NODE_RESPONSE = SERVICE_ID_CONNECT_NODE + 1;
	/**
	 * A fixed literal rather than an offset from SERVICE_ID_CONNECT_NODE, so it does not move if
	 * that service ID changes.
	 */
	public static final int MESSAGE_ID_CONNECT_NODE_EXCEPTION = 100028; //MsgType to send Server exceptions with.


	public static final int MESSAGE_ID_CONNECT_USER_REQUEST = SERVICE_ID_CONNECT_USER + 0;
	public static final int MESSAGE_ID_CONNECT_USER_RESPONSE = SERVICE_ID_CONNECT_USER + 1;

	public static final int MESSAGE_ID_TRANSACTION_REQUEST = SERVICE_ID_TRANSACTION + 0;
	public static final int MESSAGE_ID_TRANSACTION_RESPONSE = SERVICE_ID_TRANSACTION + 1;

	public static final int MESSAGE_ID_UPDATE_NODE_REQUEST = SERVICE_ID_UPDATE_NODE + 0;
	public static final int MESSAGE_ID_UPDATE_NODE_RESPONSE = SERVICE_ID_UPDATE_NODE + 1;

	public static final int MESSAGE_ID_UPDATE_USER_REQUEST = SERVICE_ID_UPDATE_USER + 0;
	public static final int MESSAGE_ID_UPDATE_USER_RESPONSE = SERVICE_ID_UPDATE_USER + 1;

	/**
	 * This pair uses offsets 1 and 2 instead of 0 and 1, giving 10013 and 10014.
	 */
	public static final int MESSAGE_ID_USER_INFO_REQUEST = SERVICE_ID_USER_INFO + 1;
	public static final int MESSAGE_ID_USER_INFO_RESPONSE = SERVICE_ID_USER_INFO + 2;

	public static final int MESSAGE_ID_DELETE_NODE_REQUEST = SERVICE_ID_DELETE_NODE + 0;
	public static final int MESSAGE_ID_DELETE_NODE_RESPONSE = SERVICE_ID_DELETE_NODE + 1;

	public static final int MESSAGE_ID_CONN_INFO_REQUEST = SERVICE_ID_CONN_INFO + 0;
	public static final int MESSAGE_ID_CONN_INFO_RESPONSE = SERVICE_ID_CONN_INFO + 1;

	public static final int MESSAGE_ID_USER_FINDER_REQUEST = SERVICE_ID_USER_FINDER + 0;
	public static final int MESSAGE_ID_USER_FINDER_RESPONSE = SERVICE_ID_USER_FINDER + 1;

	public static final int MESSAGE_ID_USAGE_ENTRIES_UPLOAD_REQUEST = SERVICE_ID_USAGE_SYSTEM + 0;
	public static final int MESSAGE_ID_USAGE_ENTRIES_UPLOAD_RESPONSE = SERVICE_ID_USAGE_SYSTEM + 1;

	/**
	 * Second pair of the usage service, at 10022 and 10023.
	 */
	public static final int MESSAGE_ID_GET_RESTRICTION_DATA_REQUEST = SERVICE_ID_USAGE_SYSTEM + 2;
	public static final int MESSAGE_ID_GET_RESTRICTION_DATA_RESPONSE = SERVICE_ID_USAGE_SYSTEM + 3;

	public static final int MESSAGE_ID_EMAIL_VERIFICATION_RESEND_REQUEST = SERVICE_ID_EMAIL_VERIFICATION_RESEND + 0;
	public static final int MESSAGE_ID_EMAIL_VERIFICATION_RESEND_RESPONSE = SERVICE_ID_EMAIL_VERIFICATION_RESEND + 1;

	/**
	 * Belongs to the second transaction service, with its own pair 10026 and 10027, separate from
	 * SERVICE_ID_TRANSACTION's 10006 and 10007.
	 */
	public static final int MESSAGE_ID_TRANSACTION_REQUEST2 = SERVICE_ID_TRANSACTION2 + 0;
	public static final int MESSAGE_ID_TRANSACTION_RESPONSE2 = SERVICE_ID_TRANSACTION2 + 1;

	public static final int MESSAGE_ID_REMOTE_DIR_REQUEST = SERVICE_ID_REMOTE_DIR + 0;
	public static final int MESSAGE_ID_REMOTE_DIR_RESPONSE = SERVICE_ID_REMOTE_DIR + 1;

	public static final int MESSAGE_ID_ACTION_LOG_REQUEST = SERVICE_ID_ACTION_LOG + 0;
	/**
	 * Last pair, 10030 and 10031, the highest IDs derived from the service sequence.
	 */
	public static final int MESSAGE_ID_ACTION_LOG_RESPONSE = SERVICE_ID_ACTION_LOG + 1;

}
