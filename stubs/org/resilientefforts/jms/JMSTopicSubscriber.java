/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.jms;

import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import org.resilientefforts.exceptions.WrappedException;

/**
 * Subscribes to the default topic of the configured JMSProvider.
 */
public class JMSTopicSubscriber {

	private TopicSubscriber subscriber;

	public JMSTopicSubscriber() throws WrappedException {
		try {
			JMSProvider provider = JMSTopicPublisher.provider();
			Context context = provider.getInitialContext();
			TopicConnection topicConnection = provider.getTopicConnection(context);
			TopicSession topicSession = provider.getTopicSession(topicConnection);
			subscriber = topicSession.createSubscriber(provider.getDefaultTopic(context));
			topicConnection.start();
		} catch (Exception e) {
			throw new WrappedException("JMSTopicSubscriber.ErrorCreatingSubscriber", e);
		}
	}

	public TopicSubscriber getSubscriber() {
		return subscriber;
	}
}
