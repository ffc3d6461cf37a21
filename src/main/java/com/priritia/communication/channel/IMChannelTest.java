/*
 * Runs an interactive chat client. main starts the communication layer with a fixed config, then
 * repeatedly asks for a user name and a friend name, registers the user, opens a channel to the
 * friend and stores it in the shared channels map. Every typed line is broadcast by send to all
 * stored channels until '+' is entered to add another friend. A single instance receives messages,
 * presence changes and connection-status changes. offline drops and closes the friend's channel,
 * and notifyCommunicationStatus re-registers the user when the status returns to 1. The static
 * user and friend hold the pair entered last, and the callbacks use that pair.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.console.Console;
import com.priritia.util.console.KeyConsole;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

public class IMChannelTest implements MessageListener, PresenceListener,
		CommunicationStatusListener {
	/**
	 * Set by the 'x' console command; both input loops test it.
	 */
	private static AtomicBoolean shutdown = new AtomicBoolean(false);
	private static Map config = new HashMap();
	/**
	 * Maps a friend's ParticipantId to its Channel; main fills it, send reads it and offline
	 * shrinks it. The concurrent map lets offline remove entries while send iterates, without a
	 * ConcurrentModificationException.
	 */
	private static ConcurrentMap channels;
	/**
	 * Overwritten on each outer-loop pass; notifyCommunicationStatus re-registers whichever user
	 * was entered last.
	 */
	private static LocalParticipant user = null;
	private static ParticipantId friend = null;
	static {
		config.put("RoutingAgentId", CommunicationUtility
				.createRoutingAgentId());
		// A FORCE_AUTHENTICATION flag set to false is added next to the routing agent id.
		config.put("FORCE_AUTHENTICATION",
				Boolean.FALSE);
		channels = new ConcurrentHashMap();
	}

	public static void main(String[] arg) throws Exception {
		// 注册监听
		IMChannelTest listener = new IMChannelTest();
		// The same instance later also serves as the message and presence listener for every
		// friend.
		CommunicationInitializer.addConnectionStatusChangeListener(listener);

		CommunicationInitializer.start(config);
		try {
			CommunicationInitializer.waitForConnection(10000);
		} catch (PririTiaTimeoutException ex) {
			Assert.fail(ex.toString());

		}
		ChannelManager cm = CommunicationFactory.getSingleton()
				.getChannelManagerSingleton();
		Console console = new KeyConsole();
		// The method named x runs when 'x' is entered: it sets shutdown, waits one second and ends
		// the process with status 0.
		console.addListener(new MethodConsoleListener() {
			public void x(String line) {
				shutdown.set(true);
				System.out.print("----- Bye -----");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});

		while (!shutdown.get()) {
			System.out
					.print("== Enter your name: (enter 'x' to end ) ");

			String userName = console.readLine();
			user = CommunicationFactory.getSingleton().createLocalParticipant(
					userName, new Authentication());
			CommunicationFactory.getSingleton().getParticipantManagerSingleton()
					.registerParticipant(user);

			System.out
					.print("== Enter your friend's name: ");
			String friendName = console.readLine();
			friend = CommunicationFactory.getSingleton().createParticipantId(
					friendName);
			Channel channel = CommunicationFactory.getSingleton()
					.createChannel(user, friend);
			// An earlier channel stored under an equal friend id is replaced.
			channels.put(friend, channel);
			cm.addMessageListener(friend, listener);

			PresenceManager pm = CommunicationFactory.getSingleton()
					.getPresenceManagerSingleton();
			// Presence is printed as the int that isPresent returns.
			int ispresent = pm.isPresent(friend);
			pm.addPresenceListener(listener, friend);
			System.out
					.println(friend.getName() + " is online? " + ispresent);
			while (!shutdown.get()) {
				System.out
						.print("== Enter your message: (enter '+' to add another friend) ");
				String msg = console.readLine();

				// A null line is skipped and the prompt is shown again.
				if (msg == null) {
					continue;
				}
				// '+' leaves the inner loop, so the outer loop asks for a new user and friend
				// while keeping the existing channels.
				if ("+".equals(msg)) {
					break;
				}

				Message message = CommunicationFactory.getSingleton()
						.createMessage();
				message.addAttribute("message", msg);
				send(message);
			}
		}
		// Once shutdown ends the loops, each remaining channel is closed and removed through the
		// iterator.
		Iterator iterator = channels.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Channel channel = (Channel) entry.getValue();
			channel.closeChannel();
			iterator.remove();
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 */
	public static void send(Message message) {
		// Broadcast: the same Message object goes to every channel still in the map. For example,
		// after adding two friends a line is sent twice, once per channel; a friend that went
		// offline is skipped because offline removed its channel.
		Iterator iterator = channels.values().iterator();
		while (iterator.hasNext()) {
			Channel channel = (Channel) iterator.next();
			channel.sendMessage(message);
		}
	}

	/**
	 * synchronized keeps concurrent calls on the shared listener from interleaving their handling
	 * and output.
	 */
	public synchronized void receiveMessage(Message message,
			Channel assocChannel) {
		// An ECHO message is answered on the same channel with a new message carrying ECHO=true;
		// other messages have their "message" text printed.
		if (message.getBooleanAttribute("ECHO")) {
			Message newmsg = CommunicationFactory.getSingleton()
					.createMessage();
			newmsg.addAttribute("ECHO", true);
			assocChannel.sendMessage(newmsg);
		} else {
			System.out.println();
			System.out.println("Received: " + message.getAttribute("message"));
		}

		try {
			ParticipantManager pm = CommunicationFactory.getSingleton()
					.getParticipantManagerSingleton();
			// Uses the static friend, which is the one entered last and not necessarily the sender
			// of this message; any failure in the lookup is printed and swallowed.
			RoutingAgentId rid = pm.getRoutingAgentId(friend);
			Collection ips = CommunicationUtility.getRemoteIps(rid);
			System.out.println("remote ip address:"
					+ CollectionUtil.toDescription(ips));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void handleException(Exception exception) {
	}

	public void online(ParticipantId participantId) {
		System.out.println();
		System.out.println("========================");
		System.out.println("participant '" + participantId.getName()
				+ "' is Online!");
		System.out.println("========================");
	}

	public void offline(ParticipantId participantId) {
		System.out.println();
		System.out.println("========================");
		System.out.println("participant '" + participantId.getName()
				+ "' is OFFLINE!");
		System.out.println("========================");

		// Removing the entry first stops send from using the channel; null means no channel was
		// stored for that participant.
		Channel removedChannel = (Channel) channels.remove(participantId);
		if (removedChannel != null) {
			removedChannel.closeChannel();
		}
	}

	/**
	 * -1 means no status has been seen yet, so the first notification only records it.
	 */
	private int lastStatus = -1;

	public void notifyCommunicationStatus(int status) {
		System.out.println("status=" + status + ", lastStatus=" + lastStatus);
		// Worked trace: for statuses 1, 0, 1, lastStatus is -1, 1 and 0 at each check, so only the
		// third call re-registers; a repeated 1 after 1 does nothing.
		if (status == 1
				&& lastStatus != -1 && lastStatus != status) {
			System.out.println("re-register " + user);
			// 重新注册用户
			CommunicationFactory.getSingleton().getParticipantManagerSingleton()
					.registerParticipant(user);
			PresenceManager pm = CommunicationFactory.getSingleton()
					.getPresenceManagerSingleton();
			int ispresent = pm.isPresent(friend);
			System.out.println(friend + "'s present is " + ispresent);
			// Presence listening is set up again for the last friend after the re-registration.
			pm.addPresenceListener(this, friend);
		}
		lastStatus = status;
	}
}
