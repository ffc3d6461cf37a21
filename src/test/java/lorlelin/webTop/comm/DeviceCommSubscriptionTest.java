package lorlelin.webTop.comm;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A subscription on its own, with an owner that accepts everything: no connection or other node
 * is needed.
 */
public class DeviceCommSubscriptionTest {

	@Test
	public void unsubscribingOneDeviceKeepsAnotherWithTheSameInternalID() {
		SubscriptionHandler owner = (SubscriptionHandler) Proxy.newProxyInstance(SubscriptionHandler.class.getClassLoader(),
				new Class[] { SubscriptionHandler.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getReturnType() == long.class) return Long.valueOf(0);
						if (method.getReturnType() == int.class) return Integer.valueOf(0);
						if (method.getReturnType() == boolean.class) return Boolean.TRUE;
						return null;
					}
				});
		DeviceCommSubscription subscription = new DeviceCommSubscription(null, owner);
		subscription.addSubscriberToStart(1001, 7);
		subscription.addSubscriberToStart(1002, 7);

		subscription.removeSubscriber(1001, 7);

		assertTrue(subscription.isSubscriberExist(1002));
	}
}
