package lorlelin.communication.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

//---------------------------------------------------------------------
// This class defines a destination to which one or more components may
// subscribe or send Messages and from which they might receive Messages
//
//---------------------------------------------------------------------
public class NamedTopic implements Topic {

    /**
     * Null until setTopicName is called.
     */
    private String topicName;

    /**
     * Declares JMSException only to match Topic and never throws it.
     */
    public String getTopicName() throws JMSException {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
