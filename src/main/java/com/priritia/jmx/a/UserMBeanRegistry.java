/*
 * Builds a tree of JMX MBeans describing one user found in the database, so a JMX console can
 * browse that user's connection status, presence listeners, nodes, devices and the devices others
 * share with them. Each public search method checks its argument, unregisters the previous result
 * tree with removeMBean, finds a UserItem inside a Hibernate transaction and passes it to
 * createUserFolder, which calls the folder builders. Every folder is an ObjectName built by
 * appending keyN=value pairs to BASE_NAME, so nesting comes from the order of the keys. The
 * builders open and close their own sessions, and every registration goes through registerMBean
 * against the server cached in the server field.
 */
package com.priritia.jmx.a;

import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.CollectionUtil;
import com.priritia.util.StringUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Register the user status to the MBean server
 *
 */
public class UserMBeanRegistry implements UserMBeanRegistryMBean{

	/**
	 * Used only by getUserStatus, which logs Hibernate failures here instead of passing them on.
	 */
	private static transient Logger log = LoggerFactory.getLogger(UserMBeanRegistry.class);
	
	//for resultName
	private static final String RESULT_FOLDER_MBEANNAME = "result"; 
	/**
	 * Root ObjectName of the result tree; every folder name below is this string plus further
	 * ",keyN=..." pairs, so each level adds one key.
	 */
	public static final String BASE_NAME = "priritia:type=users,key2="+UserMBeanRegistry.RESULT_FOLDER_MBEANNAME;
	/**
	 * The canonical form of an ObjectName sorts keys alphabetically, so BASE_NAME becomes
	 * "priritia:key2=result,type=users". Every child name also starts with this prefix, and
	 * removeMBean relies on that to find the whole result tree.
	 */
	public static final String RESULT_CANONICALNAME = "priritia:key2=result";
	
	//for status and connective list   
	private static final String MAP_KEY_STATUS = "userstatus";
	/**
	 * Key in the map built by getNodeOrDeviceStatus, holding the csRaId the node or device is
	 * connected to, or null when it is offline.
	 */
	private static final String MAP_KEY_CONNECTTO = "connectto";
	private static final String MAP_KEY_PARTICIPANTID = "participantId";
	
	/**
	 * Filled lazily by getServer or registerMBean; while it is null, removeMBean does nothing, so
	 * before the first registration there is no previous tree to clear.
	 */
	private MBeanServer server;
	/**
	 * One shared instance, registered under every plain folder name that carries no presence
	 * listener data.
	 */
	private DefaultMarker dynamicMBean = new DefaultMarker();
	
	/**
	 * Get user info through use user name.
	 */
	public String searchUserByUserName(String userName){
		
		Transaction tx = null;
        Session session = null;
        String message = "";
        try{
            
            // Null or empty names end the search before anything is unregistered, so the previous
            // result tree stays visible.
            if(StringUtil.isEmpty(userName)){
                message = "There no search condition can be found, please input conditions ";
                return message;
            }
            // Clears the previous result first, so at most one user's tree is registered; if
            // unregistering throws, the catch below returns the exception message.
            this.removeMBean();
            session = openSession();
            // Only the user lookup runs in this transaction; the folder builders open separate
            // sessions through openSession.
            tx = session.beginTransaction();
            DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
			// Looks the user up through the DatabaseAgent singleton; when no user matches, no tree
			// is built, but the old one has already been removed.
			UserItem userItem = databaseAgent.findUser(userName, session);if(userItem != null){
                createUserFolder(userItem);
                message = "search success ";
            }else{
                
                message = "no this user";
            }
            tx.commit();
            
        }catch(Exception e){
            // Rollback failures are swallowed so that the message of the original exception is the
            // one returned.
            try{
                if(tx != null){
                	tx.rollback();
                }
            }catch(Exception e2){
                
            }
            
            e.printStackTrace();
            // Throwable.getMessage can be null, so on failure the caller may receive null instead
            // of text.
            message = e.getMessage();
        }
        finally{
            // Runs on every path, including the early return for an empty name, where session is
            // still null and closeSession ignores it.
            closeSession(session);
            
        }
        return message;
	}
	
	/**
	 * Get user info through user id
	 */
	public String searchUserByUseId(long userId ){
		
		Transaction tx = null;
        Session session = null;
        String message = "";
        try{
            
            // Zero counts as "no condition"; negative ids are passed on to the lookup.
            if(userId == 0){
               return "There no search condition can be found, please input conditions ";
            }
            //remove all other search result before create search result,
            //So that only one result will always be maintained.
            this.removeMBean();
            session = this.openSession();
            tx = session.beginTransaction();
            // A missing id gives null from session.get, which leads to the "no this user" message.
            UserItem userItem = findUserItemById(new Long(userId), session);
            if(userItem != null)
            {
                this.createUserFolder(userItem);
                message = "search success ";
            }else{
                
                message = "no this user";
            }
            tx.commit();
            
        }catch(Exception e){
        	e.printStackTrace();
            try{
                if(tx != null)
                {
                	tx.rollback();
                }
            }catch(Exception e2){
                
            }
            message = e.getMessage();
        }
        finally{
        	closeSession(session);
            
        }
        return message;
	}

	/**
	 * Get userinfo through nodeid 
	 */
	public String searchUserByNodeId(long nodeId){
		

         Transaction tx = null;
         Session session = null;

         String message = "";
         try{
             
             // Zero means no condition; the check comes before removeMBean, so the old tree is
             // kept.
             if(nodeId == 0){
                 
                 return "There no search condition can be found, please input conditions ";
             }
             
             this.removeMBean();
             session = openSession();
             tx = session.beginTransaction();
             // Resolves the node, then its owner id, then the owning user; a missing node or owner
             // gives null.
             UserItem userItem = findUserItemByNodeId(new Long(nodeId), session);
             if(userItem != null)
             {
                 this.createUserFolder(userItem);
                 message = "search success ";
             }
             else{
                 message = "no this user";
             }
             tx.commit();
             
         }catch(Exception e){
            
             try{
                 if(tx != null)
                 {
                	 tx.rollback();
                 }
             }catch(Exception e2){
                 
             }
             e.printStackTrace();
             message = e.getMessage();
         }
         finally{
        	 closeSession(session);
             
         }
         return message;
	}

	/**
	 * Get user info through deviceid
	 */
	public String searchUserByDeviceId(long deviceId){
		
        Transaction tx = null;
        Session session = null;
        String message = "";
        try{
            
            // Zero means no condition, as in the other id searches.
            if(deviceId == 0){
                return "There no search condition can be found, please input conditions ";
            }
            this.removeMBean();
            session = openSession();
            tx = session.beginTransaction();
           	// Resolves device, then node, then owner; a break anywhere in that chain gives null
           	// and "no this user".
           	UserItem userItem = findUserItemByDeviceItemId(new Long(deviceId), session);
           	if(userItem != null)
           	{
           		this.createUserFolder(userItem);
           		message = "search success ";
           	}else{
           		message = "no this user";
           	}
           	tx.commit();
            
        }catch(Exception e){
       
            try{
                if(tx != null)
                {
                	tx.rollback();
                }
            }catch(Exception e2){
                
            }
            e.printStackTrace();
            message = e.getMessage();
        }
        finally{
        	closeSession(session);
          
        }
        return message;
	}
	
	/**
	 * According to the object of was queried out to generate a Mbean 
	 */
	private void createUserFolder(UserItem userItem)
	        throws MalformedObjectNameException, InstanceAlreadyExistsException, 
	        NotCompliantMBeanException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, 
	        ReflectionException
	{
    	
    	
    	ObjectName registerName;

        // *** create priritia:type=users,key2=result
        String userSearchResultFolder = UserMBeanRegistry.BASE_NAME;
        // Registers the root folder; registerMBean replaces it if it is already registered.
        registerName = new ObjectName(userSearchResultFolder);
        registerMBean(dynamicMBean, registerName);
    	

	    // *** create priritia:type=users,key2=result,key3=userName
	    userSearchResultFolder = new StringBuffer().append(UserMBeanRegistry.BASE_NAME).append(",key3=")
	    				.append(userItem.getUserName()).toString();
	    // The user name is placed unquoted into key3, so a name containing characters that
	    // ObjectName forbids in unquoted values (such as a comma, equals sign, colon or quote)
	    // throws MalformedObjectNameException; the root folder stays registered and the search
	    // returns the exception message.
	    registerName = new ObjectName(userSearchResultFolder);

	    // The builders below all append their own key4 to this user folder name.
	    registerMBean(dynamicMBean, registerName);
	    
	    // *** create priritia:type=users,key2=result,key3=userName,key4=status
	    createUserStatusFolder(userItem, userSearchResultFolder);
	    //create the presence listener folder of the user
	    createUserPresenceListenerFolder(userItem,userSearchResultFolder);
	    //Create the nodes of the user and the devices below them
	    createNodeFolder(userItem,userSearchResultFolder);
	    //devices that other users share with this user
	    createSharedWithMeFolder(userItem,userSearchResultFolder);
	}
	   
	/**
	 * Register the status folder of the user, one entry per connection
	 */
	    private void createUserStatusFolder(UserItem userItem, String parentFolder) 
	        throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, 
	        NotCompliantMBeanException{

	    	// Example: for user "alice" this gives
	    	// priritia:type=users,key2=result,key3=alice,key4=status.
	    	String userStatusFolder = new StringBuffer().append(parentFolder).append(",key4=").append("status").toString();
	    	// Each row is an Object[] of csRaId, deleted flag and participantId; the list is null
	    	// if the query failed.
	    	List list = this.getUserStatus(userItem);//csRaId, deleted, participantId
	    	if(CollectionUtil.isEmpty(list))
	    	{
	    		// A null or empty list, including a failed query, registers one folder whose key4
	    		// value is "status(offline)".
	    		ObjectName registerName = new ObjectName(new StringBuffer().append(userStatusFolder).append("(offline)").toString());
	    		registerMBean(dynamicMBean, registerName);

	 		}else{
	 			for(int i=0;i<list.size();i++){
            	// The plain status folder is registered on every pass; registerMBean unregisters
            	// and registers it again each time, so it ends up registered once.
            	ObjectName registerName = new ObjectName(userStatusFolder);
            	registerMBean(dynamicMBean, registerName);
            	Object[] object = (Object[])list.get(i);
            	String csRaId = (String)object[0];
            	Byte deletedFlag = (Byte)object[1];
            	String participantId = (String)object[2];
            	// Only rows with deleted flag 0 get an entry; i still counts deleted rows, so the
            	// status numbers can skip, for example status1 and status3.
            	if(deletedFlag.intValue()==0)
            	{
                    String statusItemFolder;
                    if(participantId != null)
                    {
						// Colons are not allowed in an unquoted ObjectName value, so they become
						// '#'. Example: i=0, participantId "U7-a:b", csRaId "ra1" gives
						// key5=status1  pid-U7-a#b on ra1.
						participantId = participantId.replaceAll(":", "#");
						 statusItemFolder = new StringBuffer().append(userStatusFolder)
		            	 .append(",key5=status").append(i+1)
		            	 .append("  pid-").append(participantId)
		                 .append(" on ").append(csRaId).toString();
                    }else
                    {
                        // Without a participantId the name also gets a name key; for i=0 and
                        // csRaId "ra1" that is key5=status1 on ra1,name=0 on ra1.
                        statusItemFolder = new StringBuffer().append(userStatusFolder).append(",key5=status").append(i+1).append(" on ").append(csRaId).append(",name=").append(i).append(" on ").append(csRaId).toString();
                    }
            		registerName = new ObjectName(statusItemFolder);
            		registerMBean(dynamicMBean, registerName);
            	}
            }
	    }
	}
	    
	public void createUserPresenceListenerFolder(UserItem userItem, String parentFolder)
		throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, 
		NotCompliantMBeanException{
		
		String userPresenceFolder = new StringBuffer().append(parentFolder).append(",key4=").append("Presence listeners").toString();
		ObjectName registerName = new ObjectName(userPresenceFolder);
		PresenceListenersHolder mBean = new PresenceListenersHolder();
		// "U<id>-%" is a SQL LIKE pattern, so for user 7 it matches every participant id beginning
		// with "U7-".
		String participantId = new StringBuffer().append("U").append(userItem.getUserItemId()).append("-%").toString();
		String[] presenceListeners = this.getPresenceListeners(participantId);
		// With no listeners the holder is still registered, just without setPresenceListeners
		// being called.
		if(presenceListeners != null)
		{	
			mBean.setPresenceListeners(presenceListeners);			
		}
		
		// Each presence folder gets its own PresenceListenersHolder rather than the shared
		// dynamicMBean, because it carries data.
		registerMBean(mBean, registerName);
		}

	/**
	 * Generate the corresponding mbean according to the node and device
	 * 
	 */
	private void createNodeFolder(UserItem userItem, String parentFolder)
	        throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, 
	        NotCompliantMBeanException
	{
		String myResourcesFolder;
		String deviceFolder;
		ObjectName registerName;
		// Exceptions from the node query are not caught here; they reach the search method's catch
		// and become its message.
		List nodes = this.getNodes(userItem);
		if(CollectionUtil.isEmpty(nodes))
		{
			// A user without nodes gets no Nodes folder at all.
			return;
		}else{
			//node folder
			myResourcesFolder = new StringBuffer().append(parentFolder)
    		.append(",key4=").append("Nodes(total-").append(nodes.size()).append(")").toString();
			registerName = new ObjectName(myResourcesFolder);
			registerMBean(dynamicMBean, registerName);
			
			for(Iterator iterator=nodes.iterator();iterator.hasNext();){
				NodeItem nodeItem = (NodeItem)iterator.next();
				
				//node
				String nodeParticipantId = new StringBuffer().append("N").append(nodeItem.getNodeId()).toString();
				Map nodeStatusMap = this.getNodeOrDeviceStatus(nodeParticipantId);
				// The node label is quoted because node names may hold characters an unquoted
				// value cannot. Example: node "home", id 5, online gives
				// key5="home(status#online)(id#5)".
				deviceFolder = new StringBuffer().append(myResourcesFolder)
	    		.append(",key5=").append(ObjectName.quote(new StringBuffer().append(nodeItem.getNodeName()).append("(status#").append(nodeStatusMap.get(MAP_KEY_STATUS)).append(")(id#").append(nodeItem.getNodeId()).append(")").toString())).toString();
				PresenceListenersHolder mBean = new PresenceListenersHolder();
				String[] presenceListeners = this.getPresenceListeners(nodeParticipantId);
				if(presenceListeners != null)
				{	
					mBean.setPresenceListeners(presenceListeners);			
				}
				
				registerName = new ObjectName(deviceFolder);
				registerMBean(mBean, registerName);

				//devices
				List deviceItemList = this.getNodeDevices(nodeItem);
				// Leaves an open ",key6=" so createMyResourcesDeviceFolder can append each quoted
				// device label as the key6 value.
				deviceFolder = new StringBuffer().append(deviceFolder).append(",key6=").toString();
				createMyResourcesDeviceFolder(deviceItemList, deviceFolder);
			}
		}
	}
	
	/**
	 * Other user's Mbean in this user
	 * shared with this user
	 */
	private void createSharedWithMeFolder(UserItem userItem, String parentFolder)
	        throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException,
	        NotCompliantMBeanException 
	{
		//has shared with this user's
		String sharedWithMeFolder = new StringBuffer().append(parentFolder)
			.append(",key4=").append("Shared with me").toString();
		
        ObjectName registerName = new ObjectName(sharedWithMeFolder);
		// Registered even when nothing is shared, so every result tree has a "Shared with me"
		// folder.
		registerMBean(dynamicMBean, registerName);
		
		//devices-shared with me
        List deviceItemList = this.getSharedWithMeDevices(userItem);
        // Like key6 for nodes, this ends in an empty "key5=" that the device builder completes
        // with a quoted label.
        sharedWithMeFolder = new StringBuffer().append(sharedWithMeFolder).append(",key5=")
        				.toString();
        createSharedwithmeDeviceFolder(deviceItemList, sharedWithMeFolder);
    }
	
	/**
	 * Creates the myresources of object
	 */
	private void createMyResourcesDeviceFolder(List deviceItemList, String parentFolder)
    	throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException 
    {       
    	// Null or empty lists register nothing under the node.
    	if(CollectionUtil.isEmpty(deviceItemList))
    	{
    		return;
    	}
    	
    	for(Iterator iterator=deviceItemList.iterator();iterator.hasNext();){
    		DeviceItem deviceItem = (DeviceItem)iterator.next();
    		// Devices use the "D" prefix with the device id, for example "D12".
    		String deviceParticipantId = new StringBuffer().append("D").append(deviceItem.getDeviceItemId()).toString();
			Map deviceStatusMap = this.getNodeOrDeviceStatus(deviceParticipantId);
// Status of the device			
    		String deviceFolder = new StringBuffer()
    			.append(deviceItem.getName()).append("(status#").append(deviceStatusMap.get(MAP_KEY_STATUS)).append(")(id#").append(deviceItem.getDeviceItemId()).append(")").toString();
    		if(deviceStatusMap.get(MAP_KEY_CONNECTTO) != null){
				// Online devices get their routing agent added. Example: device "cam", id 12,
				// connected to "ra1" gives cam(status#online)(id#12)(connection with ra1).
				deviceFolder = new StringBuffer().append(deviceFolder).append("(connection with ").append(deviceStatusMap.get(MAP_KEY_CONNECTTO)).append(")").toString();
			}
            // parentFolder ends in "key6=", so the quoted label becomes the value of key6.
            ObjectName registerName = new ObjectName(parentFolder + ObjectName.quote(deviceFolder));
            PresenceListenersHolder mBean = new PresenceListenersHolder();
            //get presence listeners for device
            String[] presenceListeners = this.getPresenceListeners(deviceParticipantId);
            if(presenceListeners != null)
            {	
            	mBean.setPresenceListeners(presenceListeners);			
            }
            registerMBean(mBean, registerName);
    	}
    }

	/***
	 * Create a device that is shared with me
	 * 
	 */
	private void createSharedwithmeDeviceFolder(List deviceItemList, String parentFolder) 
        throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, 
    		NotCompliantMBeanException 
    {
        if(CollectionUtil.isEmpty(deviceItemList))
        {
        	return;
        }
        
        for(Iterator iterator = deviceItemList.iterator(); iterator.hasNext();)
        {
			// Each row holds the device and its owner, in the order of "select di, o" in
			// getSharedWithMeDevices.
			Object[] objects = (Object[])iterator.next();
        	DeviceItem deviceItem = (DeviceItem)objects[0];
        	UserItem userItem = (UserItem)objects[1];
        	
        	String deviceParticipantId = new StringBuffer().append("D").append(deviceItem.getDeviceItemId()).toString();
			Map deviceStatusMap = this.getNodeOrDeviceStatus(deviceParticipantId);
// Status of the device	
			String deviceFolder = new StringBuffer()
				.append(userItem.getUserName()).append(deviceItem.getName()).append("(status#").append(deviceStatusMap.get(MAP_KEY_STATUS)).append(")(id#").append(deviceItem.getDeviceItemId()).append(")").toString();
			if(deviceStatusMap.get(MAP_KEY_CONNECTTO) != null)
			{
				deviceFolder = new StringBuffer().append(deviceFolder).append("(connection with ").append(deviceStatusMap.get(MAP_KEY_CONNECTTO)).append(")").toString();
			}
			// parentFolder ends in "key5=", so the quoted label becomes the key5 value under
			// "Shared with me".
			ObjectName registerName = new ObjectName(parentFolder + ObjectName.quote(deviceFolder));
            PresenceListenersHolder mBean = new PresenceListenersHolder();
            //get presence listeners for device
            String[] presenceListeners = this.getPresenceListeners(deviceParticipantId);
            if(presenceListeners != null)
            {	
            	mBean.setPresenceListeners(presenceListeners);			
            }
            registerMBean(mBean, registerName);	
        }
    }
	            
	/**
	 * Query the routing entries (csRaId, deleted, participantId) of the user's participants
	 * 
	 */
	private List getUserStatus(UserItem userItem) {

		// Stays null if the query throws; createUserStatusFolder then registers the offline
		// folder.
		List result = null;
		String participantId = new StringBuffer().append("U").append(userItem.getUserItemId()).append("-%").toString();
		// Native SQL joins routing agent map rows to participants by routingagentId; deleted rows
		// are returned too and are filtered by the caller.
		String sql = "select a.csRaId,a.deleted,b.participantId from centralserverroutingagentmap a ,participant b where a.routingagentId = b.routingagentId and b.participantId like :participantId";
		Session session = null;
		try {
			session = this.openSession();
			SQLQuery query = session.createSQLQuery(sql);
			query.setString("participantId", participantId);
			result = query.list();
        } catch (HibernateException e) {

            // Only HibernateException is caught here; other helpers let their exceptions reach the
            // search method.
            log.error(e.getMessage());
        } finally {
        	closeSession(session);

        }
		return result;
	}	    

	/**
	 * Query the listener according to the object of ID
	 */
	private String[] getPresenceListeners(String participantId){
		String[] presenceListeners = null;
		Session session = null;
		try{
			// Only listeners with deleted=0 are returned; callers pass either a "U<id>-%" pattern
			// or an exact "N" or "D" id, which LIKE matches literally because it has no wildcard.
			String sql = "select listenerRaId from participantchangelistener where participantId like :participantId and deleted=:deleted";
			session = this.openSession();
			SQLQuery query = session.createSQLQuery(sql);
			query.setString("participantId", participantId);
			query.setByte("deleted", new Byte("0"));
			List list = query.list();
			
			if(!CollectionUtil.isEmpty(list))
			{
				// Copies each listenerRaId into an array of the same size and order.
				presenceListeners = new String[list.size()];
				for(int index=0;index<list.size();index++){
					String listenerRaId = (String)list.get(index);
					presenceListeners[index] = listenerRaId;
				}
			}
		}finally{
			
			closeSession(session);
		}
		
		// Returns null rather than an empty array when there are no listeners, which is why every
		// caller checks for null.
		return presenceListeners;
	}
	/**
	 * Get the status of the node or device id
	 */
	private Map getNodeOrDeviceStatus(String participantId)
	{
		Map map = new HashMap();
		// Defaults to offline with no connection; the map is only changed when a live routing
		// entry exists.
		map.put(MAP_KEY_STATUS, "offline");
		map.put(MAP_KEY_CONNECTTO, null);
		Session session = null;
		try{
			String sql = "select a.csRaId from centralserverroutingagentmap a ,participant b where a.routingagentId = b.routingagentId and b.participantId=:participantId and a.deleted = :deleted";
			session = this.openSession();
			SQLQuery query = session.createSQLQuery(sql);
			query.setString("participantId", participantId);
			query.setByte("deleted", new Byte("0"));
			List list = query.list();
			
			if(!CollectionUtil.isEmpty(list))
			{
				// If several non-deleted entries exist, only the first row's csRaId is reported.
				String csRaId = (String)list.get(0);
				map.put(MAP_KEY_STATUS, "online");
				map.put(MAP_KEY_CONNECTTO, csRaId);
			}
		}
		finally{
			
			this.closeSession(session);
		}
		
		return map;
	}
	
	/**
	 * Use userItem query node information
	 * 
	 */
	private List getNodes(UserItem userItem)
	{
		List result = null;
		Session session = null;
		try{
		String hql = "from NodeItem where ownerId=:ownerId";
		session = this.openSession();
		Query query = session.createQuery(hql);
		// The owner id is converted through its decimal string into an int, so an id above
		// Integer.MAX_VALUE throws NumberFormatException, which the search method's catch turns
		// into its message.
		query.setInteger("ownerId", Integer.parseInt(String.valueOf(userItem.getUserItemId())));
		result = query.list();
		}finally{
			this.closeSession(session);

		}
		return result;
	}
	
	/**
	 * Nodeitem query based on the object equipment
	 */
	private List getNodeDevices(NodeItem nodeItem)
	{
		List result = null;
		Session session = null;
		try{
			
			String hql = "from DeviceItem where nodeId = :nodeId";
			session = this.openSession();
			Query query = session.createQuery(hql);
			// Returns every DeviceItem whose nodeId equals this node's id.
			query.setLong("nodeId", nodeItem.getNodeId().longValue());
			result = query.list();
		}finally{
			this.closeSession(session);
		}
		return result;		
	}
	
	/**
	 * User details by individuals quey his shared with me device
	 */
	private List getSharedWithMeDevices(UserItem userItem)
	{
		List result = null;
		Session session = null;
		try{
			
			// Devices granted to this user whose node belongs to another user, together with that
			// owner; the user's own devices and devices named "Main Group" are left out.
			String hql = "select di, o "
							+ "from GrantItem gi, DeviceItem di, NodeItem n, UserItem o "
							+ "where "
							+ " gi.userItemId = :gUserItemId "
							+ "and gi.deviceItemId = di.deviceItemId "
							+ "and di.nodeId = n.nodeId "
							+ " and n.ownerId = o.userItemId "       
							+ "and o.userItemId != :uUserItemId "
							+ "and di.name != :deviceName ";
			session = this.openSession();
			Query query = session.createQuery(hql);
			// The same user id fills both parameters: once as the grantee and once as the owner to
			// exclude.
			query.setLong("gUserItemId", userItem.getUserItemId().longValue());
			query.setLong("uUserItemId", userItem.getUserItemId().longValue());
			query.setString("deviceName", "Main Group");
			result = query.list();
		}finally{
			this.closeSession(session);
		}
		
		return result;     	
	}
	
		
	/**
	 * Query user details by the device coding
	 */
	private UserItem findUserItemByDeviceItemId(Long deviceItemId, Session session){
		// Hibernate's Session.get returns null for a missing id, which this method passes on as
		// null.
		DeviceItem deviceItem = (DeviceItem) session.get(DeviceItem.class, deviceItemId);
        if(deviceItem == null)
        {
            return null;
        }
        return this.findUserItemByNodeId(deviceItem.getNodeId(), session);
	}
	
	/**
	 *  Query user details according to the node coding
	 */
	private UserItem findUserItemByNodeId(Long nodeId, Session session){
		NodeItem nodeItem = (NodeItem) session.get(NodeItem.class, nodeId);
        if(nodeItem == null){
            return null;
        }
        // The lookup happens in the caller's session, so all three steps of a device search share
        // one transaction.
        return this.findUserItemById(nodeItem.getOwnerId(), session);        
	}

	/**
	 * Query user details by the user number
	 */
	private UserItem findUserItemById(Long userItemId, Session session){
		// Null when no UserItem has this id.
		return (UserItem)session.get(UserItem.class, userItemId);
	}


	public Session openSession(){
		// Each call opens a new session; every caller must pass it to closeSession, which the
		// helpers do in finally blocks.
		return DatabaseAgentImpl.getInstance().openSession();
	}

	/**
	 * Accepts null and swallows close errors, so a finally block never replaces the exception
	 * already in flight.
	 */
	public void closeSession(Session session){
		try {
			if(session != null){
				session.close();
			}
		} catch (Exception e) {
		}
	}
	  /**
	   * Synchronized so that concurrent first calls settle on one server; afterwards the cached
	   * field is returned.
	   */
	  private synchronized MBeanServer getServer()
	  {
	    if (this.server != null)
	    {
	      return this.server;
	    }

	    // A null agent id lists every MBeanServer created through MBeanServerFactory in this JVM;
	    // the first one is reused so the tree appears in the server other code already exposes.
	    List list = MBeanServerFactory.findMBeanServer(null);
	    if ((list != null) && (list.size() > 0))
	    {
	      this.server = ((MBeanServer)list.get(0));
	      return this.server;
	    }

	    // createMBeanServer keeps a reference in the factory, so later findMBeanServer calls also
	    // find this server.
	    this.server = MBeanServerFactory.createMBeanServer();
	    return this.server;
	  }
	   private void registerMBean(Object mbean, ObjectName objectName)
			    throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
			  {
			    if (this.server == null){
			    	this.server = getServer();
			    }
			    // An existing name is replaced instead of failing, so a search can register the
			    // same folder again.
			    if (this.server.isRegistered(objectName))
			    {
			      try
			      {
			    	  this.server.unregisterMBean(objectName);
			      }
			      catch (Exception e) {
			        // An unregister failure is only printed; the registerMBean call below then
			        // throws InstanceAlreadyExistsException, which ends the search with that
			        // message.
			        e.printStackTrace();
			      }
			      this.server.registerMBean(mbean, objectName);
			    }
			    else
			    {
			    	this.server.registerMBean(mbean, objectName);

			    }
			  }

	   private void removeMBean() throws InstanceNotFoundException, MBeanRegistrationException {
		    if (this.server == null) {
		      return;
		    }
		    //obtain all MBean
		    Set allMBeans = this.server.queryNames(null, null);
		    // Checks every registered MBean, not only this class's, and unregisters those whose
		    // canonical name has the result prefix; an unregister failure stops the loop partway
		    // and is passed to the caller.
		    for (Iterator it = allMBeans.iterator(); it.hasNext(); ) {

		        //obtain ObjectName
		      ObjectName mbean = (ObjectName)it.next();
		      //canonical names of the search result MBeans start with priritia:key2=result
		      if (mbean.getCanonicalName().startsWith(UserMBeanRegistry.RESULT_CANONICALNAME)) {
		    	  this.server.unregisterMBean(mbean);
		      }
		    }
		  }
}
