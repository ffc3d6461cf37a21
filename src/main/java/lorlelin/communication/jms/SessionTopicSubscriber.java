/*
 * Adapts a MultiCastTopicSession to the JMS TopicSubscriber interface so that receive() reads the
 * next message through the session's topic connection. The topic given to the constructor is
 * stored, but no method reads it, and getTopic returns null. The listener, selector, timed receive
 * and non-blocking receive return null or do nothing, so the blocking receive() is the only way to
 * get messages.
 */
package lorlelin.communication.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

//---------------------------------------------------------------------
// This class provides access to an object which receives messages from
// a topic
//
//---------------------------------------------------------------------
public class SessionTopicSubscriber implements TopicSubscriber {

    private MultiCastTopicSession session;
    private Topic topic;

    public SessionTopicSubscriber(MultiCastTopicSession session, Topic topic) {
        this.session = session;
        this.topic = topic;
    }

    public MultiCastTopicSession getSession() {
        return session;
    }

    public void setSession(MultiCastTopicSession session) {
        this.session = session;
    }

    /**
     * Always false, so no no-local filtering is reported or applied.
     */
    public boolean getNoLocal() throws JMSException {
        return false;
    }

    public Topic getTopic() throws JMSException {
        return null;
    }

    public void close() throws JMSException {
    }

    public MessageListener getMessageListener() throws JMSException {
        return null;
    }

    public String getMessageSelector() throws JMSException {
        return null;
    }

    public Message receive() throws JMSException {
        // The message comes from the session's connection and not from the stored topic, so the
        // topic given at construction plays no part in which message is returned.
        return session.getTopicConnection().receive();
    }

    public Message receive(long arg0) throws JMSException {
        return null;
    }

    public Message receiveNoWait() throws JMSException {
        return null;
    }

    public void setMessageListener(MessageListener arg0) throws JMSException {
    }
}
