/*
 * Keeps a fixed-size slot table of connection handlers for one CAN and, under one object lock,
 * adds, removes and verifies handlers, sends join, leave and status notices, and relays data
 * packets to handlers chosen by user ID or group ID. init must run first to size the arrays. After
 * that, handlers drive changes through accessConnectionTable, whose private helpers share the
 * handlers array and the handlerSearchResult scratch list and take no lock of their own. Relaying
 * takes two steps: selectAllHandlers fills the scratch list with slot indexes, then
 * sendDataToHandlers walks it up to the first NONE entry.
 */
package lorlelin.communication.server;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * This class services as a gateway between connection handlers in a CAN.<br>
 * It manages:<br>
 * <ul>
 * <li> These connection handlers in a CAN.
 * <li> Relay data from one connection handler to another  
 * <li> Send/Receive command messages between one or multiple connection handlers.
 * </ul><br>
 */

public class ConnectionTable {

    /**
     * Holds -1 until init stores the caller's value, and is passed in diagnostic messages.
     */
    private int      canID                   = -1;
    
    /** Maximum number of connection handlers allowed per CAN.*/

    private int      maxConnectionNumber     = -1;
    /**
     * The lower bound is exclusive, so init rejects 16 and accepts 17; the upper bound of 2048 is
     * inclusive.
     */
    private static final int ABSOLUTE_MIN_CONNECTION_NUMBER = 16;
    private static final int ABSOLUTE_MAX_CONNECTION_NUMBER = 2048;
        
    /**
     * Slot table indexed 0..maxConnectionNumber-1, where null marks a free slot; a handler's slot
     * index is also stored in its handlerIndex.
     */
    private ConnectionHandler[]  handlers                = null;
    // used to register the matching parties in reaction to a data message for real ID or group ID.
    
    private int[]    handlerSearchResult     = null;
    /**
     * Count of filled entries in handlerSearchResult; entries are always filled as a contiguous
     * run from index 0.
     */
    private int      handlerSearchResultIndex= 0;

    /**
     * Sentinel for an unused search-result entry; it is negative, so it can never be a slot index.
     */
    private static final int NONE = -1010101010;

    // Some stats
    protected long No_Connections_TimeStamp = -1;

    /**
    * Initializes the connection handlers, and the session.
    *
    * @param canID The CAN ID of the client.
    * @param maxConnectionNumber Maximum number of connection handlers allowed per CAN.
    */

    public void init(int canID, int maxConnectionNumber) throws Exception {
        // Both checks run before any field is assigned, so a rejected call leaves the table
        // unchanged.
        if (maxConnectionNumber <= ABSOLUTE_MIN_CONNECTION_NUMBER) {
            throw new Exception("Invalid maxConnectionNumber is too small - > smaller than: " + ABSOLUTE_MIN_CONNECTION_NUMBER);
        }

        if(maxConnectionNumber > ABSOLUTE_MAX_CONNECTION_NUMBER) {
            throw new Exception("Invalid maxConnectionNumber is too large -> larger than: " + ABSOLUTE_MAX_CONNECTION_NUMBER);
        }

        this.canID = canID;
        this.maxConnectionNumber = maxConnectionNumber;
        handlers             = new ConnectionHandler[maxConnectionNumber];
        for(int i = 0; i < maxConnectionNumber; i++) {
            handlers[i] = null;
        }
        handlerSearchResult  = new int[maxConnectionNumber];
        // A new int array holds zeros, not NONE, so the reset's stop-at-NONE loop fills every
        // entry on this first call.
        resetHandlerSearchResult();
    }

    /**
     * Terminates the session
     *
     */
    

    public void terminate() {
        // Operation 3 with a null handler is allowed here because the remove-all path never reads
        // the handler argument.
        accessConnectionTable(3, null);
    }

    public int getCanId() {
        return canID;
    }



    /**
     * Returns one ConnectionData per occupied slot, taken from the first pair of byte counters.
     */
    public Vector getConnectionData() {
        return internalGetConnectionData(true);
    }

    /**
     * Same snapshot as getConnectionData, but it reads the second counter pair through
     * getValueIncrement2, so the two callers do not disturb each other's increments.
     */
    public Vector getConnectionData2() {
        return internalGetConnectionData(false);
    }

    

    /**
     * Synchronized on the same lock as accessConnectionTable, so the snapshot never sees a slot
     * changing part-way through.
     */
    private synchronized Vector internalGetConnectionData(boolean isFirstCounter) {
        Vector result = new Vector();
        ConnectionData connectionData = null;
        long[] valueIncrement = null;
        
        for (int i = 0; i < maxConnectionNumber; i++) {
            if (handlers[i] != null) {
                connectionData = new ConnectionData();
                connectionData.connectionID    = handlers[i].userID;
                connectionData.connectionHandler = handlers[i];
                connectionData.canHandlersIndex   = i;
                
                if(isFirstCounter) {
                    valueIncrement = handlers[i].numberOfBytesReceived.getValueIncrement();
                } else {
                    valueIncrement = handlers[i].numberOfBytesReceived.getValueIncrement2();
                }
                connectionData.receiveBytes    = valueIncrement[0];
                // The second element of the increment is divided by 1000 and truncated, so 2500
                // becomes 2 and 999 becomes 0.
                connectionData.receiveInterval = (int)(valueIncrement[1] / 1000.0);

                if(isFirstCounter) {
                    valueIncrement = handlers[i].numberOfBytesSent.getValueIncrement();
                } else {
                    valueIncrement = handlers[i].numberOfBytesSent.getValueIncrement2();
                }
                connectionData.sentBytes       = valueIncrement[0];
                connectionData.sentInterval    = (int)(valueIncrement[1] / 1000.0);
                
                connectionData.communicationMode = handlers[i].getCommunicationMode();
                result.addElement(connectionData);
            }
        }

        return result;
    }



   /**
    * Counts the non-null slots each time it is called, so the result matches the table at the
    * moment of the call.
    */
   protected synchronized int getConnectionNumber() {
        int connCount = 0;
        for (int i = 0; i < maxConnectionNumber; i++) {
            if (handlers[i] != null) {
                connCount++;
            }
        }

        return connCount;
   }

    /**
    * This method is accessed from all the connection handlers that have valid connections.  It allows all the
    * connection handlers to operate in syncronized fashion. Also this method implements two basic tasks:
    * <ul>
    * <li> Relay incoming data packets. There are two kinds of
    * data packets (1) with TCP/IP format <br>
    * (2) DNP format <br>
    *
    * <li>  Send command messages to the connection handlers.
    * </ul>
    *
    * @param operation Can be of: <code> 0 (TCP/IP data), 1 (add connection), 2 (remove connection),
    * 3 (remove all connections), 5 (DNP data), 6 (verify connection) </code>.<br>
    * @param ht2 The reference to the connection handler that access this method.  It has all the information needed
    * for that connection handler. 
    */
     protected synchronized void accessConnectionTable(int operation, ConnectionHandler ht2) {
          // Any other operation code, including 4, falls to default and does nothing.
          switch (operation) {
          case 1: // add connection
                  addConnection(ht2);
                  // Notices go out only if addConnection placed the handler, so a connection
                  // refused because the table is full gets no peer list and no peer hears of it.
                  if(ht2.isAddToTable) {
                      sendGroupInformation(ht2);
                      sendConnectionRegisterInformation(ht2);
                  }
                  break;

          case 2: // remove connection
                  // The leave notice is sent while the handler is still in the table, but the
                  // notice loop skips entries with the same userID, so the leaving handler is not
                  // sent its own notice.
                  if(!ht2.isQuietShutDown) {
                      sendConnectionTerminationInformation(ht2);
                  }
                  removeConnection(false, ht2);
                  break;

          case 3: // remove all connections
                  removeConnection(true, ht2);
                  break;

          case 6: // verify connection
                  verifyConnection(ht2);
                  break;

          case 0: // relay TCP/IP data
                  // Fills the shared scratch list, which the send below reads. Both steps must run
                  // under the same lock with nothing in between, or another relay could overwrite
                  // the list.
                  selectAllHandlers(ht2.destinationIDList, ht2);

                  if(lorlelin.communication.server.manage.ActivationState.isActivated()) {
                      lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(canID,
                                                                            "ConnectionCan attempting to relay data : canID [" + canID + "], sourceID [" + ht2.userID + "], destinationIDList [" + ht2.destinationIDList + "], handlers found [" + handlerSearchResultIndex + "]");
                  }

                  sendDataToHandlers(ht2.packetTxData, ht2.packetSize);
                  // Clearing the packet reference after the send marks the handler's outgoing
                  // packet as consumed.
                  ht2.packetTxData = null;
                  break;


          case 5: // relay DNP data
                  selectAllHandlers(ht2.destinationIDList, ht2);
                  sendDataToHandlers(ht2.dataDNPPacket);
                  ht2.dataDNPPacket = null;
                  break;

          default:
                  break;
          }
  }

    /**
     * Elements of dest must be Integers or the cast throws ClassCastException. Each value is
     * followed by ", ", so [3, 7] prints "3, 7, ".
     */
    private void destPrint(String pre, Vector dest, int hash) {
        String d = "";

        for(int i = 0; i < dest.size(); i++) {
            d += ((Integer)dest.elementAt(i)).intValue() + ", ";
        }

        System.out.println(pre + ", dest: " + d + ", h: " + hash);
    }

    /**
     * messageParam1 carries the connection ID to check, and a messageParam2 above zero means the
     * requester believes it is alive. The first matching slot in the same CAN sets the actual
     * status; if no slot matches, the status counts as down.
     */
    private void verifyConnection(ConnectionHandler ht2) {
        int  connectionIDToBeVerified = ht2.messageParam1;
        boolean reportedstatus = (ht2.messageParam2 > 0);
        boolean actualStatus  = false;

        for(int i = 0; i < maxConnectionNumber; i++) {
            if((handlers[i] != null) &&
               handlers[i].userID == connectionIDToBeVerified &&
               handlers[i].canID == ht2.canID) {
                actualStatus = handlers[i].communicationStatus();
                break;
            }
        }

        // A notice is sent only when belief and fact differ. For example, if the requester reports
        // 0 but the handler is found and communicationStatus returns true, a -13 notice goes out.
        if(actualStatus == reportedstatus) {
            return;
        }

        // -13: connection added, -14: connection removed
        int commandID;
        if(actualStatus) {
            commandID = -13;
        } else {
            commandID = -14;
        }

        byte[] messageL = ht2.makeMessagePacket(commandID, -1, 
                                                                 connectionIDToBeVerified, ht2.groupID, ht2.canID);

        for(int i = 0; i < maxConnectionNumber; i++) {
            if(isOkToSend(i) && handlers[i].keepRunning && handlers[i].canID == ht2.canID) {
                // The checked connection itself is skipped; the requesting handler still receives
                // the notice if it passes the other tests.
                if (handlers[i].userID != connectionIDToBeVerified) {
                    handlers[i].sendByteArray(messageL, 0, messageL.length);
                }
            }
        }
    }

    /**
     * A handler already registered with the same userID and canID is evicted first. Peers get a
     * leave notice, and it is flagged for quiet shutdown so a later remove does not send a second
     * one. The new handler is not yet in the table, so it never sees that notice.
     */
    private void addConnection(ConnectionHandler ht2) {
        int connCount = 0;
        ConnectionHandler handler    = null;

        for (int i = 0; i < maxConnectionNumber; i++) {
            handler = handlers[i];
            if (handler != null) {
                connCount++;
                if(handler.userID == ht2.userID &&
                                                     handler.canID == ht2.canID) {
                    sendConnectionTerminationInformation(handlers[i]);
                    handler.isQuietShutDown = true;
                    handler.keepRunning = false;
                    handler.isAddToTable = false;
                    handlers[i] = null;
                    connCount--;
                    ConnectionHandler.trace("!!!!!!!!!!!!!!!! Found the same userID: " + ht2.userID);
                }
            }
        }
        
        ConnectionHandler.trace("Total # of Connections: " + connCount);

       //registering the new connection
       if (connCount < maxConnectionNumber) {
            for (int i = 0; i < maxConnectionNumber; i++) {
                if (handlers[i] == null) {
                    handlers[i] = ht2;
                    ht2.handlerIndex = i;
                    ConnectionHandler.trace("Added connection handler to pool. index: " + i);
                    ht2.isAddToTable = true;
                    return;
                }
            }
        } else {
            ConnectionHandler.trace("Connection table is full, no connection can be accepted at this time!");
            ht2.isAddToTable = false;
        }
    }

    /**
    * Called when terminating a connection.
    *
    * @param isAll Remove all connections.
    * @param handler Reference to the connection handler.
    **/
    private void removeConnection(boolean isAll, ConnectionHandler handler) {
        // A single removal matches on the handler reference only, so just the departing entry is
        // cleared.
        if(!isAll) {
            // remove a single entry.
            for (int i = 0; i < maxConnectionNumber; i++) {
                if ((handlers[i] != null) && (handlers[i] == handler)) {
                    if(lorlelin.communication.server.manage.ActivationState.isActivated()) {
                        lorlelin.communication.server.manage.ManageDiagAgent.getInstance().registerRemoveServerConnection(handler);
                    }

                    if(lorlelin.communication.server.manage.ActivationState.isActivated()) {
                        lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(handler.canID,
                                                                              "ConnectionCan::removeConnection(): canId [" + handler.canID + "], connId [" + handler.userID + "]");
                    }

                    handlers[i].keepRunning = false;
                    handlers[i].isAddToTable = false;
                    handlers[i]             = null;
                    ConnectionHandler.trace("Remove connection handler in array: " + i);
                }
            }
        } else {
            // Entries whose groupID equals -1000000 are left in the table, so after terminate
            // getConnectionNumber can still be non-zero.
            for (int i = 0; i < maxConnectionNumber; i++) {
                if ((handlers[i] != null) && (handlers[i].groupID != -1000000)) {
                    handlers[i].keepRunning = false;
                    handlers[i].isAddToTable = false;
                    handlers[i]             = null;
                    ConnectionHandler.trace("Remove (ALL) connection handler in array: " + i);
                }
            }
        }
    }


    /**
     * Builds one -12 packet for each reachable peer in the same CAN and joins them into a single
     * buffer sent only to the new handler. With three peers and 20-byte packets, it makes one
     * 60-byte send.
     */
    private void sendGroupInformation(ConnectionHandler handler) {
        ConnectionHandler tempHandler    = null;
        byte[]                    messageBuff = null;
        int                       messageSize = 0;
        Vector                    groupInfo   = new Vector(8);

        for (int i = 0; i < maxConnectionNumber; i++) {
            tempHandler = handlers[i];
            if (isOkToSend(i) &&
                tempHandler.userID != handler.userID &&
                tempHandler.canID == handler.canID) {
                // -12: connection information
                messageBuff = handler.makeMessagePacket(-12, 
                                                                     handler.userID, 
                                                                     handlers[i].userID, 
                                                                     handlers[i].groupID, 
                                                                     handlers[i].canID);
                if (messageBuff != null) {
                    groupInfo.addElement(messageBuff);
                    messageSize += messageBuff.length;
                }
                messageBuff = null;
            }
        } //end of for loop

        // If there are no peers, or every packet came back null, nothing is sent.
        if(messageSize <= 0) {
            return;
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(messageSize);
        try {
            for (int i = 0; i < groupInfo.size(); i++) {
                byteOut.write((byte[])groupInfo.elementAt(i));
            }
            
            messageBuff = byteOut.toByteArray();
            handler.sendByteArray(messageBuff, 0, messageBuff.length);
            byteOut.close();

        } catch (Exception e) {
            // A write or send failure is only traced; the handler is still added and the register
            // notices that follow are still sent.
            ConnectionHandler.trace("Error in sending group user info: " + e);
        }
    }


   // Only send notification Information to "valid" handler. Also do not send
   // the notification back to the source.

    private void sendConnectionRegisterInformation(ConnectionHandler handler) {
        byte[] messageL = handler.makeMessagePacket(-13, 
                                                                 -1, 
                                                                 handler.userID, 
                                                                 handler.groupID,
                                                                 handler.canID);

        for(int i = 0; i < maxConnectionNumber; i++) {
            // Unlike the leave notice, this notice also requires keepRunning, so a handler already
            // told to stop gets no join notices.
            if(isOkToSend(i) && handlers[i].keepRunning) {
                if (handlers[i].userID != handler.userID && 
                                             handlers[i].canID == handler.canID) {
                    handlers[i].sendByteArray(messageL, 0, messageL.length);
                }
            }
        }
    }


   // Only send notification Information to "valid" handler. Also do not send
   // the notification back to the source.
    private void sendConnectionTerminationInformation(ConnectionHandler handler) {
        byte[] messageL = handler.makeMessagePacket(-14, 
                                                                 -1, 
                                                                 handler.userID, 
                                                                 handler.groupID, 
                                                                 handler.canID);

        for(int i = 0; i < maxConnectionNumber; i++) {
            // keepRunning is not checked here. This lets the notice reach peers even while the
            // table is being changed during an eviction in addConnection.
            if(isOkToSend(i)) {
                if (handlers[i].userID != handler.userID && 
                                             handlers[i].canID == handler.canID) {
                    handlers[i].sendByteArray(messageL, 0, messageL.length);
                }
            }
        }
    }

    /**
     * Clears only up to the first NONE, which works because registerHandlerSearchResult fills
     * entries in order from index 0 with no gaps.
     */
    private void resetHandlerSearchResult() {
        handlerSearchResultIndex = 0;
        for (int i = 0; (i < maxConnectionNumber) && (handlerSearchResult[i] != NONE); i++) {
            handlerSearchResult[i] = NONE;
        }

    }

    private void selectAllHandlers(Vector destinationIDListL, ConnectionHandler handler) {

        resetHandlerSearchResult();

        for (int i = 0; i < destinationIDListL.size(); i++) {
            // Each element must be an Integer; it is unboxed to int for findHandlers.
            Integer destID = (Integer) destinationIDListL.elementAt(i);
            findHandlers(destID, handler);
        }

    }

    private void findHandlers(int destinationID, ConnectionHandler handler) {

        // A non-negative ID selects one user: only the first reachable slot with that userID is
        // taken, even if later slots share the ID.
        if (destinationID >= 0) {

            for (int i = 0; i < maxConnectionNumber; i++) {
                if (isOkToSend(i) && (handlers[i].userID == destinationID)) {
                    registerHandlerSearchResult(i);
                    break;
                }
            }

        } else if (destinationID <= -1000000) { // group IDs

            for (int i = 0; i < maxConnectionNumber; i++) {
                if (isOkToSend(i) &&
                    (handlers[i].groupID == destinationID) &&
                    (handlers[i].userID != handler.userID)) {
                        registerHandlerSearchResult(i);

                }
            }

        }

    }


    /**
     * Relays TCP/IP data, passing the packet size separately so only the used part of the buffer
     * is sent.
     */
    private void sendDataToHandlers(byte[] packetTxDataL, int packetSizeL) {

        for (int i = 0; (i < maxConnectionNumber) && (handlerSearchResult[i] != NONE); i++) {
            handlers[handlerSearchResult[i]].sendData(packetTxDataL, packetSizeL);
        }
    }



    /**
     * Relays DNP data as the whole array, because this path carries no separate size.
     */
    private void sendDataToHandlers(byte[] dataL) {

        for (int i = 0; (i < maxConnectionNumber) && (handlerSearchResult[i] != NONE); i++) {
            handlers[handlerSearchResult[i]].sendByteArray(dataL, 0, dataL.length);
        }
    }


    /**
     * Duplicates are dropped by a linear scan. If destination 5 is also a member of group -1000000
     * and both are listed, its slot is sent the data once.
     */
    private void registerHandlerSearchResult(int searchResult) {
        for (int i = 0; i < handlerSearchResultIndex; i++) {
          if (handlerSearchResult[i] == searchResult) {
            return;
          }
        }

        // Registered indexes are distinct slot numbers below maxConnectionNumber, so this bound is
        // never hit in practice; it only guards the array.
        if (handlerSearchResultIndex < maxConnectionNumber) {
          handlerSearchResult[handlerSearchResultIndex] = searchResult;
          handlerSearchResultIndex++;
        }

    }


    /**
     * A slot is a send target only if it is occupied and its commStatus flag is set.
     */
    private boolean isOkToSend(int destinationIndex) {
         return ((handlers[destinationIndex] != null) && (handlers[destinationIndex].commStatus));
    }

    /**
     * Returns the same value as getCanId.
     */
    protected int getCanID() {
        return canID;
    }
    
}
