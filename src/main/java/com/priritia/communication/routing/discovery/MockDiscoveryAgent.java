/*
 * Discovery agent that answers its two lookups from fixed values instead of querying anything.
 * Each lookup first initializes the discovery state for the routing agent id it names. It then
 * returns a one-element list holding a RoutingAgentConnectionInfo built from a map of
 * RoutingAgentId, ParticipantId, PipeType "1" and InitString "localhost:1111". The central-server
 * lookup names the centralRA passed to the constructor, and the init-parameter lookup names
 * remoteRA.
 */
package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a Mock class of the DiscoveryAgent. It just
 * store the provided parameter and simulate the actual operations.
 *
 */
public class MockDiscoveryAgent extends DiscoveryAgentImpl
{
  public static final Logger log = LoggerFactory.getLogger( MockDiscoveryAgent.class );

  public static final String CENTRAL_SERVER = "CentralServer";
  public static final String REMOTE_SERVER = "RemoteServer";
  public static final String LOCAL_SERVER = "LocalServer";

	
    final static int handlerPort = 1234;
    final static int serverPort = 1111;

	private String localServer;
  private String remoteServer;
  private String centralServer;
  private String remoteIP;

  /**
   * Only centralRA and remoteRA feed the lookups below; the other two values are just stored.
   */
  public MockDiscoveryAgent( String localRA, String remoteRA, String centralRA, String remRemoteIP ) {
    localServer = localRA;
    remoteServer = remoteRA;
    centralServer = centralRA;
    remoteIP = remRemoteIP;
  }

  protected List getListOfAvailableCentralServers()
  {
    List preferredServerList = new ArrayList();

    RoutingAgentId raId = new RoutingAgentId( centralServer );
    
		// initialize the connection state for this raId
    initDiscoveryRoutingAgentState(raId);

		DiscoveryRoutingAgentState drs = (DiscoveryRoutingAgentState) this.getDiscoveryRoutingAgentStates().get( raId );
		
		StringBuffer sbuf = null;
		// A fixed host name, so the returned entry always points at the local machine.
		String ips = "localhost";
    
    Map prefserver2 = new HashMap();
		prefserver2.put( "RoutingAgentId", raId.getName() );
		prefserver2.put( "ParticipantId", raId.getName() );


		prefserver2.put( "PipeType", String.valueOf( 1 ) );

    sbuf = new StringBuffer();
    // With ips "localhost" and serverPort 1111 this builds "localhost:1111".
    sbuf.append( ips ).
				append( ":" ).
				append( serverPort );

		prefserver2.put( "InitString", sbuf.toString() );
		
		RoutingAgentConnectionInfo hint2 = new RoutingAgentConnectionInfo( prefserver2 );

		preferredServerList.add( hint2 );
    
    return preferredServerList;
  }
  
  


  /**
   * Both arguments are ignored: whatever raId is asked for, the answer describes remoteServer, on
   * the same host and port as the central server.
   */
  protected List requestRoutingAgentInitParameter( RoutingAgentId raId, int retryTime )
  {
    List routingAgentsInitParams = new ArrayList();
		
		
		RoutingAgentId rid = new RoutingAgentId( remoteServer );
		
		
		// initialize the connection state for this raId
    initDiscoveryRoutingAgentState(rid);

		StringBuffer sbuf = null;

    String ips = "localhost";
    
    Map prefserver2 = new HashMap();
		prefserver2.put( "RoutingAgentId", rid.getName() );
		prefserver2.put( "ParticipantId", rid.getName() );

		// PipeType is stored as the string "1", the same as in the central-server entry.
		prefserver2.put( "PipeType", String.valueOf( 1 ) );

    sbuf = new StringBuffer();
    sbuf.append( ips ).
				append( ":" ).
				append( serverPort );
      
		prefserver2.put( "InitString", sbuf.toString() );
		
		RoutingAgentConnectionInfo hint2 = new RoutingAgentConnectionInfo( prefserver2 );

		routingAgentsInitParams.add( hint2 );


    return routingAgentsInitParams;
  }
}
