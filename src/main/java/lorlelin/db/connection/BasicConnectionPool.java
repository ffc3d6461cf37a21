package lorlelin.db.connection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.util.ThreadUtil;
import lorlelin.util.configurationFile.ConfigurationFile;

/*
* This is an implementation of a basic database connection pool. It does not
* attempt to do fancy synchronization (other than the obvious). Connections
* are renewed after a set amount of time has passed or a set number of usages.
*/
public class BasicConnectionPool implements Runnable, ConnectionPool {


	private static Log log = LogFactory.getLog(BasicConnectionPool.class);
	/**
	 * Created in init by both constructors; doReap and getConnectionUnit bump its counters
	 * directly.
	 */
	StatManager statManager = null;
	/**
	 * Set by open when doStackTrace is 1; while true, units record the caller's stack trace when
	 * reserved or handed out, and that trace feeds StatManager and the reaper log.
	 */
	protected boolean doStackTrace = false; // record method of getting connection and how long it is in use
	
	/**
	 * Checked against the Vector size in createUninitializedConnectionUnit, so units still being
	 * connected count toward it; open defaults it to 1.
	 */
	protected int maxConnections;           // maximum number of connections allowed (how big it can grow)
	/**
	 * createMinimumConnections adds units until the pool has this many, and disuse reaping only
	 * removes a unit while more than this many remain.
	 */
	protected int minConnections;
	/**
	 * Milliseconds the reaper sleeps after each pass; open defaults it to 5000.
	 */
	protected int reaperInterval;           // how often reaper should run/check connections
	/**
	 * Milliseconds after lastVerifiedTime at which an idle unit is retested;
	 * findAndMarkUsedConnectionUnit also skips units past this age.
	 */
	protected int verificationInterval;

	/**
	 * When null, which is open's default, every writeReaperLog overload does nothing.
	 */
	protected String reaperFileName = null;
	
	// various parameters for determinining the behavior of the reaper
	protected int maxUsagesBeforeRenewal;   // maximum number of times a connection can be used before it shouldn't be used
	/**
	 * Measured from nonReaperAcquiredTime, so the reaper's own marks do not reset this clock; open
	 * defaults it to 300000.
	 */
	protected int maximumUnusedTime;        // (msec) maximum amount of time a connection can sit around unused before being reaped
	/**
	 * Measured from acquiredTime for units still in use; open defaults it to 120000.
	 */
	protected int maxConnectionTime;           // The max amount of time the user is allowed to have a connected object.
	/**
	 * open resets this to false unless the setting is 1; it only gates open's debug message.
	 */
	protected boolean doVerbose = true;
	
	// various parameters for connecting to database
	protected String dbIdentifier;
	protected String username;
	protected String password;
	
	/**
	 * Makes the driver class load only on this pool's first open.
	 */
	protected boolean isDriverLoaded = false;
	
	/**
	 * Holds every unit, including units reserved but whose connection is not yet open
	 * (isInitialized false, connection null).
	 */
	protected Vector connectionUnits;
	/**
	 * Read once per reaper loop, so a stop takes effect only after the current pass and sleep
	 * finish.
	 */
	private boolean abortReaper;            // a signal for the reaper to stop reaping again
	
	private boolean isPausedReap = false; // when true, the reaper skips its work
	/**
	 * Part of the StatManager file name; the no-argument constructor leaves it empty.
	 */
	protected String poolName = "";
	
	// this class represents a single connection
	public class ConnectionUnit {
		/**
		 * Stays false between reservation and the connection being opened, which keeps callers
		 * from being handed a null connection.
		 */
		boolean     isInitialized = false;  // true once the database connection has been created
		boolean     isInUse = false;        // true if unit is in use
		Connection  connection = null;      // the actual database connection
		int         useCount = 0;           // number of times connection has been granted
		String stackTrace = null;
		/**
		 * Reset on every mark, including the reaper's, and at reservation.
		 */
		long acquiredTime; //  The last time the connection was given (or reserved?) to a user
		/**
		 * Updated only when a caller other than the reaper takes the unit.
		 */
		long nonReaperAcquiredTime; // The last time the connection was used by a non-reaper
		/**
		 * Set at reservation and after each passed verification in doReap.
		 */
		long lastVerifiedTime;


		public boolean isPendingVerification(){
			return (System.currentTimeMillis()-lastVerifiedTime)>=verificationInterval;

		}

		public boolean isPastMaxUnusedTime() { // if the non-reaper acquired and not using it
			return (System.currentTimeMillis()-nonReaperAcquiredTime)>=maximumUnusedTime;
		}

		public boolean isReachedMaximumUsageCount(){
			return useCount>=maxUsagesBeforeRenewal;	
		}

		/**
		 * doReap only applies this to units that are in use, so it measures how long a caller has
		 * held the connection.
		 */
		public boolean isReachedMaximumConnectionTime() { // it has been used for too long and is not being returned
			return ((System.currentTimeMillis()-acquiredTime)>=maxConnectionTime);
		}


	}

	/**
	 * The constructor starts a thread at once, so closing a connection happens off the caller's
	 * thread, which in destroyConnectionUnit still holds the pool lock.
	 */
	public class ConnectionCloser implements Runnable{
		Connection connection;
		public ConnectionCloser(Connection connection){
			this.connection = connection;
			Thread thread = new Thread(this,"ConnectionCloser");
			thread.start();
		}

		public void run(){
			// The index pairs the start and finish entries of one close in the reaper log;
			// closeCounter is static, so numbering is shared by every pool.
			int closeIndex = closeCounter++;

			try{
				writeReaperLog("Beginning to close reaped connection "+closeIndex);
				long t1 = System.currentTimeMillis();
				connection.close();
				long t2 = System.currentTimeMillis();
				writeReaperLog("Finished closing reaped connection "+closeIndex+" dt="+(t2-t1));
			}
			catch(Throwable t){
				writeReaperLog("Exception thrown while closing "+closeIndex,t);
			}
		}
	}

	/**
	 * Set to the current time by logAllStackTrace.
	 */
	long lastReportTimeStamp = 0;
	int REPORT_INTERVAL = 60000;
	/**
	 * Numbers the creation log lines of this pool.
	 */
	int createCounter = 0;
	static int closeCounter = 0;
	
	
	/*
	* Constructs a named database connection pool.
	*/
	
	public BasicConnectionPool(String poolName) {

		// A null name keeps the empty default.
		if (poolName != null) {
		this.poolName = poolName;;	
		}
		
		// Runs after poolName is set, because the StatManager it creates builds its file name from
		// poolName.
		init();
	}
	public BasicConnectionPool() {
		init();
	}
	
	private void init(){
		statManager = new StatManager();
	}

	protected synchronized boolean isPausedReap() {
		return isPausedReap;
	}
	/**
	 * Synchronized so the reaper thread reads the value set by other threads through isPausedReap.
	 */
	protected synchronized void setPausedReap(boolean pausedReap){
		isPausedReap = pausedReap;
	}

	/*
	* For internal use only.
	*/
	public void run() {
		
		// Each pass runs doReap unless paused, then sleeps; any Throwable from a pass is logged
		// and the loop goes on, so one failed pass does not end the reaper.
		while (!abortReaper) {
			try{
				if(!isPausedReap()){
					doReap();
				}
			}
			catch(Throwable t){
				log.error("Reaper Error");
				t.printStackTrace();
			}
			ThreadUtil.snore(reaperInterval);
		}
		
	}
	
	
	/*
	* Starts the connection reaper.
	*/
	public void startReaper() {
		// Cleared so the reaper can be restarted after stopReaper; each call starts another
		// thread, and all such threads share this flag.
		abortReaper = false;
		Thread thread = new Thread(this, "Reaper");
		thread.start();
	}
	
	/*
	* Stops the connection reaper.
	*/
	public void stopReaper() {
		abortReaper = true;
	}
	
	/*
	* Reaps connections marked to be reaped. The reasons it might be marked are:
	* - Connection failed verification
	* - Connection was used too many times
	* - Connection was not in use for a specified period of time
	* - Connection was held by a user for too long
	*/
	private void doReap() {

		// Sum and count of pool sizes per pass give StatManager its average connection count.
		statManager.connectionCountRecords++;
		statManager.connectionCountSum += connectionUnits.size();

		// Each selection helper runs under the pool lock and marks the idle units it returns as in
		// use, so callers cannot take them while the checks below run outside the lock.
		Vector connections = getConnectionsPendingVerification();
		for (int i = 0; i < connections.size(); i++) {
			statManager.connVerifications++;
			ConnectionUnit connectionUnit = (ConnectionUnit) connections.elementAt(i);
			// A passing unit gets a new lastVerifiedTime and goes back to idle; a failing one is
			// removed and closed.
			if (!verifyValidConnection(connectionUnit.connection)) {
				statManager.connReapsDueToVerification++;
				writeReaperLog("Failed connection verification", connectionUnit);
				destroyConnectionUnit(connectionUnit);
			}
			else {
				connectionUnit.lastVerifiedTime = System.currentTimeMillis();
				markUnusedConnectionUnit(connectionUnit);
			}
		}

		// Runs after verification, so a unit whose useCount reached the limit through that
		// verification mark is removed in the same pass.
		connections = getConnectionsReachedMaxUsageCount();
		for (int i = 0; i < connections.size(); i++) {
			statManager.connReapsDueToUsageCount++;
			ConnectionUnit connectionUnit = (ConnectionUnit) connections.elementAt(i);
			destroyConnectionUnit(connectionUnit);
		}
		
		// At most one unit per pass is removed for disuse, and only while the pool holds more than
		// minConnections.
		connections = getConnectionsPastMaxUnusedTime();
		for (int i = 0; i < connections.size(); i++) {
			statManager.connReapsDueToDisuse++;
			ConnectionUnit connectionUnit = (ConnectionUnit) connections.elementAt(i);
			destroyConnectionUnit(connectionUnit);
		}

		// These units are still held by a caller; once removed, getConnectionUnit(conn) no longer
		// finds them.
		connections = getConnectionsReachedMaxConnectionTime();
		for (int i = 0; i < connections.size(); i++) {
			statManager.connReapsDueToFailedReturn++;
			ConnectionUnit connectionUnit = (ConnectionUnit) connections.elementAt(i);
			writeReaperLog("Failed due to MaxConnectionTime", connectionUnit);
			destroyConnectionUnit(connectionUnit);
		}

		// Ensure we have the minimum amount of connections open. 
		createMinimumConnections();
		
	}
	
	/**
	 * Runs a query through CommonDBMethods.getString; any Throwable leaves the result null, so a
	 * failed query and an empty result both count as invalid.
	 */
	private boolean verifyValidConnection(Connection connection) {
		String username = null;
		try {
			username = CommonDBMethods.getString("select now() as username", connection);
		}
		catch (Throwable t) {
			
		}
		boolean isValid = ((username != null) && (username.length() > 0));

		if (isValid) {
			log.debug("Verified database connection with result of '" + username + "'");
		} else {
			log.error("FAILED to Verify database connection");
		}
		return isValid;
	}
	
	
	/*
	* Check if this pool is opened.
	*/
	public boolean isOpen() {
		// Returns true whether or not open has run.
		return true;
	}
	
	/*
	* Open the pool with the given parameters.
	*/
	public boolean open(String propertyFileName) throws SQLException {
		
		// Any exception while reading settings returns false before the driver, connections or
		// reaper are set up, leaving an empty pool with no reaper.
		try {
			// Each open replaces the Vector with an empty one, starting at capacity 10 and growing
			// by 10.
			connectionUnits = new Vector(10, 10);
			ConfigurationFile configurationFile = new ConfigurationFile(propertyFileName);
			
			
			username = configurationFile.getStringValue("username");
			password = configurationFile.getStringValue("password"); 
			dbIdentifier = configurationFile.getStringValue("connection");

			// Defaults give a one-connection pool with a 5 s reaper, 120 s verification and hold
			// limits, 300 s idle limit and renewal after 10 uses.
			minConnections = configurationFile.getIntValue("minConnections", 1);
			maxConnections = configurationFile.getIntValue("maxConnections", 1);
			reaperFileName =  configurationFile.getStringValue("reaperFileName", null);
			maxConnectionTime = configurationFile.getIntValue("maxConnectionTime", 120000);
			reaperInterval = configurationFile.getIntValue("reaperInterval", 5000);
			verificationInterval = configurationFile.getIntValue("verificationInterval", 120000);
			
			maximumUnusedTime = configurationFile.getIntValue("maximumUnusedTime", 300000);
			maxUsagesBeforeRenewal = configurationFile.getIntValue("maxUsagesBeforeRenewal", 10);
			this.statManager.logInterval = configurationFile.getIntValue("logInterval", 60000);			
			
			// Flags are enabled only by the value 1; any other value disables them.
			doStackTrace = (configurationFile.getIntValue("doStackTrace", 0) == 1);
			doVerbose = (configurationFile.getIntValue("doVerbose", 0) == 1);
		} catch (Exception e) {
			log.error("Error in opening parameters for JDBC Connection Pool in file "+propertyFileName+e);
			return false;
		}

		if (!isDriverLoaded) {
			loadDriverClass("com.mysql.jdbc.Driver");
			isDriverLoaded = true;
		}
		
		if(doVerbose){
			log.debug("Opening pool with "+minConnections+" to "+maxConnections+" connections...");
		}
		
		// The initial connections are opened on the calling thread before the reaper starts.
		createMinimumConnections();

		// Open reaper
		startReaper();

		return true;
		
	}
	
	/**
	 * Appends a framed entry with the message, the exception's stack trace and a timestamp;
	 * synchronized on the pool so entries from closer threads and the reaper do not interleave.
	 */
	private synchronized void writeReaperLog(String message, Throwable t){
		try {
			if (reaperFileName != null) {
				FileOutputStream fos = new FileOutputStream(reaperFileName, true);
				PrintStream ps = new PrintStream(fos);
				String timeStr = SimpleDateFunctions.getFormattedDate("EEE, MMM dd, yyyy 'at' hh:mm:ss z", "PST", System.currentTimeMillis());

				ps.println("==================================");
				ps.println(message);
				t.printStackTrace(ps);
				ps.println("Timestamp: " + timeStr);
				ps.println("==================================");
				ps.close();
				fos.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("Reaper exception:"+e);
		}
	}

	/**
	 * Same frame as the other overloads, without a stack trace.
	 */
	private synchronized void writeReaperLog(String message){
		try {
			if (reaperFileName != null) {
				FileOutputStream fos = new FileOutputStream(reaperFileName, true);
				PrintStream ps = new PrintStream(fos);
				String timeStr = SimpleDateFunctions.getFormattedDate("EEE, MMM dd, yyyy 'at' hh:mm:ss z", "PST", System.currentTimeMillis());
				ps.println("==================================");
				ps.println(message);
				ps.println("Timestamp: " + timeStr);
				ps.println("==================================");
				ps.close();
				fos.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("Reaper exception:"+e);
		}
	}

	/**
	 * Prints the unit's recorded stack trace, which is null unless doStackTrace was on when the
	 * unit was last taken.
	 */
	private synchronized void writeReaperLog(String message, ConnectionUnit connectionUnit){
		try {			
			if (reaperFileName != null) {
				FileOutputStream fos = new FileOutputStream(reaperFileName, true);
				PrintStream ps = new PrintStream(fos);
				String timeStr = SimpleDateFunctions.getFormattedDate("EEE, MMM dd, yyyy 'at' hh:mm:ss z", "PST", System.currentTimeMillis());

				ps.println("==================================");
				ps.println(message);
				ps.println("Timestamp: " + timeStr);
				ps.println(connectionUnit.stackTrace);
				ps.println("==================================");
				ps.close();
				fos.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error("Reaper exception:"+e);
		}

	}


	/**
	 * Loading the class lets the driver register with DriverManager; the three caught exceptions
	 * are printed and give false, while other exceptions propagate.
	 */
	protected static boolean loadDriverClass(String driver) {
		try {

			Class.forName(driver).newInstance();
			return true;

		} catch (java.lang.InstantiationException ie) {
			System.err.println("InstantiationException: " + ie.getMessage());
		} catch (java.lang.IllegalAccessException iae) {
			System.err.println("IllegalAccessExcpetion: " + iae.getMessage());
		} catch (java.lang.ClassNotFoundException e) {
			System.err.print("ClassNotFoundException: ");
			System.err.println(e.getMessage());
		}
		return false;
	}
	
	
	/*
	* Stops the reaper of this pool. 
	* Okay to call this method several times. 
	*/
	public void close() throws SQLException {
		// Only stops the reaper; pooled connections stay open and tracked.
		stopReaper();
	}

	/**
	 * Same path as getConnection: the unit comes from getConnectionUnit, which only reuses units
	 * not pending verification.
	 */
	public Connection getTestedConnection() throws SQLException {
		ConnectionUnit connectionUnit = this.getConnectionUnit();
		return connectionUnit.connection;
	}
	
	
	/**
	 * The connection has auto-commit off and should be handed back through closeConnection so its
	 * unit becomes idle again.
	 */
	public Connection getConnection() throws SQLException {

		ConnectionUnit connectionUnit = this.getConnectionUnit();
		return connectionUnit.connection;
	}


	/**
	 * Logs the stored trace of each in-use unit with its index and the pool size.
	 */
	public void logAllStackTrace(){

		this.lastReportTimeStamp = System.currentTimeMillis();
		log.debug("[JDBCConnectionPool.java]  Database connection stack trace report STARTED");
		for(int i = 0; i < connectionUnits.size(); i++){
			ConnectionUnit connectionUnit = (ConnectionUnit)connectionUnits.elementAt(i);
			if(connectionUnit.isInUse){
				log.debug("[JDBCConnectionPool.java]   "+i+"/"+connectionUnits.size()+": "+connectionUnit.stackTrace);
			}
		}
		log.debug("[JDBCConnectionPool.java]  Database connection stack trace report DONE");	
	}


	/**
	 * Up to maxIterationCount tries: 120000 / 80 = 1500, each reusing an idle unit, else reserving
	 * a new one if under maxConnections, else sleeping 80 ms; with the pool full the whole time
	 * the wait is about 1500 × 80 ms = 120 s before the SQLException.
	 */
	public ConnectionUnit getConnectionUnit() throws SQLException {
		int noOfTried = 0;
		ConnectionUnit connectionUnit = null;
		long tStart = System.currentTimeMillis();
		int delayPerIteration = 80; //ms
		int maxDelay = 120000; //ms
		int maxIterationCount = maxDelay / delayPerIteration;
		// Counted once per call, even if the call later times out.
		this.statManager.connectionsGiven++;
		for (int i = 0; i < maxIterationCount; i++) {
			noOfTried++;
			connectionUnit = findAndMarkUsedConnectionUnit();
			if (connectionUnit != null) {
				log.debug("JDBCConnectionPool: got and return findAndMarkUsedConnectionUnit(), retryIndex="+i);
				return connectionUnit;
			}else{
				log.debug("JDBCConnectionPool: findAndMarkUsedConnectionUnit() is NULL, retryIndex="+i);
			}
			// Reservation adds the unit to the Vector under the lock before the slow connect, so
			// concurrent callers already count it toward maxConnections.
			connectionUnit = createUninitializedConnectionUnit();

			if (connectionUnit != null) {
				int createIndex = this.createCounter++;
				log.debug("JDBCConnectionPool: Creating new connection start " + createIndex);
				long t1 = System.currentTimeMillis();
				Connection con;
				try {
					// On failure the reserved unit is removed so its slot frees up, and the
					// exception reaches the caller.
					con = DriverManager.getConnection(dbIdentifier, username, password);
				} catch (SQLException e) {
					connectionUnits.removeElement(connectionUnit);
					throw e;
				}
				long t2 = System.currentTimeMillis();
				// With auto-commit off, work is kept only if the caller commits; closeConnection
				// rolls back the rest.
				con.setAutoCommit(false);
				long t3 = System.currentTimeMillis();
				log.debug("JDBCConnectionPool: Creating new connection done " + createIndex + " dt1=" + (t2-t1) + "  dt2=" + (t3-t2));
				this.statManager.connectionsCreated++;
				this.statManager.totalTimeToCreateConnections += (t3-t1);
				connectionUnit.connection = con;
				// The unit is already in use from reservation, so it goes straight to the caller
				// with a useCount of 0.
				markInitializedConnectionUnit(connectionUnit);
				return connectionUnit;
			}else{
				log.debug("[JDBCConnectionPool.java]  Waiting for connections (BAD BAD-BAD), retryIndex="+i+"/"+maxIterationCount+", noOfTried="+noOfTried);
				ThreadUtil.snore(delayPerIteration);

				if(i==maxIterationCount){
					log.error("\n\n     %%%%%%%%%%%%%%%%%%%%%%%%%%%%%   \n\n");
					log.error("DONE Done DONE Total noOfTried="+noOfTried+", time="+(System.currentTimeMillis()-tStart));
					log.error("\n\n %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% \n\n");
					
				}
			}
		}
		
		long tEnd = System.currentTimeMillis();
		log.error("[JDBCConnectionPool.java]  THROW SQLException(Timeout in waiting for new connection), Total noOfTried="+noOfTried+", time="+(tEnd - tStart));
		throw new SQLException("JDBCConnectionPool: Timeout in waiting for new connection");
	
	
	}

	/**
	 * Loops while the pool is below minConnections; each pass reserves a unit under the lock and
	 * opens its connection outside it, and any Throwable is printed before the next pass.
	 */
	protected void createMinimumConnections() {
		while (getConnectionCount() < minConnections) {
			try{

				ConnectionUnit connectionUnit = createUninitializedConnectionUnit();
				if (connectionUnit != null) {
					int createIndex = this.createCounter++;
					log.debug("JDBCConnectionPool min: Creating new connection start " + createIndex);
					writeReaperLog("JDBCConnectionPool min: Creating new connection start " + createIndex);
					long t1 = System.currentTimeMillis();
					Connection con = DriverManager.getConnection(dbIdentifier, username, password);
					long t2 = System.currentTimeMillis();
					con.setAutoCommit(false);
					long t3 = System.currentTimeMillis();
					log.debug("JDBCConnectionPool min: Creating new connection done " + createIndex + " dt1=" + (t2-t1) + "  dt2=" + (t3-t2));
					writeReaperLog("JDBCConnectionPool min: Creating new connection done " + createIndex + " dt1=" + (t2-t1) + "  dt2=" + (t3-t2));
					this.statManager.connectionsCreated++;
					this.statManager.totalTimeToCreateConnections += (t3-t1);
					connectionUnit.connection = con;
					markInitializedConnectionUnit(connectionUnit);
					// The unit stays in use until its connection is open and marked initialized,
					// and only then becomes available to callers.
					markUnusedConnectionUnit(connectionUnit);
				}
			}
			catch(Throwable t){
				t.printStackTrace();
			}
		}
	}


	
	/**
	 * Counts reserved units whose connection is still being opened.
	 */
	protected synchronized int getConnectionCount() {
		return connectionUnits.size();
	}
	public int getActiveConnectionCount() {
		return getConnectionCount();
	}
	public int getMaxConnectionCount() {
		return maxConnections;
	}
	
	/**
	 * The rollback runs before the lookup, so it also happens for a connection the pool no longer
	 * tracks; only a found unit gets its use time recorded and is marked idle.
	 */
	public void closeConnection(Connection conn) throws SQLException {
		ConnectionUnit connectionUnit = getConnectionUnit(conn);
		conn.rollback(); //Make sure that no changes are kept on an unwanted connection. (Particularly if the transaction boundaries weren't clear)

		if(connectionUnit == null){
			log.error("ERROR: couldn't find ConnectionUnit");
			return;
		}		
		writeConnectionUnitUseTime(connectionUnit);
		markUnusedConnectionUnit(connectionUnit);
		
	}
	
	/**
	 * The unit is removed from the Vector under the lock while its connection closes on a
	 * ConnectionCloser thread.
	 */
	protected synchronized void destroyConnectionUnit(ConnectionUnit connectionUnit) {

		// the connection is closed on a separate thread
		new ConnectionCloser(connectionUnit.connection);
		connectionUnits.removeElement(connectionUnit);
		
	}

	/**
	 * Returns null once the pool is full, e.g. maxConnections 1 with one unit present; otherwise
	 * the new unit starts in use with all three timestamps set to now and is appended to the
	 * Vector.
	 */
	private synchronized ConnectionUnit createUninitializedConnectionUnit() {
		if (connectionUnits.size() >= maxConnections) {
			return null;
		}
		ConnectionUnit connectionUnit = new ConnectionUnit();
		long t = System.currentTimeMillis();
		connectionUnit.acquiredTime = t;
		connectionUnit.nonReaperAcquiredTime = t;
		connectionUnit.lastVerifiedTime = t;
		if(doStackTrace){
			connectionUnit.stackTrace = ThreadUtil.getStackTrace();
		}
		connectionUnit.isInUse = true;
		connectionUnits.addElement(connectionUnit);
		return connectionUnit;
		
	}
	
	private synchronized void markInitializedConnectionUnit(ConnectionUnit connectionUnit) {
		connectionUnit.isInitialized = true;
	}
	
	private synchronized void markUnusedConnectionUnit(ConnectionUnit connectionUnit) {
		connectionUnit.isInUse = false;
	}
	
	/**
	 * Takes the first unit in Vector order that is idle, initialized and not due for verification,
	 * and marks it under the same lock so two threads cannot get the same unit.
	 */
	private synchronized ConnectionUnit findAndMarkUsedConnectionUnit() {
		for (int i = 0; i < connectionUnits.size(); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);
			
			if (!connectionUnit.isInUse && connectionUnit.isInitialized && !connectionUnit.isPendingVerification()) {
				markUsedConnectionUnit(connectionUnit, false);
				return connectionUnit;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Reaper marks (usedByReaper true) leave nonReaperAcquiredTime alone but still raise useCount,
	 * reset acquiredTime and, with doStackTrace on, add their trace to StatManager.
	 */
	protected synchronized void markUsedConnectionUnit(ConnectionUnit connectionUnit, boolean usedByReaper) {

		connectionUnit.useCount++;
		long t = System.currentTimeMillis();
		connectionUnit.acquiredTime = t;
		if(!usedByReaper){
			connectionUnit.nonReaperAcquiredTime = t; // only track the last time a caller other than the reaper acquired the connection
		}

		if(doStackTrace){
			connectionUnit.stackTrace = ThreadUtil.getStackTrace();
			statManager.recordStackTrace(connectionUnit.stackTrace);
		}
		connectionUnit.isInUse = true;
		
	}

	/**
	 * Time since acquiredTime is added only if StatManager already holds a UsageInfo whose trace
	 * equals this unit's trace.
	 */
	private void writeConnectionUnitUseTime(ConnectionUnit connectionUnit){

		long useTime = System.currentTimeMillis() - connectionUnit.acquiredTime;
		this.statManager.recordUseTime(connectionUnit.stackTrace, useTime);

	}

	/**
	 * Picks every idle unit past verificationInterval and marks it in use for the reaper.
	 */
	private synchronized Vector getConnectionsPendingVerification() {
			
		Vector result = new Vector();
		for (int i = 0; i < connectionUnits.size(); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);

			if (!connectionUnit.isInUse && connectionUnit.isPendingVerification()) {
				markUsedConnectionUnit(connectionUnit, true);
				result.addElement(connectionUnit);
			}

		}
		return result;
		
	}
		
	/**
	 * Example: minConnections 2 and three long-idle units picks unit 0, then stops since one
	 * removal is the limit; with two units the test 2 - 0 > 2 fails and nothing is picked.
	 */
	private synchronized Vector getConnectionsPastMaxUnusedTime() { 

		int maxRemovals = 1;
		int connectionCount = connectionUnits.size();
			
		Vector result = new Vector();
		for (int i = 0; ( (i < connectionCount) && (((connectionCount - result.size())>minConnections) && result.size()<maxRemovals)); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);

			if (!connectionUnit.isInUse && connectionUnit.isPastMaxUnusedTime()) {
				markUsedConnectionUnit(connectionUnit, true);
				result.addElement(connectionUnit);
			}

		}
		return result;
		
	}

	/**
	 * Picks idle units whose useCount reached maxUsagesBeforeRenewal and marks them for the
	 * reaper.
	 */
	private synchronized Vector getConnectionsReachedMaxUsageCount() {
		
		Vector result = new Vector();
		for (int i = 0; i < connectionUnits.size(); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);

			if (!connectionUnit.isInUse && connectionUnit.isReachedMaximumUsageCount()) {
				markUsedConnectionUnit(connectionUnit, true);
				result.addElement(connectionUnit);
			}

		}
		return result;
		
	}

	/**
	 * Picks in-use units held past maxConnectionTime without marking them, since they are already
	 * in use.
	 */
	private synchronized Vector getConnectionsReachedMaxConnectionTime() {
	
		Vector result = new Vector();
		for (int i = 0; i < connectionUnits.size(); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);

			if (connectionUnit.isInUse && connectionUnit.isReachedMaximumConnectionTime()) {
				result.addElement(connectionUnit);
			}

		}
		return result;
		
	}
	
	/**
	 * Matches by reference, so only the exact Connection object handed out is found; returns null
	 * otherwise.
	 */
	protected synchronized ConnectionUnit getConnectionUnit(Connection conn) {
		for (int i = 0; i < connectionUnits.size(); i++) {
			ConnectionUnit connectionUnit = (ConnectionUnit) connectionUnits.elementAt(i);
			if (connectionUnit.connection == conn) {
				return connectionUnit;
			}
		}
		
		return null;
		
	}

	/**
	 * One entry per distinct stack trace; compareTo puts higher counters first, so
	 * Collections.sort lists the most frequent callers first, and non-UsageInfo objects compare as
	 * equal.
	 */
	public class UsageInfo implements Comparable {
		public String stackTrace;
		public int counter;
		public Vector useTimes = new Vector();

		public UsageInfo(String stackTrace) {
			this.stackTrace = stackTrace;
			this.counter = 1;
		}

		public int compareTo(Object o) {
			if (!(o instanceof UsageInfo)) {
				return 0;
			} else {
				UsageInfo usageInfo2 = (UsageInfo) o;
				if (this.counter > usageInfo2.counter) {
					return -1;
				} else if (this.counter < usageInfo2.counter) {
					return 1;
				} else {
					return 0;
				}
			}
		}

		// this also returns the number of recorded use times
		public String getAvgUseTime(){
			String avgUseTime = "N/A";
			int numOfUseTimes = this.useTimes.size();

			if(numOfUseTimes>0){
				long total = 0;
				for(int i=0; i<numOfUseTimes; i++){
					total += ((Long)this.useTimes.get(i)).longValue();
				}
				avgUseTime = "["+numOfUseTimes+"] "+String.valueOf(total/(1.0*numOfUseTimes))+" ms";


			}
			return avgUseTime;

			
		}
	}

		/**
		 * Inner class that reads poolName from the pool; its daemon thread does not keep the JVM
		 * alive, and after a one-second pause each cycle reads logInterval again, so the value
		 * open sets applies from then on.
		 */
		public class StatManager implements Runnable{
			public int logInterval = 60000; // report interval
			String logFileName = "DBConnectionStats.txt";
			long startTime;
			Vector usageInfos = new Vector(20,20);
			int connectionsGiven;
			int connectionsCreated;
			long totalTimeToCreateConnections;
			int connectionCountRecords;
			int connectionCountSum; // increment connectionUnits.size() every connectionCountRecords
			int connVerifications;
			int connReapsDueToVerification;
			int connReapsDueToUsageCount;
			int connReapsDueToDisuse;
			int connReapsDueToFailedReturn;

			public StatManager(){

				// Each pool writes its own file, named from poolName and the time of construction.
				String timeStr = SimpleDateFunctions.getFormattedDate("MM-dd-yy HH-mm-ss", "PST", System.currentTimeMillis());
				logFileName = "DBConnectionStats_" + poolName + "_" + timeStr + ".txt";
				log.debug("StatManagerStatManagerStatManager:"+logFileName);
				this.resetStats();
				Thread thread = new Thread(this, "StatManager");
				thread.setDaemon(true);
				thread.start();
			}
			
			public void run(){
				ThreadUtil.snore(1000);
				while(true){
					try{
						ThreadUtil.snore(this.logInterval);
						this.writeLog();
						this.resetStats();
					}
					catch(Throwable t){
						t.printStackTrace();
					}
				}
				
			}

			/**
			 * Starts a new reporting window: clears every counter and the usage entries and stamps
			 * startTime.
			 */
			private void resetStats(){
				this.startTime = System.currentTimeMillis();
				this.usageInfos.removeAllElements();
				this.connectionsGiven = 0;
				this.connectionsCreated = 0;
				this.totalTimeToCreateConnections = 0;
				this.connectionCountRecords = 0;
				this.connectionCountSum = 0; // increment connectionUnits.size() every connectionCountRecords
				this.connVerifications = 0;
				this.connReapsDueToVerification = 0;
				this.connReapsDueToUsageCount = 0;
				this.connReapsDueToDisuse = 0;
				this.connReapsDueToFailedReturn = 0;

			}

			/**
			 * Appends one report for the window that began at startTime; the averages use integer
			 * division, e.g. 450 ms over 4 creations prints 112.
			 */
			private void writeLog(){
				Collections.sort(usageInfos);
				try{
					FileOutputStream fos = new FileOutputStream(this.logFileName, true);
					PrintStream ps = new PrintStream(fos);
					String timeStr = SimpleDateFunctions.getFormattedDate("EEE, MMM dd, yyyy 'at' hh:mm:ss z", "PST", this.startTime);

					ps.println();
					ps.println("Connection report    : "+timeStr);
					ps.println("connectionsGiven     : "+this.connectionsGiven);
					ps.println("connectionsCreated   : "+this.connectionsCreated);
					// The zero checks skip averages rather than dividing by zero in a window with
					// no creations or reaper passes.
					if(this.connectionsCreated != 0){
						ps.println("average creation time: "+(this.totalTimeToCreateConnections/this.connectionsCreated));
					}
					if(this.connectionCountRecords != 0){
						ps.println("average connections  : "+(this.connectionCountSum/this.connectionCountRecords));
					}
					ps.println("connVerifications: "+connVerifications);
					ps.println("connReapsDueToVerification: "+connReapsDueToVerification);
					ps.println("connReapsDueToUsageCount: "+connReapsDueToUsageCount);
					ps.println("connReapsDueToDisuse: "+connReapsDueToDisuse);
					ps.println("connReapsDueToFailedReturn: "+connReapsDueToFailedReturn);
					ps.println("STACK TRACES:");

					for(int i=0; i<this.usageInfos.size(); i++){
						UsageInfo usageInfo = (UsageInfo)this.usageInfos.elementAt(i);
						ps.print(usageInfo.counter);
						String averageUseTime = usageInfo.getAvgUseTime();
						String trace = usageInfo.stackTrace;
						// The trace is cut after the line holding the last
						// "LorlelinConnectionPoolManager" frame. The +2 steps over the line break.
						int index = trace.lastIndexOf("LorlelinConnectionPoolManager");
						if(index != -1){
							index = trace.indexOf("\r", index);
							trace = trace.substring(index + 2, trace.length());
						}
						ps.println(" ("+averageUseTime+").  "+trace);
						
					}
					fos.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}

			}

			/**
			 * Linear search by trace text; a matching entry's counter goes up, otherwise a new
			 * entry starts at 1.
			 */
			public void recordStackTrace(String stackTrace){
				for(int i=0; i<this.usageInfos.size(); i++){
					UsageInfo usageInfo = (UsageInfo)this.usageInfos.elementAt(i);
					if(usageInfo.stackTrace.equals(stackTrace)){
						usageInfo.counter++;
						return;
					}

				}
				this.usageInfos.addElement(new UsageInfo(stackTrace));

			}

			/**
			 * Use times are only kept for traces already recorded; an unknown trace is dropped.
			 */
			public void recordUseTime(String stackTrace, long useTime){	

				for(int i=0; i<this.usageInfos.size(); i++){

					UsageInfo usageInfo = (UsageInfo)this.usageInfos.elementAt(i);
					if(usageInfo.stackTrace.equals(stackTrace)){
						usageInfo.useTimes.add(new Long(useTime));
						return;
					}
		
				}

			}

		}
	public void closeAllConnections() throws SQLException {
		
	}


	
	/* (non-Javadoc)
	 * @see lorlelin.db.connection.i#pauseReap()
	 */
	public void pauseReap() throws SQLException {
		
	}


	
	/* (non-Javadoc)
	 * @see lorlelin.db.connection.i#resumeReap()
	 */
	public void resumeReap() throws SQLException {
		
	}

}
