/*
 * Holds one shared factory and hands out lazily created single instances of the security,
 * authorization, participant, presence, logging and channel managers, plus new channels, messages
 * and participants on each call. Channel creation always fetches the shared channel manager first
 * and passes it into each new channel. Local participant creation reads a resource flag: with
 * authentication on, it either names the participant locally or asks the security agent to
 * authenticate; with it off, it builds the name locally. In the local-name cases it also records
 * an extended-to-plain id mapping in the security agent.
 */
package com.priritia.communication;

import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelImpl;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.channel.ChannelManagerImpl;
import com.priritia.communication.channel.ChannelProcessorDescriptor;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.channel.ParticipantManagerImpl;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.presence.PresenceManagerImpl;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.security.SecurityAgentImpl;
import com.priritia.communication.subscription.PublisherChannel;
import com.priritia.communication.subscription.PublisherChannelImpl;
import com.priritia.communication.subscription.SubscriberChannel;
import com.priritia.communication.subscription.SubscriberChannelImpl;
import com.priritia.communication.util.ActionLoggingManager;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.List;

/**
 * @see This class has capability of creating instances which are in pririTia
 * communication library.
 * To instantiate: CommunicationFactory.getSingleton().method..
 *
 */
public class CommunicationFactory {

	/**
	 * These managers are static, so every caller shares them; they are set lazily under the
	 * factory instance lock and never cleared here.
	 */
	private static SecurityAgent securityAgentSingleton;
	private static AuthorizationAgent userAuthorizationAgentSingleton;
	private static AuthorizationAgent nodeAuthorizationAgentSingleton;

	private static ParticipantManager participantManagerSingleton;
	private static PresenceManager presenceManagerSingleton;
	private static ActionLoggingManager actionLoggingManagerSingleton;
    private static ChannelManager channelManagerSingleton;	  
	private static CommunicationFactory singletonInstance = null;
    static private Logger log = LoggerFactory.getLogger(CommunicationFactory.class);
    static private final boolean DEBUG = log.isDebugEnabled();

	
	
	/**
	 * This class will be a singleton in the VM.
	 * @return singleton instance of this class
	 */
	public static synchronized CommunicationFactory getSingleton () {

		// Static synchronized, so two threads calling at once still get the same instance.
		if( singletonInstance == null ) {
			singletonInstance = new CommunicationFactory();						
		}

		return singletonInstance;
	}
	
	/**
	 * Instance getters are synchronized on the single factory, so lazy creation of any manager
	 * happens one thread at a time.
	 */
	public synchronized PresenceManager getPresenceManagerSingleton () {

		if( presenceManagerSingleton == null ) {
			presenceManagerSingleton = createPresenceManagerSingleton ();
		}

		return presenceManagerSingleton;
	}

	public synchronized SecurityAgent createSecurityAgent () {

		if( securityAgentSingleton == null ) {
			securityAgentSingleton = SecurityAgentImpl.createSecurityAgent ();
		}

		return securityAgentSingleton;
	}

	public synchronized AuthorizationAgent getUserAuthorizationAgentSingleton () {

		if( userAuthorizationAgentSingleton == null ) {
			// The user and node agents are separate singletons, built by the same static method
			// with the arguments 1 and 2.
			userAuthorizationAgentSingleton = AbstractAuthorizationAgent.createAuthorizationAgent(1);
		}

		return userAuthorizationAgentSingleton;
	}

	public synchronized AuthorizationAgent getNodeAuthorizationAgentSingleton () {

		if( nodeAuthorizationAgentSingleton == null ) {
			nodeAuthorizationAgentSingleton = AbstractAuthorizationAgent.createAuthorizationAgent(2);
		}

		return nodeAuthorizationAgentSingleton;
	}


	public synchronized ParticipantManager getParticipantManagerSingleton () {

		if(	participantManagerSingleton == null ) {
			participantManagerSingleton =
				createParticipantManagerSingleton();
		}
		return participantManagerSingleton;
	}
	
	public synchronized ChannelManager getChannelManagerSingleton () {

		if(	channelManagerSingleton == null ) {
			channelManagerSingleton = createChannelManagerSingleton();
		}
		return channelManagerSingleton;
	}

	
	/*
	 * create functions          
	 */
	
	public Message createMessage () {

        return new MessageImpl ();
    }        	

	public LocalParticipant createLocalParticipant (String participantName, Authentication auth)
		throws PririTiaAuthenticationException {
		return createLocalParticipant (participantName, null, auth);
	}


	/**
	 * With authentication on, an empty name or null auth fails. No user name with node id -1
	 * builds the id locally; any other auth goes to the security agent. With authentication off,
	 * the id is always built locally. A middle name gives the id "p-m" for name "p" and middle
	 * "m".
	 */
	public LocalParticipant createLocalParticipant (String participantName,
			String middleName, Authentication auth)
    	throws PririTiaAuthenticationException {
		
		// Read from the "priritia4" resources, and false when the key is absent.
		boolean enableAuthentication = 
			ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthentication", false);
		if (DEBUG) log.debug ("enableAuthentication="+enableAuthentication);

		LocalParticipant localParticipant = null;
		if (DEBUG) log.debug ("participantName:"+participantName+",auth:"+auth);

        // The security agent is created even when authentication is off, because that branch also
        // writes to its participant map.
        SecurityAgent securityAgent = getSingleton ().createSecurityAgent ();

        if (enableAuthentication) {
        	try {
	        	// This exception is raised inside the try, so one of the catches below wraps it
	        	// once more before it leaves the method.
	        	if (StringUtil.isEmpty (participantName) || auth == null) {
	        		throw new PririTiaAuthenticationException ("name or auth is empty");
	        	}
	        	if (auth.getUserName() == null && auth.getNodeId() == -1) { //No UserName and No NodeId
	        		if (middleName != null) {
		        		// The extended id "p-m" is mapped to the plain id "p" so the plain name
		        		// can be recovered from it later.
		        		localParticipant = new LocalParticipant (participantName + "-" + middleName);
		        		((SecurityAgentImpl)securityAgent).putUserParticipantExtMap(localParticipant.getParticipantId(),
		        				                         new ParticipantId(participantName));
	        		}
	        		else {

	        			localParticipant = new LocalParticipant (participantName);
	        		}
	        	}
	        	else { //UserName or NodeId exists
	        		log.info ("Try to auth participant and download the keypair.");
	        		ParticipantId participantId = null;
	        		// The name is stored on the auth object before authenticating, so the security
	        		// agent receives it there and not as an argument.
	        		auth.setParticipantName(participantName);
	        		if (middleName == null) {
		        		participantId =
		        			securityAgent.authenticate (auth);
	        		}
	        		else {
		        		participantId =
		        			securityAgent.authenticate (auth, middleName);
		        		((SecurityAgentImpl)securityAgent).putUserParticipantExtMap(participantId,
                                 new ParticipantId(participantId.getName()));
	        		}
	        		localParticipant = new LocalParticipant (participantId);
	        	}
        	}
        	catch (ConnectionException ce) { //No Connection
        		throw new PririTiaAuthenticationException (ce);
        	}
        	catch (Exception e) {
        		log.error(e);
        		throw new PririTiaAuthenticationException (e);
        	}
        }
        else {
        	// Same naming rule as the enabled branch: "p" plus middle "m" gives "p-m", and the map
        	// entry still points back to plain "p".
        	StringBuffer pName = new StringBuffer(participantName);
        	if (middleName != null) {
        		pName = pName.append("-").append(middleName);
        	}
        	localParticipant = new LocalParticipant (pName.toString());
    		((SecurityAgentImpl)securityAgent).putUserParticipantExtMap(localParticipant.getParticipantId(),
                    new ParticipantId(participantName));
        }

		return localParticipant;
	}
	
	public ParticipantId createParticipantId (String participantName) {
		
		return new ParticipantId (participantName);
	}
	
	
/**
	 * This method will create a Channel instance
	 * @param sender - the sender of the message
	 * @param participantIds - the list of recipients of the message
	 * @param channelProperties - the definition of the channel properties in
	 * the form of a descriptor		 
	 */
	public Channel createChannel (
		LocalParticipant sender, List participantIds,
		ChannelProcessorDescriptor channelProperties) {
		
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, participantIds, 
									channelMgr, channelProperties);
        return channel;
	}

	/**
	 * This method will create a Channel instance
	 * @param sender - the sender of the message
	 * @param participantIds - the list of recipients of the message
	 * @param channelType - the definition of the channel properties in
	 * the form of bit mask
	 */
	public Channel createChannel (
		LocalParticipant sender, List participantIds, int channelType) {
		
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, participantIds, 
									channelMgr, channelType);
        return channel;
	}

	public Channel createChannel (
			LocalParticipant sender, List participantIds) {
		
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, participantIds, channelMgr);
        
        return channel;
	}
	
	public Channel createChannel (LocalParticipant sender, ParticipantId id,
			ChannelProcessorDescriptor channelProperties) {
	
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, id, 
									channelMgr, channelProperties);
        
		return channel;
	}
	
	/**
	 * This method will create a Channel instance
	 * @param sender - the sender of the message
	 * @param id - the recipient of the message
	 * @param channelType - the definition of the channel properties in
	 * the form of bit mask
	 */
	public Channel createChannel (
		LocalParticipant sender, ParticipantId id, int channelType) {
		
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, id, 
									channelMgr, channelType);
        return channel;
	}
	
	public Channel createChannel (LocalParticipant sender, ParticipantId id) {
		
		Channel channel= null;
        
		ChannelManager channelMgr =
			getSingleton().getChannelManagerSingleton();
        
		channel = new ChannelImpl (sender, id, channelMgr);
        
        return channel;
	}
	
	
	/**
	 * Publisher and subscriber channels are built directly and are not given the channel manager
	 * here.
	 */
	public PublisherChannel createPublisherChannel (
			LocalParticipant publisher, 
			ChannelProcessorDescriptor channelProcessorDescriptor) {
		
        return 
        	new PublisherChannelImpl (
        		publisher, channelProcessorDescriptor);
    }
	
	/**
	 * Returns a new manager on every call, while the getter below keeps one shared instance built
	 * through this method.
	 */
	public ActionLoggingManager createActionLoggingManager () {
		return new ActionLoggingManager ();
	}

	public synchronized ActionLoggingManager getActionLoggingManagerSingleton () {
		if (actionLoggingManagerSingleton == null) {
			actionLoggingManagerSingleton = createActionLoggingManager();
		}
		
		return actionLoggingManagerSingleton;
	}
	
	public PublisherChannel createPublisherChannel (
			LocalParticipant publisher) {
		
        return 
        	new PublisherChannelImpl (
        		publisher);
    }
	
	public SubscriberChannel createSubscriberChannel (
		LocalParticipant subscriber) {
		
        return 
        	new SubscriberChannelImpl (subscriber);
    }

	
	
	/**
	 * Private, so getSingleton is the only way in.
	 */
	private CommunicationFactory () {

	}

	/**
	 * Only called from the synchronized public getter on the same instance, so the repeated null
	 * check is redundant there but harmless; the instance comes from PresenceManagerImpl's own
	 * singleton.
	 */
	private synchronized PresenceManager createPresenceManagerSingleton () {

		if( presenceManagerSingleton == null ) {
			presenceManagerSingleton = PresenceManagerImpl.getPresenceManagerSingleton ();
		}

		return presenceManagerSingleton;
	}

	private synchronized ParticipantManager createParticipantManagerSingleton () {

	      if(	participantManagerSingleton == null ) {
	    	  participantManagerSingleton = new ParticipantManagerImpl ();
	      }
	      return participantManagerSingleton;

	}

	/**
	 * Not synchronized itself, but reached only through the synchronized getter; it assigns the
	 * static field directly and returns the ChannelManagerImpl singleton.
	 */
	private ChannelManager createChannelManagerSingleton () {


        channelManagerSingleton =
        	ChannelManagerImpl.getChannelManagerSingleton();
        return channelManagerSingleton;
	}

}
