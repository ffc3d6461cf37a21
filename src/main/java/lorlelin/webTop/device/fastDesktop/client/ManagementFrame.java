/*
 * Shows a remote desktop device's screen in a window and lets the local user view or control it.
 * The constructor builds the UI and adds the frame to a static list of live frames. initialize()
 * then creates a local participant and a subscriber channel and starts a subscription to the
 * device. Incoming messages arrive in receiveMessage and are routed to status handling or to the
 * RemoteWindow as graphics updates. Control changes, colour depth and key states go back to the
 * device as messages on the same channel. close() undoes these steps in order, and a static cache
 * of permission answers is shared by every frame.
 */
package lorlelin.webTop.device.fastDesktop.client;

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

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorlelin.nativeCode.WindowSourceNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularImageButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;
import lorlelin.webTop.device.disksharing.util.transferStatus.TransferStatusManager;
import lorlelin.webTop.device.fastDesktop.SubscriberInfo;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

/**
 * This class is the main Window for the Java Desktop.
 */
public class ManagementFrame extends JFrame
    implements AuthorizationChangeNotifyListener, SubscriberListener,
               ActionListener, ComponentListener, WindowListener {

  /**
   * Logger for this class.
   */
  private static Logger log = LoggerFactory.getLogger(ManagementFrame.class);

  /**
   * The list of all current (alive) ManagementFrame objects.
   */
  private static Vector clients = new Vector (10);

  /**
   * The constant value of the minimum window width
   */
  private static final int MINIMUM_FRAME_WIDTH = 750;

  /**
   * The constant value of the minimum window height
   */
  private static final int MINIMUM_FRAME_HEIGHT = 500;

  /**
   * The button at the righthand side of the toolbar which
   * hides/shows the toolbar.
   */
  private SVNonRectangularImageButton minimizeButton;

  /**
   * glassPaneLayout
   */
  private GridBagLayout glassPaneLayout;

  /**
   * Glass Pane
   */
  private JPanel glassPane;

  /**
   * The transfer object which the TransferStatusPanel uses
   * to display status information about this transfer.
   */
  private DeviceTransfer deviceTransfer;

  /**
   * GridBagConstraints
   */
  GridBagConstraints gbc;
  /**
   * LayoutManager
   */
  LayoutManager layout;
  /**
   * The remoteWindow for the Java Desktop
   */
  RemoteWindow remoteWindow;
  /**
   * The control Panel for the Java Desktop, containing the buttons
   * at the top of the screen
   */
  DesktopControlPanel desktopControlPanel;
  /**
   * The scrollpane containing the remoteWindow
   */
  SmoothAutoScrollPane scrollPane;
  /**
   * Used for the full screen implementation
   */
  GraphicsEnvironment ge;
  /**
   * Used for the full screen implementation
   */
  GraphicsDevice gs;
  /**
   * Whether we are in full screen mode
   */
  boolean isFullScreen = false;
  /**
   * Whether full screen mode is supported
   */
  boolean isFullScreenSupported;
  /**
   * Stores the preferred bounds of the window
   */
  Rectangle preferredBounds;

  /**
   * Whether the desktopControlPanel is visible
   */
  boolean isDesktopControlPanelVisible = true;
  /**
   * the number of bits sent to the client
   */
  private int colorQualityBitCount = 3;
  /**
   * The subscriber ID of the remote user who's currently controlling the
   * remoteWindow
   */
  long controllingDesktopSubscriberID;
  /**
   * The subscriber ID of the local subscriber
   */
  long localDesktopSubscriberID;

  /**
   *  Whether we can change the identity of the remote user who's controlling
   * the remoteWindow.
   */
  boolean canChangeControllingUser = true;
  /**
   * The subscriber info objects corresponding to the other subscribers who
   * are currently connected to the desktop deviceitem
   */
  private Vector subscriberInfos = new Vector (10, 10);
  /**
   * The ParticipantId object of the desktop deviceitem
   */
  public ParticipantId desktopDeviceParticipantId;
  /**
   * The Priritia subscription channel object used to communicate with the deviceitem
   */
  public SubscriberChannel subscriptionChannel;
  /**
   * Whether the priritia subscription to the desktop device has been started
   * (And Not Stopped)
   */
  private boolean subscriptionStarted = false;
  /**
   * The clipboard synchronizer, used to handle all clipboard functionality
   */
  ClientSynchronizer clipboardSynchronizer;
  /**
   * The deviceitem object representing the desktop publisher
   */
  public ClientDeviceItem publisherDesktopDeviceId;
  /**
   *  The level with which the current user kan control the services
   *  of this desktop device.
   */
  int userControllingLevel = 0;

  /**
   * Created and registered in initializeCommunication and unregistered in cleanCommunication; its
   * participant ID's hash becomes localDesktopSubscriberID.
   */
  private LocalParticipant subscriber = null;
  /**
   * The root user fetched in the constructor; every outgoing request takes its USER_NAME and
   * USER_ITEM_ID from here, so it must be set before initialize runs.
   */
  private ClientUserItem userData = null;
  /**
   * byte array for chopped image data
   */
  byte[] unchoppedData;
  /**
   * Get the handled data size
   */
  int unchoppedIndex;
  /**
   * Whether the user info message has been sent
   */
  private  boolean isUserInfoMessageSent = false;
  /**
   * The time at which this user last lost control of the desktop
   */
  private long timeOfLosingControl = -1;
  /**
   * Whether the connection is synchronized
   */
  private boolean isSynched = false;
  /**
   * The system time at which the current desktop window changed into
   * full screen or into not full screen mode
   */
  private long fullScreenTransitionTime = -1;
  /**
   * Carries the requested mode from setFullScreen to the timer job that applies it, so the job
   * always sees the most recently requested value.
   */
  boolean tempDoFullScreen;

  /**
   * These static parallel arrays form a permission cache with memorySize slots, shared by all
   * frames; slot i holds the lookup time, device ID, permission index and answer.
   */
  private static int memorySize = 10;
  /**
   * Lifetime of a cached permission answer in milliseconds; 10000 means an answer is reused for up
   * to 10 seconds before the grant lookup runs again.
   */
  private static int trustDuration = 10000;
  private static boolean isPermissionMemoryInitialized = false;
  private static long[] memoryTimes = new long[memorySize];
  private static long[] memoryDeviceIDs = new long[memorySize];
  private static int[] memoryPermissionIndexes = new int[memorySize];
  private static boolean[] memoryIsPermitted = new boolean[memorySize];

  /**
   * If a management frame for the specified device item is already
   * opened, bring that management frame to the foreground and
   * return true. Otherwise make no change and return false.
   *
   * @param publisherDesktopDeviceId The Priritia device item corresponding
   * to the Java desktop we are trying to connect to
   */
  public static boolean showIfAlreadyOpened(ClientDeviceItem publisherDesktopDeviceId) {
    // Only the device item IDs are compared, so a second request for the same device reuses its
    // window. Frames join the list in the constructor but only get publisherDesktopDeviceId in
    // initialize, so this expects listed frames to have been initialized.
    Iterator itr = clients.iterator();
    while(itr.hasNext()){
      ManagementFrame mf = (ManagementFrame)itr.next();
      // Compared with equals rather than ==, so two distinct ID objects with the same value still
      // match.
      if (mf.publisherDesktopDeviceId.getDeviceItemId().equals(publisherDesktopDeviceId.getDeviceItemId())) {
        mf.toFront();
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the given ManagementFrame object from the list of
   * all active ManagementFrame objects.
   *
   * @param client The given ManagementFrame object
   */
  public static void removeFromActiveList(ManagementFrame client) {
    clients.removeElement(client);
    client = null;
  }

  /**
   * Adds the specified ManagementFrame object to the list of
   * all active ManagementFrame objects.
   *
   * @param client The given ManagementFrame object which is being activated
   */
  private static void addToActiveList(ManagementFrame client) {
    clients.addElement(client);
  }

  /**
   * Closes all active ManagementFrame objects.
   */
  public static void closeAllActiveClients() {
    // Walks from the end because close() removes each frame from this same vector; counting down
    // keeps the remaining indices valid while elements disappear.
    for (int index = clients.size() - 1; index >= 0; index--) {
      ManagementFrame client = (ManagementFrame)clients.elementAt (index);
      if (client != null) {
        client.close();
      }
    }
  }

  /**
   * Creates a new ManagementFrame object.
   */
  public ManagementFrame () {
    // The local flag starts false and nothing in the constructor sets it true, so the frame opens
    // in windowed mode and isFullScreen starts false.
    boolean doFullScreen = false;
    ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    gs = ge.getDefaultScreenDevice();
    isFullScreenSupported = gs.isFullScreenSupported();
    // The maximum window bounds exclude areas such as the taskbar. They are kept in
    // preferredBounds, which is restored when leaving full screen.
    preferredBounds = ge.getMaximumWindowBounds();
    if (!isFullScreenSupported) {
      doFullScreen = false;
    }
    if (doFullScreen) {
      setUndecorated(true);
      gs.setFullScreenWindow(SwingUtilities.getWindowAncestor(this));
      Dimension screenSize = getToolkit().getScreenSize();
      setBounds(0, 0, screenSize.width, screenSize.height);
    }
    else {
      setBounds(preferredBounds);
    }
    isFullScreen = doFullScreen;
    //Create the components
    remoteWindow = new RemoteWindow(this);
    remoteWindow.setBackground(Color.darkGray);
    remoteWindow.enableBorder(!doFullScreen);
    desktopControlPanel = new DesktopControlPanel(remoteWindow, this);
    scrollPane = new SmoothAutoScrollPane(remoteWindow, 20, 30);
    scrollPane.setBorderVisible(!isFullScreen);
    scrollPane.setInputManager(remoteWindow.inputManager);
    // Must follow creation of desktopControlPanel, because the glass pane reads the panel's
    // preferred height to place its button.
    setupGlassPane();
    //Add the components to the content pane

    Container contents = getContentPane();
    contents.setBackground(Color.white);
    layout = new GridBagLayout();
    contents.setLayout(layout);
    gbc = GridBagUtil.getInsetConstraints(0,0,0,0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    // The control panel goes in row 0 and the scroll pane in row 1. Only row 1 gets vertical
    // weight, so the remote view takes all extra height while the panel keeps its preferred
    // height.
    GridBagUtil.addComponent(desktopControlPanel, contents, gbc, 0,0,1,1,17,1);
    GridBagUtil.addComponent(scrollPane, contents, gbc, 0,1,1,1);
    GridBagUtil.setColumnWeight(contents, 0, 1.0);
    GridBagUtil.setRowWeight(contents, 1, 1.0);
    //Misc setup
    addWindowListener(this);
    addComponentListener(this);
    setIconImage(SVStyle.getApplicationIcon() );
    // Registration happens here, before any subscription exists; a frame whose initialize fails is
    // removed again through close().
    setExtendedState(JFrame.MAXIMIZED_BOTH);
    addToActiveList(this);
    // Fetched here because startSubscription, stopSubscription and the other senders read userData
    // without a null check.
    userData = AuthorizationUtil.getRootUser();
  }

  /**
   * Starts the Desktop Connection. Also creates the deviceTransfer
   * object and adds it to the transferStatusManager so that the
   * connection & transfer status can be seen on the transferStatus popup
   * window.
   *
   * @param desktopDevice The Priritia device item corresponding
   * to the Java desktop we are trying to connect to
   * @return true if the login was successful, false otherwise.
   */
  public boolean initialize(ClientDeviceItem desktopDevice, Authentication authentication) {

    // Both IDs are stored before communication starts, because startSubscription addresses the
    // device through desktopDeviceParticipantId.
    publisherDesktopDeviceId = desktopDevice;
    desktopDeviceParticipantId = CommunicationUtility.generateDeviceParticipantId(desktopDevice);
    log.info(" &&&&"+" ManagementFrame"+" desktopDeviceParticipantId ="+desktopDeviceParticipantId.getName());
    // On either failure close() runs, so the frame is disposed and dropped from the active list
    // and callers only need to check the return value.
    boolean initSuccessFlag = initializeCommunication(desktopDevice,authentication);
    if( !initSuccessFlag) {
      close();
      return false;
    }
    boolean startSuccessFlag = startSubscription();
    if( !startSuccessFlag) {
      close();
      return false;
    }
    // The title and transfer entry are created only after a successful subscription, so close()
    // skips removing a transfer when setup failed early.
    setTitle(desktopDevice.getNode().getNodeName() + " - Desktop");
    deviceTransfer =
        new DeviceTransfer(AuthorizationUtil.getRootUser(), publisherDesktopDeviceId,
                           (short) -1);
    TransferStatusManager.getSingleton().addDeviceTransfer(deviceTransfer);
    return true;
  }

  /**
   * Cleans up all the communication related objects
   */
  private void cleanCommunication() {
      // Both parts are checked for null because close() may run after initializeCommunication
      // failed partway, leaving one or both unset.
      if(subscriber!=null){
          CommunicationFactory.getSingleton().getParticipantManagerSingleton().unRegisterParticipant(subscriber);
      }
      if(subscriptionChannel!=null){
          // The listener is removed before the channel is closed, so this frame is no longer the
          // channel's registered listener for anything the close triggers.
          subscriptionChannel.removeSubscriberListener(this);
          subscriptionChannel.close();
      }
  }

  /**
   * Creates the Priritia Subscriber channel to communicate with the remote
   * desktop deviceitem.
   *
   * @param publisherDesktopDeviceId The Priritia device item
   * corresponding to the desktop device we are trying to login to.
   * @param userAuthentication The authentication used for the local participant
   */
  private boolean initializeCommunication(ClientDeviceItem publisherDesktopDeviceId,
                                          Authentication userAuthentication) {
    try {
        // The participant is named after the root user and bound to the device item's ID, so each
        // user gets one participant per device.
        ParticipantId participantId = CommunicationUtility.generateUserParticipantId(
            AuthorizationUtil.getRootUser());
        subscriber = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(),
                    publisherDesktopDeviceId.getDeviceItemId().toString(),userAuthentication);

        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);
        //Use the Hash Value of the local Participant ID as this user's Desktop subscriber ID
        localDesktopSubscriberID = subscriber.getParticipantId().hashCode();
        log.info(" &&&&"+" ManagementFrame"+" :: User LocalParticipant :: "+subscriber);
        subscriptionChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
        // From this point receiveMessage, handleException and subscriptionClosed on this frame are
        // called by the channel.
        subscriptionChannel.addSubscriberListener(this);
        return true;
    } catch( Exception e) {
       log.info("Couldn't create Channel");
    }
    return false;
  }

  /**
   * Starts the Priritia subscription to the desktop deviceitem
   *
   */
  private boolean startSubscription() {
    log.info("********start desktop subscription be called************");
      try {
          // Registers this frame for authorization changes, which trigger
          // notifyAuthorizationChanged; stopSubscription removes it again.
          CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this);
          Message messageRequestSubscription = CommunicationFactory.getSingleton().createMessage();
          // The start request carries MESSAGE_ID 1; stopSubscription sends the matching request
          // with MESSAGE_ID 2 and the same user fields.
          messageRequestSubscription.addAttribute("MESSAGE_ID", 1);
          messageRequestSubscription.addAttribute("USER_NAME",userData.getUserName());
          messageRequestSubscription.addAttribute("CONTROL_DESKTOP",true);
          messageRequestSubscription.addAttribute("USER_ITEM_ID",userData.getUserItemId());
          subscriptionChannel.startSubscription(desktopDeviceParticipantId,messageRequestSubscription);
          // Set only after the start call returns. stopSubscription checks this flag, so a stop
          // request is sent only for a subscription that actually started.
          subscriptionStarted = true;
          return true;
      } catch( Exception e ) {
          log.info("Exception occurred while start subscription "+e.getMessage());
          subscriptionStarted = false;
          return false;
        }
    }

  /**
   * Adds the 'Restore' / 'Minimize' Button to the GlassPane
   */
  private void setupGlassPane() {
    minimizeButton = new SVNonRectangularImageButton(UIStrings.STRING_BLANK, SVStyle.FONT_BUTTON_STANDARD,
                    ImageUtilities.IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_UP,
                    ImageUtilities.IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_DOWN,
                    ImageUtilities.IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_ROLLOVER,
                    ImageUtilities.IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_UP);
    minimizeButton.setToolTipText(UIStrings.getString(UIStrings.STRING_MANAGEMENT_FRAME_MINIMIZE_TOOLTIP).toString());
    minimizeButton.addActionListener(this);
    glassPaneLayout = new GridBagLayout();
    // The glass pane lies over the whole frame. The contains override makes it claim a point only
    // when the point falls inside a child such as the minimize button. Everywhere else, mouse
    // events pass through to the control panel and remote view below.
    glassPane = new JPanel(glassPaneLayout) {

      public boolean contains(int x, int y) {

        int childCount = getComponentCount();
        boolean overChild = false;
        for (int i = 0; i < childCount; i++) {
          // The point is converted into each child's coordinates because Component.contains
          // expects coordinates relative to that component.
          Point childXY = SwingUtilities.convertPoint(this, x, y, getComponent(i));
          if (getComponent(i).contains(childXY)) {
            overChild = true;
            break;
          }
        }
        if (overChild) {
          return true;
        }
        return false;
      }
    };
    // Left transparent so the remote view stays visible beneath the glass pane.
    glassPane.setOpaque(false);
    glassPane.add(minimizeButton);
    // One pixel less than the control panel's height, so the button overlaps the panel's bottom
    // edge. With a preferred height of 40 the top inset is 39.
    int controlPanelHeight = (int)desktopControlPanel.getPreferredSize().getHeight() - 1;
    // The large weights with a NORTH anchor and no fill put the button at the top of the pane,
    // centred horizontally and pushed down by the inset.
    glassPaneLayout.setConstraints(minimizeButton,
                                   new GridBagConstraints(0, 0, 1, 1, 100, 100,
                                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                    new Insets(controlPanelHeight, 0, 0, 0), 0, 0));
    setGlassPane(glassPane);
    // A glass pane is hidden by default, so it must be made visible for the button to appear.
    glassPane.setVisible(true);
  }

  /**
   * Method called on the subscriber whenever a new message arrives.
   *
   * @param message The new message object
   */
  public void receiveMessage(Message message) {
    // After close() remoteWindow is null, so messages still arriving from the channel are dropped
    // instead of reaching disposed components.
    if (isClosed()) {
      return;
    }
    int messageID = message.getIntegerAttribute("MESSAGE_ID");
    switch (messageID) {
      case FastDesktopConstants.MESSAGE_ID_NOTIFY_STATUS_UPDATE:
        processStatusUpdateMessage(message);
        break;
      // A complete graphics update goes straight to the RemoteWindow queue. Chopped updates below
      // are rebuilt into an equivalent message first.
      case FastDesktopConstants.MESSAGE_ID_GRAPHICS_UPDATE:
        remoteWindow.addWindowUpdateMessageForProcessing(message);
        break;
      case FastDesktopConstants.MESSAGE_ID_CHOPPED_GRAPHICS_UPDATE:
        // Slices of one update are expected in order, 0 up to sliceCount-1. They are collected in
        // unchoppedData, and unchoppedIndex holds the next write offset.
        int sliceIndex = message.getIntegerAttribute("sliceIndex");
        int sliceCount = message.getIntegerAttribute("sliceCount");
        // Slice 0 starts a new update and drops any partly built buffer. A negative total size
        // clears the state, so later slices are ignored until the next slice 0.
        if (sliceIndex == 0)
        {
          log.debug("CHOPPED MESSAGE: start");
          int byteCount = message.getIntegerAttribute("totalSizeByteCount");
          if (byteCount < 0) {
            unchoppedData = null;
            unchoppedIndex = 0;
            break;
          }
          unchoppedData = new byte[byteCount];
          unchoppedIndex = 0;
        }
        byte[] choppedData = (byte[])message.getAttribute("choppedData");
        // With no buffer (no valid slice 0 seen, or the buffer was dropped) or no data, the slice
        // is ignored.
        if (choppedData == null || unchoppedData == null){
          break;
        }
        // A slice that would run past the declared total drops the whole buffer, so arraycopy
        // never goes out of bounds. For a total of 10000 with 8000 already written, a 3000-byte
        // slice fails since 3000 > 10000 - 8000.
        if (unchoppedIndex < 0 || unchoppedIndex > unchoppedData.length
            || choppedData.length > unchoppedData.length - unchoppedIndex) {
          unchoppedData = null;
          unchoppedIndex = 0;
          break;
        }
        // Example: 10000 bytes sent as slices of 4000, 4000 and 2000 move unchoppedIndex from 0 to
        // 4000, 8000 and 10000.
        System.arraycopy(choppedData, 0, unchoppedData, unchoppedIndex, choppedData.length);
        unchoppedIndex += choppedData.length;
        // Only the last slice, index sliceCount-1 (index 2 in the example), sends the buffer on.
        // It is wrapped with the same "updateIndex" and "Desktop" attributes a complete update
        // carries.
        if (sliceIndex == sliceCount - 1)
        {
          int updateIndex = message.getIntegerAttribute("updateIndex");
          Message unchoppedMessage = CommunicationFactory.getSingleton().createMessage();
          unchoppedMessage.addAttribute("updateIndex", updateIndex);
          unchoppedMessage.addAttribute("Desktop", unchoppedData);
          remoteWindow.addWindowUpdateMessageForProcessing(unchoppedMessage);
        }
        break;
      // The notice is shown on the Swing event thread through
      // showClipboardSyncNotSupportedMessage, since this method runs on the channel's thread.
      case FastDesktopConstants.MESSAGE_ID_CLIPBOARD_SYNC_NOT_SUPPORTED:
        showClipboardSyncNotSupportedMessage();
        break;
      case FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_DEVICE:   // The following messages are for the ClipboardSynchronizer.
      case FastDesktopConstants.MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_CLIENT:
      case FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CONTENTS:
      case FastDesktopConstants.MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK:
        if (clipboardSynchronizer != null)
        {
        }
        break;
    }
  }

  private void showClipboardSyncNotSupportedMessage() {
	  
	  	// The Thread object only serves as a Runnable for invokeLater and is never started, so the
	  	// dialog is built on the Swing event thread.
	  	Thread thread = new Thread() {
	        public void run()
	        {
			       int preferenceIndex = 7;
			         new SVDontBugMeDialog(ManagementFrame.this, preferenceIndex,
			                              1,
			                              UIStrings.STRING_DESKTOP_CLIPBOARD_NO_SYNC_MESSAGE,
			                              UIStrings.STRING_DESKTOP_CLIPBOARD_NO_SYNC_TITLE, null);
	        }
	     };

	     // invoke the thread later on the Swing event thread

	     SwingUtilities.invokeLater(thread);
  }

  /**
   * Method called whenever we get an exception while receiving message from
   * subscribers
   *
   * @param exception The exception which occured
   */
  public void handleException(Exception exception) {
    // Any channel error is handled as a loss of the device: the user is told, and the frame is
    // hidden and closed.
    log.info("Error from Publisher "+exception.getMessage());
    SVOptionPane.showMessageDialog((Component)null, UIStrings.STRING_PRIRITIA_APPLET_NO_LONGER_AVAILABLE,
        UIStrings.STRING_ERROR, 2);
    setVisible(false);
    close();
  }

  /**
   * Method called whenever a subscription is closed by the server
   */
  public void subscriptionClosed() {
    // Unlike handleException, this clears subscriptionStarted before close(), so no stop request
    // is sent for a subscription the server already ended.
    log.info("Subscription closed ");
    SVOptionPane.showMessageDialog((Component)null, UIStrings.STRING_PRIRITIA_APPLET_NO_LONGER_AVAILABLE,
                                                UIStrings.STRING_ERROR, 2);
    setVisible(false);
    subscriptionStarted = false;
    close();
  }

  /**
   * Helper method to get the time at which we had last transferred control
   * to a different remote user.
   *
   * @return The time when we had last transferred control to a different remote user
   */
  public long getTimeOfLosingControl() {
    return this.timeOfLosingControl;
  }


  /**
   * Processes the desktop deviceitem status update messages
   *
   * @param message The status update message
   */
  private void processStatusUpdateMessage(Message message) {
    // Taken before the fields are overwritten so the end of the method can tell whether this user
    // has just gained control.
    boolean wasControllingUser = isControllingUser();
    // The old vector is emptied before the reference is replaced, so callers still holding the
    // vector from getSubscriberInfos see an empty list.
    subscriberInfos.removeAllElements();
    subscriberInfos = (Vector)message.getAttribute("SUBSCRIBER_LIST");
    canChangeControllingUser = message.getBooleanAttribute("CAN_CHANGE_CONTROLLING_USER");
    // The device's value replaces the local one, including any value set earlier by
    // setColorQualityBitCount.
    colorQualityBitCount = message.getIntegerAttribute("COLOR_QUALITY_BIT_COUNT");
    long newControllingSubscriberID = message.getLongAttribute("DESKTOP_CONTROLLING_SUBSCRIBER_ID");
    // Fires only when control moves away from this user. Example: local ID 42, current controller
    // 42, new controller 7 records the time and releases keys and buttons, so none stay pressed on
    // the remote machine.
    if (controllingDesktopSubscriberID !=  newControllingSubscriberID &&
        controllingDesktopSubscriberID == this.getLocalDesktopSubscriberID())
    {
      timeOfLosingControl = System.currentTimeMillis();
      remoteWindow.simulateReleaseofAllKeysAndMouseButtons();
    }
          
    // Fires when control moves to this user, for example current 7 and new 42 with local ID 42;
    // the toggle-key states are then sent without blocking this message thread.
    if ((controllingDesktopSubscriberID !=  newControllingSubscriberID) &&
        (newControllingSubscriberID == this.getLocalDesktopSubscriberID()))
    {
      this.sendControllingUserUpdateOnSeparateThread();
    }
    if (newControllingSubscriberID != 0) //subscriber id 0 is ignored
      controllingDesktopSubscriberID = newControllingSubscriberID;
    setControllingDesktopSubscriberID(controllingDesktopSubscriberID);
    
    desktopControlPanel.updateStatus();
    // The dot cursor is used only while this user controls the desktop and the remote view has
    // focus.
    remoteWindow.useDotCursor(isControllingUser() && remoteWindow.hasFocus());
    // The clipboard is claimed only on the change from not controlling to controlling, not on
    // every status message while in control.
    if ((clipboardSynchronizer != null) && isControllingUser() && !wasControllingUser) {
      clipboardSynchronizer.setGlobalOwner();
    }
  }

  /**
   * Helper method to get the subscriber ID corresponding to this user
   *
   * @return The subscriber ID corresponding to this user
   */
  private long getLocalDesktopSubscriberID() {
    return this.localDesktopSubscriberID;
  }


  /**
   * Returns whether this ManagementFrame is active.
   *
   * @return true if this ManagementFrame is closed and inactive
   */

  public boolean isClosed() {
    // remoteWindow is cleared only in close(), so a null value marks a frame that has been shut
    // down.
    return remoteWindow == null;
  }

  /**
   * Closes the ManagementFrame
   */
  public void close() {
    // The order of steps matters. The stop request is sent while the channel is still open, and
    // cleanCommunication closes the channel afterwards.
    if (deviceTransfer != null) {
      TransferStatusManager.getSingleton().removeDeviceTransfer(deviceTransfer);
    }
    stopSubscription();
    cleanCommunication();
    if (remoteWindow != null) {
      // Clearing remoteWindow makes isClosed() true, which stops receiveMessage from touching the
      // disposed UI.
      remoteWindow.close();
      remoteWindow = null;
    }
    if (clipboardSynchronizer != null) {
      clipboardSynchronizer.stopSynchronizing();
      clipboardSynchronizer = null;
    }
    removeWindowListener(this);
    removeComponentListener(this);
    
    	// dispose releases the window's native resources. The scroll pane's updater is stopped as
    	// well so it does not keep working on a closed frame.
    	dispose();
	    scrollPane.stopUpdater();
	    subscriberInfos.removeAllElements();
	    // Removing itself last means showIfAlreadyOpened and closeAllActiveClients no longer see
	    // this frame.
	    removeFromActiveList(this);
  }

  /**
   * Cleanly stops the priritia subscription to the desktop device
   */
  private void stopSubscription(){
    log.info("*******stopSubscription be called*******");
      // Runs only if startSubscription succeeded and no stop has happened, so repeated close()
      // calls send at most one stop request.
      if( subscriptionStarted ) {
          Message stopSubscriptionRequestMessage = CommunicationFactory.getSingleton().createMessage();
          stopSubscriptionRequestMessage.addAttribute("MESSAGE_ID", 2);
          stopSubscriptionRequestMessage.addAttribute("USER_NAME",userData.getUserName());
          stopSubscriptionRequestMessage.addAttribute("CONTROL_DESKTOP",true);
          stopSubscriptionRequestMessage.addAttribute("USER_ITEM_ID",userData.getUserItemId().longValue());
          try{
              // A failing stop request is only logged. The flag is still cleared and the
              // authorization listener removed, so shutdown goes on.
              subscriptionChannel.stopSubscription(desktopDeviceParticipantId,stopSubscriptionRequestMessage);
          }
          catch(Exception e){
              log.info("Error occurred while stoping the subscription");
          }
          subscriptionStarted = false;
          CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(this);
      }
  }
  

  /**
   * Gets the vector of subscriber info objects of the subscribers
   * connected to the desktop device.
   *
   * @return The vector of subscriber info objects
   */
  public Vector getSubscriberInfos() {
    // Returns the live vector, which the next status message empties and replaces.
    return subscriberInfos;
  }

  /**
   * Returns the array of subscriber info objects of the subscribers
   * connected to the desktop device.
   *
   * @return the array of subscriber info objects
   */
  public SubscriberInfo[] getSubscriberInfoArray() {
    // Copies the current vector's elements, so the array stays unchanged when later status
    // messages replace the list.
    int size = subscriberInfos.size();
    SubscriberInfo[] result = new SubscriberInfo[size];
    for (int i = 0; i < size; i++) {
      SubscriberInfo subscriberInfo = (SubscriberInfo)subscriberInfos.elementAt(i);
      result[i] = subscriberInfo;
    }
    return result;
  }

  /**
   * Whether the current logged in user is the owner of the desktop.
   * Currently always returns true.
   *
   * @return true
   */
  public boolean isLoggedInUserOwner() {
    AuthorizationUtil.getAuthorizationAgent(AuthenticationInfo.
                                            getAuthenticatedUsername(),
                                            AuthenticationInfo.getAuthenticatedPassword());
    return true;
  }

  /**
   * Returns the level with which the current user kan control the services of this desktop device
   */
  public int getAllowedControlLevel() {
    // Without a device item the lookup uses device ID 0.
    long deviceID = 0;
    if (publisherDesktopDeviceId != null) {
      deviceID = publisherDesktopDeviceId.getDeviceItemId();
    }
    // Permission indexes are tried in order 3, 4 and 6, giving levels 3, 2 and 1, and 0 if none is
    // granted. Example: a user lacking index 3 but holding index 4 gets level 2. Each check goes
    // through the cached lookup.
    boolean isFull = ManagementFrame.getIsPermissionEnabledForCurrentUser(deviceID, 3);
    if (isFull) {
      userControllingLevel = 3;
      return userControllingLevel;
    }
    boolean isMove = ManagementFrame.getIsPermissionEnabledForCurrentUser(deviceID, 4);
    if (isMove) {
      userControllingLevel = 2;
      return userControllingLevel;
    }
    boolean isView = ManagementFrame.getIsPermissionEnabledForCurrentUser(deviceID, 6);
    if (isView) {
	  userControllingLevel = 1;
	  return userControllingLevel;
	}
    userControllingLevel = 0;
    return userControllingLevel;
  }

  /**
   * Sends a message to the remote subscriberChannel informing them of the
   * details of the current logged in user.
   *
   * @return true if the message was successfully sent
   */
  private boolean sendUserInfoMessage() {
    // Carries the same user fields as the subscription request, sent asynchronously; a send
    // failure is printed and the method still returns true.
    Message message = CommunicationFactory.getSingleton().createMessage();
    message.addAttribute("MESSAGE_ID", FastDesktopConstants.MESSAGE_ID_USER_INFO);
    message.addAttribute("USER_NAME", userData.getUserName());
    message.addAttribute("CONTROL_DESKTOP", true);
    message.addAttribute("USER_ITEM_ID", userData.getUserItemId().longValue());
    try {
      subscriptionChannel.sendASyncMessage(message, desktopDeviceParticipantId);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Clears isSynched when the connection drops; a report of being connected leaves the flag as it
   * is.
   */
  public void notifyIsConnected(boolean isConnected) {
    if (isConnected) {
      if (!isSynched) {
      }
    }
    else {
      isSynched = false;
    }
  }

  /**
   * Gets the number of bits sent to the client.
   *
   * @return The number of bits sent to the client. (deeper color / more bandwidth)
   */
  public int getColorQualityBitCount() {
    return this.colorQualityBitCount;
  }

  /**
   * Sets the number of bits sent to the client.
   *
   * @param colorQualityBitCount The number of bits sent to the client.
   * (deeper color / more bandwidth)
   * @return true if the priritia message requesting the change was
   * successfully sent and executed
   */
  public boolean setColorQualityBitCount(int colorQualityBitCount) {
    // A value equal to the current one sends nothing and counts as success.
    if (this.colorQualityBitCount == colorQualityBitCount) {
      return true;
    }
    // The field is updated before the request goes out and keeps the new value even when false is
    // returned; the next status message from the device overwrites it.
    this.colorQualityBitCount = colorQualityBitCount;
    boolean isSuccessful = false;
    try {
      Message requestControlMessage = CommunicationFactory.getSingleton().createMessage();
      requestControlMessage.addAttribute("MESSAGE_ID", FastDesktopConstants.MESSAGE_ID_REQUEST_SET_COLOR_QUALITY);
      requestControlMessage.addAttribute("COLOR_QUALITY_BIT_COUNT", colorQualityBitCount);
      requestControlMessage.addAttribute("USER_ITEM_ID", userData.getUserItemId());
      // Sent synchronously, so the call waits for the device's reply. Success means the reply's
      // MESSAGE_ID is MESSAGE_ID_RESPOND_SET_COLOR_QUALITY, and any exception gives false.
      Message responseSynchMessage =
          subscriptionChannel.sendSyncMessage(requestControlMessage, desktopDeviceParticipantId);
      if (responseSynchMessage.getIntegerAttribute("MESSAGE_ID") ==
          FastDesktopConstants.MESSAGE_ID_RESPOND_SET_COLOR_QUALITY) {
        isSuccessful = true;
      }
    }
    catch (Exception ex) {}
    return isSuccessful;
  }

  /**
   * Gets the subscriber ID of the Remote user currently controlling
   * the desktop device represented by this ManagementFrame
   *
   * @return The subscriber ID of the Remote user currently controlling
   * the desktop device represented by this ManagementFrame
   */
  public long getControllingDesktopSubscriberID() {
    return controllingDesktopSubscriberID;
  }

   public void sendControllingUserUpdateOnSeparateThread() {
      // Sends the toggle-key states as a TimerScheduler job, so the native key queries and the
      // send run off the calling thread, which is the channel's message thread when called from
      // processStatusUpdateMessage.
      Runnable runnable = new Runnable(){
         public void run() {
            sendControllingUserUpdate();
         }
      };
      TimerScheduler.getSingleton().addTimerJob(runnable);
   }



  /**
   * Sends a message to all remote subscribers informing them about the
   * current status of the CapsLock, ScrollLock and NumLock keys
   * for the current user. CapsLock is always reported as off.
   */
  private void sendControllingUserUpdate() {
    Message message = CommunicationFactory.getSingleton().createMessage();
    message.addAttribute("MESSAGE_ID", FastDesktopConstants.MESSAGE_ID_NOTIFY_CONTROLLING_USER);
    boolean z = false;
    boolean z1 = false;
    boolean z2 = false;
    try {
	z = false;
	// The Caps Lock result is discarded and z stays false. Scroll Lock and Num Lock are read from
	// the native helper.
	WindowSourceNative.getKeyToggleState(FastDesktopConstants.VK_CAPS_LOCK);
	z1 = WindowSourceNative.getKeyToggleState(FastDesktopConstants.VK_SCROLL_LOCK);
	z2 = WindowSourceNative.getKeyToggleState(FastDesktopConstants.VK_NUM_LOCK);	
    } catch(Throwable t) {
        log.info("Toggle keys states cannot be detected");
    }
    message.addAttribute("CapsLock", z);
    message.addAttribute("ScrollLock", z1);
    message.addAttribute("NumLock", z2);
    // The message goes asynchronously to the device participant; failures are printed and not
    // reported to the caller.
    message.addAttribute("USER_ITEM_ID",userData.getUserItemId());
    try {
      subscriptionChannel.sendASyncMessage(message, desktopDeviceParticipantId);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the subscriber ID of the Remote user currently controlling
   * the desktop device represented by this ManagementFrame.
   *
   * @param controllingDesktopSubscriberID The subscriber ID of the Remote
   * user currently controlling the desktop device represented by this
   * ManagementFrame.
   */
  public void setControllingDesktopSubscriberID(long controllingDesktopSubscriberID) {
    // An unchanged ID sends nothing, so repeating the current value makes no network call.
    if (this.controllingDesktopSubscriberID == controllingDesktopSubscriberID) {
      return;
    }
    // Setting -1 as the controller also re-enables changing the controlling user before the
    // request is sent.
    if (controllingDesktopSubscriberID == -1) {
      canChangeControllingUser = true;
    }
    this.controllingDesktopSubscriberID = controllingDesktopSubscriberID;
    // The request carries both the new controller ID and the current canChangeControllingUser
    // value.
    callSetControllerService();
  }

  /**
   * Whether the current user is controlling the desktop device represented by
   * this ManagementFrame.
   *
   * @return true if the current user is controlling the desktop device represented by
   * this ManagementFrame.
   */
  public boolean isControllingUser() {
    // True only when the device's controller ID equals this user's hash-derived ID. Before any
    // status message the controller ID is still 0.
    if (controllingDesktopSubscriberID == getLocalDesktopSubscriberID()) {
      return true;
    }
    return false;
  }

  /**
   * Whether we can change the controlling user to a different remote subscriber
   *
   * @return true if we can change the controlling user to a different remote subscriber
   */
  public boolean getCanChangeControllingUser() {
    return canChangeControllingUser;
  }

  /**
   * Sets whether the controlling user can be changed and informs the
   * remote subscriber.
   */
  public void setCanChangeControllingUser(boolean canChangeControllingUser) {
    // Like setControllingDesktopSubscriberID, a no-op when unchanged; otherwise the new flag goes
    // to the device together with the current controller ID.
    if (this.canChangeControllingUser == canChangeControllingUser) {
      return;
    }
    this.canChangeControllingUser = canChangeControllingUser;
    callSetControllerService();
  }

  /**
   * Sends a message to the remote subscriber, informing them of the
   * new controlling user. This is usually called whenever we change
   * the controlling user.
   */
  private void callSetControllerService() {
    // Always sends both controller fields together, taken from the current field values, and
    // silently ignores any send failure.
    try {
      Message message = CommunicationFactory.getSingleton().createMessage();
      message.addAttribute("MESSAGE_ID", FastDesktopConstants.MESSAGE_ID_REQUEST_SET_CONTROLLER);
      message.addAttribute("DESKTOP_CONTROLLING_SUBSCRIBER_ID", controllingDesktopSubscriberID);
      message.addAttribute("CAN_CHANGE_CONTROLLING_USER", canChangeControllingUser);
      message.addAttribute("USER_ITEM_ID", userData.getUserItemId() );
      subscriptionChannel.sendASyncMessage(message, desktopDeviceParticipantId);
    }
    catch (Exception ex) {}
  }

  /**
   * Whether the desktopControlPanel is currently visible
   *
   * @return true if the desktopControlPanel is currently visible
   */
  public boolean isDesktopControlPanelVisible() {
    return isDesktopControlPanelVisible;
  }

  /**
   * Sets the desktopControlPanel's visiblity, and reorganizes the
   * ManagementFrame accordingly.
   *
   * @param isVisible Whether the desktopControlPanel's is visible
   */
  public void setDesktopControlPanelVisible(boolean isVisible) {
    if (isVisible == isDesktopControlPanelVisible) {
      return;
    }
    isDesktopControlPanelVisible = isVisible;

    //Reorganize the Frame

    if (isVisible) {
      Container contents = getContentPane();
      // The panel goes back into row 0 using the shared gbc, so it keeps the placement it got in
      // the constructor.
      GridBagUtil.addComponent(desktopControlPanel, contents, gbc, 0,0,1,1,17,1);
      contents.validate();
      minimizeButton.setToolTipText(UIStrings.
                                    getString(UIStrings.STRING_MANAGEMENT_FRAME_MINIMIZE_TOOLTIP).toString());
      minimizeButton.setImages(ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_UP,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_DOWN,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_ROLLOVER,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_MINIMIZE_CLOSE_UP);
      // Places the button one pixel above the panel's bottom edge, as in setupGlassPane, and shows
      // the minimize images and tooltip.
      int controlPanelHeight = (int)desktopControlPanel.getPreferredSize().getHeight() - 1;
     glassPane.add(minimizeButton);
     glassPaneLayout.setConstraints(minimizeButton,
                                   new GridBagConstraints(0, 0, 1, 1, 100, 100,
                                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                    new Insets(controlPanelHeight, 0, 0, 0), 0, 0));
     glassPane.validate();
    }
    else {
      Container contents = getContentPane();
      // With the panel removed, the scroll pane alone fills the content pane.
      contents.remove(desktopControlPanel);
      contents.validate();
      minimizeButton.setToolTipText(UIStrings.
                                    getString(UIStrings.
                                              STRING_MANAGEMENT_FRAME_RESTORE_TOOLTIP).toString());
      minimizeButton.setImages(ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_UP,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_DOWN,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_ROLLOVER,
                               ImageUtilities.
                               IMAGE_BUTTON_DESKTOP_RESTORE_CLOSE_UP);
      glassPane.add(minimizeButton);
      // With the panel hidden, the button sits at the very top with a -1 inset and shows the
      // restore images and tooltip.
      glassPaneLayout.setConstraints(minimizeButton,
                                   new GridBagConstraints(0, 0, 1, 1, 100, 100,
                                    GridBagConstraints.NORTH, GridBagConstraints.NONE,
                                    new Insets(-1, 0, 0, 0), 0, 0));
      glassPane.validate();
    }
    // The remote view and scroll pane are resized after either change, since the space for the
    // view has grown or shrunk by the panel's height.
    if (remoteWindow != null) {
      remoteWindow.respondToSizeChange();
    }
    scrollPane.validate();
  }

  /**
   * Puts the window in full screen mode (or out of it) on a
   * separate timer job thread.
   *
   * @param doFullScreen Whether to set the window into full screen mode
   * @return always true
   */
  public boolean setFullScreen(boolean doFullScreen) {
    // Recorded when the request is made; windowDeactivated ignores deactivation within 2000 ms of
    // this time.
    fullScreenTransitionTime = System.currentTimeMillis();
    tempDoFullScreen = doFullScreen;
    Runnable runner =
        new Runnable() {

      public void run() {
        setFullScreenWorker(tempDoFullScreen);
      }
    };
    // The switch itself runs later as a timer job; the returned true says nothing about whether it
    // succeeded.
    TimerScheduler.getSingleton().addTimerJob(runner);
    return true;
  }

  /**
   * Puts the window in full screen mode (or out of it)
   *
   * @param doFullScreen Whether to set the window into full screen mode
   * @return Whether the window is in full screen mode afterwards
   */
  public boolean setFullScreenWorker(boolean doFullScreen) {
    // Without device support the request is ignored and false is returned, leaving isFullScreen as
    // it was.
    if (!isFullScreenSupported) {
      return false;
    }
    if (isFullScreen == doFullScreen) {
      return isFullScreen;
    }
    // The remote view's border is shown only in windowed mode; the scroll pane border follows the
    // same rule below.
    remoteWindow.enableBorder(!doFullScreen);
    if (doFullScreen) {
      // The current windowed bounds are saved so leaving full screen restores the size and place
      // the user had.
      preferredBounds = getBounds();
      // dispose comes before setUndecorated because AWT only allows changing decoration on a frame
      // that is not displayable.
      dispose();
      setUndecorated(true);
      gs.setFullScreenWindow(SwingUtilities.getWindowAncestor(this));
      Dimension screenSize = getToolkit().getScreenSize();
      setBounds(0, 0, screenSize.width, screenSize.height);
    }
    else {
      // Leaving full screen waits in 250 ms steps while the native check reports the active window
      // on another desktop; a failure of that check is logged and the switch goes ahead.
      try{
        while(WindowsUtil.isActiveWindowOnOtherDesktop()){
          ThreadUtil.snore(250);
        }
      }
      catch (Throwable t){
        log.error(t.getMessage());
      }
      gs.setFullScreenWindow(null);
      dispose();
      setUndecorated(false);
      setBounds(preferredBounds);
    }
    // The mode flag is updated only after the switch has been carried out.
    isFullScreen = doFullScreen;
    scrollPane.setBorderVisible(!isFullScreen);
    doLayout();
    // Needed because dispose hid the frame in both branches.
    setVisible(true);
    // After entering full screen, the controlling-user combo's popup is opened and closed once
    // following a 100 ms pause.
    if (isFullScreen) {
      ThreadUtil.snore(100);
      desktopControlPanel.getControllingUserCombo().setPopupVisible(true);
      desktopControlPanel.getControllingUserCombo().setPopupVisible(false);
    }
    return isFullScreen;
  }

  /**
   * Gets the preferred size of this window.
   *
   * @return The preferred size of this window.
   */
  public Dimension getPreferredSize() {
    // Caps the inherited preferred size at the screen width and the screen height minus 100.
    // Example: on a 1920x1080 screen, 2000x1050 becomes 1920x980.
    Dimension prefSize = super.getPreferredSize();
    Dimension screenSize = getToolkit().getScreenSize();
    int maxWidth = screenSize.width;
    int maxHeight = screenSize.height - 100;
    if (prefSize.width > maxWidth) {
      prefSize.width = maxWidth;
    }
    if (prefSize.height > maxHeight) {
      prefSize.height = maxHeight;
    }
    return prefSize;
  }

  /**
   * Shows a Warning Message explaining that the current user does not
   * have permission to control the desktop device.
   */
  public void showPermissionWarningForDesktopControl() {
    // This and the two warnings below are suppressed in full screen mode, where no dialog is
    // shown.
    if (isFullScreen) {
      return;
    }
    SVOptionPane.showMessageDialog(this,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_BODY,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_DESKTOP_TITLE,
                                        0);
  }

  /**
   * Shows a Warning Message explaining that the current user does not
   * have permission to use Ctrl+Alt+Delete on the desktop device.
   */
  public void showPermissionWarningForCtlAltDel() {
    if (isFullScreen) {
      return;
    }
    SVOptionPane.showMessageDialog(this,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_BODY,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_PERMISSION_WARNING_CTRL_ALT_DEL_TITLE,
                                        0);
  }

  /**
   * Shows a Warning Message explaining that the current user is not currently
   * the controlling user of the desktop device.
   */
  public void showControlRequiredWarning() {
    if (isFullScreen) {
      return;
    }
    SVOptionPane.showMessageDialog(this,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_BODY,
                                        UIStrings.
                                        STRING_MANAGEMENT_FRAME_WARNING_CONTROLLING_USER_TITLE,
                                        0);
  }

  public void windowOpened(WindowEvent e) {}

  /**
   * Handles window closing event
   *
   * @param e The window event generated
   */
  public void windowClosing(WindowEvent e) {
    // Closing from the title bar runs the same shutdown as a lost connection, including the stop
    // request and removal from the active list.
    close();
  }

  public void windowClosed(WindowEvent e) {}

  /**
   *  Does nothing.
   *
   * @param e The window event generated
   */
  public void windowIconified(WindowEvent e) {}

  /**
   *  Does nothing.
   *
   * @param e The window event generated
   */
  public void windowDeiconified(WindowEvent e) {}

  /**
   *  Does nothing.
   *
   * @param e The window event generated
   */
  public void windowActivated(WindowEvent e) {}

  /**
   * Handles loss of focus for this window.
   *
   * @param e The window event generated
   */
  public void windowDeactivated(WindowEvent e) {

    //if the window was just made full screen,
    //this might trigger a deactivate message.
    //In that case it would be annoying to put back out of full screen,
    //this checks for that case, and avoid it
    if (isFullScreen && (System.currentTimeMillis() - fullScreenTransitionTime > 2000)) {
      // Example: with a transition at time t, a deactivation at t+1500 is ignored, while one at
      // t+2500 deselects the full screen check box.
      desktopControlPanel.getFullScreenCheckBox().setSelected(false);
    }
  }

  /**
   * Does nothing.
   *
   * @param e The component event generated
   */
  public void componentHidden(ComponentEvent e) {}

  /**
   * Does nothing.
   *
   * @param e The component event generated
   */
  public void componentMoved(ComponentEvent e) {}

  /**
   * Does nothing.
   *
   * @param e The component event generated
   */
  public void componentShown(ComponentEvent e) {}

  /**
   * Handles window resize event. Ensures that we don't allow the
   * window to resize to a smaller size than MINIMUM_FRAME_WIDTH x MINIMUM_FRAME_HEIGHT
   *
   * @param e The component event generated
   */
  public void componentResized(ComponentEvent e) {
    // Enforces the 750x500 minimum by resizing again. Example: dragging to 600x800 becomes
    // 750x800, and a size already at or above the minimum is set unchanged.
    setSize(Math.max(MINIMUM_FRAME_WIDTH, getWidth()), Math.max(MINIMUM_FRAME_HEIGHT, getHeight()));
    // The null check covers resize events that arrive after close() has cleared remoteWindow.
    if (remoteWindow != null) {
      remoteWindow.respondToSizeChange();
    }
  }

  /**
   * Handles the 'Minimize' 'Restore' button
   *
   * @param e The action event generated
   */
  public void actionPerformed(ActionEvent e) {
    // Only the glass pane button is handled; each click flips the control panel between shown and
    // hidden.
    if (e.getSource() == minimizeButton) {
      setDesktopControlPanelVisible(!isDesktopControlPanelVisible());
    }
  }

  /**
   * Sets every cached time to 0, which is more than trustDuration before the current time, so
   * these slots count as expired rather than as valid entries.
   */
  static void initPermissionMemory() {
    for(int i = 0; i < memorySize; i++) {
      memoryTimes[i] = 0;
    }
    isPermissionMemoryInitialized = true;
  }

  /**
   * Returns whether the current user holds the given permission on the
   * given device; answers are cached for trustDuration milliseconds.
   */
  public static boolean getIsPermissionEnabledForCurrentUser(long deviceID, int permissionIndex) {
    // The cache is set up on first use by any frame, since these arrays are static.
    if (!isPermissionMemoryInitialized) {
      initPermissionMemory();
    }
    int oldestIndex = 0;
    long currentTime = System.currentTimeMillis();
    for(int i = 0; i < memorySize; i++) {
      long time = memoryTimes[oldestIndex];
      if (time < memoryTimes[oldestIndex]) {
        oldestIndex = i;
      }
      // Slots marked -1 have expired and are skipped.
      if (time == -1) {
        continue;
      }
      // An entry older than trustDuration, here 10000 ms, is marked -1 so it is never returned.
      boolean isOutdated = (currentTime - time) > trustDuration;
      if (isOutdated) {
        memoryTimes[i] = -1;
        continue;
      }
      // A live entry for the same device ID and permission index answers directly, with no grant
      // lookup.
      if (memoryDeviceIDs[i] == deviceID && memoryPermissionIndexes[i] == permissionIndex) {
        return memoryIsPermitted[i];
      }
    }
    ClientUserItem userData = AuthorizationUtil.getRootUser();
    long userID = userData.getUserItemId();
    // A negative user ID returns false at once, and that answer is not cached.
    if (userID < 0) {
      return false;
    }
    // On a cache miss the grant lookup runs. Its result is stored with the current time, device ID
    // and permission index, so repeat checks within the trust period are answered from memory.
    boolean isPermitted = GrantItemUtil.getGrantePermissionByDeviceItemIdAndUserItemId(deviceID, userID, permissionIndex);
    memoryTimes[oldestIndex] = System.currentTimeMillis();
    memoryDeviceIDs[oldestIndex] = deviceID;
    memoryPermissionIndexes[oldestIndex] = permissionIndex;
    memoryIsPermitted[oldestIndex] = isPermitted;
    return isPermitted;
  }

  /**
   * Runs when authorization data changes while the subscription is active. The control level is
   * recomputed through the cache, and the frame closes when the user has lost all access.
   */
  public void notifyAuthorizationChanged() {
    int allowedControlLevel = getAllowedControlLevel();
    if (allowedControlLevel == FastDesktopConstants.CONTROL_LEVEL_NONE) {
      close();
    }
  }



}
