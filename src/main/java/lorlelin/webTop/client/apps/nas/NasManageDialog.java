/*
 * Builds a modal dialog listing each NAS device the root user holds a grant for, with a label, a
 * manage button and an open button per device. create and createOnSeparateThread start it, and the
 * static alreadyRunning flag keeps a second start from running alongside. The constructor builds
 * the fixed widgets, keeps the dialog hidden and queues a background job that scans the grants
 * into nasOptions while a busy frame shows. When the scan ends, the same job lays out the rows and
 * shows the dialog. Each NasOption handles its own buttons, either opening the device share or
 * launching an external process with the device's local address.
 */
package lorlelin.webTop.client.apps.nas;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.diskClient.nas.LanDetectionManager;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;

public class NasManageDialog extends JDialog implements ActionListener {

    private SVStyleButton cancelButton;
    /**
     * Filled by the background scan with one NasOption per matching device, and read only after
     * the scan ends, in initializeNASOptionsDone.
     */
    private Vector nasOptions = new Vector(10);
    private SVStyleLabel titleLabel;
    private SVStyleLabel noDevicesLabel;
    /**
     * Static so the Runnable in createOnSeparateThread can read it later; a second call made
     * before the job runs replaces it.
     */
    private static JFrame dialogOwner = null;
    /**
     * Set by create and cleared once the dialog closes or the scan fails; while it is true, both
     * create methods return at once.
     */
    private static boolean alreadyRunning = false;
    private SVRoundedGradientImagePanel mainPanel = new SVRoundedGradientImagePanel(new GridBagLayout());
    private GridBagConstraints gbc;

    public static BusyFrame busyFrame;

    public static void createOnSeparateThread(JFrame owner) {
        if (alreadyRunning)
            return;

        dialogOwner = owner;

        Runnable runnable = new Runnable() {

            public void run() {
                create(dialogOwner);
            }
        };
        // This only queues the job. create checks alreadyRunning again because this method does
        // not set the flag.
        TimerScheduler.getSingleton().addTimerJob(runnable);
    }

    public static void create(JFrame owner) {
        if (alreadyRunning)
            return;

        alreadyRunning = true;

        String titleStr = UIStrings.getString(UIStrings.STRING_MANAGED_NAS_DIALOG_TITLE).toString();

        new NasManageDialog(owner, titleStr);
    }

    //////////////// end of static methods /////////////////////////////////////


    private NasManageDialog(JFrame owner, String title) {
        // The third argument makes the dialog modal, so setVisible(true) in
        // initializeNASOptionsDone blocks until the dialog is closed.
        super(owner, title, true);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

        gbc = GridBagUtil.getDefaultConstraints();

        //add components

        titleLabel = new SVStyleLabel(UIStrings.STRING_MANAGED_NAS_DIALOG_CAN_ONLY_MANAGE_ONE, SVStyle.FONT_BUTTON_STANDARD, 2, SVStyle.COLOR_35_STANDARD_TEXT);
        noDevicesLabel = new SVStyleLabel(UIStrings.STRING_MANAGED_NAS_DIALOG_NONE_REGISTERED, SVStyle.FONT_BUTTON_STANDARD, 2, SVStyle.COLOR_35_STANDARD_TEXT);

        //Cancel button

        cancelButton = new SVStyleButton(UIStrings.STRING_BUTTON_CANCEL, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
        cancelButton.addActionListener(this);


        this.setVisible(false);

        initializeNASOptions();
    }

    private void initializeNASOptions() {
        busyFrame = new BusyFrame(UIStrings.getString(UIStrings.STRING_MANAGED_NAS_DIALOG_BUSY_FRAME_TITLE).toString(), UIStrings.getString(UIStrings.STRING_MANAGED_NAS_DIALOG_BUSY_FRAME_MESSAGE).toString());

        //collect the NAS root disks from the user's grants in the background
        Runnable runnable = new Runnable() {

            public void run() {
                try {
                    UserItem userData = AuthorizationUtil.getRootUser();
                    List grants = ((ClientUserItem)userData).getGrants();
                    for (int i = 0; i < grants.size(); i++) {
                        GrantItem grantData = (GrantItem)grants.get(i);
                        DeviceItem deviceData = grantData.getDeviceItem();
                        // Keeps only devices whose type value is 14 and whose node reports itself
                        // as a NAS; every other grant is skipped.
                        if (deviceData.getType().intValue() == 14 && deviceData.getNode().isNAS()) {
                            NasOption nasOption = new NasOption(NasManageDialog.this, deviceData);

                            nasOptions.addElement(nasOption);
                        }
                    }
                } catch (RuntimeException e) {
                    // On a runtime failure, the busy frame is closed, the dialog is discarded and
                    // alreadyRunning is cleared before the exception is rethrown, so a later
                    // create call can start again.
                    busyFrame.end();
                    dispose();
                    alreadyRunning = false;
                    throw e;
                }
                busyFrame.end();
                // This runs on the scheduler thread, so the layout and the blocking setVisible
                // call happen there too.
                initializeNASOptionsDone();
            }
        };
        TimerScheduler.getSingleton().addTimerJob(runnable);
    }

    private void initializeNASOptionsDone() {
        int deviceCount = nasOptions.size();

        int indexY = 0;

        // Rows count down from 0: the title, then a notice row only when no device was found, then
        // one row per device, then the cancel button. With two devices the rows are 0, 1 and 2,
        // and the cancel button lands on row 3.
        GridBagUtil.addComponent(titleLabel, mainPanel, gbc, 0, indexY++, 3, 1);

        if (deviceCount == 0) {
            //we have no nas devices registered, indicate that to the user
            GridBagUtil.addComponent(noDevicesLabel, mainPanel, gbc, 0, indexY++, 3, 1);
        }

        for (int i = 0; i < deviceCount; i++) {
            NasOption nasOption = (NasOption)nasOptions.elementAt(i);
            GridBagUtil.addComponent(nasOption.getNameLabel(), mainPanel, gbc, 0, indexY, 1, 1);
            GridBagUtil.addComponent(nasOption.getManageButton(), mainPanel, gbc, 1, indexY, 1, 1);
            GridBagUtil.addComponent(nasOption.getOpenButton(), mainPanel, gbc, 2, indexY++, 1, 1);
        }

        // These settings change only after the device rows are placed, so they affect the cancel
        // button alone, which sits in the third column against the east edge.
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.EAST;

        GridBagUtil.addComponent(cancelButton, mainPanel, gbc, 2, indexY++, 1, 1);

        this.pack();

        ComponentStyles.centerFrame(NasManageDialog.this);

        this.setVisible(true);

        // Reached only after the modal dialog closes, because setVisible above blocks until then;
        // clearing the flag lets the dialog open again.
        alreadyRunning = false;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == cancelButton) {
            dispose();
        }
    }

    /**
     * One row of the dialog for a single granted device; it is the listener for its own open and
     * manage buttons.
     */
    class NasOption implements ActionListener {
        DeviceItem deviceData;
        NodeItem nodeData;
        NasManageDialog manageNASDialog;
        boolean isLocal = false;

        SVStyleLabel nameLabel;
        SVStyleButton openButton;
        SVStyleButton manageButton;

        public NasOption(NasManageDialog manageNASDialog, DeviceItem deviceData) {
            this.deviceData = deviceData;
            this.manageNASDialog = manageNASDialog;
            nodeData = deviceData.getNode();

            // This result sets the label suffix and the error path in actionPerformed, while the
            // separate check below decides whether the buttons are enabled.
            isLocal = NASConnector.isNodeOnLAN(nodeData);

            boolean isOwner = AuthorizationUtil.getRootUser().equals(nodeData.getOwner());
            // The label starts with the node name when the root user owns the node, otherwise with
            // the owner's full name, followed by " - " and the device name.
            String prefix = isOwner ? nodeData.getNodeName() : UserItemUtil.getFullName(nodeData.getOwner());
            String labelStr = prefix + " - " + deviceData.getName();
            if (!isLocal)
                labelStr += (" " + UIStrings.getString(UIStrings.STRING_MANAGED_NAS_DIALOG_NOT_LOCAL).toString());

            nameLabel = new SVStyleLabel(new SVNonConstantString(labelStr), SVStyle.FONT_BUTTON_STANDARD, 2, SVStyle.COLOR_35_STANDARD_TEXT);
            openButton = new SVStyleButton(UIStrings.STRING_BUTTON_OPEN, SVStyle.FONT_BUTTON_STANDARD);
            manageButton = new SVStyleButton(UIStrings.STRING_MANAGED_NAS_DIALOG_MANAGE, SVStyle.FONT_BUTTON_STANDARD);

            openButton.addActionListener(this);
            manageButton.addActionListener(this);

            NodeItem node = deviceData.getNode();
            boolean isNonLocal = !NodeUtil.isNASNodeOnLAN(node);
            if (isNonLocal) {
                openButton.setEnabled(false);
                manageButton.setEnabled(false);
            }
            if (node.isNAS_4NC() || node.isNAS_NG() || node.isNAS_3G() || node.isNAS_HP())
                openButton.setVisible(false);

        }

        public JLabel getNameLabel() {
            return nameLabel;
        }

        public JButton getOpenButton() {
            return openButton;
        }

        public JButton getManageButton() {
            return manageButton;
        }

        private void showNonLocalErrorMessage() {

            SVOptionPane.showMessageDialog(manageNASDialog, UIStrings.STRING_MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_MESSAGE,
                                           UIStrings.STRING_MANAGED_NAS_DIALOG_STORAGE_DEVICE_NOT_FOUND_IN_LOCAL_NETWORK_TITLE,
                                           0);
        }


        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();

            if (source == openButton) {
                // Each click checks isLocal again, because buttons stay enabled whenever the two
                // LAN checks disagree; a device not on the LAN gets the not-found message.
                if (!isLocal) {
                    showNonLocalErrorMessage();
                } else
                    open();
            }

            if (source == manageButton) {
                if (!isLocal) {
                    showNonLocalErrorMessage();
                } else
                    manage();
            }
        }

        private void open() {
            boolean isOpened = NASConnector.openSMBDevice(deviceData);

            if (!isOpened)
                showNonLocalErrorMessage();
        }

        private void manage() {
            // The address comes from LAN detection for the device's node, and the URL uses plain
            // http with no port; if starting the process throws, the not-found message is shown.
            String ipAddress = LanDetectionManager.getSingleton().getLocalIPAddress(deviceData.getNode());
            String url = "http://" + ipAddress;

            try {
                Runtime.getRuntime().exec(new String[] {"explorer", url});
            } catch (Exception e) {
                showNonLocalErrorMessage();
            }
        }
    }
}
