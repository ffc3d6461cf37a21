/*
 * Interactive console check of the authorization data trees. It reads a user name and password
 * from standard input, registers a local participant, then loops asking for a test type. For "u"
 * it sends the typed credentials to the user authorization agent, attaches a change listener and
 * prints the notes, grants, nodes, devices and per-device grants under the returned
 * ClientUserItem. For "n" it sends a node id and auth code to the node authorization agent and
 * prints that ClientNodeItem's devices and grants. Local services start before any factory call,
 * and each agent gets init before its root object is read.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * NOT formally Test for reading the authorization deltas which between userItem and nodeItems
 *
 *
 */
public class TestAuthorizationNotifyReceiver {
    /**
     * Runs until the user gives an answer other than the four test-type keywords, or until an
     * exception escapes, since every failure is declared as Exception.
     */
    public static void main(String[] args) throws Exception {
        String userName;
        String password;

        //To init the local services
        CommunicationInitializer.startForUnitTest(null, 10000L);
        
        // The login prompt only collects text. Nothing is checked here; the credentials are first
        // used when a request is built in the "u" branch.
        System.out.println("== Enter user name for login: (x for exit) ");
        userName = readInput();
        System.out.println("== Enter password: (x for exit) ");
        password = readInput();

        // Build the login credentials
        Authentication auth = new Authentication();
        auth.setUserName(userName);
        auth.setPassword(password);

        // Register local participant
        LocalParticipant localParticipant = CommunicationFactory.getSingleton().createLocalParticipant("U1045-" + userName, null);
        // The participant id is the fixed prefix joined to the typed name, so the name "demo"
        // gives "U1045-demo".
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(localParticipant);

        // Declared outside the loop and reassigned on every pass, so it always holds whichever
        // singleton agent the latest choice selected.
        AuthorizationAgent authorizationAgent = null;
        
        // The only normal way out is the return in the final else branch.
        while(true){
            System.out.println("== please choose test type: (node/n or username/u) ");
            String testType = readInput();
            AuthorizationRequest req = new AuthorizationRequest();
            // Matching is exact and case-sensitive, so "U" or " u" falls through to the exit
            // branch.
            if(testType.equals("u") || testType.equals("username")){
                req.setUserName(userName);
                req.setPassword(password);

                System.out.println("----- send request with user name -----");
                // Just verify the UserAuthorizationAgent
                authorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
                // The listener is added on every pass through this branch, so choosing "u" several
                // times registers several listener instances on the same singleton agent.
                authorizationAgent.addDataSetListener(new AuthorizationChangeNotifyImple());
                
                // The request must be given to init before getRootDataObject is called below,
                // because the root tree is read from the agent afterwards.
                authorizationAgent.init(req);

                // The cast assumes the user agent's root is a ClientUserItem. Any other type
                // throws ClassCastException and ends main.
                ClientUserItem clientUserItem = (ClientUserItem) authorizationAgent.getRootDataObject();
                List grantItems = clientUserItem.getClientGrantItems();
                System.out.println("grantItems size  : " + grantItems.size());

                System.out.println(clientUserItem);
                System.out.println(" the number of devices belongs this userItem     : " + clientUserItem.getClientDeviceItems().size());
                // This prints the same list size as the line above, this time beside the device
                // count.
                System.out.println(" the number of grantItems belongs this userItem  : " + clientUserItem.getClientGrantItems().size());

                List notes = clientUserItem.getNotes();
                Iterator it = notes.iterator();
                while(it.hasNext()){
                    ClientNoteItem noteItem = (ClientNoteItem)it.next();
                    System.out.println(" -- Note  : " + noteItem.toString());
                }
                // Grants come from getGrants, a different accessor from getClientGrantItems used
                // for the counts above.
                Iterator it1 = clientUserItem.getGrants().iterator();
                while(it1.hasNext()){
                    ClientGrantItem grantItem = (ClientGrantItem)it1.next();
                    System.out.println(" - grants id : " + grantItem.getGrantItemId());
                    System.out.println(" - grants        : " + grantItem);
                    System.out.println(" - grants device : " + grantItem.getDeviceItemId());
                }

                Iterator it2 = clientUserItem.getNodes().iterator();
                while(it2.hasNext()){

                    ClientNodeItem nodeItem = (ClientNodeItem)it2.next();

                    System.out.println("-----------------------------------------------" + nodeItem);
                    // The owner is dereferenced directly, so each node is expected to carry an
                    // owner.
                    System.out.println(" node owner is    : " + nodeItem.getOwner().getUserName());
                    System.out.println(" the number of grantItems belongs this node  : " + nodeItem.getClientGrantItems().size());

                    // The walk goes node, then its devices, then each device's grants, mirroring
                    // the containment of the data objects.
                    Iterator it_device = nodeItem.getDeviceItems().iterator();

                    while(it_device.hasNext()){

                        ClientDeviceItem deviceItem = (ClientDeviceItem)it_device.next();
                        System.out.println("******** " + deviceItem);
                        // This line and the next print the same node name under two labels,
                        // confirming the device-to-node back reference.
                        System.out.println(" NodeItem          : " + deviceItem.getNode().getNodeName());
                        System.out.println(" device belongs to : " + deviceItem.getNode().getNodeName());
                        Iterator it_grantItem = deviceItem.getGrantItems().iterator();
                        while(it_grantItem.hasNext()){
                            ClientGrantItem grantItem = (ClientGrantItem)it_grantItem.next();
                            System.out.println("...... " + grantItem);
                            // The grant-to-device back reference is shown by description here,
                            // while the node branch prints the device name instead.
                            System.out.println(" deviceItem       : " + grantItem.getDeviceItem().getDescription());
                            System.out.println(" grant belongs to : " + grantItem.getDeviceItem().getDescription());
                        }
                    }
                }
                
            } else if(testType.equals("n") || testType.equals("node")){

                // just one node using the nodeId and authCode

                System.out.println("== please input nodeId: ");
                String nodeId = readInput();
                System.out.println("== please input authCode:  ");
                String authCode = readInput();
                // new Long parses a decimal string. Input such as "12a" throws
                // NumberFormatException, which escapes main.
                req.setNodeId(new Long( nodeId));
                req.setAuthCode(new Long(authCode));

                System.out.println("----- send request with node id -----");
                // just for node authorization
                authorizationAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();

                // No change listener is attached on this path, so node-level authorization changes
                // print nothing.
                authorizationAgent.init(req);
                ClientNodeItem clientNodeItem = (ClientNodeItem) authorizationAgent.getRootDataObject();
                System.out.println("-----------------------------------------------" + clientNodeItem);
                System.out.println(" node owner is    : " + clientNodeItem.getOwner().getUserName());
                System.out.println(" grant size belongs this node  : " + clientNodeItem.getClientGrantItems().size());

                Iterator it_device = clientNodeItem.getDeviceItems().iterator();

                while(it_device.hasNext()){
                    ClientDeviceItem deviceItem = (ClientDeviceItem)it_device.next();
                    System.out.println("******** " + deviceItem);
                    System.out.println(" nodeItem          : " + deviceItem.getNode().getNodeName());
                    System.out.println(" device belongs to : " + deviceItem.getNode().getNodeName());
                    Iterator it_grantItem = deviceItem.getGrantItems().iterator();
                    while(it_grantItem.hasNext()){
                        ClientGrantItem grantItem = (ClientGrantItem)it_grantItem.next();
                        System.out.println("...... " + grantItem);
                        System.out.println(" deviceItem       : " + grantItem.getDeviceItem().getName());
                        System.out.println(" grant belongs to : " + grantItem.getDeviceItem().getName());
                    }
                }

            }else{
                // Any unrecognised answer, including "x", ends the program from here.
                return;
            }
        }
    }
    /**
     * Prints a fixed banner each time the user agent reports an authorization change. It receives
     * no details about what changed.
     */
    static class AuthorizationChangeNotifyImple implements AuthorizationChangeNotifyListener
    {
        public void notifyAuthorizationChanged()
        {
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            System.out.println("---- get notified type "  );
        }
    }

    /**
     * Each call wraps System.in in a new BufferedReader and returns one line without its
     * terminator, or null at end of input. An IOException prints a message and exits the JVM with
     * status 1, so callers never see the exception.
     */
    private static String readInput() {

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String userName = null;
        try {
            userName = br.readLine();
        } catch (IOException ioe) {
            System.out.println("IO error trying to read your name!");
            System.exit(1);
        }
        return userName;
    }
}
