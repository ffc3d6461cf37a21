package lorlelin.communication.jms;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

//---------------------------------------------------------------------
// A session on a multicast topic connection: text messages only.
// Publishers send the text of a TextMessage to the group; subscribers
// receive through the connection. Other message kinds, queues and
// durable subscriptions are not supported and return null.
//---------------------------------------------------------------------
public class MultiCastTopicSession implements TopicSession {

    private MultiCastTopicConnection topicConnection;
    private boolean transacted;
    private int acknowledgeMode;
    private MessageListener messageListener;

    public MultiCastTopicSession(MultiCastTopicConnection topicConnection, boolean transacted, int acknowledgeMode) {
        this.topicConnection = topicConnection;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    public MultiCastTopicConnection getTopicConnection() {
        return topicConnection;
    }

    /**
     * A TextMessage that carries only its text; the header and property methods do nothing and
     * return null, 0 or false.
     */
    static TextMessage textMessage(String text) {
        final String[] body = { text };
        return (TextMessage) Proxy.newProxyInstance(MultiCastTopicSession.class.getClassLoader(), new Class[] { TextMessage.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getText") || name.equals("toString"))
                        return body[0];
                    if (name.equals("setText"))
                        body[0] = (String) args[0];
                    else if (name.equals("hashCode"))
                        return new Integer(System.identityHashCode(proxy));
                    else if (name.equals("equals"))
                        return Boolean.valueOf(proxy == args[0]);
                    Class type = method.getReturnType();
                    if (type == boolean.class)
                        return Boolean.FALSE;
                    if (type.isPrimitive() && type != void.class)
                        return type == int.class ? (Object) new Integer(0) : type == long.class ? (Object) new Long(0)
                            : type == byte.class ? (Object) new Byte((byte) 0) : type == short.class ? (Object) new Short((short) 0)
                            : type == float.class ? (Object) new Float(0) : type == char.class ? (Object) new Character((char) 0)
                            : (Object) new Double(0);
                    return null;
                }
            });
    }

    public TextMessage createTextMessage() throws JMSException {
        return textMessage(null);
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        return textMessage(text);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return new SessionTopicSubscriber(this, topic);
    }

    public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal) throws JMSException {
        return new SessionTopicSubscriber(this, topic);
    }

    /**
     * The publisher sends the text of each TextMessage to the group; other messages are dropped.
     */
    public TopicPublisher createPublisher(final Topic topic) throws JMSException {
        return (TopicPublisher) Proxy.newProxyInstance(MultiCastTopicSession.class.getClassLoader(), new Class[] { TopicPublisher.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (name.equals("publish") || name.equals("send")) {
                        for (int i = 0; args != null && i < args.length; i++) {
                            if (args[i] instanceof TextMessage)
                                topicConnection.publish(((TextMessage) args[i]).getText());
                        }
                        return null;
                    }
                    if (name.equals("getTopic") || name.equals("getDestination"))
                        return topic;
                    if (name.equals("hashCode"))
                        return new Integer(System.identityHashCode(proxy));
                    if (name.equals("equals"))
                        return Boolean.valueOf(proxy == args[0]);
                    Class type = method.getReturnType();
                    if (type == boolean.class)
                        return Boolean.FALSE;
                    if (type == int.class)
                        return new Integer(0);
                    if (type == long.class)
                        return new Long(0);
                    return null;
                }
            });
    }

    public Topic createTopic(String topicName) throws JMSException {
        NamedTopic topic = new NamedTopic();
        topic.setTopicName(topicName);
        return topic;
    }

    public boolean getTransacted() throws JMSException {
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        return acknowledgeMode;
    }

    public MessageListener getMessageListener() throws JMSException {
        return messageListener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        this.messageListener = listener;
    }

    public void commit() throws JMSException {
    }

    public void rollback() throws JMSException {
    }

    public void close() throws JMSException {
    }

    public void recover() throws JMSException {
    }

    public void run() {
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return null;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException {
        return null;
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return null;
    }

    public void unsubscribe(String name) throws JMSException {
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return null;
    }

    public MapMessage createMapMessage() throws JMSException {
        return null;
    }

    public Message createMessage() throws JMSException {
        return null;
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return null;
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return null;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return null;
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        return null;
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return null;
    }

    public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException {
        return null;
    }

    public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) throws JMSException {
        return null;
    }

    public Queue createQueue(String queueName) throws JMSException {
        return null;
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return null;
    }

    public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException {
        return null;
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return null;
    }
}
