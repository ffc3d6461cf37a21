/*
 * Shows a modal dialog for one device item in which the user can rename it and expand the current
 * connection type, then applies a changed name through an authorization transaction. doDialog
 * clones the user authorization agent and gets a local copy of the item. A factory builds the
 * dialog and calls initialize, and show() blocks until the dialog is disposed. If OK was pressed
 * and data changed, the name is set, updated and committed. The name field is static, so the text
 * read after show() comes from whichever instance was initialized last. isCancelled starts true,
 * and only processOK clears it.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.channel.ConnectionInfo;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.networkInfo.UserSideNetworkInfo;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.ButtonPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * A dialog which lets the user set various properties for an app / device.
 */
public class DevicePropertiesDialog extends JDialog 
									implements ActionListener, WindowListener 
{
	/**
	 * Item given to initialize; addChangesToTransaction writes the edited name straight into it.
	 */
	private DeviceItem deviceData;
	/**
	 * Starts true so that Escape, which only disposes, and the window close button both count as a
	 * cancel; only processOK sets it false.
	 */
	private boolean isCancelled = true;
	
	// Layout
	private GridBagLayout mainPanelLayout;
	
	private SVRoundedGradientImagePanel mainPanel;
	
	private SVStyleLabel labelHeader;
	private SVStyleLabel labelName;
	private SVStyleLabel labelPriority;
	private JButton buttonMoreInfo;
	
	private SVStyleLabel labelCurrentConnection;
	private SVStyleLabel labelCurrentConnectionType;
	
	/**
	 * Built and preselected but never shown; isDataChanged still compares its value against
	 * initialPriorityValue.
	 */
	private JComboBox comboBoxPriority;
	private SVStyleButton buttonCancel;
	private SVStyleButton buttonOK;
	
	/**
	 * Static, so it is shared by every instance and replaced by each initialize; doDialog reads
	 * the edited name from it after the dialog closes.
	 */
	private static JTextField textFieldName;
	/**
	 * Only created for a drive or folder the user may edit; otherwise it stays null.
	 */
	private JTextField labelDirLocation;
	
	// Save initial values for comparison
	private int initialPriorityValue;
	/**
	 * Baseline for isNameChanged, taken from the item before any edit.
	 */
	private String initialName;
	
	/**
	 * Only the value 4 changes behaviour: it forces the read-only view even when permission is
	 * granted.
	 */
	private int deviceState;
	
	/**
	 * Execute the dialog for a device data item with the default device state.
	 */
	public static boolean doDialog(Frame owner, DeviceItem deviceData) {
		// State 0 is not 4, so the normal permission check decides whether the name is editable.
		return doDialog(owner, deviceData, 0);
	}
	
	/**
	 * Execute the dialog with the given parameters.
	 * 
	 * @return false if an error occurred while processing the changes
	 */
	public static boolean doDialog(Frame owner, DeviceItem deviceData, int deviceStateIn) {
		// Stays true for cancel and for an unchanged OK; only a thrown exception turns it false.
		boolean isSuccess = true;
		
		try {
			// The edit runs on a clone of the user agent, and the transaction committed below is
			// this clone's; the dialog itself edits the local reference, not the caller's object.
			AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
			// Assumes the local reference is a ClientDeviceItem; a ClassCastException is caught
			// below and reported as false.
			ClientDeviceItem guiDeviceItem =
				(ClientDeviceItem) transactionAuthAgent.getLocalReference(deviceData);
	
			
			DevicePropertiesDialog properties = 
				createDevicePropertiesDialog(owner, guiDeviceItem, deviceStateIn);			
			// The dialog is modal, so this blocks until processOK, processCancel or the Escape
			// action disposes it.
			properties.show();
			
			if (!properties.getIsCancelled()) {
				// Compared after dispose; the components still hold the values the user left in
				// them.
				if (properties.isDataChanged()) {
					// Only the name is applied
					guiDeviceItem.setName(textFieldName.getText());
					
					// The item gets the same agent whose transaction is committed two lines below.
					guiDeviceItem.setAuthorizationAgent(transactionAuthAgent);
					guiDeviceItem.update();
					transactionAuthAgent.commitTransaction();
					
					// isSuccess is always true at this point, so the message always reports true.
					System.out.println("Process Transaction successful: " + isSuccess);
					
				} else {
					System.out.println("No changes to be processed");
				}
			}
		} catch (Exception e) {
			// Any failure, from agent lookup, dialog building, update or commit, is printed and
			// turned into a false result, and the commit may not have run.
			e.printStackTrace();
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	/**
	 * Create a device properties dialog object.
	 */
	public static DevicePropertiesDialog createDevicePropertiesDialog(Frame owner, 
			DeviceItem deviceData, int deviceStateIn) {
		String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_PROPERTIES_TITLE).getString();
		DevicePropertiesDialog properties = 
			new DevicePropertiesDialog(owner,dialogTitle);
		// The constructor alone gives an empty dialog; initialize must run before the dialog is
		// shown.
		properties.initialize(deviceData, deviceStateIn);
		return properties;
	}
	

	/**
	 * Create a device properties dialog object owned by a dialog.
	 */
	public static DevicePropertiesDialog createDevicePropertiesDialog(Dialog owner, 
			DeviceItem deviceData, int deviceStateIn) {
		String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_PROPERTIES_TITLE).getString();
		DevicePropertiesDialog properties = 
			new DevicePropertiesDialog(owner,dialogTitle);
		// Same as the Frame factory; only the owner type differs.
		properties.initialize(deviceData, deviceStateIn);
		return properties;
	}
	
	/**
	 * Initialize this object from the device item and other parameters
	 * @param deviceDataIn
	 * @param deviceStateIn
	 */
	private void initialize( DeviceItem deviceDataIn, int deviceStateIn) {
		deviceState = deviceStateIn;
		deviceData = deviceDataIn;
		
		mainPanelLayout = new GridBagLayout();
	    // The panel becomes the content pane, so every component below is added to it under grid
	    // bag constraints.
	    mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1,SVStyle.SV_CHANGED_WINDOW_COLOR,5,SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setContentPane(mainPanel);
			
		int deviceIcon = ImageUtilities.getMediumDeviceIconID(deviceData);	
		// The header text has its DEVICE token replaced by the device's current name, not by the
		// edited one.
		String headerStr = UIStrings.getStringWithTokenReplace(UIStrings.
				STRING_DIALOG_PROPERTIES_HEADER, "DEVICE", deviceData.getName());
		labelHeader = new SVStyleLabel(deviceIcon,
				new SVNonConstantString(headerStr), SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		
		labelName = new SVStyleLabel( UIStrings.
				STRING_DIALOG_PROPERTIES_NAME,
				SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
				
		labelPriority = new SVStyleLabel( UIStrings.
				STRING_DIALOG_PROPERTIES_PRIORITY,
				SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		
		SVStyleLabel labelMoreInfo = new SVStyleLabel( UIStrings.
				STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_MORE_INFO,
				SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		
		buttonCancel = new SVStyleButton( 
				UIStrings.STRING_DIALOG_PROPERTIES_CANCEL,
				SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

		buttonOK = new SVStyleButton(
					UIStrings.STRING_DIALOG_PROPERTIES_OK,
					SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		
		// Final so that the anonymous listener below can swap between the two icons.
		final ImageIcon rightArrowIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_RIGHT_ARROW);
		final ImageIcon downArrowIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_DOWN_ARROW);
		buttonMoreInfo = new JButton(rightArrowIcon);
		// Toggles the connection details. The visibility of labelCurrentConnectionType decides the
		// direction: hidden shows both labels with the down arrow, shown hides them again with the
		// right arrow.
		buttonMoreInfo.addActionListener( new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				// Assigned later in initialize, but before any click can happen, so it is set
				// here.
				if ( labelCurrentConnectionType.isVisible() ){
					labelCurrentConnectionType.setVisible(false);
					labelCurrentConnection.setVisible(false);
					buttonMoreInfo.setIcon(rightArrowIcon);
				}else{
					labelCurrentConnectionType.setVisible(true);
					labelCurrentConnection.setVisible(true);
					buttonMoreInfo.setIcon(downArrowIcon);
					// Shift or Ctrl click also opens the network info
					if( (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)) != 0){
						UserSideNetworkInfo dlg = new UserSideNetworkInfo(deviceData);
						dlg.start();
					}
				}
			}
		});
		buttonMoreInfo.setContentAreaFilled(false);
		buttonMoreInfo.setBorder(BorderFactory.createEmptyBorder());
		
		labelCurrentConnection = new SVStyleLabel( UIStrings.
				STRING_DIALOG_PROPERTIES_CURRENT_CONNECTION,
				SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		
		ParticipantId remoteParticipantId = 
			CommunicationUtility.generateDeviceParticipantId(deviceData);
		ParticipantManager participantManager =
			CommunicationFactory.getSingleton().getParticipantManagerSingleton();
		// Defaults for a failed lookup: type -1 falls to the inactive text in
		// translateConnectionTypeToString.
		int type = -1;
		double fastSpeed = -1;
		ConnectionInfo connectionInfo = null;
		// A null result from the manager throws on getConnectionType and is caught, leaving
		// connectionInfo null, so no speed is appended later.
		try{
			connectionInfo = 
				participantManager.getNodeConnectionInformation(remoteParticipantId);
			type = connectionInfo.getConnectionType();
		}catch(Exception e){
			System.out.println("Can not get connection information.");
		}
		StringBuffer connectionDec = new StringBuffer(translateConnectionTypeToString(type));
		
		// Off unless the resource turns it on; the speed is then appended only when connection
		// info was obtained.
		final boolean enableDisplaySpeedInProperty = 
			ResourceUtilities.getResourceBoolean(
					"priritia4", 
					"EnableDisplaySpeedInProperty", 
					false);
		if ( enableDisplaySpeedInProperty && connectionInfo != null ){
			fastSpeed = connectionInfo.getFastSpeed();
			connectionDec.append(",");
			// Divides the double speed by 1000, so a fast speed of 250000 adds "250.0" and the
			// label reads "<type>,250.0kb/s".
			connectionDec.append(fastSpeed/1000);
			connectionDec.append("kb/s");
		}
		labelCurrentConnectionType = new SVStyleLabel(
			new SVNonConstantString(connectionDec.toString() ),
			SVStyle.FONT_BUTTON_STANDARD,
			SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		
		// Hidden at start to match the right-arrow icon the toggle button begins with.
		labelCurrentConnection.setVisible(false);
		labelCurrentConnectionType.setVisible(false);
		
		initialName = deviceData.getName();
		textFieldName = new JTextField(initialName);
		
		int deviceType = deviceData.getType();
		// Items of these two types get a read-only name and no Cancel button, whatever the
		// permissions.
		boolean isDriveOrFolder = (deviceType == 14 )
							|| deviceType == 11;
							
		if (isDriveOrFolder)
		{
			textFieldName.setEditable(false);
			// A null cursor makes the field take its parent's cursor, so it no longer shows a text
			// cursor.
			textFieldName.setCursor(null);
			buttonCancel.setVisible(false);

		}
		
		initialPriorityValue = deviceData.getPriorityAttribute();
	    comboBoxPriority = new JComboBox(PriorityChoices.getPriorityLabels());
	    comboBoxPriority.setSelectedIndex(PriorityChoices.getPriorityIndex(initialPriorityValue));
		
		ButtonPanel buttonPanel = new ButtonPanel(buttonOK, buttonCancel, 15);
		buttonPanel.setOpaque(false);
	
		// Dialog Layout
		
		mainPanel.add(labelHeader);
		mainPanel.add(labelName);
		mainPanel.add(textFieldName);
		
		// Constraint rows run from the header, through name, the optional location, more-info and
		// the two connection labels, down to the buttons, so the location row can be left out
		// without moving the others.
		mainPanelLayout.setConstraints(labelHeader,new 
				SVGridBagConstraints(0, 0,2,1,0,0, new Insets(10,10,0,10),SVGridBagConstraints.NORTHWEST,
					SVGridBagConstraints.HORIZONTAL));
				
		mainPanelLayout.setConstraints(labelName,new 
			SVGridBagConstraints(0, 1,1,1,0,0, new Insets(10,10,0,0),SVGridBagConstraints.WEST,
				SVGridBagConstraints.HORIZONTAL));
				
		mainPanelLayout.setConstraints(textFieldName,new 
			SVGridBagConstraints(1, 1,1,1,100,0, new Insets(10,10,0,10),
				SVGridBagConstraints.WEST,
				SVGridBagConstraints.HORIZONTAL));
		
		// The result decides edit rights: when false, the name is read-only, Cancel is hidden and
		// no location row is added.
		boolean isOwnedOrAdmined = AuthorizationUtil.isPermissionEnabledForRootUser(deviceData, 1); 
		
		if (deviceState == 4)
			isOwnedOrAdmined = false; // In this device state, treat it as if not owned or admin'd
		
		// The location row is only added for a drive or folder the user may edit; the same test
		// picks the taller size below.
		if(isDriveOrFolder && isOwnedOrAdmined){
			SVStyleLabel labelDirHeader = new SVStyleLabel( UIStrings.
					STRING_DIALOG_PROPERTIES_LOCATION,
					SVStyle.FONT_BUTTON_STANDARD,
					SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
			// The same text is also set as the tooltip, so a path too long for the field can still
			// be read in full.
			labelDirLocation = new JTextField(DeviceItemUtil.getDisplayableLocationStr(deviceData));
			labelDirLocation.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD,
					SVStyle.getLocale()));
			
			labelDirLocation.setEditable(false);
			labelDirLocation.setCursor(null);
			labelDirLocation.setToolTipText(DeviceItemUtil.getDisplayableLocationStr(deviceData));

			mainPanel.add(labelDirHeader);
			mainPanel.add(labelDirLocation);
			mainPanelLayout.setConstraints(labelDirHeader, new 
					SVGridBagConstraints(0, 2,1,1,0,0, new Insets(10,10,0,0),SVGridBagConstraints.WEST,
							SVGridBagConstraints.HORIZONTAL));
			
			mainPanelLayout.setConstraints(labelDirLocation,new 
				SVGridBagConstraints(1, 2,2,1,100,0, new Insets(10,10,0,10),
					SVGridBagConstraints.WEST,
					SVGridBagConstraints.HORIZONTAL));
		}
		

		
		JPanel moreInfoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		moreInfoPanel.setOpaque(false);
		moreInfoPanel.add(buttonMoreInfo);
		moreInfoPanel.add(labelMoreInfo);
		
		mainPanel.add(moreInfoPanel);
		
		JLabel tempLable = new JLabel( "Current Connection Type:");
		mainPanel.add(labelCurrentConnection);
		mainPanel.add(labelCurrentConnectionType);
		mainPanel.add(buttonPanel);
		
		mainPanelLayout.setConstraints(moreInfoPanel,
				new SVGridBagConstraints( 0, 3,2,1,100,0,
							new Insets(10,10,0,4), SVGridBagConstraints.EAST, 
								SVGridBagConstraints.HORIZONTAL)
		);
		
		mainPanelLayout.setConstraints(labelCurrentConnection,
				new SVGridBagConstraints(0,4,2,1,100,0,
							new Insets(0,10,0,0), SVGridBagConstraints.WEST, 
								SVGridBagConstraints.HORIZONTAL)
		);
		
		mainPanelLayout.setConstraints(labelCurrentConnectionType, 
				new SVGridBagConstraints(0,5,2,1,100,0,
							new Insets(5,20,0,0), SVGridBagConstraints.WEST, 
								SVGridBagConstraints.HORIZONTAL)
		);
		
		mainPanelLayout.setConstraints(buttonPanel,
				new SVGridBagConstraints(0,6,2,1,100,100,
							new Insets(0,0,10,10), SVGridBagConstraints.SOUTHEAST, 
								SVGridBagConstraints.HORIZONTAL)
		); 
			
		// Closing the window goes to processCancel, and both buttons go through actionPerformed.
		addWindowListener(this);
		buttonCancel.addActionListener(this);
		buttonOK.addActionListener(this);
		
		// Priority editing is hidden
		labelPriority.setVisible(false);
		comboBoxPriority.setVisible(false);
		
	    
	    // Applied on top of the drive or folder case; then only OK remains, and it closes without
	    // a change because the name cannot be edited.
	    if (!isOwnedOrAdmined) {
	    	// Read only mode
	    	textFieldName.setEditable(false);
			buttonCancel.setVisible(false);
		}
		
		// Size and position the dialog
		pack();
		// Centering uses the packed size; setSize then fixes the width at 320 and the height at
		// 230 with the location row or 210 without it, and centering is not redone.
		ComponentStyles.centerFrame(this);
		
		if (isDriveOrFolder && isOwnedOrAdmined) 
			setSize(320, 230);
		else
			setSize(320, 210);
		
		setResizable(false);
		
		
		// Escape only disposes, so cancel detection relies on isCancelled still being true; the
		// default button makes Enter act as OK.
		setupHelpAction();
		setupCancelAction();
	 	getRootPane().setDefaultButton(buttonOK);
	}

	
	
	/**
	 * Create dialog object. Use factory methods or initialize() above to
	 * populate dialog with properties.
	 * @param title
	 */	
	private DevicePropertiesDialog(Frame owner, String title) {
		super(owner,title,true);
	}
	
	/**
	 * Create dialog object. Use factory methods or initialize() above to
	 * populate dialog with properties.
	 * @param title
	 */	
	private DevicePropertiesDialog(Dialog owner, String title) {
		super(owner,title,true);
	}

    public void setupCancelAction() {
    	final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
    	
        int noModifiers = 0;
        // False binds the key press, not the release.
        KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, noModifiers, false);
        // WHEN_IN_FOCUSED_WINDOW lets the key work whichever child component has focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(cancelKeyStroke, CANCEL_ACTION_KEY);
        
        AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, cancelAction);
    }
    
    public void setupHelpAction() {
    	final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
    	
        int noModifiers = 0;
        KeyStroke helpKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, noModifiers, false);
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(helpKeyStroke, HELP_ACTION_KEY);
        
        AbstractAction helpAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // F1 opens help through the registered app user, while the dialog stays open.
                lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
            }
        };
        getRootPane().getActionMap().put(HELP_ACTION_KEY, helpAction);
    }

	public boolean getIsCancelled() {
		return isCancelled;
	}

	/**
	 * The title-bar close button is treated like Cancel.
	 */
	public void windowClosing(WindowEvent e) {
		processCancel();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

    /**
     * Translate the device connection type to String
     * @param type
     * @return the string of the connection type
     */
	private String translateConnectionTypeToString( int type ){
		String connectionDesc = null;
		// Types 1 to 6 get their own text; any other value, such as the -1 left by a failed
		// lookup, shows the inactive text.
		switch(type){
		case 1:
			connectionDesc = UIStrings.
				getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_HTTP).
				getString();
			break;
		case 2:
			connectionDesc = UIStrings.
				getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_THROUGH_SERVER_TCP).
				getString();
			break;
		case 3:
			connectionDesc = UIStrings.
			getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_UDP).
			getString();
			break;
		case 4:
			connectionDesc = UIStrings.
			getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_UDP).
			getString();
			break;
		case 5:
			connectionDesc = UIStrings.
			getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_LOCAL_TCP).
			getString();
			break;
		case 6:
			connectionDesc = UIStrings.
			getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_P2P_REMOTE_TCP).
			getString();
			break;
		default:
			connectionDesc = UIStrings.
				getString(UIStrings.STRING_DIALOG_PROPERTIES_CONNECTION_STATUS_INACTIVE).
				getString();
			break;
		}
		return connectionDesc;
	}
	
	/**
	 * Escape does not reach this method; it uses its own action in setupCancelAction.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == buttonCancel) {
			processCancel();
		}
		
		if (source == buttonOK) {
			processOK();
		}
	}


	private void processCancel() {
		isCancelled = true;
		dispose();
	}
	
	private void processOK() {
		// Cleared before dispose so that doDialog, which resumes once the modal dialog closes,
		// sees an accepted dialog.
		isCancelled = false;
		
		if (isDataChanged()) {
			addChangesToTransaction();
		}
		
		dispose();
	}

	
	public int getSelectedPriorityValue() {
		// Maps the combo box index back to a priority value through PriorityChoices.
		return PriorityChoices.getPriorityValue(comboBoxPriority.getSelectedIndex());
	}

	public boolean isPriorityChanged() {
		return (getSelectedPriorityValue() != initialPriorityValue);
	}
	
	
	public boolean isNameChanged() {
		// Exact comparison, so whitespace counts: "Disk " differs from "Disk". The text is read
		// from the shared static field.
		return (!textFieldName.getText().equals(initialName));
	}
	
	public boolean isDataChanged() {
		// Both checks are made, but only the name is ever applied.
		return isPriorityChanged() || isNameChanged();
	}
	
	/**
	 * Apply the edited name to the device item.
	 */
	private void addChangesToTransaction() {
		// Add name change
		if (isNameChanged()) {
			System.out.println("Adding name change to transaction");
			// Through doDialog this is the local reference, and doDialog then sets the same name
			// again before update.
			deviceData.setName(textFieldName.getText());
		}
	}
}
