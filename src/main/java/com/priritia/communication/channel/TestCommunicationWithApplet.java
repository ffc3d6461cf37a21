/*
 * Tests starting the communication layer from inside an applet, using three buttons. init adds the
 * buttons and routes their clicks to actionPerformed. actionPerformed compares the event's action
 * command, which by default is the button label, against each label ignoring case to pick the
 * action.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationInitializer;
import com.priritia.util.exception.PririTiaTimeoutException;

import java.applet.Applet;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

public class TestCommunicationWithApplet extends Applet implements
		ActionListener {
	Button buttonInitComm = new Button("Initialze Communication");

	Button buttonRegisterPart = new Button("Register Participant");

	Button buttonStopTest = new Button("Stop Test");

	boolean stopTest;

	public void init() {
		add(buttonInitComm);
		add(buttonRegisterPart);
		add(buttonStopTest);

		buttonInitComm.addActionListener(this);
		buttonRegisterPart.addActionListener(this);
		buttonStopTest.addActionListener(this);
	}

	public void actionPerformed(ActionEvent event) {

		if (event.getActionCommand().equalsIgnoreCase("Initialze Communication")) {
			initializeCommunication();
		}
		if (event.getActionCommand().equalsIgnoreCase("Register Participant")) {
			registerParticipant();
		}
		if (event.getActionCommand().equalsIgnoreCase("Stop Test")) {
			// Ends the whole JVM with status 1, not just the applet.
			System.exit(1);
		}
	}

	private void initializeCommunication() {
		System.out.println("Initialize Communication  begins");
		Map properties = new HashMap();
		// Gives the test routing agent its own id file name before startup.
		properties.put("routingAgentIdFileName", "AppletTestingRoutingAgentID.txt");     
		try {

			// start a test routing agent
			CommunicationInitializer.startForUnitTest(properties, 1000);

			// Waits up to 3 seconds for a connection. A timeout, any other exception and any
			// remaining Throwable are caught in that order, each printing a distinct numbered
			// message, so the applet keeps running after a failed start.
			CommunicationInitializer.waitForConnection(3 * 1000);
		} catch (PririTiaTimeoutException e) {
			System.out
					.println("++++ Communication Initialization error 1 ****"
							+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			System.out
					.println("++++ Communication Initialization error 2 ****"
							+ e.getMessage());
			e.printStackTrace();
		} catch (Throwable e) {
			System.out
					.println("++++ Communication Initialization error 3 ****"
							+ e.getMessage());
			e.printStackTrace();
		}
		System.out.println("Initialize Communication ends");
	}

	private void registerParticipant() {
		System.out.println("RegisterParticipant  begins");

		System.out.println("RegisterParticipant ends");
	}

}
