package lorlelin.webTop.client.gui3;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.apps.nas.DeviceLANServer;
import lorlelin.webTop.client.gui3.b.HomeFrameActions;
import lorlelin.webTop.client.gui3.d.AlertManagerDialog;
import lorlelin.webTop.client.gui3.i.SecurityMonitorDialog;
import lorlelin.webTop.client.gui3.l.TransferStatusDetails;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui35.InfoBar;
import lorlelin.webTop.device.disksharing.DiskNameTracker;

/**
 * Main home window of the client, kept as a singleton.
 */
public class TXHomeFrame
           extends SVRigidMinimumJFrame
           implements AuthorizationChangeNotifyListener,
                      CommunicationStatusListener,
                      ActionListener, HomeFrameActions, DeviceStateListener {
//// BEGIN Constants \\\\

	public static final int PANE_WIDTH_MINIMUM_TABS = 865;
	public static final int PANE_HEIGHT_MINIMUM = 400;

	/**
	 *  How far to actually inset the main panel from the mount.
	 */
	public static final int MAIN_PANEL_INSET_FROM_MOUNT = 5;
	
	/**
	 * How far to overlap JSplitPane on top of the mainPanel
	 */
	public static final int SPLITPANE_HORIZONTAL_INSET_FROM_MAINPANEL = 0;
	
	/**
	 * The thickness of the webTop client window resizing border. 
	 * (Used to hint to the user where to click to resize the window)
	 */
	public static final int DIVIDER_SIZE = 5;
	
	/**
	 * Leaves room for the frame insets. For example, left and right insets of 4 give a minimum
	 * width of 888.
	 */
	public static final int MINIMUM_FRAME_WIDTH = 880 + SVStyle.globalDefaultJFrameInsets.left + SVStyle.globalDefaultJFrameInsets.right;
	public static final int MINIMUM_FRAME_HEIGHT = 530;
	
//// END Constants \\\\


//// BEGIN Data Members \\\\
	
	/**
	 *  A Synch object to which outside clients can
	 *  synchronize in order to obtain access to this singleton.
	 */
	public Object homeFrameSynchObject = new Object();
	
	/**
	 *  Private static stateful data
	 */
	private static volatile TXHomeFrame homeFrameSingleton;
	
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;
	private HomeTabsPanel tabsPanel;

	private boolean isConnected;
	
	// Status of runnable launched by startLocalLANDetectionThread().
	private volatile boolean continueLANDetection; 
	
	private final lorlelin.webTop.client.gui3.b.MainMenuBuilder mainMenu = new lorlelin.webTop.client.gui3.b.MainMenuBuilder();

	private InfoBar indicatorBar;
	
//// END Data Members \\\\
	
	
//// BEGIN Singleton methods \\\\
	
	private TXHomeFrame() {
		// Only getTXHomeFrameSingleton calls this, through the event thread. Any exception below
		// is printed and swallowed, so the constructor always returns and the singleton is still
		// assigned, even if only part of the frame was built.
		super("", new Dimension(MINIMUM_FRAME_WIDTH, MINIMUM_FRAME_HEIGHT),
		        UserPreferences.NAME_HOME_FRAME);
		
		System.out.println("CREATING TXHOMEFRAME");
		
		try {
			setIconImage(SVStyle.getApplicationIcon());

			setTitle(getFrameTitle());
			
			// Initialize online status.
			isConnected = true;
			
			// The device state listener is registered before the tabs panel exists.
			// onDeviceStateChange must therefore tolerate a null tabsPanel.
			DeviceStateManager.getSingleton().addDeviceStateListener(this);
			DeviceStateManager.getSingleton().startDeviceStateDetectionThread();
	
			// Build the main UI. 
			setupMainPanel();
			
			setupCursor();
			
	        if (UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_SHOW_SECURITY_MONITOR)) {
	            openSecurityMonitor();
	        }
	
			// Select the first tab.
			tabsPanel.setSelectedTab(0);
			
			CommunicationInitializer.addConnectionStatusChangeListener(this);
			CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this); 
			
			pack();
			
			updateToolbarButtons();
			
			setupHelpAction();

			indicatorBar.updateNotesButton(isConnected);
			respondToOnlineState(isConnected);

			// Track local LAN devices status.
			startLocalLANDetectionThread();

			// Blocks the constructing thread, polling every 100 ms, until the SYNCH_1 hold is
			// released. The frame becomes visible only after that.
			while (lorlelin.webTop.client.apps.AppRegistry.isHoldAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1))
			    try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); };
			
			setVisible(true);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

	}
	
	/**
	 * Un-thread-safe accessor.  This returns a static singleton
	 * for clients who actually know what they're doing.
	 * 
	 * @return  An instance of the singleton, or null
	 */
	public static TXHomeFrame getUnsynchedTXHomeFrameSingleton() {
		// Returns null before the first construction finishes and after
		// destroyTXHomeFrameSingleton.
		return homeFrameSingleton;
	}
	
	/**
	 * Access the singleton.  If it does not exist yet, it is created on the
	 * event thread and this method polls until it is available.
	 * 
	 * @return The singleton
	 */
	public static synchronized TXHomeFrame getTXHomeFrameSingleton() {
		// Throws IllegalStateException when there is no root user, even if a frame already exists.
		if(AuthorizationUtil.getRootUser() == null) {
			throw new java.lang.IllegalStateException("Cannot initialize TXHomeFrame when " +
					"the user doesn't have any Authorization info");
		}
		
		// See if the singleton exists
		if(homeFrameSingleton == null) {
			// Invoke the singleton's constructor on the event thread
			Runnable runner = new Runnable() {
				public void run() {
					// The volatile field is written only after the constructor returns. Pollers
					// therefore see either null or the finished object.
					homeFrameSingleton = new TXHomeFrame();
				}
			};
			
			lorlelin.util.ThreadUtil.runOnEventThread(runner);
		} 
		
		// Polls every 500 ms until the event thread has stored the instance. The method is
		// synchronized, so other callers block here in the meantime.
		while(homeFrameSingleton == null) {
			System.out.println("Waiting 500ms for homeFrameSingleton...");
			lorlelin.util.ThreadUtil.snore(500);
		}
		
		// The sharing tab is revalidated and laid out on every access, not just on creation.
		homeFrameSingleton.tabsPanel.getSharingTab().validate();
		homeFrameSingleton.tabsPanel.getSharingTab().doLayout();		
		
		return homeFrameSingleton;
	}

	/**
	 * Threads, singletons, the indicator bar and dispose are handled only for a displayable frame.
	 * Closing the tabs panel and removing the listeners happen in every case.
	 */
	public static synchronized void destroyTXHomeFrameSingleton() {
		if (homeFrameSingleton == null) {
			return;
		}
		if (homeFrameSingleton.isDisplayable()) {
			
			DeviceStateManager.getSingleton().removeDeviceStateListener(homeFrameSingleton);
			DeviceStateManager.getSingleton().stopDeviceStateDetectionThread();

			homeFrameSingleton.stopLocalLANDetection();
			AlertManagerDialog.destroySingleton();
			lorlelin.webTop.client.gui3.c.PopupNoteDialog.destroySingleton();
			TransferStatusDetails.destroySingleton();
			lorlelin.webTop.client.gui3.l.TransferStatusPopup.destroySingleton();
			
	        // The preference is read before the security monitor is destroyed and written back
	        // afterwards. The value in effect at destroy time is the one that persists.
	        boolean securityMonitorOpen = UserPreferences.getUserPreferencesSingleton().
	                getBoolean(UserPreferences.NAME_SHOW_SECURITY_MONITOR);
	        SecurityMonitorDialog.DestroySecurityMonitorSingleton();
	        UserPreferences.getUserPreferencesSingleton().setBoolean(
	                UserPreferences.NAME_SHOW_SECURITY_MONITOR.toString(), 
	                		securityMonitorOpen,
	                		true);
	        
	        homeFrameSingleton.indicatorBar.resetNotesButtonIcon();
			homeFrameSingleton.indicatorBar.close();
			homeFrameSingleton.dispose();
		}
		// Dispose the tabs panel.
		try {
			// A failure here is only logged, so listener removal and clearing the field still run.
			homeFrameSingleton.tabsPanel.close();
		} catch (Exception ex) {
		    System.out.println("[destroyTXHomeFrameSingleton] exception when close tabs panel:" + ex);
		}	    
		
		CommunicationInitializer.removeConnectionStatusChangeListener(homeFrameSingleton);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(homeFrameSingleton);
		// Cleared last, so the next getTXHomeFrameSingleton call builds a new frame.
		homeFrameSingleton = null;
	}
	
//// END Singleton methods \\\\


//// BEGIN GUI setup methods \\\\
	
	private void setupCursor() {
		ImageIcon textcursor = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_LEFT_POINTER);
		// The hotspot (16,1) is the pixel in the cursor image that marks the click point.
		Cursor custom = java.awt.Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16,1), "test");
		setCursor(custom);
	}

	private void setupMainPanel() {
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
		setContentPane(mainPanel);
		mainPanel.setOpaque(true);

		// Add MainMenu
		mainMenu.setupMenu(this, this);
		JMenuBar menuBar = mainMenu.getMenuBar();
		mainPanel.add(menuBar);
		// Grid rows: the menu bar is row 0, the branding area and indicator bar share row 1, and
		// the tabs panel is row 2.
		mainPanelLayout.setConstraints(menuBar, 
				new SVGridBagConstraints(0, 0, 1, 1, 0, 0,
						new Insets(1, 0, 0, 0), 
						17, 
						1)
		);

		setupOfflineShade();

		setupBrandingArea();

		// Add indicator bar
		indicatorBar = new InfoBar();
		mainPanel.add(indicatorBar);
		mainPanelLayout.setConstraints(indicatorBar, 
				new SVGridBagConstraints(0, 1, 
						1, 1, 100, 0,
						new Insets(0, 0, 0, 0), 
						17, 
						2)
		);

		setupTabsPanel();
	}
	
	private void setupBrandingArea() {
		JLabel brandingArea = new JLabel();
		brandingArea.setOpaque(false);
		
		// Branding area for AWD
		if(SVStyle.getAlliance().equals("AWD")) {
			brandingArea.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_COBRANDING_PRIRITIA_AND_WD));
			brandingArea.setToolTipText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_HOMEFRAME_BRANDING_TOOLTIP_PRIRITIA).toString());
		}
		
		// Branding area for AWDNAS
		if(SVStyle.getAlliance().equals("AWDNAS")) {
			brandingArea.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_COBRANDING_WD_NAS));
			brandingArea.setToolTipText(null);
		} else if(SVStyle.getAlliance().equals("AHCC") || SVStyle.getAlliance().equals("AHCR")){
			brandingArea.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_COBRANDING_PRIRITIA_AND_HGC));
			brandingArea.setToolTipText(null);
		} else {
			brandingArea.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_BRANDING_PRIRITIA));
			brandingArea.setToolTipText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_HOMEFRAME_BRANDING_TOOLTIP_PRIRITIA).toString());
		}
		
		mainPanel.add(brandingArea);
		mainPanelLayout.setConstraints(brandingArea, 
				new SVGridBagConstraints(0, 1, 
						1, 1, 0, 0,
						new Insets(0, 0, 0, 0), 
						17, 
						0)
		);		
	}
	
	private void setupTabsPanel() {
		// Gives the tabs a minimum size of 865 x 400.
		tabsPanel = new HomeTabsPanel(PANE_WIDTH_MINIMUM_TABS, PANE_HEIGHT_MINIMUM);
		
		mainPanel.add(tabsPanel);
		mainPanelLayout.setConstraints(tabsPanel, 
				new SVGridBagConstraints(0, 2, 
						1, 1, 100, 100,
						new Insets(0, 0, 0, 0), 
						10, 
						1)
		);
	}
	
//// END GUI setup methods \\\\

	
//// BEGIN Getters and setters \\\\

	public lorlelin.webTop.client.gui3.b.MainMenuBuilder getMainMenu() {
		return mainMenu;
	}
	
	public static boolean isFileTransferLogoutConfirmed() {
		int status = SVOptionPane.showConfirmDialog(
				null, 
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_BODY, 
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_TITLE, 
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE
		);

		return status == JOptionPane.YES_OPTION;
 	}

//// END Getters and setters \\\\

	
//// BEGIN Right panel methods \\\\

	private void setupOfflineShade() {
	}
	
	/**
	 * Build the title of TXHomeFrame
	 */
	private String getFrameTitle() {
		String computerName =  lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getRootNodeName();
		UserItem userItem = AuthorizationUtil.getRootUser();
		// With no root user the first name is empty. With no computer name the title is just the
		// first name.
		String firstName = userItem == null ? "" : userItem.getFirstName();
		if(computerName != null) {
			String formattedDate = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_APPLICATION_TITLE_DETAILED, 
					"FIRSTNAME", firstName, "COMPUTER", computerName);
			return formattedDate;
		}
		else {
			return firstName;
		}
	}
	
	public void updateDisplayedInfo() {
		// Update asynchronously on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				indicatorBar.updateNotesButton(isConnected);
				setTitle(getFrameTitle());
				tabsPanel.updateAllTabs();
				indicatorBar.updateTrialStatusIndicator();
			}
		});
	}

	/*************************
	 * Online/Offline Methods
	 *************************/
	
	private void respondToOnlineState(boolean newIsConnected) {
	    
		// Menus, the offline cover and the tabs change only on a real transition. Calls that
		// repeat the current state do nothing.
		if (isConnected == newIsConnected) {
			// isConnected hasn't changed... so we don't care.  return.
			return;
		}
		
		isConnected = newIsConnected;
		
		setMenusEnabledForOnlineState();
		
		tabsPanel.showTranslucentCoverPanel(!isConnected);

	}

	private void setMenusEnabledForOnlineState() {
		// Ask the main menu object to do it for us
		mainMenu.notifyIsConnected(isConnected);
		
		// Same for notes button and others
		indicatorBar.notifyIsConnected(isConnected);

		tabsPanel.setOnline(isConnected);

		// Going offline discards the k singleton. It is destroyed again on frame teardown.
		if (isConnected == false) {
			AlertManagerDialog.destroySingleton();
		}
	}

	public void notifyAuthorizationChanged() {
		updateDisplayedInfo();
	}
	
	public void notifyCommunicationStatus(int status) {
		// Only status 1 counts as online. Every other value is treated as offline.
		if ( status == 1) {
			receiveRemoteDeviceConnectionInfo(true);	
		} else {
			receiveRemoteDeviceConnectionInfo(false);
		}
	}

	/**
	 *  Updates the frame for the given online state.
	 *  
	 * @param isOnline
	 */
	public void receiveRemoteDeviceConnectionInfo(boolean isOnline) {
		respondToOnlineState(isOnline);
	}

	public void actionPerformed (ActionEvent e) {
		// Forward the event to the menu and the indicator bar
		mainMenu.actionPerformed(e);		
		indicatorBar.actionPerformed(e);
	}
	
	public void openSecurityMonitor() {
	    SecurityMonitorDialog.getSecurityMonitorDialogSingleton(tabsPanel).setVisible(true);
	}

	public void doLogout() {
		boolean doLogout = true;
		// Asks for confirmation only while file transfers are counted; otherwise logout proceeds
		// at once.
		if ( lorlelin.webTop.client.gui3.l.TransferStatusTracker.getSingleton().getDeviceTransferCountOfTypeFile() > 0)
		{
			doLogout = isFileTransferLogoutConfirmed();	
		}
		if ( doLogout) {
		   lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().doLogout(true,false);
		}
	}

	public void updateTab(int tabID) {
		switch(tabID) {
		// Only the sharing tab has a refresh here. Other IDs are ignored.
		case 3:
			tabsPanel.getSharingTab().setInitialStateOfShareButtons();
			break;
		}
	}
	
	public void updateToolbarButtons() {
		mainMenu.updatelMenuCheckBoxStatesToMatchPrefs();
	}
	
	public void doMinimize() {
		// Minimizing destroys the whole frame instead of iconifying it.
		destroyTXHomeFrameSingleton();
	}
	
	public HomeTabsPanel getTabsPanel() {
		return tabsPanel;
	}
	
	public void setSelectedTab(int whichTab) {
		tabsPanel.setSelectedTab(whichTab);
	}
	
	public void respondToTableSetUpdate() {
		updateDisplayedInfo();
		indicatorBar.checkIfNoteButtonShouldFlash();
	}
	
	// Enable Help function when user press F1 key 
	public void setupHelpAction() {
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		
		// Create an input map to map F1 to HELP_ACTION_KEY
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
		// WHEN_IN_FOCUSED_WINDOW makes F1 work whichever child component has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
		
		// Create action to launch the Help page
		AbstractAction abstractAction = new AbstractAction() {
	        public void actionPerformed( ActionEvent e ) {
	        	lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
	        }
	    };
	    
	    // Link it up
	    getRootPane().getActionMap().put( HELP_ACTION_KEY, abstractAction);
	}
	
	/**
	 * Start runnable thread to track Local devices.
	 */
	private void startLocalLANDetectionThread() {
		// The flag is set before the thread starts. Stopping only clears it, so the thread exits
		// after its current sleep, up to 3 s later.
		continueLANDetection = true;
		
		Thread thread = new Thread()
		{
			public void run() {
				// Save the LAN detection status for local node.
				HashMap nodeStatusMap = new HashMap();
				while (continueLANDetection) {
					// Get access of all local devices.
					List allNodes = AuthorizationUtil.getRootUser().getNodes();
					boolean changeOccured = false;
					// Keep tracking a list of nodes status.
					for (int i = 0; i < allNodes.size(); i++) {
						NodeItem node = (NodeItem)allNodes.get(i);
	    				// Have to be a NAS device, and have to be present.
						if (node.isNAS() && lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().isPresent(node)) {
							boolean isWithinLAN = NodeUtil.isNodeOnLAN(node);
							// If the current status is not in LAN, or is in LAN, and IP detection is enabled.
							if (isWithinLAN == false || DeviceLANServer.isEnableLocalIPDetction())
							{
								Boolean nodeStatus = (Boolean)nodeStatusMap.get(node.getNodeId());
								// A node's first sighting counts as a change, so the first pass
								// refreshes the tabs if any node qualifies.
								if (nodeStatus == null || nodeStatus.booleanValue() != isWithinLAN)
								{
									// If status changed, then save it, and all associated tabs need to be updated.
									nodeStatusMap.put(node.getNodeId(), isWithinLAN);
									changeOccured = true;
								}
							}
						}
					}
					
					if (changeOccured)
					{
						// If the status of local device changed, then update tab pages.
						DiskNameTracker.getDiskNameTracker().update();
						updateDisplayedInfo();	
					}
					
					// Wait a moment than check again.
					try {
						// The list is polled every 3 s.
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Set continue track status to be false.
	 */
	private void stopLocalLANDetection() {
		continueLANDetection = false;
	}
	
//// END Right panel methods \\\\
	
	public void validate() {
		// The style is reapplied before every layout pass.
		SVStyle.setupStyle();
		super.validate();
	}
	
    /**
     *  Called when the device state changes.
     */
    public void onDeviceStateChange() {
    	// Repopulate the table
        if (tabsPanel != null) {
            // May be called before setupTabsPanel has run.
            tabsPanel.updateAllTabs();
        }
    }
}
