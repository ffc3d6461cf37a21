/*
 * Tracks which remote connections have learned this engine's local devices, and keeps a
 * per-connection list of the devices each remote side reports. Each entry in a shared vector pairs
 * a connection with a device and holds a name, a type, an on/off status and the last version the
 * connection confirmed. A pooled thread repeatedly calls run. Each pass drops connections that
 * have been off too long, adds connections newly seen in the group registry, and sends the local
 * device list to every connection whose confirmed version differs from the current one. Connection
 * updates and registry refreshes are queued on an object dispenser and come back through
 * getObject. init must be called after setLabClient and before anything that reads the vector.
 */
package lorlelin.service.internal.engine.discovery;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.GroupUserRegistry;
import lorlelin.communication.client.Instruction;
import lorlelin.service.b.Message;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.engine.RemoteServiceEncoder;
import lorlelin.util.CurrentTime;
import lorlelin.util.objectdispenser.ObjectDispenserListener;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.util.threadpool.ThreadTarget;
import lorlelin.service.internal.ServiceConstants;

public class RemoteDiscoveryEngine
	implements Runnable,
		   InstructionListener,
		   ObjectDispenserListener {
	
	/**
	 * One DiscoveryConnectionInfo entry per (connection, device) pair. All access goes through methods synchronized on
	 * this object.
	 */
	private Vector deviceConnectionInfo = null;
	/**
	 * Current discovery version; a connection counts as up to date only while all its entries hold
	 * this value.
	 */
	private long versionCounter = 0;
	/**
	 * Set by setLabClient; when it is null, the getters return defaults and the sending steps
	 * return early.
	 */
	private p labClient = null;
	private boolean running = false;
	/**
	 * Handle of the pooled thread that calls run; read and written only through the synchronized
	 * getTarget and setTarget.
	 */
	private ThreadTarget runTarget = null;
	/**
	 * Interval sequence that both schedules passes of run and throttles sending; it is built in
	 * init.
	 */
	private lorlelin.communication.oasis.client.transmission.IntervalSequence waittime = null;
	/**
	 * Queue of Long values handed back through getObject: a connection ID asks for that
	 * connection's devices to be rebuilt, and Long.MIN_VALUE asks for a registry refresh.
	 */
	private lorlelin.util.objectdispenser.ObjectDispenser distributeInfoAlert = null;
	
	private static final int MAX_CONNECTION_OFF_TIME_LIMIT = 3000000; // 50 min

	/**
	 * Passed to the DeviceManager lookups so that only remote devices of this engine are read or
	 * removed.
	 */
	private long remoteServiceEngineID = -1;
	
	/**
	 * Start of the uptime, in minutes, that run prints in its periodic status line.
	 */
	private long initialTime = System.currentTimeMillis();
	/**
	 * Number of run passes so far; every 50th pass prints a status line.
	 */
	private long requestCounter = 0;
    
	/**
	 * Remembers what sendDeviceInfo last built and when it last sent, so repeat sends can be
	 * skipped.
	 */
	private SendInfoTrack sendInfoTrack = new SendInfoTrack();    
	
	public RemoteDiscoveryEngine() {    	
    }
    
    // Implemented to get access to LabClient object and peerToPeerMode
    public void setLabClient(p client) {
	// Registering as an instruction listener here means this engine receives the client's
	// instruction callbacks from then on.
	this.labClient = client;
	this.labClient.addInstructionListener(this);
    }
    
    public boolean isPeerToPeerMode() {
	if ( this.labClient == null ) {
	    return false;
	}
	return this.labClient.isPeerToPeerMode();
    }
    
    @Override
	public boolean verifyInstruction(Instruction inst){
		// Returns false for every instruction.
		return false;    
    }
    
    @Override
	public boolean executeInstruction(Instruction inst){
    	System.out.println("No instructions should ever get here...");
    	return true; 
    }
    
    //IMPLEMENTED:  Connection Listener interface
    @Override
	public void communicationEvent(int requestID, int userID, int extra1, int extra2) {
	// Codes -13 and -12 mark the connection on and start a pass at once, -14 marks it off, and 1
	// marks every connection off. An off mark stamps the time that checkOfflineConnections later
	// measures against.
	if ( requestID == -13 ||
	     requestID == -12 ) {
	    // set the connection flag
	    this.setConnectionStatus( userID, true );
	    
	    // notify the discovery engine of the changes
	    this.runNow();
	
	} else if ( requestID == -14 )	{
	    // set the connection flag
	    this.setConnectionStatus( userID, false );
	} else if ( requestID == 1 ) {
	    
	    this.setAllConnectionStatus( false );
	    
	}   
	    
	    
    }

    private synchronized ThreadTarget getTarget() {
    	return this.runTarget;
    }
    
    private synchronized void setTarget(ThreadTarget target) {
    	this.runTarget = target;
    }
  
    /**
     * Run the discovery loop now. If the target was never created or has terminated, the interval
     * sequence is reset and a new target is scheduled on the pool with the first interval. If the
     * target is alive but idle, runNow wakes it. If it is already running, nothing is done. This
     * depends on waittime already existing, which init ensures.
     */
    public void runNow() {
    	ThreadTarget target = getTarget();
        if ( target != null ) { 
        	if ( target.isTerminated() ) {
        		this.waittime.resetIndex();
        		target = ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this, this.waittime.get() );
        		this.setTarget(target);
        	} else if ( !target.isRunning() ) {
        		target.runNow();
        	}
        } else {
        	this.waittime.resetIndex();
    		target = ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this, this.waittime.get() );
    		this.setTarget(target);
        }        
    }
    
    /**
     * The lab client values are returned directly, and -1 is used when no client is set.
     */
    public int getCanID() {
    	if ( this.labClient != null )
    		return this.labClient.canID;
    	else
    		return -1;
    }
    
    public GroupUserRegistry getGroupUsersRegistry() {
    	if ( this.labClient == null ) {
    		return null;
    	} else {
    		return this.labClient.groupUsersRegistry;
    	}
    }

    public int getUserID() {
    	if ( this.labClient != null )
    		return this.labClient.userID;
    	else
    		return -1;
    }
    
	/**
	 * The steps run in a set order. The dispenser and vector come first, because the methods
	 * called next depend on them. The version is then set to 1, so any entry whose version is 0
	 * counts as out of date. Next the running flag is set, because run returns at once while it is
	 * false. waittime is built before runNow, which reads it. Any failure is reported as a generic
	 * Exception, and the original cause is not passed on.
	 */
	public void init( long remoteServiceEngineID ) throws Exception {
		try {
			
			// store the remoteServiceEngineID
			this.remoteServiceEngineID = remoteServiceEngineID;
			
			this.distributeInfoAlert = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
	        this.distributeInfoAlert.addListener( this );
			
			// prepare the data structures 
			this.deviceConnectionInfo = new Vector(5,5);
			
			this.setNewVersion();
	    
            if ( !this.getIsRunning() ) {
                this.setIsRunning( true ); 
            }
            
            // wait times in ms between runs; -1 stops the engine
            this.waittime = new lorlelin.communication.oasis.client.transmission.IntervalSequence( new int[] {2500, 2501, 2502, 2503, 
            				4000, 4001, 4002, 4003,
            				8000, 8001, -1} );

            // Run the engine
            this.runNow();
            
		} catch (Exception ex) {
			System.out.println("Error in init of RemoteDiscoveryEngine");
			throw new Exception("Error in init of RemoteDiscoveryEngine");
		}
    }
	    
    public long getRemoteServiceEngineID() {
    		return this.remoteServiceEngineID;
    }

    
    /**
     * Records the version a remote connection acknowledged on all of its entries. Once it matches
     * getCurrentVersion, getConnectionIDsToUpdate no longer picks that connection.
     */
    public synchronized void receiveConfirmation( long connectionID, long version ) {
        
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
		DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
		if ( info.connectionID == connectionID ) {
			info.version = version;			
		}    
	}
	
    }
    
    
    /**
     * Only queues the ID, so the caller does not wait for the DeviceManager lookups. The work
     * happens later when the dispenser hands the ID back to getObject.
     */
    public void updateConnectionInfo( long connectionID ) {
    	this.distributeInfoAlert.addObject( new Long(connectionID) );
    }
    
    /**
     * Reads the remote devices the DeviceManager holds for this connection and rebuilds the
     * connection's entries from them. When there are none, it passes the one-element marker array
     * {-9223372036854775807L} (Long.MIN_VALUE + 1) in place of real IDs, so the connection keeps a
     * NONE entry. Either way it then queues a registry refresh.
     */
    private void processUpdateConnection( long connectionID ) {
    	
    	lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();
	    	
	    long[] currentDeviceIDs = deviceManager.getRemoteDeviceIDs( connectionID, this.remoteServiceEngineID );
	    long[] currentDeviceTypeIDs = null;
	    String[] currentDeviceNames = null;
	    if ( currentDeviceIDs == null ) {
	    	// connection info is present, but no devices for it
	    	this.performUpdateConnection( connectionID, (new long[] { -9223372036854775807L } ), currentDeviceTypeIDs, currentDeviceNames );
	    } else {	    
	    	// get deviceTypeIDs & Names
	    	currentDeviceTypeIDs = deviceManager.getDeviceTypeIDs( currentDeviceIDs );
	    	currentDeviceNames = deviceManager.getDeviceNames( currentDeviceIDs );
	    	// update the connection info
	    	this.performUpdateConnection( connectionID, currentDeviceIDs, currentDeviceTypeIDs, currentDeviceNames );	    	
	    }
		
		// distribute the info collected above
		this.distributeRemoteDeviceConnectionInfo();
		
	    
    }
    
    
    /**
     * Brings the connection's entries in line with currentDeviceIDs. Entries of other connections
     * are left alone. The array must have at least one element, because element 0 is checked for
     * the null-device marker. For real devices, the type and name arrays must line up with the IDs
     * by index.
     */
    private synchronized void performUpdateConnection( long connectionID, 
		    				long[] currentDeviceIDs, 
		    				long[] currentDeviceTypeIDs,
		    				String[] currentDeviceNames ) {
	// perform the following tasks:
	// - delete info for removed devices
	// - add any new devices
	// - update the names & deviceTypeIDs of existing devices
	
	// first delete the devices that no longer exist
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
    	// An entry is removed only if it belongs to this connection and its device is missing from
    	// the current list; entries of other connections keep isRemove false.
    	boolean isRemove = true;
    	DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
    
    	if ( info.connectionID == connectionID ) {
    		for ( int j = 0; j < currentDeviceIDs.length; j++ ) {
    			if ( info.deviceID == currentDeviceIDs[j] ) {
    				isRemove = false;
    				break;
    			}
        	}    			
    	} else {
    		isRemove = false;
    	}    
    	
    	if ( isRemove ) {
    		this.deviceConnectionInfo.removeElementAt( i );
    		// Stepping back after removeElementAt makes the element that slid into slot i get
    		// checked too. With entries [A, B] and A removed, B moves to index 0 and is still
    		// visited.
    		i--;
    	}
	
    }

    // second, add the new devices
    if ( currentDeviceIDs[0] == -9223372036854775807L ) {
    	// if connection has null device.
    	this.addRemoteDeviceConnectionInfo( connectionID, -9223372036854775807L );
    	// addRemoteDeviceConnectionInfo does not add a duplicate of an existing pair, so this
    	// lookup finds either the new entry or the existing one. Both are then overwritten and
    	// marked connected.
    	DiscoveryConnectionInfo info = this.getRemoteDeviceConnectionInfo( connectionID, -9223372036854775807L );
    	info.deviceName = "NONE";
    	info.deviceTypeID = -9223372036854775807L;
    	info.connectionStatus = true;
    } else {  // regular operation.
	    // Updates the name and type of devices already known, in addition to filling in the new
	    // ones.
	    for ( int i = 0; i < currentDeviceIDs.length; i++ ) {
	    	this.addRemoteDeviceConnectionInfo( connectionID, currentDeviceIDs[i] );
	    	DiscoveryConnectionInfo info = this.getRemoteDeviceConnectionInfo( connectionID, currentDeviceIDs[i] );
	    	info.deviceName = currentDeviceNames[i];
	    	info.deviceTypeID = currentDeviceTypeIDs[i];
	    	info.connectionStatus = true;
	    }
    }
	    
    }
    
    
    /**
     * Setting version 0 makes every entry of the connection differ from the current version, which
     * is always at least 1 after init. The next pass therefore resends the device info. runNow is
     * called only when some entry matched.
     */
    public synchronized void resetVersionRemoteDeviceConnectionInfo( long connectionID ) {
    	
    	boolean isReset = false;
   
    		for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
    			DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
           
    			if ( info.connectionID == connectionID ) {
    				info.version = 0L;
    				isReset = true;
    			}    			
    		}
    
    		if ( isReset ) {
    			// run the main thread to notify the server
    			this.runNow();
    		}
    
    	}
    
    
    /**
     * Removing an entry shifts the vector, so each pass removes only the first match and then
     * starts the scan again. The loop ends after a full pass that finds no match.
     */
    private synchronized void removeRemoteDeviceConnectionInfo( long connectionID ) {
        
	boolean isKeepGoing = true;
	
	while ( isKeepGoing ) {
	    isKeepGoing = false;
	    
	    for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
		DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
		
		if ( info.connectionID == connectionID ) {
		    isKeepGoing = true;
		    this.deviceConnectionInfo.removeElementAt( i );
		    break;
		}    
	    }    
	}
	
    }
    
    
    private synchronized boolean isConnectionIDExist( long connectionID ) {
        
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
	    if ( info.connectionID == connectionID ) {
		return true;
	    }    
	}
	
	return false;
    }
    
    
    /**
     * Adds an entry only when the (connection, device) pair is not present yet, so calling it
     * again is harmless. canID is copied from the lab client, which must be set by then.
     */
    private synchronized void addRemoteDeviceConnectionInfo( long connectionID, 
							     long deviceID ) {
        
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
	    if ( info.deviceID == deviceID && 
		 info.connectionID == connectionID ) {
		return;
	    }    
	}
	
	DiscoveryConnectionInfo info = new DiscoveryConnectionInfo();
	info.deviceID = deviceID;
	info.connectionID = connectionID;
	info.canID = this.labClient.canID;
	
	this.deviceConnectionInfo.addElement( info );	
	
    }
    
    
    /**
     * Returns copies of the entries as public RemoteDeviceConnectionInfo objects. It skips both
     * the undefined-device marker Long.MIN_VALUE and the null-device marker Long.MIN_VALUE + 1.
     * When nothing is left, or the vector is missing or empty, it returns null rather than an
     * empty array. The connection ID is narrowed to int in the copy.
     */
    public synchronized lorlelin.service.device.RemoteDeviceConnectionInfo[] getRemoteDeviceConnectionInfo() {
    	
    	if ( this.deviceConnectionInfo == null ) return null;
    	if ( this.deviceConnectionInfo.size() <= 0 ) return null;
    	
    	DiscoveryConnectionInfo currentInfo = null;
    	lorlelin.service.device.RemoteDeviceConnectionInfo newInfo = null;
    	Vector result = new Vector(5, 5);
    
    	for (int i = 0; i < this.deviceConnectionInfo.size(); i++) {
    		currentInfo = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt(i);
    		
    		if ((currentInfo.deviceID == Long.MIN_VALUE) || 
    			(currentInfo.deviceID == -9223372036854775807L)) {
    			continue;
    		}
    		newInfo = new lorlelin.service.device.RemoteDeviceConnectionInfo();
	   
    		newInfo.deviceID = currentInfo.deviceID;
    		newInfo.deviceTypeID = currentInfo.deviceTypeID;
    		newInfo.deviceName = currentInfo.deviceName;
    		newInfo.connectionStatus = currentInfo.connectionStatus;
    		newInfo.connectionID = (int)currentInfo.connectionID;
    		newInfo.canID = currentInfo.canID;
	
    		result.addElement(newInfo);    	    	
    	}

    	if (result.size() > 0) {
    		lorlelin.service.device.RemoteDeviceConnectionInfo[] infos = new lorlelin.service.device.RemoteDeviceConnectionInfo[result.size()];
    		for (int i = 0; i < infos.length; i++) {
    			infos[i] = (lorlelin.service.device.RemoteDeviceConnectionInfo) result.elementAt(i);
    		}
    		return infos;
    	} else 
    			return null;    	
    }
        
    
    /**
     * True if any entry for this device, on any connection, is marked connected; an unknown device
     * gives false.
     */
    public synchronized boolean isConnectionOKforDevice( long remoteDeviceID ) {
		for (int i = 0; i < this.deviceConnectionInfo.size(); i++) {
			DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt(i);
			
			if (info.deviceID == remoteDeviceID && info.connectionStatus) {
	    			return true;
			}    
		}
		
		return false;
    }
    
    
	/**
	 * Returns the live entry, not a copy, so callers inside this class change it in place; null if
	 * the pair is absent.
	 */
	private synchronized DiscoveryConnectionInfo getRemoteDeviceConnectionInfo( long connectionID, 
																long deviceID ) {
	
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
	    if ( info.connectionID == connectionID && 
		 info.deviceID == deviceID ) {
		return info;
	    }    
	}
	
	return null;
	
    }
    
    
    /**
     * Bumping the version makes every connection look out of date on the next pass, so all of them
     * get the device info again. On reaching the limit it wraps to 1 rather than 0, so the counter
     * never equals 0, the value resetVersionRemoteDeviceConnectionInfo writes.
     */
    public synchronized void setNewVersion() {
        
    	this.versionCounter++;
    	
    	if ( this.versionCounter > 9223372036853775807L ) 
    		this.versionCounter = 1L;
    	
    }
    
    
    private synchronized long getCurrentVersion() {
    	return this.versionCounter;
    }
    
    /**
     * Clearing the flag first makes any pass already scheduled return at its first check. The
     * thread target and the dispenser are then stopped if they exist.
     */
    public void terminate() {
		this.setIsRunning( false );
		ThreadTarget target = getTarget();
		if ( target != null ) target.terminate();
		if ( this.distributeInfoAlert != null ) this.distributeInfoAlert.terminate();
    }
    
    private boolean getIsRunning() {
    	return this.running;
    }
    
    private void setIsRunning( boolean status ) {
    	this.running = status;
    }
    
    
    /**
     * Column 0 of each group user row is used as the connection ID. A connection not yet in the
     * vector is added with device Long.MIN_VALUE, which getUndefinedConnectionInfo later reports
     * as undefined. Errors are printed and swallowed, so one bad registry read does not end the
     * pass.
     */
    private void checkRegistryForNewConnectionIDs() {
    	try {
    	
    	if ( this.labClient == null ) return;
    	
    	int count = labClient.groupUsersRegistry.getGroupUsersCount();
    	int[][] groupUsers = labClient.groupUsersRegistry.getGroupUsers();
	    	
    	for ( int i = 0; i < count; i++ ) {
    		if ( !this.isConnectionIDExist( groupUsers[i][0] ) ) {
    		    // register the new connection with an undefined device
    		    this.addRemoteDeviceConnectionInfo( groupUsers[i][0], Long.MIN_VALUE );
    		}
    	}
    	
    	} catch( Exception ex ) {
    		System.out.println("Error in checkRegistryForNewConnectionIDs (RemoteDiscoveryEngine): " + ex );
    	}
    }
    
    
    /**
     * Goes over the group users in registry order and adds a connection ID once, thanks to the
     * break, when any of its entries carries a version other than currentVersion. Connections
     * found only in the vector, not in the registry, are never returned. The result is null when
     * the registry is empty, when nothing matches, or when an error occurs.
     */
    private synchronized long[] getConnectionIDsToUpdate( long currentVersion ) {
    	
    	try {
    	
    	if ( this.labClient == null ) return null;

    	int count = labClient.groupUsersRegistry.getGroupUsersCount();
    	int[][] groupUsers = labClient.groupUsersRegistry.getGroupUsers();
    	
    	if ( count == 0 ) return null;
    	
    	lorlelin.util.b.LongVector result = new lorlelin.util.b.LongVector( 5, 5 );
    	
    	for (int i = 0; i < count; i++) {
    	    for (int j = 0; j < this.deviceConnectionInfo.size(); j++) {
    	    	DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt(j);    		
    	    	if ( info.connectionID == groupUsers[i][0] ) {
    	    		if ( info.version != currentVersion ) {
    	    			result.addElement( new Long( info.connectionID ) );
    	    			break;
    	    		}
    	    	}
    	    }
    	}
    	
    	if ( result.size() == 0 ) {
    		return null;
    	} else {
    		return result.getArray();    		
    	}
    
    	} catch ( Exception ex ) {
    		System.out.println("Error in getConnectionIDsToUpdate (RemoteDiscoveryEngine): " + ex );
    	}
    	
    	return null;
    }
    
    
    
    /**
     * Returns the subset of connectionIDs that still have an undefined-device entry (deviceID
     * Long.MIN_VALUE), each listed once. The result is null when there are none or when an error
     * occurs.
     */
    private synchronized long[] getUndefinedConnectionInfo( long[] connectionIDs ) {
        	
    	try {
        	
    	lorlelin.util.b.LongVector result = new lorlelin.util.b.LongVector( 5, 5 );
    
    	for (int i = 0; i < connectionIDs.length; i++) {
    	    for (int j = 0; j < this.deviceConnectionInfo.size(); j++) {
    	    	DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt(j);    		
    	    	if ( info.connectionID == connectionIDs[i] ) {
    	    		if ( info.deviceID == Long.MIN_VALUE ) {
    	    			result.addElement( new Long( info.connectionID ) );
    	    			break;
    	    		}
    	    	}
    	    }
    	}
	    
    	if ( result.size() == 0 ) {
    		return null;
    	} else {
    		return result.getArray();    		
    	}
    
    	} catch ( Exception ex ) {
    		System.out.println("Error in getUndefinedConnectionInfo (RemoteDiscoveryEngine): " + ex );
    		
    	}
    	
    	return null;
    	}
    
    
    /**
     * Sends the local device list to all the given connections in one packet. When there are no
     * local devices, a single NONE device with the Long.MIN_VALUE + 1 marker goes in its place.
     */
    private void sendDeviceInfo( long[] connectionIDs,
				 long version ) {

	try {

	    if ( this.labClient == null ) {
		return;
	    }
	    
	    // get Device information
	    lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();
	    long[] deviceIDs = deviceManager.getDeviceIDs();
	    long[] deviceTypeIDs = null;
	    String[] deviceNames = null;
	    
	    if ( deviceIDs == null ) {
	    	// If there are no localDevices present - prepare a NULL Device.
	    	deviceIDs = new long[] { -9223372036854775807L };
	    	deviceTypeIDs = new long[] { -9223372036854775807L };
	    	deviceNames = new String[] { "NONE" };
	    } else {
		    deviceTypeIDs = deviceManager.getDeviceTypeIDs( deviceIDs );
		    deviceNames = deviceManager.getDeviceNames( deviceIDs );
	    }
	    
	    // Get the undefined connection info
	    long[] undefinedConnectionInfo = this.getUndefinedConnectionInfo( connectionIDs );
	    
	    // If there are no undefined connections, send a dummy array
	    if ( undefinedConnectionInfo == null ) {
	    	// A one-element marker array also goes in place of an empty undefined list, so the
	    	// message always carries this parameter.
	    	undefinedConnectionInfo = new long[] { -9223372036854775807L };
	    }
	    
	    // set the CompareResult so that it determines if the sequence changes
	    // or not on remote engine. if no changes, increase the sequence for 
	    // quicker server sending.
	    this.sendInfoTrack.setSent( false );
   	    // The comparison runs against the previous info before setInfo overwrites it. run then
   	    // uses the result, together with isSent, to choose between resetting and advancing the
   	    // interval sequence.
   	    this.sendInfoTrack.setCompareResult( this.sendInfoTrack.compareInfo( connectionIDs, version, undefinedConnectionInfo ) );
    	this.sendInfoTrack.setInfo( connectionIDs, version, undefinedConnectionInfo );
    	
    	
    	// If the current wait time is > 0 and the last sending was less than
    	// (wait time - 88) ms ago, return (prevents resending of the same info)
    	int wTime = this.waittime.get();
    	// This throttle is skipped while the interval is -1 or 0. For example, with wTime 2500 and
    	// the last send 2000 ms ago, 2000 < 2412, so the method returns with isSent false. After
    	// 2412 ms or more, it sends.
    	if (wTime > 0) {
    		if ( (CurrentTime.get() - this.sendInfoTrack.getLastSentTime()) < (wTime - 88) ) {    			
    			return;
    		}
    	}    
    	
    	// store the info of the message being sent
        this.sendInfoTrack.setLastSentTime( CurrentTime.get() );
        this.sendInfoTrack.setSent( true );
        
    	// prepare the data packet & send
	    Message message = lorlelin.service.b.MessageFactory.createInputMessage( ServiceConstants.MESSAGE_ID_INPUT_DISCOVERY_DEVICE_INFO );
	    // The parameter order is version, sender user ID, device IDs, type IDs, names, then
	    // undefined connections. The receiving side gets them in that order.
	    message.addParameterLong( version );
	    message.addParameterLong( this.labClient.userID );
	    
	    message.addParameterLongArray( deviceIDs );
	    message.addParameterLongArray( deviceTypeIDs );
	    message.addParameterStringArray( deviceNames );
	    
	    // add undefined connection info
	    message.addParameterLongArray( undefinedConnectionInfo );
	    
	    // encapsulate the message
	    DataPacket packet = RemoteServiceEncoder.encode( this.labClient.userID, 
	    		connectionIDs, 
	    		new long[]{ -1003L }, 
	    		-1003L,
	    	    ServiceConstants.SERVICE_ID_DISCOVERY_DEVICE_INFO, 
	    	    (InternalMessage) message,
	    	    deviceManager.getRemoteServiceEngine().getNextSequenceNumber(),
	    	    false, -1, -1,
	    	    Long.MIN_VALUE, 
	    	    Long.MIN_VALUE );
		
	    // send the DataPacket
	    this.labClient.sendDataPacket( packet );
	    
		} catch ( Exception ex ) {
			System.out.println("Error in sendDeviceInfo (RemoteDiscoveryEngine): " + ex );			
		}
    }
    
    
    /**
     * Updates every entry of the connection. Switching off also stamps the time used by
     * checkOfflineConnections. A registry refresh is queued only when some entry matched.
     */
    public synchronized void setConnectionStatus( long connectionID, boolean status ) {
        
	boolean isChange = false;
	
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
	    if ( info.connectionID == connectionID ) {
		isChange = true;
		info.connectionStatus = status;
		
		if ( !status ) {
		    info.connectionOFFTimeStamp = System.currentTimeMillis();
		}
	    }    
	}
	
	if ( isChange ) {
	    this.distributeRemoteDeviceConnectionInfo();
	}

    }
    
    
    /**
     * Unlike setConnectionStatus, this always queues a refresh, even when the vector is empty.
     */
    public synchronized void setAllConnectionStatus( boolean status ) {
	
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    info.connectionStatus = status;
		
	    if ( !status ) {
	    	info.connectionOFFTimeStamp = System.currentTimeMillis();
	    }
	}
	
	this.distributeRemoteDeviceConnectionInfo();
    }
    
    
    
    /**
     * Collects the connection ID of each entry that has been off for more than 3,000,000 ms. For
     * example, an entry switched off at time T is picked up once a pass runs after T + 3,000,000.
     * A connection with several off entries appears once per entry. The result is null when none
     * qualify.
     */
    private synchronized lorlelin.util.b.LongVector checkOfflineConnections() {
	
	lorlelin.util.b.LongVector connectionsToRemove = null;
	
	for ( int i = 0; i < this.deviceConnectionInfo.size(); i++ ) {
	    DiscoveryConnectionInfo info = (DiscoveryConnectionInfo) this.deviceConnectionInfo.elementAt( i );
	    
	    // first check if the connection is "OFF" ...
	    if ( !info.connectionStatus ) {
		
			// if the connection is off, check that "OFF" time exceeds
			// the global time limit
			if ( System.currentTimeMillis() - info.connectionOFFTimeStamp > 
			     MAX_CONNECTION_OFF_TIME_LIMIT ) {
				    if ( connectionsToRemove == null ) {
				    	connectionsToRemove = new lorlelin.util.b.LongVector();
				    }
	    
				    connectionsToRemove.addElement( new Long(info.connectionID) );			
			}    
	    }
	}
	
	return connectionsToRemove;
    }
    
    
    /**
     * For each listed ID, drops its entries here and removes its remote devices from the
     * DeviceManager. A repeated ID finds nothing left in the vector the second time. A refresh is
     * queued only if the DeviceManager still had devices for some connection.
     */
    private void processConnectionRemoval( lorlelin.util.b.LongVector connectionsToRemove ) {
	
	if ( connectionsToRemove == null ) return;
	
	long[] remoteDeviceIDToRemove = null;
	lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();
	boolean isChange = false;
	
	for ( int i = 0; i < connectionsToRemove.size(); i++ ) {
	    this.removeRemoteDeviceConnectionInfo( connectionsToRemove.getLong(i) );
	    
	    remoteDeviceIDToRemove = deviceManager.getRemoteDeviceIDs( connectionsToRemove.getLong(i), this.remoteServiceEngineID );
	    
	    if ( remoteDeviceIDToRemove != null ) {
		for ( int j = 0; j < remoteDeviceIDToRemove.length; j++ )	{
		    deviceManager.removeRemoteDeviceID( remoteDeviceIDToRemove[j], 
							connectionsToRemove.getLong(i), this.remoteServiceEngineID );
		    
		    isChange = true;
		}
	    }    
	    System.out.println("   #####====> Remove offline connection info: " +  connectionsToRemove.getLong(i) );
	}
	
	if ( isChange ) {
	    this.distributeRemoteDeviceConnectionInfo();
	}
	
    }
    
    
    /**
     * Long.MIN_VALUE cannot be mistaken for a connection ID here, because connection IDs come from
     * int registry values.
     */
    private void distributeRemoteDeviceConnectionInfo() {
		// Queues a refresh of the remote device connection info in the device
		// registry. No connection ID is passed; Long.MIN_VALUE marks the refresh.
		this.distributeInfoAlert.addObject( new Long( Long.MIN_VALUE ) );
    }
    
    
    @Override
	public void getObject(Object object) {
    	long connectionID = ((Long) object).longValue();
    	
    	if ( connectionID == Long.MIN_VALUE ) {
    		// received a request to refresh info
    		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().refreshRemoteDeviceConnectionInfo();
    	} else {
    		this.processUpdateConnection( connectionID );
    	}
	}


    /**
     * Synchronized so that each pass gets its own counter value even when run overlaps itself.
     */
    private synchronized long increaseCounter() {
    	this.requestCounter++;
    	return this.requestCounter;
    }

    @Override
	public void run() {
    	
    	if ( !this.getIsRunning() ) return;
    	
    	long counter = this.increaseCounter();
    	
    	long[] connectionIDsToUpdate = null;
    	long currentVersion = 0L;
    	
    	try {
    				    		
    		// Prints a status line on every 50th pass, for example on passes 50 and 100.
    		if ( counter % 50 == 0 ) {
    			
    			if ( this.labClient != null ) {
    				System.out.println("R.D.E = = 11: U:" + this.labClient.userID + " C:" + this.labClient.canID + ", RT:" + (( System.currentTimeMillis() - this.initialTime ) / 60000) + " min, cnt: " + counter + " rDevIDCnt: " + this.getRemoteDeviceIDCount() + ", svr:" + this.labClient.getServerName() + ", pt:" + this.labClient.getServerPort() );	    				
    			} else {
    				System.out.println("R.D.E = = 12: NULL LabClient, RT:" + (( System.currentTimeMillis() - this.initialTime ) / 60000) + " min, c: " + counter + " rDevIDCnt: " + this.getRemoteDeviceIDCount() + ", svr: NULL LabClient" );    				
    			}
    			
    		}
    		
    		// check if any connections should be removed from
    		// the device list and remove them if they have been
    		// "OFF" for more than allowed threshold
    		this.processConnectionRemoval( this.checkOfflineConnections() );
    		
    		// check if new isConnection ID exists - if not add a new one
    		this.checkRegistryForNewConnectionIDs();
    		
    		// getConnectionIDsToUpdate(version)
    		currentVersion = this.getCurrentVersion();    		
    		connectionIDsToUpdate = this.getConnectionIDsToUpdate( currentVersion );
    		
    		if ( connectionIDsToUpdate != null ) {
    			// send the device info for the connections to update
    			this.sendDeviceInfo( connectionIDsToUpdate, currentVersion );
			    // When compareInfo returned false, the sequence goes back to its first interval.
			    // When it returned true and a packet actually went out, the sequence advances.
			    // When it returned true but the throttle skipped the send, the interval stays the
			    // same.
			    if ( !this.sendInfoTrack.isCompareResult() ) {
			    	this.waittime.resetIndex();
			    } else if ( this.sendInfoTrack.isSent() ) {
			    	this.waittime.next();
			    }

    		} else {
    			// Nothing to send, so the sequence moves on toward longer waits and eventually -1.
    			this.waittime.next();
    		}
				
		} catch( Exception ex ) {
			System.out.println("Error int RemoteDiscoveryEngine Run: " + ex );
			ex.printStackTrace();
		}

	ThreadTarget t = this.getTarget();
	
	// A -1 interval stops the thread target, and only runNow starts a new one. Any other value
	// becomes the delay before the next pass.
	if ( this.waittime.get() == -1 ) {
		if ( t != null ) {
			t.terminate();
		}
		
		if ( this.labClient != null ) {
			System.out.println("R.D.E = = 70: w:" + this.waittime.get() + ", c: " + counter + " * * * (T), rDevIDCnt: " + this.getRemoteDeviceIDCount() + ", svr: " +  this.labClient.getServerName() + ", pt: " + this.labClient.getServerPort() );	    				
		} else {
			System.out.println("R.D.E = = 70: w:" + this.waittime.get() + ", c: " + counter + " * * * (T), rDevIDCnt: " + this.getRemoteDeviceIDCount() + ", svr: NULL LabClient" );    				
		}
	} else {
		if ( t != null ) {
			t.setInterval( this.waittime.get() );
		}		
	}
		
    }
    
    /**
     * Returns a string for the status lines; ZERO stands in for an empty result.
     */
    private String getRemoteDeviceIDCount() {
    	long[] remoteDeviceIDs = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getRemoteDeviceIDs();
    	return remoteDeviceIDs == null ? "ZERO" : "" + remoteDeviceIDs.length;
    }

}
