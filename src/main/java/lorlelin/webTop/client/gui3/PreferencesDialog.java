/*
 * Builds and shows a modal preferences dialog: it reads current settings into checkboxes, lays
 * them out with action buttons, and writes them back when OK is pressed. The constructor does all
 * the setup. It reads stored values from the client property file and the UserPreferences
 * singleton, builds the components, places them in a GridBagLayout panel nested inside the
 * gradient content panel, packs, registers listeners, centers and shows the dialog. Because the
 * dialog is modal, setVisible(true) blocks the caller until the dialog is disposed.
 * actionPerformed dispatches on the event source: OK saves and closes, clear-cache purges the
 * device cache, and edit-profile opens a URL. Escape and the window close box dispose the dialog
 * without saving anything.
 */
package lorlelin.webTop.client.gui3;

import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.fileSystem.implementations.c.CachedDeviceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.b.HomeFrameActions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Implements both listener interfaces itself, so this one instance receives every button click and
 * window event it registers for.
 */
public class PreferencesDialog extends JDialog implements ActionListener, WindowListener {

    /**
     * Each checkbox starts from the stored value and is read back only when OK is pressed.
     */
    private SVStyleCheckBox checkboxShowIntroInfo;

    private SVStyleCheckBox checkboxLogoffOnScreenSaver;

    private SVStyleCheckBox checkboxAllowShareWithOthersTreeFolding;

    private SVStyleButton buttonEditUserProfile;

    private SVStyleButton buttonSetNoStandby;

    private SVStyleButton buttonClearCache;

    private SVStyleButton buttonDone;

    private JPanel separatorLine1;

    private JPanel separatorLine2;

    private GridBagLayout mainPanelLayout;

    private SVRoundedGradientImagePanel mainPanel;

    private GridBagLayout backgroundPanelLayout;

    private JPanel backgroundPanel;

    /**
     * Used only to refresh tab 3 when the tree-folding setting changes on OK.
     */
    private HomeFrameActions mainFrameListener;

    public PreferencesDialog(Frame owner, HomeFrameActions mainFrameListener) {
        // The true flag makes the dialog modal, blocking input to the owner frame while it is
        // open.
        super(owner, true);

        this.mainFrameListener = mainFrameListener;

        mainPanelLayout = new GridBagLayout();
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
        mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR,
                5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        setContentPane(mainPanel);

        backgroundPanelLayout = new GridBagLayout();
        // Non-opaque so the main panel's gradient shows through. It holds every control except OK,
        // which sits directly on the main panel in the row below.
        backgroundPanel = new JPanel(backgroundPanelLayout);
        backgroundPanel.setOpaque(false);
        mainPanel.add(backgroundPanel);

        setTitle(UIStrings.getString(UIStrings.STRING_PREFERENCES_FRAME_TITLE).getString());
        setResizable(false);


        // Defaults to showing the intro when no property file is available. The stored flag means
        // "hide", so its value is inverted here and inverted again on save.
        boolean showIntroScreen = true; {
            lorlelin.webTop.client.ClientPropertyFile up = MainUserApp.getSingleton().getUserProperties();
            if (up != null) {
                showIntroScreen = !(up.getHideIntroScreen());
            }
        }
        checkboxShowIntroInfo = new SVStyleCheckBox(UIStrings.STRING_PREFERENCES_FRAME_SHOW_HELP_AT_STARTUP,
                SVStyle.FONT_BUTTON_STANDARD,
                showIntroScreen);

        boolean clearCache = false;

        // Read from the UserPreferences singleton rather than the property file; OK writes it back
        // to the same store.
        boolean logoffAtScreenSaver = UserPreferences.getUserPreferencesSingleton()
                .getBoolean(UserPreferences.NAME_PREFERENCES_FRAME_LOGOFF_AT_SCREENSAVER);
        checkboxLogoffOnScreenSaver = new SVStyleCheckBox(UIStrings.STRING_PREFERENCES_FRAME_LOGOFF_ON_SCREENSAVER,
                SVStyle.FONT_BUTTON_STANDARD,
                logoffAtScreenSaver);

        boolean showFileTransferNotification = UserPreferences
                .getUserPreferencesSingleton()
                .getBoolean(UserPreferences.NAME_PREFERENCES_FRAME_SHOW_FILE_TRANSFER_NOTIFICATION);
        boolean allowShareWithOthersTreeFolding = UserPreferences
                .getUserPreferencesSingleton()
                .getBoolean(UserPreferences.NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING);
        checkboxAllowShareWithOthersTreeFolding = new SVStyleCheckBox(UIStrings.STRING_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING,
                SVStyle.FONT_BUTTON_STANDARD,
                allowShareWithOthersTreeFolding);


        checkboxShowIntroInfo.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        checkboxLogoffOnScreenSaver.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        checkboxAllowShareWithOthersTreeFolding.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));

        separatorLine1 = new JPanel();
        separatorLine1.setOpaque(true);
        separatorLine1.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        // Only the 1-pixel height matters here. HORIZONTAL fill stretches the width across the
        // column.
        separatorLine1.setPreferredSize(new Dimension(90, 1));
        separatorLine2 = new JPanel();
        separatorLine2.setOpaque(true);
        separatorLine2.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        separatorLine2.setPreferredSize(new Dimension(90, 1));

        buttonEditUserProfile = new SVStyleButton(UIStrings.STRING_PREFERENCES_FRAME_EDIT_USER_PROFILE,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_PROPERTIES_SMALL);
        buttonSetNoStandby = new SVStyleButton(UIStrings.STRING_PREFERENCES_FRAME_SET_NO_STANDBY,
                UIStrings.STRING_PREFERENCES_FRAME_SET_NO_STANDBY_TOOLTIP,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_PROPERTIES_SMALL);
        buttonDone = new SVStyleButton(UIStrings.STRING_OK,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
        buttonClearCache = new SVStyleButton(UIStrings.STRING_PREFERENCES_FRAME_CLEAR_CACHE,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_PROPERTIES_SMALL);

        // Adding order alone does not set the row positions; the constraints below do that.
        backgroundPanel.add(checkboxShowIntroInfo);
        backgroundPanel.add(checkboxLogoffOnScreenSaver);
        backgroundPanel.add(checkboxAllowShareWithOthersTreeFolding);
        backgroundPanel.add(separatorLine1);
        backgroundPanel.add(buttonEditUserProfile);
        backgroundPanel.add(buttonClearCache);
        backgroundPanel.add(separatorLine2);
        mainPanel.add(buttonDone);

        // The second argument steps from 0 to 6 across these calls, giving each control its own
        // row in a single column. Checkboxes and buttons are anchored WEST with no fill, so they
        // keep their preferred width.
        backgroundPanelLayout.setConstraints(checkboxShowIntroInfo,
                new SVGridBagConstraints(0, 0, 1, 1, 100, 0,
                        new Insets(5, 5, 0, 5),
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE));
        backgroundPanelLayout.setConstraints(checkboxLogoffOnScreenSaver,
                new SVGridBagConstraints(0, 1, 1, 1, 100, 0,
                        new Insets(0, 5, 0, 5),
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE));
        backgroundPanelLayout.setConstraints(checkboxAllowShareWithOthersTreeFolding,
                new SVGridBagConstraints(0, 2, 1, 1, 100, 0,
                        new Insets(0, 5, 0, 5),
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE));
        backgroundPanelLayout.setConstraints(separatorLine1,
                new SVGridBagConstraints(0, 3, 1, 1, 100, 0,
                        new Insets(10, 15, 12, 15),
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL));
        backgroundPanelLayout.setConstraints(buttonEditUserProfile,
                new SVGridBagConstraints(0, 4, 1, 1, 100, 0,
                        new Insets(0, 7, 0, 7),
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE));
        backgroundPanelLayout.setConstraints(buttonClearCache,
                new SVGridBagConstraints(0, 5, 1, 1, 100, 0,
                        new Insets(7, 7, 0, 7),
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE));
        backgroundPanelLayout.setConstraints(separatorLine2,
                new SVGridBagConstraints(0, 6, 1, 1, 100, 0,
                        new Insets(10, 15, 12, 15),
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL));

        // The background panel takes all extra space in both directions, while OK sits in the next
        // row anchored EAST, at the right edge.
        mainPanelLayout.setConstraints(backgroundPanel,
                new SVGridBagConstraints(0, 0, 1, 1, 100, 100,
                        new Insets(10, 10, 0, 10),
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH));
        mainPanelLayout.setConstraints(buttonDone,
                new SVGridBagConstraints(0, 1, 1, 1, 100, 0,
                        new Insets(10, 0, 5, 8),
                        GridBagConstraints.EAST,
                        GridBagConstraints.NONE));

        // Packing must come before centerFrame so centering uses the final size.
        pack();

        // Listeners are attached after layout. Each button routes back to actionPerformed on this
        // instance.
        addWindowListener(this);
        buttonEditUserProfile.addActionListener(this);
        buttonClearCache.addActionListener(this);
        buttonSetNoStandby.addActionListener(this);
        buttonDone.addActionListener(this);

        setupCancelAction();

        // Runs after pack so the computed size is known. setVisible then blocks here until the
        // dialog closes.
        ComponentStyles.centerFrame(this);
        setVisible(true);
        toFront();
    }

    /**
     * Binds Escape in the WHEN_IN_FOCUSED_WINDOW map, so it fires whichever child has focus, and
     * maps it to an action that disposes the dialog without saving.
     */
    public void setupCancelAction() {
        String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";

        // The false flag triggers on key press rather than key release.
        KeyStroke killKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(killKey, CANCEL_ACTION_KEY);

        AbstractAction abstractAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doClose();
            }
        };

        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
    }

    /**
     * Only disposes the dialog; nothing is saved, so any path other than OK discards checkbox
     * changes.
     */
    private void doClose() {
        this.dispose();
    }

    /**
     * Treats the close box the same as Escape, closing without saving. The other WindowListener
     * methods are empty and exist only to satisfy the interface.
     */
    public void windowClosing(WindowEvent e) {
        doClose();
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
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
     * Compares the source by identity against the button fields. Sources not matched here fall
     * through with no effect.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == buttonDone) {
            {
                // The intro setting is saved only when the property file exists. commitToFile
                // writes it out immediately, independent of the UserPreferences store.
                lorlelin.webTop.client.ClientPropertyFile up = MainUserApp.getSingleton().getUserProperties();
                if (up != null) {
                    boolean showIntroInfo = checkboxShowIntroInfo.isSelected();
                    up.setHideIntroScreen(!showIntroInfo);
                    up.commitToFile();
                }
            }

            // Must be computed before the setBoolean call below overwrites the stored value,
            // otherwise it would always be false. Example: stored true, checkbox unticked, so
            // changed is true and tab 3 is refreshed.
            boolean shareWithOthersCheckboxHasChanged = checkboxAllowShareWithOthersTreeFolding.isSelected() != UserPreferences.getUserPreferencesSingleton()
                    .getBoolean(UserPreferences.NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING);

            // The key constant is passed through toString here, whereas getBoolean receives the
            // constant directly.
            UserPreferences.getUserPreferencesSingleton()
                    .setBoolean(UserPreferences.NAME_PREFERENCES_FRAME_LOGOFF_AT_SCREENSAVER.toString(),
                            checkboxLogoffOnScreenSaver.isSelected(), true);

            UserPreferences.getUserPreferencesSingleton()
                    .setBoolean(UserPreferences.NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING.toString(),
                            checkboxAllowShareWithOthersTreeFolding.isSelected(), true);
            // Skipping the refresh when nothing changed avoids rebuilding tab 3 on every OK.
            if (shareWithOthersCheckboxHasChanged) {
                mainFrameListener.updateTab(3);
            }

            // Closes only after all preferences are written, so the modal caller resumes with
            // saved values.
            doClose();
        } else if (source == buttonClearCache) {
            // The dialog stays open after purging; the cache can be cleared while other settings
            // are still being edited.
            CachedDeviceManager.getInstance().purge();
        } else if (source == buttonEditUserProfile) {
            // The encrypted user item ID replaces the %%encryptedUserItemID%% placeholder in the
            // URL_EDIT_PROFILE template. The resulting URL is opened through the app user, and the
            // dialog stays open.
            String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
            String editProfileURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURLWithReplace("URL_EDIT_PROFILE",
                    "%%encryptedUserItemID%%", encryptedUserItemID);
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(editProfileURL, true);
        }
    }
}
