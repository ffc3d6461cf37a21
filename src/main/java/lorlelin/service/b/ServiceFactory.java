/*
 * Creates ServiceCall instances, either empty or filled with a caller ID, a service ID and an
 * input message. example1 shows how to build an input message with one int parameter and call the
 * service for a single receiver.
 */
package lorlelin.service.b;

import lorlelin.service.internal.InternalMessage;

/**
 * ServiceFactory: the factory to generate call requests
 */
public class ServiceFactory {

	public static Service createService() {
		return new lorlelin.service.internal.ServiceCall();
	}

	public static Service createService(long callerID, long serviceID,
			Message input) {
		lorlelin.service.internal.ServiceCall service = new lorlelin.service.internal.ServiceCall();
		// The input must be an InternalMessage, such as one from MessageFactory, or this cast
		// throws ClassCastException.
		service.setServiceInfo(callerID, serviceID, (InternalMessage) input);
		return service;
	}

	public void example1() {
		Message myInput = MessageFactory.createInputMessage(42);
		myInput.addParameterInt(52);

		Service myService = ServiceFactory.createService(101, 22, myInput);
		try {
			myService.call(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
