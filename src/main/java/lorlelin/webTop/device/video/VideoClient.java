/*
 * Opens a window that subscribes to one remote video device, shows the frames it pushes, and lets
 * the viewer pause, resume, save a snapshot to disk or forward settings changes. A caller builds a
 * VideoClient, which joins a static list of open windows, then calls initialize(). That registers
 * a local participant and a subscriber channel, builds the buttons, asks the publisher whether its
 * video source exists and then requests streaming. Frames then arrive through receiveMessage. Each
 * request is a message carrying a request id and the root user's item id, addressed to the
 * device's participant id. Authorization changes recheck the view permission, and close() unwinds
 * everything and drops the window from the list.
 */
package lorlelin.webTop.device.video;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.subscription.SubscriberChannel;
import com.priritia.communication.subscription.SubscriberListener;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleToggleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;

/**
 * Listens to its own buttons, window, video component and subscriber channel, and to authorization
 * changes, so most control passes through callbacks on this one object.
 */
public class VideoClient extends SVRigidMinimumJFrame implements
		AuthorizationChangeNotifyListener, SubscriberListener, ActionListener,
		WindowListener, lorlelin.ui.support.ResizeListener, VideoInputListener {
	private static Logger log = LoggerFactory.getLogger(VideoClient.class);
	/**
	 * Holds the snapshot, start and stop buttons in a grid bag row at the top of the frame; it is
	 * validated before every repack.
	 */
	JPanel topPanel = new JPanel();

	/**
	 * Created only in initializeUI(), so methods that touch it, close() included, rely on
	 * initialize() having reached the UI step.
	 */
	SVStyleButton requestSnapshotButton;

	/**
	 * Two toggles kept mutually exclusive by setStartStopButtonState(), which selects exactly one
	 * of them from isStarted.
	 */
	SVStyleToggleButton buttonStart, buttonStop;

	// Device Transder
	private DeviceTransfer deviceTransfer;

	/**
	 * Draws the incoming frames and raises menu and resize callbacks; close() releases it and sets
	 * it to null.
	 */
	private VideoComponent videoComponent = new VideoComponent();

	/**
	 * Starts true because initialize() begins streaming at once, so Start is shown selected on the
	 * first display.
	 */
	private boolean isStarted = true;

	/**
	 * Reset to the current time on a successful start and to -1 on stop.
	 */
	private long startTime = System.currentTimeMillis();

	private int AUTO_STOP_TIMEOUT = 1200000;// 20 minutes

	/**
	 * Shared by every window: each instance is added in its constructor and removed in close(),
	 * which lets showIfAlreadyOpened and closeAllActiveClients reach them all.
	 */
	private static Vector clients = new Vector(10); // All clients

	/**
	 * True once a subscription has started; notifyIsConnected clears it on a disconnect and sets
	 * it again on reconnect.
	 */
	private boolean isDataStatusCurrent = false;

	// Subscription Releated vaiables
	private SubscriberChannel subscriptionChannel;
	/**
	 * Compared by reference in showIfAlreadyOpened, so only the very same ClientDeviceItem object
	 * counts as the same device.
	 */
	private ClientDeviceItem publisherVideoDeviceId;
	/**
	 * Destination of every request this window sends; initialize() derives it from the device
	 * item.
	 */
	private ParticipantId publisherVideoDeviceParticipantId;

	/**
	 * Set by startSubscription() and stopSubscription(). Each sets them as an opposite pair, so
	 * after any start or stop exactly one is true; both are false before the first start.
	 */
	private boolean subscriptionStarted = false;
	private boolean subscriptionStopped = false;

	private String subScriberName = null;

	/**
	 * Registered in initializeCommunication() and unregistered in cleanCommunication().
	 */
	private LocalParticipant subscriber = null;

	/*
	 * If a window is already open for this device, bring it to the front and
	 * return true, else return false
	 */

	public static boolean showIfAlreadyOpened(ClientDeviceItem videoDeviceItem) {
		// see if this window is already showing
		Iterator itr = clients.iterator();
		// Scans every open window and stops at the first whose device item is the same object as
		// the argument.
		while (itr.hasNext()) {
			VideoClient vc = (VideoClient) itr.next();
			if (vc.publisherVideoDeviceId == videoDeviceItem) {
				// Raises the existing window so the caller does not open a second one for the same
				// device.
				vc.toFront();
				return true;
			}
		}

		// No window holds this device item, so the caller may build a new client.
		return false;
	}

	/**
	 * Replaces the address that initialize() derives, so later requests go to the new participant.
	 */
	public void setPublisherVideoDeviceParticipantId(
			ParticipantId publisherVideoDeviceParticipantId) {
		this.publisherVideoDeviceParticipantId = publisherVideoDeviceParticipantId;
	}

	public void setSubscriberName(String subScriberName) {
		this.subScriberName = subScriberName;
	}

	/**
	 * 
	 * This method will be invoked when publisher sends messages back to all
	 * subscribers
	 * 
	 * @param objMessage
	 */
	public void receiveMessage(Message objMessage) {
		// Called by the subscriber channel for each pushed message; the frame travels as a byte
		// array under the "Video" attribute.
		log.debug("Message received from Publisher");
		byte[] videoSnapshotFromPublisher = null;
		videoSnapshotFromPublisher = (byte[]) objMessage
				.getAttribute("Video");
		// A message without frame data is logged and dropped, and the picture already shown stays
		// on screen.
		if (videoSnapshotFromPublisher == null) {
			log
					.info("Error:: No Video data received from Publisher");
			return;
		}

		// Hands the raw bytes to the video component, which is responsible for displaying them.
		videoComponent.processVideoDataUpdate(videoSnapshotFromPublisher);
	}

	/**
	 * 
	 * This method will be invoked when publisher throws Exception
	 * 
	 * @param exception
	 */
	public void handleException(Exception exception) {

		// Whatever the exception, the user sees the camera-open error; the window is then hidden
		// and fully torn down through close().
		log.info("Error from Publisher "
				+ exception.getMessage());
		SVOptionPane
				.showMessageDialog(
						this,
						UIStrings.STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_BODY,
						UIStrings.STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_TITLE,
						JOptionPane.ERROR_MESSAGE);
		this.setVisible(false);

		close();

	}

	/**
	 * 
	 * This method will be invoked when publisher closes the subscription
	 */
	public void subscriptionClosed() {

		log.info("Subscription closed ");
		// The dialog has no parent because this window is hidden and disposed right after it.
		SVOptionPane.showMessageDialog(null,
													UIStrings.STRING_PRIRITIA_APPLET_NO_LONGER_AVAILABLE,
													UIStrings.STRING_ERROR,
													JOptionPane.WARNING_MESSAGE);
		this.setVisible(false);
		close();

	}

	/**
	 * Replaces the channel that close() and cleanCommunication() later detach from and close.
	 */
	public void setSubscriptionChannel(SubscriberChannel subscriptionChannel) {

		this.subscriptionChannel = subscriptionChannel;
	}

	public void setPublisherVideoDeviceId(
			ClientDeviceItem publisherVideoDeviceId) {
		this.publisherVideoDeviceId = publisherVideoDeviceId;
	}

	// End of Subscription Releated vaiables

	public static void removeFromActiveList(VideoClient client) {
		// Assigning null below changes only the parameter; the caller's reference is untouched.
		clients.removeElement(client);
		client = null;
	}

	private static void addToActiveList(VideoClient client) {
		clients.addElement(client);
	}

	public static void closeAllActiveClients() {
		VideoClient client;
		// Walks from the end because close() removes each client from this same vector. With three
		// clients, closing index 2 leaves indexes 0 and 1 still valid for the next steps.
		for (int i = clients.size() - 1; i >= 0; --i) {
			client = (VideoClient) clients.elementAt(i);
			if (client != null)
				client.close();
		}
	}

	/**
	 * Opens at 450 by 400 under a preferences key; the window is listed as active as soon as it is
	 * built, before initialize() runs.
	 */
	public VideoClient() {
		super("", new Dimension(450, 400),
				UserPreferences.NAME_VIDEO_CLIENT_DIALOG);
		addToActiveList(this);
	}

	/**
	 * Keeps the pair of toggles in step with isStarted so exactly one appears pressed.
	 */
	private void setStartStopButtonState() {
		buttonStart.setSelected(isStarted);
		buttonStop.setSelected(!isStarted);
	}

	/**
	 * The three source checks are independent, but a single event matches at most one button.
	 */
	public void actionPerformed(ActionEvent e) {
		log.info("******actionPerformed be called*******");
		if (e.getSource() == requestSnapshotButton) {
			// Tray menu items 10 to 12 are switched off while the snapshot flow runs, and their
			// prior states are kept so that afterwards they are restored rather than forced back
			// on.
			lorlelin.ui.support.TrayIcon trayIcon = lorlelin.ui.support.TrayIcon
					.getTrayIcon();

			// update menu items 10 (login), 11 (logout) and 12 (manage),
			// and save previous state
			boolean previousLoginState = trayIcon.enableMenuItem(false,
					10);

			// update menu item, and save previous state
			boolean previousLogoutState = trayIcon.enableMenuItem(false,
					11);

			// update menu item, and save previous state
			boolean previousManageState = trayIcon.enableMenuItem(false,
					12);

			doSnapshot();
			// doSnapshot() shows a dialog which blocks the current thread.
			// Afterwards, re-enable the menu items.

			// Re-enable the menu items
			trayIcon.enableMenuItem(previousLoginState,
					10);
			trayIcon.enableMenuItem(previousLogoutState,
					11);
			trayIcon.enableMenuItem(previousManageState,
					12);

		}

		// isStarted is set before the attempt and reverted if the subscription cannot be
		// restarted.
		if (e.getSource() == buttonStart) {
			isStarted = true;
			requestSnapshotButton.setEnabled(true);
			// unPause() returns true at once when already streaming; otherwise it repeats the full
			// startSubscription() handshake, including the source existence check.
			if (!unPause()) {
				isStarted = false;
				requestSnapshotButton.setEnabled(true);
				SVOptionPane
						.showMessageDialog(
								this,
								UIStrings.STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_BODY,
								UIStrings.STRING_VIDEO_CLIENT_UNABLE_TO_OPEN_CAMERA_TITLE,
								JOptionPane.ERROR_MESSAGE);
				return;
			}
			setStartStopButtonState();
			startTime = System.currentTimeMillis();
		}

		// Stopping sends the stop request through pause() and marks startTime as -1.
		if (e.getSource() == buttonStop) {
			isStarted = false;
			pause();
			setStartStopButtonState();
			startTime = -1;
		}

	}

	private void doSnapshot() {

		// Without a channel there is no way to reach the publisher, so nothing happens and the
		// button stays as it was.
		if (subscriptionChannel == null) {
			log
					.info("Error: Subscription Channel can't be null");
			return;
		}

		try {
			// Disabled while the synchronous request is pending; every exit path below enables it
			// again.
			requestSnapshotButton.setEnabled(false);
			log.info("Snapshot Request: Started");

			ClientUserItem userItemForViewer = AuthorizationUtil
					.getRootUser();
			long userItemID = userItemForViewer.getUserItemId();
			Message objMessage = CommunicationFactory.getSingleton()
					.createMessage();
			// request 3: snapshot
			objMessage.addAttribute(
					"SUBSCRIBER_REQUEST_ID",
					VideoMessageIds.SUBSCRIBER_REQUEST_DO_SNAPSHOT);
			objMessage.addAttribute(
					"SUBSCRIBER_USER_ITEM_ID",
					userItemID);

			// Blocks until the publisher replies with the snapshot, or returns null when there is
			// no reply.
			Message snapShotResponseMessage = subscriptionChannel
					.sendSyncMessage(objMessage,
							publisherVideoDeviceParticipantId);

			if (snapShotResponseMessage == null) {
				log
						.info("Snapshot: ERROR: Got null response message");
				requestSnapshotButton.setEnabled(true);
				return;
			}

			// The reply carries the encoded image bytes under "MESSAGE_RESPONSE_SNAPSHOT", which
			// are written to the file unchanged.
			byte[] snapshotResponseData = (byte[]) snapShotResponseMessage
					.getAttribute("MESSAGE_RESPONSE_SNAPSHOT");
			if (snapshotResponseData == null) {
				log
						.info("Snapshot: ERROR: Null snapshot data returned");
				requestSnapshotButton.setEnabled(true);
				return;
			}

			// Save it to disk
			String thisFname = getFilenameFromGui();
			// A null name means the user cancelled the save dialog, so nothing is written.
			if (thisFname != null) {
				// Makes sure the chosen name ends in a ".jpg" form before it is saved.
				thisFname = addExtension(thisFname, "jpg");
				log
						.info("Saving to: " + thisFname);
				FileOutputStream f = new FileOutputStream(thisFname);
				f.write(snapshotResponseData);
				f.close();

				requestSnapshotButton.setEnabled(true);
			} else {
				log
						.info("Cancelled save");

				requestSnapshotButton.setEnabled(true);
			}

		} catch (Exception f) {
			// The exception message decides the outcome: text containing "Access is denied" gives
			// the user a dialog, while anything else only prints a stack trace. Every failure is
			// logged either way.
			if (f.getMessage() != null
					&& f.getMessage().indexOf("Access is denied") != -1) {
				SVOptionPane
						.showMessageDialog(
								this,
								UIStrings.STRING_VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_BODY,
								UIStrings.STRING_VIDEO_CLIENT_SNAPSHOT_ACCESS_DENIED_ERROR_TITLE,
								JOptionPane.ERROR_MESSAGE);
			} else {
				f.printStackTrace();
			}
			requestSnapshotButton.setEnabled(true);
			log.error("doSnapshot happend error", f);
		}
	}

	/**
	 * Only checks whether a delimiter sits where an extension of that length would begin. "shot"
	 * has length 4 and ext "jpg" gives position 0, so ".jpg" is appended; "shot.jpg" gives
	 * position 4, which holds '.', so it is kept; "a.png" also has '.' at position 1 and is kept
	 * as well.
	 */
	private String addExtension(String filename, String ext) {
		int filenameLength = filename.length();
		int extLength = ext.length();
		int locationOfInsertedExtension = filenameLength - (extLength + 1);
		if ((locationOfInsertedExtension <= 0)
				|| (filename.charAt(locationOfInsertedExtension) != extensionDelimiter)) {
			filename += extensionDelimiter + ext;
		}
		return filename;
	}

	/**
	 * Offers a save dialog seeded with a fresh default name and the last used folder, and returns
	 * null when the user cancels.
	 */
	public String getFilenameFromGui() {
		String title = UIStrings.getString(
				UIStrings.STRING_VIDEO_CLIENT_SAVE_SNAPSHOT)
				.toString();
		String filename = null;
		String description = UIStrings.getString(
				UIStrings.STRING_VIDEO_CLIENT_SAVE_FILTER_DESCRIPTION).toString();
		try {
			filename = lorlelin.util.io.FileDialogs.getSaveFileNameSwing(title,
					getDefaultFilename(), defaultDirectory, description,
					defaultExtension, this);
		} catch (Throwable t) {
			filename = lorlelin.util.io.FileDialogs.getSaveFileNameSwing(title, getDefaultFilename(),
					defaultDirectory, description, defaultExtension, this);
		}

		// Remembers the folder of the chosen file as the starting folder for this window's next
		// save.
		if (filename != null) {
			File f = new File(filename);
			defaultDirectory = f.getParentFile().toString();
		}

		return filename;
	}

	/**
	 * Starting folder for the first save dialog; each accepted save replaces it per window.
	 */
	private String defaultDirectory = "c:/";
	private String defaultFilename = "snapshot";
	private String defaultExtension = "jpg";
	private final char extensionDelimiter = '.'; // a period

	/**
	 * Static so that snapshot numbering runs on across all windows and restarts only when the
	 * formatted date string changes.
	 */
	private static String lastStampStr = "";
	private static int pictureIndex = 1;

	/**
	 * Builds defaultFilename, an underscore, the date stamp, the counter and ".jpg". With the
	 * default name, two calls on the same day give snapshot_ plus the stamp plus "1.jpg", then the
	 * same with "2.jpg". The counter grows on every call, even when the dialog is cancelled.
	 */
	public String getDefaultFilename() {
		// set default filename as defaultName_MMM-dd-yyyy_picturenumber.ext
		// This should make an identical name unlikely

		String stampStr = SimpleDateFunctions.getFormattedDate(
				"MMM-dd-yyyy_", SimpleDateFunctions.getCurrentTimeZone(),
				System.currentTimeMillis());
		// A new day's stamp restarts numbering at 1.
		if (!stampStr.equals(lastStampStr)) {
			lastStampStr = stampStr;
			pictureIndex = 1;
		}

		String filenameToReturn = defaultFilename + "_" + stampStr + pictureIndex
				+ extensionDelimiter + defaultExtension;

		pictureIndex++;

		return filenameToReturn;
	}

	int deviceID = -1;
	long subscriberID = -1;

	/**
	 * Checks the grant for this device against the root user's item id; notifyAuthorizationChanged
	 * closes the window when this returns false.
	 */
	public boolean getPermissionAllowView() {
		// permission 7: view
		return GrantItemUtil.getGrantePermissionByDeviceItemIdAndUserItemId(publisherVideoDeviceId
				.getDeviceItemId(), AuthorizationUtil.getRootUser()
				.getUserItemId(), 7);
	}

	/**
	 * Reads the same kind of permission through the root user's permission check rather than
	 * through a grant lookup.
	 */
	public boolean getPermissionAllowMove() {
		// permission 8: move
		boolean isAllowMove = AuthorizationUtil
				.isPermissionEnabledForRootUser(publisherVideoDeviceId,
						8);
		if (isAllowMove) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decides whether the video component may offer settings changes; it is checked at start and
	 * again on each authorization change.
	 */
	public boolean getPermissionAllowChangeSettings() {
		// permission 9: change settings
		return GrantItemUtil.getGrantePermissionByDeviceItemIdAndUserItemId(publisherVideoDeviceId
				.getDeviceItemId(), AuthorizationUtil.getRootUser()
				.getUserItemId(), 9);
	}

	/**
	 * initializeUI () Initializes and configures the UI
	 *  Parameters: none Returns: nothing
	 */

	private void initializeUI() {
		// Needs publisherVideoDeviceId to be set already, since the window title comes from it.
		log.info("*******initializeUI be called*******");

		// Set up the frame
		setTitle(publisherVideoDeviceId.getName());

		setIconImage(SVStyle.getApplicationIcon());

		// These pressed-state icons make the selected toggle look held down.
		ImageIcon buttonStopIconDown = ImageUtilities
				.getImageIcon(ImageUtilities.IMAGE_BUTTON_STOP_DOWN);
		ImageIcon buttonStartIconDown = ImageUtilities
				.getImageIcon(ImageUtilities.IMAGE_BUTTON_START_DOWN);

		buttonStop = new SVStyleToggleButton(
				UIStrings.STRING_VIDEO_CLIENT_STOP,
				SVStyle.FONT_BUTTON_STANDARD,
				ImageUtilities.IMAGE_BUTTON_STOP_UP);
		buttonStop.setSelectedIcon(buttonStopIconDown);
		buttonStart = new SVStyleToggleButton(
				UIStrings.STRING_VIDEO_CLIENT_PLAY,
				SVStyle.FONT_BUTTON_STANDARD,
				ImageUtilities.IMAGE_BUTTON_START_UP);
		buttonStart.setSelectedIcon(buttonStartIconDown);

		requestSnapshotButton = new SVStyleButton(
				UIStrings.STRING_VIDEO_CLIENT_SAVE_SNAPSHOT,
				SVStyle.FONT_BUTTON_STANDARD,
				ImageUtilities.IMAGE_ICON_BUTTON_SNAPSHOT_SMALL);

		// Both toggles must exist before their selection can be set from isStarted.
		setStartStopButtonState();

		Container JFrameContainer = getContentPane();
		JFrameContainer.setLayout(new BorderLayout());
		topPanel.setBackground(new Color(0, 102, 153));

		// Add Panels
		topPanel.setLayout(new GridBagLayout());
		// Buttons sit along the top and the video fills the centre, so packing sizes the frame
		// around the video.
		JFrameContainer.add(topPanel, BorderLayout.NORTH);
		JFrameContainer.add(videoComponent, BorderLayout.CENTER);

		// Top Row
		GridBagConstraints gridBagConstraints = lorlelin.ui.support.GridBagUtil
				.getDefaultConstraints();
		// Snapshot, start and stop go in columns 0, 2 and 3 of the single top row.
		lorlelin.ui.support.GridBagUtil.addComponent(requestSnapshotButton, topPanel,
				gridBagConstraints, 0, 0, 1, 1);

		lorlelin.ui.support.GridBagUtil.addComponent(buttonStart, topPanel, gridBagConstraints, 2, 0, 1,
				1);
		lorlelin.ui.support.GridBagUtil.addComponent(buttonStop, topPanel, gridBagConstraints, 3, 0, 1, 1);

		// Add listeners
		videoComponent.addListener(this);
		// A change in the video component's size comes back through resizeNotify and repacks the
		// frame.
		videoComponent.setResizeListener(this);

		requestSnapshotButton.addActionListener(this);
		buttonStart.addActionListener(this);
		buttonStop.addActionListener(this);
		addWindowListener(this);
		// The first pack fits the frame to the video component's preferred size.
		resizeForVideoSize();
	}

	private void stopSubscription() {
		// Does nothing unless a subscription is running, so repeated stops are harmless.
		log.info("*******stopSubscription be called*******");
		if (subscriptionStarted) {

			ClientUserItem userItemForViewer = AuthorizationUtil
					.getRootUser();
			long userItemID = userItemForViewer.getUserItemId();
			Message objMessage = CommunicationFactory.getSingleton()
					.createMessage();
			// request 2: stop subscription
			objMessage.addAttribute(
					"SUBSCRIBER_REQUEST_ID",
					VideoMessageIds.SUBSCRIBER_REQUEST_STOP_SUBSCRIPTION);
			objMessage.addAttribute(
					"SUBSCRIBER_USER_ITEM_ID",
					userItemID);

			// A failed stop request is only logged; the local state below is still marked as
			// stopped.
			try {

				subscriptionChannel.stopSubscription(
						publisherVideoDeviceParticipantId, objMessage);
			} catch (Exception ex) {
				log
						.info("Error occurred while stoping the subscription");
			}

			// Flips both flags so pause() and unPause() see the stopped state.
			subscriptionStopped = true;
			subscriptionStarted = false;
			// Pairs with the listener added in startSubscription(), so a paused window stops
			// reacting to authorization changes.
			CommunicationFactory.getSingleton()
					.getUserAuthorizationAgentSingleton()
					.removeDataSetListener(this);
		}
	}

	public void windowClosing(WindowEvent e) {
		close();
	}

	/**
	 * Order matters: the stop request is sent while the channel is still open, then the
	 * participant is unregistered and the channel closed, listeners detached, the component
	 * released, and finally the frame disposed and removed from the active list.
	 */
	public void close() {
		TransferStatusManager.getSingleton().removeDeviceTransfer(
				deviceTransfer);
		stopSubscription();
		cleanCommunication();

		requestSnapshotButton.removeActionListener(this);
		buttonStart.removeActionListener(this);
		buttonStop.removeActionListener(this);
		this.removeWindowListener(this);
		this.removeComponentListener(this);

		if (videoComponent != null) {
			videoComponent.removeListener(this);
			videoComponent.removeAll();
			videoComponent = null;
		}

		if (subscriptionChannel != null) {
			subscriptionChannel.removeSubscriberListener(this);

			subscriptionChannel.close();
			subscriptionChannel = null;
		}

		dispose();
		removeFromActiveList(this);

	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	/**
	 * Returns false after releasing communication resources if any step fails; on success the
	 * window is visible, streaming, and registered as a device transfer.
	 */
	public boolean initialize(ClientDeviceItem videoDeviceItem,
			Authentication subscriberAuthentication) {

		// Initialize the subscription

		this.publisherVideoDeviceId = videoDeviceItem;
		// The publisher's address is derived from the device item, not received from the caller.
		publisherVideoDeviceParticipantId = CommunicationUtility
				.generateDeviceParticipantId(publisherVideoDeviceId);

		System.out.println("&&&& VideoCLient "
				+ "publisherVideoDeviceParticipantId ="
				+ publisherVideoDeviceParticipantId.getName());

		// Communication must exist before the UI, and the UI before startSubscription(), which
		// shows the window and enables the snapshot button.
		boolean initSuccessFlag = initializeCommunication(videoDeviceItem,
				subscriberAuthentication);
		if (!initSuccessFlag) {
			cleanCommunication();
			return false;
		}

		initializeUI();

		// Initialize the data stream
		boolean startSuccess = startSubscription();

		if (!startSuccess) {
			cleanCommunication();
			return false;
		}

		// Configure the transfer
		deviceTransfer = new DeviceTransfer(
				AuthorizationUtil.getRootUser(),
				videoDeviceItem, (short) -1);
		TransferStatusManager.getSingleton().addDeviceTransfer(
				deviceTransfer);

		return true;
	}

	/**
	 * cleanCommunication () Disconnects from the subscription channel and
	 * unregisters the participant Parameters: none Returns: nothing
	 */

	private void cleanCommunication() {
		// Releases the participant registered in initializeCommunication(), if that step got far
		// enough to create one.
		if (this.subscriber != null) {
			CommunicationFactory.getSingleton()
					.getParticipantManagerSingleton().unRegisterParticipant(
							this.subscriber);
		}

		// Detaches this window before closing so no further callbacks reach it.
		if (subscriptionChannel != null) {
			subscriptionChannel.removeSubscriberListener(this);
			subscriptionChannel.close();
		}

	}

	private boolean initializeCommunication(ClientDeviceItem videoDeviceItem,
			Authentication subscriberAuthentication) {

		log.info("*******initializeCommunication be called*******");

		try {

			// The subscriber is named after the root user's participant id and bound to this
			// device's item id.
			ParticipantId participant = CommunicationUtility
					.generateUserParticipantId(AuthorizationUtil
							.getRootUser());
			subscriber = CommunicationFactory.getSingleton()
					.createLocalParticipant(
							participant.getName(),
							videoDeviceItem.getDeviceItemId().toString(),
							subscriberAuthentication);

			CommunicationFactory.getSingleton()
					.getParticipantManagerSingleton().registerParticipant(
							this.subscriber);

			System.out.println(" &&&& VideoCLient"
					+ " :: User LocalParticipant :: " + subscriber);

			// The channel is created for the registered participant, and this window becomes its
			// listener for frames, exceptions and closure.
			subscriptionChannel = CommunicationFactory.getSingleton()
					.createSubscriberChannel(subscriber);
			subscriptionChannel.addSubscriberListener(this);
			return true;
		} catch (Exception ex) {
			// Any failure is reported only as false; initialize() then calls cleanCommunication()
			// on whatever was set up.
			log.info("Couldn't register subscriber");

			return false;
		}
	}

	// No refresh request is sent; always reports success
	private boolean sendDoRefresh() {
		return true;
	}

	/**
	 * Runs in two phases, a synchronous check that the publisher's video source exists and then
	 * the start request; it returns false if either fails.
	 */
	private boolean startSubscription() {

		log.info("********startSubscription be called************");
		ClientUserItem userItemForViewer = AuthorizationUtil
				.getRootUser();
		long userItemID = userItemForViewer.getUserItemId();

		try {
			// Registers for authorization changes before contacting the publisher;
			// stopSubscription() removes this registration.
			CommunicationFactory.getSingleton()
					.getUserAuthorizationAgentSingleton()
					.addDataSetListener(this);

			Message objMessage = CommunicationFactory.getSingleton()
					.createMessage();
			// request 6: test whether the video source exists
			objMessage.addAttribute(
					"SUBSCRIBER_REQUEST_ID",
					VideoMessageIds.SUBSCRIBER_REQUEST_TEST_VIDEO_SOURCE_EXIST);
			objMessage.addAttribute(
					"SUBSCRIBER_USER_ITEM_ID",
					userItemID);

			// A null reply, for instance when the publisher does not answer, fails the start.
			Message responseMessage = subscriptionChannel
					.sendSysSyncMessage(objMessage,
							publisherVideoDeviceParticipantId);

			if (responseMessage == null) {
				return false;
			}

			// String.valueOf turns a missing attribute into "null", which is not "false", so only
			// an explicit false reply rejects the source.
			String vedioExist = String
					.valueOf(responseMessage
							.getAttribute("MESSAGE_RESPONSE_TEST_VIDEO_SOURCE_EXIST"));
			if ("false".equals(vedioExist))
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		try {

			Message objMessageRequestSubscription = CommunicationFactory
					.getSingleton().createMessage();
			// request 1: start streaming
			objMessageRequestSubscription.addAttribute(
					"SUBSCRIBER_REQUEST_ID",
					VideoMessageIds.SUBSCRIBER_REQUEST_START_SUBSCRIPTION);
			objMessageRequestSubscription.addAttribute(
					"SUBSCRIBER_USER_ITEM_ID",
					userItemID);

			subscriptionChannel.startSubscription(
					publisherVideoDeviceParticipantId,
					objMessageRequestSubscription);
		} catch (Exception objExecpt) {
			log
					.info("Exception occurred while start subscription "
							+ objExecpt.getMessage());
			return false;
		}

		// Reached only after the start request was sent without an exception.
		subscriptionStarted = true;
		subscriptionStopped = false;

		isDataStatusCurrent = true;

		// The window first appears here, so a window whose start fails is never shown by
		// initialize().
		setVisible(true);

		// Settings changes are allowed only when the root user holds that permission for this
		// device.
		videoComponent.setCanChangeSettings(getPermissionAllowChangeSettings());
		requestSnapshotButton.setEnabled(true);

		return true;

	}

	// ---------------------------------------------------------------------------------------------------------
	// Pause and Un-pause:
	// pause() stops the subscription and disables the snapshot button and
	// the settings changes.
	// unPause() starts the subscription again.
	// ---------------------------------------------------------------------------------------------------------

	private boolean pause() {

		// Already stopped, so no second stop request is sent.
		if (subscriptionStopped) {
			return true;
		}

		// Snapshot and settings need a running stream, so both are switched off before stopping.
		videoComponent.setCanChangeSettings(false);
		requestSnapshotButton.setEnabled(false);

		stopSubscription();

		return true;
	} // end pause()

	/**
	 * A running subscription counts as success without sending anything.
	 */
	private boolean unPause() {
		if (subscriptionStarted) {
			return true;
		}

		return startSubscription();
	} // end unPause()

	/**
	 * Forwards the menu id and action to the publisher as a settings change, without waiting for a
	 * reply; failures are only logged.
	 */
	public void menuEvent(int menuID, int action) {
		// there has been a menu event; forward it to the publisher
		try {
			log.info("Sending menu event");
			ClientUserItem userItemForViewer = AuthorizationUtil
					.getRootUser();
			long userItemID = userItemForViewer.getUserItemId();

			Message objMessageRequestModifySettings = CommunicationFactory
					.getSingleton().createMessage();
			// request 5: modify settings
			objMessageRequestModifySettings.addAttribute(
					"SUBSCRIBER_REQUEST_ID",
					VideoMessageIds.SUBSCRIBER_REQUEST_MODIFY_VIDEO_SETTINGS);
			objMessageRequestModifySettings.addAttribute(
					"SUBSCRIBER_USER_ITEM_ID",
					userItemID);
			objMessageRequestModifySettings
					.addAttribute(
							"MODIFY_SETTINGS_ID",
							menuID);
			objMessageRequestModifySettings
					.addAttribute(
							"MODIFY_SETTINGS_VALUE",
							action);

			subscriptionChannel.sendASyncMessage(
					objMessageRequestModifySettings,
					publisherVideoDeviceParticipantId);

		} catch (Exception e) {
			log.error("Error calling sendSyncMessage :"
					+ e);
		}
	}

	public void mouseClick(int x, int y) {

		try {
			log.info("Sending mouse click");
		} catch (Exception ex) {
			log.error("Error in mouseClick() : "
					+ ex);

			ex.printStackTrace();
		}

	}

	/**
	 * Tracks whether the viewer's data is current: a disconnect marks it stale, and a reconnect
	 * marks it current again, because sendDoRefresh() always reports success.
	 */
	public void notifyIsConnected(boolean isConnected) {
		if (isConnected) {
			if (!isDataStatusCurrent) {
				if (sendDoRefresh()) {
					isDataStatusCurrent = true;
				}
			}
		} else {
			isDataStatusCurrent = false;
		}
	}

	public void resizeNotify(Component c) {
		resizeForVideoSize();
	} // end resizeNotify()

	/**
	 * Validates the top panel first so its size is current, then sets the video to its preferred
	 * size and packs the frame around both.
	 */
	public void resizeForVideoSize() {
		topPanel.validate();
		videoComponent.setSize(videoComponent.getPreferredSize());

		pack();
	} // end resizeForVideoSize()

	/**
	 * Losing view permission closes the window; otherwise only the settings permission is applied
	 * again.
	 */
	public void notifyAuthorizationChanged() {
		if (getPermissionAllowView() == false) {
			close();
		} else {
			videoComponent
					.setCanChangeSettings(getPermissionAllowChangeSettings());
		}
	}

}
