/*
 * Answers the probes sent from the user side. It registers with the channel manager under the
 * local participant's id. For each message it ignores pings, replies with a filler byte array of
 * the requested size, or times an HTTP download and replies with the delay. Each reply is built by
 * createResponseMessage and sent back on the channel the message came in on.
 */
package com.priritia.communication.networkInfo;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.util.ChannelSynchronizingAgent;

public class DeviceSideNetworkInfo implements MessageListener{

	private LocalParticipant localParticipant;


	public DeviceSideNetworkInfo(LocalParticipant localParticipant) {
		this.localParticipant = localParticipant;
		ChannelManager channelManager = CommunicationFactory.getSingleton().getChannelManagerSingleton();
		channelManager.addMessageListener(localParticipant.getParticipantId(), this);
	}


	public void receiveMessage(Message message, Channel assocChannel) {
		System.out.println("Received Message ");

		// Checked first because each probe arrives twice: first marked PING=1, then PING=0. Only
		// the second copy may get a reply.
		int isPing = message.getIntegerAttribute("PING");
		if (isPing == 1){
			System.out.println("Received PING !!!!!!");
			return;
		}
		
		
		
		int sendSize = message.getIntegerAttribute(CommonNetworkInfo.MESSAGE_PARAM_RESPONSE_SIZE);
		if (sendSize!=-1) {
			System.out.println("Got size: " + sendSize);
			// The size becomes a byte array length, so only 0 to 102400 is accepted. The
			// big-receive test asks for exactly 102400, which is still answered.
			if (sendSize < 0 || sendSize > CommonNetworkInfo.MAX_RESPONSE_SIZE) {
				System.out.println("Ignoring size: " + sendSize);
				return;
			}
			Message responseMessage = ChannelSynchronizingAgent.getSingleton().createResponseMessage(message);
			responseMessage.addAttribute("junk42", new byte[sendSize]);
			assocChannel.sendMessage(responseMessage);
			return;
		}
		 
		int urlIndex = message.getIntegerAttribute(CommonNetworkInfo.MESSAGE_PARAM_HTTP_TEST_URL);
		if (urlIndex>=0) {
			int downloadIndex = message.getIntegerAttribute("DOWNLOAD_INDEX");
			System.out.println("Got URL index: " + urlIndex);
			// A failed download, or an out-of-range index, yields -1, which is still sent back.
			// The user side counts negative times as failures.
			int dt = CommonNetworkInfo.getDownloadDelay(urlIndex, CommonNetworkInfo.downloadTimeout);
			System.out.println("## dt --> " +  dt  +  " , downloadIndex : " + downloadIndex);
			Message responseMessage = ChannelSynchronizingAgent.getSingleton().createResponseMessage(message);
			responseMessage.addAttribute(CommonNetworkInfo.MESSAGE_PARAM_HTTP_TEST_TIME, dt);
			assocChannel.sendMessage(responseMessage);
			return;
		}
	}



	public void handleException(Exception exception) {
		exception.printStackTrace();

	}
	
	
}
