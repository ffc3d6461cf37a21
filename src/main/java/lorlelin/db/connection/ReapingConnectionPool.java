/*
 * Keeps a fixed-size array of Oracle JDBC connections, created through DriverManager from a
 * configuration file, and lends them out slot by slot. Each slot index ties together parallel
 * arrays for the connection, its acquire time, its last verification time, its use count and a
 * borrow trace. open allocates the arrays, fills the first minConnections slots and starts a
 * background reaper thread. Borrowing and returning happen under the instance lock. The reaper
 * renews connections held too long, drops surplus idle ones and test-queries idle ones, renewing
 * any that fail.
 */
package lorlelin.db.connection;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.util.ThreadUtil;
import lorlelin.util.configurationFile.ConfigurationFile;

public class ReapingConnectionPool implements Runnable, ConnectionPool
 {
	private String dbIdentifier;
	private String username;
	private String password;
	private boolean isDriverLoaded = false;
	/**
	 * Stored in acquiredTime for a free slot; any other value is the millisecond time at which the
	 * slot was borrowed.
	 */
	private long NOT_IN_USE = 0;
	private boolean abortReaper;
	private boolean isReaping = false;
	
   	private boolean doStackTrace = false;
	private boolean doVerbose = true;

	int minConnections; 
	int maxConnections;
	/**
	 * These count the non-null slots and the borrowed slots; maxUsedConnections is the peak
	 * borrowed count since the reaper's last pass.
	 */
	int currentConnections;
	int currentUsedConnections;
	int maxUsedConnections;
	String reaperFileName = null;
	int maxConnectionTime;
	int reaperInterval; 
	int verificationInterval; 
	int maxUsagesBeforeRenewal; 
	
	int lastIndex = 0;

	/**
	 * All five arrays have length maxConnections and share slot numbers; a null connection marks
	 * an empty slot.
	 */
	Connection[] connectionsArray;
	String[] stackTraceArray;
	long[] acquiredTime;
	long[] lastVerifiedTime;
	int[] useCount;
	
	public ReapingConnectionPool()
	{
		lastInstance = this;
	}
	
	
	/**
	 * Loops until stopReaper is called, sleeping reaperInterval ms before each pass. At the end of
	 * each pass the peak is reset to the current borrowed count, so the surplus check in the next
	 * pass only considers demand seen during that interval.
	 */
	public void run()
	{
		isReaping = true;

		while (!abortReaper)
	    	 {
			snore(reaperInterval);

			// Recycle connections whose acquired time is too long
			for (int i=0;(i < maxConnections);i++) {
				// A slot borrowed for longer than maxConnectionTime is closed and refilled even
				// though a caller still holds the old connection. With a limit of 1,800,000 ms, a
				// slot taken at time t is renewed on the first pass after t + 1,800,000.
				if (connectionsArray[i] != null &&
						acquiredTime[i] != NOT_IN_USE &&
						(System.currentTimeMillis() > acquiredTime[i] + maxConnectionTime)) {
					writeReaperLog("Timeout for return of connection found by reaper",i);
					renewConnectionInPool(i);
				}
			}
			
			// Examine idle connections for disfunctionality
			System.out.println("Reaper checking connections   currentCount = "+
					 currentConnections+"  maxCount="+
					 maxConnections);

			 // Idle slots are closed while currentConnections exceeds both minConnections and the
			 // recent peak. Each removal lowers the count, so with a minimum of 2, a peak of 3 and
			 // 5 connections open, two idle slots are closed and later idle slots go on to
			 // verification.
			 for (int i=0;(i < maxConnections);i++) {
				if (connectionsArray[i] != null &&
						acquiredTime[i] == NOT_IN_USE) {
					// Close excess idle connections
					if (currentConnections > minConnections &&
								 currentConnections > maxUsedConnections	) {
						// The check is repeated under the lock because a client may have borrowed
						// this slot since the unlocked test above.
						synchronized (this) {
							if (acquiredTime[i] == NOT_IN_USE) {
								removeConnectionFromPool(i);
							}
						}
						System.out.println("   "+i+", "+useCount[i]+
								 ". Unused connection being closed and removed");
					}					
					else if (System.currentTimeMillis() < 
								lastVerifiedTime[i] + verificationInterval ) {
						// New slots have lastVerifiedTime 0, so unless they are closed as surplus
						// they are checked on their first idle pass.
						System.out.println("   "+i+", "+useCount[i]+
									 ". Ignoring connection check since dt="+
									 (System.currentTimeMillis() - lastVerifiedTime[i]));
					}
					else if (!verifyValidConnection(i)) {
						writeReaperLog("Disfunctional connection found by reaper",i);
						System.out.println("   "+i+", "+useCount[i]+
								 ". Unused connection failed verify query");
						renewConnectionInPool(i);
					}
					else { 
						lastVerifiedTime[i] = System.currentTimeMillis();
						System.out.println("   "+i+", "+useCount[i]+
								 ". Unused connection verified");
					}
				}
				else if (connectionsArray[i] != null) {
					System.out.println("   "+i+", "+useCount[i]+
								 ". Used connection not verified");
				}
				else {
					System.out.println("   "+i+", "+useCount[i]+
								 ". Ignoring NULL connection");
				}
				
			}
			 
			 // Set back to current count
			 maxUsedConnections = currentUsedConnections;
			 
	     }
		isReaping = false;
	}
	
	/**
	 * The message always goes to standard output. When reaperFileName is set, a framed block with
	 * a timestamp and the slot's borrow trace is also appended to that file; the trace may be the
	 * placeholder text or null. Write failures are printed and swallowed so the reaper keeps
	 * running.
	 */
	private void writeReaperLog(String message, int index) {
		System.out.println("REAPER: "+message);
		try{
			if(reaperFileName != null)
			{
				FileOutputStream out = new FileOutputStream(reaperFileName, true);
				PrintStream out2 = new PrintStream(out);
				String timeStr = SimpleDateFunctions.getFormattedDate(
						"EEE, MMM dd, yyyy 'at' hh:mm:ss z", "PST", System.currentTimeMillis());
				out2.println("==================================");
				out2.println(message);
				out2.println("Timestamp: "+timeStr);
				out2.println(stackTraceArray[index]);
				out2.println("==================================");
				out2.close();
				out.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Reaper exception:"+e);
		}
	}

	private boolean oldVerifyValidConnection(int index) {
		boolean isValid;
		Connection conn = borrowConnectionFromPool(index);
		if (conn == null) {
			// Skip this on since we know we can't verity the connection
			return true;
		}
		String userStr = null;
		try {
			userStr = CommonDBMethods.getString("Select user from dual", conn);
		} catch (SQLException e) {
		}
		isValid = (userStr != null && userStr.length()>0);
		returnConnectionToPool(index);
		return isValid;
	}

	// verifyValidConnection
	private boolean verifyValidConnection(int index) {
		boolean isValid;
		// The check borrows the slot like a client, so a slot taken meanwhile is reported valid.
		// The borrow also raises useCount, so returning the slot may renew its connection once the
		// usage limit is reached.
		Connection conn = borrowConnectionFromPool(index);
		if (conn == null) {
			// Skip this on since we know we can't verity the connection
			return true;
		}
		String userStr = null;
		try {
			userStr = CommonDBMethods.getString("select username from useritem where useritemid = " +
					"(select min(useritemid) from useritem)", conn);
		} catch (Throwable t) {
		}
		// An empty result, a null result or any throwable from the query counts as a failed check.
		isValid = (userStr != null && userStr.length()>0);
		if (isValid) {
			System.out.println("Verified database connection with reesult of '"+userStr+"'");
		}
		else {
			System.out.println("FAILED to Verify database connection");
		}
		returnConnectionToPool(index);
		return isValid;
	}

   
	public boolean isOpen()
	{
		return true;
	}
   
	/**
	 * Returns false only if reading the configuration throws. Times and intervals are in
	 * milliseconds; 30*1000, for example, is 30,000 ms. doStackTrace and doVerbose are on only
	 * when their value is exactly 1.
	 */
	public boolean open(String propertiesFileName) throws SQLException
	{

		// Grab configuration parameters
		try{
			ConfigurationFile configurationFile = new ConfigurationFile(propertiesFileName);

			username = configurationFile.getStringValue("username");
			password = configurationFile.getStringValue("password");
			dbIdentifier = configurationFile.getStringValue("connection");
			minConnections = configurationFile.getIntValue("minConnections", 1);
			maxConnections = configurationFile.getIntValue("maxConnections", 1);
			reaperFileName = configurationFile.getStringValue("reaperFileName", null);
			maxConnectionTime = configurationFile.getIntValue("maxConnectionTime", 30*60*1000);
			reaperInterval = configurationFile.getIntValue("reaperInterval", 30*1000);
			verificationInterval = configurationFile.getIntValue("verificationInterval", 60*1000);
			maxUsagesBeforeRenewal = configurationFile.getIntValue("maxUsagesBeforeRenewal", 10);
			doStackTrace = (configurationFile.getIntValue("doStackTrace", 0) == 1);
			doVerbose = (configurationFile.getIntValue("doVerbose", 0) == 1);
		}
		catch (Exception x) {
			System.out.println(("Error in opening parameters for Oracle Connection Pool in file "
					+ propertiesFileName + x));
			return false;
		}

		// Set pools based on the maximum which is constant  
		connectionsArray = new Connection[maxConnections];
		stackTraceArray = new String[maxConnections];
		acquiredTime = new long[maxConnections];
		lastVerifiedTime = new long[maxConnections];
		useCount = new int[maxConnections];

		// Zero out parameters
		currentConnections = 0;
		currentUsedConnections = 0;
		maxUsedConnections = 0;
		
		// Load the driver
		if (!isDriverLoaded) {
			loadDriverClass();
			isDriverLoaded = true;
		}

		// Open the initial connections
		if (doVerbose){
			System.out.println("Opening pool with "+ minConnections + " to " + maxConnections + " connections...");
		}
		// Slots 0 to minConnections-1 get live connections now. A failed create leaves that slot
		// null and is only logged, so open still returns true.
		for (int i = 0; i < maxConnections; i++) {
			if (i < minConnections) {
				addNewConnectionToPool(i);
			}
			else {
				connectionsArray[i] = null;
			}
			if (doVerbose) {
				System.out.println("Adding connection #"+i+" isNull="+(connectionsArray[i] == null));
			}
		}
		if (doVerbose) {
			System.out.println("   Done");
		}


		if (doVerbose) {
			System.out.println("*** Starting Reaper");
		}
		startReaper();
		if (doVerbose) {
			System.out.println("     Done");
		}
		
		return true;
	}

	public void startReaper() {
		abortReaper = false;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public void stopReaper() {
		// The reaper checks this flag only at the top of its loop, so it may finish its current
		// sleep and one more pass before it exits.
		abortReaper = true;
	}

	public boolean getIsReaping() {
		return isReaping;
	}
   
	public void close() throws SQLException
	{
		// Remove all open connections
		for (int i = 0; i < maxConnections; i++) {
			if (connectionsArray[i] != null) {
				removeConnectionFromPool(i); 
			} 
		}

		// Stop the reaper
		stopReaper();
	}
   
	public void finalize() {
		try {
			close();
		} catch (SQLException e) {
			
		}
	}
	
	/**
	 * Polls getConnectionNoWait every 100 ms. maxIterationCount is 120*1000/100 = 1200, so after
	 * about 120 seconds of failed tries the method returns null rather than throwing.
	 */
	public Connection getConnection() throws SQLException 
	{
	    Connection conn = null;
	    int iterationCount = 0;
	    int delayPerIteration = 100; // in milliseconds
	    int maxIterationCount = 120*1000/delayPerIteration;
	    
	    do {
		    conn = getConnectionNoWait();
		    if (conn == null) {
			    ThreadUtil.snore(delayPerIteration);
				if (doVerbose) {
					System.out.println("Maximum number of DB Connection are in use (will wait and try again).");
				}
			    if (++iterationCount == maxIterationCount) {
					if (doVerbose) {
						System.out.println("Aborting waiting for DB connection (returning null).");
					}
					return conn;
			    }
		    }
	    } while (conn == null);

	    return conn;
	}

	   
	/**
	 * Returns null when no idle slot exists and no connection can be added, either because every
	 * slot is filled or because the driver call fails.
	 */
	public synchronized Connection getConnectionNoWait() throws SQLException 
	{	  
	    Connection conn = null;
	    
	    // Find ONE available connection
		for (int i = 0; i < maxConnections; i++) {
			// The scan starts just after the last slot handed out, so borrowing rotates through
			// the pool; with four slots and lastIndex 2 it tries slots 3, 0, 1 and 2.
			int index = (lastIndex + 1 + i) % maxConnections;
			if (connectionsArray[index] != null &&
					acquiredTime[index] == NOT_IN_USE) {
			    conn = borrowConnectionFromPool(index);
				lastIndex = index;
			    break;
			}
		}

		// Handle the case of WE MAY HAVE ROOM for more
		// Caution: there is a risk that the number of connections will be different
		//  due to timing issues, but they shouldn't conflict.
		if (conn == null && currentConnections < maxConnections) {
			int i;
			System.out.println("NOT ENOUGH CONNECTIONS: Adding one more to pool");
			// Finds the lowest empty slot. If the create fails there, the borrow sees a null slot
			// and conn stays null.
			for (i=0;i<maxConnections && connectionsArray[i] != null;i++) ;
			if (i < maxConnections) {
				addNewConnectionToPool(i);
				conn = borrowConnectionFromPool(i);
			}
		}

		return conn;
	}
   
   
	public synchronized void closeConnection(Connection conn) throws SQLException 
	{  	   	
		// The rollback discards uncommitted work before the connection is lent again; conn must
		// not be null.
		conn.rollback(); // Make sure we release any resources associated with this connection, just in case
		
		// Mark the connection as available again
	    for (int i=0;i < maxConnections;i++) {
			// Connections are matched by identity, so a connection from outside this pool is
			// rolled back and otherwise ignored.
			if (connectionsArray[i] == conn) {
				returnConnectionToPool(i);
				break;
			}
		}	
	}
 
   
	/********************
	 * 
	 * Pool Manipualtion Functions
	 *
	 ********************/


	private synchronized void renewConnectionInPool(int index) {
		removeConnectionFromPool(index);
		addNewConnectionToPool(index);
	}
	
	private synchronized Connection addNewConnectionToPool(int index) {
		// Check for error
		if (connectionsArray[index] != null) {
			// An occupied slot is never overwritten. After a failed create the slot stays null and
			// the counts are unchanged, so callers detect failure from the null return.
			return null;
		}
		
		// Actually create the connection
		try {
			Connection con = DriverManager.getConnection(
					dbIdentifier,
					username,
					password);
			con.setAutoCommit(false);
			connectionsArray[index] = con;
			stackTraceArray[index] = null;
			acquiredTime[index] = NOT_IN_USE;
			lastVerifiedTime[index] = 0;
			useCount[index] = 0;
			currentConnections++;
		} catch (Exception e) {
			System.out.println("Exception while trying to add connections to pool: "+e);
		} catch (Error err) {
			System.out.println("Error while trying to add connections to pool: "+err);
		}
			
		return connectionsArray[index];
	}

	private synchronized void removeConnectionFromPool(int index) {
		Connection connection = connectionsArray[index];
		if (connection == null) { return; }
		// Clearing a borrowed slot here keeps currentUsedConnections correct when the reaper or
		// close removes a connection that is still in use.
		if (acquiredTime[index] != NOT_IN_USE) {
			acquiredTime[index] = NOT_IN_USE;
			currentUsedConnections--;
		}
		
		try {
			connection.rollback();
			connection.close();
		} catch (SQLException e) {
		}

        connectionsArray[index] = null;
		currentConnections--;
	}

	/**
	 * Returns null for an empty or already borrowed slot. Otherwise it stamps the acquire time and
	 * raises the borrowed count, the peak and the use count.
	 */
	private synchronized Connection borrowConnectionFromPool(int index) {
		if (connectionsArray[index] == null) { return null; }
		if (acquiredTime[index] != NOT_IN_USE) { return null; }

		acquiredTime[index] = System.currentTimeMillis();
		if (doStackTrace) {
			// A real stack trace is captured only when tracing is on and a reaper log file exists
			// to receive it.
			stackTraceArray[index] = reaperFileName != null ? getStackTrace() : null; // Don't bother with large traces if we can't log them
		}
		else {
			stackTraceArray[index] = "Efficient mode of not tracing stack due to property of 'doStackTrace'";
			}
		currentUsedConnections++;
		if (currentUsedConnections > maxUsedConnections) {
			maxUsedConnections = currentUsedConnections;
		}
		useCount[index]++;
		
		return connectionsArray[index];
	}
	
	/**
	 * Concatenates one entry per slot with no separators. A borrowed slot shows its age, current
	 * time minus acquire time (5000 for a slot taken five seconds ago), followed by its trace.
	 */
	public synchronized String getConnectionSummary() {
		long currentTime = System.currentTimeMillis();
		long acTime;
		String trace;
		String result = "CONNECTION SUMMARY time = "+currentTime;
		
		// List and check out the times
		for (int i = 0 ; i < acquiredTime.length; i++) {
			acTime = acquiredTime[i];
			trace = stackTraceArray[i];
			if (acTime == NOT_IN_USE) {
				result += "INDEX " + i + " NOT USED";
			}
			else {
				result += "INDEX " + i + " age = " +
						(int)(currentTime - acTime);
				result += trace;
			}
		}			
		return result;
	}
	
	private synchronized void returnConnectionToPool(int index) {
		acquiredTime[index] = NOT_IN_USE;
		currentUsedConnections--;
		
		// Renew connections that have reached the usage limit
		if (useCount[index] >= maxUsagesBeforeRenewal) {
			// With maxUsagesBeforeRenewal at 10, the tenth return of a slot closes its connection
			// and opens a fresh one with a zero use count.
			renewConnectionInPool(index);
		}
	}
	
	/********************
	 * 
	 * Utility Functions
	 *
	 ********************/

	private String getStackTrace() {
		// Throwing and catching a new exception captures the current call stack, which is printed
		// into a string.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream outStream = new PrintStream(out);
		try{
			throw new Exception();                   
		}
		catch (Exception e){
			e.printStackTrace(outStream);
			outStream.close();
			String trace = out.toString();
			try {
				out.close();
			} catch (IOException e1) {               
			}
			return trace;
		}                
	}
 
	private static boolean loadDriverClass() {
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e) {
			System.err.print("ClassNotFoundException: ");
			System.err.println(e.getMessage());    
	    return false;
		}

    return true;
	}

	private static void snore(int ms) {
		try {
			Thread.currentThread();
			Thread.sleep(ms);
		} catch (Exception e) { }
	}

	public static ReapingConnectionPool lastInstance = null;
	public static void staticReport() {
		if (lastInstance != null) {
			lastInstance.report();
		}
	}
	
	public synchronized void report() {
	    
		System.out.println("Connection Report");	 
		System.out.println("   Minimum number of connections: " + minConnections); 
		System.out.println("   Maximum number of connections: " + maxConnections);
		System.out.println("   Current number of connections: " + currentConnections);
		System.out.println("   In use  number of connections: " + currentUsedConnections);

	}


	public void closeAllConnections() throws SQLException
	{
   }
	
	
	public void pauseReap() throws SQLException
	{
	}
	
	
	public void resumeReap() throws SQLException
	{
	}
	
	
	public int getActiveConnectionCount()
	{
		return 0;
	}
	
	
	public int getMaxConnectionCount()
	{
		return 0;
	}



}
