/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * What a JMS implementation hands the publisher and subscriber. The one in use is named in
 * META-INF/services/org.resilientefforts.jms.JMSProvider.
 */
public interface JMSProvider {

	Context getInitialContext() throws NamingException;

	QueueConnection getQueueConnection(Context initialContext) throws NamingException, JMSException;

	QueueSession getQueueSession(QueueConnection queueConnection) throws NamingException, JMSException;

	Queue getDefaultQueue(Context initialContext) throws NamingException, JMSException;

	Queue getQueueByName(String queueName, Context initialContext) throws NamingException, JMSException;

	TopicConnection getTopicConnection(Context initialContext) throws NamingException, JMSException;

	TopicSession getTopicSession(TopicConnection topicConnection) throws NamingException, JMSException;

	Topic getDefaultTopic(Context initialContext) throws NamingException, JMSException;

	Topic getTopicByName(String topicName, Context initialContext) throws NamingException, JMSException;
}
