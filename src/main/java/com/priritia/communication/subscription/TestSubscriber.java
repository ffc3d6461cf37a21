package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.CommunicationUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestSubscriber {
    private static final Log log = LogFactory.getLog(TestSubscriber.class);
    private SubscriberChannel subscriberChannel = null;
    private String publisherName;  //摄像头
    private String subscriberName;//接收摄像头的数据
    private ParticipantId participantsCamera; //摄像头    
    private LocalParticipant subscriber;
    
    public TestSubscriber(String publisherName,String subscriberName) throws Exception{
    	this.publisherName=publisherName;
    	this.subscriberName=subscriberName;
    	init();
    }
    
    /**
     * 初始化对象
     * @throws Exception
     */
    private synchronized void init() throws Exception {
        // Each call creates a fresh routing agent id and passes it in the start-up configuration
        // map.
        String routingAgentid = CommunicationUtility.createRoutingAgentId();
        log.debug("NEW routingAgentid = " + routingAgentid);
        Map configs = new HashMap();
        configs.put("RoutingAgentId", routingAgentid);
        Integer port = null;
        // Draws random free ports until one is at least 1700; e.g. a draw of 1200 is dropped and
        // another port is tried.
        do{
        	port = new Integer(AvailableTcpPortFinder.getRandomAvailable());
        } while (port.intValue() < 1700);
        configs.put("TcpDiscoveryHandlerPort", port);
        // Runs before the participant is created and registered, because the factory calls below
        // come after start-up.
        CommunicationInitializer.start(configs);
        
        // The participant always authenticates as "testuser", whatever names are given on the
        // command line.
        subscriber = CommunicationFactory.getSingleton().createLocalParticipant(subscriberName, new Authentication("testuser", "<password>"));
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);
    }

    /**
     * 开始订阅
     * @throws Exception
     */
    private void startSubscription() throws Exception {
        // A new channel is made on each start, replacing any earlier one, and the listener is
        // attached before the start request goes out.
        subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
        subscriberChannel.addSubscriberListener(new TestSubscriberListener(this.subscriberName));

        participantsCamera = CommunicationFactory.getSingleton().createParticipantId(publisherName);
        
        Message message = CommunicationFactory.getSingleton().createMessage();
        
        String publisherId = "";
        // The start, stop and sync messages all send the same PublisherID attribute and nothing
        // else.
        message.addAttribute("PublisherID", publisherId);
        subscriberChannel.startSubscription(participantsCamera, message);
    }
    
    
    /**
     * 停止订阅
     * @throws Exception
     */
    private void stopSubscription() throws Exception {
        Message message = CommunicationFactory.getSingleton().createMessage();
        String publisherId = "";
        message.addAttribute("PublisherID", publisherId);
        subscriberChannel.stopSubscription(participantsCamera, message);
    }
    
    /**
     * Sends the same single-attribute message synchronously and discards the reply.
     */
    private void sendSyhcMessage() throws Exception {
    	Message message = CommunicationFactory.getSingleton().createMessage();
        String publisherId = "";
        message.addAttribute("PublisherID", publisherId);
        subscriberChannel.sendSyncMessage(message, participantsCamera);
    }
    
    public static void main(String[] args) throws Exception {
    	// Exactly two arguments are required, publisher name first and subscriber name second;
    	// anything else prints the usage line and returns.
    	if(args.length!=2){    		
    		System.out.println("invalid parameter \n publisherName subscriberName");
    		return;
    	}
    	System.out.println("publisher:"+args[0]+", subscriber:"+args[1]);
    	
        TestSubscriber  testSubscriber = new TestSubscriber(args[0],args[1]);
        testSubscriber.startSubscription();
        // a local control connection; the command "s" stops the subscription
        Socket socket = new Socket("127.0.0.1",10000);
        InputStream input = socket.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        String command = null;
        while(true){
	        // readLine returns null at end of stream; like any line other than "s", that just
	        // leads to the two-second sleep and another read.
	        command = in.readLine();
	        if(command!=null && "s".equals(command)){
	        	// Stops before closing the socket, so a failure to close does not affect the stop;
	        	// a close failure is printed and the loop still ends.
	        	testSubscriber.stopSubscription();
	        	try{
	        		in.close();
	        		socket.close();
	        	}catch(IOException e){
	        		System.out.println("close socket happened exception! ");
	        	}
	        	break;
	        }
	        Thread.sleep(2000);
        }
    }
    
    /**
     * Affects which participant is subscribed only if set before startSubscription, which reads
     * this field.
     */
    public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

    /**
     * init has already used the name for the participant, so a change here reaches only a listener
     * created by a later startSubscription.
     */
    public void setSubscriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

    static class TestSubscriberListener implements SubscriberListener {
        public Message currentMsg; // current msg
        private String subscriberName;
        
        public TestSubscriberListener(String subscriberName){
        	this.subscriberName= subscriberName;
        }

        public Message getMessage() {
            return this.currentMsg;
        }

        /**
         * Synchronized, so deliveries that overlap print and store one at a time.
         */
        public synchronized void receiveMessage(Message message) {
        	System.out.println("Video started " + subscriberName +" can see,:"+message.getAttribute("message"));
        	// Only the latest message is kept; getMessage returns it, or null before the first one
        	// arrives.
        	currentMsg=message;
        }

        public void subscriptionClosed() {
        }

        public void handleException(Exception exception) {
        }
        
    }

}
