/*
 * Sends one message through a CompressionChannelProcessor and back again, and checks both
 * directions. The message holds a string, an int, a long, a boolean and four MockCompressionObject
 * values, each under its own key. After processMessageSending, the first returned message must no
 * longer hold the objects that were added. Passing that list to processMessageReceiving must then
 * give back values equal to the originals.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * TestCompressionChannelProcessor is the test for the
 * CompressionChannelProcessor.
 * 
 */
public class TestCompressionChannelProcessor extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Tests that compressed Messages differ from the original data and that
	 * after de-compression they equal the original data.
	 */
	public void testCompressionLogic() {
		// Any exception from building the message or from either processing pass is caught at the
		// end and reported as a test failure.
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
			MockCompressionObject origSerial = new MockCompressionObject(18,
					"this is a test from dana", 1000, true);
			/* Serializable binary data */
			final String serialBinaryKey = "serialbinarykey";
			// The five-argument objects also take a file name as their last argument. Their
			// getByteData contents are compared after decompression, so those bytes must come
			// through unchanged as well.
			MockCompressionObject origBinarySerial = new MockCompressionObject(
					218, "we will load a binary file", 1080, false,
					"IPMSG.exe");
			/* Serializable text data */
			final String serialTextKey = "serialtextkey";
			MockCompressionObject origTextSerial = new MockCompressionObject(
					55518, "we will load a text file", 1050, true,
					"parallelintro.txt");
			/* Serializable binary data */
			final String serialMP3Key = "serialmp3key";
			MockCompressionObject origMP3Serial = new MockCompressionObject(
					14458, "we will load a mp3 file", 1004440, true,
					"meeting20080513.MP3");
			/* set up compression channel processor */
			CompressionChannelProcessor channelProcessor = new CompressionChannelProcessor();
			/* set up a message to compress */
			Message msg = CommunicationFactory.getSingleton().createMessage();
			msg.addAttribute(stringKey, origString);
			// Primitive values go in here and are read back later through typed getters, such as
			// getIntegerAttribute for this int.
			msg.addAttribute(intKey, origInt);
			msg.addAttribute(longKey, origLong);
			msg.addAttribute(boolKey, origBool);
			msg.addAttribute(serialKey, origSerial);
			msg.addAttribute(serialBinaryKey, origBinarySerial);
			msg.addAttribute(serialTextKey, origTextSerial);
			msg.addAttribute(serialMP3Key, origMP3Serial);
			/* set up a list of one message */
			List inputStrings = new ArrayList();
			// The processor takes and returns a List of messages. Every check reads index 0, so
			// the single message must stay first in each returned list.
			inputStrings.add(msg);
			/* compress the list of messages */
			List compressedStrings = channelProcessor
					.processMessageSending(inputStrings);
			/* assert that compression worked */
			assertNotSame(origString, ((Message) compressedStrings.get(0))
					.getAttribute(stringKey));
			// assertNotSame compares references, so each of these checks passes when the
			// compressed message holds a different object from the one added under that key.
			assertNotSame(new Integer(origInt), ((Message) compressedStrings
					.get(0)).getAttribute(intKey));
			assertNotSame(new Long(origLong), ((Message) compressedStrings
					.get(0)).getAttribute(longKey));
			assertNotSame(new Boolean(origBool), ((Message) compressedStrings
					.get(0)).getAttribute(boolKey));
			assertNotSame(origSerial, ((Message) compressedStrings.get(0))
					.getAttribute(serialKey));
			assertNotSame(origBinarySerial, ((Message) compressedStrings.get(0))
					.getAttribute(serialBinaryKey));
			assertNotSame(origTextSerial, ((Message) compressedStrings.get(0))
					.getAttribute(serialTextKey));
			assertNotSame(origMP3Serial, ((Message) compressedStrings.get(0))
					.getAttribute(serialMP3Key));
			/* de-compress the list of messages */
			List uncompressedStrings = channelProcessor
					.processMessageReceiving(compressedStrings);
			/* assert that de-compression worked */
			assertEquals(origString, ((Message) uncompressedStrings.get(0))
					.getStringAttribute(stringKey));
			// The typed getters are compared with primitive originals (5, 100L and false), so the
			// decompressed values must convert back to exactly those values.
			assertEquals(origInt, ((Message) uncompressedStrings.get(0))
					.getIntegerAttribute(intKey));
			assertEquals(origLong, ((Message) uncompressedStrings.get(0))
					.getLongAttribute(longKey));
			assertEquals(origBool, ((Message) uncompressedStrings.get(0))
					.getBooleanAttribute(boolKey));
			// Here assertEquals calls equals on the original MockCompressionObject, so that class
			// decides what counts as equal.
			assertEquals(origSerial, ((Message) uncompressedStrings.get(0))
					.getAttribute(serialKey));
			assertEquals(origBinarySerial, ((Message) uncompressedStrings.get(0))
					.getAttribute(serialBinaryKey));
			assertEquals(origTextSerial, ((Message) uncompressedStrings.get(0))
					.getAttribute(serialTextKey));
			assertEquals(origMP3Serial, ((Message) uncompressedStrings.get(0))
					.getAttribute(serialMP3Key));
			// Arrays.equals compares the byte contents element by element. assertEquals on two
			// arrays would only compare the array references.
			assertTrue(Arrays.equals(origBinarySerial.getByteData(),
					((MockCompressionObject) ((Message) uncompressedStrings
							.get(0)).getAttribute(serialBinaryKey))
							.getByteData()));
			assertTrue(Arrays.equals(origTextSerial.getByteData(),
					((MockCompressionObject) ((Message) uncompressedStrings
							.get(0)).getAttribute(serialTextKey)).getByteData()));
			assertTrue(Arrays.equals(origMP3Serial.getByteData(),
					((MockCompressionObject) ((Message) uncompressedStrings
							.get(0)).getAttribute(serialMP3Key)).getByteData()));
		} catch (Exception exception) {
			// fail() carries no message, so the printed stack trace is the only record of the
			// cause.
			exception.printStackTrace();
			fail();
		}
	}

}
