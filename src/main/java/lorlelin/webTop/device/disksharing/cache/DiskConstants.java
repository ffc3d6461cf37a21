/*
 * Holds shared constants for disk sharing and two static checks on file names and paths. The
 * constants cover idle limits in milliseconds, transmission sizes, MIN_VALUE-based null markers,
 * subscription status codes, data block types, message IDs, and result and error codes. Most
 * message IDs come in IN, OUT and EXP triples numbered consecutively, such as 10000, 10001 and
 * 10002. Of the two methods, only isPathValid keeps state: the drive root, which it fetches from
 * ExternalNASDriveManager on first use.
 */
package lorlelin.webTop.device.disksharing.cache;

import lorlelin.webTop.device.disksharing.diskDevice.nas.ExternalNASDriveManager;

/**
 * The idle limits are 2*60*60*1000 = 7,200,000 ms (two hours) for file access and 10*60*1000 =
 * 600,000 ms (ten minutes) for transmission.
 */
public class DiskConstants 
{
	// general
	public static final int MAX_IDLE_TIME_FOR_DETERMINING_INACTIVE_FILE_ACCESS = 2*60*60*1000;
	public static final int MAX_IDLE_TIME_FOR_DETERMINING_INACTIVE_FILE_TRANSMISSION = 10*60*1000;

	public static final int DATA_TRANSMISSION_MAXIMUM_SIZE_NORMAL = 250000;
	public static final int DATA_TRANSMISSION_MAXIMUM_SIZE_P2P = 360000;
	/**
	 * 250000/8 is exactly 31,250, so eight segments make up one normal-size transmission; the P2P
	 * maximum of 360000 is not a whole number of segments.
	 */
	public static final int DATA_TRANSMISSION_SEGMENT_SIZE = 250000/8; 
	
	/**
	 * Device ID, file ID and time stamp all use Long.MIN_VALUE as their null value, so a bare
	 * value cannot show which kind it marks.
	 */
	public static final long NULL_DEVICE_ID = Long.MIN_VALUE; 
	public static final long NULL_FILE_ID = Long.MIN_VALUE; 
	public static final long NULL_TIME_STAMP = Long.MIN_VALUE; 
	public static final String NULL_FILE_NAME = "PDG21pyk93bkt02"; 
	public static final char FILE_SEPERATOR = '/'; //java file recognize '\' or '/' automatically  
	/**
	 * The subscription codes below run from Integer.MIN_VALUE+1 to +6, so none of them can equal
	 * this null version number.
	 */
	public static final int NULL_VERSION_NUMBER = Integer.MIN_VALUE; 
	
	//data subscription related
	public static final int FILE_ID_NOT_EXIST = Integer.MIN_VALUE+1;
	public static final int SUBSCRIPTION_REJECTED = Integer.MIN_VALUE+2;
	public static final int FULL_UPDATE_STATUS = Integer.MIN_VALUE+3;
	public static final int NEW_FILE_CREATION = Integer.MIN_VALUE+4;
	public static final int FILE_VERSION_VALID = Integer.MIN_VALUE+5;
	public static final int SUBSCRIPTION_REJECTED_DUE_TO_COPY_RIGHT_VIOLATION = Integer.MIN_VALUE+6;
	
	//data block message types
	public static final int DISK_DATA_CODE_TYPE_FINAL_DISK_DATA = 0;
	/**
	 * Block types run from 0 to 4 without gaps, starting with the final-data type above.
	 */
	public static final int DISK_DATA_CODE_TYPE_REFERENCE_DISK_DATA = 1;
	public static final int DISK_DATA_CODE_TYPE_DELTA_DISK_DATA= 2;
	public static final int DISK_DATA_CODE_TYPE_DELTA_INVERSE_DISK_DATA= 3;
	public static final int DISK_DATA_CODE_TYPE_FOLDER= 4;
	
//	requests and replies messages:
	
	public static final long ESTABLISH_SUBSCRIPTION_MSG_ID_IN = 10000;
	public static final long ESTABLISH_SUBSCRIPTION_MSG_ID_OUT = 10001;
	public static final long ESTABLISH_SUBSCRIPTION_MSG_ID_EXP = 10002;

	/**
	 * The open-file request and start triples share the range 10011 to 10016, just as the update
	 * init, cancel and main triples share 10041 to 10049.
	 */
	public static final long OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN = 10011;
	public static final long OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT = 10012;
	public static final long OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_EXP = 10013;
	
	public static final long OPEN_FILE_SUBSCRIPTION_START_MSG_ID_IN = 10014;
	public static final long OPEN_FILE_SUBSCRIPTION_START_MSG_ID_OUT = 10015;
	public static final long OPEN_FILE_SUBSCRIPTION_START_MSG_ID_EXP = 10016;
	
	public static final long VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN = 10021;
	public static final long VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT = 10022;
	public static final long VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_EXP = 10023;
	
	public static final long OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_IN = 10031;
	public static final long OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_OUT = 10032;
	public static final long OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_EXP = 10033;
	
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_IN = 10041;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_OUT = 10042;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_EXP = 10043;
	
	/**
	 * Init result codes are bytes from 0 to 4, kept apart from the long message IDs.
	 */
	public static final byte SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_GO = 0;
	public static final byte SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_WAIT_ACTIVE_SYNC = 1;
	public static final byte SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_WAIT_REFERENCE_UPDATE = 2;
	public static final byte SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_ERROR = 3;
	public static final byte SEND_FILE_UPDATE_REQUEST_MSG_INIT_CODE_FILE_ID_NOT_EXIST = 4;
	
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_IN = 10044;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_OUT = 10045;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_EXP = 10046;
	
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_ID_IN = 10047;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_ID_OUT = 10048;
	public static final long SEND_FILE_UPDATE_REQUEST_MSG_ID_EXP = 10049;
	
	public static final long SEND_NEW_FILE_REQUEST_MSG_ID_IN = 10051;
	public static final long SEND_NEW_FILE_REQUEST_MSG_ID_OUT = 10052;
	public static final long SEND_NEW_FILE_REQUEST_MSG_ID_EXP = 10053;
	
	public static final long SEND_DELETE_FILE_REQUEST_MSG_ID_IN = 10061;
	public static final long SEND_DELETE_FILE_REQUEST_MSG_ID_OUT = 10062;
	public static final long SEND_DELETE_FILE_REQUEST_MSG_ID_EXP = 10063;

	public static final long SEND_RENAME_REQUEST_MSG_ID_IN = 10071;
	public static final long SEND_RENAME_REQUEST_MSG_ID_OUT = 10072;
	public static final long SEND_RENAME_REQUEST_MSG_ID_EXP = 10073;

	public static final long SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_IN = 10081;
	public static final long SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_OUT = 10082;
	public static final long SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_EXP = 10083;

	/**
	 * The check-subscription triple, 10084 to 10086, sits right after create-directory in the
	 * 1008x range.
	 */
	public static final long SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_IN = 10084;
	public static final long SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_OUT = 10085;
	public static final long SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_EXP = 10086;

	public static final long SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_IN = 10091;
	public static final long SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_OUT = 10092;
	public static final long SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_EXP = 10093;

	public static final long SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_IN = 10101;
	public static final long SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_OUT = 10102;
	public static final long SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_EXP = 10103;
	
	public static final long SERVICE_DISK_INFO = 10110;

	
	/**
	 * REQUEST_DISK_INFO has the same value as SERVICE_DISK_INFO, 10110, so the two cannot be told
	 * apart at run time and cannot both label cases of one switch.
	 */
	public static final long REQUEST_DISK_INFO = 10110;
	public static final long RESPOND_DISK_INFO = 10111;
	
	public static final long UPDATE_DISK_DATAS_REQUEST_MSG_ID_IN = 10931;
	public static final long UPDATE_DISK_DATAS_REQUEST_MSG_ID_OUT = 10932;
	public static final long UPDATE_DISK_DATAS_REQUEST_MSG_ID_EXP = 10933;

	//#device one
	//#client one
	public static final long GENERAL_DISK_DEVICE_EXCEPTION_EXP = 11000;
	public static final long GENERAL_DISK_CLIENT_EXCEPTION_EXP = 11001;
	
	public static final int OK = 0;
	public static final int OK_AND_COMPLETE = 1;
	public static final int CANCEL = 2;
	public static final int REPLY_CHECK_MESSAGE = 3;
	/**
	 * This is 10000, the same number as ESTABLISH_SUBSCRIPTION_MSG_ID_IN, though one is an int
	 * result and the other a long ID.
	 */
	public static final int REPLY_CHECK_MESSAGE_CANCEL = 10000;
	
	/**
	 * Error codes start at 100, above the result codes 0 to 3.
	 */
	public static final int ERROR_CODE_PARSING_ERROR = 100;
	public static final int ERROR_CODE_PROCESSING_DISK_DATA_ERROR = 200;
	public static final int ERROR_CODE_CAN_NOT_APPEND_CACHE_DATA = 201;
	public static final int ERROR_CODE_BLOCK_SET_NOT_EXIST = 250;
	public static final int ERROR_CODE_UNEXPECTED_DATA_SEQUENTCE = 300;
	public static final int ERROR_CODE_DATA_SEQUENTCE_ALREADY_EXIST = 320;
	
	/**
	 * A null name gives false. The name is lowercased first, so all three checks ignore case. For
	 * example, ~$doc.docx, Report.TMP and any name with the fixed copy prefix count as temporary,
	 * and each prints a line. A three-character name such as tmp skips the suffix check because of
	 * the length guard and returns false.
	 */
	public static boolean isTemporaryFile(String filename)
	{
		if (filename != null)
		{
			filename = filename.toLowerCase();
			if (filename.startsWith("~")) {System.out.println("isTemporryFile 1: "+filename);return true;}
			int size = filename.length();
			if (size >= 4 && filename.substring(size-4, size).equalsIgnoreCase(".tmp")) {System.out.println("isTemporryFile 2: "+filename);return true;}
			if (filename.startsWith("copy877363322_")) {System.out.println("isTemporryFile 3: "+filename);return true;}
		}
		return false;
	}
	
	private static String internalDriveRoot = null;
	/**
	 * The drive root is looked up on the first call and cached. Matching is by plain prefix, so a
	 * path like <root>/.lorlelinDataX is rejected as well. A null path counts as valid.
	 */
	public static boolean isPathValid (String path)
	{
		// If the lookup returns null, the field stays null and the lookup runs again on the next
		// call.
		if (internalDriveRoot == null) {internalDriveRoot = ExternalNASDriveManager.getInternalDriveRoot();}
		// With root /share, the paths /share/.lorlelinData/x and /share/lost+found/y are rejected
		// while /share/docs passes; startsWith is case sensitive.
		if (path != null && (path.startsWith(internalDriveRoot+"/.lorlelinData") || 
				path.startsWith(internalDriveRoot+"/lost+found"))) {return false;} 
		return true;
	}
}
