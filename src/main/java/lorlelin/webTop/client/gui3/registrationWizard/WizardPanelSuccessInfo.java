/*
 * Builds the closing page of a registration wizard, laying it out one of two ways each time the
 * page is about to be shown. prepareForDisplay reads the wizard manager's new-or-returning flag,
 * then fills the inherited scrollPanel through scrollPanelLayout. It then disables Back, enables
 * Next and marks the wizard as finishing. Both layouts take the user name from the MainUserApp
 * given to the constructor and the computer name from the Windows registry. They add a
 * storage-device row only when the manager reports a new NAS name. A further builder makes a
 * next-steps panel with a diagram, and a static main opens a small test frame of labels.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.webTop.client.ClientPropertyFile;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

public class WizardPanelSuccessInfo extends WizardPanel {
    /**
     * Stays null until the constructor assigns it; every builder calls getUserProperties on it, so
     * it must be set before prepareForDisplay runs.
     */
    private MainUserApp mainUserApp = null;

    /**
     * Requests focus for the panel itself, because the page holds only labels and no input
     * component that could take focus instead.
     */
    @Override
    public void setInitialFocus() {
        this.requestFocus();
    }

    /**
     * Builds the content first and only then sets the buttons and title. Both branches add
     * components to scrollPanel and never remove any.
     */
    @Override
    public void prepareForDisplay() {
        // 0 means a newly registered user, anything else a returning one
        if (wizardManager.getNewOrReturningUser() == 0)
            setupNewSuccess();
        else
            setupExistingSuccess();
        // Once this page is reached, Back is turned off and Next left on. setIsFinish(true) tells
        // the manager that this page ends the wizard.
        wizardManager.setEnabledButtonBack(false);
        wizardManager.setEnabledButtonNext(true);
        wizardManager.setIsFinish(true);
        setTitle(UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS);
    }

    /**
     * Stacks the details panel above a thank-you label in the scroll panel. The thank-you row
     * takes all extra vertical space, so the details stay at the top and the message sinks to the
     * bottom.
     */
    private void setupNewSuccess() {
        // first create a panel to hold the labels displaying the success
        JPanel successPanel = setupNewSuccessPanel();
        // setup the SVStyleLabel for the thank you message
        SVStyleLabel thankYouLabel = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_THANK_YOU,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.RIGHT);
        // With right text alignment and bottom vertical alignment inside a cell that fills BOTH,
        // the text lands in the lower right corner of whatever space is left over.
        thankYouLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        // add the componets to the scroll panel
        scrollPanel.add(successPanel);
        scrollPanel.add(thankYouLabel);
        scrollPanelLayout.setConstraints(successPanel, new SVGridBagConstraints(
                0, 0, 1, 1, 100, 0, new Insets(10, 20, 0, 0),
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
        // Row 1 with weighty 100 against the details panel's 0 means all surplus height goes to
        // this cell, not split between the two.
        scrollPanelLayout.setConstraints(thankYouLabel, new GridBagConstraints(0, 1, 1,
                1, 100.0, 100, GridBagConstraints.SOUTHEAST,
                GridBagConstraints.BOTH, new Insets(0, 0, 10, 10), 0, 0));
    }

    /**
     * Returns a transparent panel with a title, two lines of text and, under each, an icon row for
     * the user name and the computer name. Two more rows for a storage device are added when a NAS
     * name exists. Rows are fixed by gridy, not by the order of the add calls.
     */
    private JPanel setupNewSuccessPanel() {
        ClientPropertyFile userProperties = mainUserApp.getUserProperties();
        GridBagLayout newSuccessPanelLayout = new GridBagLayout();
        JPanel newSuccessPanel = new JPanel(newSuccessPanelLayout);
        newSuccessPanel.setOpaque(false);
        // The registry value is wrapped in double quote characters so it reads as a quoted name,
        // with "" passed as the fallback argument to the lookup.
        String computerName = "\""
                + WindowsRegistryNative.getRegistryString("software\\senvid\\",
                        "computerName", "") + "\"";
        SVStyleLabel successLabel = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_EXCLAMATION,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_STEPS,
                SwingConstants.LEFT);
        SVStyleLabel successDetail1Label = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_CREATED,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        SVStyleLabel successDetail2Label = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ADDED_FIRST,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        // Icon labels pair a large image with quoted text. The user name comes from the user's
        // property file, with " " passed to getUsername.
        SVStyleLabel userNameLabel = new SVStyleLabel(
                ImageUtilities.IMAGE_ICON_PERSON_LARGE, new SVNonConstantString(
                        "\"" + userProperties.getUsername(" ") + "\""),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        SVStyleLabel computerNameLabel = new SVStyleLabel(
                ImageUtilities.IMAGE_ICON_DEVICE_COMPUTER_LARGE, new SVNonConstantString(
                        computerName),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        // Both storage labels start null and are only built inside the NAS check. The three later
        // checks must use the same condition, since adding or constraining a null component would
        // fail.
        SVStyleLabel successDetailWDNASLabel = null;
        SVStyleLabel storageDeviceNameLabel = null;
        // if there is a wizardManager.getNewNaSName()
        if (wizardManager.getNewNASName() != null) {
            // getNewNASName is called again here and in two later checks, so this relies on it
            // giving the same answer each time during one build.
            String storageDeviceName = wizardManager.getNewNASName();
            successDetailWDNASLabel = new SVStyleLabel(
                    UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_STORAGE_DEVICE,
                    SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                    SwingConstants.LEFT);
            storageDeviceNameLabel = new SVStyleLabel(
                    ImageUtilities.IMAGE_ICON_DEVICE_NAS_BOX_LARGE,
                    new SVNonConstantString(storageDeviceName),
                    SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                    SwingConstants.LEFT);
        } // end NASName check
        // change alignment of key SVStyleLabels
        userNameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        computerNameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        // change colors of key SVStyleLabels
        successLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_SUCCESS_TITLE));
        userNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        computerNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        // add the labels to the success panel
        newSuccessPanel.add(successLabel);
        // successDetail2Label is added before userNameLabel, but the gridy values below still
        // place the user name row first.
        newSuccessPanel.add(successDetail1Label);
        newSuccessPanel.add(successDetail2Label);
        newSuccessPanel.add(userNameLabel);
        newSuccessPanel.add(computerNameLabel);
        // Repeats the NAS check so the two storage labels are added only when they were built.
        if (wizardManager.getNewNASName() != null) {
            newSuccessPanel.add(successDetailWDNASLabel);
            newSuccessPanel.add(storageDeviceNameLabel);
        }
        // set the constraints
        newSuccessPanelLayout.setConstraints(successLabel, new GridBagConstraints(0, 0,
                1, 1, 100.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Rows run 0 title, 1 first detail, 2 user name, 3 second detail, 4 computer name. Text
        // rows use a left inset of 30 and icon rows 60, so each name appears indented under the
        // sentence it belongs to.
        newSuccessPanelLayout.setConstraints(successDetail1Label,
                new GridBagConstraints(0, 1, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 30, 0, 0), 0, 0));
        // Row 2 puts the user name directly under the first detail line, even though
        // successDetail2Label was added to the panel earlier.
        newSuccessPanelLayout.setConstraints(userNameLabel, new GridBagConstraints(0, 2,
                1, 1, 100.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 60, 0, 0), 0, 0));
        newSuccessPanelLayout.setConstraints(successDetail2Label,
                new GridBagConstraints(0, 3, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 30, 0, 0), 0, 0));
        newSuccessPanelLayout.setConstraints(computerNameLabel,
                new GridBagConstraints(0, 4, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 60, 0, 0), 0, 0));
        // Rows 5 and 6 extend the same pattern for the storage device: text at inset 30, then the
        // NAS icon and name at inset 60.
        if (wizardManager.getNewNASName() != null) {
            newSuccessPanelLayout.setConstraints(successDetailWDNASLabel,
                    new GridBagConstraints(0, 5, 1, 1, 100.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 0), 0,
                            0));
            newSuccessPanelLayout.setConstraints(storageDeviceNameLabel,
                    new GridBagConstraints(0, 6, 1, 1, 100.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 60, 0, 0), 0,
                            0));
        } // end NSAName check
        return newSuccessPanel;
    }

    // builds the "next steps" panel; currently not shown anywhere
    @SuppressWarnings("unused")
    private JPanel setupNewNextPanel() {
        // Builds a two-column panel. A "next" heading and a stretching line share the top row, a
        // centred pair of detail lines sits below, and under that comes a diagram of the user, a
        // picture and the computer name.
        GridBagLayout newNextPanelLayout = new GridBagLayout();
        JPanel newNextPanel = new JPanel(newNextPanelLayout);
        newNextPanel.setOpaque(false);
        // create Next label
        SVStyleLabel nextLabel = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NEXT,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_STEPS,
                SwingConstants.LEFT);
        // create horizontal line
        JPanel horizontalLine = new JPanel();
        horizontalLine.setOpaque(false);
        // The panel is transparent, so only its two-pixel light gray border is drawn. With a 1x1
        // preferred size, it shows as a thin rule once the layout stretches it horizontally.
        horizontalLine.setPreferredSize(new Dimension(1, 1));
        horizontalLine.setBorder(BorderFactory.createLineBorder(Color.lightGray,
                2));
        // create you can also access this account detail panel
        GridBagLayout detailPanelLayout = new GridBagLayout();
        JPanel detailPanel = new JPanel(detailPanelLayout);
        detailPanel.setOpaque(false);
        // create you can also details 1 and 2
        SVStyleLabel nextDetail1Label = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_ACCESS_OTHER,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.CENTER);
        // Replaces the PRODUCT_URL token in the download string with the base URL from URLManager
        // before putting the text in a label.
        String productURL = UIStrings.getStringWithTokenReplace(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_DOWNLOAD,
                "PRODUCT_URL",
                URLManager.getURL("URL_MARKETING_BASE"));
        SVStyleLabel nextDetail2Label = new SVStyleLabel(new SVNonConstantString(productURL),
                SVStyle.FONT_REGISTRATION_WIZARD_NOTE, SwingConstants.CENTER);
        // add detail labels to detail panel
        detailPanel.add(nextDetail1Label);
        detailPanel.add(nextDetail2Label);
        // Both detail lines sit in one column with weightx 100 and fill HORIZONTAL, so each spans
        // the detail panel's width and its centre alignment centres the text.
        detailPanelLayout.setConstraints(nextDetail1Label, new GridBagConstraints(0, 0,
                1, 1, 100.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailPanelLayout.setConstraints(nextDetail2Label, new GridBagConstraints(0, 1,
                1, 1, 100.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // create right now panel
        ClientPropertyFile userProperties = mainUserApp.getUserProperties();
        // Reads the computer name from the same registry key and with the same quoting as the
        // other two builders.
        String computerName = "\""
                + WindowsRegistryNative.getRegistryString("software\\senvid\\",
                        "computerName", "") + "\"";
        GridBagLayout diagramPanelLayout = new GridBagLayout();
        JPanel diagramPanel = new JPanel(diagramPanelLayout);
        diagramPanel.setOpaque(false);
        // create user icon
        SVNonRectangularLabel userIcon = new SVNonRectangularLabel(
                ImageUtilities.IMAGE_ICON_PERSON_LARGE);
        // create user name label
        SVStyleLabel userNameLabel = new SVStyleLabel(new SVNonConstantString("\""
                + userProperties.getUsername(" ") + "\""),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.CENTER);
        // create success diagram
        SVNonRectangularLabel successDiagram = new SVNonRectangularLabel(
                ImageUtilities.IMAGE_PICTURE_SUCCESSFUL_REGISTRATION_NEW);
        // create computer name label
        SVStyleLabel computerNameLabel = new SVStyleLabel(new SVNonConstantString(
                computerName),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.CENTER);
        // align icons to center
        userIcon.setHorizontalAlignment(SwingConstants.CENTER);
        successDiagram.setHorizontalAlignment(SwingConstants.CENTER);
        // align computer name label to the top
        computerNameLabel.setVerticalAlignment(SwingConstants.TOP);
        // add components to the diagram panel
        diagramPanel.add(userIcon);
        diagramPanel.add(userNameLabel);
        diagramPanel.add(successDiagram);
        diagramPanel.add(computerNameLabel);
        // Diagram rows start at gridy 1. Row 0 has no component, so it takes no height, and the
        // user icon is the top item.
        diagramPanelLayout.setConstraints(userIcon, new GridBagConstraints(0, 1, 1, 1,
                100.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        diagramPanelLayout.setConstraints(userNameLabel, new GridBagConstraints(0, 2, 1,
                1, 100.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        diagramPanelLayout.setConstraints(successDiagram, new GridBagConstraints(0, 3, 1,
                1, 100.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Only this last cell has weighty 100 and fill BOTH, so it absorbs all leftover height.
        // Its TOP vertical alignment keeps the computer name right under the picture.
        diagramPanelLayout.setConstraints(computerNameLabel, new GridBagConstraints(0, 4,
                1, 1, 100.0, 100, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // add colors
        nextLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_SUCCESS_TITLE));
        userNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        computerNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        // add components to the panel
        newNextPanel.add(nextLabel);
        newNextPanel.add(horizontalLine);
        newNextPanel.add(detailPanel);
        newNextPanel.add(diagramPanel);
        // set constraints for the panel components
        newNextPanelLayout.setConstraints(nextLabel, new GridBagConstraints(0, 0, 1, 1,
                0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 10), 0, 0));
        // Column 1 of row 0 has weightx 100 while the heading has 0, so the rule takes all width
        // to the right of the heading.
        newNextPanelLayout.setConstraints(horizontalLine, new GridBagConstraints(1, 0,
                1, 1, 100.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        // The detail panel spans both columns (gridwidth 2) with a left inset of 20, so it starts
        // under the heading rather than under the rule.
        newNextPanelLayout.setConstraints(detailPanel, new GridBagConstraints(0, 1, 2,
                1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 20, 0, 10), 0, 0));
        // Row 2 also spans both columns. The left inset of 240 shifts the diagram right, and
        // weighty 100 with fill VERTICAL lets it take the panel's extra height.
        newNextPanelLayout
                .setConstraints(
                        diagramPanel,
                        new GridBagConstraints(0, 2, 2, 1, 0, 100,
                                GridBagConstraints.NORTHWEST,
                                GridBagConstraints.VERTICAL, new Insets(0, 240, 0,
                                        10), 0, 0));
        return newNextPanel;
    }

    /**
     * Lays out the returning-user page directly in scrollPanel, without an inner panel. Text rows
     * and icon rows are interleaved by gridy, the storage rows are optional, and a thank-you label
     * sits in the bottom right.
     */
    private void setupExistingSuccess() {
        ClientPropertyFile userProperties = mainUserApp.getUserProperties();
        // Same quoted registry lookup as in the new-user builder. The result feeds both the icon
        // row and the diagram label.
        String computerName = "\""
                + WindowsRegistryNative.getRegistryString("software\\senvid\\",
                        "computerName", "") + "\"";
        SVStyleLabel successLabel = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_EXCLAMATION,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_STEPS,
                SwingConstants.LEFT);
        SVStyleLabel successDetail1Label = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_NOW_ADDED,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        SVStyleLabel successDetail2Label = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_TO_YOUR,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        // As in the new-user builder, this stays null unless a NAS name exists, and every later
        // use sits behind the same null check.
        SVStyleLabel successDetailWDNASLabel = null;
        SVStyleLabel userNameLabel = new SVStyleLabel(
                ImageUtilities.IMAGE_ICON_PERSON_LARGE, new SVNonConstantString(
                        "\"" + userProperties.getUsername(" ") + "\""),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        SVStyleLabel computerNameLabel = new SVStyleLabel(
                ImageUtilities.IMAGE_ICON_DEVICE_COMPUTER_LARGE, new SVNonConstantString(
                        computerName),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.LEFT);
        SVStyleLabel storageDeviceNameLabel = null;
        // if there is a wizardManager.getNewNaSName()
        if (wizardManager.getNewNASName() != null) {
            String storageDeviceName = wizardManager.getNewNASName();
            successDetailWDNASLabel = new SVStyleLabel(
                    UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_STORAGE_DEVICE,
                    SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                    SwingConstants.LEFT);
            storageDeviceNameLabel = new SVStyleLabel(
                    ImageUtilities.IMAGE_ICON_DEVICE_NAS_BOX_LARGE,
                    new SVNonConstantString(storageDeviceName),
                    SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                    SwingConstants.LEFT);
        } // end NSAName check
        // change alignment of key SVStyleLabels
        userNameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        computerNameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        // change colors of key SVStyleLabels
        successLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_SUCCESS_TITLE));
        userNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        computerNameLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        // create diagram panel
        GridBagLayout diagramPanelLayout = new GridBagLayout();
        // Builds a transparent diagram panel that stacks the quoted user name, the computer name
        // and a picture.
        JPanel diagramPanel = new JPanel(diagramPanelLayout);
        diagramPanel.setOpaque(false);
        // create user name label
        SVStyleLabel userNameDiagramLabel = new SVStyleLabel(new SVNonConstantString("\""
                + userProperties.getUsername(" ") + "\""),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.CENTER);
        // create success diagram
        SVNonRectangularLabel successDiagram = new SVNonRectangularLabel(
                ImageUtilities.IMAGE_PICTURE_SUCCESSFUL_REGISTRATION_EXISTING);
        // create computer name
        SVStyleLabel computerNameDiagramLabel = new SVStyleLabel(
                new SVNonConstantString(computerName),
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.CENTER);
        // add colors
        userNameDiagramLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        computerNameDiagramLabel.setForeground(SVStyle
                .getColor(SVStyle.COLOR_REGISTRATION_WIZARD_TEXT_DETAIL));
        // align diagram to center
        successDiagram.setHorizontalAlignment(SwingConstants.CENTER);
        // align computer name label to the top
        computerNameDiagramLabel.setVerticalAlignment(SwingConstants.TOP);
        // add components to the diagram panel
        diagramPanel.add(userNameDiagramLabel);
        diagramPanel.add(computerNameDiagramLabel);
        diagramPanel.add(successDiagram);
        // All three diagram components share cell (0,0), so they overlap. The top insets of 68 and
        // 155 push the two name labels down to sit over the picture at different heights.
        diagramPanelLayout.setConstraints(userNameDiagramLabel, new GridBagConstraints(0,
                0, 1, 1, 100.0, 0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(68, 0, 0, 0), 0, 0));
        diagramPanelLayout.setConstraints(successDiagram, new GridBagConstraints(0, 0, 1,
                1, 100.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // An inset of 155 plus TOP vertical alignment places the computer name lower on the
        // picture than the user name at 68.
        diagramPanelLayout.setConstraints(computerNameDiagramLabel,
                new GridBagConstraints(0, 0, 1, 1, 100.0, 0, GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL, new Insets(155, 0, 0, 0), 0, 0));
        // create thank-you label
        SVStyleLabel thankYouLabel = new SVStyleLabel(
                UIStrings.STRING_WIZARD_PANEL_SUCCESS_INFO_SUCCESS_THANK_YOU,
                SVStyle.FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS,
                SwingConstants.RIGHT);
        // Right text alignment with bottom vertical alignment keeps the message in the lower right
        // of its cell, as on the new-user page.
        thankYouLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        // The add order here differs from the row order set below. GridBagLayout places each label
        // by its gridy, not by when it was added.
        scrollPanel.add(successLabel);
        scrollPanel.add(successDetail1Label);
        scrollPanel.add(successDetail2Label);
        if (wizardManager.getNewNASName() != null) {
            scrollPanel.add(successDetailWDNASLabel);
            scrollPanel.add(storageDeviceNameLabel);
        }
        scrollPanel.add(userNameLabel);
        scrollPanel.add(computerNameLabel);
        scrollPanel.add(thankYouLabel);
        // Row 0 has insets of 10 on top and left, against the new-user page's 10 and 20 on an
        // inner panel.
        scrollPanelLayout.setConstraints(successLabel, new GridBagConstraints(0, 0, 1, 1,
                100.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 0, 0), 0, 0));
        scrollPanelLayout.setConstraints(successDetail1Label,
                new GridBagConstraints(0, 1, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 30, 0, 0), 0, 0));
        // The computer name row is gridy 2, right under the first detail line and above the second
        // detail line at row 3. The user name row comes after, at row 4.
        scrollPanelLayout.setConstraints(computerNameLabel,
                new GridBagConstraints(0, 2, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 60, 0, 0), 0, 0));
        scrollPanelLayout.setConstraints(successDetail2Label,
                new GridBagConstraints(0, 3, 1, 1, 100.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 30, 0, 0), 0, 0));
        // Row 4 puts the user name icon under the second detail line at the same inset of 60 as
        // the computer name row.
        scrollPanelLayout.setConstraints(userNameLabel, new GridBagConstraints(0, 4, 1,
                1, 100.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 60, 0, 0), 0, 0));
        if (wizardManager.getNewNASName() != null) {
            scrollPanelLayout.setConstraints(successDetailWDNASLabel,
                    new GridBagConstraints(0, 5, 1, 1, 100.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 0), 0,
                            0));
            scrollPanelLayout.setConstraints(storageDeviceNameLabel,
                    new GridBagConstraints(0, 6, 1, 1, 100.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 60, 0, 0), 0,
                            0));
        }
        // Thank-you uses gridy 8, past the optional rows 5 and 6, and rows with no component take
        // no height. weighty 100 with fill BOTH gives it all spare height, and the left inset of
        // 200 keeps it off the left side.
        scrollPanelLayout.setConstraints(thankYouLabel, new GridBagConstraints(0, 8, 1,
                1, 100.0, 100, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH,
                new Insets(0, 200, 20, 10), 0, 0));
    }

    /**
     * @param wizardManager -
     *            the WizardManager that interacts with the components of this
     *            panel.
     */
    public WizardPanelSuccessInfo(WizardManager wizardManager, MainUserApp mainUserApp) {
        // Keeps the MainUserApp reference for the builders, which read user properties from it
        // when the page is prepared.
        super(wizardManager);
        this.mainUserApp = mainUserApp;
    }

    /**
     * Nothing to do here; always allows the wizard to go on.
     */
    public boolean doNextAction() {
        return true;
    }

    /**
     * Standalone test: opens a frame titled "BLAH" holding two labels on a blue panel. The
     * chineseFont created here is never applied to either label.
     */
    public static void main(String argv[]) {
        JFrame frame = new JFrame("BLAH");
        JLabel cutOffText;
        JLabel notCutOffText;
        JPanel panel = new JPanel();
        Font chineseFont = new Font("MingLiu", Font.PLAIN, 24);

        // An HTML label sets its own font face, red colour and CSS padding, including a negative
        // top padding. It is placed next to a plain label for comparison.
        cutOffText = new JLabel(
                "<HTML><FONT face='MingLiu' STYLE='color:#FF0000;padding-bottom:8px;padding-top:-8px;'>\u4E2D\u56FDgT\u8A9E\u4F1A\u8A71\u306E3\u30F6\u6708\u30D7X g X</FONT></HTML>");
        notCutOffText = new JLabel("X g X");
        // The blue background makes each label's bounds visible. pack sizes the frame to the
        // labels' preferred sizes before it is shown.
        panel.setBackground(Color.blue);
        panel.add(cutOffText);
        panel.add(notCutOffText);
        frame.setContentPane(panel);
        frame.pack();
        frame.show();
    } // end main

}
