/*
 * Times how long Converter and FastConverter each take to turn the same message into bytes,
 * printing elapsed milliseconds and output length without asserting anything.
 */
package com.priritia.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;

import junit.framework.TestCase;

/**
 * convert test
 * 
 * 
 */
public class TestConverter extends TestCase {

	private Message message = null;

	/*
	 * Builds a message carrying 15 KB of data.
	 */
	protected void setUp() throws Exception {
		byte[] data = new byte[15 * 1024];
		for (int i = 0; i < data.length; i++) {
			data[i] = 'a';
		}
		// setUp runs before each test, so both tests serialise a fresh message holding the same
		// 15,360-byte attribute named data.
		message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("data", data);
	}

	public void testGetBytes() throws Exception {
		long start = System.currentTimeMillis();
		byte[] newCode = Converter.getBytes(message);
		System.out.println("GetBytes time:" + (System.currentTimeMillis() - start));
		System.out.println("GetBytes length:" + newCode.length);

	}

	public void testFastGetBytes() throws Exception {
		long start = System.currentTimeMillis();
		byte[] newCode = FastConverter.getBytes(message);
		System.out.println("GetBytes time:" + (System.currentTimeMillis() - start));
		System.out.println("GetBytes length:" + newCode.length);
	}
}
