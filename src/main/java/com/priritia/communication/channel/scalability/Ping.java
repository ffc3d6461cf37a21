/*
 * Command-line probe for the communication layer. It registers itself as a discovery listener,
 * starts the layer in unit-test mode and waits for a connection. It then looks up the remote IPs
 * of a named routing agent, or of its own agent, and prints the round-trip time. After a fixed
 * pause it checks whether a central-server discovery event arrived; if not, or if an Exception
 * escapes, it sends an alert email over SMTP with settings and credentials from the JUnit resource
 * bundle. The centralServerConnected flag is the only state shared between the discovery callback
 * and the main thread.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.Assert;

public class Ping implements DiscoveryListener {

    private static Logger log = LoggerFactory.getLogger(ScalabilityMain.class);
    /**
     * All static settings are read from resource bundles when the class loads, before main runs.
     */
    public static final String SCALABILITY_RES_NAME = ResourceUtilities.getResourceString("JUnit",
                                                                                          "PING_SCALABILITY_RES_NAME");

    /**
     * Unlike the other lookups, this three-argument form supplies a fallback value when the key is
     * absent.
     */
    static final String EMAIL_LIST = ResourceUtilities.getResourceString("priritia4", "EMAIL_LIST", "alerts@mail.example");
    /**
     * Written by handleDiscovery and read by main after the pause; it stays false unless a type-4
     * event was delivered.
     */
    private boolean centralServerConnected = false;
    /**
     * Holds the routing agent id from the last central-server discovery event.
     */
    private RoutingAgentId serverId = null;
    static final String SMTP_HOST_NAME = ResourceUtilities.getResourceString("JUnit", "PING_SMTP_HOST_NAME");
    // authorization for email server
    static final String SMTP_AUTH_USER = ResourceUtilities.getResourceString("JUnit", "PING_SMTP_AUTH_USER");
    static final String SMTP_AUTH_PWD = ResourceUtilities.getResourceString("JUnit", "PING_SMTP_AUTH_PWD");
    static final String EMAILS = ResourceUtilities.getResourceString("JUnit", "PING_EMAILS");
    private String emailMsgTxt = null;
    static final String EMAIL_FROM_ADDRESS = ResourceUtilities.getResourceString("JUnit", "PING_EMAIL_FROM_ADDRESS");
    static final String GMAIL_SMTP_PORT = ResourceUtilities.getResourceString("JUnit", "PING_GMAIL_SMTP_PORT");
    static final String SSL_FACTORY = ResourceUtilities.getResourceString("JUnit", "PING_SSL_FACTORY");

    /**
     * The listener is added before the layer is started, and the flag it sets decides whether an
     * alert mail goes out.
     */
    public static void main(String[] args) {

        System.out.println("|----------------------------------------|");
        System.out.println("|        Priritia4 Ping Test               |");
        System.out.println("|----------------------------------------|");
        System.out.println();

        Ping ping = null;
        // Defaults to 1 when no arguments are given; this number goes into the startup map and the
        // alert text.
        int numServer = 1;
        try {
            ping = new Ping();
            ((DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton().
             getDiscoveryAgentSingleton()).addDiscoveryListener(ping);
            // This map carries the startup settings passed to startForUnitTest: the local routing
            // agent id and, below, the server count.
            String resKeyValueName = "RoutingAgentId";
            HashMap map = new HashMap();
            map.put(resKeyValueName, "RA-tester-utest1-10.101.20.10");
            boolean sendToSelf = false;
            String routingAgentId = null;

            // args: ("self" | routingAgentId) numServer
            try {

                // The first argument is "self" (any case) or a routing agent id. Once any argument
                // is given, a second integer argument is required: a missing or non-numeric one
                // throws, and the catch prints the message and exits with status 1.
                if (args.length > 0) {
                    if (args[0].equalsIgnoreCase("self")) {
                        sendToSelf = true;
                    } else {
                        routingAgentId = args[0];
                    }
                    numServer = Integer.parseInt(args[1]);
                }
            } catch (Exception ioe) {
                System.out.println("IO error trying to read routingAgentId!");
                System.exit(1);
            }

            System.out.println("Wait for initializing communication...");
            map.put("CentralserverNo", new Integer(numServer));
            CommunicationInitializer.startForUnitTest(map, 30000L);

            try {
                // Assert.fail throws an Error, not an Exception, so a connection timeout escapes
                // the outer catch and no alert mail is sent.
                CommunicationInitializer.waitForConnection(2000L);
            } catch (PririTiaTimeoutException ex) {
                Assert.fail(ex.toString());
            }

            // In self mode the agent's own id can only be read here, after the layer is started.
            if (sendToSelf) {
                routingAgentId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().
                                 getRoutingAgentId().getName();
            }
            System.out.println("\n\n=== routingAgentId: " + routingAgentId);
            System.out.println("--- Start ping server# " + numServer + " ...");

            // The round-trip time covers only the getRemoteIps call, and it is printed only when
            // at least one address came back.
            long sendTime = System.currentTimeMillis();
            Collection remoteIps = CommunicationUtility.getRemoteIps(new RoutingAgentId(routingAgentId));
            long recTime = System.currentTimeMillis();
            if (remoteIps.size() > 0) {
                System.out.println("-- Ping back round trip time = " + (recTime - sendTime) + " ms");
            }
            Iterator iterator = remoteIps.iterator();
            while (iterator.hasNext()) {
                String remoteIp = (String) iterator.next();
                System.out.println("-- IP = " + remoteIp);
            }

            // wait for discovery event
            Thread.sleep(3000);

            // By now the discovery callback has had the three-second sleep to set the flag; mail
            // goes out only when it is still false.
            if (!ping.centralServerConnected) {
                ping.postMail(numServer);
            }

            // System.exit ends the JVM here, and with it any threads the communication layer
            // started.
            System.exit(1);

        } catch (Exception e) {
            // On any Exception an alert mail is attempted first; a failure while sending it is
            // ignored, and the original exception is then logged.
            try {
                ping.postMail(numServer);
            } catch (Exception ex) {

            }
            log.error("", e);
        }
    }

    /**
     * Builds a single plain-text alert with a fixed recipient list and sender; MessagingException
     * from address parsing or sending goes to the caller.
     */
    private void postMail(int numServer) throws MessagingException {
        System.out.println("===> Send email..");
        boolean debug = false;

        String[] recipients = {"alerts@mail.example"};
        String subject = "** Server is down ";
        String message = "server#" + numServer + " is down " + new Date();
        String from = "God";

        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_HOST_NAME);
        props.put("mail.smtp.auth", "true");
        // The extra port and socket-factory properties are set only when the host matches this
        // literal name; any other host uses the JavaMail default SMTP settings.
        if (SMTP_HOST_NAME.equals("smtp.gmail.com")) {
            props.put("mail.smtp.port", GMAIL_SMTP_PORT);
            props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
        }

        Authenticator auth = new SMTPAuthenticator();
        // getDefaultInstance returns one session shared across the JVM: the first call fixes its
        // properties and authenticator, and later calls reuse them.
        Session session = Session.getDefaultInstance(props, auth);

        session.setDebug(debug);

        // create a message
        Message msg = new MimeMessage(session);

        // set the from and to address
        InternetAddress addressFrom = new InternetAddress(from);
        msg.setFrom(addressFrom);
        // One InternetAddress is built per recipient string; a malformed string throws
        // AddressException, which is a MessagingException.
        InternetAddress[] addressTo = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            addressTo[i] = new InternetAddress(recipients[i]);

        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);


        // Setting the Subject and Content Type
        msg.setSubject(subject);
        msg.setContent(message, "text/plain");

        // Transport.send connects with the session's authenticator, sends, and closes the
        // connection.
        Transport.send(msg);
    }

    /**
     * Supplies the user name and password from the resource bundle whenever the mail session asks
     * for credentials.
     */
    private class SMTPAuthenticator extends Authenticator {

        public PasswordAuthentication getPasswordAuthentication() {
            String username = SMTP_AUTH_USER;
            String password = SMTP_AUTH_PWD;
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * Every event type except 4 is ignored; for type 4 the reporting agent's id is stored and the
     * connected flag is set.
     */
    public void handleDiscovery(DiscoveryEvent event) {
        int eventType = event.getType();
        // 4: central server found
        if (eventType == 4) {
            serverId = event.getRoutingAgentId();
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            System.out.println("===> Central server connected! " + event.getRoutingAgentId());
            // The flag is set after serverId is stored, so the id is in place by the time the flag
            // turns true.
            centralServerConnected = true;
        }
    }
}
