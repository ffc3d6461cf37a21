/*
 * Holds a single static table of connection rows, stored as thirteen parallel ColumnValues columns
 * plus fieldList, which gives the column order. Every accessor builds the table on first use.
 * update appends one value to each column, so row i is the i-th entry of every column. size counts
 * rows through the index column, clearInfo empties all columns, and getArrayList looks up a column
 * by name, ignoring case.
 */
package lorlelin.communication.monitor.connectionServer;

import java.util.ArrayList;

public class ConnectionTable {
	
	// ************************************************************************
	// CLASS DESCRIPTION:
	//
	// holds arraylists.
	// ************************************************************************

	static private ArrayList fieldList = null;
	/**
	 * The columns stay aligned only if each one grows and shrinks together, which update and
	 * clearInfo do.
	 */
	static private ColumnValues dataTimeStampArrayList = null;
	static private ColumnValues indexArrayList = null;
	static private ColumnValues userIDArrayList = null;
	static private ColumnValues groupIDArrayList = null;
	static private ColumnValues IPAddressArrayList = null;
	static private ColumnValues portArrayList = null;
	static private ColumnValues updateIntervalArrayList = null;
	static private ColumnValues bytesWrittenArrayList = null;
	static private ColumnValues bytesReadArrayList = null;
	static private ColumnValues canIDArrayList = null;
	static private ColumnValues connectionStartTimeArrayList = null;
	static private ColumnValues secKeyArrayList = null;
	static private ColumnValues connectionStatusArrayList = null;

	/**
	 * These names serve both as fieldList entries and as keys for getArrayList.
	 */
	static public String _DATATIMESTAMP = "datatimestamp";
	static public String _INDEX = "index";
	static public String _USERID = "userid";
	static public String _GROUPID = "groupid";
	static public String _CANID = "canid";
	static public String _SECKEY = "seckey";
	static public String _IPADDRESS = "ipaddress";
	static public String _PORT = "port";
	static public String _CONNECTIONSTARTTIME = "connectionstarttime";
	static public String _UPDATEINTERVAL = "updateinterval";
	static public String _BYTESWRITTEN = "byteswritten";
	static public String _BYTESREAD = "bytesread";
	static public String _CONNECTIONSTATUS = "connectionstatus";

	/**
	 * Every public accessor checks this flag. initializeArrayList replaces all columns with new
	 * empty ones, so calling it again throws away all stored rows.
	 */
	private static boolean isInitialized = false;

	// ------------------------------------------------------------------------
	// Initialization
	// ------------------------------------------------------------------------
	static public synchronized void initializeArrayList() {
		fieldList = new ArrayList(20);

		indexArrayList = new ColumnValues(_INDEX);
		userIDArrayList = new ColumnValues(_USERID);
		groupIDArrayList = new ColumnValues(_GROUPID);
		IPAddressArrayList = new ColumnValues(20);
		portArrayList = new ColumnValues(_PORT);
		bytesWrittenArrayList = new ColumnValues(_BYTESWRITTEN);
		bytesReadArrayList = new ColumnValues(_BYTESREAD);
		canIDArrayList = new ColumnValues(_CANID);
		connectionStartTimeArrayList = new ColumnValues(_CONNECTIONSTARTTIME);
		secKeyArrayList = new ColumnValues(_SECKEY);
		dataTimeStampArrayList = new ColumnValues(_DATATIMESTAMP);
		connectionStatusArrayList = new ColumnValues(_CONNECTIONSTATUS);
		updateIntervalArrayList = new ColumnValues(_UPDATEINTERVAL);

		dataTimeStampArrayList.setMaxDisplayChars(18);
		// The positions here match the parameter order of update. For example, position 6 is
		// ipaddress, the seventh argument of update.
		fieldList.add(0, _DATATIMESTAMP);
		fieldList.add(1, _INDEX);
		fieldList.add(2, _USERID);
		fieldList.add(3, _GROUPID);
		fieldList.add(4, _CANID);
		fieldList.add(5, _SECKEY);
		fieldList.add(6, _IPADDRESS);
		fieldList.add(7, _PORT);
		fieldList.add(8, _CONNECTIONSTARTTIME);
		fieldList.add(9, _UPDATEINTERVAL);
		fieldList.add(10, _BYTESWRITTEN);
		fieldList.add(11, _BYTESREAD);
		fieldList.add(12, _CONNECTIONSTATUS);

		isInitialized = true;

	}

	/**
	 * Returns the shared list itself, so a change a caller makes to it changes the column order
	 * for all callers.
	 */
	static public synchronized ArrayList getFieldList() {
		if (!isInitialized) {
			initializeArrayList();
		}
		return fieldList;
	}

	/**
	 * Matching ignores case, so "UserID" returns the userid column. An unknown name returns null,
	 * and a null name throws at the first equalsIgnoreCase.
	 */
	public static ColumnValues getArrayList(String column) {
		if (!isInitialized) {
			initializeArrayList();
		}

		if (column.equalsIgnoreCase(_INDEX)) {
			return indexArrayList;
		}

		if (column.equalsIgnoreCase(_USERID)) {
			return userIDArrayList;
		}
		if (column.equalsIgnoreCase(_GROUPID)) {
			return groupIDArrayList;
		}

		if (column.equalsIgnoreCase(_IPADDRESS)) {
			return IPAddressArrayList;
		}

		if (column.equalsIgnoreCase(_PORT)) {
			return portArrayList;
		}

		if (column.equalsIgnoreCase(_BYTESWRITTEN)) {
			return bytesWrittenArrayList;
		}

		if (column.equalsIgnoreCase(_BYTESREAD)) {
			return bytesReadArrayList;
		}

		if (column.equalsIgnoreCase(_CANID)) {
			return canIDArrayList;
		}

		if (column.equalsIgnoreCase(_CONNECTIONSTARTTIME)) {
			return connectionStartTimeArrayList;
		}

		if (column.equalsIgnoreCase(_CONNECTIONSTATUS)) {
			return connectionStatusArrayList;
		}

		if (column.equalsIgnoreCase(_DATATIMESTAMP)) {
			return dataTimeStampArrayList;
		}

		if (column.equalsIgnoreCase(_SECKEY)) {
			return secKeyArrayList;
		}
		if (column.equalsIgnoreCase(_UPDATEINTERVAL)) {
			return updateIntervalArrayList;
		}
		return null;
	}

	// number of rows, counted by the index column
	static public int size() {
		// This equals the row count only while every column has grown in step through update.
		if (!isInitialized) {
			initializeArrayList();
		}
		return indexArrayList.size();
	}

	/**
	 * Unlike initializeArrayList, this keeps the same column objects, so column references already
	 * obtained from getArrayList still point at the live table.
	 */
	static public void clearInfo() {
		if (!isInitialized) {
			initializeArrayList();
		}

		indexArrayList.clear();
		userIDArrayList.clear();
		groupIDArrayList.clear();
		IPAddressArrayList.clear();
		portArrayList.clear();
		bytesWrittenArrayList.clear();
		bytesReadArrayList.clear();
		canIDArrayList.clear();
		connectionStartTimeArrayList.clear();
		secKeyArrayList.clear();
		dataTimeStampArrayList.clear();
		connectionStatusArrayList.clear();
		updateIntervalArrayList.clear();
	}

	// appends one row across all columns
	static public void update(long dataTimeStamp, int index, int userID,
			int groupID, int canID, long secKey, String IPAddress, int port,
			long connectionStartTime, long updateInterval, long bytesWritten,
			long bytesRead, int connectionStatus) {
		// Each call adds exactly one entry to every column. After two calls, size() returns 2.
		if (!isInitialized) {
			initializeArrayList();
		}

		// A new column must be added here, in clearInfo, in getArrayList, in initializeArrayList
		// and in fieldList, or the rows fall out of alignment.
		dataTimeStampArrayList.add(dataTimeStamp);
		indexArrayList.add(index);
		userIDArrayList.add(userID);
		groupIDArrayList.add(groupID);
		canIDArrayList.add(canID);
		secKeyArrayList.add(secKey);
		IPAddressArrayList.add(IPAddress);
		portArrayList.add(port);
		connectionStartTimeArrayList.add(connectionStartTime);
		updateIntervalArrayList.add(updateInterval);
		bytesWrittenArrayList.add(bytesWritten);
		bytesReadArrayList.add(bytesRead);
		connectionStatusArrayList.add(connectionStatus);

	}
}
