package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.SecurityAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * TestEncryptionChannelProcessor is the test for the EncryptionChannelProcessor.
 *
 */
public class TestEncryptionChannelProcessor extends TestCase {
	
	/** the security agent that is registered to create the keys */
	private static SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();

	/** participant id of key creation */
	private ParticipantId user = null;

	/**
	 * This runs before each test. The participant created here is both source and destination of
	 * every message below, and a secret key is generated for it before any message is built.
	 */
	protected void setUp() throws Exception {
		super.setUp();
		/* generate a participant id to encrypt between */
		user = CommunicationFactory.getSingleton().createParticipantId("Dana");
		/* Create secret keys for agent. */
		securityAgent.generateSecretKey(user, false);
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Tests that encrypted Messages are encrypted and that after
	 * decryption equal to the original data.
	 */
	public void testEncryptionLogic() {
		try {
			/* String data */
			final String stringKey = "test";
			final String origString = "This is a test for Priritia Communication layer";
			/* int data */
			final String intKey = "intkey";
			final int origInt = 5;
			/* long data */
			final String longKey = "longkey";
			final long origLong = 100;
			/* boolean data */
			final String boolKey = "boolkey";
			final boolean origBool = false;
			/* Serializable data */
			final String serialKey = "serialkey";
			// The compression test's mock object is reused, so both processors are checked against
			// the same serializable values.
			MockCompressionObject origSerial = new MockCompressionObject(
					18, "this is a test from dana", 1000, true);
			/* Serializable binary data */
			final String serialBinaryKey = "serialbinarykey";
			MockCompressionObject origBinarySerial = new MockCompressionObject(
					218, "we will load a binary file", 1080, false, "IPMSG.exe");
			/* Serializable text data */
			final String serialTextKey = "serialtextkey";
			MockCompressionObject origTextSerial = new MockCompressionObject(
					55518, "we will load a text file", 1050, true, "parallelintro.txt");
			/* Serializable binary data */
			final String serialMP3Key = "serialmp3key";
			MockCompressionObject origMP3Serial = new MockCompressionObject(
					14458, "we will load a mp3 file", 1004440, true, "meeting20080513.MP3");
			/* set up encryption channel processor */
			EncryptionChannelProcessor channelProcessor = 
				new EncryptionChannelProcessor();
			/* set up the messages to encrypt */
			Message msgA = CommunicationFactory.getSingleton().createMessage();
			Message msgB = CommunicationFactory.getSingleton().createMessage();
			Message msgC = CommunicationFactory.getSingleton().createMessage();
			Message msgD = CommunicationFactory.getSingleton().createMessage();
			/* set message source and destination */
			msgA.setSource(user);
			msgA.setDestination(user);
			msgB.setSource(user);
			msgB.setDestination(user);
			msgC.setSource(user);
			msgC.setDestination(user);
			msgD.setSource(user);
			msgD.setDestination(user);
			/* add msgA data */
			msgA.addAttribute(stringKey, origString);
			msgA.addAttribute(intKey, origInt);
			msgA.addAttribute(longKey, origLong);
			msgA.addAttribute(boolKey, origBool);
			/* add msgB data */
			msgB.addAttribute(serialKey, origSerial);
			msgB.addAttribute(serialBinaryKey, origBinarySerial);
			msgB.addAttribute(serialTextKey, origTextSerial);
			msgB.addAttribute(serialMP3Key, origMP3Serial);
			/* add msgC data */
			msgC.addAttribute(stringKey, origString);
			// msgC repeats msgA's values exactly, so the batch holds two separate messages with
			// identical content.
			msgC.addAttribute(intKey, origInt);
			msgC.addAttribute(longKey, origLong);
			msgC.addAttribute(boolKey, origBool);
			/* add msgD data */
			msgD.addAttribute(serialKey, origSerial);
			msgD.addAttribute(serialMP3Key, origMP3Serial);
			/* set up a list of four messages */
			List inputStrings= new ArrayList();
			// Four messages go through a single call and the results are read back by index. The
			// processor must therefore keep the input order.
			inputStrings.add(msgA);
			inputStrings.add(msgB);
			inputStrings.add(msgC);
			inputStrings.add(msgD);
			/* encrypt the list of messages */
			List encryptedMessages = channelProcessor.processMessageSending(inputStrings);
			/* assert that msgA encryption worked */
			assertNotSame(origString, ((Message)encryptedMessages.get(0)).getAttribute(stringKey));
			assertNotSame(new Integer(origInt), ((Message)encryptedMessages.get(0)).getAttribute(intKey));
			assertNotSame(new Long(origLong), ((Message)encryptedMessages.get(0)).getAttribute(longKey));
			assertNotSame(new Boolean(origBool), ((Message)encryptedMessages.get(0)).getAttribute(boolKey));
			/* assert that msgB encryption worked */
			assertNotSame(origSerial, ((Message)encryptedMessages.get(1)).getAttribute(serialKey));
			assertNotSame(origBinarySerial, ((Message)encryptedMessages.get(1)).getAttribute(serialBinaryKey));
			assertNotSame(origTextSerial, ((Message)encryptedMessages.get(1)).getAttribute(serialTextKey));
			assertNotSame(origMP3Serial, ((Message)encryptedMessages.get(1)).getAttribute(serialMP3Key));
			/* decrypt the list of messages */
			List decryptedMessages = channelProcessor.processMessageReceiving(encryptedMessages);
			/* assert that the msgA decryption worked */
			assertEquals(origString, ((Message)decryptedMessages.get(0)).getStringAttribute(stringKey));
			assertEquals(origInt, ((Message)decryptedMessages.get(0)).getIntegerAttribute(intKey));
			assertEquals(origLong, ((Message)decryptedMessages.get(0)).getLongAttribute(longKey));
			assertEquals(origBool, ((Message)decryptedMessages.get(0)).getBooleanAttribute(boolKey));
			/* assert that the msgB decryption worked */
			assertEquals(origSerial, ((Message)decryptedMessages.get(1)).getAttribute(serialKey));
			assertEquals(origBinarySerial, ((Message)decryptedMessages.get(1)).getAttribute(serialBinaryKey));
			assertEquals(origTextSerial, ((Message)decryptedMessages.get(1)).getAttribute(serialTextKey));
			assertEquals(origMP3Serial, ((Message)decryptedMessages.get(1)).getAttribute(serialMP3Key));
			// Arrays.equals checks the byte contents element by element, beyond whatever
			// MockCompressionObject.equals compares.
			assertTrue(Arrays.equals(origBinarySerial.getByteData(), ((MockCompressionObject)
					((Message)decryptedMessages.get(1)).getAttribute(serialBinaryKey)).getByteData()));
			assertTrue(Arrays.equals(origTextSerial.getByteData(), ((MockCompressionObject)
					((Message)decryptedMessages.get(1)).getAttribute(serialTextKey)).getByteData()));
			assertTrue(Arrays.equals(origMP3Serial.getByteData(), ((MockCompressionObject)
					((Message)decryptedMessages.get(1)).getAttribute(serialMP3Key)).getByteData()));
			/* assert that the msgC decryption worked */
			assertEquals(origString, ((Message)decryptedMessages.get(2)).getStringAttribute(stringKey));
			assertEquals(origInt, ((Message)decryptedMessages.get(2)).getIntegerAttribute(intKey));
			assertEquals(origLong, ((Message)decryptedMessages.get(2)).getLongAttribute(longKey));
			assertEquals(origBool, ((Message)decryptedMessages.get(2)).getBooleanAttribute(boolKey));
			/* assert that the msgD decryption worked */
			assertEquals(origSerial, ((Message)decryptedMessages.get(3)).getAttribute(serialKey));
			// Only the two attributes msgD was given are checked.
			assertEquals(origMP3Serial, ((Message)decryptedMessages.get(3)).getAttribute(serialMP3Key));
			/* assert that all source, destination & priorities are correct */
			assertEquals(user, ((Message)decryptedMessages.get(0)).getSource());
			assertEquals(user, ((Message)decryptedMessages.get(0)).getDestinations().get(0));
			assertEquals(msgA.getPriority(), ((Message)decryptedMessages.get(0)).getPriority());
			assertEquals(user, ((Message)decryptedMessages.get(1)).getSource());
			assertEquals(user, ((Message)decryptedMessages.get(1)).getDestinations().get(0));
			assertEquals(msgB.getPriority(), ((Message)decryptedMessages.get(1)).getPriority());
			assertEquals(user, ((Message)decryptedMessages.get(2)).getSource());
			assertEquals(user, ((Message)decryptedMessages.get(2)).getDestinations().get(0));
			assertEquals(msgC.getPriority(), ((Message)decryptedMessages.get(2)).getPriority());
			assertEquals(user, ((Message)decryptedMessages.get(3)).getSource());
			assertEquals(user, ((Message)decryptedMessages.get(3)).getDestinations().get(0));
			assertEquals(msgD.getPriority(), ((Message)decryptedMessages.get(3)).getPriority());
		} catch (Exception exception) {
			// Any exception from encryption or decryption ends as a test failure, with the stack
			// trace printed first.
			exception.printStackTrace();
			fail();
		}
	}
}
