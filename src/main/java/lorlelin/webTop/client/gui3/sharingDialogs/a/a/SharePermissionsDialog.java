/*
 * Shows a modal dialog that lets the user pick which permissions to grant on one device to a list
 * of users, then hands the choice back to the caller. The constructor builds the whole UI through
 * setup and then calls show(), which on a modal dialog blocks until dispose(), so the caller reads
 * getExitStatus, getCheckedPermissionIDs and getPersonalizedNoteText only after the user has
 * closed it. Each permission ID applicable to the device type gets a checkbox, held in two
 * parallel arrays indexed alike. Toggling a box cascades through setCheckBox and
 * setCheckboxForGivenPermissionID to the IDs that AuthorizationUtil.getPermissionCodes reports for
 * it, and after each toggle the OK button is enabled exactly when some box is selected. The
 * Advanced button opens a second dialog whose note text and admin flag are kept in fields that
 * later feed the results.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.a.a;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils;

/************************************************************************************************************
 * A dialog for choosing the permissions for sharing a device with one or more users
 **********************************************************************/

public class SharePermissionsDialog extends JDialog implements ActionListener, WindowListener {

    /// Member Variables
    // UI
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
     * One checkbox per applicable permission, where index i matches
     * permissionIDsForEachCheckBox[i]; boxes for IDs 0 and 1 exist here and count in every scan,
     * even though they are never added to the panel.
     */
    private SVStyleCheckBox[] permissionCheckBoxes;
    /**
     * Permission IDs from AuthorizationUtil.getApplicablePermissions for the device type, in the
     * same order as permissionCheckBoxes; every lookup between the two arrays is a linear scan
     * over matching indexes.
     */
    private int[] permissionIDsForEachCheckBox;
    private SVStyleButton buttonAdvanced;
    private JPanel buttonPanel;
    private SVStyleButton buttonOK;
    private SVStyleButton buttonCancel;
    // Data
    private DeviceItem deviceData;
    /**
     * UserItem elements naming who receives the share; its size picks the grantee icon and how
     * many names are shown, and it is read only while building the subject panel.
     */
    private Vector userData;
    // State
    private int exitStatus;
    /**
     * Note text from the last Advanced dialog; it stays empty until Advanced is used, and each use
     * replaces it.
     */
    private String personalizedMessage;
    /**
     * Admin choice from the last Advanced dialog; when true, getCheckedPermissionIDs adds ID 1
     * even if the hidden box for 1 is clear.
     */
    private boolean adminPrivilegeCheckedInAdvancedDialog;
    // Constants
    public static final int EXIT_STATUS_NOT_EXITED_YET = 0;
    /**
     * Values for exitStatus: the OK and Cancel buttons and the title-bar close set the last two,
     * while Escape disposes without touching exitStatus, so it stays at
     * EXIT_STATUS_NOT_EXITED_YET.
     */
    public static final int EXIT_STATUS_OK  = 1;
    public static final int EXIT_STATUS_CANCEL = 2;

    // Constructor
    public SharePermissionsDialog(Frame owner, DeviceItem deviceDataIn, Vector userDataIn) {
        // Passing true for modality is what makes show() at the end of setup block until the
        // dialog is disposed.
        super(owner, "", true);
        setup(deviceDataIn, userDataIn);
    }

    public SharePermissionsDialog(Dialog owner, DeviceItem deviceDataIn, Vector userDataIn) {
        super(owner, "", true);
        setup(deviceDataIn, userDataIn);
    }
    /**
     * Fills in state, builds every panel, wires keys and listeners, then sizes, centers and shows
     * the dialog; because show() blocks on a modal dialog, this method and so the constructor
     * return only after the user closes it.
     */
    public void setup(DeviceItem deviceDataIn, Vector userDataIn) {
        // initial state
        exitStatus = EXIT_STATUS_NOT_EXITED_YET;

        deviceData = deviceDataIn;
        userData = userDataIn;
        personalizedMessage = "";
        adminPrivilegeCheckedInAdvancedDialog = false;

        // Set title
        setTitle(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_TITLE).getString());

        // setup UI
        setupMainPanel();
        // finish dialog setup
        setResizable(false);
        // Key bindings and the default button are set after setupMainPanel, since setDefaultButton
        // needs buttonOK to exist already.
        setupHelpAction();
        setupCancelAction();
        addWindowListener(this);
        getRootPane().setDefaultButton(buttonOK);
        // On a title-bar close, JDialog dispatches to windowClosing before applying this
        // operation, so the status is set to cancel before the disposal.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        ComponentStyles.centerFrame(this);
        show();
    }

    /**
     * Binds F1 anywhere in the focused window to opening help through the app user from
     * AppRegistry; the input map links the key to a string name, and the action map links that
     * name to the action.
     */
    public void setupHelpAction() {
        // Create the KeyStroke
        final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
        // Associate the KeyStroke with an action key
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
        // Create an Action
        AbstractAction abstractAction = new AbstractAction( ) {
            public void actionPerformed(ActionEvent e) {
                AppRegistry.getTheAppUser( ).openHelp( );
            }
        };

        // Associate the Action with the KeyStroke's action key
        getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
    }

    /**
     * Binds Escape to dispose(); unlike the Cancel button and the title-bar close, this path
     * leaves exitStatus unchanged.
     */
    public void setupCancelAction() {
        // Create the KeyStroke
        final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Associate the KeyStroke with an action key
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);
        // Create an Action
        AbstractAction abstractAction = new AbstractAction( ) {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        // Associate the Action with the KeyStroke's action key
        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
    }

    /**
     * Builds the content pane: a rounded gradient panel holding the background panel for subject
     * and options, then the button row.
     */
    private void setupMainPanel() {
        mainPanelLayout = new GridBagLayout();
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
        mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        mainPanel.setGradient(SwingConstants.NORTH, SVStyle.SV_CHANGED_WINDOW_COLOR, SwingConstants.SOUTH, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        setContentPane(mainPanel);

        setupSubjectAndOptionsBackgroundPanel();
        // note, the options panel is set up before the subject panel
        setupButtonPanel();
        setupOptionsPanel();
        setupSubjectPanel();
    }


    /**
     * Creates the rounded, bordered panel that receives subjectPanel and optionsPanel; it must
     * exist before either of those methods runs, since both add into it.
     */
    private void setupSubjectAndOptionsBackgroundPanel() {
        subjectAndOptionsBackgroundPanelLayout = new GridBagLayout();
        subjectAndOptionsBackgroundPanel = new SVRoundedGradientImagePanel(subjectAndOptionsBackgroundPanelLayout, 20);
        subjectAndOptionsBackgroundPanel.setGradient(SwingConstants.NORTH_WEST, SVStyle.COLOR_DIALOG_BACKGROUND_2_TOP, SwingConstants.SOUTH_EAST, SVStyle.COLOR_DIALOG_BACKGROUND_2_BOTTOM);
        subjectAndOptionsBackgroundPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
        subjectAndOptionsBackgroundPanel.setBorder(Color.gray, 1);
        mainPanel.add(subjectAndOptionsBackgroundPanel);
        mainPanelLayout.setConstraints(subjectAndOptionsBackgroundPanel, new SVGridBagConstraints(0,0,1,1,100,100,new Insets(10,10,0,11),GridBagConstraints.CENTER,GridBagConstraints.BOTH));
    }

    /**
     * Builds the top strip: the device icon over the device name, a right arrow, then a grantee
     * icon over the grantee names, with a bottom border separating it from the options.
     */
    private void setupSubjectPanel() {
        GridBagLayout subjectPanelLayout = new GridBagLayout();
        subjectPanel = new JPanel(subjectPanelLayout);
        subjectPanel.setOpaque(false);
        subjectPanel.setBorder(BorderFactory.createMatteBorder(0,0,1,0, Color.gray));

        GridBagLayout devicePanelLayout = new GridBagLayout();
        JPanel devicePanel = new JPanel(devicePanelLayout);
        devicePanel.setOpaque(false);
        // The icon is chosen from deviceData by ImageUtilities; the label below shows the
        // internationalized name, with the raw name as its tooltip.
        deviceImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getMediumDeviceIconID(deviceData));
        deviceImage.setHorizontalAlignment(SwingConstants.CENTER);

        deviceName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(deviceData.getName(),true,false,SVStyle.FONT_BUTTON_STANDARD)),SVStyle.FONT_BUTTON_STANDARD, 2);

        deviceName.setHorizontalAlignment(SwingConstants.CENTER);
        deviceName.setVerticalAlignment(SwingConstants.TOP);
        deviceName.setToolTipText(deviceData.getName());
        devicePanel.add(deviceImage);
        devicePanel.add(deviceName);
        devicePanelLayout.setConstraints(deviceImage, new SVGridBagConstraints(0,0,1,1,0,0,new Insets(0,0,0,0),GridBagConstraints.NORTH,GridBagConstraints.NONE));
        devicePanelLayout.setConstraints(deviceName, new SVGridBagConstraints(0,1,1,1,0,0,new Insets(0,0,0,0),GridBagConstraints.NORTH,GridBagConstraints.NONE));
        subjectPanel.add(devicePanel);

        actionImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_ARROW_RIGHT);
        actionImage.setHorizontalAlignment( SwingConstants.CENTER);
        subjectPanel.add(actionImage);

        GridBagLayout granteePanelLayout = new GridBagLayout();
        JPanel granteePanel = new JPanel(granteePanelLayout);
        granteePanel.setOpaque(false);

        // More than one user shows the group icon; one user, or an empty vector, shows the
        // single-person icon.
        if(userData.size() > 1)
        	granteeImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_THEIR_STUFF_MEDIUM);
        else
        	granteeImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_PERSON_MEDIUM);
        granteeImage.setHorizontalAlignment( SwingConstants.CENTER);
        // Builds HTML showing at most two names, "?" for an empty name and "..." when there are
        // more. Example with users A, B, C, D: i=0 adds A<BR>, i=1 adds B<BR> because 1 is below
        // size-1, i=2 adds ..., and i=3 adds nothing, giving A<BR>B<BR>... inside the DIV; with
        // only A and B the result is A<BR>B.
        String displayedGranteeNames = "<DIV align='center'>";
        for(int i = 0; i < userData.size(); i++)
        {
        	UserItem userItem = (UserItem) userData.elementAt(i);
            String fullName = UserItemUtil.getFullName(userItem);
            if (i<2) { //only show two names before showing a ... to imply more
	            if (fullName.length()==0) displayedGranteeNames += "?";
	            else displayedGranteeNames += fullName;

	            if(i < userData.size() - 1) displayedGranteeNames += "<BR>";
            }
            else if(i==2)  displayedGranteeNames += "...";


        }
	    displayedGranteeNames += "</DIV>";
        granteeName = new SVStyleLabel(new SVNonConstantString(SVStyle.internationalizeText(displayedGranteeNames,true,true,SVStyle.FONT_BUTTON_BOLD)),SVStyle.FONT_BUTTON_STANDARD, 2);

        // Build the tooltip
        String tooltipGranteeNames = "<DIV align='center'>";
        // The tooltip lists every user, not just the first two, with the same "?" substitution and
        // a <BR> after each name except the last.
        for(int i = 0; i < userData.size(); i++)
        {
        	UserItem userItem = (UserItem) userData.elementAt(i);
            String fullName = UserItemUtil.getFullName(userItem);            if(fullName.length() == 0)
                tooltipGranteeNames += "?";
            else
                tooltipGranteeNames += fullName;



            if(i < userData.size() - 1)
                tooltipGranteeNames += "<BR>";
        }
	    tooltipGranteeNames += "</DIV>";
	    granteeName.setToolTipText(tooltipGranteeNames);
        granteeName.setHorizontalAlignment(SwingConstants.CENTER);
        granteePanel.add(granteeImage);
        granteePanel.add(granteeName);
        granteePanelLayout.setConstraints(granteeImage, new SVGridBagConstraints(0,0,1,1,100,0,new Insets(0,0,0,0),GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
        granteePanelLayout.setConstraints(granteeName, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(0,0,0,0),GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL));
        subjectPanel.add(granteePanel);

        subjectPanelLayout.setConstraints(devicePanel, new SVGridBagConstraints(0,0,1,1,0,100,new Insets(0,8,0,0),GridBagConstraints.CENTER,GridBagConstraints.VERTICAL ));
        subjectPanelLayout.setConstraints(actionImage, new SVGridBagConstraints(1,0,1,1,0,0,new Insets(0,10,0,10),GridBagConstraints.CENTER,GridBagConstraints.NONE));
        subjectPanelLayout.setConstraints(granteePanel, new SVGridBagConstraints(2,0,1,1,0,0,new Insets(0,0,0,8),GridBagConstraints.CENTER,GridBagConstraints.NONE));

        // Pinning the minimum size to the preferred size stops GridBagLayout from falling back to
        // a smaller minimum when the dialog has less room than this strip prefers.
        subjectPanel.setMinimumSize(subjectPanel.getPreferredSize());
        subjectAndOptionsBackgroundPanel.add(subjectPanel);
        subjectAndOptionsBackgroundPanelLayout.setConstraints(subjectPanel, new SVGridBagConstraints(0,0,1,1,0,0,new Insets(5,5,0,5),GridBagConstraints.WEST,GridBagConstraints.NONE));
    }

    /**
     * Lists one checkbox per permission applicable to the device type, with the type's default
     * permission pre-selected, followed by the Advanced button.
     */
    private void setupOptionsPanel() {
        GridBagLayout optionsPanelLayout = new GridBagLayout();
        optionsPanel = new JPanel(optionsPanelLayout);
        optionsPanel.setOpaque(false);
        optionsLabel = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS,SVStyle.FONT_BUTTON_STANDARD, 2);
        optionsLabel.setOpaque(false);
        optionsPanel.add(optionsLabel);
        optionsPanelLayout.setConstraints(optionsLabel, new SVGridBagConstraints(0,0,1,1,100,0,new Insets(5,8,0,5),GridBagConstraints.WEST,GridBagConstraints.NONE));

        permissionIDsForEachCheckBox = AuthorizationUtil.getApplicablePermissions(deviceData.getType());

        int checkBoxCount = permissionIDsForEachCheckBox.length;
        permissionCheckBoxes = new SVStyleCheckBox[checkBoxCount];
        int i=0;
        for(i = 0; i < checkBoxCount; i++) {
            permissionCheckBoxes[i] = new SVStyleCheckBox(new SVNonConstantString(AuthorizationUtil.getPermissionName(permissionIDsForEachCheckBox[i])), SVStyle.FONT_BUTTON_STANDARD, false);
            permissionCheckBoxes[i].addActionListener(this);
            // setSelected is called directly rather than through setCheckBox, so this loop runs no
            // cascade and does not recompute the OK button's state.
            if (permissionIDsForEachCheckBox[i] == AuthorizationUtil.getDefaultPermission(deviceData.getType().intValue()))
                permissionCheckBoxes[i].setSelected(true); //default permission for this device type

            //permissions 0 and 1 are not shown as checkboxes
            if (permissionIDsForEachCheckBox[i] == 0 ) continue;
            // IDs 0 and 1 still get a box, which may have been pre-selected above, but it is never
            // added to the panel; those hidden boxes still take part in every checked-state scan,
            // and the box for 1 is driven by the Advanced dialog.
            if (permissionIDsForEachCheckBox[i] == 1 )  continue;

            optionsPanel.add(permissionCheckBoxes[i]);
            optionsPanelLayout.setConstraints(permissionCheckBoxes[i], new SVGridBagConstraints(0,i+1,1,1,100,0,new Insets(0,5,0,5),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
        }


        // After the loop i equals checkBoxCount, so the i+1 passed below is one past the largest
        // value any checkbox received.
        buttonAdvanced = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_ADVANCED, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL);
        buttonAdvanced.addActionListener(this);
        optionsPanel.add(buttonAdvanced);
        optionsPanelLayout.setConstraints(buttonAdvanced, new SVGridBagConstraints(0,i+1,1,1,100,0,new Insets(5,5,0,5),GridBagConstraints.EAST,GridBagConstraints.NONE));

        subjectAndOptionsBackgroundPanel.add(optionsPanel);
        subjectAndOptionsBackgroundPanelLayout.setConstraints(optionsPanel, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(5,5,10,5),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    }

    /**
     * Right-aligned OK and Cancel buttons, both handled by actionPerformed; setup also makes OK
     * the root pane's default button, so Enter triggers it.
     */
    private void setupButtonPanel() {
        FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
        buttonPanel = new JPanel(buttonPanelLayout);
        buttonPanel.setOpaque(false);
        buttonOK = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_OK, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
        buttonCancel = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_CANCEL, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

        buttonOK.addActionListener(this);
        buttonCancel.addActionListener(this);

        buttonPanel.add(buttonOK);
        buttonPanel.add(buttonCancel);
        mainPanel.add(buttonPanel);
        mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(10,5,5,5),GridBagConstraints.EAST,GridBagConstraints.NONE));
    }

    /**
     * Finds the permission ID stored at the same index as the given box, comparing by identity;
     * returns -1 for a box that is not in permissionCheckBoxes.
     */
    private int getIDFromCheckBox(SVStyleCheckBox checkBox) {
        int permissionID = -1;
        for(int i = 0; i < permissionCheckBoxes.length; i++) {
            if(checkBox == permissionCheckBoxes[i]){
                permissionID = permissionIDsForEachCheckBox[i];
            }
        }
        return permissionID;
    }

    /**
     * Dispatches on the event source: checkboxes, OK, Cancel and Advanced. A click has already
     * toggled the checkbox, so its current selection is passed on to apply the cascade and refresh
     * the OK button.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() instanceof SVStyleCheckBox) {
            SVStyleCheckBox cast = (SVStyleCheckBox) e.getSource();
            setCheckBox(cast,cast.isSelected());
        }
        else if(e.getSource() == buttonOK) {
            // ok
        	if (DeviceItemUtil.isUpgradeNeedExpected(deviceData) && AllianceUtils.isWesternDigitalAlliance())
        		Upsell.doUpsell(5);
            // When the device is expected to need an upgrade and the alliance check passes, the
            // upsell runs first; in both cases the status then becomes OK and the dialog closes.
            exitStatus = EXIT_STATUS_OK;
            dispose();
        }
        else if(e.getSource() == buttonCancel) {
            // cancel
            exitStatus = EXIT_STATUS_CANCEL;
            dispose();
        }
        else if(e.getSource() == buttonAdvanced) {
            // advanced
            AdvancedShareDialog newAdvancedPermissionsDialog = new AdvancedShareDialog(this, getCheckBoxState(1), "");
            // The Advanced dialog above receives the current state of the hidden ID 1 box and an
            // empty note; its results are read as soon as its constructor returns.
            personalizedMessage = newAdvancedPermissionsDialog.getPersonalizedMessage();
            adminPrivilegeCheckedInAdvancedDialog = newAdvancedPermissionsDialog.isAdminChecked();
            // Copies the admin choice onto the hidden ID 1 box through the normal cascade, so
            // boxes tied to 1 by getPermissionCodes follow it.
            setCheckboxForGivenPermissionID(1, newAdvancedPermissionsDialog.isAdminChecked());
        }
    }

    /**
     * Returns the selection of the box holding permissionID, or false when no box has it; with
     * duplicate IDs the last match wins.
     */
    private boolean getCheckBoxState(int permissionID) {
        boolean checkBoxWasCheckedForGivenPermissionID = false;
        for (int i = 0; i < permissionIDsForEachCheckBox.length; i++){
            if (permissionID == permissionIDsForEachCheckBox[i]) {
                checkBoxWasCheckedForGivenPermissionID = permissionCheckBoxes[i].isSelected();
            }
        }
        return checkBoxWasCheckedForGivenPermissionID;
    }

    /**
     * Selects or clears the box, then applies the same change to each ID that
     * AuthorizationUtil.getPermissionCodes returns for its ID, recursing through
     * setCheckboxForGivenPermissionID. Example: if the codes for 4 are 2 and 3, checking 4 checks
     * 2 and 3 and then their own codes, and clearing 4 clears them the same way. No visited set is
     * kept, so this relies on those codes never leading back to an ID already in the chain.
     */
    private void setCheckBox(SVStyleCheckBox checkBox, boolean set) {
        checkBox.setSelected(set);
        int permissionID = getIDFromCheckBox(checkBox);
        if (permissionID != -1) {
            // check as many checkboxes as correspond to the group this one affects
            if (set) {
                // A null result means this ID pulls in no other boxes.
                int[] containedPermissions = AuthorizationUtil.getPermissionCodes(permissionID);
                if (containedPermissions != null) {
                    for (int i = 0; i < containedPermissions.length; i++) {
                        setCheckboxForGivenPermissionID(containedPermissions[i], true);
                    }
                }
            }
            // uncheck all checkboxes corresponding to any group that this one might be part of
            else {
                // Uses the same getPermissionCodes list as the checking branch, applied with
                // false.
                int[] containingPermissions = AuthorizationUtil.getPermissionCodes(permissionID);
                if (containingPermissions != null) {
                    for (int i = 0; i < containingPermissions.length; i++) {
                        setCheckboxForGivenPermissionID(containingPermissions[i], false);
                    }
                }
            }
        }
        // Every nested call also runs this check, and the outermost call runs it last, so the
        // final OK state reflects all boxes, hidden ones included.
        if (isAllCheckBoxesUnchecked()) {
            buttonOK.setEnabled(false);
        }
        else {
            buttonOK.setEnabled(true);
        }
    }

    /**
     * True when no box, shown or hidden, is selected; also true when there are no boxes at all.
     */
    private boolean isAllCheckBoxesUnchecked() {
        boolean allCheckBoxesAreUnchecked = true;
        for (int i = 0; i < permissionCheckBoxes.length; i++){
            if (permissionCheckBoxes[i].isSelected()) {
                allCheckBoxesAreUnchecked = false;
            }
        }
        return allCheckBoxesAreUnchecked;
    }


    /**
     * Applies setCheckBox to every box whose ID matches, so duplicate IDs all change; the return
     * value is always -1, and callers ignore it.
     */
    private int setCheckboxForGivenPermissionID(int permissionID, boolean set) {
        for (int i = 0; i < permissionIDsForEachCheckBox.length; i++){
            if (permissionID == permissionIDsForEachCheckBox[i]) {
                setCheckBox(permissionCheckBoxes[i],set);
            }
        }
        return -1;
    }

    /**
     * Collects the selected IDs in array order, each once, as Integer values; contains compares by
     * Integer.equals, so duplicate IDs are dropped. Example: boxes for 2, 3, 2 all selected give
     * [2, 3].
     */
    public Vector getCheckedPermissionIDs() {
        Vector checkedPermissionIDs = new Vector(0,1);
        for (int i = 0; i < permissionIDsForEachCheckBox.length; i++){
            if (permissionCheckBoxes[i].isSelected() &&
                    !checkedPermissionIDs.contains(new Integer(permissionIDsForEachCheckBox[i]))) {
                checkedPermissionIDs.add(new Integer(permissionIDsForEachCheckBox[i]));
            }
        }
        // The admin flag adds 1 even when the hidden ID 1 box has since been cleared, for instance
        // by a cascade from another box.
        if (adminPrivilegeCheckedInAdvancedDialog &&
                !checkedPermissionIDs.contains(new Integer(1))) {
            checkedPermissionIDs.add(new Integer(1));
        }
        return checkedPermissionIDs;
    }

    /**
     * Read after the constructor returns: OK or CANCEL from the buttons or the title-bar close,
     * and EXIT_STATUS_NOT_EXITED_YET after Escape.
     */
    public int getExitStatus() {
        return exitStatus;
    }
    /**
     * Empty unless the Advanced dialog was used.
     */
    public String getPersonalizedNoteText() {
        return personalizedMessage;
    }

    /**
     * A title-bar close counts as cancel; this listener runs before the DISPOSE_ON_CLOSE handling
     * set in setup.
     */
    public void windowClosing(WindowEvent e) {
        exitStatus = EXIT_STATUS_CANCEL;
        dispose();
    }

    // Other methods we must implement to adhere to interfaces -- we don't actually
    // do anything in these methods
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
}
