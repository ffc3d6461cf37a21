/*
 * Remembers the last snapshot of connection IDs, version and undefined connection info, and
 * reports whether a new snapshot matches it field by field. The compare result, last sent time and
 * sent flag are plain values that callers set and read; the class never updates them itself.
 */
package lorlelin.service.internal.engine.discovery;

public class SendInfoTrack {
	private long[] connectionIDs = null;
	private long version = -1;
	private long[] undefinedConnectionInfo = null;
	private boolean compareResult = false;
	private long lastSentTime = 0;
	private boolean isSent = false;
	
	public SendInfoTrack() {}
	
	/**
	 * Stores the caller's arrays by reference, so later changes to them alter what compareInfo
	 * checks against.
	 */
	public void setInfo(long[] connectionIDs, long version, long[] undefinedConnectionInfo) {
		this.connectionIDs = connectionIDs;
		this.version = version;
		this.undefinedConnectionInfo = undefinedConnectionInfo;
	}
	
	public boolean compareInfo(long[] connectionIDsL, long versionL, long[] undefinedConnectionInfoL) {
		// compare the ids
		if (!compare(connectionIDs, connectionIDsL))
			return false;
		if (version != versionL)
			return false;
		if (!compare(undefinedConnectionInfo, undefinedConnectionInfoL))
			return false;
		return true;
	}
	
	/**
	 * Arrays match only with equal length and equal elements in the same order; two nulls match,
	 * while null and an empty array do not.
	 */
	private boolean compare(long[] arr1, long[] arr2) {
		if (arr1 == null && arr2 != null)
			return false;
		if (arr1 != null && arr2 == null)
			return false;
		if (arr1 != null && arr2 != null) {
			if (arr1.length != arr2.length)
				return false;
			for (int i=0; i<arr1.length; i++) {
				if (arr1[i] != arr2[i]) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isCompareResult() {
		return compareResult;
	}

	public void setCompareResult(boolean compareResult) {
		this.compareResult = compareResult;
	}

	public long getLastSentTime() {
		return lastSentTime;
	}

	public void setLastSentTime(long lastSentTime) {
		this.lastSentTime = lastSentTime;
	}

	public boolean isSent() {
		return isSent;
	}

	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}
	
	/**
	 * Compares two identical snapshots and prints true.
	 */
	public static void main(String[] args) {
		long[] connID_A = {21, 22, 23};
		long version_A = 1;
		long[] unf_A = {33, 34, 35, 36};
		
		long[] connID_B = {21, 22, 23};
		long version_B = 1;
		long[] unf_B = {33, 34, 35, 36};
		
		SendInfoTrack mon = new SendInfoTrack();
		mon.setInfo(connID_A, version_A, unf_A);
		System.out.println("Compare: " + mon.compareInfo(connID_B, version_B, unf_B) 
				+ " v: " + version_A + ":" + version_B);
	}
}
