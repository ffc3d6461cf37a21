/*
 * Replacement for the outside utility library org.resilientefforts (no registry serves it):
 * written from its callers in this project, with only the members they use.
 */
package org.resilientefforts.jms;

import java.util.Iterator;
import java.util.ServiceLoader;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;

import org.resilientefforts.exceptions.WrappedException;

/**
 * Publishes text messages on the default topic of the configured JMSProvider.
 */
public class JMSTopicPublisher {

	private TopicConnection topicConnection;
	private TopicSession topicSession;
	private TopicPublisher publisher;

	public JMSTopicPublisher() throws WrappedException {
		try {
			JMSProvider provider = provider();
			Context context = provider.getInitialContext();
			topicConnection = provider.getTopicConnection(context);
			topicSession = provider.getTopicSession(topicConnection);
			publisher = topicSession.createPublisher(provider.getDefaultTopic(context));
			topicConnection.start();
		} catch (Exception e) {
			throw new WrappedException("JMSTopicPublisher.ErrorCreatingPublisher", e);
		}
	}

	static JMSProvider provider() {
		Iterator providers = ServiceLoader.load(JMSProvider.class).iterator();
		if (!providers.hasNext())
			throw new IllegalStateException("no " + JMSProvider.class.getName() + " is configured");
		return (JMSProvider) providers.next();
	}

	public void publishTextMessage(String text) throws JMSException {
		publisher.publish(topicSession.createTextMessage(text));
	}

	public void destroyTopicConnection() {
		try {
			topicConnection.close();
		} catch (JMSException e) {
			// already closed or broken; nothing is left to release
		}
	}
}
