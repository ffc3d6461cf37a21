package lorlelin.communication.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

//---------------------------------------------------------------------
// A topic connection over the multicast group of MultiCastAgent: every
// published text goes to the group, and receive() reads the next one.
// Connection consumers and meta data are not supported and return null.
//---------------------------------------------------------------------
public class MultiCastTopicConnection implements TopicConnection {

    private MultiCastAgent agent = new MultiCastAgent();
    private String clientID;
    private ExceptionListener exceptionListener;

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return new MultiCastTopicSession(this, transacted, acknowledgeMode);
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        return createTopicSession(transacted, acknowledgeMode);
    }

    /**
     * Sends the text to the multicast group.
     */
    public void publish(String text) {
        agent.send(text);
    }

    /**
     * Blocks until the next text arrives from the group; null when the receive fails.
     */
    public Message receive() throws JMSException {
        String text = agent.receive();
        return text == null ? null : MultiCastTopicSession.textMessage(text);
    }

    public String getClientID() throws JMSException {
        return clientID;
    }

    public void setClientID(String clientID) throws JMSException {
        this.clientID = clientID;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return null;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        this.exceptionListener = listener;
    }

    public void start() throws JMSException {
    }

    public void stop() throws JMSException {
    }

    public void close() throws JMSException {
    }

    public ConnectionConsumer createConnectionConsumer(Destination destination, String selector, ServerSessionPool pool, int maxMessages) throws JMSException {
        return null;
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String selector, ServerSessionPool pool, int maxMessages) throws JMSException {
        return null;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String selector, ServerSessionPool pool, int maxMessages) throws JMSException {
        return null;
    }
}
