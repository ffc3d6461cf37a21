/*
 * Drives a registration wizard in one undecorated-cursor frame, stepping a set of WizardPanel
 * instances through a user-choice, login-or-create, install-choice, install-new-or-existing and
 * success sequence. doWizard runs on a caller thread as a state machine: setActivePanel swaps the
 * panel in on the Swing event thread, waitForResult polls the shared result field until a button,
 * key or window event sets it, and doDualNextStepLogicFlow maps that result plus the panel's own
 * back/next action to the next step. Before the install choice, the node summary list from the
 * server decides whether that choice is shown at all. Static helpers run network, listener and
 * update checks before the wizard, sharing the quit confirmation dialog and the stored
 * credentials.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.autoUpdate.AppCommunicatorUpdateChecker;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVPicturePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.registration.NodeSummaryData;
import lorlelin.webTop.client.registration.NodeSummaryManager;

/**
 * Frame that hosts one wizard panel at a time above a Back/Next/Cancel row and acts as its own
 * button and window listener; its constructor, doWizard and the static network tests block on
 * invokeAndWait, so they must be called off the event thread.
 */
public class WizardManager extends JFrame implements ActionListener, WindowListener {
    /**
     * Values of the result field: RESULT_NONE means no choice yet, and waitForResult keeps polling
     * until one of the other three is set.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_BACK = 1;
    public static final int RESULT_NEXT = 2;
    public static final int RESULT_CANCEL = 3;
    public static final int NEW_USER = 0;
    public static final int RETURNING_USER = 1;
    /**
     * Written by actionPerformed and the cancel paths on the event thread and read by the polling
     * loop on the wizard thread.
     */
    private int result = RESULT_NONE;
    Image backgroundImage = null;
    private SVNonRectangularLabel priritiaLogo;
    private SVStyleButton buttonNext;
    private SVStyleButton buttonBack;
    private SVStyleButton buttonCancel;
    private SVHyperlink priritiaLink;
    private String newNASName;
    /**
     * When true, Next shows the finish text, Cancel is disabled and a Cancel click counts as Next.
     */
    private boolean isFinish = false;
    private boolean isUnverifiedUser = true;
    private int newOrReturningUser = NEW_USER;
    /**
     * Static, so credentials stored by setAuthentication are shared by every instance and read
     * later by authenticateBasedOnInstall.
     */
    private static String authenticatedUsername = null;
    private static String authenticatedPassword = null;

    public String getNewNASName() {
        return newNASName;
    }

    public void setNewNASName(String newNASNameIn) {
        newNASName = newNASNameIn;
    }

    public static void setAuthentication(String username, String password) {
        authenticatedUsername = username;
        authenticatedPassword = password;
    }

    /**
     * Returns false at once when no username was stored; otherwise the username is saved to the
     * user properties file before any check, so it persists even when authentication fails or is
     * skipped.
     */
    public static boolean authenticateBasedOnInstall() {
        if (authenticatedUsername == null) return false;
        lorlelin.webTop.client.ClientPropertyFile userProperties = MainUserApp.getSingleton().getUserProperties();
        userProperties.setUsername(authenticatedUsername);
        userProperties.commitToFile();
        boolean isCentrallyAuthenticated = false;
        // Central authentication is only tried while the internal device reports connected; when
        // it is not, the result stays false.
        if (AuthenticationInfo.getIsInternalDeviceConnected()) {
            isCentrallyAuthenticated = AuthenticationInfo.authenticate(authenticatedUsername, authenticatedPassword);
        }
        return isCentrallyAuthenticated;
    }

    public int getNewOrReturningUser() {
        return newOrReturningUser;
    }

    public void setNewOrReturningUser(int newOrReturningUserIn) {
        newOrReturningUser = newOrReturningUserIn;
    }

    public void setEnabledButtonNext(boolean isEnabled) {
        buttonNext.setEnabled(isEnabled);
    }

    public void setEnabledButtonBack(boolean isEnabled) {
        buttonBack.setEnabled(isEnabled);
    }

    /**
     * Also disables Cancel while finishing and re-enables it otherwise, so calling this with false
     * restores Cancel.
     */
    public void setIsFinish(boolean isFinish) {
        this.isFinish = isFinish;
        buttonNext.setText(isFinish ? lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_FINISH).toString() : lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_NEXT).toString());

        buttonCancel.setEnabled(!isFinish);
    }

    public boolean getIsUnverifiedUser() {
        return isUnverifiedUser;
    }

    public void setIsUnverifiedUser(boolean isUnverifiedUser) {
        this.isUnverifiedUser = isUnverifiedUser;
    }

    // returns true for good to continue
    public static boolean doNetworkClientTest() {
        // Repeats the fetch until the server URL returns content; a null result is the only
        // failure signal, and the loop ends with false only when the user picks the dialog's
        // option 1 and then confirms quitting.
        System.out.println("WizardManager: doNetworkTest start 2");
        String onlineResults = null;
        do {
            String networkVerificationURL = getServerURL();
            UrlContentsFetcher fetcher = new UrlContentsFetcher(networkVerificationURL, 20000);
            onlineResults = fetcher.getContentsString();
            // On failure the dialog is shown with all other UI held, waiting first for any
            // existing hold so two holders do not overlap, and the hold is released even if
            // invokeAndWait throws.
            if (onlineResults == null) {
                AppRegistry.waitForUIHoldToEnd(AppRegistry.SYNCH_1);
                AppRegistry.holdAllUI(AppRegistry.SYNCH_1, true);
                try {
                    // The dialog runs on the event thread; its answer is passed back through a
                    // static field because the anonymous Runnable cannot assign a local of this
                    // method.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            doNetworkClientTestResult = NetworkProblemDialog.getDialogResultForRegistrationFirewall();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppRegistry.holdAllUI(AppRegistry.SYNCH_1, false);
                // Any other answer, or a declined quit, falls through to another fetch attempt.
                if ((doNetworkClientTestResult == 1) && doQuitConfirmation(null)) {
                    return false;
                }
            }
        } while (onlineResults == null);
        System.out.println("WizardManager: doNetworkTest good");
        return true;
    }

    // returns true for good to continue
    public static boolean doNetworkListenerTest() {
        // The PortTest arguments are passed as they stand; the tester object is reused across
        // every retry.
        lorlelin.webTop.client.b.PortTest tester2 = new lorlelin.webTop.client.b.PortTest(1700, 5000, 5000);
        boolean isSuccessful = false;

        do {
            boolean isSuccessful_2 = tester2.doTest();
            // A failed test is retried once immediately before the user is asked, so a single
            // transient failure shows no dialog.
            if (!isSuccessful_2) isSuccessful_2 = tester2.doTest();
            isSuccessful = isSuccessful_2;
            if (!isSuccessful) {
                int result = SVOptionPane.showConfirmDialog(null, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_BODY2, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_UNABLE_TO_COMMUNICATE_TITLE, 0);
                // Like the client test, only dialog result 1 followed by a confirmed quit returns
                // false; every other answer loops back to test again.
                if ((result == 1) && doQuitConfirmation(null)) {
                    return false;
                }
            }
        } while (!isSuccessful);

        System.out.println("WizardManager: doNetworkTest finish");
        return true;
    }

    /**
     * Carries the firewall dialog result from the event thread back to doNetworkClientTest; it
     * keeps the value of the last dialog shown.
     */
    private static int doNetworkClientTestResult;

    public static int doUpdates() {
        System.out.println("WizardManager: doUpdates start");
        AppCommunicatorUpdateChecker installVersionManager = new AppCommunicatorUpdateChecker();
        int updateResult = installVersionManager.checkForUpdatesAndDownload();
        // Only update result 2 triggers the update execution and helper launch; every result,
        // including 2, is returned unchanged to the caller.
        if (updateResult == 2) {
            lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().executeUpdate();
            AppCommunicatorUpdateChecker.launchPririTiaUpdateHelper();
        }
        System.out.println("WizardManager: doUpdates finish");
        return updateResult;
    }

    /**
     * Step identifiers for the doWizard switch; only their identity matters, and the two STEP_DONE
     * values end the loop.
     */
    private static final int STEP_USER_CHOICE = 5;
    private static final int STEP_USER_CREATE = 15;
    private static final int STEP_USER_LOGIN = 35;
    private static final int STEP_INSTALL_CHOICE = 45;
    private static final int STEP_INSTALL_NEW = 55;
    private static final int STEP_INSTALL_OLD = 65;
    private static final int STEP_SUCCESS_INFO = 75;
    private static final int STEP_DONE_CANCEL = 100;
    private static final int STEP_DONE_SUCCESS = 101;

    private RegistrationChoicePanel wizardPanelUserChoice;
    private UserCreatePanel wizardPanelUserCreate;
    private UserLoginPanel wizardPanelUserLogin;
    private InstallChoicePanel wizardPanelInstallChoice;
    private InstallNewPanel wizardPanelInstallNew;
    private NodeSelectionPanel wizardPanelInstallOld;
    private WizardPanelSuccessInfo wizardPanelSuccessInfo;

    private MainUserApp mainUserApp;
    private Vector nodeSummaryVector;

    /**
     * Must run off the event thread because it blocks in waitForResult; returns true only when the
     * success panel was passed with Next, and false on cancel.
     */
    public boolean doWizard(MainUserApp mainUserAppIn) {
        UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING.toString(), false, true);
        mainUserApp = mainUserAppIn;

        // All panels are built once on the event thread and reused, so moving back to a panel
        // shows the same instance with whatever state it kept.
        Thread thread = new Thread() {
            public void run() {
                wizardPanelUserChoice = new RegistrationChoicePanel(WizardManager.this, mainUserApp);
                wizardPanelUserCreate = new UserCreatePanel(WizardManager.this);
                wizardPanelUserLogin = new UserLoginPanel(WizardManager.this, mainUserApp);
                wizardPanelInstallChoice = new InstallChoicePanel(WizardManager.this);
                wizardPanelInstallNew = new InstallNewPanel(WizardManager.this);
                wizardPanelInstallOld = new NodeSelectionPanel(WizardManager.this);
                wizardPanelSuccessInfo = new WizardPanelSuccessInfo(WizardManager.this, mainUserApp);
            }
        };
        try {
            SwingUtilities.invokeAndWait(thread);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("WizardManager: doWizard start");
        // Each case shows one panel and receives the step to go to next; panels with no back
        // target pass -1 as backStep.
        int currentStep = STEP_USER_CHOICE;
        do {
            switch (currentStep) {
                case STEP_USER_CHOICE:
                    currentStep = doDualNextStepLogicFlow(wizardPanelUserChoice, -1, STEP_USER_CHOICE, STEP_USER_CREATE, STEP_USER_LOGIN);
                    break;
                case STEP_USER_CREATE:
                    currentStep = doSingleNextStepLogicFlow(wizardPanelUserCreate, STEP_USER_CHOICE, STEP_USER_CREATE, STEP_INSTALL_CHOICE);
                    break;
                case STEP_USER_LOGIN:
                    currentStep = doSingleNextStepLogicFlow(wizardPanelUserLogin, STEP_USER_CHOICE, STEP_USER_LOGIN, STEP_INSTALL_CHOICE);
                    break;
                case STEP_INSTALL_CHOICE:
                    currentStep = doDualNextStepLogicFlow(wizardPanelInstallChoice, -1, STEP_INSTALL_CHOICE, STEP_INSTALL_NEW, STEP_INSTALL_OLD);
                    break;
                case STEP_INSTALL_NEW:
                    currentStep = doSingleNextStepLogicFlow(wizardPanelInstallNew, STEP_INSTALL_CHOICE, STEP_INSTALL_NEW, STEP_SUCCESS_INFO);
                    break;
                case STEP_INSTALL_OLD:
                    currentStep = doSingleNextStepLogicFlow(wizardPanelInstallOld, STEP_INSTALL_CHOICE, STEP_INSTALL_OLD, STEP_SUCCESS_INFO);
                    break;
                case STEP_SUCCESS_INFO:
                    // The success panel maps Next to STEP_DONE_SUCCESS, which ends the loop with a
                    // true result.
                    currentStep = doSingleNextStepLogicFlow(wizardPanelSuccessInfo, -1, STEP_SUCCESS_INFO, STEP_DONE_SUCCESS);
                    break;

                // STEP_DONE_CANCEL and STEP_DONE_SUCCESS fall here and the loop condition then
                // ends the wizard.
                default: {
                }
            }
            // Runs whenever the next step would be the install choice, from either the login or
            // create path, so the node list is refreshed each time before that choice is offered.
            if (currentStep == STEP_INSTALL_CHOICE) {
                updateNodeSummary();
                // With no node list, or no node that is both unconnected and not a NAS, there is
                // nothing to pick, so the choice panel is skipped and the new-install panel loses
                // its Back button; for example three nodes, two connected and one NAS, give a
                // count of 0 and go straight to STEP_INSTALL_NEW.
                if (nodeSummaryVector == null) {
                    currentStep = STEP_INSTALL_NEW;
                    wizardPanelInstallNew.allowBack = false;
                } else {
                    if (getNodeChoiceCount(nodeSummaryVector) == 0) {
                        wizardPanelInstallNew.allowBack = false;
                        currentStep = STEP_INSTALL_NEW;
                    }
                }
            }
        } while ((currentStep != STEP_DONE_CANCEL) && (currentStep != STEP_DONE_SUCCESS));
        // The frame is disposed and any pending authentication cancelled on both the cancel and
        // the success exit.
        dispose();
        System.out.println("WizardManager: doWizard finish");
        AuthenticationInfo.cancelAuthentication();
        return (currentStep == STEP_DONE_SUCCESS);
    }

    /**
     * Counts nodes that are neither connected nor NAS; this filter must match getInstallChoices so
     * the skip decision in doWizard agrees with what the existing-install panel lists.
     */
    private int getNodeChoiceCount(Vector vector) {

        int possibleChoiceCount = 0;
        for (int i = 0; i < vector.size(); i++) {
            NodeSummaryData nodeSummaryData = (NodeSummaryData) vector.elementAt(i);

            if (!nodeSummaryData.getIsConnected() && !nodeSummaryData.getIsNAS()) possibleChoiceCount++;
        }
        return possibleChoiceCount;
    }

    /**
     * Guarantees a trailing slash, so a configured value "abc" becomes "abc/" while "abc/" is
     * returned as is.
     */
    public static String getServerURL() {
        String url = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_SECURITY_SERVER");
        if (url.charAt(url.length() - 1) != '/')
            url = new StringBuffer().append(url).append("/").toString();

        return url;
    }

    public Vector getNodeSummaryVector() {
        return nodeSummaryVector;
    }

    /**
     * Replaces the cached list; a null return is kept and handled by doWizard's skip logic.
     */
    public void updateNodeSummary() {
        nodeSummaryVector = NodeSummaryManager.getNodeSummaryVector(getServerURL());
    }

    /**
     * Requires updateNodeSummary to have produced a non-null list first; returns a new vector of
     * the unconnected, non-NAS nodes in their original order.
     */
    public Vector getInstallChoices() {
        Vector result = new Vector(10, 10);
        for (int i = 0; i < nodeSummaryVector.size(); i++) {
            NodeSummaryData nodeSummaryData = (NodeSummaryData) nodeSummaryVector.elementAt(i);

            if (!nodeSummaryData.getIsConnected() && !nodeSummaryData.getIsNAS()) result.addElement(nodeSummaryData);
        }
        return result;
    }

    /**
     * Prefers the node name recalled from a previous install and falls back to this machine's
     * computer name; returns -1 when neither matches.
     */
    public static int getIndexOfName(Vector nodeSummaries) {
        int index = getIndexOfPreviousName(nodeSummaries);
        if (index != -1) return index;
        return getIndexOfComputerName(nodeSummaries);
    }

    /**
     * Matches names ignoring case and returns the first matching index, or -1 when nothing was
     * recalled or nothing matches.
     */
    public static int getIndexOfPreviousName(Vector nodeSummaries) {
        String computerName = InstallNewPanel.recallInstalledNodeName(null);
        if (computerName != null) {
            for (int i = 0; i < nodeSummaries.size(); i++) {
                NodeSummaryData nodeSummaryData = (NodeSummaryData) nodeSummaries.elementAt(i);

                if (nodeSummaryData.getName().equalsIgnoreCase(computerName))
                    return i;
            }

        }
        return -1;
    }

    /**
     * Same case-insensitive first-match search, against the name WindowsUtil reports for this
     * machine.
     */
    public static int getIndexOfComputerName(Vector nodeSummaries) {
        String computerName = WindowsUtil.getComputerName();

        for (int i = 0; i < nodeSummaries.size(); i++) {
            NodeSummaryData nodeSummaryData = (NodeSummaryData) nodeSummaries.elementAt(i);

            if (nodeSummaryData.getName().equalsIgnoreCase(computerName))
                return i;
        }

        return -1;
    }

    /**
     * A single-target step is a dual step whose second target is -1, so only result case 0 leads
     * anywhere mapped.
     */
    private int doSingleNextStepLogicFlow(WizardPanel wizardPanel, int backStep, int currentStep, int nextStep) {
        return doDualNextStepLogicFlow(wizardPanel, backStep, currentStep, nextStep, -1);
    }

    /**
     * Records all three enabled states before disabling, so restoreAllButtons can put back exactly
     * what the panel had; Cancel is recorded but left enabled during the next action.
     */
    private void setAllButtonsDisabled() {
        wasNextEnabled = buttonNext.isEnabled();
        wasBackEnabled = buttonBack.isEnabled();
        wasCancelEnabled = buttonCancel.isEnabled();
        buttonNext.setEnabled(false);
        buttonBack.setEnabled(false);
    }

    /**
     * Restores the states recorded before doNextAction, so any change made to the three buttons
     * during that call is replaced.
     */
    private void restoreAllButtons() {
        buttonNext.setEnabled(wasNextEnabled);
        buttonBack.setEnabled(wasBackEnabled);
        buttonCancel.setEnabled(wasCancelEnabled);
    }

    /**
     * Shows the panel, blocks until the user acts, and maps the outcome: cancel ends the wizard,
     * Back runs the panel's back action and returns backStep, Next returns case0 or case1 from the
     * panel's result case or stays on currentStep when the panel's next action fails.
     */
    private int doDualNextStepLogicFlow(WizardPanel wizardPanel, int backStep, int currentStep, int nextStepCase0, int nextStepCase1) {
        // Any result other than the three handled below leaves the wizard on the cancel outcome.
        int resultStep = STEP_DONE_CANCEL;

        setActivePanel(wizardPanel);
        waitForResult();

        if (getResult() == RESULT_CANCEL)
            resultStep = STEP_DONE_CANCEL;
            // back
        else if (getResult() == RESULT_BACK) {
            // The panel's back action runs before the step changes, so it can undo its own state
            // first.
            wizardPanel.doBackAction();
            resultStep = backStep;
        } else if (getResult() == RESULT_NEXT) {
            // Next and Back stay disabled while doNextAction runs, so a second click cannot queue
            // another result during a slow action.
            setAllButtonsDisabled();
            if (wizardPanel.doNextAction()) {
                int resultCase = wizardPanel.getResultCase();
                // Case 0 selects the first target and any other case value the second.
                if (resultCase == 0) {
                    resultStep = nextStepCase0;
                } else {
                    resultStep = nextStepCase1;
                }
            } else {
                // failed to do next action, stay on this panel
                resultStep = currentStep;
            }
            restoreAllButtons();
        }

        return resultStep;
    }

    /**
     * Panel currently in the content pane, removed before the next one is added so only one panel
     * occupies grid cell 0,0.
     */
    private JPanel lastActivePanel = null;
    /**
     * Set after the first setVisible so later panel swaps do not call it again; bringToFront also
     * uses it to refuse raising a frame never shown.
     */
    boolean isShowing = false;
    /**
     * States saved by setAllButtonsDisabled for restoreAllButtons.
     */
    boolean wasNextEnabled;
    boolean wasBackEnabled;
    boolean wasCancelEnabled;
    /**
     * Set on the calling thread before invokeAndWait so the event-thread Runnable reads the panel
     * to show.
     */
    WizardPanel activePanel = null;

    /**
     * Blocks until the swap is done on the event thread, so waitForResult only starts once the new
     * panel is visible and focused.
     */
    private void setActivePanel(WizardPanel panel) {
        activePanel = panel;
        Thread thread = new Thread() {

            public void run() {
                activePanel.prepareForDisplay();
                // Removal is skipped on the first call, when no panel has been shown.
                if (lastActivePanel != null)
                    getContentPane().remove(lastActivePanel);

                GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
                // The active panel fills row 0, the weighted row set in the constructor, while the
                // button row stays at row 1.
                GridBagUtil.addComponent(activePanel, getContentPane(), gbc, 0, 0, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL);

                lastActivePanel = activePanel;
                pack();
                repaint();

                setResizable(false);
                // Only the first panel shown makes the frame visible; later swaps rely on pack and
                // repaint.
                if (!isShowing) {
                    setVisible(true);
                    isShowing = true;
                }
                // Focus is set last, after packing and showing, so the focused component is
                // already displayable.
                activePanel.setInitialFocus();

            }
        };
        try {
            SwingUtilities.invokeAndWait(thread);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false without changes when the wizard was never shown; otherwise restores an
     * iconified frame and raises it.
     */
    public boolean bringToFront() {
        if (!isShowing) return false;

        setState(Frame.NORMAL);
        toFront();
        show();
        show();
        return true;
    }

    /**
     * Replaces the frame cursor with the pointer image, using point 16,1 of the image as the
     * hotspot.
     */
    private void setupCursor() {
        ImageIcon textcursor = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_LEFT_POINTER);
        Cursor custom = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16, 1), "test");
        setCursor(custom);
    }

    /**
     * Builds the whole frame on the event thread and blocks until done, so buttons exist before
     * any setter such as setIsFinish is called.
     */
    public WizardManager() {
        Thread thread = new Thread() {

            public void run() {
                GridBagLayout contentsLayout = new GridBagLayout();
                // The content pane is a picture panel with a GridBag layout; the active panel goes
                // in row 0 and the button row in row 1.
                SVPicturePanel contents = new SVPicturePanel(contentsLayout, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_REGISTRATION_BACKDROP, SwingConstants.CENTER);
                contents.setOpaque(false);
                setContentPane(contents);
                setupCursor();

                GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();

                priritiaLogo = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_BRANDING_PRIRITIA_NEGATIVE_150X36);
                buttonBack = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_BACK, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_BACK_SMALL);
                buttonNext = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_NEXT, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_NEXT_SMALL);
                buttonCancel = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_CANCEL, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
                buttonBack.addActionListener(WizardManager.this);
                buttonNext.addActionListener(WizardManager.this);
                buttonCancel.addActionListener(WizardManager.this);
                // Next is the root pane default button, so Enter triggers it like a click.
                getRootPane().setDefaultButton(buttonNext);

                setTitle(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_TITLE).toString());
                setIconImage(SVStyle.getApplicationIcon());

                // build buttons panel
                JPanel buttonPanel = new JPanel(new GridBagLayout());
                buttonPanel.setOpaque(false);
                // The logo occupies column 0 only when the alliance string equals "AWD"; column 0
                // still takes the free width either way.
                if (SVStyle.getAlliance().equals("AWD")) GridBagUtil.addComponent(priritiaLogo, buttonPanel, gbc, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
                GridBagUtil.addComponent(buttonBack, buttonPanel, gbc, 1, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
                GridBagUtil.addComponent(buttonNext, buttonPanel, gbc, 2, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
                // Only Cancel gets the wider left gap of 20; the old inset is put back so later
                // placements use the default.
                int oldLeftInset = gbc.insets.left;
                gbc.insets.left = 20;
                GridBagUtil.addComponent(buttonCancel, buttonPanel, gbc, 3, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
                gbc.insets.left = oldLeftInset;


                // so that free space will go to left of buttons i.e. gobble any free space
                GridBagUtil.setColumnWeight(buttonPanel, 0, 1.0);

                // get panel installed at the bottom
                GridBagUtil.addComponent(buttonPanel, contents, gbc, 0, 1, 1, 1);

                gbc.insets.left = 12;
                gbc.insets.top = 90;
                priritiaLink = new SVHyperlink(new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_MARKETING_BASE")), new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_MARKETING_BASE")), null);
                priritiaLink.setFocusable(false);
                priritiaLink.setMinimumSize(priritiaLink.getPreferredSize());
                priritiaLink.setLinkColor(SVStyle.getColor(SVStyle.COLOR_REGISTRATION_WIZARD_LINK));
                if (!SVStyle.getAlliance().equals("AWD") && !SVStyle.getAlliance().equals("AWDNAS")) {
                    if (SVStyle.getAlliance().equals("AHCC")) {
                    } else if (SVStyle.getAlliance().equals("AHCR")) {
                    }
                }
                // row 0 holds the active panel and takes the excess space
                GridBagUtil.setColumnWeight(contents, 0, 1.0);
                // Row 0 is given all extra height so the active panel, not the button row, grows.
                GridBagUtil.setRowWeight(contents, 0, 1.0);

                setupHelpAction();
                setupCancelAction();
                // Closing the window does nothing by itself; windowClosing routes it through the
                // quit confirmation.
                setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
                addWindowListener(WizardManager.this);
                pack();
                ComponentStyles.centerFrame(WizardManager.this);
            }
        };
        try {
            SwingUtilities.invokeAndWait(thread);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds F1 anywhere in the focused window to the application help, independent of which panel
     * is shown.
     */
    public void setupHelpAction() {
        final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
        final AbstractAction abstractAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                AppRegistry.getTheAppUser().openHelp();
            }
        };
        this.getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);

    }

    public void setupCancelAction() {
        final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        // Escape always goes through the quit confirmation, even while isFinish makes the Cancel
        // button act as Next.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);
        final AbstractAction abstractAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                cancelAfterConfirmation();
            }
        };
        this.getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);

    }

    /**
     * Clears any earlier result first, so a click left over from a previous panel cannot end this
     * wait.
     */
    private void waitForResult() {
        setResult(RESULT_NONE);

        // Polls every 100 ms because the result is set from the event thread while this runs on
        // the wizard thread.
        while (result == RESULT_NONE) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is treated as a cancel so the wizard loop ends instead of hanging.
                result = RESULT_CANCEL;
            }
        }
    }


    private int getResult() {
        return result;
    }

    private void setResult(int result) {
        this.result = result;
    }

    /**
     * Runs on the event thread and only sets the result; the waiting wizard thread acts on it.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == buttonNext)
            setResult(RESULT_NEXT);
        if (e.getSource() == buttonBack)
            setResult(RESULT_BACK);
        if (e.getSource() == buttonCancel) {
            // In finish mode Cancel counts as Next, so no quit dialog appears.
            if (isFinish) {
                setResult(RESULT_NEXT);
            } else {
                cancelAfterConfirmation();
            }
        }
    }


    /**
     * Ties the minimum size to the preferred size so pack never shrinks the frame below it.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * A screen taller than 600 pixels gets a 700-high frame, otherwise 500, with the width fixed
     * at 600; a 768-high screen gives 600 by 700, a 600-high one 600 by 500.
     */
    public Dimension getPreferredSize() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (screenSize.getHeight() > 600) return new Dimension(600, 700);
        return new Dimension(600, 500);
    }


    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Goes through the same confirmation as Cancel; declining leaves the wizard open on its
     * current panel.
     */
    public void windowClosing(WindowEvent e) {
        cancelAfterConfirmation();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Sets RESULT_CANCEL only after a confirmed quit, so declining leaves the polling loop
     * waiting.
     */
    private void cancelAfterConfirmation() {
        if (doQuitConfirmation(this.getContentPane())) {
            setResult(RESULT_CANCEL);
        }
    }

    /**
     * Static and accepting a null parent so the network tests can use it before any frame exists;
     * only answer 0 counts as confirming the quit.
     */
    private static boolean doQuitConfirmation(Component parentComponent) {
        int decision = SVOptionPane.showConfirmDialog(parentComponent, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_QUIT_BODY, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_QUIT_TITLE, 2, -1);
        return decision == 0;
    }

    /**
     * Exposes the shared Next button so panels can change it directly, outside
     * setEnabledButtonNext.
     */
    public SVStyleButton getNextButton() {
        return buttonNext;
    }

    public SVStyleButton getBackButton() {
        return buttonBack;
    }
}
