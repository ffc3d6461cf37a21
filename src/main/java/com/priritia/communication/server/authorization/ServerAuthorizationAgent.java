/*
 * Answers authorization queries by returning the grant permissions of a user or a node, and
 * applies authorization transactions that insert, update and delete grants, devices, nodes, users
 * and notes. updateAuthorization checks the requester's credentials and runs
 * updateAuthorizationDataObject inside one Hibernate transaction. It then hands the invitation
 * emails to a background worker. The insert, update and delete passes share the response's id map,
 * which maps the client's negative temporary ids to newly generated ids. The same map collects the
 * participants to notify under the key "grantedParticipants_insert". Per-object permission checks
 * run only when the EnableAuthorizationVerification resource flag is on.
 */
package com.priritia.communication.server.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationResponse;
import com.priritia.communication.authorization.EmailElement;
import com.priritia.communication.authorization.TransactionElements;
import com.priritia.communication.authorization.TransactionRequest;
import com.priritia.communication.authorization.TransactionResponse;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.GuardianImpl;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.GrantPermission;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.SecurityNodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.security.ServerSecurityAgent;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.MailUtils;
import com.priritia.communication.util.StatisticUtils;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.performance.StopWatch;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

import lorlelin.summit.util.ServerConfig;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;
import lorlelin.webTop.server.invitationSystem.InvitationItem;

/**
 * Process-wide singleton reached through getServerAuthorizationAgentSingleTon; it holds no
 * per-request state, so every request passes its data through parameters and the response's id
 * map.
 */
public class ServerAuthorizationAgent {
    private static final Log log = LogFactory.getLog(ServerAuthorizationAgent.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * output in sendAuthorizationChange on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * Created lazily on the first call to the synchronized getter and never replaced afterwards.
     */
    private static ServerAuthorizationAgent serverAuthorizationAgent = null;
    
    /**
     * Static and resolved at class load; every request and every session-based lookup in this
     * class goes through this one database agent.
     */
    private static DatabaseAgent databaseAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();
    
    /**
     * Credential checker used by getAuthorization when hashed passwords are enabled and by
     * updateAuthorization before any data is touched.
     */
    private ServerSecurityAgent authenticationAgent = ServerSecurityAgent.getServerAuthenticationAgentSingleton();
    
    /**
     * Operation codes passed to the verify methods. Insert keeps the incoming device unreloaded in
     * verifyDeviceItemOperation; update and delete unlock the grantee-specific rules in
     * verifyGrantItemOperation.
     */
    private static final int insertOperation = 0;
    private static final int updateOperation = 1;
    private static final int deleteOperation = 2;

    /**
     * Private so that instances come only from the singleton getter.
     */
    private ServerAuthorizationAgent() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance.
     */
    public static synchronized ServerAuthorizationAgent getServerAuthorizationAgentSingleTon() {
        if (serverAuthorizationAgent == null) {
            serverAuthorizationAgent = new ServerAuthorizationAgent();
        }

        return serverAuthorizationAgent;
    }

    /**
     * Picks the grant lookup by authorization type: 1 looks up a user and 2 looks up a node. Any
     * other type leaves mappedObjects null. A null result gives response code 1 and a non-null
     * list gives code 2 with the list attached. An empty list still counts as success.
     */
    public AuthorizationResponse getAuthorization(AuthorizationRequest req) {
        AuthorizationResponse response = new AuthorizationResponse();
        response.setProtocolVersion(1);

        boolean success = false;
        try {
            List mappedObjects = null;
            // With EnableHashPassword off (the default), user and node lookups run without any
            // credential check.
            boolean needPassword = ResourceUtilities.getResourceBoolean("priritia4", "EnableHashPassword", false);
            if (req.getAuthorizationType() == 1) {
                StopWatch watchUser = new StopWatch("Authorization.3.2.1(userdbopera)");
                watchUser.begin();
                
                // Invitee logins bypass the hashed-password check. A known user id is used
                // directly; otherwise the name and password lookup supplies the id.
                if (UserItem.isInvitee(req.getUserName())) {    // invitee login
                    long userItemId = req.getUserId();
                    if(userItemId > 0) {
                        mappedObjects = databaseAgent.findGrantPermissionsByUserItemId(new Long(userItemId));
                    }
                    else {
                        StopWatch watchUserNameAndPassword = new StopWatch("Authorization.3.2.1.4(findUserByUserNameAndPassword)");
                        watchUserNameAndPassword.begin();
                        UserItem user = databaseAgent.findUserByUserNameAndPassword(req.getUserName(), req.getPassword());
                        watchUserNameAndPassword.end();
                        if(user != null && user.getUserItemId() > 0) {
                            // Writes the resolved id back into the request, so the caller and
                            // later steps see the invitee's id without repeating the lookup.
                            req.setUserId(user.getUserItemId());
                            mappedObjects = databaseAgent.findGrantPermissionsByUserItemId(new Long(user.getUserItemId()));
                        }
                    }
                }
                else if (needPassword) {
                    // Permissions are fetched only after the security agent accepts the name and
                    // password; a rejection leaves mappedObjects null, which becomes response code
                    // 1.
                    if (authenticationAgent.verifyUserInfomation(req.getUserName(), req.getPassword())) {
                        mappedObjects = databaseAgent.findGrantPermissionsByUserName(req.getUserName());
                    }
                }
                else {
                    // Without password hashing, a non-null user name alone is enough to read that
                    // user's grant permissions.
                    if(req.getUserName() != null) {
                        mappedObjects = databaseAgent.findGrantPermissionsByUserName(req.getUserName());
                    }
                }
                watchUser.end();
            }
            else if (req.getAuthorizationType() == 2) {
                StopWatch watchdev = new StopWatch("Authorization.3.4.1(devicedbopera)");
                watchdev.begin();
                
                if (needPassword) {
                    if (authenticationAgent.verifyNodeInformation(req.getNodeId(), req.getAuthCode())) {
                        mappedObjects = databaseAgent.findGrantPermissionsByNodeId(req.getNodeId());
                    }
                }
                else {
                    // -1 is the "no node" value; any other node id is looked up without an
                    // auth-code check in this branch.
                    if(req.getNodeId() != -1L) {
                        mappedObjects = databaseAgent.findGrantPermissionsByNodeId(req.getNodeId());
                    }
                }
                watchdev.end();
            }
            if (mappedObjects == null) {
                response.setResponseCode(1);
            } else {
                response.setResponseCode(2);
                response.setMappedObjects(mappedObjects);
                success = true;
            }

        } catch (Exception e) {
            response.setResponseCode(1);
            log.error("", e);
        }

        // Exactly one of the two counters is incremented per call, based on whether a non-null
        // permission list was obtained.
        StatisticUtils.add(success ? "authorization-query-success" : "authorization-query-failed", 1);
        return response;
    }
    
    /**
     * Response code 2 is preset as success; setError switches it to 1.
     * updateAuthorizationDataObject may also switch it, and that is why the email step checks the
     * code afterwards.
     */
    public TransactionResponse updateAuthorization(TransactionRequest req) {
        TransactionResponse response = new TransactionResponse();
        response.setProtocolVersion(1);
        response.setResponseCode(2);
        
        boolean success = false;

        try {
            // Requester credentials are checked before any database work. On rejection the
            // transaction is never opened and the response carries error code 0.
            if (authenticationAgent.verifyInformation(req)) {
                // Fills the response's id map and may mark the response failed; it reports
                // failures only through the response and does not throw its checked exceptions.
                updateAuthorizationDataObject(req, response);
				
                // Marks that the request got past the credential check; whether the data was
                // stored is read from the response code on the next line.
                success = true;
                // send email
                if (response.getResponseCode() == 2) {          
                    // The mail list is built on this thread, including its database lookups and
                    // link substitution, before the work is handed off; the final reference is
                    // what the background task captures.
                    final List mailElements = getMailList(req);                             
                    Runnable work = new Runnable() {                        
                        public void run() {                        
                            sendMail(mailElements);
                        }
                    };
                    // Queued on the shared work distributor so that sending mail does not delay
                    // the response; failures inside sendMail are only logged and never reach the
                    // caller.
                    WorkDistributor.getWorkDistributorSingleton().doWork(1, work);                                
                }
            } else {
                // Logs whichever identity was supplied: the user name if present, otherwise a node
                // id other than -1.
                if(req != null && req.getUserName() != null)
                    log.error("error: user " + req.getUserName() + " have no permission to update authorization!");
                else if (req != null && req.getNodeId() != -1L)
                    log.error("error: node " + req.getNodeId() + " have no permission to update authorization!");
                Throwable error = new PririTiaAuthenticationException(" - invalid user name or password!");
                setError(response, 0, error);
            }        
        } 
        catch (Exception e) {
            // Catches failures from the update and from the mail-list construction alike. The
            // response is marked failed with error code 0 even if the transaction has already
            // committed.
            setError(response, 0, e);
            log.error("", e);
        }

        StatisticUtils.add(success ? "authorization-update-success" : "authorization-update-failed", 1);
        return response;
    }    

    /**
     * Flattens the email elements of every transaction element into one list and replaces the URL
     * placeholder in each body with an invitation link. For example, two transaction elements
     * carrying one and two email elements give three entries, each rewritten in place.
     */
    private List getMailList(TransactionRequest req) {
        List mailElements = new ArrayList();
        Iterator it = req.getTxnElements().iterator();
        while (it.hasNext()) {
            TransactionElements txElements = (TransactionElements) it.next();
            mailElements.addAll(txElements.getEmailElements());
        }
        
        for(int i = 0; i < mailElements.size(); ++i) {
            EmailElement me = (EmailElement)mailElements.get(i);
            String emailBodyHTML = me.getBodyHtml();
            String emailBodyText = me.getBodyText();
            
            UserItem uiFinder = new UserItem();
            // Only the first destination address is used to find the invitee; any further
            // destinations receive the same link.
            uiFinder.setEmail(me.getDestinations()[0]);
            // Takes the first match. If no user has that email, get(0) throws, and
            // updateAuthorization reports the request as failed.
            UserItem ui = (UserItem)(databaseAgent.findUserItemByQueryField(uiFinder)).get(0);
            // The temporary password code stored when the user was inserted goes into the link, so
            // the user insert must have committed before this runs.
            String tempPassword = ui.getTempPswdCode();
            
            //find the shortcut link of created grant
            List giList = databaseAgent.findCreatedGrantsByUserName(ui.getUserName(), ui.getUserItemId());
            
            String invitationURL = "";
            // A folder id is put into the link only when the user has more than one created grant;
            // with zero or one grant the link carries -1 as the folder id.
            if(giList.size() > 1)     {           
                GrantItem gi = (GrantItem)giList.get(0);        //fetch the first folder
                invitationURL = InvitationItem.getSimpleTextInvitationLink(ui.getUserItemId().intValue(), tempPassword, gi.getDeviceItemId().intValue());
            }
            else    //no folder to link to
                invitationURL = InvitationItem.getSimpleTextInvitationLink(ui.getUserItemId().intValue(), tempPassword, -1);
            
            // replaceAll treats the first argument as a regular expression and the link as a
            // replacement pattern, so a '$' or a backslash in the link would be interpreted rather
            // than copied.
            me.setBodyHtml(emailBodyHTML.replaceAll("<Lorlelin_URL>", invitationURL));
            me.setBodyText(emailBodyText.replaceAll("<Lorlelin_URL>", invitationURL));
        }

        return mailElements;
    }
    
    /**
     * Sends a type-1 authorization change to the participants gathered under
     * "grantedParticipants_insert", then the same change object to every participant registered
     * for the requesting user name. sendAuthorizationChange ignores a null list and skips
     * participants who are offline.
     */
    private void sendChangeNotification(TransactionRequest req, Map idMap) {
        String description = "there are some new folder shared to you.";
        AuthorizationChange change = new AuthorizationChange(1, description);
        sendAuthorizationChange(change, (List) idMap.get("grantedParticipants_insert"));
        
        //notificaton myself
        description = "notify myself.";
        List requestors = DatabaseAgentImpl.getDatabaseAgentSingleton().getParticipantsByUserItemName(req.getUserName()); 
        sendAuthorizationChange(change, requestors);
    }  
    
    // send emails
    private void sendMail(List emailElements) {
        // The try wraps the whole loop, so the first email that fails to send stops the rest; the
        // error is logged only.
        try {
            Iterator mails = emailElements.iterator();
            while (mails.hasNext()) {
                EmailElement mailElement = (EmailElement) mails.next();
                MailUtils.sendEmail(mailElement);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }
    /**
     * Runs every transaction element in one Hibernate session and transaction, and commits only if
     * all of them succeed. Each checked failure rolls back and is mapped to an error code:
     * Hibernate and authorization errors get 2, reflective copy errors get 0, and authentication
     * errors get 1. Other runtime exceptions propagate to the caller. The session is always closed
     * in finally.
     */
    public void updateAuthorizationDataObject(TransactionRequest req, TransactionResponse response) {

        // The map belongs to the response, so the id mappings and the participant list written by
        // the process methods reach the client.
        Map idMap = response.getIdMap();
        Session session = databaseAgent.openSession();
        Transaction tx = null;
        try {
            tx = session.beginTransaction();
            
            List list = req.getTxnElements();
            UserItem userItem;
            // A node id of -1 means a user request, which prefers a positive user id over the
            // name. Otherwise the owner of the requesting node acts as the user.
            if(req.getNodeId() == -1L) {
                if(req.getUserId() > 0) {
                    userItem = databaseAgent.findUser(new Long(req.getUserId()), session);
                }
                else {
                    userItem = databaseAgent.findUser(req.getUserName(), session);
                }
            }
            else {
                userItem = this.findUserItemByNodeId(new Long(req.getNodeId()), session);
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                TransactionElements txElements = (TransactionElements) it.next();

                // Within each transaction element, inserts run before updates and deletes, so new
                // ids are in the map before later work. Deletes always run last.
                processInsertRequest(txElements.getInsertElements(), idMap, session, userItem, req);                               
                processUpdateRequest(txElements.getUpdateElements(), idMap, session, userItem);
                processDeleteRequest(txElements.getDeleteElements(), idMap, session, userItem);
            }

            // Reached only when no element threw, so a single rejected object discards every
            // change in the request.
            tx.commit();
        } catch (HibernateException e) {
            setError(response, 2, e);
            log.error("", e);
            if (tx != null) {
                tx.rollback();
            }

            // Returning here skips nothing but the commit; the finally block still closes the
            // session.
            return;
        } catch(IllegalAccessException e) {
            setError(response, 0, e);
            log.error("", e);
            if (tx != null) {
                tx.rollback();
            }

            return;
        } catch(InvocationTargetException e) {
            setError(response, 0, e);
            log.error("", e);
            if (tx != null) {
                tx.rollback();
            }

            return;
        } catch(PririTiaAuthorizationException e) {
            setError(response, 2, e);
            log.error("", e);
            if (tx != null) {
                tx.rollback();
            }

            return;
        } catch(PririTiaAuthenticationException e) {
            setError(response, 1, e);
            log.error("", e);
            if (tx != null) {
                tx.rollback();
            }

            return;
        } finally {
            databaseAgent.closeSession(session);
        }
    }

    /**
     * Response code 1 marks failure. In this class the error code is 0 for general and reflective
     * failures, 1 for authentication failures, and 2 for authorization and Hibernate failures.
     */
    private void setError(TransactionResponse response, int errorCode, Throwable errorInformation) {
        response.setResponseCode(1);
        response.setErrorCode(errorCode);
        response.setErrorMessage(errorInformation);
    }

    /**
     * Accepts a grant operation in this order: verification disabled, then device owner, then a
     * grantee updating only the status of its own grant, then a grantee deleting its own grant,
     * and finally an administrative grant on the device. A grant whose device id disagrees with
     * its nested device's id is rejected first.
     */
    private boolean verifyGrantItemOperation(GrantItem grantItem, int operationType, UserItem userItem, Session session) {
        boolean securityCheck = ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthorizationVerification", false);
        if (!securityCheck) {
            return true;
        }
        
        // Both ids must be non-null and different to reject; if either is null the check falls
        // through to the ownership rules.
        DeviceItem deviceItem = grantItem.getDeviceItem();
        if (grantItem.getDeviceItemId() != null && deviceItem.getDeviceItemId() != null
                && grantItem.getDeviceItemId().longValue() != deviceItem.getDeviceItemId().longValue()) {
            return false;
        }

        if (isDeviceOwner(userItem, grantItem.getDeviceItemId(), session)) {
            return true;
        }
        
        // Grantee updates are allowed only when isOnlyChangeStatus finds the ids, attributes XML
        // and permission codes unchanged, so other fields such as the status may differ.
        if(operationType == updateOperation 
           && grantItem.getUserItemId().longValue() == userItem.getUserItemId().longValue()
           && isOnlyChangeStatus(grantItem, session)) {
            return true;
        }
        if(operationType == deleteOperation && grantItem.getUserItemId().longValue() == userItem.getUserItemId().longValue()) { //a grantee may remove its own grant
            return true;
        }
        // Non-owners need an administrative grant on the nested device; insert requests reach this
        // line whenever the requester does not own the device.
        return databaseAgent.isHaveAdministrativeGrantItem(deviceItem.getDeviceItemId(), userItem.getUserItemId(),session);
    }

    
    /**
     * Compares the incoming grant with the stored one by id, user id, attributes XML and
     * permission codes; any other property may differ. Permissions match when the counts are equal
     * and every incoming code occurs in the database. For example, incoming [1,1] against stored
     * [1,2] passes, because the sizes are both 2 and code 1 is found.
     */
    private boolean isOnlyChangeStatus(GrantItem grantItem, Session session) {
        GrantItem grantItemInDatabase = (GrantItem) session.get(GrantItem.class, grantItem.getGrantItemId());
        if(grantItem.getGrantItemId().longValue() != grantItemInDatabase.getGrantItemId().longValue()) {
            return false;
        }
        if(grantItem.getUserItemId().longValue() != grantItemInDatabase.getUserItemId().longValue()) {
            return false;
        }
        if(!grantItem.getAttributesXml().equals(grantItemInDatabase.getAttributesXml())) {
            return false;
        }
        List permissionsInDB = databaseAgent.getGrantPermissionByGrantItemId(grantItemInDatabase.getGrantItemId(), session) ;
        List permissions = grantItem.getTransmitPermissionCodes() ;
        if (permissionsInDB.size() != permissions.size()) {
            return false;
        }
        for(int i = 0;i < permissions.size(); ++i) {
            Integer permissionCode = (Integer) permissions.get(i);
            if (!isGrantedPermission(permissionsInDB, permissionCode)) {
                return false;
            }
        }
        return true;
    }    
    
    /**
     * Linear scan comparing code values, so boxed Integers with equal values match even when they
     * are different objects.
     */
    private boolean isGrantedPermission(List permissions, Integer permissionCode) {
        for(int i = 0; i < permissions.size(); ++i) {
            GrantPermission grantPermission = (GrantPermission) permissions.get(i);
            if(grantPermission.getPermissionCode().intValue() == permissionCode.intValue()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Accepts a device operation when verification is off, when the device's node has flags
     * exactly 0x0100, or when the requester owns the node. For updates only, an administrative
     * grant on the device also suffices. Inserts and deletes by non-owners are rejected.
     */
    private boolean verifyDeviceItemOperation(DeviceItem deviceItem, int operationType, UserItem userItem, Session session) {
        boolean securityCheck = ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthorizationVerification", false);
        if (!securityCheck) {
            return true;
        }
        
        if (deviceItem == null)
            return false;

        // Updates and deletes check the stored device. An insert checks the incoming object, whose
        // node id may still be a negative temporary id that matches no stored node.
        if(operationType != insertOperation)
            deviceItem = (DeviceItem) session.get(DeviceItem.class, deviceItem.getDeviceItemId());
        Long nodeId = deviceItem.getNodeId();
        
        NodeItem nodeItem = deviceItem.getNode();
        if (nodeItem != null && 
            nodeItem.getFlags() != null && 
            nodeItem.getFlags().intValue() == 0x0100) {
            return true;
        }

        if (isNodeOwner(userItem, nodeId, session)) {
            return true;
        }

        if(operationType == updateOperation) {
        if (deviceItem.getDeviceItemId() == null) {
            return false;
        }

        UserItem userItemInDB;
        // Reloads the requester by id when one is set and by name otherwise, so the administrative
        // check always uses a database id.
        if(userItem.getUserItemId() > 0L) {
            userItemInDB = databaseAgent.findUser(userItem.getUserItemId(), session);
        }
        else {
            userItemInDB = databaseAgent.findUser(userItem.getUserName(), session);
        }
        return databaseAgent.isHaveAdministrativeGrantItem(deviceItem.getDeviceItemId(), userItemInDB.getUserItemId(),session);
        }

        return false;
    }

    /**
     * Checks node ownership for insert, update and delete alike. The stored node's owner takes
     * precedence; the incoming owner is used only when no stored node matches. A missing owner id
     * on either node rejects.
     */
    private boolean verifyNodeItemOperation(NodeItem nodeItem, UserItem userItem, Session session) {
        boolean securityCheck = ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthorizationVerification", false);
        if (!securityCheck) {
            return true;
        }
        
        if (nodeItem.getOwnerId() == null) {
            return false;
        }
        
        Long ownerId = nodeItem.getOwnerId();
        // A null node id marks a node not yet stored, so only the owner id in the request decides.
        NodeItem storedNode = nodeItem.getNodeId() == null ? null : (NodeItem) session.get(NodeItem.class, nodeItem.getNodeId());
        if (storedNode != null) {
            if (storedNode.getOwnerId() == null) {
                return false;
            }
            ownerId = storedNode.getOwnerId();
        }
        
        UserItem owner = (UserItem) session.get(UserItem.class, ownerId);
        return isOwner(userItem, owner);
    }

    /**
     * Always enforced, with no configuration switch: the stored user with the incoming id must
     * have the requester's user name, so users may change or delete only themselves.
     */
    private boolean verifyUserItemOperation(UserItem userItem, UserItem inputUser, Session session) {
        UserItem storedUser = (UserItem) session.get(UserItem.class, userItem.getUserItemId());
        return storedUser != null && isOwner(storedUser, inputUser);
    }
    
    /**
     * Note ownership is plain user-name equality between the requester and the note's owner.
     */
    private boolean verifyNoteItemOperation(UserItem userItem, UserItem inputUser) {
        return isOwner(userItem, inputUser);
    }
    
    /**
     * Ownership is decided by case-sensitive user-name equality, not by id.
     */
    private boolean isOwner(UserItem userItem, UserItem owner) {
        return userItem.getUserName().equals(owner.getUserName());
    }

    /**
     * Returns false rather than throwing when the note, its owner id or the owner record is
     * missing, so updating or deleting such a note is rejected as unauthorized.
     */
    private boolean isNoteOwner(UserItem userItem, NoteItem storedNote, Session session) {
        if (storedNote == null || storedNote.getUserItemId() == null) {
            return false;
        }
        UserItem owner = (UserItem) session.get(UserItem.class, storedNote.getUserItemId());
        if (owner == null) {
            return false;
        }
        return verifyNoteItemOperation(userItem, owner);
    }
    
    /**
     * Resolves node to owner id to owner user; a null id, a missing node or a missing owner id
     * each give false.
     */
    private boolean isNodeOwner(UserItem userItem, Long nodeId, Session session) {
        if (nodeId == null) {
            return false;
        }

        NodeItem nodeItem = (NodeItem) session.get(NodeItem.class, nodeId);
        if(nodeItem == null) {
            return false;
        }
        
        if (nodeItem.getOwnerId() == null) {
            return false;
        }
        
        UserItem owner = (UserItem) session.get(UserItem.class, nodeItem.getOwnerId());
        return isOwner(userItem, owner);
    }

    /**
     * A device is owned by whoever owns its node; a null id or a device missing from the session
     * gives false.
     */
    private boolean isDeviceOwner(UserItem userItem, Long deviceItemId, Session session) {
        if (deviceItemId == null) {
            return false;
        }
        
        DeviceItem deviceItem = (DeviceItem) session.get(DeviceItem.class, deviceItemId);
        if(deviceItem == null) {
            return false;
        }
        return isNodeOwner(userItem, deviceItem.getNodeId(), session);
    }

    /**
     * Rebuilds the grant's permission objects from its transmitted codes, clearing the old ones
     * first; the new objects get no ids and are not saved here.
     */
    private void updatePermissionCodeToPermissionObject(GrantItem grantItem) {
        grantItem.getGrantPermissions().clear();
        List list = grantItem.getTransmitPermissionCodes();
        for (int i = 0; i < list.size(); i++) {
            Integer permissionCode = (Integer) list.get(i);
            GrantPermission grantPermisson = new GrantPermission(grantItem, permissionCode);
            grantItem.addGrantPermission(grantPermisson);
        }
    }

    /**
     * Saves one permission row per transmitted code, each with a fresh id from the id table, and
     * adds it to the grant's collection. Codes [3,5] give two saves with two new ids. Existing
     * rows are not removed here, so updates delete them beforehand.
     */
    private void saveGrantPermissionObject(GrantItem grantItem, Session session) {
        List list = grantItem.getTransmitPermissionCodes();
        for (int i = 0; i < list.size(); i++) {
            Integer permissionCode = (Integer) list.get(i);
            GrantPermission grantPermisson = new GrantPermission(grantItem, permissionCode);
            Long id = databaseAgent.getUniqueId(new IdTable(), session); 
            grantPermisson.setGrantPermissionId(id);
            grantItem.addGrantPermission(grantPermisson);
            session.save(grantPermisson);
        }
    }

    /**
     * Returns the list already stored under the key, or a new one. Each process pass writes it
     * back, so inserts, updates and deletes all accumulate into one list.
     */
    private List getAuthorizedParticipants(Map idMap) {
        List authorizedParticipants = (List) idMap.get("grantedParticipants_insert");
        if(authorizedParticipants == null) {
            authorizedParticipants = new ArrayList();
        }
        return authorizedParticipants;
    }
    
    /**
     * Copies each incoming object, replaces negative temporary ids through the map, assigns a
     * fresh id, saves the copy, and records old id to new id in the map. It also gathers the
     * participants to notify. Grant, device and node inserts require permission and a requester
     * without demo status; user and note inserts have neither check.
     */
    private void processInsertRequest(List list, Map map, Session session, UserItem item, TransactionRequest request) throws HibernateException,
            IllegalAccessException, InvocationTargetException, PririTiaAuthorizationException, PririTiaAuthenticationException {
        UserStatus status = new UserStatus(item.getStatus());
        List authorizedParticipants = getAuthorizedParticipants(map);
        List userItemIds = new ArrayList();
        // Order matters because temporary ids are resolved when each object is reached. An object
        // must follow the one that created the id it refers to; otherwise the lookup yields null.
        for (Object o : list) {
            if (o instanceof GrantItem) {
                GrantItem sourceGrant = (GrantItem) o;
                GrantItem grantCopy = new GrantItem();
                // Works on a copy so that the client's object is never attached to the session.
                // The original temporary id is kept to key the map.
                BeanUtils.copyProperties(grantCopy, sourceGrant);
                // Unboxing means a grant without an id throws NullPointerException here, and the
                // whole request is rolled back.
                long longValue = grantCopy.getGrantItemId();
                grantCopy.setGrantItemId(null);              
                
                // replace negative node id
                if(grantCopy.getDeviceItem().getNodeId() == null) {
                    // Rejected as an authentication failure, which updateAuthorizationDataObject
                    // reports with error code 1.
                    throw new PririTiaAuthenticationException("===> Node id is null.");
                }
                if (grantCopy.getDeviceItem().getNodeId() < 0) {
                    // The map is keyed by the original Long ids. If node -7 was inserted earlier
                    // as 1042, the map holds -7 → 1042 and the grant's device node id becomes
                    // 1042.
                    Long l = (Long) map.get(sourceGrant.getDeviceItem().getNodeId());
                    grantCopy.getDeviceItem().setNodeId(l);
                }
                
                // replace negative device id 
                if (grantCopy.getDeviceItemId() < 0) {
                    Long l = (Long) map.get(sourceGrant.getDeviceItemId());
                    grantCopy.setDeviceItemId(l);
                    // Both the grant's own device id and its nested device are remapped, so that
                    // the mismatch check in verifyGrantItemOperation sees equal ids.
                    grantCopy.getDeviceItem().setDeviceItemId(l);
                }
                
                //replace negative user item id
                if (grantCopy.getUserItemId() < 0) {
                	grantCopy.setUserItemId((Long) map.get(sourceGrant.getUserItemId()));
                }             

                // Verification runs after remapping, so the ownership and administrative checks
                // use real database ids.
                if (verifyGrantItemOperation(grantCopy, insertOperation, item, session) && !status.hasDemoStatus()) {
                    // Grants for invitee users are accepted at once. Any failure while reading the
                    // user is swallowed, so the grant is still saved, just not auto-accepted.
                    try {
                        UserItem userItem = grantCopy.getUserItem();
                        if (userItem != null) {
                            if (UserItem.isInvitee(userItem.getUserName())) {
                                grantCopy.setAccepted(true);
                            }
                        }
                    }
                    catch (Exception nfe) {
                        
                    }                        
                    grantCopy.setGrantItemId(databaseAgent.getUniqueId(new IdTable(), session));
                    session.save(grantCopy);
                    saveGrantPermissionObject(grantCopy, session);                    
                    // Recording the grant's temporary id lets later notes in the same request
                    // rewrite their grantID attribute.
                    map.put(new Long(longValue), grantCopy.getGrantItemId());               
                    
                    addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByDeviceItemId(grantCopy.getDeviceItemId(), session));
                    
                    // The nodes returned by getOwnedNodesByOneNodeId for the device's node are
                    // added as type-2 participants, once each.
                    if (grantCopy.getDeviceItemId() != null) { //device bucket object
                        DeviceItem storedDevice = (DeviceItem)session.get(DeviceItem.class, grantCopy.getDeviceItemId());                        
                        if(storedDevice != null && storedDevice.getNodeId() != null) {
                            List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(storedDevice.getNodeId(), session);
                            if(ownedNodesByOneNodeId != null) {
                                for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                                    this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                                }
                            }                         
                        }                        
                    }                    
                } else {
                    throw new PririTiaAuthorizationException("-- insert grant Item failure! you have no permission to operate it.");
                }
            } // end if - begin: device, node, user, note
            else if (o instanceof DeviceItem) {

                // The device is verified before copying and remapping, on the incoming object with
                // its possibly temporary node id.
                if (verifyDeviceItemOperation((DeviceItem) o, insertOperation, item, session) && !status.hasDemoStatus()) {
                    DeviceItem deviceCopy = new DeviceItem();
                    BeanUtils.copyProperties(deviceCopy, o);
                    long longValue = deviceCopy.getDeviceItemId();
                    deviceCopy.setDeviceItemId(null);
                    
                    // replace negative node id
                    if (deviceCopy.getNodeId() < 0) {
                        Long l = (Long) map.get(deviceCopy.getNodeId());
                        deviceCopy.setNodeId(l);
                        deviceCopy.setNode(null);
                    }
                    deviceCopy.setDeviceItemId(databaseAgent.getUniqueId(new IdTable(), session));
                    
                    session.save(deviceCopy);
                    map.put(new Long(longValue), deviceCopy.getDeviceItemId());                
                    if(deviceCopy.getNodeId() != null) {//node bucket object
                        List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(deviceCopy.getNodeId(), session);
                        if(ownedNodesByOneNodeId != null) {
                            for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                                this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                            }
                        }                            
                    }
                } else {
                    throw new PririTiaAuthorizationException("-- insert device item failure!  you have no permission to operate it.");
                }

            }  else if (o instanceof NodeItem) {

                // Nodes are created through the security agent, which must assign the node id that
                // is read back below. Any failure becomes a HibernateException, reported as error
                // code 2.
                if (verifyNodeItemOperation((NodeItem) o, item, session) && !status.hasDemoStatus()) {
                    NodeItem nodeCopy = new NodeItem();
                    BeanUtils.copyProperties(nodeCopy, o);
                    long longValue = nodeCopy.getNodeId();
                    nodeCopy.setNodeId(null);
                    ServerSecurityAgent serverAuthenticationAgentSingleton = ServerSecurityAgent.getServerAuthenticationAgentSingleton();
                    try {
                        serverAuthenticationAgentSingleton.createNodeWithSession(nodeCopy, session);
                    } catch (Exception e) {
                        log.error(e);
                        throw new HibernateException(" create node item failed! ");
                    }
                    map.put(new Long(longValue), nodeCopy.getNodeId());
                    // The owner is added to the notification query only when the new node already
                    // resolves to a stored owner.
                    if(nodeCopy.getNodeId() != null && findUserItemByNodeId(nodeCopy.getNodeId(), session) != null) {
                        userItemIds.add(nodeCopy.getOwnerId());
                    }
                } else {
                    throw new PririTiaAuthorizationException("-- insert Node item failure!  you have no permission to operate it.");
                }
            }
            else if (o instanceof UserItem) {
                // User inserts are copied into a LoginItem and created by the security agent
                // without a permission or demo check.
                LoginItem loginCopy = new LoginItem();
                BeanUtils.copyProperties(loginCopy, o);
                long longValue = loginCopy.getUserItemId();
                LoginItem currentLogin = null;
                if (UserItem.isInvitee(loginCopy.getUserName())) {
                    // Only invitee inserts load the requester's login; for other users
                    // currentLogin stays null when passed to createUserWithSession.
                    currentLogin = DatabaseAgentImpl.getDatabaseAgentSingleton().findLoginUser(item.getUserName(), session);
                    
                    int currentStatus = 0;
                    if(currentLogin.getStatus() != null) {
                        currentStatus = currentLogin.getStatus().intValue();
                    }
                    int newStatus = 0;
                    if(loginCopy.getStatus() != null) {
                        newStatus = loginCopy.getStatus().intValue();
                    }
                    
                    // When the requester's status has bit 0x10000 set and the system beta flag is
                    // on, that value is added to the invitee's status. For example, a new status
                    // of 5 becomes 0x10005.
                    if(((currentStatus & 0x10000) != 0) && ServerConfig.isSystemBetaFlag()) {
                        loginCopy.setStatus(new Integer(newStatus + 0x10000));
                    }                   
                }
                // The same generated temporary password is stored as the password hash and the
                // temporary code, and copied into the request. getMailList later reads it back for
                // the invitation link.
                String tempPassword = InvitationSystem.generateTempPassword();
                loginCopy.setPswdhash(tempPassword);
                loginCopy.setTempPswdCode(tempPassword);
                request.setTemppswdcode(tempPassword);
                
                ServerSecurityAgent serverAuthenticationAgentSingleton = ServerSecurityAgent.getServerAuthenticationAgentSingleton();
                
                try {
                    serverAuthenticationAgentSingleton.createUserWithSession(loginCopy, currentLogin, session);
                }
                catch (Exception e) {
                    log.error(e);
                    throw new HibernateException(" create user item failed! " + e);
                }
                
                // Maps the client's temporary user id to the id assigned by createUserWithSession,
                // so later grants and notes can refer to the new user.
                map.put(new Long(longValue), loginCopy.getUserItemId());
            }
            else if(o instanceof NoteItem) { //Note/Message
                NoteItem noteCopy = new NoteItem();
                BeanUtils.copyProperties(noteCopy, o);
                
                // notes addressed to invitees get type 1000
                try {
                    // A failure while reading the note's user is ignored, so the note keeps its
                    // original type.
                    UserItem userItem = noteCopy.getUserItem();
                    if (userItem != null) {
                        if (UserItem.isInvitee(userItem.getUserName())) {
                            noteCopy.setType(new Integer(1000));
                        }
                    }
                } catch (Exception e) {
                }

                long longValue = noteCopy.getNoteId();
                // A negative recipient id is replaced only when the map has it; otherwise the note
                // keeps its negative id and its nested user.
                if(noteCopy.getUserItemId() != null && noteCopy.getUserItemId() < 0) {
                    Long l = (Long) map.get(noteCopy.getUserItemId());
                    if(l != null) {
                        noteCopy.setUserItemId(l);
                        noteCopy.setUserItem(null);
                    }
                }
                
                //replace the negative Item Id in the attribute field
                String attributesXml = noteCopy.getAttributesXml();
                // Expects attributes starting with "<deviceID>" (10 characters) and containing
                // "<grantID>". "<deviceID>-3</deviceID><grantID>-4</grantID><x/>" with the map
                // {-3→900, -4→901} becomes "<deviceID>900</deviceID><grantID>901</grantID><x/>". A
                // negative id missing from the map is written as the text null.
                if(attributesXml != null && attributesXml.indexOf("<grantID>") >= 0) {
                    StringBuffer buffer = new StringBuffer("<deviceID>");
                    String deviceId = attributesXml.substring(10, attributesXml.indexOf("</deviceID>"));
                    if(Long.parseLong(deviceId) < 0)
                        buffer.append(map.get(new Long(deviceId)));
                    else
                        buffer.append(new Long(deviceId));
                    buffer.append("</deviceID><grantID>");
                    String grantId = attributesXml.substring(attributesXml.indexOf("<grantID>") + 9, attributesXml.indexOf("</grantID>"));
                    if(Long.parseLong(grantId) < 0)
                        buffer.append(map.get(new Long(grantId)));
                    else
                        buffer.append(new Long(grantId));
                    // Everything from "</grantID>" onward is kept unchanged, while anything
                    // between the two tags is replaced by the rebuilt prefix.
                    buffer.append(attributesXml.substring(attributesXml.indexOf("</grantID>")));
                    noteCopy.setAttributesXml(buffer.toString());
                }
                // Notes are saved without any permission check.
                noteCopy.setNoteId(DatabaseAgentImpl.getDatabaseAgentSingleton().getUniqueId(new IdTable(), session));
                session.save(noteCopy);
                map.put(new Long(longValue), noteCopy.getNoteId());
                if(noteCopy.getUserItemId() != null) {
                    userItemIds.add(noteCopy.getUserItemId());
                }
            } //end if - end: device, node, user, note
        } // end for
          
        // Runs once after all inserts. Participants related to the collected users are added as
        // type 1, and the list is stored back under the shared key.
        addAuthorizedParticipant(authorizedParticipants, databaseAgent.getParticipantRelatedToSpecialUserGroup(userItemIds, session), 1);        
        map.put("grantedParticipants_insert", authorizedParticipants);
    }

    /**
     * Copies each incoming object onto the stored entity with the same id and updates it. Every
     * type except notes requires permission and a requester without demo status. The owners and
     * participants touched are gathered as in the insert pass.
     */
    private void processUpdateRequest(List list, Map map, Session session, UserItem item) throws PririTiaAuthorizationException, IllegalAccessException, InvocationTargetException {
        UserStatus  status = new UserStatus(item.getStatus());
        List authorizedParticipants = getAuthorizedParticipants(map);
        List userItemIds = new ArrayList();
        for (Object o : list) {
            if (o instanceof GrantItem) {
                boolean verifyGrantItemOperationOK = this.verifyGrantItemOperation((GrantItem) o, updateOperation, item, session);
                if (verifyGrantItemOperationOK && !status.hasDemoStatus()) {
                    GrantItem inputGrant = (GrantItem) o;
                    GrantItem storedGrant = (GrantItem) session.get(GrantItem.class, inputGrant.getGrantItemId());
                    BeanUtils.copyProperties(storedGrant, inputGrant);
                    // The stored permission rows are deleted and recreated from the transmitted
                    // codes, so the stored set ends up equal to the codes sent.
                    databaseAgent.deleteGrantPermissionByGrantItemId(storedGrant.getGrantItemId(), session);
                    saveGrantPermissionObject(storedGrant, session);
                    
                    session.update(storedGrant);

                    // Saves every object in the grant's permission collection after the update.
                    List grantPermissions = storedGrant.getGrantPermissions();
                    if (grantPermissions != null) {
                        Iterator it1 = grantPermissions.iterator();
                        while (it1.hasNext()) {
                            session.save(it1.next());
                        }
                    }
                    
                    addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByDeviceItemId(storedGrant.getDeviceItemId(), session));
                    if(storedGrant.getDeviceItemId() != null) {//folder is updated
                        DeviceItem storedDevice = (DeviceItem)session.get(DeviceItem.class, storedGrant.getDeviceItemId());                        
                        if(storedDevice != null && storedDevice.getNodeId() != null) {
                            List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(storedDevice.getNodeId(), session);
                            if(ownedNodesByOneNodeId != null) {
                                for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                                    this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                                }
                            }                         
                        }                        
                    }
                } else {
                    throw new PririTiaAuthorizationException("-- update grant Item failure! you have no permission to operate it.");
                }
            } else if (o instanceof DeviceItem) {
                if (verifyDeviceItemOperation((DeviceItem) o, updateOperation, item, session) && !status.hasDemoStatus()) {
                    // The device found by the incoming id receives every incoming property; a null
                    // flags value is only logged, not rejected.
                    DeviceItem storedDevice = (DeviceItem) session.get(DeviceItem.class, ((DeviceItem) o).getDeviceItemId());
                    BeanUtils.copyProperties(storedDevice, o);
                    if(storedDevice.getFlags() == null) {
                        log.warn("[processUpdateRequestthe]: Flags attribute is null for device " + storedDevice.getDeviceItemId());
                    }
                    session.update(storedDevice);
                    addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByDeviceItemId(storedDevice.getDeviceItemId(), session));
                    if(storedDevice.getNodeId() != null) {//folder belonged to a node is updated
                        List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(storedDevice.getNodeId(), session);
                        if(ownedNodesByOneNodeId != null) {
                            for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                                this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                            }
                        }                            
                    }
                } else {
                    throw new PririTiaAuthorizationException("-- update device item failure!  you have no permission to operate it.");
                }
            } else if (o instanceof NodeItem) {
                if (verifyNodeItemOperation((NodeItem) o, item, session) && !status.hasDemoStatus()) {
                    // A node update notifies the node itself as a type-2 participant and its owner
                    // through the user-group query.
                    NodeItem storedNode = (NodeItem) session.get(NodeItem.class, ((NodeItem) o).getNodeId());
                    BeanUtils.copyProperties(storedNode, o);
                    session.update(storedNode);
                    if(storedNode.getOwnerId() != null) {
                        userItemIds.add(storedNode.getOwnerId());
                    }
                    if(storedNode.getNodeId() != null) {
                        this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(storedNode.getNodeId().longValue()), 2);
                    }
                } else {
                    throw new PririTiaAuthorizationException("-- update Node item failure!  you have no permission to operate it.");
                }
            } else if (o instanceof UserItem) {
                UserItem inputUser = (UserItem) o;
                if (verifyUserItemOperation(inputUser, item, session) && !status.hasDemoStatus()) {
                    UserItem storedUser = (UserItem) session.get(UserItem.class, inputUser.getUserItemId());
                    // The stored password is saved before the bulk copy and restored after it, so
                    // a user update never changes the password.
                    String password = storedUser.getPassword();
                    BeanUtils.copyProperties(storedUser, inputUser);
                    storedUser.setPassword(password);
                    // A null temporary code is stored as an empty string.
                    if(storedUser.getTempPswdCode() == null)
                        storedUser.setTempPswdCode("");
                    session.update(storedUser);
                    
                    userItemIds.add(storedUser.getUserItemId());               
                } else {
                    throw new PririTiaAuthorizationException("-- insert user item failure!  you have no permission to operate it.");
                }
            }
            else if(o instanceof NoteItem) { //Note/Message
                // Ownership is checked against the stored note, so the incoming owner id cannot be
                // used to claim someone else's note.
                NoteItem storedNote = (NoteItem) session.get(NoteItem.class, ((NoteItem) o).getNoteId());
                if (!isNoteOwner(item, storedNote, session)) {
                    throw new PririTiaAuthorizationException("-- update note item failure!  you have no permission to operate it.");
                }
                // The loaded note is evicted first because a Hibernate session cannot hold two
                // instances with the same id; updating the fresh copy would otherwise fail.
                session.evict(storedNote);
                NoteItem noteCopy = new NoteItem();
                BeanUtils.copyProperties(noteCopy, o);
                session.update(noteCopy);
                // The copy's user id is added as given, which may be null or a different owner
                // than the stored one.
                userItemIds.add(noteCopy.getUserItemId());
            }
        } // end for
        
        addAuthorizedParticipant(authorizedParticipants, databaseAgent.getParticipantRelatedToSpecialUserGroup(userItemIds, session), 1);
        
        map.put("grantedParticipants_insert", authorizedParticipants);
    }

    /**
     * Deletes each listed object after checking permission and demo status. Notes are checked only
     * for ownership. Unlike the other passes, participant aggregation runs after every element, so
     * the user-group query repeats with the growing id list, and duplicates are filtered out.
     */
    private void processDeleteRequest(List list, Map map, Session session, UserItem item) throws PririTiaAuthorizationException, IllegalAccessException, InvocationTargetException {
        UserStatus  status = new UserStatus(item.getStatus());
        List authorizedParticipants = getAuthorizedParticipants(map);
        List userItemIds = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();

            if (o instanceof GrantItem) {
                if (!verifyGrantItemOperation((GrantItem) o, deleteOperation, item, session) || status.hasDemoStatus()) {
                    throw new PririTiaAuthorizationException("-- delete grant Item failure! you have no permission to operate it.");
                }
                GrantItem inputGrant = (GrantItem) o;
                // Permission rows are removed before the grant itself, and the grant's user id is
                // read first so that user can be notified.
                GrantItem storedGrant = (GrantItem) session.load(GrantItem.class, inputGrant.getGrantItemId());
                long longValue = storedGrant.getUserItemId();
                
                databaseAgent.deleteGrantPermissionByGrantItemId(storedGrant.getGrantItemId(), session);
                
                session.delete(storedGrant);
                
                // Looks up the remaining grants on the same device after the delete, so the other
                // grantees are notified.
                addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByDeviceItemId(storedGrant.getDeviceItemId(), session));
                userItemIds.add(new Long(longValue));
                
                if(storedGrant.getDeviceItemId() != null) {//folder is deleted
                    DeviceItem storedDevice = (DeviceItem) session.get(DeviceItem.class, storedGrant.getDeviceItemId());                        
                    if(storedDevice != null && storedDevice.getNodeId() != null) {
                        NodeItem nodeItem = (NodeItem) session.get(NodeItem.class, storedDevice.getNodeId());
                        // The node owner is notified along with the owned nodes of the folder's
                        // node.
                        userItemIds.add(nodeItem.getOwnerId());  
                        List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(storedDevice.getNodeId(), session);
                        if(ownedNodesByOneNodeId != null) {
                            for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                                this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                            }
                        }                         
                    }
                }
            } 
            else if (o instanceof DeviceItem) {
                if (!verifyDeviceItemOperation((DeviceItem) o, deleteOperation, item, session) || status.hasDemoStatus()) {
                    throw new PririTiaAuthorizationException("-- delete device item failure!  you have no permission to operate it.");
                }
                DeviceItem inputDevice = (DeviceItem) o;
                DeviceItem storedDevice = (DeviceItem) session.get(DeviceItem.class, inputDevice.getDeviceItemId());
                // The device must exist: a missing one makes this unboxing throw, which rolls back
                // the request.
                long longValue = storedDevice.getDeviceItemId();
                if(storedDevice.getDeviceItemId() != null) {
                    UserItem owner = findUserItemByDeviceItemId(storedDevice.getDeviceItemId(), session);
                    if (owner == null) {
                        System.out.println("owner is null");
                        // An ownerless device is skipped entirely. It is not deleted, and the
                        // participant aggregation at the end of the loop body does not run for it.
                        continue;
                    }
                    userItemIds.add(owner.getUserItemId());
                }
                
                // Related objects are deleted before the device row.
                databaseAgent.deleteDeviceRelatedObject(storedDevice, session);
                
                session.delete(storedDevice);
                
                addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByDeviceItemId(storedDevice.getDeviceItemId(), session));
                if(storedDevice.getNodeId() != null) {//folder belonged to a node is deleted
                    List ownedNodesByOneNodeId = databaseAgent.getOwnedNodesByOneNodeId(storedDevice.getNodeId(), session);
                    if(ownedNodesByOneNodeId != null) {
                        for(int i = 0; i < ownedNodesByOneNodeId.size(); ++i) {
                            this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(((NodeItem)ownedNodesByOneNodeId.get(i)).getNodeId().longValue()), 2);
                        }
                    }                         
                }
            } else if (o instanceof NodeItem) {
                NodeItem inputNode = (NodeItem) o;
                
                if (!verifyNodeItemOperation(inputNode, item, session) || status.hasDemoStatus()) {
                    throw new PririTiaAuthorizationException("-- delete Node item failure!  you have no permission to operate it.");
                }                
                long longValue = inputNode.getNodeId();                
                // Grants under the node are collected before deletion, while they can still be
                // queried.
                addUserItemIdsToQueryList(userItemIds, databaseAgent.findGrantItemByNodeId(inputNode.getNodeId(), session));
                userItemIds.add(inputNode.getOwnerId());
                // The node is deleted as a SecurityNodeItem loaded by the same id, after its
                // related objects.
                SecurityNodeItem storedSecurityNode = (SecurityNodeItem)session.get(SecurityNodeItem.class, inputNode.getNodeId());
                databaseAgent.deleteNodeRelatedObject(storedSecurityNode, session);  
                session.delete(storedSecurityNode);

                this.addSingleAuthorizedParticipant(authorizedParticipants, CommunicationUtility.generateNodeParticipantId(longValue), 2);
            } else if (o instanceof UserItem) {
                UserItem inputUser = (UserItem) o;
                if (!verifyUserItemOperation(inputUser, item, session) || status.hasDemoStatus()) {
                    throw new PririTiaAuthorizationException("-- delete user item failure!  you have no permission to operate it.");
                }          
                long longValue = inputUser.getUserItemId();
                // Deletes the stored user found by the incoming id; verifyUserItemOperation has
                // already confirmed the record exists and matches the requester's name.
                session.delete((UserItem) session.get(UserItem.class, inputUser.getUserItemId()));
                userItemIds.add(new Long(longValue));
            }
            else if(o instanceof NoteItem) { //Note/Message
                NoteItem inputNote = (NoteItem) o;
                // Unboxing means a note sent without a user id throws before the lookup. A note
                // that is no longer stored is skipped silently.
                long longValue = inputNote.getUserItemId();
                
                NoteItem storedNote = (NoteItem)session.get(NoteItem.class, inputNote.getNoteId());
                
                if(storedNote != null) {
                    if (!isNoteOwner(item, storedNote, session)) {
                        throw new PririTiaAuthorizationException("-- delete note item failure!  you have no permission to operate it.");
                    }
                    session.delete(storedNote);
                    userItemIds.add(new Long(longValue));
                }
            }
            
            addAuthorizedParticipant(authorizedParticipants, databaseAgent.getParticipantRelatedToSpecialUserGroup(userItemIds, session), 1);
            
            map.put("grantedParticipants_insert", authorizedParticipants);
        }
    }
    
    /**
     * Despite the parameter name, the second list holds grant items. Their user ids are appended
     * in order, without duplicates, and a null or empty list adds nothing.
     */
    private void addUserItemIdsToQueryList(List queryList, List userItemIds) {
        if(userItemIds == null || userItemIds.isEmpty()) {
            return;
        }
        Iterator it = userItemIds.iterator();
        while(it.hasNext()) {
            GrantItem grantItem = (GrantItem) it.next();
            if(!queryList.contains(grantItem.getUserItemId()))
                queryList.add(grantItem.getUserItemId());
        }
    }
    
    /**
     * Collects the participants of every user holding a grant on the device, tagging each with the
     * given notification type.
     */
    private void addParticipantsByDeviceItemId(Long deviceItemId, Session session, List authorizedParticipants, int notificationType) {
        List userItemOfInputDevice = null;
        userItemOfInputDevice = databaseAgent.findGrantItemByDeviceItemId(deviceItemId, session);
        Iterator it = userItemOfInputDevice.iterator();
        while(it.hasNext()) {
            GrantItem grantItem = (GrantItem) it.next();
            this.addAuthorizedParticipant(authorizedParticipants, databaseAgent.getParticipantsByUserItemId(grantItem.getUserItemId(), session), notificationType);            
        }        
    }
    
    /**
     * Deduplicates with contains, so the rule depends on NotificationParticipant's equals.
     */
    private void addSingleAuthorizedParticipant(List authorizedParticipants, ParticipantId participant, int notificationType) {
        NotificationParticipant np = new NotificationParticipant(participant, notificationType);
        if(!authorizedParticipants.contains(np)) {
            authorizedParticipants.add(np);
        }       
    }
    
    /**
     * Participants arrive as name strings, are turned into participant ids, and are added once
     * each with the given notification type.
     */
    private void addAuthorizedParticipant(List authorizedParticipants, List participants, int notificationType) {
        if(participants == null || participants.isEmpty()) {
            return;
        }
        Iterator it = participants.iterator();
        while(it.hasNext()) {
            String name = (String)it.next();
            ParticipantId participant = CommunicationFactory.getSingleton().createParticipantId(name);
            NotificationParticipant np = new NotificationParticipant(participant, notificationType);
            if(!authorizedParticipants.contains(np)) {
                authorizedParticipants.add(np);
            }        
        }
    }    
        
    /**
     * Walks node to devices to grants to participants by delegating each device to
     * addParticipantsByDeviceItemId.
     */
    private void addParticipantsByNodeItemId(Long nodeItemId, Session session, List authorizedParticipants, int notificationType) {
        List deviceItemOfInputNode = databaseAgent.findDeviceItemsByNodeId(nodeItemId, session);
        Iterator it = deviceItemOfInputNode.iterator();
        while(it.hasNext()) {
            DeviceItem deviceItem = (DeviceItem) it.next();            
            this.addParticipantsByDeviceItemId(deviceItem.getDeviceItemId(), session, authorizedParticipants, notificationType);
        }        
    }
    /**
     * Sends the change as a system message to each listed recipient that is online. Plain
     * participant ids are wrapped with notification type 1. Each recipient has its own try, so one
     * failed lookup or send does not stop the rest.
     */
    private void sendAuthorizationChange(AuthorizationChange change, List list) {
        if(list == null) {
            return;
        }
        Iterator iterator = list.iterator();
        
        while (iterator.hasNext()) {
            try { 
                Object o = iterator.next();
                NotificationParticipant participant;
                if(o instanceof NotificationParticipant) {
                    participant = (NotificationParticipant)o;
                }
                else {
                    participant = new NotificationParticipant();
                    participant.setNotificationType(1);
                    participant.setParticipantid((ParticipantId)o);
                }
    
                // only participants that are online get notified
                if(!GuardianImpl.getGuardianSingleton().isPresent(participant.getParticipantid())) {
                    continue;
                }                

                // The change is serialized to XML for every recipient and carried in the message
                // attribute alongside the notification type.
                String changeXml = XStreamUtil.toXML(change);
                
                Message message = CommunicationFactory.getSingleton().createMessage();
                
                message.addAttribute("authorizationMessage", changeXml);
                message.addAttribute("authorizationType", participant.getNotificationType());
                message.addAttribute("authrizationSystemMessageType", 1);
                
                // The message is addressed to the routing agent found for that participant, not to
                // the participant directly.
                String routingAgentName = DatabaseAgentImpl.getDatabaseAgentSingleton().findRoutingAgentBySingleParticipant(participant.getParticipantid());
                RoutingAgentId id = new RoutingAgentId(routingAgentName);
                
                // The message is registered as the system request before it is sent through the
                // system message manager.
                SystemMessageManager.setSystemRequestMessage(message);
                InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton().sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION, id, message, true);

                if(DEBUG) {
                    log.debug("==== Sent authorization change to: " + routingAgentName.toString());                
                }
            } 
            catch (Exception e) {
                e.printStackTrace();
                log.error(e);
            }
        }
    }
    
 
    /**
     * Resolves device to node to owner; the device must exist, since its node id is read without a
     * null check.
     */
    public UserItem findUserItemByDeviceItemId(Long deviceItemId, Session session) {
        DeviceItem deviceItem = (DeviceItem) session.get(DeviceItem.class, deviceItemId);
        return findUserItemByNodeId(deviceItem.getNodeId(), session);
    }

	/**
	 * Returns null when the node is missing; otherwise returns the user stored under the node's
	 * owner id.
	 */
	private UserItem findUserItemByNodeId(Long nodeId, Session session) {
		NodeItem nodeItem = (NodeItem) session.get(NodeItem.class, nodeId);
		if(nodeItem == null)	return null;
		return (UserItem) session.get(UserItem.class, nodeItem.getOwnerId());
	}
    
	
}
