/*
 * Calls MailUtils.sendEmail once with an EmailElement built from a UserItem that has an email and
 * a user name, plus one recipient and two text strings. Nothing is asserted, so the test passes
 * unless an exception is thrown.
 */
package com.priritia.communication.util;

import com.priritia.communication.authorization.EmailElement;
import com.priritia.communication.server.database.hibernate.UserItem;

import junit.framework.TestCase;

public class TestMailUtils extends TestCase
{

  protected void setUp() throws Exception
  {
    super.setUp();
  }

  protected void tearDown() throws Exception
  {
    super.tearDown();
  }
  
  public void testSendMail() throws Exception
  {
    UserItem useritem = new UserItem();
    useritem.setEmail("sender@mail.example");
    useritem.setUserName("Tester");
    EmailElement element = new EmailElement(useritem, new String[]{"recipient@mail.example"}, "test mail","hello from Tester", null);
    MailUtils.sendEmail(element);
  }
}
