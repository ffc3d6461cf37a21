/*
 * Queues invitation e-mails and sends them on a background thread through JavaMail, and separately
 * writes raw SMTP messages with a zip attachment. Callers add InvitationItem objects, then call
 * processPendingInvitations, which starts a thread whose run loop drains the shared, synchronized
 * queue in FIFO order and sends each item. Both send paths map the locale to a pair of charset
 * names, one for MIME headers and one for Java byte conversion. Subjects that contain non-ASCII
 * characters are written as encoded words, and header values are stripped of line breaks.
 */
package lorlelin.webTop.server.invitationSystem;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.server.SmtpMessage;
import lorlelin.util.StringFunctions;

public class InvitationSystem implements Runnable {
  private static Log log = LogFactory.getLog(InvitationSystem.class);
  
  public static final String TEMPLATE_PARAM_EMAIL_FROM_ADDRESS="From";
  public static final String TEMPLATE_PARAM_EMAIL_SUBJECT="Subject";
  public static final String TEMPLATE_PARAM_EMAIL_LINK_TITLE="LinkTitle";

  // replacement keys to identify position in template
  public static final String REPLACE_WITH_INVITATION_LINK="____INVITATION_LINK";
  public static final String REPLACE_WITH_FIRST_NAME="____FIRST_NAME";
  public static final String REPLACE_WITH_LAST_NAME="____LAST_NAME";
  
  /**
   * Used as the multipart boundary both in the Content-Type header and in the "--" separator lines
   * that the raw SMTP sender writes, so all three places must use the same value.
   */
  public static final String DATA_TYPE_SEPARATOR_STRING="DataSeparatorString";  // must be string without spaces

  public static final String EMAIL_HEADER_HTML_CONTENT_TYPE="Content-Type: text/html;";
  public static final String EMAIL_HEADER_PLAIN_CONTENT_TYPE="Content-Type: text/plain;";
  public static final String EMAIL_HEADER_ZIP_CONTENT_TYPE="Content-Type: application/zip;";
  public static final String EMAIL_HEADER_MIXED_CONTENT_TYPE="Content-Type: multipart/mixed; boundary=\""+DATA_TYPE_SEPARATOR_STRING+"\"";
  public static final String EMAIL_HEADER_SUBJECT_PREFIX="Subject: ";
  public static final String EMAIL_HEADER_FROM_PREFIX="From: ";
  public static final String EMAIL_HEADER_TO_PREFIX="To: ";
  public static final String EMAIL_HEADER_CONTENT_TRANSFER_ENCODING="Content-Transfer-Encoding: base64";
  public static final String EMAIL_HEADER_CONTENT_TRANSFER_ENCODING_7BIT="Content-Transfer-Encoding: 7bit";

  public static final String SERVLET_REDIRECT_URL_ON_INVALID_INVITATION_LINK="/support/pririTiaWeb/pririTiaWebLogin.jsp"; // url for website login jsp  

  /**
   * Query parameter names for the invitation link that InvitationItem builds; for example
   * "?p1=42&p2=123&p3=5" carries the user item id, the temporary password and the device id.
   */
  public static final String SERVLET_URL_PARAM_USER_ITEM_ID="p1";  
  public static final String SERVLET_URL_PARAM_TEMP_PASSWORD="p2";
  public static final String SERVLET_URL_PARAM_DEVICE_ID="p3";
  
  // email encoding, must be "utf-8" for utf-8 
  public static final String DEFAULT_ENCODING_EMAIL = "utf-8";
  /**
   * Each locale group has two names for the same charset: the *_EMAIL name goes into MIME headers
   * and the *_JAVA name is used to turn text into bytes, so the two must stay paired.
   */
  public static final String DEFAULT_ENCODING_JAVA = "UTF-8";
  // simplified chinese
  public static final String SIMPLIFIED_CHINESE_ENCODING_EMAIL = "gb18030";
  public static final String SIMPLIFIED_CHINESE_ENCODING_JAVA = "EUC_CN";
  // traditional chinese
  public static final String TRADITIONAL_CHINESE_ENCODING_EMAIL = "big5";
  public static final String TRADITIONAL_CHINESE_ENCODING_JAVA = "Big5";
  
  
  // Server to send email to
  public static String INVITATION_SMTP_SERVER=lorlelin.summit.util.ServerConfig.getSmtpServer();

  // Server to send port to send email to
  public static int INVITATION_SMTP_SERVER_PORT=25;

  /**
   * The SMTP port key is defined, but getSMTPSession sets only the host and strict-EOL keys.
   */
  public static final String MAIL_SMTP_HOST = "mail.smtp.host";
  public static final String MAIL_SMTP_PORT = "mail.smtp.port";
  public static final String MAIL_MIME_ENCODEEOL_STRICT = "mail.mime.encodeeol.strict";
  public static final String PRIRITIA_INVITE_ADDRESS = "invite@netshare.example"; 
  public static final String PRIRITIA_REPLY_TO_ADDRESS = "no-reply@netshare.example";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String HTML_CONTENT_TYPE = "text/html;";
  public static final String PLAIN_CONTENT_TYPE = "text/plain;";
  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
  public static final String BASE64 = "base64";
  public static final String SEVEN_BIT = "7bit";

  /**
   * Shared across threads; SecureRandom is safe for concurrent use.
   */
  private static final SecureRandom TEMP_PASSWORD_RANDOM = new SecureRandom();

  /**
   * FIFO queue of pending InvitationItem objects; every access goes through the synchronized
   * methods below.
   */
  private Vector m_pendingInvitationItems = new Vector();

  /**
   * Masking with Long.MAX_VALUE clears the sign bit, so the result is a decimal string from 0 to
   * 9223372036854775807 (at most 19 digits) with no minus sign.
   */
  public static String generateTempPassword() {
    return "" + (TEMP_PASSWORD_RANDOM.nextLong() & Long.MAX_VALUE); // non-negative random number as password
  }

  
  public synchronized void addPendingInvitationItem(InvitationItem invItem) {
    m_pendingInvitationItems.add(invItem);
  }

  /**
   * Returns the oldest queued item and removes it, or null when the queue is empty, which is the
   * signal that ends the run loop. Because it is synchronized, each item is handed to only one
   * thread.
   */
  public synchronized InvitationItem removeNextPendingInvitationItem() {
    if (m_pendingInvitationItems.size() == 0) {
      return null;
    } else {
      InvitationItem invItem = (InvitationItem)m_pendingInvitationItems.elementAt(0);
      m_pendingInvitationItems.remove(0);  // remove first element
      return invItem;
    } 
  }

  public synchronized boolean arePendingInvitationItemsPresent() {
    return (m_pendingInvitationItems.size() > 0);
  }
  
  /** do any pending invitations, if none do nothing */
  public void processPendingInvitations() {
    // Each call with queued items starts a new thread, so several drain threads can run at once;
    // the synchronized removal still sends each item only once.
    if (!arePendingInvitationItemsPresent()) {
      return;  // nothing to process just return
    }
    Thread t = new Thread(this);
    t.start();
  }
  
  public void run() {
    InvitationItem invItem;
    // Keeps sending until the queue is empty, so items added while this thread runs are sent too.
    while ( (invItem=removeNextPendingInvitationItem()) != null) {
      sendEmail(invItem);    
    }
  }
  
  /**
   * Joins whichever names are present, for example ("Ann", null) gives "Ann" and both null gives
   * null.
   */
  public static String getName(String firstName, String lastName) {
    if (firstName==null && lastName==null) {
      return null;
    } else if (firstName==null) {
      return lastName;      
    } else if (lastName==null) {
      return firstName;      
    } else {
      return (firstName + " " + lastName);            
    }    
  }
  
  public static boolean isSimplifiedChinese(String locale) {
    // Matches "cn" anywhere after the first character, for example "zh_CN" lowercases to "zh_cn"
    // with "cn" at index 3. A null locale throws NullPointerException here and in the next method.
    return (locale.toLowerCase().indexOf("cn") > 0);    
  }
  public static boolean isTraditionalChinese(String locale) {
    return ((locale.toLowerCase().indexOf("tw") > 0) || (locale.toLowerCase().indexOf("hk") > 0));
  }
  
  /**
   * The simplified-Chinese check runs first, so a locale that contains both "cn" and "tw" maps to
   * EUC_CN.
   */
  public final static String getJavaEncoding(String locale) {
    if (isSimplifiedChinese(locale)) {
      return SIMPLIFIED_CHINESE_ENCODING_JAVA;
    } else if (isTraditionalChinese(locale)) {
      return TRADITIONAL_CHINESE_ENCODING_JAVA;
    } else {
      return DEFAULT_ENCODING_JAVA;
    }      
  }
  
  public final static String getEmailEncoding(String locale) {
    if (isSimplifiedChinese(locale)) {
      return SIMPLIFIED_CHINESE_ENCODING_EMAIL;
    } else if (isTraditionalChinese(locale)) {
      return TRADITIONAL_CHINESE_ENCODING_EMAIL;
    } else {
      return DEFAULT_ENCODING_EMAIL;
    }      
  }
  
  
  /**
   * Builds the body through getPreparedBody, which puts the real invitation link in place of the
   * URL key.
   */
  public static void sendEmail(InvitationItem inv) {
    sendEmail( inv.invitedUserEmail, inv.invitingUserEmail, inv.invitingName,  inv.emailSubject, inv.getPreparedBody(), inv.locale);
  }
  
  public static void sendEmail(String to, String fromAddress, String fromName, String emailSubject, String emailBody, String locale) {
    log.info("InvitationSystem email");
    log.info("to         : " + to);
    log.info("fromAddress: " + fromAddress);
    log.info("fromName   : " + fromName);
    log.info("subject    : " + emailSubject);
    log.info("body       : " + emailBody);
    
    System.out.println( "***InvitationSystem.sendEmail()***toAddress: "+to + " fromAddress: "+fromAddress);
    try {
      // create some properties and get the default Session
      Session session = getSMTPSession();
      Message msg = new MimeMessage(session);
      // For "zh_CN" this gives gb18030 for the header charset and EUC_CN for the Java conversion;
      // any locale without cn, tw or hk gives utf-8 and UTF-8.
      String emailEncoding =getEmailEncoding(locale);
      String javaEncoding = getJavaEncoding(locale);

      // When the sender is outside the two listed domains, mail goes out from the invite address
      // and Reply-To points back to the sender. Senders inside those domains are used directly as
      // From.
      if (fromAddress.toLowerCase().indexOf("acme.example") < 0 && fromAddress.toLowerCase().indexOf("netshare.example") < 0) {  // sender outside our own domains
        InternetAddress addressAry[] = new InternetAddress[1];
        addressAry[0] = new InternetAddress(fromAddress, fromName);      
        
        msg.setFrom(new InternetAddress(PRIRITIA_INVITE_ADDRESS)); // send from our invite address, reply goes to the sender
        msg.setReplyTo(addressAry);       
      } else {
        InternetAddress fromAddressObj = new InternetAddress(fromAddress, fromName);      
        msg.setFrom(fromAddressObj);
      }
      msg.setSubject(getEncodedSubject(emailSubject, emailEncoding, javaEncoding));
      msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
      String contentType = PLAIN_CONTENT_TYPE;
      // Any occurrence of "html" in the body, in any case, makes the message text/html.
      boolean isHtml = emailBody.toLowerCase().indexOf("html") != -1;
      
      System.out.println("***locale: "+locale+" emailEncoding: "+emailEncoding);
      
      String charSet = "charset="+emailEncoding+";format=flowed";
      String transferEncoding = "7bit";
      if(isHtml)
        contentType = HTML_CONTENT_TYPE; 

      // For example "text/html;" plus the charset part gives
      // "text/html;charset=utf-8;format=flowed".
      contentType = contentType + charSet;      
      String body = emailBody;
      // Base64 transfer encoding is chosen only when the helper reports non-ASCII characters;
      // otherwise the body is declared 7bit.
      if(StringFunctions.containsNonAsci(body)) {
        System.out.println("***email body contains non Ascii char***");
        transferEncoding = "base64";
      }
      // The data source turns the body into bytes with the Java charset name, which must match the
      // charset declared in contentType.
      msg.setDataHandler(new DataHandler(new InvitationBodyDataSource(body, contentType, javaEncoding)));
      msg.setHeader(CONTENT_TRANSFER_ENCODING, transferEncoding);
      msg.setHeader("X-Mailer", INVITATION_SMTP_SERVER);
      msg.setSentDate(new Date());
      // send the thing off
      Transport.send(msg);
    } catch (Exception ex) {
      System.out.println("Mail server exception in InvitationSystem.sendEmail().");
      ex.printStackTrace();    
    }      
  }
  
  /**
   * Changes the JVM-wide system properties. Session.getDefaultInstance builds the session on its
   * first call and returns that same session afterwards, so host changes made later are not picked
   * up.
   */
  public static Session getSMTPSession(){
    // create some properties and get the default Session
    Properties props = System.getProperties();
    props.put(MAIL_SMTP_HOST, INVITATION_SMTP_SERVER);
    props.put(MAIL_MIME_ENCODEEOL_STRICT, new Boolean(true));
    
    return Session.getDefaultInstance(props, null);
  }
  
  
  // sendEmail for a WebTop user
  public static void sendEmail(String to, String fromEmail, String fromFirstName, String fromLastName,
                               String emailSubject, 
                               String contentType, String contents, String filename, String encodedContents, String locale){
    
    // Kept outside the try block so the catch block can still close the connection if sending
    // fails.
    SmtpMessage smtpClient = null;
    try {
      final String emailEncoding = getEmailEncoding(locale);
      final String javaEncoding = getJavaEncoding(locale);
      // Line breaks are replaced with spaces in every value written into a header line, so one
      // value cannot start a new header.
      to = stripLineBreaks(to);
      fromEmail = stripLineBreaks(fromEmail);
      fromFirstName = stripLineBreaks(fromFirstName);
      fromLastName = stripLineBreaks(fromLastName);
      filename = stripLineBreaks(filename);
      // The SMTP client always uses UTF-8, whatever the locale.
      smtpClient=new SmtpMessage(INVITATION_SMTP_SERVER, INVITATION_SMTP_SERVER_PORT, true, DEFAULT_ENCODING_JAVA);
      // The contentType argument is expected to end with ';' (for example "Content-Type:
      // text/plain;") so the charset parameter joins it directly.
      contentType+= "charset="+emailEncoding+";format=flowed";
      System.out.println("Sending email to server: " + INVITATION_SMTP_SERVER + "  To: " + to);
  
      smtpClient.from(fromEmail);
      smtpClient.to(to);
  
      PrintWriter printWriter=smtpClient.getOutputStream();
      // The From header is written only when both name parts are non-null; otherwise no From
      // header line is written.
      if(fromFirstName!=null && fromLastName !=null)
        printWriter.println(EMAIL_HEADER_FROM_PREFIX+fromFirstName+" "+fromLastName+" <"+fromEmail+">");
      printWriter.println(EMAIL_HEADER_TO_PREFIX+" <"+to+">");
      printWriter.println(contentType);
      printWriter.println(EMAIL_HEADER_CONTENT_TRANSFER_ENCODING);
      printWriter.println(EMAIL_HEADER_SUBJECT_PREFIX+getEncodedSubject(emailSubject, emailEncoding, javaEncoding));
      printWriter.println(EMAIL_HEADER_MIXED_CONTENT_TYPE);
      // The first println leaves an empty line that ends the header block; then the boundary opens
      // the first part, and the empty line that follows gives that part no headers of its own.
      printWriter.println("\r\n--"+DATA_TYPE_SEPARATOR_STRING);   // boundary starts with 2 dashes
      printWriter.println("");                           // no headers required for boundary's body
      printWriter.write(contents);
      // The second part is the attachment, with a file name and base64 transfer encoding;
      // encodedContents must already be base64 text.
      printWriter.println("\r\n--"+DATA_TYPE_SEPARATOR_STRING);   // boundary starts with 2 dashes
      printWriter.println("Content-Type:application/zip; name="+filename);
      printWriter.println("Content-Disposition: attachment;filename=\""+filename+"\"");
      printWriter.println("Content-transfer-encoding: base64\r\n");
      printWriter.println(encodedContents);      
      smtpClient.sendMessage();
  
      smtpClient.close();    
    } catch (Exception ex) {
      System.out.println("Mail server exception in InvitationSystem.sendEmail().");
      ex.printStackTrace();    
      // Close failures are ignored so the original exception stays the one that is reported.
      try { if (smtpClient != null) smtpClient.close(); } catch (Exception e) {}
    }  
  }
  
  /**
   * Redirect to login page on error
   */
  public static void redirectOnInvalidUrlParams(HttpServletResponse response) {
    try {
      // The path starts with '/', so the login page is resolved against the server root.
      // Exceptions, such as an already committed response, are dropped silently.
      response.sendRedirect(SERVLET_REDIRECT_URL_ON_INVALID_INVITATION_LINK);
    } catch (Exception ex) {
    }    
  }

  /**
   * ASCII subjects are returned with line breaks stripped. Others become an encoded word, for
   * example "=?big5?B?<base64>?=", where the charset label is the e-mail name and the bytes come
   * from the Java charset name.
   */
  public final static String getEncodedSubject(String subjectPlain, String emailEncoding, String javaEncoding) {
    if (isPureASCII(subjectPlain)) {
      return stripLineBreaks(subjectPlain);
    }
    final String subject64 = Base64Text.getEncodedString(subjectPlain, javaEncoding);
    return "=?"+emailEncoding+"?B?"+subject64+"?=";
  }
  
  private static String stripLineBreaks(String value) {
    if (value == null) {
      return null;
    }
    // Each CR and each LF becomes a single space, so "a\r\nb" turns into "a  b".
    return value.replace('\r', ' ').replace('\n', ' ');
  }

  private static boolean isPureASCII(String text){
    final int length = text.length();
    for(int i=0; i< length; i++){
      // Any char above 127 makes the text non-ASCII; an empty string counts as pure ASCII.
      if(text.charAt(i) > 127) {
        return false;
      }
    }
    return true;
  }
  
 
  /**
   * Sends an HTML test invitation with locale zh_CN, so the gb18030 header charset is used; the
   * sender is in one of the listed domains and so goes straight into From.
   */
  public static void main (String args[]) {
    try {
      String subject="Test email";
      String body="<HTML>" +
        "Sam Doe has given you access to the folder My P\n" +
        "ictures on their computer. For secure access <A href = \"https://staging.acme.example/support/pririTiaWeb/index.jsp?p1=297628&p2=1189037558734&p3=297754\">click here</A> <BR><BR>This share has been provided by NetShare at no cost to you.  NetShare (<A href=\"http://www.netshare.example/\">http://www.netshare.example/</A>) is an easy and secure way to remotely access your own content and share it with others. <BR><BR><BR>If the link shown above doesn't work, copy and paste this link into your browser.<BR>https://staging.acme.example/support/pririTiaWeb/index.jsp?p1=297628&p2=1189037558734&p3=297754<BR>Questions? Visit <A href=\"http://www.netshare.example/products/what.jsp\">http://www.netshare.example/products/what.jsp</A>" +
        "</HTML>";
      String locale="zh_CN";
      String fromEmail = "sdoe@acme.example";
      String fromName = "Sam Doe";
      String fromFirstName = "Sam";
      String fromLastName = "Doe";     
          
      String to = "sdoe@acme.example";
   
      String filename = "AcmeUserInfo.txt";
      String contents = "Automatic Acme status report";
      String contentType="Content-Type: text/plain;";
      String subjectPlain = "test Java Mail API";
      System.out.println("***toAddress: "+to);
      sendEmail(to, fromEmail, fromName,
                subjectPlain,
                body,locale);
    } catch (Exception ex){    
    }
  }
}
