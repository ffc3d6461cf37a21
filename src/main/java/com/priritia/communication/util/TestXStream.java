/*
 * Checks that objects survive an XStream XML round trip: an Authentication through a local XStream
 * with an alias, a freshly generated KeyPair, and an Authentication through the project's
 * XStreamUtil helper. Each test serializes, prints the XML and deserializes; the key pair test
 * compares XML text instead of fields.
 */
package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.util.XStreamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.security.KeyPair;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestXStream extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testBasic() throws Exception {
		XStream xstream = new XStream(new DomDriver());

		Authentication auth = new Authentication("testuser", "123456", -1);
		// The alias makes the root element "authentication" instead of the full class name; it
		// must be set on the same instance that reads the XML back.
		xstream.alias("authentication", Authentication.class);

		String xml = xstream.toXML(auth);
		System.out.println(xml);

		auth = (Authentication) xstream.fromXML(xml);
		Assert.assertEquals(auth.getUserName(), "testuser");

	}

	public void testKeyPairObject() throws Exception {
		SecurityAgent securityAgent = CommunicationFactory.getSingleton()
				.createSecurityAgent();

		KeyPair keyPair = securityAgent.generateKeyPair();

		XStream xstream = new XStream(new DomDriver());
		xstream.alias("keypair", KeyPair.class);
		String xmlKeyPair = xstream.toXML(keyPair);

		System.out.println(xmlKeyPair);
		KeyPair deSerializedKeyPair = (KeyPair) xstream.fromXML(xmlKeyPair);
		// Serializing the restored pair again and comparing strings checks that every field
		// XStream writes came back unchanged.
		String secondXmlKeyPair = xstream.toXML(deSerializedKeyPair);
		Assert.assertEquals(xmlKeyPair, secondXmlKeyPair);
	}

	public void testXStreamUtil() throws Exception {
		Authentication auth = new Authentication("testuser", "123456", -1);
		String xml = XStreamUtil.toXML(auth);
		System.out.println(xml);

		auth = (Authentication) XStreamUtil.fromXML(xml);
		Assert.assertEquals(auth.getUserName(), "testuser");
	}

}
