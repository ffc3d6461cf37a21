package com.priritia.communication.routing;

/**
 * Routing layer constants and parameter(s).
 */
public interface RoutingLayerConstants {

  /* message attributes */
  
  /* Routing Agent initialization parameters */
  public static final String ATTRIBUTE_ROUTING_AGENT_INIT_PARAMS = "routingAgentInitParams";

  /* Participant ID */
  public static final String ATTRIBUTE_PARTICIPANT_ID = "participantId";
  
  /* Participant IDs list */
  public static final String ATTRIBUTE_PARTICIPANT_IDS = "participantIds";
  
  /* Routing Agent ID */
  public static final String ATTRIBUTE_ROUTINGAGENT_ID = "routintAgentId";
  
  /* Routing Agent IDs */
  public static final String ATTRIBUTE_ROUTINGAGENT_IDS = "routintAgentIds";
  
  /* remote ip Routing Agent ID */
  public static final String ATTRIBUTE_REMOTE_IPS = "remote-ips";
  
  /* Response status */
  public static final String ATTRIBUTE_RESPONSE_STATUS = "responseStatus";

  /* OK status */
  public static final String ATTRIBUTE_RESPONSE_OK = "OK";

  /* Error status */
  public static final String ATTRIBUTE_RESPONSE_ERROR = "ERROR";
  
  /* Error code */
  public static final String ATTRIBUTE_ERROR_CODE = "errorCode";
  
  /* Error message */
  public static final String ATTRIBUTE_ERROR_MESSAGE = "errorMessage";
  
  /* presence */
  public static final String ATTRIBUTE_IS_PRESENCE = "isPresence" ;
  
  /* notification event code in discovery message */
  public static final String ATTRIBUTE_NOTIFICATION_EVENT = "notificationEventCode" ;
  /**
   * Codes carried under ATTRIBUTE_NOTIFICATION_EVENT. 0 means unknown.
   */
  public static final int ATTRIBUTE_EVENT_UNKNOWN = 0;
  public static final int ATTRIBUTE_EVENT_PIPECLOSED = 1;
  public static final int ATTRIBUTE_EVENT_PARTICIPANT_REGISTERED = 2;
  public static final int ATTRIBUTE_EVENT_PARTICIPANT_UNREGISTERED = 3;

  /**
   * Codes 4 to 6 refine a pipe close by reconnect, keep-alive or IOException.
   */
  public static final int ATTRIBUTE_EVENT_PIPECLOSED_RECONNECT = 4;
  public static final int ATTRIBUTE_EVENT_PIPECLOSED_KEEPALIVE = 5;
  public static final int ATTRIBUTE_EVENT_PIPECLOSED_IOException = 6;

  /**
   * Key of the notification timestamp attribute.
   */
  public static final String ATTRIBUTE_NOTIFY_TIMESTAMP =  "notify_timestamp";  
  
  /* operation in protocol */
  public static final String ATTRIBUTE_OPERATION = "operation";
  
  /* updated data */
  public static final String ATTRIBUTE_UPDATED_DATA = "updatedData";
  
  /* targeted object (Participant or presence) */
  public static final String ATTRIBUTE_TARGETED_OBJECT = "targetObject";
  
  /* targeted object list (Participant, List or presence) */
  public static final String ATTRIBUTE_TARGETED_OBJECTS = "targetObjects";

  /**
   * Key of the protocols attribute.
   */
  public static final String ATTRIBUTE_PROTOCOLS = "protocols";

  /**
   * Default discovery handler port. The server side uses SERVER_DISCOVERY_HANDLER_PORT, 9000.
   */
  public static final int DEFAULT_DISCOVERY_HANDLER_PORT = 1234;
  
  /**
   * Network timeout wait time in ms
   */
  public static final int  DEFAULT_NETWORK_TIMEOUT = 10*1000;


  /**
   * Default server discovery handler port
   */
  public static final int SERVER_DISCOVERY_HANDLER_PORT = 9000;

    /**
     * Starting capacity for hash-based maps.
     */
    public static final int INITIAL_HASH_CAPACITY = 32;
  
  /*
   *  Operation attributes.
   */
  public static final int  OPERATION_ADDED = 1;
  
  /**
   * Operation codes for ATTRIBUTE_OPERATION: 1 added, 2 removed.
   */
  public static final int  OPERATION_REMOVED = 2;
  
  /** 
   * The URL Path to retrieve initialization parameters from the server.
   */
  public static final String INIT_PARAMS_URL_PATH = 
    "http://localhost:8080/initParameters.txt";

  /**
   * The URL Path to tunnel the messages through HTTP relay
   */
  public static final String HTTP_RELAY_URL_PATH = "/mionet4/HttpRelay";

  public static final String ROUTING_AGENT_INIT_PARAMETERS = "RAinitParameters";

    /**
     * Connection type codes 1 to 6: HTTP relay, TCP relay, UDP LAN, UDP WAN, TCP LAN, TCP WAN.
     */
    public static final int TYPE_ACTIVE_CONNECTION_HTTP_RELAY = 1;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_RELAY = 2;
    public static final int TYPE_ACTIVE_CONNECTION_UDP_LAN = 3;
    public static final int TYPE_ACTIVE_CONNECTION_UDP_WAN = 4;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_LAN = 5;
    public static final int TYPE_ACTIVE_CONNECTION_TCP_WAN = 6;
    
    /**
     * String keys, not values.
     */
    public static final String  WAITING_SERVER_TIME = "waiting-server-time";
    public static final String  NO_SERVER = "no-server";
    // WAIT begin send UDP first DISCOVERY message
    public static final int DELAY_UDP_DISCOVERY = 5000;
    
    // UDP many send
    public static final int TRY_COUNT_SYNC_MSG = 3;
    
}
