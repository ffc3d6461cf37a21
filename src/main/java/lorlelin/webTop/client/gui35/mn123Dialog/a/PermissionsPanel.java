/*
 * Builds one step of a sharing wizard and applies its result as a grant. The step shows a device,
 * an arrow and the user it is shared with, with one check box for each permission that applies to
 * the device type. The wizard calls initialize() to read the device, the first user and the
 * authorization agent from its payload and build the panels, and later calls process() to commit
 * the edits. Checking or unchecking a box cascades through related permission codes, and the
 * wizard's progress button is enabled only while the boxes differ from the directly granted
 * baseline. Three parallel arrays, indexed by box position, hold the permission IDs and the two
 * baselines.
 */
package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStep;

/**
 * The panel is its own main panel: the constructor gives it a GridBagLayout whose row 0 holds the
 * bordered card with subject and options, and whose row 1 holds the right-aligned button row.
 */
public class PermissionsPanel extends SVRoundedGradientImagePanel 
implements ActionListener, ItemListener, WizardStep {

	//	top level
	private SVRoundedGradientImagePanel mainPanel; // main gradient panel
	/**
	 * Read back from getLayout() in the constructor, so it exists before any setup method adds
	 * constraints to it.
	 */
	private GridBagLayout mainPanelLayout; // layout of the main gradient panel
	/**
	 * Stacks three rows inside the card: subject at row 0, divider at row 1, options at row 2.
	 */
	private GridBagLayout subjectAndOptionsBackgroundPanelLayout;
	private SVRoundedGradientImagePanel subjectAndOptionsBackgroundPanel;
	/**
	 * Set only by insertActionButtons, from the wizard dialog.
	 */
	private JPanel wizardActionButtonPanel;
	
	//	subject panel
	private JPanel subjectPanel; // user, icon, device
	private SVNonRectangularLabel deviceImage;	
	private SVNonRectangularLabel actionImage;	
	private SVNonRectangularLabel granteeImage;
	private SVStyleLabel deviceName;
	private SVStyleLabel granteeName;
	
	//	options panel
	private JPanel optionsPanel; // checkboxes, advanced button
	private SVStyleLabel optionsLabel;
	/**
	 * Parallel to permissionIDsForEachCheckBox: box i shows permission
	 * permissionIDsForEachCheckBox[i]. The boxes for permissions 0 and 1 exist in this array even
	 * though they are never added to the panel.
	 */
	private SVStyleCheckBox[] permissionCheckBoxes;
	/**
	 * Filled from the permissions that apply to the device type; getIndex(int) maps an ID back to
	 * its box position, or -1 if the ID is absent.
	 */
	private int[] permissionIDsForEachCheckBox;
	private SVStyleButton buttonAdvanced;
	
	//	button panel
	private JPanel buttonPanel;
	
	//	infrastructure
	AuthorizationAgent transactionAuthAgent;

	private DeviceItem deviceData;
	private UserItem userData;
	private boolean isCancelled = true;
	/**
	 * Direct grants at load time. The progress button, isPermissionChanged and
	 * addChangesToTransaction all compare against these.
	 */
	private boolean[] initialCheckBoxStates;
	/**
	 * Effective grants at load time, which is what the boxes first showed; isDataChanged compares
	 * against these.
	 */
	private boolean[] initialDisplayedStates;
	
	/**
	 * Stays null until setPersonalizedNoteText is called; process() passes it to the edit or
	 * deletion note.
	 */
	private String personalizedNoteText;
	
	/**
	 * True when permission 0 is directly enabled for this user and device; the visible boxes are
	 * then disabled and process() writes nothing.
	 */
	private boolean isOwner;

	private WizardDialog wizardDialog;

	/**
	 * Stores the subject data before building the panels, because the subject and options setup
	 * reads deviceData and userData.
	 */
	private void initialize(DeviceItem deviceDataIn, UserItem userDataIn, AuthorizationAgent transactionAuthAgentIn) {
		this.deviceData = deviceDataIn;
		this.userData = userDataIn;
		this.transactionAuthAgent = transactionAuthAgentIn;
				
		// setup main panel, which contains all sub panels
		setupMainPanel();
		// Runs after setupMainPanel; it needs only wizardDialog, which the constructor has already
		// set.
		setupHelpAction();
	}
	
	public void setupHelpAction() {
		// Tie the F1 function key to the help command
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
		// Using WHEN_IN_FOCUSED_WINDOW on the root pane makes F1 work whichever component in the
		// dialog has focus. Each call puts the same key again, so calling initialize more than
		// once replaces the binding rather than adding a second one.
		wizardDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);

		AbstractAction abstractAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AppRegistry.getTheAppUser().openHelp();
			}
		};
		// The action map is keyed by the same string as the input map entry; that shared key is
		// what links the F1 stroke to this action.
		wizardDialog.getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
	}

	private void setupMainPanel() {		
		/*
		 * Set preferences for this panel (the backdrop)
		 */
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, 
				SVStyle.SV_CHANGED_WINDOW_COLOR,
				5, 
				SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		
		
		// The card must be created first, because the options, subject and divider setup methods
		// all add into subjectAndOptionsBackgroundPanel. Their order among themselves does not
		// matter: each sets an explicit grid row.
		setupSubjectAndOptionsBackgroundPanel();
		setupButtonPanel();
		setupOptionsPanel();
				setupSubjectPanel();
						setupDividerPanel();
	}
	
	private void setupDividerPanel() {
		JPanel dividerPanel = new JPanel();
		dividerPanel.setOpaque(false);
		dividerPanel.setBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
		subjectAndOptionsBackgroundPanel.add(dividerPanel);
		// An empty transparent panel whose 1-pixel bottom matte border draws a grey rule. It sits
		// at row 1, between subject and options, and is filled horizontally inside 10-pixel side
		// insets.
		subjectAndOptionsBackgroundPanelLayout.setConstraints(dividerPanel,
				new SVGridBagConstraints(0, 1, 1, 1, 
						100, 0, 
						new Insets(0, 10, 0, 10), 
						10, 
						GridBagConstraints.HORIZONTAL));
	}
	
	private void setupSubjectAndOptionsBackgroundPanel() {
		/*
		 * top panel contains permissions info: username, device name, type of permissions given.
		 * Add to parent, mainPanel, with appropriate layout info
		 */
		subjectAndOptionsBackgroundPanelLayout = new GridBagLayout();
		subjectAndOptionsBackgroundPanel = 
			new SVRoundedGradientImagePanel(subjectAndOptionsBackgroundPanelLayout, 20);
		subjectAndOptionsBackgroundPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		subjectAndOptionsBackgroundPanel.setGradient(1, 
				SVStyle.SV_CHANGED_WINDOW_COLOR,
				5, 
				SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		// This second setBackground replaces the colour set a few lines above; the gradient
		// settings are made by a separate call.
		subjectAndOptionsBackgroundPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
		subjectAndOptionsBackgroundPanel.setBorder(Color.gray, 1);
		mainPanel.add(subjectAndOptionsBackgroundPanel);
		// Weights of 100 on both axes with BOTH fill let the card take all the slack in the main
		// panel. The button row below it gets no vertical weight.
		mainPanelLayout.setConstraints(subjectAndOptionsBackgroundPanel,
				new SVGridBagConstraints(0, 0, 1, 1, 
						100, 100, 
						new Insets(0, 0, 0, 0), 
						10, 
						GridBagConstraints.BOTH));
	}

	private void setupSubjectPanel() {
		GridBagLayout subjectPanelLayout = new GridBagLayout();
		subjectPanel = new JPanel(subjectPanelLayout);
		subjectPanel.setOpaque(false);
		
		GridBagLayout devicePanelLayout = new GridBagLayout();
		JPanel devicePanel = new JPanel(devicePanelLayout);
		devicePanel.setOpaque(false);
		// The device column stacks the device icon over its name. The name gets all the vertical
		// weight, so extra height goes below the icon.
		deviceImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getLargeDeviceIconID(deviceData));
		deviceImage.setHorizontalAlignment(SwingConstants.CENTER);
		deviceName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(deviceData.getName(), true, false, SVStyle.FONT_BUTTON_BOLD)), 
				SVStyle.FONT_BUTTON_BOLD, 2);
		deviceName.setHorizontalAlignment(SwingConstants.CENTER);
		deviceName.setVerticalAlignment(SwingConstants.TOP);
		deviceName.setToolTipText(deviceData.getName());
		devicePanel.add(deviceImage);
		devicePanel.add(deviceName);
		devicePanelLayout.setConstraints(deviceImage,
				new SVGridBagConstraints(0,0, 1,1, 
						100, 0,
						new Insets(0,0,0,0),
						GridBagConstraints.NORTH, 
						GridBagConstraints.BOTH));
		devicePanelLayout.setConstraints(deviceName,
				new SVGridBagConstraints(0,1, 1,1, 
						100, 100, 
						new Insets(0,0,0,0), 
						GridBagConstraints.NORTH, 
						GridBagConstraints.BOTH));
		// Columns 0 to 2 of the subject row are the device, the arrow and the grantee. Only the
		// arrow has horizontal weight, so it absorbs extra width and keeps the two ends at their
		// preferred sizes.
		subjectPanel.add(devicePanel);
	
		
		actionImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_ARROW_RIGHT);
		actionImage.setHorizontalAlignment(SwingConstants.CENTER);
		subjectPanel.add(actionImage);
		

		GridBagLayout granteePanelLayout = new GridBagLayout();
		JPanel granteePanel = new JPanel(granteePanelLayout);
		granteePanel.setOpaque(false);
		granteeImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_PERSON_LARGE);
		granteeImage.setHorizontalAlignment(SwingConstants.CENTER);

		String fullName = UserItemUtil.getFullName(userData);

		// A user with an empty full name is shown as "?"; the tooltip still gets the raw full
		// name.
		if(fullName.length()==0) {
			granteeName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText("?", true, true, SVStyle.FONT_BUTTON_BOLD)), 
					SVStyle.FONT_BUTTON_BOLD, 2);
		
		} else {
			granteeName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(fullName, true, true, SVStyle.FONT_BUTTON_BOLD)), 
					SVStyle.FONT_BUTTON_BOLD, 2);

		}
		
		granteeName.setToolTipText(fullName);
		granteeName.setHorizontalAlignment(SwingConstants.CENTER);
		granteePanel.add(granteeImage);
		granteePanel.add(granteeName);
		granteePanelLayout.setConstraints(granteeImage,
				new SVGridBagConstraints(0,0, 1,1, 
						100, 0,
						new Insets(0,0,0,0),
						GridBagConstraints.CENTER, 
						GridBagConstraints.HORIZONTAL));
		granteePanelLayout.setConstraints(granteeName,
				new SVGridBagConstraints(0,1, 1,1, 
						0,0,
						new Insets(0,0,0,0), 
						GridBagConstraints.CENTER, 
						GridBagConstraints.HORIZONTAL));
		subjectPanel.add(granteePanel);
		
		subjectPanelLayout.setConstraints(devicePanel,
				new SVGridBagConstraints(0,0, 1,1, 
						0,0,
						new Insets(0,0,0,0), 
						GridBagConstraints.CENTER, 
						GridBagConstraints.NONE));

		subjectPanelLayout.setConstraints(actionImage,
				new SVGridBagConstraints(1,0, 1,1, 
						100, 0,
						new Insets(0,10,0,10),
						GridBagConstraints.CENTER, 
						GridBagConstraints.HORIZONTAL));

		subjectPanelLayout.setConstraints(granteePanel,
				new SVGridBagConstraints(2,0, 1,1, 
						0,0,
						new Insets(0,0,0,8), 
						GridBagConstraints.CENTER, 
						GridBagConstraints.NONE));

		subjectAndOptionsBackgroundPanel.add(subjectPanel);
		subjectAndOptionsBackgroundPanelLayout.setConstraints(subjectPanel,
				new SVGridBagConstraints(0, 0, 1, 1, 
						100, 0,
						new Insets(15, 10, 0, 10),
						GridBagConstraints.WEST, 
						GridBagConstraints.NONE));

		
	}

	private void setupOptionsPanel() {
		GridBagLayout optionsPanelLayout = new GridBagLayout();
		optionsPanel = new JPanel(optionsPanelLayout);
		optionsPanel.setOpaque(false);
		optionsLabel  = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS, SVStyle.FONT_BUTTON_STANDARD, 2);
		optionsLabel.setOpaque(false);
		optionsPanel.add(optionsLabel);

		optionsPanelLayout.setConstraints(optionsLabel,
				new SVGridBagConstraints(0,0, 1,1, 
						100, 0,
						new Insets(5,0,0,5),
						GridBagConstraints.WEST, 
						GridBagConstraints.NONE));

		// Is this the owner
		isOwner = AuthorizationUtil.isPermissionDirectlyEnabled(userData, deviceData, 0);

		permissionIDsForEachCheckBox = AuthorizationUtil.getApplicablePermissions(deviceData.getType());
				
		int checkBoxCount = permissionIDsForEachCheckBox.length;
		
		permissionCheckBoxes = new SVStyleCheckBox[checkBoxCount];
		initialCheckBoxStates = new boolean[checkBoxCount];
		initialDisplayedStates = new boolean[checkBoxCount];
		
		int i = 0;
		
		// After the loop, i equals checkBoxCount. The advanced button then goes in row
		// checkBoxCount+1 and the spacer in row checkBoxCount+2. For example, 4 permissions give
		// box rows 1 to 4, the button at row 5 and the spacer at row 6. Rows left empty by hidden
		// boxes take no height.
		for (i=0; i<checkBoxCount; i++) {
			int permissionID = permissionIDsForEachCheckBox[i];
			boolean isChecked = AuthorizationUtil.isPermissionEnabled(userData, deviceData, permissionID);
			SVStyleCheckBox checkBox = new SVStyleCheckBox(new SVNonConstantString(AuthorizationUtil.getPermissionName(permissionID)), 
					SVStyle.FONT_BUTTON_STANDARD, 
					isChecked);
			permissionCheckBoxes[i] = checkBox;
			// The listener is added after the box is built with its initial state, so that setting
			// the state does not fire itemStateChanged.
			checkBox .addItemListener(this);
			
			// The box shows the effective permission, but the baseline is the direct one. A box
			// that is checked only through another permission differs from its baseline, so
			// isDataChanged() compares against the displayed states instead.
			boolean isDirectlyChecked = AuthorizationUtil.isPermissionDirectlyEnabled(userData, deviceData, permissionID);
			initialCheckBoxStates[i] = isDirectlyChecked;
			initialDisplayedStates[i] = isChecked;
			
			// Permissions 0 and 1 keep a check box but it is not shown
			if (permissionID == 0 || permissionID == 1) {
				continue;
			}
			
			optionsPanel.add(permissionCheckBoxes[i]);
			optionsPanelLayout.setConstraints(permissionCheckBoxes[i],
					new SVGridBagConstraints(0, i+1, 1, 1, 
							100, 0,
							new Insets(0,0,0,5),
							GridBagConstraints.WEST, 
							GridBagConstraints.HORIZONTAL));
			if (isOwner) {
				checkBox.setEnabled(false);
			}
		}

		buttonAdvanced = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_ADVANCED, 
				SVStyle.FONT_BUTTON_STANDARD, 
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL);
		buttonAdvanced.addActionListener(this);
		optionsPanel.add(buttonAdvanced);
		// This button is moved out of this panel later if insertActionButtons adds it to the
		// wizard's button panel, because a Swing component has only one parent.
		optionsPanelLayout.setConstraints(buttonAdvanced,
				new SVGridBagConstraints(0, i+1, 1, 1, 
						100, 0,
						new Insets(5,5,0,5),
						GridBagConstraints.EAST, 
						GridBagConstraints.NONE));
		
		// panel filler that will expand to absorb the rest of the available space
		JPanel spacerPanel = new JPanel();
		spacerPanel.setOpaque(false);
		optionsPanel.add(spacerPanel);
		// place the filler panel in the list
		optionsPanelLayout.setConstraints(spacerPanel,
				new SVGridBagConstraints(0,i+2, 1,1, 
						100,100, 
						new Insets(5,5,0,5), 
						GridBagConstraints.SOUTH, 
						GridBagConstraints.BOTH));
		
		
		subjectAndOptionsBackgroundPanel.add(optionsPanel);
		subjectAndOptionsBackgroundPanelLayout.setConstraints(optionsPanel, 
				new SVGridBagConstraints(0, 2, 1, 1, 
						100,100,
						new Insets(10,10,0,0),
						GridBagConstraints.WEST, 
						GridBagConstraints.BOTH));
	}
	


	private void setupButtonPanel() {
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		// The panel is added empty; a right-aligned FlowLayout with 5-pixel gaps lines up anything
		// added to it later.
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);
				
		// add the button panel
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0,1, 1,1, 
				100,0, 
				new Insets(0,0,0,0), 
				GridBagConstraints.EAST, 
				GridBagConstraints.NONE));
	}

		
	public PermissionsPanel(WizardDialog wizardDialogIn) {
		super(new GridBagLayout());
		/*
		 * Create the main layout of the gradient panel, along with the layout restraints for each sub-panel
		 */
		mainPanelLayout = (GridBagLayout) getLayout();
		// mainPanel is an alias for this panel, so the setup methods can style and fill it by that
		// name.
		mainPanel = this;
		this.wizardDialog = wizardDialogIn;
	}


	public String getPersonalizedNoteText() {
		return personalizedNoteText;
	}
	
	/**
	 * Matches by reference, not equals, so it finds only the exact box instance; returns -1 for
	 * any other source.
	 */
	private int getIndex(SVStyleCheckBox checkBox) {
		for (int i=0; i<permissionCheckBoxes.length; i++) {
			SVStyleCheckBox checkBoxPermission = permissionCheckBoxes[i];
			if (checkBoxPermission == checkBox) {
				return i;
			}
		}
		return -1;
	}
	
	private int getIndex(int permissionID) {
		for (int i=0; i<permissionIDsForEachCheckBox.length; i++) {
			if ( permissionID  == permissionIDsForEachCheckBox[i]) {
				return i;
			}
		}
		return -1;
	}
	
	private void processUncheck(int index) {
		int permissionID = permissionIDsForEachCheckBox[index];
		// The IDs come back from getPermissionCodes. IDs that have no box for this device type are
		// skipped by the -1 check.
		int[] parentPemrissions = AuthorizationUtil.getPermissionCodes(permissionID);
		
		// This walks the codes that contain this one (getPermissionCodes) and clears them. Each
		// setSelected(false) re-enters itemStateChanged, so the uncheck cascades too, and it can
		// ask for confirmation again while permission 1 is still selected.
		for (int i=0; i<parentPemrissions.length; i++) {
			int parentPermissionID = parentPemrissions[i];
			
			// skip owner
			if ( parentPermissionID == 0) {
				continue;
			}
						
			int parentIndex = getIndex(parentPermissionID);
			if (parentIndex == -1) {
				continue;
			}
			SVStyleCheckBox parentCheckBox = permissionCheckBoxes[parentIndex];
			if (parentCheckBox.isSelected() ) {
				parentCheckBox.setSelected(false);
			}
		}
		
	}
	private void processCheck(int index) {
		int permissionID = permissionIDsForEachCheckBox[index];
		// Every contained code that has a box gets selected. Each setSelected(true) fires
		// itemStateChanged again, so the check spreads through chains of contained permissions.
		// Boxes that are already selected are skipped, which stops the recursion.
		int[] childPermissions = AuthorizationUtil.getContainedPermissionCodes(permissionID);
		for (int i=0; i<childPermissions.length; i++) {
			int childPermissionID = childPermissions[i];
			int childIndex = getIndex(childPermissionID);
			if (childIndex == -1) {
				continue;
			}
			SVStyleCheckBox childCheckBox = permissionCheckBoxes[childIndex];
			if (!childCheckBox.isSelected() ) {
				childCheckBox.setSelected(true);
			}
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		// Ask for confirmation when a box is unchecked while administrator is still selected
		if ( source instanceof SVStyleCheckBox) {
			SVStyleCheckBox checkBox = (SVStyleCheckBox) source;
			// Checking a box never needs confirmation; only unchecking can.
			if (checkBox.isSelected() ) {
				// send down all local recursive processing
				processCheck(getIndex(checkBox));				
			} else {
				if (isAdministrator()) {
					// The dialog appears while the permission 1 box is still selected. That
					// includes the cascade from processUncheck, until the permission 1 box itself
					// is cleared.
					int userChoice = SVOptionPane.showConfirmDialog(this, 
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_QUESTION,
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_TITLE,
							0);
					
					// Any answer other than 0 puts the box back. That setSelected(true) fires this
					// method again, runs processCheck, and recomputes the button state, so this
					// call can return early.
					if (userChoice != 0) {
						// Restore the box to its original checked state
						checkBox.setSelected(true);
						return;
					}
				}
				// send down the local recursive unchecking
				processUncheck(getIndex(checkBox));				

			}
		} 
		// Find out if we have differences from what we started with, and enable NEXT button
		boolean nextOK = false;
		// The comparison is with the direct baseline, not the displayed one. For example, a box
		// shown checked only through another permission starts equal to its displayed state, but
		// it enables the button as soon as any event fires while it is selected.
		for (int i=0; i<permissionCheckBoxes.length; i++) {
			if (permissionCheckBoxes[i].isSelected() != initialCheckBoxStates[i]) {
				nextOK = true;
				break;
			}
		}
		
		wizardDialog.setProgressButtonEnabled(nextOK);
	}  
	

	public boolean getIsCancelled() {
		return isCancelled;
	}


	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == buttonAdvanced) {
			processAdvanced();
		}

	}

	private void processAdvanced() {
		// The dialog receives this panel, which lets it reach the public getters and setters here.
		lorlelin.webTop.client.gui3.sharingDialogs.ShareAdvancedDialog dialog = new lorlelin.webTop.client.gui3.sharingDialogs.ShareAdvancedDialog(this);
		dialog.show();
	}


	
	public boolean isOwner()  {
		return isOwner;
	}



	public boolean isAdministrator() {
		// Assumes permission 1 is among the applicable permissions for this device type; otherwise
		// getIndex returns -1.
		int index = getIndex(1);
		SVStyleCheckBox checkBox = permissionCheckBoxes[index];
		return checkBox.isSelected();
	}

	public void setAdministrator(boolean isSelected) {
		// Setting the box fires itemStateChanged, so check and uncheck cascades and the
		// confirmation prompt apply here as well.
		System.out.println("Setting administrator to " + isSelected);
		int index = getIndex(1);
		SVStyleCheckBox checkBox = permissionCheckBoxes[index];
		checkBox.setSelected(isSelected);
	}

	public void setPersonalizedNoteText(String personalizedNoteText)  {
		this.personalizedNoteText = personalizedNoteText;
	}


	public boolean isPermissionChecked(int index) {
		return permissionCheckBoxes[index].isSelected();
	}
	
	/**
	 * Measured against the direct baseline, unlike isDataChanged, which uses the displayed
	 * baseline.
	 */
	public boolean isPermissionChanged(int index) {
		if (isPermissionChecked(index) != initialCheckBoxStates[index]) {
			return true;
		}
		return false;
	}
	
	public boolean isDataChanged() {
		for (int i=0; i<permissionCheckBoxes.length; i++) {
			if (isPermissionChecked(i) != initialDisplayedStates[i]) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Counts every box, including the hidden ones for permissions 0 and 1.
	 */
	public int getCheckedPermissionCount() {
		int checkedCount = 0;
		for (int i=0; i<permissionCheckBoxes.length; i++) {
			if (isPermissionChecked(i)) {
				checkedCount++;
			}
		}
		return checkedCount;		
	}
	

	
	public void insertActionButtons() {
		wizardActionButtonPanel = wizardDialog.getActionButtonPanel();
		// Adding the button here takes it out of optionsPanel; invalidate marks the wizard's
		// button panel for a new layout.
		wizardActionButtonPanel.add(buttonAdvanced);
		wizardActionButtonPanel.invalidate();
	}

	public void initialize() {
		// remove all references to the original buttons so they can be re-created
		removeAll();

		// only the first user in the payload is used
		UserItem userData = (UserItem) wizardDialog.getWizardPayload().getUsersToShareWith().elementAt(0);
		DeviceItem deviceData = wizardDialog.getWizardPayload().getDeviceToShare();
		AuthorizationAgent tableSetManager = wizardDialog.getWizardPayload().getAuthorizationAgent();
		
		// disable next button until the user defaults are modified
		wizardDialog.setProgressButtonEnabled(false);
		
		initialize(deviceData, userData, tableSetManager);

	}

	public void process() {
		
		// Fire upsell if needed
		if (DeviceItemUtil.isUpgradeNeedExpected(deviceData) &&
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isWesternDigitalAlliance()) {
			Upsell.doUpsell(5);
		}

		// Find the existing grant for this user and device
		GrantItem grantData = GrantItemUtil.findGrant(userData, deviceData);
		
		ClientGrantItem guiGrantData;
		
		try {
			// A fresh clone of the user authorization agent is used. This local variable hides the
			// transactionAuthAgent field that initialize stored.
			AuthorizationAgent transactionAuthAgent = 
				CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

			// The changes are made on the agent's local reference to the grant; commitTransaction
			// below then sends them.
			guiGrantData = (ClientGrantItem) transactionAuthAgent.getLocalReference(grantData);
			
			if (getCheckedPermissionCount() == 0 ) {
			}
	
			// update existing grant 
			if (!isOwner() && isDataChanged()) {
				// try to add the new transactions
				addChangesToTransaction(guiGrantData);
				// send the note
				if (getCheckedPermissionCount() > 0) {
					// Any box left checked makes this an edit note; with none checked the grant
					// has just been deleted in addChangesToTransaction, so a deletion note is sent
					// instead.
					NoteUtil.createGrantEditNote(guiGrantData, personalizedNoteText);
				} else {
					NoteUtil.createGrantDeletionNote(guiGrantData, personalizedNoteText);
				}
		
				transactionAuthAgent.commitTransaction();
				// Since grant may have changed, replace here	
				wizardDialog.getWizardPayload().addToGrantsSuccessfullyMade(guiGrantData);
				
			}

		}catch (PririTiaAuthorizationException e) {
			// The exception is only printed, so process() returns normally and the wizard carries
			// on without the grant in its payload.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each permission except 0 is compared with its direct baseline. Codes that became checked are
	 * added and codes that became unchecked are removed. For example, with IDs [0,1,2,3], current
	 * boxes [f,f,t,f] and direct baseline [f,f,t,t], only code 3 is removed. One box is still
	 * checked, so the grant is not deleted.
	 */
	private void addChangesToTransaction(ClientGrantItem grantData	)  {
		// aggregate through the permissions
		int checkedPermissionCount = 0;
		for (int i = 0; i < permissionIDsForEachCheckBox.length; i++) {
			int permissionID = permissionIDsForEachCheckBox[i];
			if (permissionID == 0) {
				continue;
			}
			boolean isChecked = isPermissionChecked(i);
			boolean wasDirectlyChecked = initialCheckBoxStates[i];
			// If checked one, out of all the permissions
			if (isChecked)  {
				checkedPermissionCount ++;
			}
			
			// If we had a change to configure
			if (isChecked != wasDirectlyChecked) {
				if (isChecked) {
					System.out.println("Adding permission: " + AuthorizationUtil.getPermissionName(permissionID));
					grantData.addTransmitPermissionCodes(permissionID);	

				} else {
					System.out.println("Removing permission: " + AuthorizationUtil.getPermissionName(permissionID));
					grantData.removeTransmitPermissionCode(permissionID);	
				}
			}
			
		}
		// If everything becomes deleted, zap the grant entirely
		if (checkedPermissionCount == 0) {
			grantData.delete();
		}
	}
	
	
	public WizardDialog getParentWizardDialog() {
		return wizardDialog;
	}


	
}
