/*
 * Shows a modal dialog that scans the local machine for a video source and for drive letters,
 * compares them with the devices recorded on a node, and offers each difference as a checkbox the
 * user can accept before the changes are written in one transaction. A background thread runs the
 * scan while the modal show() blocks the caller. Pressing OK starts a second thread on the same
 * Runnable, which applies the checked changes and closes the dialog. The deviceChanges list is
 * filled by startScan and then read by the OK handler, the checkbox listener and
 * processSelectedChanges, and the authorization agent cloned in init is the one later committed.
 * Static helpers also detect, look up and add a local camera and test a drive's vendor and product
 * ids without opening the dialog.
 */
package lorlelin.webTop.client.gui.panel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.TXHomeFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.registration.NodeCreation;

/**
 * Acts as its own Runnable so one instance serves both phases: the first run scans, the second
 * applies the selection, with isInitialScanDone telling them apart.
 */
public class DeviceScanDialog extends SVRigidMinimumJDialog implements ActionListener,ItemListener,WindowListener,Runnable{

	/**
	 * Vendor id that isPassportDrive compares against, ignoring case, after trimming the reported
	 * id.
	 */
	private static final String VENDOR_ID_WD = "WD";

	/**
	 * Each pattern must match the whole trimmed product id: "71F" matches, while "72F" or "710A"
	 * do not.
	 */
	private static final String[] PRODUCT_ID_PASSPORT_REGX = {"7[0-1][0-9a-fA-F]"};

	private SVStyleLabel labelStatus = new SVStyleLabel(UIStrings.STRING_SCANNING_DEVICES, SVStyle.FONT_BUTTON_BOLD);

	private SVStyleLabel labelInstruction1 = new SVStyleLabel(
     UIStrings.STRING_PLEASE_WAIT_DEVICE_SCAN, SVStyle.FONT_BUTTON_STANDARD);

	private JScrollPane changeList = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	/**
	 * Holds one checkbox per proposed change, or a single "no changes" label when the scan finds
	 * nothing.
	 */
	private JPanel changePanel = new JPanel();

	private SVStyleButton buttonOK=new SVStyleButton(UIStrings.STRING_OK,SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);

	private SVStyleButton buttonCancel =  new SVStyleButton(UIStrings.STRING_CANCEL,SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

	private SVNonRectangularLabel scanningImage = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_HARDWARE_DETECTION_LARGE);

	/**
	 * Node as seen through transactionAuthAgent, so the devices startScan reads come from the same
	 * agent that processSelectedChanges commits.
	 */
	private NodeItem nodeData;

	/**
	 * Proposed changes in the order startScan adds them: camera first, then drive removals, then
	 * drive additions; the index also becomes the checkbox's grid row.
	 */
	private Vector deviceChanges = new Vector(10);

	private SVRoundedGradientImagePanel mainPanel;

	/**
	 * Clone of the user's authorization agent; additions are created in it and it is committed
	 * once in processSelectedChanges.
	 */
	private AuthorizationAgent transactionAuthAgent;

	/**
	 * Starts the scan thread before show(), because the dialog is modal and show() does not return
	 * until the dialog is disposed.
	 */
	public static void doModalDialog(JFrame owner, NodeItem nodeData) {
		lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.launchDetector();
		TXHomeFrame.getTXHomeFrameSingleton().getMainMenu().updatePresenceOfManageNASMenuItem();
		DeviceScanDialog deviceScanDialog = new DeviceScanDialog(owner,nodeData);
		Thread thread = new Thread(deviceScanDialog);
		thread.start();
		deviceScanDialog.show();
		// Runs only after the dialog has closed, since show() blocks until then.
		deviceScanDialog.buttonOK.requestFocus();
	}

	/**
	 * Same sequence as the JFrame overload, for a dialog owner.
	 */
	public static void doModalDialog(JDialog owner, NodeItem nodeData) {
		lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.launchDetector();
		TXHomeFrame.getTXHomeFrameSingleton().getMainMenu().updatePresenceOfManageNASMenuItem();
		DeviceScanDialog deviceScanDialog = new DeviceScanDialog(owner,nodeData);
		Thread thread = new Thread(deviceScanDialog);
		thread.start();
		deviceScanDialog.show();
		deviceScanDialog.buttonOK.requestFocus();
	}

	private DeviceScanDialog(JFrame owner, NodeItem nodeData) {
		// Modal, with a minimum size of 300 by 250 and a preferences key for this dialog.
		super(owner,UIStrings.getString(UIStrings.STRING_DEVICE_SCAN).getString(),true,new Dimension(300,250),UserPreferences.NAME_DEVICE_SCAN_DIALOG);
		init(nodeData);
	}

	private DeviceScanDialog(JDialog owner, NodeItem nodeData) {
		super(owner,UIStrings.getString(UIStrings.STRING_DEVICE_SCAN).getString(),true,new Dimension(300,250),UserPreferences.NAME_DEVICE_SCAN_DIALOG);
		init(nodeData);
	}

	/**
	 * Returns false and leaves the previous agent in place when cloning fails; init ignores the
	 * result.
	 */
	private boolean initializeTransaction() {
		try {
			transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
			return true;
		}catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void init(NodeItem nodeData) {

		// Must come before getLocalReference below, which is called on the agent this sets.
		initializeTransaction();
		this.nodeData = (NodeItem)transactionAuthAgent.getLocalReference(nodeData);

		setTitle((UIStrings.getString(UIStrings.STRING_DEVICE_SCAN).toString()));
		setResizable(true);

		GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();

		GridBagLayout mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);

		mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1));
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		mainPanel.setPreferredSize(new Dimension(320,200));

		setContentPane(mainPanel);

		changeList.getVerticalScrollBar().setUnitIncrement(6);
		changeList.add(changePanel);
		changeList.setViewportView(changePanel);
		changePanel.setBackground(Color.white);
		changePanel.setOpaque(true);

		changeList.getVerticalScrollBar().setFocusable(false);

		scanningImage.setHorizontalAlignment(SwingConstants.CENTER);
		labelStatus.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		labelInstruction1.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));

		// Rows come out as 0 status, 1 instruction, 2 scanning image and change list sharing one
		// cell, 3 buttons; hiding the image after the scan leaves row 2 to the list.
		int indexY = 0;
		GridBagUtil.addComponent(labelStatus, mainPanel,gbc, 0, indexY++, 3, 1);
		GridBagUtil.addComponent(labelInstruction1, mainPanel,gbc, 0, indexY++, 3, 1);
		gbc.weightx=100;
		// Added at row 2 without advancing indexY, so the change list below is placed in the same
		// row.
		GridBagUtil.addComponent(scanningImage, mainPanel,gbc,0,indexY,3,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		gbc.weightx=0;
		GridBagUtil.addComponent(changeList, mainPanel,gbc,0,indexY++,3,1);
		// indexY is 3 here, so the extra vertical weight goes to row 2, the image and list row.
		GridBagUtil.setRowWeight(mainPanel, indexY-1, 2);
		GridBagUtil.addComponent(buttonOK,mainPanel,gbc,1,indexY,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		GridBagUtil.addComponent(buttonCancel,mainPanel,gbc,2,indexY++,1,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL);
		// Giving column 0 the weight pushes the OK and Cancel buttons in columns 1 and 2 to the
		// right edge.
		GridBagUtil.setColumnWeight(mainPanel, 0, 2);
		
		pack();

		setupCancelAction();

		buttonOK.addActionListener(this);
		buttonCancel.addActionListener(this);
		addWindowListener(this);

		// Closing is left to windowClosing, which refuses while the buttons are disabled during
		// the scan or while changes are applied.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// Enter triggers OK anywhere in the dialog.
		getRootPane().setDefaultButton(buttonOK);
		ComponentStyles.centerFrame(this);

	}

	private void doClose() {
		dispose();
	}

	/**
	 * Cancel is disabled exactly while run is working, so this ignores close requests during
	 * either phase.
	 */
	public void windowClosing(WindowEvent e) {
		if (buttonCancel.isEnabled())
			doClose();
	}
	public void windowOpened(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	/**
	 * OK locks every checkbox so the selection cannot change while the second run applies it, then
	 * starts that run on this object. With no changes found the panel still holds the "no changes"
	 * label, so the length test passes, no checkbox is touched and run simply closes the dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == buttonOK) {
			Component[] allChildComponents = changePanel.getComponents();
			if (allChildComponents.length > 0) {
				for (int i=0;i<allChildComponents.length;i++) {
					Component component = allChildComponents[i];
					if (component instanceof JCheckBox) {
						component.setEnabled(false);
					}
				}
			    Thread thread = new Thread(this);
			    thread.start();
			}
		}
		if (source == buttonCancel) {
			doClose();
		}
	}

	/**
	 * Set at the end of the first run; any later run takes the apply-and-close branch.
	 */
	private boolean isInitialScanDone = false;

	// The first run performs the scan; a later run applies the selected changes and closes.
	public void run() {
		if (!isInitialScanDone) {
			// Both buttons stay disabled for the whole scan, which also blocks windowClosing and
			// the OK handler.
			buttonOK.setEnabled(false);
			buttonCancel.setEnabled(false);
			startScan();
			buttonOK.setEnabled(true);
			buttonCancel.setEnabled(true);
			isInitialScanDone = true;
		}else {
			buttonOK.setEnabled(false);
			buttonCancel.setEnabled(false);
			if (deviceChanges.size() > 0) {
				processSelectedChanges();
				// Keeps the final status text on screen for two seconds before the dialog closes.
				ThreadUtil.snore(2000);
			}
			doClose();
		}
	}

	/**
	 * Returns false when the local node is not owned by the root user or a type 12 device is
	 * already recorded; only then probes for a video source, printing how long the probe took in
	 * milliseconds.
	 */
	public static boolean isLocalCameraAdditionNeeded() {
		if (!NodeUtil.isOwnedByRootUser(NodeUtil.getLocalNodeForUser()))
			return false;
		DeviceItem localCamera = DeviceScanDialog.getLocalCamera(null);
		if (localCamera != null)
			return false;
		long startTime = System.currentTimeMillis();
		boolean doesLocalCameraExist = lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist();
		long endTime = System.currentTimeMillis();
		System.out.println("Camera Detection: dt= "+(endTime-startTime));
		return doesLocalCameraExist;
	}

	/**
	 * Uses its own cloned agent and commits it at once; if cloning or committing throws, the stack
	 * trace is printed and nothing is reported to the caller.
	 */
	public static void addLocalCamera() {
		try {
			AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
			addLocalCamera(transactionAuthAgent);
			transactionAuthAgent.commitTransaction();
		}catch (PririTiaAuthorizationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a type 12 device, the type this class treats as a camera, using the localized camera
	 * string as both names and an empty property string.
	 */
	private static void addLocalCamera(AuthorizationAgent transactionAuthAgent) {
		NodeUtil.getLocalNodeForUser();
		String name = UIStrings.getString(UIStrings.STRING_VIDEO_CAMERA).toString();
		DeviceItemUtil.createOwnedDeviceItemOnLocalNodeForRootUser(12,name,name,"",transactionAuthAgent);
	}

	public static DeviceItem getLocalCamera() {
		return getLocalCamera(null);
	}
	/**
	 * With an agent, the node is first mapped to that agent's local reference so the returned
	 * device belongs to its view; with null the node is used as returned. If several type 12
	 * devices exist the last one in the list wins, and null means none.
	 */
	public static DeviceItem getLocalCamera(AuthorizationAgent transactionAuthAgent) {
		NodeItem node = NodeUtil.getLocalNodeForUser();
		if (transactionAuthAgent!=null) {
			node = (NodeItem)transactionAuthAgent.getLocalReference(node);
		}
		DeviceItem currentCamera = null;
		List allDevices = node.getDeviceItems();
		for (int i=0;i<allDevices.size();i++) {
			DeviceItem deviceData = (DeviceItem) allDevices.get(i);
			if (deviceData.getType().intValue()==12)
				currentCamera = deviceData;
		}
		return currentCamera;
	}

	/**
	 * Builds the change list in three passes: check the recorded camera against a live video
	 * source, remove drives whose letter is no longer present, and add present letters with no
	 * drive recorded; then it creates one preselected checkbox per change.
	 */
	public  void startScan() {

		System.out.println(UIStrings.getString(UIStrings.STRING_STARTING_DEVICE_SCAN).toString());

		DeviceItem currentCamera = null;
		List allDevices = nodeData.getDeviceItems();
		for (int i=0;i<allDevices.size();i++) {
			DeviceItem deviceData = (DeviceItem) allDevices.get(i);
			if (deviceData.getType().intValue()==12)
				currentCamera = deviceData;
		}

		if (currentCamera != null) {
			System.out.println("DeviceScanDialog: Currently has camera");
			// A recorded camera that is not connected becomes a removal proposal; a connected one
			// needs no change.
			boolean isCameraConnected = lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().isCameraConnected(currentCamera.getDeviceItemId().intValue(),true);
			if (!isCameraConnected) {
				System.out.println("DeviceScanDialog: No existing video source");
				System.out.println("DeviceScanDialog: Suggesting camera removal");
				deviceChanges.addElement(new DeviceChange((ClientDeviceItem)currentCamera));
			}
			else {
				System.out.println("DeviceScanDialog: There exists a current video source");
			}
		}else {
			System.out.println("DeviceScanDialog: Currently has no camera");
			// With no camera recorded, an addition is proposed only if a video source is actually
			// found.
			if (lorlelin.webTop.device.video.VideoDevice.doesVideoSourceExist()) {
				System.out.println("DeviceScanDialog: Suggesting camera addition");
				deviceChanges.addElement(new DeviceChange(12,UIStrings.getString(UIStrings.STRING_VIDEO_CAMERA).toString(),""));
			}else {
				System.out.println("DeviceScanDialog: Suggesting no camera addition");
			}
		}

		// Example: valid letters "CD" and recorded drives at "c:\" and "E:" give existing letters
		// "CE"; E is missing from the valid letters, so that drive is proposed for removal, and D
		// has no recorded drive, so "D Drive" with "<location>D:</location>" is proposed for
		// addition.
		String validDriveLetters = NodeCreation.getDriveLetters();
		System.out.println(UIStrings.getString(UIStrings.STRING_FOUND_CURRENT_DRIVE_SYSTEM_SCAN).toString()+": "+validDriveLetters);
		String existingDriveLetters = "";
		for (int i=0;i<allDevices.size();i++) {
			DeviceItem deviceData = (DeviceItem) allDevices.get(i);
			if (deviceData.getType().intValue()==14) {
				String localPath = deviceData.getLocationStr();
				boolean isGood = false;
				// A type 14 device with no location string counts as bad and is proposed for
				// removal.
				if (localPath != null) {
					// Only the first character is compared, upper-cased, so "c:\" and "C:" both
					// count as letter C.
					char driveLetter = Character.toUpperCase(localPath.charAt(0));
					existingDriveLetters = existingDriveLetters+driveLetter;
					int foundIndex = validDriveLetters.indexOf(driveLetter);
					isGood = (foundIndex != -1);
				}
				if (!isGood) {
					deviceChanges.addElement(new DeviceChange((ClientDeviceItem)deviceData));
				}
			}
		}

		// Two recorded drives on the same letter both stay in existingDriveLetters, so that letter
		// is never proposed again.
		for (int i=0;i<validDriveLetters.length();i++) {
			char driveLetter = validDriveLetters.charAt(i);
			if (existingDriveLetters.indexOf(driveLetter) == -1) {
				char upperDriveLetter = Character.toUpperCase(driveLetter);
				String driveName = upperDriveLetter+" Drive";
				String drivePath = upperDriveLetter+":";
				String propertyStr = "<location>"+drivePath+"</location>";
				deviceChanges.addElement(new DeviceChange(14,driveName,propertyStr));
			}
		}

		GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0,4,0,4);
		changePanel.setLayout(new GridBagLayout());

		// The text depends on type and direction: 14 uses the drive strings, 12 the camera
		// strings; removals show the recorded device's name and additions the proposed name.
		for (int i=0;i<deviceChanges.size();i++) {
			DeviceChange deviceChange = (DeviceChange)deviceChanges.elementAt(i);
			String infoStr = "";
			if (deviceChange.deviceType==14) {
				if (deviceChange.isAdd) {
					infoStr = infoStr+UIStrings.getString(UIStrings.STRING_ADD_DRIVE).getString()+" "+"\""+deviceChange.addDeviceName+"\"";

				}else {
					infoStr = infoStr+UIStrings.getString(UIStrings.STRING_REMOVE_DRIVE).getString()+" "+"\""+deviceChange.removalDevice.getName()+"\"";
				}
			}else if (deviceChange.deviceType==12) {
				if (deviceChange.isAdd) {
					infoStr = infoStr+UIStrings.getString(UIStrings.STRING_ADD_CAMERA).getString()+" "+"\""+deviceChange.addDeviceName+"\"";
				}else {
					infoStr = infoStr+UIStrings.getString(UIStrings.STRING_REMOVE_CAMERA).getString()+" "+"\""+deviceChange.removalDevice.getName()+"\"";
				}
			}
			System.out.println(UIStrings.getString(UIStrings.STRING_ADDING_CHECKBOX).getString()+": "+infoStr);
			// The final true argument is taken to start each box selected, consistent with
			// isAcceptedByUser defaulting to true.
			SVStyleCheckBox checkbox = new SVStyleCheckBox(new SVNonConstantString(SVStyle.internationalizeText(infoStr, true, false)),SVStyle.FONT_BUTTON_STANDARD,true);
			checkbox.setHorizontalAlignment(SwingConstants.LEFT);
			gbc.weightx=100;
			GridBagUtil.addComponent(checkbox, changePanel, gbc, 0, i, 1, 1, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
			checkbox.addItemListener(this);
			// Stored so the OK handler, itemStateChanged and processSelectedChanges can find the
			// box for this change.
			deviceChange.checkbox = checkbox;
		}

		labelStatus.setText(UIStrings.getString(UIStrings.STRING_SCANNING_DONE).getString());
		labelStatus.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));
		scanningImage.setVisible(false);

		// The label added here is the child the OK handler finds when nothing was proposed.
		if (deviceChanges.size() == 0) {
			changePanel.add(new SVStyleLabel(UIStrings.STRING_NO_CHANGES_FOUND,SVStyle.FONT_BUTTON_STANDARD));
			labelInstruction1.setText(UIStrings.getString(UIStrings.STRING_NO_CHANGES_WERE_FOUND).getString());
			labelInstruction1.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_BOLD));
		}else {
			labelInstruction1.setText(UIStrings.getString(UIStrings.STRING_CHECK_CHANGES).getString());
			labelInstruction1.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_BOLD));
		}

		// The panel gained children after the first pack, so the layout is redone and the dialog
		// resized to fit the list.
		changePanel.revalidate();
		changePanel.invalidate();
		changeList.revalidate();
		changeList.invalidate();
		getContentPane().invalidate();
		pack();

	}

	/**
	 * Returns defaultValue when no product id is reported for the letter; otherwise true only if
	 * the trimmed vendor id equals VENDOR_ID_WD ignoring case and the trimmed product id fully
	 * matches one of the patterns.
	 */
	public static boolean isPassportDrive(char driveLetter,boolean defaultValue) {
		System.out.println("DeviceScanDialog.isPassportDrive starting driveLetter: "+driveLetter);
		String pid = lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getDrivePId(driveLetter);
		String vid = lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getDriveVId(driveLetter);
		// Only the product id is checked for absence; the vendor id is trimmed below without its
		// own test.
		if ( (pid == null) || (pid.length()==0) ) {
			System.out.println("   DeviceScanDialog.isPassportDrive no info driveLetter: "+driveLetter);
			return defaultValue;
		}else {
			pid = pid.trim();
			vid = vid.trim();
			System.out.println("   DeviceScanDialog.isPassportDrive found VID: "+vid+" PID: "+pid);
			for (int i=0;i<PRODUCT_ID_PASSPORT_REGX.length;i++) {
				String passportDrivePId = PRODUCT_ID_PASSPORT_REGX[i];
				if ( vid.equalsIgnoreCase(VENDOR_ID_WD)
					&& Pattern.matches(passportDrivePId,pid) ) {
					System.out.println("   DeviceScanDialog.isPassportDrive isPassportDrive: true");
					return true;
				}
			}
			System.out.println("   DeviceScanDialog.isPassportDrive isPassportDrive: false");
			return false;
		}
	}

	/**
	 * Binds Escape, when any component in this window has focus, to an action that disposes the
	 * dialog.
	 */
	public void setupCancelAction() {

		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";

		KeyStroke keyStroke = KeyStroke.getKeyStroke      (KeyEvent.VK_ESCAPE, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW ).put(keyStroke, CANCEL_ACTION_KEY);

		AbstractAction abstractAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				dispose(); // here is where we put the exit method
			}
		};

		getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);

	}

	/**
	 * Applies each checked change inside transactionAuthAgent, then commits once and reports
	 * success or failure on the status label; nothing is committed when no box is checked.
	 */
	private void processSelectedChanges() {
		labelStatus.setText(UIStrings.getString(UIStrings.STRING_PROCESSING_CHANGES).getString());
		labelInstruction1.setText(UIStrings.getString(UIStrings.STRING_PLEASE_WAIT_WHILE_CHANGES_MADE).getString());
		labelInstruction1.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_BOLD));
		scanningImage.setVisible(false);
		boolean isTransactionEmtpy = true;
		for (int i=0;i<deviceChanges.size();i++) {
			DeviceChange deviceChange = (DeviceChange)deviceChanges.elementAt(i);
			// Reads the checkbox directly at apply time rather than the isAcceptedByUser flag.
			if (deviceChange.checkbox.isSelected()) {
				isTransactionEmtpy = false;
				if (deviceChange.isAdd) {
					// The proposed name is passed twice, as in addLocalCamera, together with the
					// stored property string such as "<location>D:</location>".
					DeviceItemUtil.createOwnedDeviceItemOnLocalNodeForRootUser(deviceChange.deviceType,deviceChange.addDeviceName,deviceChange.addDeviceName,deviceChange.addDevicePropertyStr,transactionAuthAgent);
				}else {
					deviceChange.removalDevice.delete();
				}
			}
		}
		if (isTransactionEmtpy) {
			labelStatus.setText(UIStrings.getString(UIStrings.STRING_NO_CHANGES_PROCESSED).getString());
			labelInstruction1.setText("");
			scanningImage.setVisible(false);
		}else {
			boolean isSuccess = true;
			try {
				transactionAuthAgent.commitTransaction();
			}catch (PririTiaAuthorizationException e) {
				e.printStackTrace();
				isSuccess = false;
			}
			if (isSuccess) {
				labelStatus.setText(UIStrings.getString(UIStrings.STRING_FINISHED_PROCESSING_CHANGES).getString());
				labelStatus.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));
			}else {
				labelStatus.setText(UIStrings.getString(UIStrings.STRING_FAILED_PROCESSING_CHANGES).getString());
			}
			scanningImage.setVisible(false);
		}
		// Clears the instruction line in every outcome, so only the status label remains for the
		// two-second pause in run.
		labelInstruction1.setText("");
	}

	/**
	 * Matches the changed item against each change's checkbox by identity and copies its selected
	 * state into isAcceptedByUser.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItem();
		for (int i=0;i<deviceChanges.size();i++) {
			DeviceChange deviceChange = (DeviceChange)deviceChanges.elementAt(i);
			if (deviceChange.checkbox == source) {
				boolean isChecked = deviceChange.checkbox.isSelected();
				deviceChange.isAcceptedByUser = isChecked;
			}
		}
	}

	/**
	 * One proposed change: the first constructor describes an addition by type, name and property
	 * string, the second a removal of an existing device, taking its type from that device.
	 */
	class DeviceChange{
		boolean isAcceptedByUser = true;
		boolean isAdd;
		int deviceType;
		ClientDeviceItem removalDevice;
		String addDeviceName;
		String addDevicePropertyStr;
		/**
		 * Left null by both constructors and filled in by startScan when the checkbox is created.
		 */
		JCheckBox checkbox;
		public DeviceChange(int deviceType, String nameStr, String propertyStr) {
			isAdd = true;
			this.deviceType = deviceType;
			removalDevice = null;
			addDeviceName = nameStr;
			addDevicePropertyStr = propertyStr;
		}
		/**
		 * The device's type is copied here and used by startScan to pick the drive or camera
		 * wording.
		 */
		public DeviceChange(ClientDeviceItem deviceData) {
			isAdd = false;
			deviceType = deviceData.getType();
			removalDevice = deviceData;
			addDeviceName = null;
			addDevicePropertyStr = null;
		}
	}

}
