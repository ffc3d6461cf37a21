/*
 * JUnit 3 tests of SubscriberChannelImpl against a publisher mock running in a separate JVM. setUp
 * builds a java command for PublisherMock with the arguments "DesktopCameraPublisher" and the test
 * message, submits it to a thread pool as a SubscriptionCommand under a one-hour watchdog, waits
 * one second, then creates the subscriber participant and its channel. Most tests call init to
 * initialize communication and register the subscriber, attach a TestSubscriberListener, drive the
 * channel and assert on the static receiveMsg that the listener's callbacks overwrite. tearDown
 * cancels the future running the child process.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class TestSubscriberChannelImpl extends TestCase
{
    // the process destroyer to be added to the executor
    private final ProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();
    private static final String PUBLISHER_NAME = "U000000-RA-C0A80001:000000000000:0000:00000000-192.168.0.1";
    private static final String SUBSCRIBER_NAME = "Test-SubScriber-Name";
    private static final String TEST_MESSAGE = "Test-Message";
    /**
     * Static so the static nested listener can write it; each callback overwrites it, and some
     * tests reset it to "" before asserting.
     */
    private static String receiveMsg = "";
    private LocalParticipant subscriber;
    private SubscriberChannelImpl sub;
    private ExecutorService pool;
    private String cmd = null;
    /**
     * Future of the child-process task; cancelled in exitSubscribers.
     */
    private Future future;

    protected void setUp() throws Exception
    {
        super.setUp();

        String javaHome = System.getProperty("java.home");
        String classpath = System.getProperty("java.class.path");

        // The java executable path and the classpath are wrapped in double quotes so that
        // CommandLine.parse keeps paths with spaces as single arguments; -Xms4m -Xmx4m fix the
        // child's heap at 4 MB, and the path uses backslashes and java.exe, the Windows layout.
        this.cmd = new StringBuffer().append('"').append(javaHome).append("\\bin\\java.exe\" -Xms4m -Xmx4m").append(" -classpath \"")
                .append(classpath).append("\" com.priritia.communication.subscription.PublisherMock").toString();

        pool = Executors.newFixedThreadPool(5);

        StringBuffer command = new StringBuffer();
        command.append(this.cmd).append(' ');
        command.append("DesktopCameraPublisher");
        command.append(' ');
        command.append(TEST_MESSAGE);

        // The watchdog timeout is 3600000 ms, one hour, after which the child process is killed.
        SubscriptionCommand task = new SubscriptionCommand(command.toString(), 3600000L);
        this.future = this.pool.submit(task);

        // The one-second pause gives the child JVM time to start before the subscriber is created;
        // nothing checks that the mock is ready.
        Thread.sleep(1000);

        this.subscriber = CommunicationFactory.getSingleton().createLocalParticipant(SUBSCRIBER_NAME,
                new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));

        // Cast to the implementation because tests call receiveMessage, handleException and
        // offline on it directly.
        this.sub = (SubscriberChannelImpl) CommunicationFactory.getSingleton().createSubscriberChannel(this.subscriber);
    }

    /**
     * Kept out of setUp, so testClose runs without communication initialized or the subscriber
     * registered.
     */
    private void init()
    {
        Map configs = new HashMap();
        configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        CommunicationUtility.initialize(configs);

        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(this.subscriber);
    }

    protected void tearDown() throws Exception
    {
        super.tearDown();
        // Cancels the child process after every test, including those that already cancelled it.
        exitSubscribers();
    }

    /**
     * Expects the mock's first message, after a two-second wait, to equal TEST_MESSAGE passed on
     * its command line, then expects the reply to a synchronous message to carry "receive".
     */
    public void testStartAndStop() throws Exception
    {
        init();
        sub.addSubscriberListener(new TestSubscriberListener(SUBSCRIBER_NAME));

        ParticipantId participantsCamera = CommunicationFactory.getSingleton().createParticipantId(PUBLISHER_NAME);

        Message message = CommunicationFactory.getSingleton().createMessage();
        String publisherId = "";
        message.addAttribute("PublisherID", publisherId);
        sub.startSubscription(participantsCamera, message);

        Thread.sleep(2000);
        Assert.assertEquals(TEST_MESSAGE, receiveMsg);

        Message message_test_control_message = CommunicationFactory.getSingleton().createMessage();
        message_test_control_message.addAttribute("message", "test message from subscriber to publish");
        message_test_control_message.addAttribute("syncMsg", Boolean.TRUE.toString());
        Message response = sub.sendSyncMessage(message_test_control_message, participantsCamera);

        Assert.assertEquals("receive", response.getAttribute("message"));

        sub.stopSubscription(participantsCamera, message);

        // Waits five seconds after stopping before cancelling the child; tearDown cancels it
        // again.
        Thread.sleep(5000);
        this.exitSubscribers();

    }

    public void testAddSubscriberListener() throws Exception
    {
        init();

        sub.addSubscriberListener(new TestSubscriberListener(SUBSCRIBER_NAME));
        receiveMsg = "";

        // The assertion follows with no pause, so it passes only if the channel calls the listener
        // within handleException itself.
        sub.handleException(new Exception("testAddSubscriberListener"));
        Assert.assertEquals("testAddSubscriberListener", receiveMsg);
    }

    public void testRemoveSubscriberListener()
    {
        init();

        TestSubscriberListener listener = new TestSubscriberListener(SUBSCRIBER_NAME);

        sub.addSubscriberListener(listener);
        receiveMsg = "";
        sub.handleException(new Exception("testAddSubscriberListener"));
        Assert.assertEquals("testAddSubscriberListener", receiveMsg);

        // After removal the listener must not be called, so receiveMsg has to stay "".
        sub.removeSubscriberListener(listener);
        receiveMsg = "";
        sub.handleException(new Exception("testRemoveSubscriberListener"));
        Assert.assertEquals("", receiveMsg);

    }

    public void testClose() throws Exception
    {
        sub.close();
    }

    public void testReceiveMessage() throws Exception
    {
        init();

        sub.addSubscriberListener(new TestSubscriberListener(SUBSCRIBER_NAME));
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute("message", "testReceiveMessage");
        // Delivered directly with a null second argument; the two-second pause allows for
        // asynchronous delivery to the listener.
        sub.receiveMessage(message, null);
        Thread.sleep(2000);
        Assert.assertEquals("testReceiveMessage", receiveMsg);
    }

    public void testHandleException() throws Exception
    {
        init();

        sub.addSubscriberListener(new TestSubscriberListener(SUBSCRIBER_NAME));
        sub.handleException(new Exception("testHandleException"));
        Thread.sleep(1000);
        Assert.assertEquals("testHandleException", receiveMsg);
    }

    public void testOffline() throws Exception
    {
        init();

        sub.addSubscriberListener(new TestSubscriberListener(SUBSCRIBER_NAME));

        ParticipantId participantId = CommunicationFactory.getSingleton().createParticipantId(PUBLISHER_NAME);
        // Taking the publisher offline should trigger subscriptionClosed, which sets
        // "testOffline".
        sub.offline(participantId);
        Thread.sleep(1000);
        Assert.assertEquals("testOffline", receiveMsg);
    }

    /**
     * Runs the child JVM: call parses the command, attaches a watchdog that kills the process
     * after the timeout and the shared shutdown-hook destroyer that kills it when the test JVM
     * exits, then blocks in execute until the process ends.
     */
    private class SubscriptionCommand implements Callable
    {
        private final String command;
        private final long timeout;

        public SubscriptionCommand(String cmd, long timeOut)
        {
            this.command = cmd;
            this.timeout = timeOut;
        }

        public Object call() throws Exception
        {
            CommandLine commandLine = CommandLine.parse(this.command);
            ExecuteWatchdog watchdog = new ExecuteWatchdog(this.timeout);
            DefaultExecutor executor = new DefaultExecutor();
            executor.setWatchdog(watchdog);
            executor.setProcessDestroyer(TestSubscriberChannelImpl.this.processDestroyer);
            int exitValue = executor.execute(commandLine);
            // The result is true when isFailure does not reject the exit value, autoboxed to a
            // Boolean for the Callable.
            return !executor.isFailure(exitValue);
        }
    }

    private void exitSubscribers()
    {
        // Passing true requests interruption of the pool thread blocked in execute.
        this.future.cancel(true);
    }

    /**
     * Records every callback into the static receiveMsg: the "message" attribute's text, the
     * exception's message, or "testOffline" on closure.
     */
    static class TestSubscriberListener implements SubscriberListener
    {
        public Message currentMsg;
        private String subscriberName;

        public TestSubscriberListener(String subscriberName)
        {
            this.subscriberName = subscriberName;
        }

        public Message getMessage()
        {
            return this.currentMsg;
        }

        public synchronized void receiveMessage(Message message)
        {
            System.out.println(subscriberName + " can see,:" + message.getAttribute("message"));
            this.currentMsg = message;
            receiveMsg = message.getAttribute("message").toString();
        }

        public void handleException(Exception exception)
        {
            receiveMsg = exception.getMessage();
        }

        public void subscriptionClosed()
        {
            receiveMsg = "testOffline";
        }
    }

}
