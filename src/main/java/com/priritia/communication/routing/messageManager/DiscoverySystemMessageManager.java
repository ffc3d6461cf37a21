/*
 * Answers discovery requests with the connection parameters a peer can use to reach this node, and
 * relays discovery responses to the synchronizing agent. For a request, generateInitParam builds
 * one line per endpoint for each protocol that both sides list. That text, or an error status,
 * goes back to the source routing agent as a system response. When both sides allow UDP, a
 * background task also adds UDP discovery toward the requester unless a direct pipe to it already
 * exists. findUDPdiscoveryServerIP chooses the UDP server address for both of these paths.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.RoutingAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DiscoverySystemMessageManager implements MessageListener
{
    private static Logger log = LoggerFactory.getLogger(
            DiscoverySystemMessageManager.class);
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * When this setting is non-empty, generateInitParam offers no endpoints at all and returns an
     * empty string.
     */
    private static final String DEBUG_RELAY = ResourceUtilities.getResourceString("priritia4", "DebugRelay");
    /**
     * This port is advertised with every UDP entry; 3478 is the fallback passed to the resource
     * lookup.
     */
    private int serverUdpPort=ResourceUtilities.getResourceInt("udpTraversal","DiscoveryServerPort",3478);
    /**
     * findUDPdiscoveryServerIP compares this to the literal "[RESOURCE NOT FOUND]" to decide
     * whether the HTTP lookup may be tried.
     */
    private static final String udpServerFinderUrl = ResourceUtilities.getResourceString("priritia4", "UdpDiscoveryServerFinderUrlPath");
    public DiscoverySystemMessageManager()
    {
    }
    public void receiveMessage( Message receivedMsg, Channel assocChannel )
    {
        // Responses are only relayed, together with their channel, and are never answered.
        if ( SystemMessageManager.isSystemResponseMessage( receivedMsg ) )
        {
            if(DEBUG)
            {
                log.debug("receivedMsg:\n"+receivedMsg.debug());
            }
            SystemSynchronizingAgent.getSingleton().receiveMessage(
                    receivedMsg, assocChannel );
            return;
        }
        Message response = SystemSynchronizingAgent.getSingleton().
			createResponseMessage( receivedMsg );
        response.setDestination(receivedMsg.getSource());
        // A failure while building the parameters still produces a reply, with responseStatus
        // ERROR and the exception text, so a reply is sent either way.
        try
        {
            String initParams = generateInitParam(receivedMsg);//for multiple local Ipaddresses..
            response.addAttribute( "routingAgentInitParams", initParams );
            response.addAttribute( "responseStatus", "OK");
            if(DEBUG)
            {
                log.debug("initParams:\n"+initParams);
            }
        }
        catch (Exception ex)
        {
            log.error(receivedMsg+" ERROR",ex);
            response.addAttribute( "errorMessage", ex.toString());
            response.addAttribute( "responseStatus", "ERROR");
        }
        // Marking the reply as a response makes a receiving DiscoverySystemMessageManager relay it
        // rather than treat it as a new request.
        SystemMessageManager.setSystemResponseMessage( response );

        RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(receivedMsg);
        SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
        systemMessageManager.sendSystemMessage( SystemMessageManager.TYPE_SYSTEM_MESSAGE_DISCOVERY,
                        sourceRoutingAgentId, response, true );

    }

    public void handleException( Exception exception )
    {
        log.error( exception );
    }

    private String generateInitParam(final Message message)
    {
        if(StringUtils.isNotEmpty(DEBUG_RELAY)) {
            return "";
        }

        StringBuffer buffer=new StringBuffer();
        List addresses = CommunicationUtility.getLocalInetAddresses();
        int port = InternalCommunicationFactory.getSingleton().getDiscoveryAgent().getListeningPort();
        String protocols = ResourceUtilities.
                            getResourceString("priritia4", "Protocols").toLowerCase();
        // A request without a "protocols" attribute is treated as empty, which disables every
        // protocol below. Matching is a case-insensitive substring test: local "TCP,UDP" against
        // requested "udp" yields only the UDP entry, and "http" would also match inside "https".
        String srcProtocols = message.getStringAttribute("protocols");
        if(srcProtocols==null)srcProtocols="";
        srcProtocols=srcProtocols.toLowerCase();
        final RoutingAgentId routingAgentId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();

        // This is kept because the UDP work below is submitted differently when TCP entries are
        // offered too.
        boolean enabledTcp=protocols.indexOf("tcp")>-1 && srcProtocols.indexOf("tcp")>-1;
        if(enabledTcp)
        {
            Iterator iterator=addresses.iterator();
            while (iterator.hasNext())
            {
                InetAddress address=(InetAddress)iterator.next();
                String ip=address.getHostAddress();
                // Each local address gets its own line, and all lines use the discovery agent's
                // listening port. The HTTP block below repeats this with a different code.
                buffer.append(CommunicationUtility.generateInitParamStringBuffer(routingAgentId, 1, ip, String.valueOf(port)));
                buffer.append("\n");
            }
        }
        if(protocols.indexOf("http")>-1 && srcProtocols.indexOf("http")>-1)
        {
            Iterator iterator=addresses.iterator();
            while (iterator.hasNext())
            {
                InetAddress address=(InetAddress)iterator.next();
                String ip=address.getHostAddress();
                buffer.append(CommunicationUtility.generateInitParamStringBuffer(routingAgentId, 4, ip, String.valueOf(port)));
                buffer.append("\n");
            }
        }
        if(protocols.indexOf("udp")>-1 && srcProtocols.indexOf("udp")>-1)
        {
            // UDP setup toward the requester runs on the work distributor rather than inline, so
            // building the reply does not wait for it. When TCP is also offered, the task is
            // submitted with 5000 as an extra argument.
            Runnable work = new Runnable()
               {
                   public void run()
                   {
                       initUDPdiscovery(message);
                   }
               };
            if(enabledTcp)
            {
                WorkDistributor.getWorkDistributorSingleton().doWork(
                   1, work, 5000);
            }
            else
            {
                WorkDistributor.getWorkDistributorSingleton().doWork(
                   1, work);
            }
            RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
            // Unlike TCP and HTTP, UDP adds a single line. That line names the chosen UDP server
            // address and serverUdpPort instead of a local address.
            String udpServerIp = findUDPdiscoveryServerIP(sourceRoutingAgentId);
            buffer.append(CommunicationUtility.generateInitParamStringBuffer(
                        routingAgentId,
                        2,
                        udpServerIp,
                        String.valueOf(serverUdpPort)));
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private void initUDPdiscovery(Message message)
    {
        RoutingAgentId sourceRid = CommunicationUtility.getSourceRoutingAgent(message);
        // If a direct pipe to the requester already exists, UDP discovery is skipped and nothing
        // is added.
        boolean hasDirectPipe=((RoutingAgentImpl)InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton()).hasDirectPipe(sourceRid);
        if(hasDirectPipe)
        {
            if(DEBUG)
            {
                log.debug("initUDPdiscovery - routing agent already has a direct pipe");
            }
        }
        else
        {
            String udpServerIp = findUDPdiscoveryServerIP(sourceRid);
            // These parameters name the requester's routing agent, not the local one, and are
            // handed over under the "RAinitParameters" key.
            StringBuffer sb=CommunicationUtility.generateInitParamStringBuffer(
                      sourceRid,
                      2,
                      udpServerIp,
                      String.valueOf(serverUdpPort));
            Map params=new HashMap();
            params.put("RAinitParameters",sb.toString());
            InternalCommunicationFactory.getSingleton().
                        getDiscoveryAgentSingleton().
                        addDiscoveryToRoutingAgent(sourceRid,params);
        }
    }

    public static String findUDPdiscoveryServerIP(RoutingAgentId destinationRoutingAgentId)
    {
        String serverIp=null;
        RoutingAgentId localRoutingAgentId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        // The HTTP lookup runs only when the local routing agent name sorts lower and the finder
        // URL is not "[RESOURCE NOT FOUND]". For example, local "alpha" to destination "beta"
        // queries the URL, while "beta" to "alpha" uses the central server. Any exception during
        // the request also falls back to the central server address.
        if( localRoutingAgentId.getName().compareTo(destinationRoutingAgentId.getName())<0
            && !"[RESOURCE NOT FOUND]".equals(udpServerFinderUrl) )
        {
            try
            {
                String urlPath = udpServerFinderUrl +"?routingAgentId=" +
                                 URLEncoder.encode(destinationRoutingAgentId.getName(), "UTF-8");
                serverIp=HttpClientUtility.executeHttpGet(urlPath);
            }
            catch(Exception e)
            {
                log.error("",e);
                serverIp=getCentralServerIP();
            }
        }
        else
        {
            serverIp=getCentralServerIP();
        }
        return serverIp;
    }

    /**
     * Reads the central server address from the discovery agent singleton, which must be a
     * DiscoveryAgentImpl for the cast to succeed.
     */
    private static String getCentralServerIP()
    {
        return ((DiscoveryAgentImpl)InternalCommunicationFactory.
            getSingleton().getDiscoveryAgentSingleton()).getCentalServerIP();
    }
}
