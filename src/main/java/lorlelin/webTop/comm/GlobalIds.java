package lorlelin.webTop.comm;

/**
 * This class provides static utility mechnisim for global ID generation and conversion. The core of
 * the design is to carve the enitre space of LONG into several segments, so that various ID types
 * such as user id, node ID and device ID can be mapped into different segements.
 */
public class GlobalIds {
	public static final int ID_TYPE_FIXED = 0;
	public static final int ID_TYPE_USER_ID = 1;
	public static final int ID_TYPE_NODE_ID = 2;
	public static final int ID_TYPE_DEVICE_ID = 3;
	public static final int ID_TYPE_USER_CONNECTION_ID = 4;

	public static final long ID_VALUE_ERROR = Long.MIN_VALUE;
	public static final long ID_VALUE_INTERNAL = 42;

	private static final long ID_SEGMENT_SIZE = 1000000000000L;

	/**
	 * The int idType is promoted to long before the multiplication, so the product does not
	 * overflow int. Example: getGlobalDeviceID(42) gives 3000000000042.
	 */
	public static long getGlobalID(long id, int idType) {
		// TODO: assert (ID_TYPE is within the rage
		return id + idType * ID_SEGMENT_SIZE;
	}

	public static long getGlobalFixedID(long id) {
		return getGlobalID(id, ID_TYPE_FIXED);
	}

	public static long getGlobalUserID(long id) {
		return getGlobalID(id, ID_TYPE_USER_ID);
	}

	public static long getGlobalNodeID(long id) {
		return getGlobalID(id, ID_TYPE_NODE_ID);
	}

	public static long getGlobalDeviceID(long id) {
		return getGlobalID(id, ID_TYPE_DEVICE_ID);
	}

	public static long getGlobalConnectionID(long id) {
		return getGlobalID(id, ID_TYPE_USER_CONNECTION_ID);
	}

	/**
	 * The round trip holds only for 0 <= id < ID_SEGMENT_SIZE. Example: 3000000000042 gives type 3
	 * and ID 42.
	 */
	public static long getID(long globalID) {
		int type = (int) (globalID / ID_SEGMENT_SIZE);
		long offset = type * ID_SEGMENT_SIZE;
		return globalID - offset;
	}

	public static int getType(long globalID) {
		return (int) (globalID / ID_SEGMENT_SIZE);
	}
}
