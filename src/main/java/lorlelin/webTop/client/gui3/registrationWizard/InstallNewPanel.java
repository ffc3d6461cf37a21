/*
 * Wizard page that collects a name for this computer and, when NAS support is active and an
 * unregistered NAS device answers, a name for that device as well. prepareForDisplay fills in a
 * default node name, then searches for an unregistered NAS connection, and updateNASComponents
 * shows or hides the NAS widgets to match the result. On Next, doNextAction registers the NAS
 * first, if a connection is held, and then validates, creates and registers the node and stores
 * its name in the Windows registry. The open connection is shared state: doBackAction and
 * doNextAction close it and clear it, and its nullness decides both the widgets shown and whether
 * a NAS is registered.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnection;
import lorlelin.webTop.client.c.SignupValidator;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.registration.NodeRegistration;
import lorlelin.webTop.client.registration.NodeSummaryData;
import lorlelin.webTop.client.registration.OldNodeCreation;

public class InstallNewPanel extends WizardPanel {

    private JLabel labelInstructions;
    private SVStyleLabel labelNodeName, grayBar;
    private SVStyleCheckBox checkboxNoStandby;
    private SVStyleLabel labelNASNoneFound, labelNASName;
    protected TrimmedTextField editNodeName, editNASName;
    /**
     * Set by doNextAction from OldNodeCreation.createNode; stays 0 until then and keeps a
     * non-positive value if creation failed.
     */
    private int createdNodeID;
    /**
     * Read by prepareForDisplay to enable or disable the Back button, so callers must set it
     * before the panel is displayed.
     */
    public boolean allowBack = true;
    private static final String registryKeyNameForComputer = "computerName";
    /**
     * Null means no device to register. Each place that clears it closes it first: the
     * update-in-progress branch of the search loop, doBackAction, and doNextAction after a
     * registration attempt.
     */
    private UnregisteredNASConnection unregisteredNASConnection = null;

    /**
     * Meaningful only after doNextAction has returned true.
     */
    public int getCreatedNodeID() {
        return createdNodeID;
    }

    /**
     * Set initial focus on the panel.
     *
     */
    public void setInitialFocus() {
        editNodeName.requestFocus();
    }

    /**
     * Resets the node name field and the wizard buttons on every call, so earlier edits to the
     * node name are replaced.
     */
    public void prepareForDisplay() {

        // Localized fallback that is kept if the very first lookup throws.
        String defaultNodeName = UIStrings.getString(UIStrings.STRING_DEFAULT_COMPUTER_NAME).toString();

        // Each step overwrites defaultNodeName in turn, so a Throwable at any step keeps the value
        // reached by the step before it.
        try {
            defaultNodeName = WindowsUtil.getComputerName();
            defaultNodeName = StringFunctions.getFirstLetterCapitalized(defaultNodeName);
            // Returns a name saved by a previous successful run if the registry holds one,
            // otherwise the computer-derived name passed in.
            defaultNodeName = recallInstalledNodeName(defaultNodeName);
        } catch (Throwable t) {
            // keep whatever default name was obtained so far
        }

        editNodeName.setText(defaultNodeName);
        wizardManager.setEnabledButtonBack(allowBack);
        wizardManager.setEnabledButtonNext(true);
        wizardManager.setIsFinish(false);

        setTitle(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_IDENTIFY);


        // provide initial NAS information (if any)

        boolean areNASDevicesRegistered = getNASDeviceCount() > 0;


        // The loop leaves only by break and repeats only by continue. A found connection whose
        // device is mid-update is closed, the user is told, and the search runs again. A found
        // connection that is not updating is kept. With no connection, an account that already has
        // a NAS stops quietly, and otherwise the user chooses whether to rescan. isNASActive is
        // rechecked on every pass.
        while (lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isNASActive()) {

            unregisteredNASConnection = UnregisteredNASConnection.findUnregisteredNASConnection();

            if (unregisteredNASConnection != null) {

                // The status code must be refreshed before isStatusUpdateInProgress is read.
                unregisteredNASConnection.updateNASStatusCode();
                boolean isUpdateInProgress = unregisteredNASConnection.isStatusUpdateInProgress();

                if (isUpdateInProgress) {
                    unregisteredNASConnection.close();
                    unregisteredNASConnection = null;
                    SVOptionPane.showMessageDialog(wizardManager, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_MESSAGE, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_TITLE, 0);
                    continue;
                }
            } else {

                // A missing unregistered device is not reported when a NAS is already in the node
                // summary.
                if (areNASDevicesRegistered) {
                    break;
                }

                boolean doRescan = lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.doesUserWantRescan(wizardManager);

                if (doRescan) {
                    continue;
                }
            }

            // Reached when a usable connection is held, or when the user declined a rescan.
            break;
        }

        // False because the node summary needs no refresh here; this only syncs the widgets with
        // the search result.
        updateNASComponents(false);


    }

    /**
     * Builds every widget and its grid constraints once. The NAS widgets are always added and are
     * later only shown or hidden by updateNASComponents.
     */
    public InstallNewPanel(WizardManager wizardManager) {

        super(wizardManager);

        labelInstructions = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_APPEARS_BELOW, SVStyle.FONT_REGISTRATION_WIZARD_BLURB, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        labelNodeName = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_COMPUTER_NAME, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        editNodeName = new TrimmedTextField(SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 20);


        checkboxNoStandby = new SVStyleCheckBox(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NO_STANDBY_CHECKBOX, SVStyle.FONT_REGISTRATION_WIZARD_NOTE, true);

        grayBar = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_INSTALLATION_GRAY_BAR, UIStrings.STRING_EMPTY, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT);
        // Initial text comes from the node summary at construction time and is recomputed each
        // time updateNASComponents runs with no connection.
        labelNASNoneFound = new SVStyleLabel(new SVNonConstantString(getUnfoundString()), SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);

        labelNASName = new SVStyleLabel(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_LABEL, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SwingConstants.LEFT, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
        editNASName = new TrimmedTextField(SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 20);

        // Flexible filler region that takes up the remaining space below the other components.

        JPanel filler = new JPanel();
        filler.setOpaque(false);


        // vertical alignment of left-side label is changed to TOP. Needs to line up with the edit box.
        labelNodeName.setVerticalAlignment(SwingConstants.TOP);


        // Caps typing only; doNextAction still runs the name through SignupValidator.
        editNodeName.setMaxCharacterCount(DataFormatCheck.getMaximumComputerNameLength());




        // Set colors
        checkboxNoStandby.setForeground(SVStyle.getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT));

        // Set other attributes

        checkboxNoStandby.setHorizontalAlignment(SwingConstants.LEFT);
        checkboxNoStandby.setVerticalTextPosition(SwingConstants.TOP);

        scrollPanel.add(labelInstructions);
        scrollPanel.add(labelNodeName);
        scrollPanel.add(editNodeName);


        scrollPanel.add(grayBar);
        scrollPanel.add(labelNASNoneFound);
        scrollPanel.add(labelNASName);
        scrollPanel.add(editNASName);


        scrollPanel.add(filler);

        // Rows used are 1, 2, 4, 5, 6 and 7. No component sits in row 3, and GridBagLayout gives
        // an empty row no height. Fields in column 1 carry weightx 100, so that column takes the
        // spare width.
        scrollPanelLayout.setConstraints(labelInstructions, new SVGridBagConstraints(0, 1, 2, 1, 100, 0, new Insets(12, 30, 0, 0), GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL));
        scrollPanelLayout.setConstraints(labelNodeName, new SVGridBagConstraints(0, 2, 1, 1, 0, 0, new Insets(20, 40, 0, 0), GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH));
        scrollPanelLayout.setConstraints(editNodeName, new SVGridBagConstraints(1, 2, 1, 1, 100, 0, new Insets(20, 20, 0, 10), GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE));



        scrollPanelLayout.setConstraints(grayBar, new SVGridBagConstraints(0, 4, 2, 1, 100, 0, new Insets(20, 0, 0, 0), GridBagConstraints.CENTER,
                GridBagConstraints.NONE));
        scrollPanelLayout.setConstraints(labelNASNoneFound, new SVGridBagConstraints(0, 5, 2, 1, 0, 0, new Insets(20, 40, 0, 0), GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH));

        scrollPanelLayout.setConstraints(labelNASName, new SVGridBagConstraints(0, 6, 1, 1, 0, 0, new Insets(20, 40, 0, 0), GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH));


        scrollPanelLayout.setConstraints(editNASName, new SVGridBagConstraints(1, 6, 1, 1, 100, 0, new Insets(20, 20, 0, 10), GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE));



        // The filler has the only nonzero weighty, so it absorbs all spare height and keeps the
        // other rows packed at the top.
        scrollPanelLayout.setConstraints(filler, new SVGridBagConstraints(0, 7, 2, 1, 100, 100, new Insets(0, 0, 0, 0), GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH));





    }

    /**
     * When the flag is true, the summary is refreshed first so that getUnfoundString sees a NAS
     * registered moments earlier. There are three display states: NAS inactive, no connection, and
     * a connection ready to register.
     */
    private void updateNASComponents(boolean doUpdateNodeSummaryData) {

        if (doUpdateNodeSummaryData) {
            wizardManager.updateNodeSummary();
        }

        // NAS support off hides all four NAS components, including the gray separator.
        if (!lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isNASActive()) {

            // remove all NAS-related components from the display
            grayBar.setVisible(false);
            labelNASNoneFound.setVisible(false);
            labelNASName.setVisible(false);
            editNASName.setVisible(false);


            return;
        }



        // With no connection, the label shows the none-found message only if the summary has no
        // NAS. Otherwise it shows a single space, so the label keeps its height but looks blank.
        if (unregisteredNASConnection == null) {
            labelNASNoneFound.setText(getUnfoundString());
            labelNASNoneFound.setVisible(true);
            labelNASName.setVisible(false);
            editNASName.setVisible(false);
        } else {

            // Resets the NAS name field to the fixed default on each call.
            String defaultNASName = getDefaultNASName();
            editNASName.setText(defaultNASName);
            labelNASNoneFound.setVisible(false);
            labelNASName.setVisible(true);
            editNASName.setVisible(true);
        }

    }

    /**
     * Fixed default placed in the NAS name field.
     */
    public static String getDefaultNASName() {
        return "WDStorage";
    }

    /**
     * Returns the localized none-found message when the summary lists no NAS device, and a single
     * space otherwise.
     */
    private String getUnfoundString() {

        String nasList = getNASDeviceList();

        String result = null;

        if (nasList == null || nasList.length() == 0) {
            result = UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_MESSAGE_NONE).toString();
        } else {
            result = " ";
        }

        return result;
    }

    /**
     * Joins the names of summary entries flagged as NAS. For example, Alpha (NAS), Beta and Gamma
     * (NAS) give "Alpha, Gamma". A null summary or one with no NAS gives an empty string.
     */
    private String getNASDeviceList() {

        String result = "";

        Vector nodes = wizardManager.getNodeSummaryVector();

        for (int i = 0; i < (nodes == null ? 0 : nodes.size()); i++) {

            NodeSummaryData nodeSummaryData = (NodeSummaryData) nodes.elementAt(i);

            if (nodeSummaryData.getIsNAS()) {

                if (result.length() > 0) {
                    result += ", ";
                }

                result += nodeSummaryData.getName();
            }

        }

        return result;
    }

    /**
     * Closes and drops the connection so that the next prepareForDisplay searches again.
     */
    public void doBackAction() {

        if (unregisteredNASConnection != null) {

            // close the connection; it will not be used any more.

            unregisteredNASConnection.close();

        }

        unregisteredNASConnection = null;
    }

    /**
     * Returns true only when the node has been created and registered. A NAS registered earlier in
     * the same call stays registered even if the node steps then fail.
     */
    public boolean doNextAction() {

        // If a NAS device is available, register it.

        boolean didNASSucceed = false;

        if (unregisteredNASConnection != null) {
            // verify the name of the NAS box.
            String nasName = editNASName.getText().trim();
            // This alliance gets an extra device-name check before the general validator, with its
            // own combined message.
            if ((SVStyle.getAlliance().equals("AWDNAS")) && (!DataFormatCheck.isValidWDNASDeviceName(nasName))) {
                String nasErrors = "";
                nasErrors += UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_DEVICENAME_NO_START_NUMBER).toString();
                nasErrors += UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_DEVICENAME_INVALID_CHARACTERS).toString();
                String errorString = UIStrings.getStringWithTokenReplace(
                        UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT, "ALL_ERRORS", nasErrors);
                SVOptionPane.showMessageDialog(this,
                        new SVNonConstantString(errorString),
                        UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_TITLE,
                        2);
                return false;
            }

            // A nonzero bitmask means at least one naming rule failed; showNASNamingError turns
            // the bits into text.
            final int computerNameErrorFlags = SignupValidator.hasComputerNameError(nasName);

            if (computerNameErrorFlags != 0) {
                showNASNamingError(computerNameErrorFlags);
                return false;
            }

            // Catches an empty name when the validator reported no flags for it.
            if (nasName.length() == 0) {

                SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_TITLE, 0);
                return false;
            }

            // Case-insensitive match against every name in the node summary.
            if (doesNameMatchExistingName(nasName)) {

                SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_TITLE, 0);
                return false;
            }

            // Shown around the blocking registration call and ended only after the connection is
            // closed.
            BusyFrame busyFrame = new BusyFrame(UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING).toString(), UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS).toString());

            // Returns the new node id, with a value of 0 or less meaning failure. The connection
            // is closed and cleared whatever the result, so a second Next after a failure skips
            // NAS registration.
            int createdNASNodeID = unregisteredNASConnection.doRegistration(nasName);
            unregisteredNASConnection.close();
            unregisteredNASConnection = null;
            busyFrame.end();

            if (createdNASNodeID <= 0) {
                SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_TITLE, 0);
                return false;
            }

            // Enables the later name-clash check against the NAS name and the widget refresh on
            // each node failure path.
            didNASSucceed = true;


            // inform the master dialog of the new NAS name we used
            wizardManager.setNewNASName(nasName);

        }

        // Determine whether the name is valid.

        String desiredNodeName = editNodeName.getText().trim();

        final int computerNameErrorFlags = SignupValidator.hasComputerNameError(desiredNodeName);

        if (computerNameErrorFlags != 0) {
            showNamingError(computerNameErrorFlags);
            // If a NAS was just registered, this refreshes the summary and widgets so it shows as
            // registered, and a retry goes straight to the node steps.
            updateNASInfoIfNeeded(didNASSucceed);
            return false;
        }

        if (desiredNodeName.length() == 0) {

            SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_TITLE, 0);

            // if there was a NAS name and it registered, it should be reflected.
            updateNASInfoIfNeeded(didNASSucceed);


            return false;
        }



        // Stop them from using a name already in use.

        if (doesNameMatchExistingName(desiredNodeName) || (didNASSucceed && desiredNodeName.equalsIgnoreCase(editNASName.getText().trim()))) {

            SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_TITLE, 0);
            updateNASInfoIfNeeded(didNASSucceed);
            return false;
        }


        // Create and register the node.

        BusyFrame busyFrame = new BusyFrame(UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING).toString(), UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS).toString());

        String securityServerUrl = WizardManager.getServerURL();

        // The returned id is stored in the field even when it signals failure.
        createdNodeID = OldNodeCreation.createNode(desiredNodeName, securityServerUrl);

        // Each failure path ends the busy frame before showing its dialog, so the frame does not
        // stay over the message.
        if (createdNodeID <= 0) {
            busyFrame.end();
            SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_TITLE, 0);
            updateNASInfoIfNeeded(didNASSucceed);
            return false;
        }

        // A second server step registers the id that was just created. If it returns false, the
        // created node remains and createdNodeID still holds its id.
        NodeRegistration nodeRegistration = new NodeRegistration(WizardManager.getServerURL());

        boolean isSuccess = nodeRegistration.registerNode(createdNodeID);

        if (!isSuccess) {
            busyFrame.end();
            SVOptionPane.showMessageDialog(this, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_BODY, UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_UNABLE_TO_REGISTER_TITLE, 0);
            updateNASInfoIfNeeded(didNASSucceed);
            return false;
        }


        // Results are saved and the name is stored only after both server steps succeed.
        nodeRegistration.saveAllResults();


        // Save the node name so it can appear next time
        storeInstalledNodeName(desiredNodeName);

        busyFrame.end();
        return true;
    }

    /**
     * A null summary counts as no match.
     */
    private boolean doesNameMatchExistingName(String desiredNodeName) {

        Vector nodes = wizardManager.getNodeSummaryVector();

        if (nodes == null) {
            return false;
        }

        for (int i = 0; i < nodes.size(); i++) {

            NodeSummaryData nodeSummaryData = (NodeSummaryData) nodes.elementAt(i);

            if (nodeSummaryData.getName().equalsIgnoreCase(desiredNodeName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing unless a NAS was registered during this doNextAction call.
     */
    private void updateNASInfoIfNeeded(boolean didNASSucceed) {

        if (!didNASSucceed) {
            return;
        }

        updateNASComponents(true);
        repaint();
    }

    /**
     * Builds one message from the flag bits in a fixed order: 0x1000000 for too long, 0x800000 for
     * empty, 0x2000000 for invalid characters. For example, flags 0x3000000 produce the too-long
     * text followed by the invalid-characters text. For the AWDNAS alliance, ", Non-ASCII" is
     * added to the list of disallowed characters.
     */
    private void showNASNamingError(int computerNameErrorFlags) {
        String allErrors = "";
        final String invalidCharacters = String.valueOf(DataFormatCheck.getCharacterArrayAsHTMLEncodedString(DataFormatCheck.COMPUTERNAME_RESTRICTED_CHARS));

        String disallowedChars = invalidCharacters;
        if (SVStyle.getAlliance().equals("AWDNAS")) {
            disallowedChars += ", Non-ASCII";
        }

        if ((computerNameErrorFlags & 0x1000000) == 0x1000000) {

            // The length shown to the user is the literal 32.
            final String growableDescription = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_TOO_LONG, "MAX_LENGTH", String.valueOf(32));

            allErrors += growableDescription;
        }

        if ((computerNameErrorFlags & 0x800000) == 0x800000) {

            allErrors += UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_IS_EMPTY);

        }

        if ((computerNameErrorFlags & 0x2000000) == 0x2000000) {

            final String growableDescription = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_INVALID_CHARACTERS, "INVALID_CHARACTERS", disallowedChars);

            allErrors += growableDescription;
        }

        final String errorString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT, "ALL_ERRORS", allErrors);

        SVOptionPane.showMessageDialog(this, new SVNonConstantString(errorString), UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_TITLE, 2);
    }

    /**
     * Shows the errors found in the regular computer name.
     */
    private void showNamingError(int computerNameErrorFlags) {

        // Same bit layout and order as showNASNamingError, but the invalid-characters text lists
        // only the restricted characters.
        String allErrors = "";

        final String invalidCharacters = String.valueOf(DataFormatCheck.getCharacterArrayAsHTMLEncodedString(DataFormatCheck.COMPUTERNAME_RESTRICTED_CHARS));

        if ((computerNameErrorFlags & 0x1000000) == 0x1000000) {

            final String growableDescription = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_TOO_LONG, "MAX_LENGTH", String.valueOf(32));

            allErrors += growableDescription;
        }

        if ((computerNameErrorFlags & 0x800000) == 0x800000) {

            allErrors += UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_IS_EMPTY);

        }

        if ((computerNameErrorFlags & 0x2000000) == 0x2000000) {

            final String growableDescription = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_NAME_INVALID_CHARACTERS, "INVALID_CHARACTERS", invalidCharacters);

            allErrors += growableDescription;
        }

        final String errorString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT, "ALL_ERRORS", allErrors);

        SVOptionPane.showMessageDialog(this, new SVNonConstantString(errorString), UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_TITLE, 2);




    }

    /**
     * Written under a fixed registry path; prepareForDisplay reads it back through
     * recallInstalledNodeName.
     */
    public static void storeInstalledNodeName(String name) {
        WindowsRegistryNative.setRegistryString("software\\senvid\\", registryKeyNameForComputer, name);
    }

    /**
     * The registry call is given a non-null default, so a null default is replaced by a sentinel
     * and mapped back afterwards. A null default with nothing stored returns null. A stored value
     * equal to the sentinel also comes back as defaultString.
     */
    public static String recallInstalledNodeName(String defaultString) {
        final String nonNullPlaceholder = "NULL_DEFAULT";
        final String nonNullDefault = (defaultString == null ? nonNullPlaceholder : defaultString);
        String result = WindowsRegistryNative.getRegistryString("software\\senvid\\", registryKeyNameForComputer, nonNullDefault);

        if (result.equals(nonNullPlaceholder)) {
            result = defaultString;
        }

        return result;
    }

}
