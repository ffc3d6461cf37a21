/*
 * Keeps the client's in-memory tables of devices, nodes, users, grants, grant permissions, notes
 * and groups filled from server messages, and guards them with a polling reader/writer gate. Two
 * shared instances, one for node data and one for user data, are created on first use through
 * static getters, and getCopy builds an independent instance by replaying the last data message.
 * processNodeMessage and processUserMessage take the write gate, mark rows old, let each table
 * parse its section of the message with a shared cursor, drop rows still marked old, release the
 * gate and notify listeners.
 */
package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.webTop.client.PropertyInterfaceHolder;

public class TableSetManager {
	/**
	 * In milliseconds: 60000 ms is one minute, the wait both message processors pass to
	 * beginWriting.
	 */
	public static final int TIMOUT_FOR_TABLE_SET_WRITING = 60000;

	public static TableSetManager userTableSetManager = null;
	
	/**
	 * Shared by every instance and -1 until set; getRootUserData and getIsUserDataRoot compare row
	 * IDs against it.
	 */
	public static int rootUserItemID = -1;
	
	public static int getRootUserItemID(){
		return rootUserItemID;
	}
	
	public static void setRootUserItemID(int aRootUserItemID){
		rootUserItemID = aRootUserItemID;
	}
	
	public static int rootNodeID = -1;
	
	/**
	 * Always reads from the shared node set, which getNodeTableSetManager creates if needed.
	 */
	public static NodeData getRootNodeData(){
		return getNodeTableSetManager().getNodeManager().findNode(rootNodeID);
	}

	public static UserData getRootUserData(){
		return getUserTableSetManager().getUserManager().findUser(rootUserItemID);
	}

	public static NodeData getRootNodeData(TableSetManager nodeTableSet){
		return nodeTableSet.getNodeManager().findNode(rootNodeID);
	}

	public static UserData getRootUserData(TableSetManager userTableSet){
		return userTableSet.getUserManager().findUser(rootUserItemID);
	}
	
	public static int getRootNodeID(){
		return rootNodeID;
	}

	public static void setRootNodeID(int rootNodeID){
		TableSetManager.rootNodeID = rootNodeID;
	}

	/**
	 * Rebuilds a separate set from the user set's last message, so the copy's tables can change
	 * without touching the shared set; null when the shared set has processed no message yet.
	 */
	public static TableSetManager getNewGuiTableSetManager(){
		TableSetManager utsm = getUserTableSetManager();
		if(utsm != null){
			return utsm.getCopy();
		}
		return null;
	}
	
	public static TableSetManager getTransactionalNodeTableSetManager(){
		TableSetManager utsm = getNodeTableSetManager();
		if(utsm != null){
			return utsm.getCopy();
		}
		return null;
	}

	/**
	 * Created on the first getClientTransaction call and reused for this instance after that.
	 */
	private lorlelin.webTop.client.Transaction clientTransaction = null;
	
	public lorlelin.webTop.client.Transaction getClientTransaction(){
		if(clientTransaction == null){
			clientTransaction = new lorlelin.webTop.client.Transaction();
		}
		return clientTransaction;
	}
	
	
	public static boolean getIsUserDataRoot(UserData userData){
		return userData.instanceID == rootUserItemID;
	}

	public static boolean getIsNodeDataRoot(NodeData nodeData){
		return nodeData.instanceID == rootNodeID;
	}
	
	
	public NodeData getLocalNodeData(){
		// -1 is passed as the fallback argument to the property lookup, and the long result is
		// narrowed to int before the table lookup.
		int nodeID = (int) PropertyInterfaceHolder.getPropertyInterface().getNodeID(-1);
		return nodeManager.findNode(nodeID);
	}
	
	/**
	 * The version comes from the root row of whichever message kind was processed last: the root
	 * node after a node message, the root user after a user message; -1 if no message yet or the
	 * root row is missing.
	 */
	public int getVersionNumber(){
		if(lastMessageType == MESSAGE_TYPE_NODE){
			NodeData nodeData = nodeManager.findNode(getRootNodeID());
			if(nodeData == null){
				return -1;
			}
			return nodeData.getVersionNumber();
		}else if(lastMessageType == MESSAGE_TYPE_USER){
			UserData userData = userManager.findUser(getRootUserItemID());
			if(userData == null){
				return -1;
			}
			return userData.getVersionNumber();
		}
		return -1;
	}
	
	/**
	 * synchronized so two threads racing on the first call both receive the same instance.
	 */
	public static synchronized TableSetManager getNodeTableSetManager(){
		if(nodeTableSetManager == null){
			nodeTableSetManager = new TableSetManager();
		} 
		return nodeTableSetManager;
	}
	
	public static synchronized TableSetManager getUserTableSetManager(){
		if(userTableSetManager == null){
			userTableSetManager = new TableSetManager();
		} 
		return userTableSetManager;
	}

	public static TableSetManager nodeTableSetManager = null;

	/**
	 * Both fields are changed under this instance's monitor in startReadingIfAvailable,
	 * startWritingIfAvailable and endReading.
	 */
	boolean isWriteInProgress = false;
	int activeReaderCount = 0;

	
	public boolean beginReading(){
		return beginReading(-1);
	}
	
	/**
	 * Polls every 50 ms. A timeout of zero or less waits without limit; with timeout 1000 and a
	 * writer holding the gate, it returns false after about one second without counting a reader.
	 */
	public boolean beginReading(int timeout){
		long startTime = System.currentTimeMillis();
		while(!startReadingIfAvailable()) {
			if(timeout > 0 && System.currentTimeMillis() - startTime > timeout){
				System.out.println("ERROR: timout while waiting to read (busy too long while writing).");
				return false;
			}
			lorlelin.util.ThreadUtil.snore(50);
		}
		return true;
	}
	
	/**
	 * Each successful beginReading needs exactly one call here; when the last reader leaves, the
	 * recorded stack traces are cleared.
	 */
	public synchronized boolean endReading(){
		activeReaderCount--;
		if(activeReaderCount == 0){
			activeReaderThreadTraces.removeAllElements();
		}
		return true;
	}
	
	public boolean beginWriting(){
		return beginWriting(-1);
	}

	/**
	 * Same polling as beginReading; on timeout it prints the stack traces of readers that entered
	 * since the reader count last reached zero, showing who holds the gate.
	 */
	public boolean beginWriting(int timeout){
		long startTime = System.currentTimeMillis();
		while(!startWritingIfAvailable()) {
			if(timeout > 0 && System.currentTimeMillis() - startTime > timeout){
				System.out.println("ERROR: timout for waiting to write (busy too long while reading).");
				System.out.println("Recent readers stack traces: ");
				for(int i = 0; i < activeReaderThreadTraces.size(); i++){
					String stackTrace = (String) activeReaderThreadTraces.elementAt(i);
					System.out.println(stackTrace);
				}
				return false;
			}
			lorlelin.util.ThreadUtil.snore(50);
		}
		return true;
	}
	
	/**
	 * Clears the flag that blocks both readers and writers; processNodeMessage also calls it on
	 * its protocol-mismatch return, after the gate was already taken.
	 */
	public boolean endWriting(){
		isWriteInProgress = false;
		return true;
	}

	/**
	 * One stack-trace string per reader since the count last reached zero; used only for the
	 * timeout report in beginWriting.
	 */
	lorlelin.util.b.StringVector activeReaderThreadTraces = new lorlelin.util.b.StringVector(10, 10);
	
	/**
	 * A writer needs no other writer and zero readers; check and set happen under one lock, so two
	 * writers cannot both succeed.
	 */
	private synchronized boolean startWritingIfAvailable(){
		if(isWriteInProgress){
			return false;
		}
		if(activeReaderCount > 0){
			return false;
		}
		isWriteInProgress = true;
		return true;
	}

	/**
	 * Readers wait only for a writer, so any number may read at once.
	 */
	private synchronized boolean startReadingIfAvailable(){
		if(isWriteInProgress){
			return false;
		}
		activeReaderCount++;
		activeReaderThreadTraces.add(lorlelin.util.ThreadUtil.getStackTrace());
		return true;
	}

	protected int currentVersionNumber = -1;
	/**
	 * Kept together with lastMessageType so getCopy knows both what to replay and which parser to
	 * use.
	 */
	protected lorlelin.service.b.Message lastDataMessage = null;
	protected long lastDataTimestamp;
	protected static final int MESSAGE_TYPE_NONE = -1;
	protected static final int MESSAGE_TYPE_USER = 0;
	protected static final int MESSAGE_TYPE_NODE = 1;
	protected int lastMessageType = MESSAGE_TYPE_NONE;  //see MESSAGE_TYPE_??? values above
	
	/**
	 * Each table receives a back-reference to this set in the constructor.
	 */
	DeviceManager deviceManager = new DeviceManager();
	NodeTable   nodeManager   = new NodeTable();
	UserManager   userManager   = new UserManager();
	GrantTable  grantManager  = new GrantTable();
	GrantPermissionManager grantPermissionManager = new GrantPermissionManager(); 
	NoteManager noteManager = new NoteManager();
	GroupManager groupManager = new GroupManager();
	
	public static final int messageProtocolID = 10;

	/**
	 * Private, so instances come only from the static getters and getCopy.
	 */
	private TableSetManager(){
		deviceManager.setTableSetManager(this);
		nodeManager.setTableSetManager(this);
		userManager.setTableSetManager(this);
		grantManager.setTableSetManager(this);
		grantPermissionManager.setTableSetManager(this);
		noteManager.setTableSetManager(this);
		groupManager.setTableSetManager(this);
	}
	
	/**
	 * The copy has its own tables, gate and listener list, and is filled through the same process
	 * method as the source.
	 */
	public TableSetManager getCopy(){
		if(lastDataMessage != null && lastMessageType != MESSAGE_TYPE_NONE){
			TableSetManager tsm = new TableSetManager();
			if(lastMessageType == MESSAGE_TYPE_NODE){
				tsm.processNodeMessage(lastDataMessage);
			} 
			if( lastMessageType == MESSAGE_TYPE_USER){
				tsm.processUserMessage(lastDataMessage);
			}
			return tsm;
		}
		return null;
	}

	public void processNodeMessage(lorlelin.service.b.Message aM){
		int timeout = TIMOUT_FOR_TABLE_SET_WRITING;
		if(!beginWriting(timeout)){
			System.out.println("ERROR in processNodeMessage");
			return;
			//TO DO: how to deal with timeout failure.
		}
		
		// Stored under the write gate so getCopy can later replay it.
		lastDataMessage = aM;
		lastMessageType = MESSAGE_TYPE_NODE;
		lastDataTimestamp = System.currentTimeMillis();
		
		int i = 0;

		int messageProtocol = 0;

		// Message ID 10027 carries TRANSACTION_RESPONSE2_SKIP_SIZE (3) leading parameters, so the
		// protocol is read at index 3, the new-data flag at 4, and table sections start at 5;
		// other IDs start at 0.
		if(aM.getMessageID() == 10027L){
			i+=TRANSACTION_RESPONSE2_SKIP_SIZE;
		}
		
		//protocol
		messageProtocol = aM.getParameterInt(i++);
		// The gate is already held here, so it must be released before returning.
		if(messageProtocol != messageProtocolID){
			endWriting();
			return;
		}
		aM.getParameterBoolean(i++);  //new-data flag, not needed here


 		// Rows are marked old first; the processChanges calls run between this and
 		// removeAllOldInstances, which deletes rows still marked old.
 		grantPermissionManager.markAllInstancesAsOld();
		grantManager.markAllInstancesAsOld();
		userManager.markAllInstancesAsOld();
		nodeManager.markAllInstancesAsOld();
		deviceManager.markAllInstancesAsOld();
		userManager.markAllInstancesAsOld();

		//Nodes
		i = nodeManager.processChanges(aM, i);  //process nodes
		// Each table reads from cursor i and returns the index after its section, so this order
		// must match the message layout: nodes, devices, grants, grant permissions, users.
		i = deviceManager.processChanges(aM, i);  //process devices
		i = grantManager.processChanges(aM, i);  //process grants
		i = grantPermissionManager.processChanges(aM, i);
		i = userManager.processChanges(aM, i);  //process users

		grantPermissionManager.removeAllOldInstances();
		grantManager.removeAllOldInstances();
		userManager.removeAllOldInstances();
		nodeManager.removeAllOldInstances();
		deviceManager.removeAllOldInstances();
		userManager.removeAllOldInstances();

		// Released before listeners run, so their callbacks can take the read gate.
		endWriting();
		
		informListenersOfUpdate();
	}

	/**
	 * Reads the same header positions as the processors without changing any state; returns false
	 * when the protocol does not match.
	 */
	public static boolean isNewData(lorlelin.service.b.Message aM){
		// check protocol
		int messageProtocol = 0;
 		int i = 0;
		if(aM.getMessageID() == 10027L){
			i+=TRANSACTION_RESPONSE2_SKIP_SIZE;
		}
		messageProtocol = aM.getParameterInt(i++);
		if(messageProtocol != messageProtocolID){
			System.out.println("Aborting message processing thisMessageProtocol: " + messageProtocol + " != parserProtocol: " + messageProtocolID);
			return false;
		}

		return aM.getParameterBoolean(i++);
	}

	public void processUserMessage(lorlelin.service.b.Message aM){
		lastDataMessage = aM;
		lastMessageType = MESSAGE_TYPE_USER;
		lastDataTimestamp = System.currentTimeMillis();
		
		// check protocol
		int messageProtocol = 0;
 		int i = 0;
		if(aM.getMessageID() == 10027L){
			i+=TRANSACTION_RESPONSE2_SKIP_SIZE;
		}
		messageProtocol = aM.getParameterInt(i++);
		if(messageProtocol != messageProtocolID){
			System.out.println("Aborting message processing thisMessageProtocol: " + messageProtocol + " != parserProtocol: " + messageProtocolID);
			return;
		}

		aM.getParameterBoolean(i++);  //new-data flag, not needed here
		
		// Unlike processNodeMessage, the protocol check comes before the gate is taken, so a
		// mismatch has nothing to release.
		int timeout = TIMOUT_FOR_TABLE_SET_WRITING;
		if(!beginWriting(timeout)){
			System.out.println("ERROR in processUserMessage");
			return;
			//TO DO: how to deal with timeout failure.
		}

		grantPermissionManager.markAllInstancesAsOld();
		grantManager.markAllInstancesAsOld();
		userManager.markAllInstancesAsOld();
		nodeManager.markAllInstancesAsOld();
		deviceManager.markAllInstancesAsOld();
		noteManager.markAllInstancesAsOld();

		// User messages carry users, grants, grant permissions, devices and nodes, then grants,
		// grant permissions and users again, then notes; each call consumes the next section, so
		// reordering these shifts every later section.
		i = userManager.processChanges(aM, i);  //process users
		i = grantManager.processChanges(aM, i);  //process grants
		i = grantPermissionManager.processChanges(aM, i);  // process grantPermissions
		i = deviceManager.processChanges(aM, i);  //process devices
		i = nodeManager.processChanges(aM, i);  //process nodes
		
		i = grantManager.processChanges(aM, i);  //process grants again
		i = grantPermissionManager.processChanges(aM, i);  // process grantPermissions
		i = userManager.processChanges(aM, i);  //process users
		i = noteManager.processChanges(aM, i);
		
		grantPermissionManager.removeAllOldInstances();
		grantManager.removeAllOldInstances();
		userManager.removeAllOldInstances();
		nodeManager.removeAllOldInstances();
		deviceManager.removeAllOldInstances();
		noteManager.removeAllOldInstances();
		
		endWriting();
		
		informListenersOfUpdate();

		// Runs after the gate is released and listeners are notified.
		registerAllRemoteDevices(this.deviceManager);
	}
	
	/**
	 * Maps each device's global device ID to its node's global ID in the shared remote registry;
	 * every device must have node data or getNodeData().getInstanceID() fails.
	 */
	private void registerAllRemoteDevices(DeviceManager deviceManager){
		Vector devices = deviceManager.findAllInstances();
		for(int i = 0; i < devices.size(); i++){
			DeviceData deviceData = (DeviceData) devices.elementAt(i);
			int deviceID = deviceData.getInstanceID();
			int nodeID = deviceData.getNodeData().getInstanceID();
			
			long gDID = lorlelin.webTop.comm.GlobalIds.getGlobalDeviceID(deviceID);
			long gNID = lorlelin.webTop.comm.GlobalIds.getGlobalNodeID(nodeID);
			lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().add(gDID, gNID);
		}
	}

	/**
	 * Takes no gate and notifies no listeners.
	 */
	public void removeAllData(){
		deviceManager.removeAllInstances();
		nodeManager.removeAllInstances();
		userManager.removeAllInstances();
		grantManager.removeAllInstances();
		grantPermissionManager.removeAllInstances();
		noteManager.removeAllInstances();	
	}
	
	public DeviceManager getDeviceManager(){
		return deviceManager;
	}
	
	public NodeTable getNodeManager(){
		return nodeManager;
	}
	
	public UserManager getUserManager(){
		return userManager;
	}
	
	public GrantTable getGrantManager(){
		return grantManager;
	}
	
	public GrantPermissionManager getGrantPermissionManager(){
		return grantPermissionManager;
	}
	
	public NoteManager getNoteManager(){
		return noteManager;
	}
	
	public GroupManager getGroupManager(){
		return groupManager;
	}
	
	private static final int TRANSACTION_RESPONSE2_SKIP_SIZE = 3;

	public long getLastDataTimestamp() {
		return lastDataTimestamp;
	}

	/**
	 * Three parallel arrays give a table code, old ID and new ID at the same index; codes 0 to 5
	 * select devices, nodes, users, grants, grant permissions and notes, and other codes are
	 * skipped. For example tables {1}, oldIDs {-10}, newIDs {42} renames node -10 to 42.
	 */
	public void processChangeInID(lorlelin.service.b.Message aM){
		int i=0;
		int[] tables = aM.getParameterIntArray(i++);
		int[] oldIDs = aM.getParameterIntArray(i++);
		int[] newIDs = aM.getParameterIntArray(i++);
		
		int len = tables.length;
		for(int l = 0; l < len; l++){
			int table = tables[l];
			int oldID = oldIDs[l];
			int newID = newIDs[l];
			switch(table){
				case 0:{
					this.deviceManager.changeID(oldID, newID);
					break;
				}
				case 1:{
					this.nodeManager.changeID(oldID, newID);
					break;
				}
				case 2:{
					this.userManager.changeID(oldID, newID);
					break;
				}
				case 3:{
					this.grantManager.changeID(oldID, newID);
					break;
				}
				case 4:{
					this.grantPermissionManager.changeID(oldID, newID);
					break;
				}	
				case 5:{
					this.noteManager.changeID(oldID, newID);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Each instance keeps its own listeners, so a copy from getCopy starts with none.
	 */
	private Vector<TableSetListener> listeners = new Vector<TableSetListener>(10, 10);

	public void addListener(TableSetListener aTableSetManagerListener){
		listeners.addElement(aTableSetManagerListener);
	}

	public void removeListener(TableSetListener aTableSetManagerListener){
		listeners.removeElement(aTableSetManagerListener);
	}
	
	/**
	 * Listeners run in the calling thread; an exception from one is printed and the rest are still
	 * called.
	 */
	public void informListenersOfUpdate(){
		TableSetListener t = null;
		for(int i = 0; i < listeners.size(); i++){
			t = listeners.elementAt(i);
			try{
				t.respondToTableSetUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Locks the same monitor as the gate checks but does not take the read gate.
	 */
	public synchronized void displayDataReport() {
		deviceManager.displayDataReport();
		nodeManager.displayDataReport();
		userManager.displayDataReport();
		grantManager.displayDataReport();
		grantPermissionManager.displayDataReport();
		noteManager.displayDataReport();
	}
	
	/**
	 * Shared by all instances; IDs are negative and count down from -10, giving -10, -11, -12 and
	 * so on.
	 */
	private static int tempIDCounter = -10;
	public static int getTemporaryID(){
		int id = tempIDCounter;
		tempIDCounter--;
		return id;
	}
}
