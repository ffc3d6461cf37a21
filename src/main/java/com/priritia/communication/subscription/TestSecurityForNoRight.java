/*
 * Runs a JUnit 3 test that subscribes a local participant to a remote desktop publisher as a user
 * without rights, sends a fixed series of requests, and checks that nothing came back. setUp
 * builds the participant, channel, listener and publisher id. testNoRight then authorizes, starts
 * the subscription, sends each request, stops the subscription and waits three minutes before
 * asserting. startSubscription stores the user item id and name that later messages carry, so it
 * has to run before any send. Both TestSubscriberListener and the color quality request write into
 * the static returnMsg, so either a pushed message or any color quality reply makes the final
 * assertNull fail.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import junit.framework.TestCase;

/**
 * Only testNoRight runs as a JUnit 3 test; the public helpers lack the test prefix and are called
 * from it.
 */
public class TestSecurityForNoRight extends TestCase {

    /**
     *  subscriber channel
     */
    private static SubscriberChannel subscriberChannel;

    /**
     *  subscriber
     */
    private LocalParticipant subscriber;

    /**
     *  publisher
     */
    private ParticipantId publisher;
    
    /**
     * userItemID, userName
     */
    private long userItemID=0;
    /**
     * startSubscription fills these in from the authorized root user; until then any message would
     * carry 0 and null.
     */
    private String name=null;
    
    /**
     * Last message id received from the publisher
     */
    private static String returnMsg = null;

    /**
     * No right user 
     */
    private static final String NO_RIGHT_USER_NAME= "dt2";
    /**
     * The same credentials authenticate the participant in setUp and the AuthorizationRequest in
     * startSubscription.
     */
    private static final String NO_RIGHT_USER_PASSWOED= "<password>";
    
    /**
     * Desktop ID
     */
    private static final String DESKTOP_DEVICE_ID = "D388189";

    /**
     * Sets up the test fixture.
     * 
     * (Called before every test case method.)
     * 
     * @throws Exception
     *             if an exception occurs.
     */
    protected void setUp() throws Exception {
        super.setUp();

        
        // Runs on every setUp, before any factory call.
        CommunicationUtility.initialize();

        // The participant gets the no-right credentials and is registered with the participant
        // manager before the channel is created on it.
        subscriber = CommunicationFactory.getSingleton()
                .createLocalParticipant("TestSecuritySubscriber", new Authentication(NO_RIGHT_USER_NAME,NO_RIGHT_USER_PASSWOED));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton()
                .registerParticipant(subscriber);

        // The static field is replaced on each setUp.
        subscriberChannel = CommunicationFactory.getSingleton()
                .createSubscriberChannel(subscriber);

        // Attached before the subscription starts, so the listener can see the first message from
        // the publisher.
        subscriberChannel.addSubscriberListener(new TestSubscriberListener());

        publisher = CommunicationFactory.getSingleton().createParticipantId(
                DESKTOP_DEVICE_ID);
    }

    

    /*
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        // Only the superclass cleanup runs; the test method stops the subscription itself.
        super.tearDown();
    }


    /**
     * Test of " no right" user
     * 
     * @throws Exception
     */
    public void testNoRight() throws Exception {
        System.out.println("*******begin testNoRight*******");
        // An exception anywhere in this sequence is caught and its message printed, so the
        // assertion still runs; a refused subscription skips the remaining requests and the wait,
        // leaves returnMsg null, and the test passes.
        try {
            startSubscription(NO_RIGHT_USER_NAME, NO_RIGHT_USER_PASSWOED);
            this.sendUserInfoMessage();
            this.setColorQualityBitCount();
            this.sendCtlAltDel();
            this.sendKeyInputEvent();
            this.sendMouseInputEvent();

            this.sendControllingUserUpdate();
            this.sendSetControllerService();
            stopSubscription();

            // Waits 180000 ms, three minutes, after stopping, which gives a late message from the
            // publisher time to reach the listener before returnMsg is checked.
            Thread.sleep(180000);
        } catch (Exception e) {           
           System.out.println(e.getMessage());
        }
        
        // Passes only if neither the listener nor setColorQualityBitCount stored an id; since
        // returnMsg is static, a value left by another test in the same JVM also makes it fail.
        assertNull("testNoRight: All requests have been back response",returnMsg);     

     
        System.out.println("*******end testNoRight*******");        
    }

    /**
     * Start subscription
     * 
     *  @throws Exception
     */
    private void startSubscription(String userName, String password) throws Exception {
        
        Message message = CommunicationFactory.getSingleton().createMessage();
        // The identity used from here on comes from AuthorizationUtil.getRootUser, read after
        // init, and not from the userName argument.
        AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        AuthorizationRequest request = new AuthorizationRequest();            
        request.setUserName(userName);
        request.setPassword(password);        
        nodeAuthorizationAgent.init(request);
        ClientUserItem userItem = AuthorizationUtil.getRootUser();         
        // These two fields feed every send method and stopSubscription.
        this.userItemID = userItem.getUserItemId();
        this.name = userItem.getUserName();
        
        message.addAttribute("USER_ITEM_ID" , this.userItemID);
        message.addAttribute("USER_NAME" , this.name);
        // CONTROL_DESKTOP is true in both the start and the stop message.
        message.addAttribute("CONTROL_DESKTOP", true);
        
        // Exceptions from the channel reach the catch in testNoRight.
        subscriberChannel.startSubscription(publisher,message);
    }
    

  
    /**
     * stop subscription
     * 
     */
    private void stopSubscription() throws Exception {
        // Only runtime failures are caught here; a checked exception from the channel propagates
        // to testNoRight's catch.
        try {
            Message message = CommunicationFactory.getSingleton().createMessage();
                        
            message.addAttribute("USER_ITEM_ID" , this.userItemID);
            message.addAttribute("USER_NAME" , this.name);
            message.addAttribute("CONTROL_DESKTOP", true);
                        
            subscriberChannel.stopSubscription(publisher, message);
            
        } catch (RuntimeException e) {
            System.out.println("*******Stop subscription fail!*******");
            e.printStackTrace();
        }

    }

    /**
     * Sends asynchronous request 99594 carrying only the user item id; whenever the method
     * returns, the result is true, and the caller ignores it.
     */
    private boolean sendUserInfoMessage() {

        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("MESSAGE_ID", 99594);
 
        message.addAttribute("USER_ITEM_ID" , this.userItemID);

        try {
            // A send failure is printed, and the test goes on to the next request.
            subscriberChannel.sendASyncMessage(message, publisher);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
    
    
    
    /**
     * publisher means remoted desktop
     * 
     * Test Set Color Quality 
     * (Synchronize Request)
     */
    public void setColorQualityBitCount() {

        // Unlike the other synchronous helpers, this one feeds returnMsg, so any reply at all,
        // matching 99585 or not, fails the assertion in testNoRight.
        try {
           Message requestControlMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestControlMessage.addAttribute("MESSAGE_ID", 99584);
           requestControlMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           
           Message responseSynchMessage  = null;
           responseSynchMessage = subscriberChannel.sendSyncMessage(
                   requestControlMessage, publisher);
           
           // The reply id must be the request id plus one: 99584 gives 99585. Any reply is
           // recorded in returnMsg.
           if (responseSynchMessage != null) {
               // The reply id is stored as decimal text, so 99585 becomes "99585".
               returnMsg = String.valueOf(responseSynchMessage.getIntegerAttribute("MESSAGE_ID"));
           }
           // The null check comes first, so a missing reply prints failure instead of throwing on
           // getIntegerAttribute.
           if (responseSynchMessage != null
                   && responseSynchMessage.getIntegerAttribute("MESSAGE_ID") == 99585) {
               System.out.println("*******Send ColorQuality success and get return response msg*******");
           } else {
               System.out.println("*******Send ColorQuality fail *******");
           }
        }
            
        catch (Exception e) {

        }
      } 

    /**
     * Test CtrlAltDel
     * (Synchronize Request)
     */
    public void sendCtlAltDel() {

        // 99079 goes out and 99080 is expected back; this reply is only printed and never reaches
        // returnMsg.
        try {
           Message requestCtrlAltDelMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestCtrlAltDelMessage.addAttribute(
               "MESSAGE_ID", 99079);
           requestCtrlAltDelMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           
           Message respondCtrlAltDelMessage  = null;
           respondCtrlAltDelMessage = subscriberChannel.sendSyncMessage(
                   requestCtrlAltDelMessage, publisher);
           
           if (respondCtrlAltDelMessage != null
                   && respondCtrlAltDelMessage.getIntegerAttribute("MESSAGE_ID") == 99080) {
               System.out.println("*******Send CtlAltDel success*******");
           } else {
               System.out.println("*******Send CtlAltDel failure! *******");   
           }
        }
            
        catch (Exception e) {

        }
      }     
      
     

    /**
     * (Asynchronize Request)
     */
    private void sendKeyInputEvent() {

        // The inner catch prints send failures; the outer one silently covers a failure while
        // building the message.
        try {
            Message message = createKeyInputMessage();
            message.addAttribute("USER_ITEM_ID", this.userItemID);
                        
          
            try {
                subscriberChannel.sendASyncMessage(message,publisher);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    /**
     * (Asynchronize Request)
     */
    private void sendMouseInputEvent() {

        // Same two-level catch as the key event: send errors are printed, build errors are
        // dropped.
        try {
            Message message = createMouseInputMessage();
            message.addAttribute("USER_ITEM_ID", this.userItemID);
            
            try {
                subscriberChannel.sendASyncMessage(message, publisher);
            } catch (Exception e) {              
                e.printStackTrace();
            }
        } catch (Exception e) {        
        }
    }

    /**
     * (Asynchronize Request)
     */
    private void sendControllingUserUpdate() {

        // Asynchronous request 99848 with only the user item id; message creation sits outside the
        // try, so a failure there ends the sequence in testNoRight's catch.
        Message message = CommunicationFactory.getSingleton().createMessage();
     
        message.addAttribute("MESSAGE_ID", 99848);
      
        message.addAttribute("USER_ITEM_ID", this.userItemID);

        try {
            subscriberChannel.sendASyncMessage(message, publisher);           
        } catch (Exception e) {
            e.printStackTrace();          
        }
    }

    
    
    /**
     * SET Controller Service Can Change Control User
     * (Synchronize Request)
     */
    private void sendSetControllerService() {

        // Sends 99586 with CAN_CHANGE_CONTROLLING_USER true but no USER_NAME, and counts a 99587
        // reply as success on the console only.
        try {
           Message requestControlMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestControlMessage.addAttribute("MESSAGE_ID", 99586);
           requestControlMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           requestControlMessage.addAttribute("CAN_CHANGE_CONTROLLING_USER", true);
           
           Message responseSynchMessage  = null;
           responseSynchMessage = subscriberChannel.sendSyncMessage(
                   requestControlMessage, publisher);
           
           if (responseSynchMessage != null
                   && responseSynchMessage.getIntegerAttribute("MESSAGE_ID") == 99587) {
               System.out.println("*******Send SET_CONTROLLER success! *******");
           } else {
               System.out.println("*******Send SET_CONTROLLER fail! *******");    
           }
        }
            
        catch (Exception e) {

        }
      }
    
    /**
     * Create key input message
     * 
     * @return Message key input message
     */
    public Message createKeyInputMessage() {
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("MESSAGE_ID", 98705);
        // The char 'A' widens to the int 65, which becomes the KEY_CODE value.
        int keyCode = 'A';

        message.addAttribute("KEY_CODE", keyCode);
        
        return message;
    }

    /**
     * Create mouse input message
     * 
     * @return Message mouse input message
     */
    private Message createMouseInputMessage() {
        // Fixed coordinates 300 and 400 with SCROLL 1; the caller adds the user item id.
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("MESSAGE_ID", 98688);

        message.addAttribute("POSITION_X", 300);
        message.addAttribute("POSITION_Y", 400);
        message.addAttribute("SCROLL", 1);
        return message;
    }


    /**
     * Records the id of every message received from the publisher.
     */
    static class TestSubscriberListener implements SubscriberListener {

        /**
         * current message from publisher.
         */
        public Message currentMsg;

        /**
         * get the message from publisher callback.
         * 
         * @return Message publisher message
         */
        public Message getMessage() {
            // Returns the field as it stands; receiveMessage writes to returnMsg, not to this
            // field.
            return currentMsg;
        }

        /**
         * receive message from publisher.
         * 
         * @param message Message publisher message
         */
        public void receiveMessage(Message message) {
            // Called by the channel for each message from the publisher; each call overwrites
            // returnMsg, so only the latest id survives.
            System.out.println("Return MESSAGE_ID:" + message.getIntegerAttribute("MESSAGE_ID"));
            // returnMsg is a static field of the outer class, which lets this static nested
            // listener write it; an id of 99585 is stored as "99585".
            returnMsg = Integer.toString(message.getIntegerAttribute
                    ("MESSAGE_ID"));
            // Prints the stored text right after the write, so the console shows each value as it
            // replaces the previous one.
            System.out.println(returnMsg);
        }

        /**
         * handle exception
         * 
         * @param exception Exception
         */
        public void handleException(Exception exception) {
        }

        /**
         * Callback this method, when subscription closed.
         */
        public void subscriptionClosed() {

        }
    }
}
