/*
 * Integration tests for HttpClientUtility that call live servers, with URLs and the secured port
 * read from the priritia4 resource. The GET test checks only that a body comes back. The two HTTPS
 * POST tests send an Authentication object as XStream XML under the parameter "Authentication".
 * They turn the returned bytes back into an AuthenticationResponse and check both keys. The first
 * posts a name and password with -1 as the third argument, the second posts null credentials with
 * 1210.
 */
package com.priritia.communication.util;

import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.AuthenticationResponse;
import com.priritia.util.Converter;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestHttpClientUtility extends TestCase
{
  protected void setUp() throws Exception
  {
    super.setUp();
  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
  }
  
  public void testExecuteHttpGet() throws Exception
  {
    // Needs the priritia4 resource and a reachable server. Only a non-null result is asserted.
    String url = ResourceUtilities.getResourceString("priritia4", "InitParameterUrlPath");
    System.out.println("InitParameterUrlPath = "+url);
    String result = HttpClientUtility.executeHttpGet(url);
    Assert.assertNotNull(result);
    System.out.println("InitParameterUrlPath result = " + result);
  }
  
  public void testExecuteHttpsPostUser() throws Exception
  {
    String url = ResourceUtilities.getResourceString("priritia4", "AuthenticationUrlPath");
    System.out.println("AuthenticationUrlPath = "+url);
    // The port is passed to executeHttpsPost apart from the URL.
    int port = ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort");
    Authentication auth = new Authentication("dddd", "11111111", -1);
    String xmlAccount = XStreamUtil.toXML(auth);
    Map parameters = new HashMap();
    parameters.put("Authentication", xmlAccount);
    
    byte[] data = HttpClientUtility.executeHttpsPost(url, port, parameters);
    Assert.assertNotNull(data);
    // If the server returns something other than an AuthenticationResponse, the cast throws
    // ClassCastException and the test fails.
    AuthenticationResponse obj = (AuthenticationResponse)Converter.getObject(data);
    // instanceof is false for null, so these two checks also fail when a key is missing.
    Assert.assertTrue(obj.getPublicKey() instanceof PublicKey);
    Assert.assertTrue(obj.getPrivateKey() instanceof PrivateKey);
    Assert.assertNotNull(obj.getPrivateKey());
    Assert.assertNotNull(obj.getPublicKey());    
  }
  public void testExecuteHttpsDevice() throws Exception
  {
    String url = ResourceUtilities.getResourceString("priritia4", "AuthenticationUrlPath");
    System.out.println("AuthenticationUrlPath = "+url);
    int port = ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort");
    // Same request and checks as the test above, but with null name and password and 1210 as the
    // third argument.
    Authentication auth = new Authentication(null, null, 1210);
    String xmlAccount = XStreamUtil.toXML(auth);
    Map parameters = new HashMap();
    parameters.put("Authentication", xmlAccount);
    
    byte[] data = HttpClientUtility.executeHttpsPost(url, port, parameters);
    Assert.assertNotNull(data);
    AuthenticationResponse obj = (AuthenticationResponse)Converter.getObject(data);
    Assert.assertTrue(obj.getPublicKey() instanceof PublicKey);
    Assert.assertTrue(obj.getPrivateKey() instanceof PrivateKey);
    Assert.assertNotNull(obj.getPrivateKey());
    Assert.assertNotNull(obj.getPublicKey());    
  }
}
