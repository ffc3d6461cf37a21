/*
 * Supplies the JMSProvider objects, and only the topic path gives real results. getTopicConnection
 * creates a new MultiCastTopicConnection, getTopicSession asks a given connection for a session,
 * and getDefaultTopic builds a NamedTopic called "DefaultTopic". No method reads the Context
 * argument. getInitialContext, getTopicByName and every queue method return null, so callers must
 * check for null before using those results.
 */
package lorlelin.communication.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.resilientefforts.jms.JMSProvider;

//---------------------------------------------------------------------
// This class provides abstractions needed to work with JMS; only the
// topic operations are supported, the queue operations return null
//
//---------------------------------------------------------------------
public class DefaultJMSProvider implements JMSProvider {

    public Context getInitialContext() throws NamingException {
        return null;
    }

    public QueueConnection getQueueConnection(Context initialContext) throws NamingException, JMSException {
        return null;
    }

    public QueueSession getQueueSession(QueueConnection queueConnection) throws NamingException, JMSException {
        return null;
    }

    public Queue getDefaultQueue(Context initialContext) throws NamingException, JMSException {
        return null;
    }

    public Queue getQueueByName(String queueName, Context initialContext) throws NamingException, JMSException {
        return null;
    }

    public TopicConnection getTopicConnection(Context initialContext) throws NamingException, JMSException {
        // Each call builds a separate connection, since nothing is cached or shared between calls.
        return new MultiCastTopicConnection();
    }

    public TopicSession getTopicSession(TopicConnection topicConnection) throws NamingException, JMSException {
        // Under the JMS TopicConnection contract, true asks for a transacted session, and the
        // acknowledge mode 0 then has no effect.
        return topicConnection.createTopicSession(true, 0);
    }

    public Topic getDefaultTopic(Context initialContext) throws NamingException, JMSException {
        // A new NamedTopic is built on every call, and NamedTopic defines no equals, so two
        // default topics are two distinct objects.
        NamedTopic defaultTopic = new NamedTopic();
        defaultTopic.setTopicName("DefaultTopic");
        return defaultTopic;
    }

    public Topic getTopicByName(String topicName, Context initialContext) throws NamingException, JMSException {
        // The name is never looked up, so callers that need a topic must use getDefaultTopic.
        return null;
    }
}
