/*
 * Measures network performance from the user side and shows the results live in a modal dialog.
 * start builds the dialog and runs gatherNetworkData on a separate thread. That thread takes five
 * series of ten samples: local HTTP downloads, downloads timed on the device, and round trips of
 * small, large-outgoing and large-returning messages to the device. Each sample goes into one
 * SimpleStat, advances the shared progressCount toward totalCount and rewrites the result label.
 * The channel is created before the device-side series and closed after the last message series.
 */
package com.priritia.communication.networkInfo;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * This utility class gathers multiple network parameters via HTTP downloads and PririTia message exchange.
 * It summarizes the gathered data in simple statistical form.
 */
public class UserSideNetworkInfo implements MessageListener,ActionListener
{

	private DeviceItem device;
	private Channel channel;
	private JDialog dlg;
	private JLabel result = new JLabel();
	private JProgressBar progressBar;
	private JButton done = new JButton("Done");
	/**
	 * Five series of downloadCount samples each, 5 × 10 = 50, so the progress bar is full exactly
	 * when gathering ends.
	 */
	private static final int totalCount = 50;
	private static final int downloadCount = 10;
	private static final int BIG_MESSAGE_SIZE = CommonNetworkInfo.MAX_RESPONSE_SIZE; 

    public UserSideNetworkInfo(DeviceItem device)
    {
        this.device = device;
    }

    public void actionPerformed(ActionEvent e)
    {
    	// Done only gets this listener in start, after dlg has been created.
    	if (e.getSource().equals(done)) {
    		dlg.dispose();
    	}
    }

    public void start() {    	
        Frame frame=null;
    	// Runs before the dialog is built, so the result label starts with "no data" in every row.
    	updateText();
        dlg = new JDialog(frame, "Network Performance", true);
        progressBar = new JProgressBar(0, totalCount);
        Container contents = dlg.getContentPane();
        contents.setLayout(new GridBagLayout());
        GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
        GridBagUtil.setColumnMinWidth(contents, 0, 200);
        GridBagUtil.setColumnMinWidth(contents, 1, 300);
        gbc.insets=new Insets(15,15,15,15);
        // The rows of this label line up, in the same order, with the rows updateText writes into
        // result.
        GridBagUtil.addComponent(new JLabel(getLabelText()), contents, gbc, 0, 0, 1, 1);
        GridBagUtil.addComponent(result, contents, gbc, 1, 0, 1, 1);
        GridBagUtil.addComponent(progressBar, contents, gbc, 0, 1, 2, 1);
        GridBagUtil.addComponent(done, contents, gbc, 0, 2, 2, 1, GridBagConstraints.CENTER,GridBagConstraints.NONE);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dlg.setSize(500, 300);
        dlg.setLocation(300, 300);
        done.addActionListener(this);
        
		Runnable runner = new Runnable() {
			public void run() {
				gatherNetworkData();
			}
		};

		// The gathering thread must start before setVisible, because showing a modal dialog blocks
		// this call until the dialog is closed.
		Thread thread = new Thread(runner);
		thread.start();        
		
        dlg.setVisible(true);
    }
    
    /**
     * Shared by all five series; each sample increments it exactly once.
     */
    private int progressCount=0;

    SimpleStat userDownloadStat = new SimpleStat("ms");

    SimpleStat devcDownloadStat = new SimpleStat("ms");

    SimpleStat smallMessageStat = new SimpleStat("ms");  

    SimpleStat bigSendMessageStat = new SimpleStat("ms");  

    SimpleStat bigRecvMessageStat = new SimpleStat("ms");  

    public void gatherNetworkData() {
    	gatherUserDownloadData(CommonNetworkInfo.URL_WWW_LORLELIN_NET);
    	// The channel must exist before the device-side and message series; the first series needs
    	// none.
    	createChannel();
    	gatherDevcDownloadData(CommonNetworkInfo.URL_WWW_LORLELIN_NET);
    	
    	// Sizes as (sendSize, recvSize): 1 and 1, then 102400 and 1, then 1 and 102400, all within
    	// the device's limit.
    	gatherMessageDownloadData(1,1,smallMessageStat);
    	gatherMessageDownloadData(BIG_MESSAGE_SIZE,1,bigSendMessageStat);
    	gatherMessageDownloadData(1,BIG_MESSAGE_SIZE,bigRecvMessageStat);
    	
    	destroyChannel();
    }

    public void gatherUserDownloadData(int urlIndex) {
    	for (int i=0; i<downloadCount; i++) {
    		int dt = CommonNetworkInfo.getDownloadDelay(urlIndex,CommonNetworkInfo.downloadTimeout);
    		System.out.println("dt: "+dt);
    		// A negative delay means the fetch failed, and it is counted as a failure, so the
    		// average covers successful downloads only.
    		if (dt>=0) {
    			userDownloadStat.addValue(dt);
    		} else {
    			userDownloadStat.addFailure();
    		}
    		progressBar.setValue(++progressCount);
    		updateText();
    	}  	
    }
    
    public void gatherDevcDownloadData(int urlIndex) {
    	int dt = 0;
    	if(channel == null)
    		System.out.println("Channle is not created!");
    	for (int i=0; i<downloadCount; i++) {
    		dt = -1;
    		Message message = CommunicationFactory.getSingleton().createMessage();
    		message.addAttribute(CommonNetworkInfo.MESSAGE_PARAM_HTTP_TEST_URL, urlIndex);    
			message.setSource(channel.getSource());
			message.setDestinations(channel.getDestinations());
			message.addAttribute("DOWNLOAD_INDEX", i);
			try {
				// Each sample sends the same message twice. The first copy has PING=1, goes via
				// sendMessage and is ignored by the device. After a 500 ms pause, the second copy
				// has PING=0 and goes via sendSingleSynchronous, whose reply is used.
				message.addAttribute("PING", 1);
				channel.sendMessage(message);
				try {
					Thread.sleep(CommonNetworkInfo.MESSAGE_INTERVAL_SLEEP_TIME);
				} catch (Exception e) {}
				
				message.addAttribute("PING", 0);
				Message responseMessage = channel.sendSingleSynchronous(message, CommonNetworkInfo.downloadTimeout);
				// This is the download time the device measured and returned in its reply, not the
				// round trip of the message.
				dt = responseMessage.getIntegerAttribute(CommonNetworkInfo.MESSAGE_PARAM_HTTP_TEST_TIME);
				System.out.println("dt --> " +  dt  +  " , downloadIndex " + i);	
			} catch (Exception e) {
				e.printStackTrace();
				// A timeout or send error counts as a failure.
				dt = -1; 
			}
    		if (dt>=0) {
    			devcDownloadStat.addValue(dt);
    		} else {
    			devcDownloadStat.addFailure();
    		}
    		progressBar.setValue(++progressCount);
    		updateText();
    		try {
				Thread.sleep(CommonNetworkInfo.MESSAGE_INTERVAL_SLEEP_TIME);
			} catch (Exception e){}
    	}
    }

    public void gatherMessageDownloadData(int sendSize,int recvSize, SimpleStat stat) {
    	int dt =0;
    	for (int i=0; i<downloadCount; i++) {
    		// dt is reset each round. Without a channel, or when the synchronous send throws, it
    		// stays -1 and the sample is counted as a failure.
    		dt = -1;
    		if(channel != null){
    			Message message = CommunicationFactory.getSingleton().createMessage();
    			message.addAttribute(CommonNetworkInfo.MESSAGE_PARAM_RESPONSE_SIZE, recvSize);    
    			message.addAttribute("junk42", new byte[sendSize]);
    			message.setSource(channel.getSource());
    			message.setDestinations(channel.getDestinations());
    			message.addAttribute("DOWNLOAD_INDEX", i);
    			try {
    				message.addAttribute("PING", 1);
    				channel.sendMessage(message);
    				try {
    					Thread.sleep(CommonNetworkInfo.MESSAGE_INTERVAL_SLEEP_TIME);
    				} catch (Exception e) {	}

    				message.addAttribute("PING", 0);
    				// The timer starts only after the PING copy and the pause, so only the
    				// synchronous exchange is measured.
    				long t1 = System.currentTimeMillis();
    				channel.sendSingleSynchronous(message, CommonNetworkInfo.downloadTimeout);
    				dt = (int)(System.currentTimeMillis()-t1);
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		if (dt>=0) {
    			stat.addValue(dt);
    		} else {
    			stat.addFailure();
    		}
    		progressBar.setValue(++progressCount);
    		updateText();
    		try {
    			Thread.sleep(CommonNetworkInfo.MESSAGE_INTERVAL_SLEEP_TIME);
    		} catch (Exception e) {
    		}  		
    	}
    }
    
    private static String getLabelText() {
    	StringBuffer buf = new StringBuffer(500);
    	buf.append("<html>");
    	buf.append("User-side Download: ");
    	buf.append("<br>");
    	buf.append("Device-side Download: ");
    	buf.append("<br>");
    	buf.append("PririTia Small: ");
    	buf.append("<br>");
    	buf.append("PririTia Big Send: ");
    	buf.append("<br>");
    	buf.append("PririTia Big Recv: ");
    	buf.append("<br>");
    	buf.append("</html");
    	return buf.toString();
    }
    
    /**
     * Rebuilds all five rows from the current stats; it is called after every sample.
     */
    private void updateText() {
    	StringBuffer buf = new StringBuffer(500);
    	buf.append("<html>");
    	buf.append(userDownloadStat.getDisplayStr());
    	buf.append("<br>");
    	buf.append(devcDownloadStat.getDisplayStr());
    	buf.append("<br>");
       	buf.append(smallMessageStat.getDisplayStr());
    	buf.append("<br>");
    	buf.append(bigSendMessageStat.getDisplayStr());
    	buf.append("<br>");
       	buf.append(bigRecvMessageStat.getDisplayStr());
    	buf.append("<br>");
    	buf.append("</html");
    	result.setText(buf.toString());
    }

	private void createChannel(){
        LocalParticipant userParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
        // The destination is the node participant id derived from the device's node id. The
        // listener is registered for that id too, but receiveMessage only logs.
        ParticipantId destinationParticipantId = CommunicationUtility.generateNodeParticipantId(device.getNodeId());
        
        channel = CommunicationFactory.getSingleton().createChannel(userParticipant, destinationParticipantId, 0);
        ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
		cm.addMessageListener(destinationParticipantId, this);		
		System.out.println("Channel created");
    }
	
	private void destroyChannel(){
		// Requires createChannel to have run.
		channel.closeChannel();
	}

	public static void main(String[] args) {
		// Opens the dialog with no device.
		UserSideNetworkInfo dlg = new UserSideNetworkInfo(null);
		dlg.start();
	}


	public void receiveMessage(Message message, Channel assocChannel) {
		System.out.println("In receiveMessage!!!!!");
		
	}


	public void handleException(Exception exception) {
		System.out.println("In handleException!!!!!");
		
	}
	
}
