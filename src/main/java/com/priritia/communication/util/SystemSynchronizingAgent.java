package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

/**
 * Support the method to send a synchronous system message
 * 
 *
 */
public class SystemSynchronizingAgent extends SynchronizingAgent
{
  private static Log log = LogFactory.getLog(SystemSynchronizingAgent.class);

  /**
   * Read once at class load, so changing the log level later does not turn these debug lines on or
   * off.
   */
  private static final boolean DEBUG = log.isDebugEnabled();

  private static SystemSynchronizingAgent singleton = null;

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized SystemSynchronizingAgent getSingleton()
  {
    if (singleton == null)
    {
      singleton = new SystemSynchronizingAgent();
    }

    return singleton;
  }
  
  /**
   * default Consturctor
   */
  private SystemSynchronizingAgent()
  {
    super();
  }

  /**
   * Sends message to the dest routing agent synchronously, and wait for its response.
   *
   * @param dest the recipient
   * @param message the message to send
   * @param isSecure secure flag
   * @param timeout  wait timeout
   * @return the received message
   * @throws Exception if any
   */
  public Message sendSynchronous(int systemMessageType, 
      RoutingAgentId dest, 
      Message message, 
      boolean isSecure, 
      int timeout) throws Exception
  {
    if (DEBUG)
    {
      log.debug("======== start sendSynchronous..." + dest.getName()+", timeout="+timeout);
    }

    SynchResponse synchResponse = new SynchResponse(1);

    //before message send message to routing agent, we should choose the one to send message    
    RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();

    //should add a synch id for message.
    int synchId = 0;
    // A SYNCH_ID already on the message is reused, so a caller may choose the id the response is
    // matched by. Otherwise a new id is taken and written onto the message.
    if (message.attributeExists("SYNCH_ID"))
    {
      synchId = message.getIntegerAttribute("SYNCH_ID");
    }
    else
    {
      synchId = getNextSynchId();
      message.addAttribute("SYNCH_ID", synchId);
    }

    Integer synchIdObject = new Integer(synchId);

    //set priority 10		
    message.setPriority(Message.PRIORITY_HIGH);
    message.addAttribute("SystemMessage", systemMessageType);


    // the source routingAgentId on the message should be set as the local
    // routingAgentId
    CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());
    CommunicationUtility.setDestinationRoutingAgent(message, dest);

    //put the synchResponse to hashtable for later check when receive response    
    pendingSynchResponses.put(synchIdObject, synchResponse);
    // The pending entry is registered above, before routing, so a response that arrives at once
    // still has an entry to match.
    routingAgent.routeMessage(message);

    // A response already complete by this point skips the wait entirely.
    synchronized (synchResponse)
    {
      //if the response is not complted then wait
      if (!synchResponse.isResponseComplete())
      {
        // -1 waits without limit. Object.wait(0) also waits without limit, and any other negative
        // value makes wait throw IllegalArgumentException.
        if (timeout != -1)
        {
          synchResponse.wait(timeout);
        }
        else
        {
          synchResponse.wait();
        }
      }
    }

    // The entry is removed once the wait returns, whether the response came or the wait timed out.
    pendingSynchResponses.remove(synchIdObject);

    // An exception recorded on the response is thrown before the timeout check is made.
    if (synchResponse.getException() != null)
    {
      throw synchResponse.getException();
    }

    boolean debug = ResourceUtilities.getResourceBoolean("priritia4", "DEBUG", false);
    // Still incomplete after the wait means the timeout ran out. With the priritia4 DEBUG resource
    // set, the server lookup result is added to the error text. If the lookup fails it is logged
    // and reported as null.
    if (!synchResponse.isResponseComplete())
    {
      String ex = "";
      if (debug)
      {
        String udpServerFinderUrl = ResourceUtilities.getResourceString("priritia4", "UdpDiscoveryServerFinderUrlPath");
        String serverIp = null;
        if (StringUtils.isNotEmpty(udpServerFinderUrl))
        {
          try
          {
            String urlPath = udpServerFinderUrl + "?routingAgentId=" + URLEncoder.encode(dest.getName(), "UTF-8");
            serverIp = HttpClientUtility.executeHttpGet(urlPath);
          }
          catch (Exception e)
          {
            log.error("", e);
          }
  
          ex += "centralServer=" + serverIp + ",";
        }
      }

      ex += "Synchronization timeout - dest=" + dest.getName() + ", systemMessageType=" + systemMessageType + ", message=" + message.getMessageId()+ " , Message="+message.debug();

      if (DEBUG)
      {
        log.debug(ex);
      }

      throw new Exception(ex);
    }

    if (DEBUG)
    {
      log.debug("======== end sendSynchronous..." + dest.getName());
    }

    // Only the first response message is returned.
    return (Message) synchResponse.getResponseMessages().get(0);
  }
}
