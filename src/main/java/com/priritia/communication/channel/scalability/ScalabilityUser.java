/*
 * Drives one simulated user in a scalability run. The constructor registers console handlers that,
 * for lines addressed to this client, do one of three things: subscribe presence listeners on a
 * random sample of devices, log in through the authorization agent, or share a device with the
 * next user and then revoke that grant. authorization() lazily creates and initialises the user
 * authorization agent once per instance. Both authorization handlers call releaseAuthorization
 * afterwards, even if the work fails. generateParticipantId picks a random device from local or
 * remote nodes, and NodePresenceListener reports presence changes to ScalabilityLogger.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ScalabilityUser extends ScalabilityClient {
	/**
	 * Upper bound on how many device participant ids addPresence subscribes to, read from the
	 * JUnit resource bundle when the class loads.
	 */
	private static final int MAX_LISTENER_SIZE = ResourceUtilities
			.getResourceInt("JUnit", "SCALABILITYUSER_MAX_LISTENER_SIZE");

	/**
	 * Set once by addPresence so presence listeners are registered at most once per instance, even
	 * if the command arrives again or concurrently.
	 */
	private final AtomicBoolean addPresenced = new AtomicBoolean(false);

	/**
	 * Passes TYPE_USER to the superclass, then attaches a listener to the console; every handler
	 * except directTcpMsg ignores lines that isForMe rejects.
	 */
	protected ScalabilityUser(int loadRow, String mainId) throws IOException {
		super(TYPE_USER, loadRow, mainId);
		MethodConsoleListener listener = new MethodConsoleListener() {
			public void addPresence(String line) {
				if (!isForMe(line)) {
					return;
				}
				UserItem userItem = getUserItem();
				if (userItem == null) {
					log.warn("userItem is impty!");
					return;
				}
				log.info(userItem.getUserItemId() + "/" + userItem.getUserName() + " register presence.");
				List nodes = getNodeItems();
				if (CollectionUtil.isEmpty(nodes)) {
					log.warn("nodeItems is impty!");
					return;
				}
				// compareAndSet lets exactly one caller proceed; every later call returns without
				// subscribing again.
				if (addPresenced.compareAndSet(false, true)) {
					PresenceManager presenceManager = CommunicationFactory.getSingleton()
							.getPresenceManagerSingleton();
					Set selectedIndexSet = new HashSet();
					int count = 0;
					int size = nodes.size();
					List participantIds = new ArrayList(MAX_LISTENER_SIZE);
					// Samples distinct nodes at random and adds all devices of each until
					// MAX_LISTENER_SIZE ids are collected or every node was tried. break loop only
					// leaves the labeled block, so the outer loop re-tests the inner condition,
					// and the plain break ends sampling once that condition fails. Example: with a
					// limit of 5 and nodes of 3 devices each, 3 ids come from the first node and 2
					// from the second.
					while (true) {
						loop: {
							while (count < MAX_LISTENER_SIZE && selectedIndexSet.size() < size) {
								Integer index;
								// Redraws until it hits an index not yet tried; the size check
								// above guarantees one remains.
								do {
									index = new Integer(random.nextInt(size));
								} while (selectedIndexSet.contains(index));
								selectedIndexSet.add(index);
								NodeItem nodeitem = (NodeItem) nodes.get(index.intValue());
								if (CollectionUtil.isEmpty(nodeitem.getDeviceItems())) {
									// Nodes without devices are skipped, but their index stays in
									// the set so they are never drawn again.
									continue;
								}
								Iterator iterator = nodeitem.getDeviceItems().iterator();
								while (true) {
									while (true) {
										if (!iterator.hasNext()) {
											break loop;
										}
										DeviceItem device = (DeviceItem) iterator.next();
										ParticipantId friend = CommunicationUtility
												.generateDeviceParticipantIdForScalabilityTest(
														device.getDeviceItemId(), ScalabilityMain.USE_UDP);
										participantIds.add(friend);
										++count;
										// Stops part way through a node once the limit is reached;
										// the outer condition then fails and sampling ends.
										if (count >= MAX_LISTENER_SIZE) {
											break;
										}
									}
									break loop;
								}
							}
							break;
						}
					}
					// One NodePresenceListener covers all collected ids; the list is empty when no
					// sampled node had devices.
					presenceManager.addPresenceListener(new NodePresenceListener(), participantIds);
				}
			}

			public void authorization(String line) {
				if (isForMe(line)) {
					try {
						ScalabilityUser.this.authorization();
					} finally {
						// Runs even when authorization throws, so releaseAuthorization always
						// follows an attempt.
						releaseAuthorization();
					}
				}
			}

			public void authorizationUpdate(String line) {
				if (isForMe(line)) {
					log.info("ScalabilityClient.authorizationUpdate()");
					l1: {
						try {
							// Picks the user after this one in the user list, wrapping at the end:
							// with loadRow two past USER_LOAD_START and three users, (2 + 1) % 3
							// gives index 0. An empty list makes the modulo throw
							// ArithmeticException, and the finally still releases.
							int index = (loadRow - ScalabilityMain.USER_LOAD_START + 1) % getUserItems().size();
							UserItem nextUser = (UserItem) getUserItems().get(index);
							ScalabilityUser.this.authorization();
							log.info("*** " + getUserItem().getUserName() + " share device to "
									+ nextUser.getUserName());
							// Shares only the first device from the list; with no devices nothing
							// is shared, and the grant step below is skipped because insertDevice
							// stays null.
							List deviceList = getDevicesFromAuthorization(1);
							DeviceItem insertDevice = null;
							if (!CollectionUtil.isEmptyList(deviceList)) {
								insertDevice = (DeviceItem) deviceList.get(0);
								shareDevice(insertDevice, nextUser.getUserItemId());
								log.info(" add grant ----------> " + " " + index + " " + " , next user item id : "
										+ nextUser.getUserItemId());
								// Pauses one second between adding the grant and reading the
								// grants back.
								WorkDistributor.sleep(1000L);
							}
							if (insertDevice != null) {
								List newClientGrantItemList = getClientGrantItemFromAuthorization(1);
								if (!CollectionUtil.isEmptyList(newClientGrantItemList)) {
									Iterator it = newClientGrantItemList.iterator();
									ClientGrantItem cgi;
									// Scans for the grant whose user and device ids match the
									// shared device; if none matches, break l1 leaves without
									// removing anything and the finally still runs.
									do {
										if (!it.hasNext()) {
											break l1;
										}
										cgi = (ClientGrantItem) it.next();
									} while (cgi.getUserItemId()
											.longValue() != nextUser.getUserItemId().longValue() || cgi.getDeviceItemId()
													.longValue() != insertDevice.getDeviceItemId().longValue());
									log.info(" remove grant ----------> " + " " + index + " "
											+ " , next user item id : " + nextUser.getUserItemId());
									try {
										// A failure while removing the grant is logged and does
										// not stop the handler.
										removeGrant(cgi, 1);
									} catch (Exception e) {
										log.error("", e);
									}
								}
							}
						} finally {
							releaseAuthorization();
						}
					}
				}
			}

			// Has no isForMe check, so every client on this console sends a message, after a delay
			// that ScalabilityMain.calcDelay derives from a random value in 0..999.
			public void directTcpMsg(String line) {
				long delay = ScalabilityMain.calcDelay(random.nextInt(1000));
				WorkDistributor.sleep(delay);
				doMessage();
			}
		};
		console.addListener(listener);
	}

	/**
	 * Synchronized so concurrent handlers create the agent only once. agent is assigned before
	 * init, so after a failed init later calls skip initialisation; with no user item, agent stays
	 * null and nothing is attempted.
	 */
	public synchronized void authorization() {
		if (agent == null) {
			if (getUserItem() == null) {
				log.error("user item is empty!");
				return;
			}
			agent = CommunicationFactory.getSingleton()
					.getUserAuthorizationAgentSingleton();
			try {
				AuthorizationRequest request = new AuthorizationRequest();
				request.setUserName(getUserItem().getUserName());
				request.setPassword(getUserItem().getPassword());
				agent.init(request);
			} catch (Exception e) {
				log.error("user:" + getUserItem().getUserName(), e);
			}
		}
	}

	public UserItem getUserItem() {
		return userItem;
	}

	/**
	 * Draws distinct random nodes from the remote or local list until one has devices, then
	 * returns an id for a random device in it, built with isRemote. Returns null when the list is
	 * empty or no node has devices.
	 */
	protected ParticipantId generateParticipantId(boolean isRemote) {
		ParticipantId participantId = null;
		List nodes = null;
		if (isRemote) {
			nodes = getRemoteNodeItems();
		} else {
			nodes = getNodeItems();
		}
		if (CollectionUtil.isEmpty(nodes)) {
			return null;
		}
		Set selectedSet = new HashSet();
		int size = nodes.size();
		while ((participantId == null) && (selectedSet.size() < size)) {
			Integer index;
			do {
				index = new Integer(random.nextInt(size));
			} while (selectedSet.contains(index));
			selectedSet.add(index);
			NodeItem nodeItem = (NodeItem) nodes.get(index.intValue());
			if (CollectionUtil.isEmpty(nodeItem.getDeviceItems())) {
				continue;
			}
			int i = random.nextInt(nodeItem.getDeviceItems().size());
			DeviceItem deviceItem = (DeviceItem) nodeItem.getDeviceItems().get(i);
			participantId = CommunicationUtility.generateDeviceParticipantIdForScalabilityTest(
					deviceItem.getDeviceItemId(), isRemote);
		}

		return participantId;
	}

	/**
	 * Logs each presence change and records it in ScalabilityLogger under ONLINE-LISTENER or
	 * OFFLINE-LISTENER.
	 */
	private class NodePresenceListener implements PresenceListener {
		public void offline(ParticipantId participantId) {
			log.info(participantId + " is OFF-Line");
			ScalabilityLogger.log("OFFLINE-LISTENER", true);
		}

		public void online(ParticipantId participantId) {
			log.info(participantId + " is  ON-Line");
			ScalabilityLogger.log("ONLINE-LISTENER", true);
		}
	}

	/**
	 * Resolves the class by name once and caches it in scalabilityUserClass; that field has no
	 * initializer, so the value assigned here during static initialisation is kept.
	 */
	private static transient Logger log = LoggerFactory
			.getLogger((ScalabilityUser.scalabilityUserClass == null)
					? (scalabilityUserClass = classForName(
							"com.priritia.communication.channel.scalability.ScalabilityUser"))
					: ScalabilityUser.scalabilityUserClass);

	static Class scalabilityUserClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError carrying the original exception as its
	 * cause.
	 */
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The unchecked cast to T is erased, so any Throwable escapes without a throws clause. The
	 * method never returns normally; the RuntimeException return type only lets callers write
	 * throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
