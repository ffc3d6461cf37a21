/*
 * Shows a modal dialog in which the user edits the permissions that one grant gives a user on a
 * device, and then writes those edits back. doDialog clones the user authorization agent and takes
 * a local copy of the grant. It builds the dialog through createSharePermissionsDialog and
 * initialize, then blocks in show() until the dialog is disposed. While the dialog is open, item
 * events on the checkboxes keep permission containment consistent: checking one selects what it
 * contains, and unchecking one clears what contains it. On OK, processOK records the changes into
 * the grant copy, and doDialog then adds a note and commits through the clone only when the boxes
 * differ from what was first shown.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;
import lorlelin.webTop.client.gui3.sharingDialogs.a.a.AdvancedShareDialog;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.PermissionUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStepPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;

/**
 * Acts as its own listener for button actions, checkbox item changes and window events. The
 * checkbox array and the three arrays below it share one index per permission applicable to the
 * device type.
 */
public class SharePermissionsDialog extends SVRigidMinimumJDialog implements ActionListener, ItemListener, WindowListener {

	private SVRoundedGradientImagePanel mainPanel;

	private GridBagLayout mainPanelLayout;

	private GridBagLayout subjectAndOptionsBackgroundPanelLayout;

	private SVRoundedGradientImagePanel subjectAndOptionsBackgroundPanel;

	private JPanel subjectPanel;

	private SVNonRectangularLabel deviceImage;

	private SVNonRectangularLabel actionImage;

	private SVNonRectangularLabel granteeImage;

	private SVStyleLabel deviceName;

	private SVStyleLabel granteeName;

	private JPanel optionsPanel;

	private SVStyleLabel optionsLabel;

	/**
	 * Indexed in step with permissionIDsForEachCheckBox, initialCheckBoxStates and
	 * initialDisplayedStates. Boxes for permission IDs 0 and 1 are created and kept here even
	 * though they are never added to the panel.
	 */
	private SVStyleCheckBox[] permissionCheckBoxes;

	private int[] permissionIDsForEachCheckBox;

	private SVStyleButton buttonAdvanced;

	private JPanel buttonPanel;

	private SVStyleButton buttonOK;

	private SVStyleButton buttonCancel;

	private AuthorizationAgent transactionAuthAgent;

	private ClientGrantItem grantData;

	private DeviceItem deviceData;

	private UserItem userData;

	/**
	 * Starts true, so any way of closing other than OK reads as cancelled, including Escape and
	 * the close box. Only processOK sets it to false.
	 */
	private boolean isCancelled = true;

	/**
	 * Holds the direct grants at open time. addChangesToTransaction and isPermissionChanged
	 * compare against these values, not against what was displayed.
	 */
	private boolean[] initialCheckBoxStates;

	private boolean[] initialDisplayedStates;

	/**
	 * Stays null until setPersonalizedNoteText is called. doDialog passes it unchanged to the note
	 * it creates.
	 */
	private String personalizedNoteText;

	/**
	 * True when the user directly holds permission 0 on the device. It is set in
	 * setupOptionsPanel, so it is only valid after initialize.
	 */
	private boolean isOwner;

	/**
	 * Returns null for a cancelled dialog or for an owner. Otherwise it returns a result that
	 * holds the grantItem passed in, with the success flag false if any step threw, the commit
	 * included.
	 */
	public static SharingResult doDialog(Frame owner, GrantItem grantItem)
	{
		boolean success = false;
		
		try
		{

			// All editing happens on a clone of the user agent. Changes are committed through this
			// clone only when the dialog was accepted and something changed.
			AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

			// The dialog edits this local copy. The result built below carries the original
			// grantItem, not this copy.
			ClientGrantItem guiGrantItem = (ClientGrantItem) transactionAuthAgent.getLocalReference(grantItem);

			SharePermissionsDialog sharePermissionsDialog = createSharePermissionsDialog(owner, guiGrantItem);

			sharePermissionsDialog.show(); // Modal: returns once the dialog is disposed.

			if (sharePermissionsDialog.getIsCancelled())
			{
				// Do not save results:
				return null;
			}

			// This runs before isDataChanged, so an owner's dialog never creates a note or
			// commits, even after OK.
			if (sharePermissionsDialog.isOwner())
			{
				// Owners get no results.
				return null;
			}

			// For example, unchecking one box that was shown checked makes this true. If any box
			// is still checked, an edit note is made; if none is checked, a deletion note is made.
			// getCheckedPermissionCount counts every box, hidden ones included.
			if (sharePermissionsDialog.isDataChanged())
			{
				if (sharePermissionsDialog.getCheckedPermissionCount() > 0)
				{
					NoteUtil.createGrantEditNote(guiGrantItem, sharePermissionsDialog.personalizedNoteText);
				}
				else
				{
					NoteUtil.createGrantDeletionNote(guiGrantItem, sharePermissionsDialog.personalizedNoteText);
				}

				transactionAuthAgent.commitTransaction();

				System.out.println("Process Transaction successful");
			}
			else
			{
				System.out.println("No changes to be processed");
			}
			
			success = true;

		} catch (Exception e)
		{
			// An exception from note creation or from the commit still yields a result, flagged as
			// unsuccessful by the line below.
			e.printStackTrace();
			
			success = false;
		}

		SharingResult dialogResults = new SharingResult();

		dialogResults.addGrant(grantItem);
		
		dialogResults.setSuccessful(success);

		return dialogResults;
	}

	/**
	 * Construction is split from initialize because the private constructor only sets up the
	 * window, while all of the content depends on the grant.
	 */
	public static SharePermissionsDialog createSharePermissionsDialog(Frame owner, ClientGrantItem grantData)
	{
		String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_TITLE).getString();
		
		SharePermissionsDialog properties = new SharePermissionsDialog(owner, dialogTitle);

		properties.initialize(grantData);
		
		return properties;
	}

	/**
	 * Device and user must be stored before setupMainPanel, because the subject and options panels
	 * read both of them.
	 */
	private void initialize(ClientGrantItem grantData)
	{
		this.grantData = grantData;

		deviceData = grantData.getDeviceItem();

		userData = grantData.getUserItem();

		setupMainPanel();
		
		setupHelpAction();
		
		setupCancelAction();

		// Enter triggers the OK button through the default button, which goes to processOK.
		getRootPane().setDefaultButton(buttonOK);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		pack();

		// This replaces the packed size with a fixed 550 by 395, and setResizable(false) then
		// keeps it fixed.
		setSize(550, 395);

		setResizable(false);

		ComponentStyles.centerFrame(this);
	}
	
	/**
	 * Binds F1 anywhere in the dialog window to open help through the app user. The key string
	 * only links the input map entry to the action map entry.
	 */
	public void setupHelpAction()
	{
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";

		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);

		(getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(keyStroke, HELP_ACTION_KEY);

		AbstractAction abstractAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				AppRegistry.getTheAppUser().openHelp();
			}
		};

		getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
	}

	/**
	 * Escape disposes the dialog without touching isCancelled. The flag keeps its default of true,
	 * so doDialog treats Escape as cancel.
	 */
	public void setupCancelAction()
	{
		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";

		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

		(getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)).put(keyStroke, CANCEL_ACTION_KEY);

		AbstractAction abstractAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		};

		getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
	}
	
	/**
	 * On the main grid, column 0 holds the wizard step panel, column 1 the rounded content panel,
	 * and row 1 the buttons spanning both columns. The background panel must exist before the
	 * options, subject and divider panels are added into it. Their rows (subject 0, divider 1,
	 * options 2) come from their constraints, not from the order of these calls.
	 */
	private void setupMainPanel()
	{
		mainPanelLayout = new GridBagLayout();

		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
		
		mainPanel.setWatermark(ImageUtilities.IMAGE_PICTURE_123_WIZARD_DIALOG_WATERMARK, 6);

		mainPanel.setGradient(1, SVStyle.SV_GRADIENT_MN35_BLUE_FADE_BRIGHT, 5, SVStyle.SV_GRADIENT_MN35_BLUE_FADE_DARK);

		setContentPane(mainPanel);

		WizardStepPanel stepOne = new WizardStepPanel(1, UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_3, true);

		mainPanel.add(stepOne);

		mainPanelLayout.setConstraints(stepOne, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, new Insets(5, 15, 5, 5), GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));

		setupSubjectAndOptionsBackgroundPanel();
		
		setupButtonPanel();
		
		setupOptionsPanel();

		setupSubjectPanel();
		
		setupDividerPanel();
	}

	/**
	 * A transparent panel whose only visible part is a one-pixel gray bottom border. It is
	 * stretched horizontally between the subject row and the options row.
	 */
	private void setupDividerPanel()
	{
		JPanel dividerPanel = new JPanel();

		dividerPanel.setOpaque(false);
		
		dividerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
		
		subjectAndOptionsBackgroundPanel.add(dividerPanel);
		
		subjectAndOptionsBackgroundPanelLayout.setConstraints(dividerPanel, new SVGridBagConstraints(0, 1, 1, 1, 100, 0, new Insets(0, 10, 0, 10), GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
	}
	
	private void setupSubjectAndOptionsBackgroundPanel()
	{
		subjectAndOptionsBackgroundPanelLayout = new GridBagLayout();
		
		subjectAndOptionsBackgroundPanel = new SVRoundedGradientImagePanel(subjectAndOptionsBackgroundPanelLayout, 20);

		subjectAndOptionsBackgroundPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		
		subjectAndOptionsBackgroundPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 
				5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		// This later setBackground call is the one that stays in effect.
		subjectAndOptionsBackgroundPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
		
		mainPanel.add(subjectAndOptionsBackgroundPanel);
		
		mainPanelLayout.setConstraints(subjectAndOptionsBackgroundPanel, new GridBagConstraints(1, 0, 1, 1, 100, 100, 
				GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(15, 5, 15, 15), 0, 0));
		
	}
	
	/**
	 * Lays out, in one row, the device icon and name, an arrow, and the grantee icon and name.
	 * Only the arrow column has x weight, so extra width goes between the two sides.
	 */
	private void setupSubjectPanel()
	{
		GridBagLayout subjectPanelLayout = new GridBagLayout();

		subjectPanel = new JPanel(subjectPanelLayout);

		subjectPanel.setOpaque(false);

		GridBagLayout devicePanelLayout = new GridBagLayout();

		JPanel devicePanel = new JPanel(devicePanelLayout);

		devicePanel.setOpaque(false);

		deviceImage = new SVNonRectangularLabel(ImageUtilities.getLargeDeviceIconID(deviceData));

		deviceImage.setHorizontalAlignment(SwingConstants.CENTER);

		deviceName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(deviceData.getName(), true, false, SVStyle.FONT_BUTTON_BOLD)),  
				SVStyle.FONT_BUTTON_BOLD, 2);

		deviceName.setHorizontalAlignment(SwingConstants.CENTER);

		deviceName.setVerticalAlignment(SwingConstants.TOP);

		deviceName.setToolTipText(deviceData.getName());

		devicePanel.add(deviceImage);

		devicePanel.add(deviceName);

		devicePanelLayout.setConstraints(deviceImage, new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(0, 0, 0, 0), GridBagConstraints.NORTH, GridBagConstraints.BOTH));

		devicePanelLayout.setConstraints(deviceName, new SVGridBagConstraints(0, 1, 1, 1, 100, 100, new Insets(0, 0, 0, 0), GridBagConstraints.NORTH, GridBagConstraints.BOTH));

		subjectPanel.add(devicePanel);

		actionImage = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_ARROW_RIGHT);

		actionImage.setHorizontalAlignment(SwingConstants.CENTER);

		subjectPanel.add(actionImage);

		GridBagLayout granteePanelLayout = new GridBagLayout();

		JPanel granteePanel = new JPanel(granteePanelLayout);

		granteePanel.setOpaque(false);

		granteeImage = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_PERSON_LARGE);

		granteeImage.setHorizontalAlignment(SwingConstants.CENTER);

		String fullName = UserItemUtil.getFullName(userData);

		// An empty full name shows a question mark in the label, while the tooltip below still
		// gets the empty name.
		if (fullName.length() == 0)
		{
			granteeName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText("?", true, true, SVStyle.FONT_BUTTON_BOLD)), 
					SVStyle.FONT_BUTTON_BOLD, 2);
		}
		else
		{
			granteeName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(fullName, true, true, SVStyle.FONT_BUTTON_BOLD)),  
					SVStyle.FONT_BUTTON_BOLD, 2);
		}

		granteeName.setToolTipText(fullName);

		granteeName.setHorizontalAlignment(SwingConstants.CENTER);

		granteePanel.add(granteeImage);

		granteePanel.add(granteeName);

		granteePanelLayout.setConstraints(granteeImage, new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

		granteePanelLayout.setConstraints(granteeName, new SVGridBagConstraints(0, 1, 1, 1, 0, 0, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

		subjectPanel.add(granteePanel);

		subjectPanelLayout.setConstraints(devicePanel, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.NONE));

		subjectPanelLayout.setConstraints(actionImage, new SVGridBagConstraints(1, 0, 1, 1, 100, 0, new Insets(0, 10, 0, 10), GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));

		subjectPanelLayout.setConstraints(granteePanel, new SVGridBagConstraints(2, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 8), GridBagConstraints.CENTER, GridBagConstraints.NONE));

		subjectAndOptionsBackgroundPanel.add(subjectPanel);
	
		subjectAndOptionsBackgroundPanelLayout.setConstraints(subjectPanel, 
				new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(15, 10, 0, 10), GridBagConstraints.WEST, GridBagConstraints.NONE));
	}

	/**
	 * Builds one checkbox per permission applicable to the device type and records two baselines
	 * for each: direct and displayed.
	 */
	private void setupOptionsPanel()
	{
		GridBagLayout optionsPanelLayout = new GridBagLayout();

		optionsPanel = new JPanel(optionsPanelLayout);

		optionsPanel.setOpaque(false);

		optionsLabel = new SVStyleLabel(UIStrings.STRING_PERMISSIONS, SVStyle.FONT_BUTTON_STANDARD, 2);

		optionsLabel.setOpaque(false);

		optionsPanel.add(optionsLabel);

		optionsPanelLayout.setConstraints(optionsLabel, new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(5, 0, 0, 5), GridBagConstraints.WEST, GridBagConstraints.NONE));

		// Ownership is read as permission 0 held directly, not through implication.
		isOwner = AuthorizationUtil.isPermissionDirectlyEnabled(userData, deviceData, 0);

		permissionIDsForEachCheckBox = AuthorizationUtil.getApplicablePermissions(deviceData.getType());

		int checkBoxCount = permissionIDsForEachCheckBox.length;

		permissionCheckBoxes = new SVStyleCheckBox[checkBoxCount];

		initialCheckBoxStates = new boolean[checkBoxCount];

		initialDisplayedStates = new boolean[checkBoxCount];

		int i = 0;
		for (i = 0; i < checkBoxCount; i++)
		{
			int permissionID = permissionIDsForEachCheckBox[i];

			// The box shows the permission as checked even when it is only implied by another, but
			// the baseline on 450 records only direct grants. isDataChanged() therefore compares
			// against the displayed states instead.
			boolean isChecked = AuthorizationUtil.isPermissionEnabled(userData, deviceData, permissionID); // Includes implied permissions.

			SVStyleCheckBox checkBox = new SVStyleCheckBox(new SVNonConstantString(PermissionUtil.getPermissionName(permissionID)), SVStyle.FONT_BUTTON_STANDARD, isChecked);

			permissionCheckBoxes[i] = checkBox;

			checkBox.addItemListener(this);

			boolean isDirectlyChecked = AuthorizationUtil.isPermissionDirectlyEnabled(userData, deviceData, permissionID);

			initialCheckBoxStates[i] = isDirectlyChecked;

			initialDisplayedStates[i] = isChecked;

			// IDs 0 and 1 still get a box that is tracked and listened to, but it is never shown.
			// isAdministrator and setAdministrator work through the hidden box for ID 1.
			if (permissionID == 0 || permissionID == 1)
			{
				// do not add:
			}
			else
			{
				optionsPanel.add(permissionCheckBoxes[i]);

				// Rows start at 1, under the label at row 0, and follow the array index, so hidden
				// boxes leave their rows empty.
				optionsPanelLayout.setConstraints(permissionCheckBoxes[i], new SVGridBagConstraints(0, i + 1, 1, 1, 100, 0, 
						new Insets(0, 0, 0, 5), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

				// Only the displayed boxes are disabled for an owner. Their checked state still
				// comes from isPermissionEnabled.
				if (isOwner)
				{
					checkBox.setEnabled(false); // owner only has disabled checked checkboxes.
				}
			}
		}

		JPanel spacer = new JPanel();

		spacer.setOpaque(false);

		optionsPanel.add(spacer);

		// After the loop, i equals checkBoxCount, so the two spacers take the two rows after the
		// last box. For example, five permissions put the boxes in rows 1 to 5 and the spacers in
		// rows 6 and 7.
		optionsPanelLayout.setConstraints(spacer, new SVGridBagConstraints(0, i + 1, 1, 1, 0, 100, new Insets(5, 5, 0, 5), GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE));

		JPanel bottomSpacer = new JPanel();

		bottomSpacer.setOpaque(false);

		optionsPanel.add(bottomSpacer);

		// Taking the remaining weight in both directions, this spacer pushes the label and boxes
		// to the top left.
		optionsPanelLayout.setConstraints(bottomSpacer, new SVGridBagConstraints(0, i + 2, 1, 1, 100, 100, new Insets(5, 5, 0, 5), GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
		
		subjectAndOptionsBackgroundPanel.add(optionsPanel);
		
		subjectAndOptionsBackgroundPanelLayout.setConstraints(optionsPanel, 
				new SVGridBagConstraints(0, 2, 1, 1, 100, 100, new Insets(10, 10, 0, 0), GridBagConstraints.WEST, 
						GridBagConstraints.BOTH));
	}

	/**
	 * The buttons flow right-aligned with a 5-pixel gap: Advanced, a separator, OK, then Cancel.
	 * The panel spans both main columns in row 1.
	 */
	private void setupButtonPanel()
	{
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);

		buttonPanel = new JPanel(buttonPanelLayout);

		buttonPanel.setOpaque(false);

		buttonOK = new SVStyleButton(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_OK, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);

		buttonCancel = new SVStyleButton(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_CANCEL, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

		buttonOK.addActionListener(this);

		buttonCancel.addActionListener(this);

		buttonAdvanced = new SVStyleButton(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_ADVANCED, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL);

		buttonAdvanced.addActionListener(this);

		// Add separator panel:
		JPanel separator = new JPanel();
		separator.setOpaque(true);

		// Two one-pixel right borders, one lighter and one darker blue, draw a 2-pixel wide,
		// 20-pixel high vertical rule between Advanced and OK.
		separator.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(78, 131, 187)), BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(11, 60, 110))));

		separator.setPreferredSize(new Dimension(2, 20));

		buttonPanel.add(buttonAdvanced);

		buttonPanel.add(separator);

		buttonPanel.add(buttonOK);

		buttonPanel.add(buttonCancel);

		mainPanel.add(buttonPanel);
		
		mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(
			0, 1, 2, 1, 100, 0, new Insets(10, 5, 5, 5), 
			GridBagConstraints.EAST, GridBagConstraints.NONE));
	}

	/**
	 * Passes modal true, a 315 by 300 dimension and the share-permissions preferences name to the
	 * base dialog.
	 */
	private SharePermissionsDialog(Frame owner, String title)
	{
		super(owner, title, true, new Dimension(315, 300), UserPreferences.NAME_SHARE_PERMISSIONS_DIALOG);
	}

	private SharePermissionsDialog(Dialog owner, String title)
	{
		super(owner, title, true, new Dimension(315, 300), UserPreferences.NAME_SHARE_PERMISSIONS_DIALOG);
	}

	public String getPersonalizedNoteText()
	{
		return personalizedNoteText;
	}

	/**
	 * Searches by identity and returns -1 when the box is not one of this dialog's boxes.
	 */
	private int getIndex(SVStyleCheckBox checkBox)
	{
		for (int i = 0; i < permissionCheckBoxes.length; i++)
		{
			SVStyleCheckBox checkBoxPermission = permissionCheckBoxes[i];

			if (checkBoxPermission == checkBox)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns -1 when the device type has no box for the given permission ID.
	 */
	private int getIndex(int permissionID)
	{
		for (int i = 0; i < permissionIDsForEachCheckBox.length; i++)
		{
			if (permissionID == permissionIDsForEachCheckBox[i])
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Clears every box whose permission contains the unchecked one. Containing ID 0 is skipped, so
	 * ownership is never cleared from here, and containers without a box are ignored.
	 */
	private void processUncheck(int index)
	{
		int permissionID = permissionIDsForEachCheckBox[index];

		int[] parentPemrissions = PermissionUtil.getContainingPermissions(permissionID);

		for (int i = 0; i < parentPemrissions.length; i++)
		{
			int parentPermissionID = parentPemrissions[i];

			if (parentPermissionID == 0)
			{
				// Don't do anything
			}
			else
			{
				int parentIndex = getIndex(parentPermissionID);

				if (parentIndex != -1)
				{
					SVStyleCheckBox parentCheckBox = permissionCheckBoxes[parentIndex];

					if (parentCheckBox.isSelected()) // Do not change if unselected
					{
						parentCheckBox.setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Selects the box of every permission that the checked one contains. Contained permissions
	 * without a box are skipped.
	 */
	private void processCheck(int index)
	{
		int permissionID = permissionIDsForEachCheckBox[index];

		int[] childPermissions = PermissionUtil.getContainedPermissions(permissionID);

		for (int i = 0; i < childPermissions.length; i++)
		{
			int childPermissionID = childPermissions[i];

			int childIndex = getIndex(childPermissionID);

			if (childIndex == -1)
			{
				// No checkbox for this permission.
			}
			else
			{
				SVStyleCheckBox childCheckBox = permissionCheckBoxes[childIndex];

				if (!childCheckBox.isSelected()) // Do not change if already selected
				{
					childCheckBox.setSelected(true);
				}
			}
		}
	}

	/**
	 * Unchecking any box while the hidden administrator box is still selected asks for
	 * confirmation first. The test runs after the box has already changed, so deselecting the
	 * administrator box itself does not ask.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		Object source = e.getSource();

		if (source instanceof SVStyleCheckBox)
		{
			SVStyleCheckBox checkBox = (SVStyleCheckBox) source;

			if (checkBox.isSelected())
			{
				processCheck(getIndex(checkBox));
			}
			else
			{
				if (isAdministrator())
				{
					int confirmQuestion = SVOptionPane.showConfirmDialog(this, UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_QUESTION, 
							UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_TITLE, JOptionPane.YES_NO_OPTION);

					if (confirmQuestion != JOptionPane.YES_OPTION)
					{
						// Undo uncheck:
						checkBox.setSelected(true);
						// Returning here also skips processUncheck, so no containing boxes are
						// cleared after a declined confirmation.
						return;
					}
				}

				processUncheck(getIndex(checkBox));
			}
		}
	}

	public boolean getIsCancelled()
	{
		return isCancelled;
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		processCancel();
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{

	}

	/**
	 * Sources are compared by identity with the three buttons. Any other source does nothing.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if (source == buttonCancel)
		{
			processCancel();
		}

		if (source == buttonOK)
		{
			processOK();
		}

		if (source == buttonAdvanced)
		{
			processAdvanced();
		}
	}

	/**
	 * Opens the advanced dialog with this dialog as its owner, together with the administrator box
	 * state and the current note text.
	 */
	private void processAdvanced()
	{
		AdvancedShareDialog dialog = new AdvancedShareDialog(this, isAdministrator(), getPersonalizedNoteText());

		dialog.show();
	}

	private void processCancel()
	{
		isCancelled = true;

		dispose();
	}

	/**
	 * The upsell runs first and does not stop the save. isCancelled is cleared before dispose(),
	 * so doDialog reads an accepted dialog once the modal show() returns.
	 */
	private void processOK()
	{
		if (DeviceItemUtil.isUpgradeNeedExpected(deviceData) && AllianceUtils.isWesternDigitalAlliance())
		{
			Upsell.doUpsell(5);
		}

		isCancelled = false;

		if (isDataChanged())
		{
			addChangesToTransaction();
		}

		dispose();
	}

	public boolean isOwner()
	{
		return isOwner;
	}

	/**
	 * Reads the hidden box for permission ID 1. This requires the device type to list that ID;
	 * otherwise getIndex gives -1.
	 */
	public boolean isAdministrator()
	{
		int index = getIndex(1);

		SVStyleCheckBox checkBox = permissionCheckBoxes[index];

		return checkBox.isSelected();
	}

	/**
	 * Selecting the hidden box raises its item event like any other box change would.
	 */
	public void setAdministrator(boolean isSelected)
	{
		System.out.println("Setting administrator to "+isSelected);

		int index = getIndex(1);

		SVStyleCheckBox checkBox = permissionCheckBoxes[index];

		checkBox.setSelected(isSelected);
	}

	public void setPersonalizedNoteText(String personalizedNoteText)
	{
		this.personalizedNoteText = personalizedNoteText;
	}

	public boolean isPermissionChecked(int index)
	{
		return permissionCheckBoxes[index].isSelected();
	}

	/**
	 * Compares with the direct baseline. A box shown checked only by implication and left alone
	 * therefore counts as changed.
	 */
	public boolean isPermissionChanged(int index)
	{
		if (isPermissionChecked(index) != initialCheckBoxStates[index])
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isDataChanged()
	{
		for (int i = 0; i < permissionCheckBoxes.length; i++)
		{
			if (isPermissionChecked(i) != initialDisplayedStates[i])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts every box, including the hidden ones for IDs 0 and 1.
	 */
	public int getCheckedPermissionCount()
	{
		int checkedCount = 0;

		for (int i = 0; i < permissionCheckBoxes.length; i++)
		{
			if (isPermissionChecked(i))
			{
				checkedCount++;
			}
		}

		return checkedCount;
	}

	/**
	 * Applies the changed checkboxes to the grant; deletes the grant when no permission is left checked.
	 */
	private void addChangesToTransaction()
	{
		// Counts checked boxes other than ID 0. A count of zero means the grant is deleted below.
		int checkedPermissionCount = 0;
		
		boolean needUpdate = false;
		
		for (int i=0; i<permissionIDsForEachCheckBox.length; i++)
		{
			int permissionID = permissionIDsForEachCheckBox[i];
			
			if (permissionID == 0)
			{
				// Ownership is left unchanged.
			}
			else
			{
				boolean isChecked = isPermissionChecked(i);

				boolean wasDirectlyChecked = initialCheckBoxStates[i];
				
				if (isChecked)
				{
					checkedPermissionCount++;
				}

				// Compared with the direct baseline. For example, a box shown checked through an
				// implied permission has a direct value of false; if it is still checked, it
				// differs and is added as a direct permission code.
				if (isChecked != wasDirectlyChecked)
				{
					if (isChecked)
					{
						System.out.println("Adding permission: "+PermissionUtil.getPermissionName(permissionID));
						
						grantData.addTransmitPermissionCodes(permissionID);
					}
					else
					{
						System.out.println("Removing permission: "+permissionID);
						
						grantData.removeTransmitPermissionCode(permissionID);
					}

					needUpdate = true;
				}
			}
		}
		
		// update runs only when some code changed and at least one permission stays checked.
		if (needUpdate)
		{
			if (checkedPermissionCount != 0)
			{
				grantData.update();
			}
		}
		
		// With no permission left checked, the grant is deleted, even if no code changed in the
		// loop.
		if (checkedPermissionCount == 0)
		{
			grantData.delete();
		}
	}

	/**
	 * Shows a standalone yes/no confirmation and prints which option came back. It uses none of
	 * the dialog's state.
	 */
	public static void main(String[] args)
	{
		int result = JOptionPane.showConfirmDialog(null, "Do you really want to?", "doublecheck", JOptionPane.YES_NO_OPTION);
		if (result == JOptionPane.NO_OPTION)
			System.out.println("NO");
		if (result == JOptionPane.YES_OPTION)
			System.out.println("YES");
		if (result == JOptionPane.CANCEL_OPTION)
			System.out.println("CANCEL");

		System.out.println("RESULT: " + result);
	}
}
