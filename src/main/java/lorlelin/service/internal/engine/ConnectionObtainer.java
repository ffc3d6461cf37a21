/*
 * Looks up connection details for a destination node through a blocking service call, then builds
 * the object that getConnection returns from the reply. A global node ID is reduced to a local
 * one, and the node's owner supplies a CAN ID. That ID goes into the request together with the
 * local root node and root user item IDs. getConnection returns null when the node is unknown, is
 * the local root node, the call fails or yields no reply, or the reply is type 2. The security
 * server URL is static, so every instance uses the last value set.
 */
package lorlelin.service.internal.engine;

import lorlelin.communication.client.p;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;

public class ConnectionObtainer
    implements ConnectionProvider  {

    /**
     * Shared by all instances and passed into every connection object built; it is null until
     * setSecurityServerUrl is called.
     */
    private static String securityServerUrl = null;

    public static void setSecurityServerUrl(String newSSUrl) {
        securityServerUrl = newSSUrl;
    }

  public ConnectionObtainer() {
  }

  /**
   * Gets the can Id for the specified node.  This can be used to get
   * the connection information for the node.
   * @param destNodeID int
   * @return int
   */
  private int getCanID(int destNodeID)
  {
    // get data on destination server
    lorlelin.webTop.client.databaseObject.TableSetManager tableSetManager =
        lorlelin.webTop.client.databaseObject.TableSetManager.getUserTableSetManager();
    lorlelin.webTop.client.databaseObject.NodeTable nodeManager = tableSetManager.getNodeManager();

    // get the destNodeData for destNodeID
    lorlelin.webTop.client.databaseObject.NodeData destNodeData = nodeManager.findNode(destNodeID);
    // An unknown node and the local root node both give -1, which getConnection treats as no
    // target and answers with null.
    if (destNodeData==null) {
        System.out.println(
                                    "   Could not get destNodeData for global=" +
                                    destNodeID + " local=" + destNodeID +
                                    " (returning null)");
      return -1;

    } else {
        System.out.println(
                                    "   Got destNodeData for id=" +
                                    destNodeID);

    }

	/**
	 * If we are trying to get self, return -1.
	 */
    if (destNodeData.getInstanceID() ==
		lorlelin.webTop.client.databaseObject.TableSetManager.getRootNodeID()
        ) {
        System.out.println(
            "   ConnectionObtainer returning null for self: " +
            destNodeID);
        return -1;
    }

    // get destination useritem data
    lorlelin.webTop.client.databaseObject.UserData destUserData = destNodeData.getOwnerData();

    // get CAN ID for destServer
    int destCanID = destUserData.getCanID();

    // return destCANID
    return destCanID;
  }

  /**
   * Implementation of the q interface.  This get the connection
   * information for destinationDeviceID.
   * @param callerDeviceID long
   * @param globalDestinationNodeID long
   * @return p
   */
  public p getConnection(long callerDeviceID, long globalDestinationNodeID)
  {
    p labclient = null;
    int destNodeID;

    System.out.println("CONNECTION OBTAINER: " +
                                              callerDeviceID + ", " +
                                              globalDestinationNodeID);


    // The local ID is narrowed to int for the node table lookup in getCanID.
    destNodeID = (int)lorlelin.webTop.comm.GlobalIds.getID(globalDestinationNodeID);

    // get destCANID
    int destCanID = getCanID(destNodeID);
    // A -1 from getCanID ends the method here while labclient is still null.
    if (destCanID == -1)
      return(labclient);


    // build input message
    Message message = MessageFactory.createInputMessage(10016L);
    // Three int parameters are added in this order: local root node ID, destination CAN ID, then
    // local root user item ID.
    message.
        addParameterInt(
        lorlelin.webTop.client.databaseObject.TableSetManager.
        getRootNodeID());
    message.
        addParameterInt(destCanID);
    message.
        addParameterInt(
        lorlelin.webTop.client.databaseObject.TableSetManager.
        getRootUserItemID());
    // The request is sent on behalf of callerDeviceID.
    Service service = ServiceFactory.
                                    createService(callerDeviceID,
        10016L, message);

    // make the service call
    CallRunner callRunner = new CallRunner();
    Message outputMessage = null;

    try {
      // wait no longer than 20 seconds for response
      int timeout = 20000;

      System.out.println("   ConnectionObtainer: Getting output message ");

      // Blocks for at most timeout milliseconds; a thrown exception is printed and leaves
      // outputMessage null, so the method returns null below.
      outputMessage = callRunner.call(service, 42L, timeout);

      System.out.println("   ConnectionObtainer: Got output message ok: " +
                            (outputMessage != null));
    }
    catch (Exception e) {

      System.out.println(
          "   ConnectionObtainer: Exception in calling service to get connection info: " +
          e);
      e.printStackTrace();
    }

    if (outputMessage == null) {
      return null;
    }

    // A type 2 reply is treated as an exception, and no parameters are read from it.
    if (outputMessage.getMessageType() ==
        2) {
      System.out.println(
          "   ConnectionObtainer: Exception type of message returned (ABORTING)");
      return null;

    }

    // read the connection parameters
    int authCode = outputMessage.
        getParameterInt(1);
    // With authCode above, the reply must carry positions 1 to 5 with the types int, int, string,
    // int, int.
    int keyID = outputMessage.
        getParameterInt(2);
    String csIpAddress = outputMessage.
        getParameterString(3);
    int csPort = outputMessage.
        getParameterInt(4);
    int connectionID = outputMessage.
        getParameterInt(5);

    // no group for this connection
    int groupID = -1;

    System.out.println(
        "   ConnectionObtainer: Good results: authCode    : (hidden)");
    System.out.println(
        "   ConnectionObtainer: Good results: keyID       : " +
        keyID);
    System.out.println(
        "   ConnectionObtainer: Good results: csIpAddress : " +
        csIpAddress);
    System.out.println(
        "   ConnectionObtainer: Good results: csPort      : " +
        csPort);
    System.out.println(
        "   ConnectionObtainer: Good results: connectionID: " +
        connectionID);

    // The static security server URL, which may still be null, and destCanID are passed to the
    // constructor along with the five reply values.
    labclient = new p(
          securityServerUrl,
          csIpAddress, csPort, connectionID,
          groupID, destCanID, authCode, keyID);

    return (labclient);
  }

}
