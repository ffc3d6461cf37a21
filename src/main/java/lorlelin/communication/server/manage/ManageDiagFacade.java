package lorlelin.communication.server.manage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.beans.GenericListBean;
import org.resilientefforts.beans.GenericObjectBean;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import org.resilientefforts.network.NetworkUtilities;
import com.priritia.util.ResourceUtilities;

import lorlelin.beans.MessageBean;
import lorlelin.communication.messaging.SocketBuilder;
import lorlelin.communication.messaging.SocketHandler;
import lorlelin.communication.messaging.SocketMessage;
import lorlelin.util.Base64;

/**
 *
 * <p> Title: ManageDiagFacade </p>
 *
 * <p> Description:
 * This class sits between the ManageDiagConsole and its
 * update listeners, and the SocketHandler that connects from the
 * Console to the CS agent.
 * <p>
 *
 */

public class ManageDiagFacade
implements GenericEventListener,
lorlelin.communication.messaging.SocketHandlerManager
{
	private static Log log = 
	    LogFactory.getLog(ManageDiagFacade.class);

	/** Indicates how often the CS will be requested for updated stats */
	private static final int DEFAULT_SECONDS_BETWEEN_REFRESH =
		ResourceUtilities.getResourceInt("managediag", "ManageDiagConsole.SecondsBetweenRefresh");

	/** Indicates how often a user has requested to refresh CAN details */
	private static final int DEFAULT_DETAIL_REFRESH_INTERVAL =
		ResourceUtilities.getResourceInt("managediag", "ManageDiagConsole.DetailsRefresh");

	/** Specifies the host & port to which this class should connect */
	private String consoleHost;
	private int consolePort;

	/** Used as part of the socket protocol */
	private long sequenceNumber;

	/**
	 * Maps the IP address of the CS to the SocketHandler of the socket
	 * connected to that host.  This is used to send
	 * messages to the CS.
	 */
	private Hashtable addressToHandler = new Hashtable();

	/**
	 * This class notifies all listeners of events from the CS.
	 * This includes sending all objects that came from the server.
	 */
	private Vector manageDiagListeners = new Vector();

	/** Used to periodically request updated stats from all connected CS's */
	private WorkThread refreshThread;
	/**
	 * In seconds. It is read again on each pass of the refresh loop, so a new value applies from
	 * the next sleep. It is multiplied by 1000 as an int, so it must stay between 0 and 2147483.
	 * For example, 30 gives a 30000 ms sleep.
	 */
	private int refreshInterval = DEFAULT_SECONDS_BETWEEN_REFRESH;

	/**
	 * Used to periodically request CAN details from a selected CS.  The
	 * reason to start another thread is so the user can update details
	 * independent of the normal stats updates.
	 */
	private WorkThread refreshDetailsThread;
	/**
	 * The last selection made through updateCanDetails. Null until then, which keeps the details
	 * thread idle.
	 */
	private String detailsIpAddress;
	private Integer detailsCanId;

	/** Used to periodically refresh the details being viewed */
	private int refreshDetailsInterval = DEFAULT_DETAIL_REFRESH_INTERVAL;
	
	/** Stores the local host name */
	private String hostName;

	/*------------------------- Constructors ------------------------*/
	public ManageDiagFacade(ManageDiagReceiver listener)
	throws WrappedException
	{
		// The listener is registered before the resources are read. It stays in the list even if
		// one of the reads below throws.
		addManageDiagListener(listener);
		this.consoleHost = ResourceUtilities.getResourceString("managediag", "ConsoleHost");
		// A ConsolePort value that is not a whole number throws NumberFormatException rather than
		// WrappedException.
		this.consolePort = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "ConsolePort"));
		this.hostName = NetworkUtilities.getHostName();
	}

	/*---------------------- Public Interface ----------------------*/

	public int getRefreshInterval() { return refreshInterval; }
	public int getRefreshDetailsInterval() { return refreshDetailsInterval; }
	public String getConsoleHost() { return consoleHost; }
	public int getConsolePort() { return consolePort; }

  /**
   * Synchronized because the caller's thread and both refresh threads all draw numbers. The first
   * number handed out is 1.
   */
  private synchronized long getNextSequenceNumber()
  {
      return ++sequenceNumber;
  }

	public void setRefreshInterval(int refreshInterval)
	{
		this.refreshInterval = refreshInterval; 
	}
	public void setRefreshDetailsInterval(int refreshDetailsInterval)	
	{
		this.refreshDetailsInterval = refreshDetailsInterval; 
	}
	public void setConsoleHost(String consoleHost)	
	{
		this.consoleHost = consoleHost;  
	}
	public void setConsolePort(int consolePort) 
	{
		this.consolePort = consolePort;  
	}

	public void addManageDiagListener(ManageDiagReceiver listener)
	{
			manageDiagListeners.add(listener);
	}

	public void init()
	throws WrappedException
	{
		establishConnection(consoleHost, consolePort);
	}

	public void establishConnection(String host, int port)
	throws WrappedException 
	{
		// parseInt throws NumberFormatException, which is not wrapped, if the resource is not a
		// whole number.
		int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("managediag", "ConnectRetryAttempts"));
		// The connection is made on its own thread, so this returns before any handler exists. The
		// handler only shows up later through handleNewSocketHandler, which is why obtainHandler
		// waits.
		SocketBuilder connectToServer = new SocketBuilder();
		WorkThread connectThread = new WorkThread(connectToServer, "connectToServer",
				new Object[] {host, new Integer(port), this, new Integer(connectRetryAttempts)} );
		connectThread.start();
	}

  /**
   * Waits for a handler to appear in the addressToHandler table.
   * The connection is made on a separate thread, so the handler may
   * not be registered yet when a request is first made.
   */
	private SocketHandler obtainHandler(String ipAddress)
	throws WrappedException
	{
		SocketHandler handler = null;

		// Polls once a second for up to 15 tries, so a caller can block for about 15 seconds and
		// then get null if no handler was ever registered for ipAddress. An interrupt during the
		// sleep is swallowed and the wait goes on.
		try {
			// Wait up to 15 seconds before failing out.
			for (int i = 0; i < 15 &&
			(addressToHandler.size() < 1 || !addressToHandler.containsKey(ipAddress)); i++)
			{
				// Logs only on tries 0, 5 and 10, so a full wait writes three lines rather than
				// fifteen.
				if (i % 5 == 0)
					log.info("---> ManageDiagFacade.java::obtainHandler() waiting for handler..." +
						"ipAddress = [" + ipAddress + "],  addressToHandler = [" + addressToHandler + "]");

				try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			}

			handler = (SocketHandler)addressToHandler.get(ipAddress);
		}
		catch (Exception e)  {
			throw new WrappedException("managediag", "ManageDiagFacade.ErrorObtainingSocketHandler", e);
		}

		return handler;
	}

	// After the refresh threads are started, they loop and notify the listeners
	//  of the object events at their various intervals.
	public void startRefreshThreads()
	{
		// Each call starts a new pair of endless threads. Calling this twice doubles the request
		// rate.
		refreshThread = new WorkThread(this, "refreshCSStats");
		refreshThread.addThreadListener(this);
		refreshThread.start();

		refreshDetailsThread = new WorkThread(this, "refreshCanDetails");
		refreshDetailsThread.addThreadListener(this);
		refreshDetailsThread.start();
	}

  public void retrieveCsManageDiagBeans()
  throws WrappedException
  {
		// The handler is looked up by consoleHost, but the keys come from getHostAddress() in
		// handleNewSocketHandler. A consoleHost written as a host name rather than that textual
		// address never matches, and every request waits out the full 15 seconds.
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(consoleHost);
			messageBean.setMessageType("ManageDiagConsole.GetCsManageDiagBeans");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            // A send failure is logged and dropped. Only a failure while obtaining the handler
            // reaches the caller as WrappedException.
            try {
				log.info("ManageDiagFacade sending message, dest [" + consoleHost + "], messageType [" + "ManageDiagConsole.GetCsManageDiagBeans" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::retrieveCsManageDiagBeans(), cannot retrieve beans");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::retrieveCsManageDiagBeans(), unable to get socket handler");
  }

  public void retrieveUserItemForCan(Integer canId)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(consoleHost);
			messageBean.setMessageType("ManageDiagConsole.GetUserItemFromCan");
      // With a null canId the request goes out with no payload.
      if (canId != null) messageBean.setMessage(canId);

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + consoleHost + "], messageType [" + "ManageDiagConsole.GetUserItemFromCan" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::getUserItemForCan(), cannot retrieve User Item");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::getUserItemForCan(), unable to get socket handler");
  }

  public void requestTunnel()
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(consoleHost);
			messageBean.setMessageType("ManageDiagConsole.RegisterTunnel");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + consoleHost + "], messageType [" + "ManageDiagConsole.RegisterTunnel" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::requestTunnel(), cannot request tunnel");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::requestTunnel(), unable to get socket handler");
  }

  public void refreshCSStats()
  {
    // Sleeps before the first request, so no stats are asked for until one full interval has
    // passed. The loop has no exit.
    while (true) {
      // Go to sleep for the refresh interval
      try { Thread.sleep(refreshInterval * 1000); } catch (InterruptedException e) { e.printStackTrace(); }

      // Handler lookup and send failures are both caught here, so one failed round does not end
      // the loop.
      try {
        SocketHandler handler = obtainHandler(consoleHost);

				if ( handler != null) {
					MessageBean messageBean = new MessageBean();
					messageBean.setSender(hostName);
					messageBean.setRecipient(consoleHost);
					messageBean.setMessageType("ManageDiagConsole.GetCSStats");

					SocketMessage socketMessage = new SocketMessage(
						true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));

					log.info("ManageDiagFacade sending message, dest [" + consoleHost + "], messageType [" + "ManageDiagConsole.GetCSStats" + "]");
					handler.sendMessage(socketMessage);
				}
				else
					log.error("---> ManageDiagConsole.java::refreshCSStats(), unable to get socket handler");

      }
      catch (WrappedException e) {
        e.printStackTrace();
				log.info("---> ManageDiagFacade.java::refreshCSStats(), cannot refresh CS stats");
      }
    }
  }


  public void refreshCanDetails()
  {
    while (true) {
      // Go to sleep for the refresh interval
      try { Thread.sleep(refreshDetailsInterval * 1000); } catch (InterruptedException e) { e.printStackTrace(); }

      try {
        // Nothing is sent until updateCanDetails has run once with a non-null address and CAN id.
        // After that the last selection is repeated on every pass.
        if ((detailsIpAddress != null)  && (detailsCanId != null))
          updateCanDetails(detailsIpAddress, detailsCanId);
      }
      catch (WrappedException e) {
        e.printStackTrace();
				log.info("---> ManageDiagFacade.java::refreshCanDetails(), cannot refresh Can details");
      }
    }
  }

  /**
   * Requests aggregate stats from all Can's on the indicated server.
   */
  public void updateCanStats(String ipAddress)
  throws WrappedException
  {
    updateCSRelatedStats(ipAddress, "ManageDiagConsole.GetCSCanStats", null);
  }

  /**
   * Requests the details of a specific Can on the indicated server.
   */
  public void updateCanDetails(String ipAddress, Integer canId)
  throws WrappedException
  {
    // Records the selection so refreshCanDetails keeps repeating this request at its own interval.
    this.detailsIpAddress = ipAddress;
    this.detailsCanId = canId;

    updateCSRelatedStats(ipAddress, "ManageDiagConsole.GetCanDetails", canId);
  }

  /**
   * Requests stats on Can's on the indicated server.  If canId is not null, then
   * it requests details on the specific CAN.  Otherwise it requests general
   * stats on all Can's.
   */
  private void updateCSRelatedStats(String ipAddress, String messageType, Integer canId)
  throws WrappedException
  {
		// The socket always goes to consoleHost. ipAddress is only written into the bean as
		// recipient, so the target server is chosen by the far end, not by which handler is used.
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType(messageType);
      if (canId != null) messageBean.setMessage(canId);

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + messageType + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::updateCSRelatedStats(), cannot retrieve CS Stats");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::updateCSRelatedStats(), unable to get socket handler");
  }

  public void retrieveMonitoredCan(String ipAddress)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType("ManageDiagConsole.RetrieveMonitoredCan");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + "ManageDiagConsole.RetrieveMonitoredCan" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::retrieveMonitoredCan(), cannot retrieve Monitored Can");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::retrieveMonitoredCan(), unable to get socket handler");
  }

  public void setMonitoredCan(String ipAddress, Integer monitoredCanId)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType("ManageDiagConsole.SetMonitoredCan");
      if (monitoredCanId != null) messageBean.setMessage(monitoredCanId);

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + "ManageDiagConsole.SetMonitoredCan" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::setMonitoredCan(), cannot set Monitored Can");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::setMonitoredCan(), unable to get socket handler");
  }

  public void findInconsistentCans(String ipAddress)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType("ManageDiagConsole.FindInconsistentCans");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + "ManageDiagConsole.FindInconsistentCans" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::findInconsistentCans(), cannot find inconsistent cans");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::findInconsistentCans(), unable to get socket handler");
  }

  public void retrieveServerInconsistencies(String ipAddress)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType("ManageDiagConsole.RetrieveServerInconsist");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + "ManageDiagConsole.RetrieveServerInconsist" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::retrieveServerInconsistency(), cannot retrieve server inconsistencies");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::retrieveServerInconsistency(), unable to get socket handler");
  }

  public void clearServerInconsistencies(String ipAddress)
  throws WrappedException
  {
		SocketHandler handler = obtainHandler(consoleHost);

		if ( handler != null) {
			MessageBean messageBean = new MessageBean();
			messageBean.setSender(hostName);
			messageBean.setRecipient(ipAddress);
			messageBean.setMessageType("ManageDiagConsole.ClearServerInconsist");

			SocketMessage socketMessage = new SocketMessage(
        			true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
            try {
				log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" + "ManageDiagConsole.ClearServerInconsist" + "]");
                handler.sendMessage(socketMessage);
            } catch (WrappedException e) {
				log.info("---> ManageDiagFacade.java::clearServerInconsistencies(), cannot clear server inconsistencies");
            }
		}
		else
			log.error("---> ManageDiagFacade.java::clearServerInconsistencies(), unable to get socket handler");
  }

  public void retrieveDetailedCans(String ipAddress)
  throws WrappedException
  {
      SocketHandler handler = obtainHandler(consoleHost);

      if (handler != null){
          // The detailed can bean uses the ipAddress field in this way.
          CsManageDiagBean tmpCSManageDiagBean = new CsManageDiagBean();
          tmpCSManageDiagBean.setIpAddress(ipAddress);

          MessageBean messageBean = new MessageBean();
          messageBean.setSender(hostName);
          messageBean.setRecipient(ipAddress);
          messageBean.setMessageType("ManageDiagConsole.RetrieveDetailedCans");
          // The bean carries only the ipAddress, which the detailed-can reply uses to name the
          // server.
          messageBean.setMessage(tmpCSManageDiagBean);

          SocketMessage socketMessage =
                  new SocketMessage(true, getNextSequenceNumber(), Base64.compressAndEncode(messageBean.toXML()));
          try {
              log.info("ManageDiagFacade sending message, dest [" + ipAddress + "], messageType [" +
				  "ManageDiagConsole.RetrieveDetailedCans" + "]");
              handler.sendMessage(socketMessage);
          }
          catch (WrappedException e) {
              log.info("---> ManageDiagFacade.java::retrieveCanDetails(), cannot retrieve Can details");
          }
      } else log.error("---> ManageDiagFacade.java::retrieveCanDetails(), unable to get socket handler");
  }


/*--------------------------------------------------------------------------------
 * Inherited methods to handle socket messages
 *--------------------------------------------------------------------------------*/

  public void processMessage(SocketHandler handler, SocketMessage socketMessage)
  {
      String messageText = null;

      try {

      	// Undoes Base64.compressAndEncode used on every outgoing message. The two steps must stay
      	// in this order on both sides.
      	messageText = Base64.decodeAndDecompress(socketMessage.getMessage());
      	socketMessage.getSequenceNumber();

      	// Convert the text to a message bean
      	MessageBean messageBean = (MessageBean) GenericObjectBean.decodeXML(messageText);
      	String messageType = messageBean.getMessageType();
      	String sender = messageBean.getSender();
      	String recipient = messageBean.getRecipient();

      	// Get the message, and the message's class (if it is not null)
      	Object message = messageBean.getMessage();
      	Class messageClass = null;
      	if (message != null) messageClass = message.getClass();

        log.info("ManageDiagFacade received message, messageType [" + messageType +
	        "], sender [" + sender + "], recipient [" + recipient + "]");

      	// Process the message.
        if (messageType.equals("ManageDiagAgent.ReturnCSStats")) {
          // A payload of another class throws ClassCastException. The catch below logs it and the
          // message is lost.
          CsManageDiagBean csManageDiagBean = (CsManageDiagBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(1);
          event.setUpdateObject(csManageDiagBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnCSCanStats")) {
          CsManageDiagBean csManageDiagBean = (CsManageDiagBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(2);
          event.setUpdateObject(csManageDiagBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnCanDetails")) {
          CsManageDiagBean csManageDiagBean = (CsManageDiagBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(3);
          event.setUpdateObject(csManageDiagBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnMonitorCanId")) {
          // The monitored CAN id comes back as a bare Integer, not wrapped in a bean.
          Integer canId = (Integer) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(7);
          event.setUpdateObject(canId);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.SendingDebugMessage")) {
          DebugMessageBean debugMessageBean = (DebugMessageBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(4);
          event.setUpdateObject(debugMessageBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagConsole.ReturnCsManageDiagBeans")) {
          // This reply and ReturnUserItem use the ManageDiagConsole prefix, while the other
          // replies use ManageDiagAgent. The strings must match the sender exactly.
          GenericListBean listBean = (GenericListBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(5);
          event.setUpdateObject(listBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagConsole.ReturnUserItem")) {
          lorlelin.beans.UserBean userItemBean = (lorlelin.beans.UserBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(6);
          event.setUpdateObject(userItemBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnInconsistentCans")) {
          GenericListBean listBean = (GenericListBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(8);
          event.setUpdateObject(listBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnServerInconsist")) {
          GenericListBean listBean = (GenericListBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(9);
          event.setUpdateObject(listBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ClearedServerInconsist")) {
          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          // No update object is set, so listeners get this event with no payload.
          event.setUpdateEventType(10);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
        else if (messageType.equals("ManageDiagAgent.ReturnDetailedCans")) {
          CsManageDiagBean csManageDiagBean = (CsManageDiagBean) message;

          // Set up the update bean to provide to the listeners.
          ManageUpdateEvent event = new ManageUpdateEvent();
          event.setUpdateEventType(11);
          event.setUpdateObject(csManageDiagBean);

          // Send the returned object to the listeners
          sendUpdateToListeners(event);
        }
      }
      catch (Exception e) {
          log.error(e);
          e.printStackTrace();
      }
  }

  private void sendUpdateToListeners(ManageUpdateEvent event)
  {
      // Listeners run on the thread that delivered the socket message. An exception from one
      // listener skips the rest and is caught in processMessage.
      for (int i = 0; i < manageDiagListeners.size(); i++) {
        ManageDiagReceiver tmpListener = (ManageDiagReceiver) manageDiagListeners.get(i);
          tmpListener.receiveManageDiagUpdate(event);
      }
  }

  public void handleNewSocketHandler(SocketHandler handler)
  {
  	// The socket associated with the handler is connected to the server
  	//  that the handler is associated with.
  	// Obtain the ip address of the server and keep the mapping from address
  	//  to handler.
  	// This way later on we can look up the handler in order to send
  	//  messages to the server.
  	String address = handler.getSocket().getInetAddress().getHostAddress();
  	  	// A second handler for the same address replaces the first in the table without closing
  	  	// it.
  	  	addressToHandler.put(address, handler);
  		log.info("ManageDiagFacade ADDED HANDLER thread = [" + Thread.currentThread() +
  			"], address = [" + address + "],  addressToHandler = [" + addressToHandler + "]");
  }

  public void handleFinishedSocketHandler(SocketHandler handler)
  {
  	// The socket the handler was associated with was closed.
  	// Remove the mapping from address to that handler.
  	String address = handler.getSocket().getInetAddress().getHostAddress();
  			// Removal is by address, not by handler. If an older handler for an address finishes
  			// after a newer one replaced it, the newer mapping is removed too.
  			addressToHandler.remove(address);
  			log.info("ManageDiagFacade REMOVED HANDLER thread = [" + Thread.currentThread() +
  					"], address = [" + address + "],  addressToHandler = [" + addressToHandler + "]");
  }

  public void handleReceivedMessage(SocketHandler handler, SocketMessage message)
  {
  	processMessage(handler, message);
  }

  /**
   * The worker threads notify us of finished runs and of exceptions.  Finished
   *  events are logged; for exceptions the inner throwable's stack trace is logged.
   */
  public void eventGenerated(GenericEvent event)
  {
    // Both refresh threads report here. Since their loops never return, a finish event is not
    // expected while they run normally.
    String eventType = (String) event.getAttribute("EventType");
    if ("FinishedEvent".equals(eventType)) {
        log.info("ManageDiagFacade received finish event");
    }
    else if ("ExceptionEvent".equals(eventType)) {
    	log.error("ManageDiagFacade detected an error while refreshing, attributesMap = \n" + event.getAttributesMap());

    	// Dump out the inner throwable that was caught by the thread.
    	Throwable t = (Throwable) event.getAttribute("Inner Throwable");
    	StringWriter stringWriter = new StringWriter();
    	PrintWriter printWriter = new PrintWriter(stringWriter);
    	t.printStackTrace(printWriter);
    	log.error("ManageDiagFacade providing error stack trace\n" + stringWriter.toString());
    }
  }

}
