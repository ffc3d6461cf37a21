package lorlelin.webTop.server.message;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Runs MessageManager's daily delivery loop for as long as the web application runs (web.xml
 * names this listener).
 */
public class MessageDeliveryListener implements ServletContextListener {
	public void contextInitialized(ServletContextEvent event) {
		MessageManager.startMessageDelivery();
	}

	public void contextDestroyed(ServletContextEvent event) {
		MessageManager.stopMessageDelivery();
	}
}
