package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.ChannelProcessorDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

/**
 * Messages numbered by a sending ReliabilityChannelProcessor come out of a receiving one in their
 * order and once each, however the later ones arrive.
 */
public class TestReliabilityChannelProcessor extends TestCase {

	private ReliabilityChannelProcessor sender;

	private ReliabilityChannelProcessor receiver;

	protected void setUp() throws Exception {
		super.setUp();
		ChannelProcessorDescriptor desc = new ChannelProcessorDescriptor();
		sender = new ReliabilityChannelProcessor(null, desc);
		receiver = new ReliabilityChannelProcessor(null, desc);
	}

	protected void tearDown() throws Exception {
		sender.stop();
		receiver.stop();
		super.tearDown();
	}

	private List receive(Message message) throws Exception {
		return receiver.processMessageReceiving(Collections.singletonList(message));
	}

	public void testReliabilityLogic() throws Exception {
		List messages = new ArrayList();
		for (int i = 0; i < 3; i++) {
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.setSource(new ParticipantId("sender"));
			message.setDestination(new ParticipantId("receiver"));
			message.addAttribute("n", i);
			messages.add(message);
		}
		List sent = sender.processMessageSending(messages);
		assertEquals(3, sent.size());

		// the first carries the start of the sequence and is delivered at once
		assertEquals(Collections.singletonList(sent.get(0)), receive((Message) sent.get(0)));
		// the third, ahead of the second, waits
		assertTrue(receive((Message) sent.get(2)).isEmpty());
		// the second releases both, in order
		List delivered = receive((Message) sent.get(1));
		assertEquals(2, delivered.size());
		assertEquals(1, ((Message) delivered.get(0)).getIntegerAttribute("n"));
		assertEquals(2, ((Message) delivered.get(1)).getIntegerAttribute("n"));
		// a repeat is not delivered again
		assertTrue(receive((Message) sent.get(1)).isEmpty());
	}
}
