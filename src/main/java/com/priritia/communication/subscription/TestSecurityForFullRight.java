/*
 * Runs a JUnit 3 test that subscribes a local participant to a remote desktop publisher as a user
 * with full rights, sends it a fixed series of requests, and checks that at least one message came
 * back. setUp builds the participant, channel, listener and publisher id. testFullRight then
 * authorizes, starts the subscription, sends each request and stops the subscription, in that
 * order. startSubscription stores the user item id and name that later messages carry, so it has
 * to run before any send. Messages pushed by the publisher reach TestSubscriberListener, which
 * writes the last MESSAGE_ID into the static returnMsg the test asserts on; replies to synchronous
 * requests are only printed.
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
 * Only testFullRight runs as a JUnit 3 test; the public helpers lack the test prefix and are
 * called from it.
 */
public class TestSecurityForFullRight extends TestCase {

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
     * user information
     */
    private long userItemID=0;
    /**
     * startSubscription fills these in from the authorized root user; until then userItemID stays
     * 0 and name stays null, and any message built before that would carry those defaults.
     */
    private String name=null;
    
    /**
     * Last message id received from the publisher
     */
    private static String returnMsg = null;

    /**
     * Full right user 
     */
    private static final String FULL_RIGHT_USER_NAME= "dt1";
    /**
     * The same credentials authenticate the participant in setUp and the AuthorizationRequest in
     * startSubscription.
     */
    private static final String FULL_RIGHT_USER_PASSWOED= "<password>";
    
    /**
     * Desktop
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

        
        // Runs before any factory call and is repeated on every setUp, once per test method.
        CommunicationUtility.initialize();

        // The participant gets the full-right credentials and is registered with the participant
        // manager before a channel is built on it.
        subscriber = CommunicationFactory.getSingleton()
                .createLocalParticipant("TestSecuritySubscriber", new Authentication(FULL_RIGHT_USER_NAME,FULL_RIGHT_USER_PASSWOED));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton()
                .registerParticipant(subscriber);

        // The channel lives in a static field, so each setUp replaces any channel left from an
        // earlier test in the same JVM.
        subscriberChannel = CommunicationFactory.getSingleton()
                .createSubscriberChannel(subscriber);

        // The listener is attached before any subscription starts, so it can see the first message
        // from the publisher.
        subscriberChannel.addSubscriberListener(new TestSubscriberListener());

        // Every subscription and request below is addressed to this id.
        publisher = CommunicationFactory.getSingleton().createParticipantId(
                DESKTOP_DEVICE_ID);
    }

    

    /*
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        // Only the superclass cleanup runs here; the test method stops the subscription itself.
        super.tearDown();
    }

    /**
     * Test of full right user
     * 
     * @throws Exception
     */
    public void testFullRight() throws Exception {
        System.out.println("*******begin testFullRight*******");
        
            // No catch surrounds this sequence, so an exception from startSubscription or
            // stopSubscription fails the test, while the helpers in between catch failures from
            // their own sends and let the sequence go on.
            startSubscription(FULL_RIGHT_USER_NAME, FULL_RIGHT_USER_PASSWOED);
            this.sendUserInfoMessage();
            // The synchronous helpers (color quality, Ctrl-Alt-Del, set controller) report their
            // replies only on the console and never touch returnMsg.
            this.setColorQualityBitCount();
            this.sendCtlAltDel();
            this.sendKeyInputEvent();
            this.sendMouseInputEvent();

            this.sendControllingUserUpdate();
            this.sendSetControllerService();
            // Prints the id the listener stored last, or null if no message has arrived yet.
            System.out.println("back msg="+returnMsg);
            stopSubscription();
          
            
            // Passes only if receiveMessage has stored an id by the time stopSubscription returns.
            assertNotNull("testNoRight: All requests have not been back response",returnMsg);     

        System.out.println("*******end testFullRight*******");
        
    }

    /**
     * Start subscription
     * 
     *  @throws Exception
     */
    private void startSubscription(String userName, String password) throws Exception {
        
        Message message = CommunicationFactory.getSingleton().createMessage();
        // The identity used from here on comes from AuthorizationUtil.getRootUser, read after
        // init, and not from the userName argument, so the stored name is whatever the
        // authorization side reports.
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
        
        // Exceptions from the channel propagate to testFullRight and fail it.
        subscriberChannel.startSubscription(publisher,message);
    }
    

  
    /**
     * stop subscription
     * 
     */
    private void stopSubscription() throws Exception {
        // Only runtime failures are caught and printed; a checked exception from the channel still
        // leaves through the declared throws clause.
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

        // Sends 99584 synchronously and counts a reply whose MESSAGE_ID is 99585 as success; a
        // null reply or any other id prints failure, and an exception is dropped without output.
        try {
           Message requestControlMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestControlMessage.addAttribute("MESSAGE_ID", 99584);
           requestControlMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           
           Message responseSynchMessage  = null;
           responseSynchMessage = subscriberChannel.sendSyncMessage(
                   requestControlMessage, publisher);
           
           // The null check comes first, so a missing reply prints failure instead of throwing on
           // getIntegerAttribute.
           if (responseSynchMessage != null
                   && responseSynchMessage.getIntegerAttribute("MESSAGE_ID") == 99585) {
               System.out.println("*******Send ColorQuality success!*******");
           } else {
               System.out.println("*******Send ColorQuality failure! *******");    
           }
            
        } catch (Exception e) {

        }
      } 

    /**
     * Test CtrlAltDel
     * (Synchronize Request)
     */
    public void sendCtlAltDel() {

        // Same pattern as the color quality request: 99079 goes out, 99080 is expected back, and
        // the outcome is only printed.
        try {
           Message requestCtrlAltDelMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestCtrlAltDelMessage.addAttribute("MESSAGE_ID", 99079);
           requestCtrlAltDelMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           
           Message respondCtrlAltDelMessage  = null;
           respondCtrlAltDelMessage = subscriberChannel.sendSyncMessage(
                   requestCtrlAltDelMessage, publisher);
           
           if (respondCtrlAltDelMessage != null
                   && respondCtrlAltDelMessage.getIntegerAttribute("MESSAGE_ID") == 99080) {
               System.out.println("*******Send CtlAltDel success!*******");  
           } else {
               System.out.println("*******Send CtlAltDel failure! *******");    
           }
            
        } catch (Exception e) {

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
        // try, so a failure there propagates to testFullRight.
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

        // Sends 99586 with CAN_CHANGE_CONTROLLING_USER true and the stored user name, and counts a
        // 99587 reply as success on the console.
        try {
           Message requestControlMessage = CommunicationFactory
                   .getSingleton().createMessage();

           requestControlMessage.addAttribute("MESSAGE_ID", 99586);
           requestControlMessage.addAttribute("USER_ITEM_ID", this.userItemID);
           requestControlMessage.addAttribute("CAN_CHANGE_CONTROLLING_USER", true);
           requestControlMessage.addAttribute("USER_NAME", this.name);
           
           Message responseSynchMessage  = null;
           responseSynchMessage = subscriberChannel.sendSyncMessage(
                   requestControlMessage, publisher);
           
           if (responseSynchMessage != null
                   && responseSynchMessage.getIntegerAttribute("MESSAGE_ID") == 99587) {
               System.out.println("*******Send SET_CONTROLLER success! *******");  
           } else {
               System.out.println("*******Send SET_CONTROLLER fail! *******");    
           }
            
        } catch (Exception e) {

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
            // listener write it without an instance; an id of 99585 is stored as "99585".
            returnMsg = Integer.toString(message.getIntegerAttribute
                    ("MESSAGE_ID"));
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
