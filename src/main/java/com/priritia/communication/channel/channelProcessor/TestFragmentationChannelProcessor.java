/*
 * Round-trips messages through a FragmentationChannelProcessor and checks that nothing is lost.
 * The messages carry primitive and serializable attributes and go through processMessageSending.
 * Any result whose serialized size is over the configured limit must carry an "f-total" attribute.
 * The results are then fed back through processMessageReceiving on the same processor instance.
 * The tests check attributes, source, first destination and priority by list position, so
 * reassembly must keep the input order. The second test sends one large message with reliability
 * also enabled and prints how long each direction took.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.ChannelProcessorDescriptor;
import com.priritia.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestFragmentationChannelProcessor extends TestCase {

	/**
	 * Delegates to TestCase only; the tests build everything they need locally.
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Four messages mix small primitive attributes with large serialized objects, so some must be
	 * split and others may pass through whole; all four must come back intact.
	 */
	public void testFragmentationLogic() throws Exception {
		try {
			String stringKey = "test";
			String origString = "This is a test for Priritia Communication layer";
			String intKey = "intkey";
			int origInt = 5;
			String longKey = "longkey";
			long origLong = 100L;
			String boolKey = "boolkey";
			boolean origBool = false;
			String serialKey = "serialkey";
			MockCompressionObject origSerial = new MockCompressionObject(18, "this is a test from alice", 1000, true);
			String serialBinaryKey = "serialbinarykey";
			// The three objects built with a file name are also compared byte for byte below, so
			// their byte content must survive splitting and reassembly.
			MockCompressionObject origBinarySerial = new MockCompressionObject(218, "we will load a binary file", 1080, false, "IPMSG.exe");
			String serialTextKey = "serialtextkey";
			MockCompressionObject origTextSerial = new MockCompressionObject(55518, "we will load a text file", 1050, true, "parallelintro.txt");
			String serialMP3Key = "serialmp3key";
			MockCompressionObject origMP3Serial = new MockCompressionObject(14458, "we will load a mp3 file", 1004440, true, "meeting20080513.MP3");
			
			ChannelProcessorDescriptor desc = new ChannelProcessorDescriptor();
			// Fragmentation must be switched on explicitly; 1500 is the same limit the loop below
			// uses to decide which outputs must be fragments.
			desc.setEnableFragmentation(true);
			desc.setMimFragmentationSize(1500);
			FragmentationChannelProcessor channelProcessor = new FragmentationChannelProcessor(desc);

			//init 4 messages
			Message msgA = CommunicationFactory.getSingleton().createMessage();
			// Each createMessage call gives a separate message; all four share the same source and
			// destination participants created below.
			Message msgB = CommunicationFactory.getSingleton().createMessage();
			Message msgC = CommunicationFactory.getSingleton().createMessage();
			Message msgD = CommunicationFactory.getSingleton().createMessage();
			
			// These two ids are compared with equals after reassembly, so the processor must
			// rebuild equal source and destination values.
			ParticipantId user = CommunicationFactory.getSingleton().createParticipantId("Alice");
			ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId("Bob");
			msgA.setSource(user);
			msgA.setDestination(friend);
			msgB.setSource(user);
			msgB.setDestination(friend);
			msgC.setSource(user);
			msgC.setDestination(friend);
			msgD.setSource(user);
			msgD.setDestination(friend);
			
			// msgA and msgC get identical primitive attributes, msgB gets all four serialized
			// objects and msgD two of them, so the batch varies in size.
			msgA.addAttribute(stringKey, origString);
			msgA.addAttribute(intKey, origInt);
			msgA.addAttribute(longKey, origLong);
			msgA.addAttribute(boolKey, origBool);
			msgB.addAttribute(serialKey, origSerial);
			msgB.addAttribute(serialBinaryKey, origBinarySerial);
			msgB.addAttribute(serialTextKey, origTextSerial);
			msgB.addAttribute(serialMP3Key, origMP3Serial);
			msgC.addAttribute(stringKey, origString);
			msgC.addAttribute(intKey, origInt);
			msgC.addAttribute(longKey, origLong);
			msgC.addAttribute(boolKey, origBool);
			msgD.addAttribute(serialKey, origSerial);
			msgD.addAttribute(serialMP3Key, origMP3Serial);

			// The position in this list is the index the assertions read back, so msgA through
			// msgD must come out at positions 0 through 3.
			List inputStrings = new ArrayList();
			inputStrings.add(msgA);
			inputStrings.add(msgB);
			inputStrings.add(msgC);
			inputStrings.add(msgD);

			// The output can hold more messages than the input, because one oversized message may
			// become several fragments.
			List fragmentedMessages = channelProcessor.processMessageSending(inputStrings);
			for (int i = 0; i<fragmentedMessages.size(); i++) {
				// Converter.getBytes measures each output's serialized size. Only outputs over
				// 1500 bytes are checked, and each of those must carry "f-total"; smaller outputs
				// are not inspected.
				if (Converter.getBytes(fragmentedMessages.get(i)).length > desc.getMimFragmentationSize()) {
					Assert.assertTrue(((Message)fragmentedMessages.get(i)).getAttribute("f-total") != null);
				}	
			}

			// Fragments are fed back to the same processor instance, which must join them into
			// whole messages again.
			List defragmentedMessages = channelProcessor.processMessageReceiving(fragmentedMessages);

			// Primitive values are checked through the typed getters, so the round trip must also
			// keep each attribute's type.
			Assert.assertEquals(origString, ((Message)defragmentedMessages.get(0)).getStringAttribute(stringKey));
			Assert.assertEquals(origInt, ((Message)defragmentedMessages.get(0)).getIntegerAttribute(intKey));
			Assert.assertEquals(origLong, ((Message)defragmentedMessages.get(0)).getLongAttribute(longKey));
			Assert.assertEquals(origBool, ((Message)defragmentedMessages.get(0)).getBooleanAttribute(boolKey));
			Assert.assertEquals(origSerial, ((Message)defragmentedMessages.get(1)).getAttribute(serialKey));
			Assert.assertEquals(origBinarySerial, ((Message)defragmentedMessages.get(1)).getAttribute(serialBinaryKey));
			Assert.assertEquals(origTextSerial, ((Message)defragmentedMessages.get(1)).getAttribute(serialTextKey));
			Assert.assertEquals(origMP3Serial, ((Message)defragmentedMessages.get(1)).getAttribute(serialMP3Key));
			// Arrays.equals compares array contents, which a plain equals on two byte arrays would
			// not; this confirms the loaded data itself survived.
			Assert.assertTrue(Arrays.equals(origBinarySerial.getByteData(), ((MockCompressionObject)((Message)defragmentedMessages.get(1)).getAttribute(serialBinaryKey)).getByteData()));
			Assert.assertTrue(Arrays.equals(origTextSerial.getByteData(), ((MockCompressionObject)((Message)defragmentedMessages.get(1)).getAttribute(serialTextKey)).getByteData()));
			Assert.assertTrue(Arrays.equals(origMP3Serial.getByteData(), ((MockCompressionObject)((Message)defragmentedMessages.get(1)).getAttribute(serialMP3Key)).getByteData()));
			Assert.assertEquals(origString, ((Message)defragmentedMessages.get(2)).getStringAttribute(stringKey));
			Assert.assertEquals(origInt, ((Message)defragmentedMessages.get(2)).getIntegerAttribute(intKey));
			Assert.assertEquals(origLong, ((Message)defragmentedMessages.get(2)).getLongAttribute(longKey));
			Assert.assertEquals(origBool, ((Message)defragmentedMessages.get(2)).getBooleanAttribute(boolKey));
			Assert.assertEquals(origSerial, ((Message)defragmentedMessages.get(3)).getAttribute(serialKey));
			Assert.assertEquals(origMP3Serial, ((Message)defragmentedMessages.get(3)).getAttribute(serialMP3Key));
			
	        //make sure all other features in defragmented message is the same
	        Assert.assertEquals(user,((Message)defragmentedMessages.get(0)).getSource());
	        // Only the first destination is checked, because each message was given exactly one.
	        Assert.assertEquals(friend,((Message)defragmentedMessages.get(0)).getDestinations().get(0));
	        // Priority was never set, so this checks that the default value is carried through.
	        Assert.assertEquals(msgA.getPriority(),((Message)defragmentedMessages.get(0)).getPriority());
	        Assert.assertEquals(user,((Message)defragmentedMessages.get(1)).getSource());
	        Assert.assertEquals(friend,((Message)defragmentedMessages.get(1)).getDestinations().get(0));
	        Assert.assertEquals(msgB.getPriority(),((Message)defragmentedMessages.get(1)).getPriority());
	        Assert.assertEquals(user,((Message)defragmentedMessages.get(2)).getSource());
	        Assert.assertEquals(friend,((Message)defragmentedMessages.get(2)).getDestinations().get(0));
	        Assert.assertEquals(msgC.getPriority(),((Message)defragmentedMessages.get(2)).getPriority());
	        Assert.assertEquals(user,((Message)defragmentedMessages.get(3)).getSource());
	        Assert.assertEquals(friend,((Message)defragmentedMessages.get(3)).getDestinations().get(0));
	        Assert.assertEquals(msgD.getPriority(),((Message)defragmentedMessages.get(3)).getPriority());
		} catch (Exception e) {
			// Any exception is printed and turned into a test failure, so the declared throws
			// clause is never reached from the body.
			e.printStackTrace();
			Assert.fail();
		}
	}
	
	/**
	 * Same round trip as above, but with one message carrying all four large objects, and
	 * wall-clock timing of each direction.
	 */
	public void testFragmentationPerformance() throws Exception {
		try {
			String serialKey = "serialkey";
			MockCompressionObject origSerial = new MockCompressionObject(18, "this is a test from alice", 1000, true);
			String serialBinaryKey = "serialbinarykey";
			MockCompressionObject origBinarySerial = new MockCompressionObject(218, "we will load a binary file", 1080, false, "IPMSG.exe");
			String serialTextKey = "serialtextkey";
			MockCompressionObject origTextSerial = new MockCompressionObject(55518, "we will load a text file", 1050, true, "parallelintro.txt");
			String serialMP3Key = "serialmp3key";
			MockCompressionObject origMP3Serial = new MockCompressionObject(14458, "we will load a mp3 file", 1004440, true, "meeting20080513.MP3");
			
			ChannelProcessorDescriptor desc = new ChannelProcessorDescriptor();
			desc.setMimFragmentationSize(1500);
			desc.setEnableFragmentation(true);
			// Reliability is enabled here as well, unlike the first test, so fragmentation is
			// timed with that option on.
			desc.setEnableReliability(true);
			FragmentationChannelProcessor channelProcessor = new FragmentationChannelProcessor(desc);

			//init a message
			Message msg = CommunicationFactory.getSingleton().createMessage();
			ParticipantId user = CommunicationFactory.getSingleton().createParticipantId("Alice");
			ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId("Bob");
			msg.setSource(user);
			msg.setDestination(friend);
			
			msg.addAttribute(serialKey, origSerial);
			msg.addAttribute(serialBinaryKey, origBinarySerial);
			msg.addAttribute(serialTextKey, origTextSerial);
			msg.addAttribute(serialMP3Key, origMP3Serial);
			
			List inputStrings = new ArrayList();
			inputStrings.add(msg);
			
			// Only the processMessageSending call falls inside the timed span; the size checks
			// after it are excluded.
			long fragmentStart = System.currentTimeMillis();
			List fragmentedMessages = channelProcessor.processMessageSending(inputStrings);
			System.out.println(new StringBuffer().append("fragmentation time:").append(System.currentTimeMillis()-fragmentStart).append(" milliseconds").toString());
			for (int i = 0; i<fragmentedMessages.size(); i++) {
				if (Converter.getBytes(fragmentedMessages.get(i)).length > desc.getMimFragmentationSize()) {
					Assert.assertTrue(((Message)fragmentedMessages.get(i)).getAttribute("f-total") != null);
				}	
			}

			long deFragmentStart = System.currentTimeMillis();
			// Times reassembly alone, in milliseconds from System.currentTimeMillis.
			List defragmentedMessages = channelProcessor.processMessageReceiving(fragmentedMessages);
			System.out.println(new StringBuffer().append("defragmentation time:").append(System.currentTimeMillis()-deFragmentStart).append(" milliseconds").toString());

			// The single input message must come back as the single message at index 0.
			Assert.assertEquals(origSerial, ((Message)defragmentedMessages.get(0)).getAttribute(serialKey));
			Assert.assertEquals(origBinarySerial, ((Message)defragmentedMessages.get(0)).getAttribute(serialBinaryKey));
			Assert.assertEquals(origTextSerial, ((Message)defragmentedMessages.get(0)).getAttribute(serialTextKey));
			Assert.assertEquals(origMP3Serial, ((Message)defragmentedMessages.get(0)).getAttribute(serialMP3Key));
			
	        //make sure all other features in defragmented message is the same
	        Assert.assertEquals(user,((Message)defragmentedMessages.get(0)).getSource());
	        Assert.assertEquals(friend,((Message)defragmentedMessages.get(0)).getDestinations().get(0));
	        Assert.assertEquals(msg.getPriority(),((Message)defragmentedMessages.get(0)).getPriority());
	        
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail();
		}
	}
}
