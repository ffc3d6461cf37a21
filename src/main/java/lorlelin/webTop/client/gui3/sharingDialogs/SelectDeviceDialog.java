/*
 * Drives a modal sharing flow. doDialog clones the user's authorization agent, lets the user pick
 * a device, then a user, then share permissions, and commits the cloned agent only when every step
 * completes. Any cancel, zero checked permissions, an owner result or an exception returns false
 * without reaching the commit. The dialog keeps its list model rows and its devices list in the
 * same order, so a selected row index maps straight to its DeviceItem. Adding or removing a folder
 * rebuilds both through setListContents. OK and Cancel set isCancelled before dispose, and the
 * caller reads it once show returns.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.EmailElement;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.ButtonPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svJLabelList.SVList;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svJLabelList.SVListRow;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.gui3.sharingDialogs.a.SelectUserDialog;
import lorlelin.webTop.device.DeviceAccessControl;

/**
 * Serves as its own listener for window, button, list-selection and mouse events. The constructors
 * are private, so instances come only from the createSelectDeviceDialog factories, which also run
 * initialize.
 */
public class SelectDeviceDialog extends JDialog implements ActionListener, MouseListener, WindowListener, ListSelectionListener {
    private SVRoundedGradientImagePanel mainPanel;

    private GridBagLayout mainPanelLayout;

    /**
     * The cloned agent handed in by the factory. Folder additions and removals are made through
     * it, so they belong to the same pending transaction as the later grant.
     */
    private AuthorizationAgent transactionAuthAgent;

    /**
     * Starts true, so closing by any path other than processOK counts as a cancel.
     */
    private boolean isCancelled = true;

    private SVStyleLabel labelListHeader;

    private SVStyleButton buttonAddFolder;

    private SVStyleButton buttonRemoveFolder;

    private SVStyleButton buttonCancel;

    private SVStyleButton buttonOK;

    private JScrollPane scrollPane;

    private SVList deviceList;

    /**
     * Holds the devices in the same order as listModel's rows. It is replaced by the filtered list
     * on each rebuild.
     */
    List devices;

    private DefaultListModel listModel;

    /**
     * Returns true only when the device, user and permissions steps all finish and
     * commitTransaction is reached.
     */
    public static boolean doDialog(Frame parent) {

        try {
            // Every change in the flow is made on this clone: folder edits, the grant, the note
            // and the queued email. Each early return leaves it uncommitted.
            AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

            SelectDeviceDialog createDeviceDialog = createSelectDeviceDialog(parent, transactionAuthAgent);

            // For a modal dialog, show blocks until it is disposed, so the cancel flag is settled
            // when it is read next.
            createDeviceDialog.show();
            if (createDeviceDialog.getIsCancelled())
                return false;
            // user selected a device and has clicked OK
            ClientDeviceItem deviceData =(ClientDeviceItem) createDeviceDialog.getSelectedDevice();
            // Swaps the selected item for the agent's getLocalReference result, so the later grant
            // steps use the agent's reference rather than the list's object.
            deviceData = (ClientDeviceItem) transactionAuthAgent.getLocalReference(deviceData);

            //now we need to find a user that can be granted access to the device
            SelectUserDialog selectUserDialog = SelectUserDialog.createSelectUserDialog(parent, transactionAuthAgent, deviceData);
            // The user dialog gets the same agent and device, so the user it returns belongs to
            // the same transaction.
            selectUserDialog.show();
            if (selectUserDialog.getIsCancelled())
                return false;

            // user selected a user and has clicked OK
            ClientUserItem selectedUserItem = (ClientUserItem) selectUserDialog.getSelectedUserItem().elementAt(0);

            //Make sure we have the local reference
            selectedUserItem = (ClientUserItem) transactionAuthAgent.getLocalReference(selectedUserItem);

            // now we have a device and a user

            // we need to see if there is a grant already available
            GrantItem grantData = GrantItemUtil.findGrant(selectedUserItem, deviceData);

            //no existing grant
            if (grantData == null) {
                // queue a share email to be sent out later
                appendShareEmail(selectedUserItem, deviceData, transactionAuthAgent);
                // Reached only when findGrant found no grant for this pair. The share email has
                // already been queued on the agent, and the new unapproved grant is seeded with
                // the device type's default permission code. An existing grant goes on unchanged
                // to the permissions dialog.
                grantData = GrantItemUtil.createUnapprovedGrant(deviceData, selectedUserItem);

                // default permission for the device type
                int permissionID = AuthorizationUtil.getDefaultPermission(deviceData.getType());

                grantData.addTransmitPermissionCodes(permissionID);
            }


            // The permissions dialog edits the grant, new or existing, directly. If the grant is
            // not a ClientGrantItem, the cast throws and the catch below returns false.
            SharePermissionsDialog sharePermissionsDialog = SharePermissionsDialog.createSharePermissionsDialog(parent, (ClientGrantItem) grantData);
            sharePermissionsDialog.show();

            if (sharePermissionsDialog.getIsCancelled()) {
                return false;
            }

            // at least one must be checked
            if (sharePermissionsDialog.getCheckedPermissionCount() == 0) {
                // Zero checked permissions ends the flow the same way a cancel does, with nothing
                // committed.
                return false;
            }

            // make sure not the owner
            if (sharePermissionsDialog.isOwner()) {
                // An owner result also aborts before the commit.
                return false;
            }

            // The note is created before commitTransaction, the single commit point of the whole
            // flow.
            NoteUtil.createGrantCreationNote((ClientGrantItem) grantData, sharePermissionsDialog.getPersonalizedNoteText());
            transactionAuthAgent.commitTransaction();
            System.out.println("Process Transaction successful");
            return true;

        } catch (Exception e) {
            // Any exception, including a ClassCastException from the casts above, is printed and
            // reported to the caller as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a share notice from the root user to toUserItem out of localized templates. It queues
     * the notice on the given agent with addEmailElement rather than sending it here, so it stays
     * with that agent's pending work.
     */
    public static void appendShareEmail(UserItem toUserItem, DeviceItem deviceData, AuthorizationAgent transactionAuthAgent) {
        UserItem fromUserItem = AuthorizationUtil.getRootUser();

        String deviceName = deviceData.getName();
        String fromFullName = UserItemUtil.getFullName(fromUserItem);

        // Tokens are replaced by name. Here deviceName and fullName fill the subject template.
        String subjectStr = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_SUBJECT, "deviceName", deviceName, "fullName", fromFullName);

        String bodyHead = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_HEADER, "fullName", fromFullName);


        int deviceType = deviceData.getType();
        String bodyMid;

        // Chooses the middle paragraph by device type code. Codes 10 and 12 each have their own
        // template, and every other code falls back to the folder template.
        if (deviceType == 10) {
            bodyMid = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_MID_DESKTOP, "deviceName", deviceName);
        } else if (deviceType == 12) {
            bodyMid = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_MID_VIDEO, "deviceName", deviceName);
        } else {
            bodyMid = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_MID_FOLDER, "deviceName", deviceName);
        }

        // URL1 receives the invite dialog's replacement key rather than a finished address, while
        // URL2 and URL3 come from URLManager by key.
        String bodyFoot = UIStrings.getStringWithTokenReplace(UIStrings.STRING_GRANT_EMAIL_FOOTER,
                "URL1", InviteUserDialog.getUrlReplacementKey(),
                "URL2", URLManager.getURL("URL_MARKETING_BASE"),
                "URL3", URLManager.getURL("URL_PRODUCTS"));

        // The three parts are joined with no separator, so any spacing or line breaks must come
        // from the templates themselves.
        String body = bodyHead + bodyMid + bodyFoot;

        System.out.println("Email: Sending append share email to " + toUserItem.getEmail());
        System.out.println("Email: " + subjectStr);
        System.out.println("Email: " + body);

        String destinationStr = toUserItem.getEmail();
        String[] destinations = { destinationStr };

        // There is a single recipient, the target user's address, and the same body string is
        // passed for both body arguments.
        EmailElement emailElement = new EmailElement(fromUserItem, destinations, subjectStr, body, body);

        transactionAuthAgent.addEmailElement(emailElement);

    }

    /**
     * Builds and lays out the dialog for a Frame owner; the caller still has to call show and then
     * read getIsCancelled.
     */
    public static SelectDeviceDialog createSelectDeviceDialog(Frame f, AuthorizationAgent transactionAuthAgent) {
        String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_TITLE).getString();
        SelectDeviceDialog properties = new SelectDeviceDialog(f, dialogTitle);

        properties.initialize(transactionAuthAgent);
        return properties;
    }

    /**
     * Same as the Frame version, but for a Dialog owner, so it can open from another modal dialog.
     */
    public static SelectDeviceDialog createSelectDeviceDialog(Dialog owner, AuthorizationAgent transactionAuthAgent) {

        String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_TITLE).getString();
        SelectDeviceDialog properties = new SelectDeviceDialog(owner, dialogTitle);
        properties.initialize(transactionAuthAgent);
        return properties;
    }

    /**
     * Runs once per instance from a factory. It binds the agent, fills the list, builds the
     * layout, wires the listeners, disables OK, then packs and centers the dialog.
     */
    private void initialize(AuthorizationAgent transactionAuthAgent) {
        this.transactionAuthAgent = transactionAuthAgent;
        listModel = new DefaultListModel();
        // The model and list must exist before setListContents, which clears and refills the
        // model.
        deviceList = new SVList(listModel);

        deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setListContents();

        scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getViewport().add(deviceList, null);
        scrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
        scrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

        //Create a GridbagLayout object for laying out the main panel
        mainPanelLayout = new GridBagLayout();
        //Create the main panel
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
        //Install the main panel as the content pane.
        this.setContentPane(mainPanel);
        //Add the components that fill the dialog to the main panel.
        Container contents = this.getContentPane();
        //Put the main panel in the dialog
        this.setContentPane(mainPanel);
        //Set the layout to grid bag layout for the main dialog area
        contents.setLayout(new GridBagLayout());
        GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
        labelListHeader = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_UP, UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_HEADER), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT);

        buttonAddFolder = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_FOLDER), SVStyle.FONT_BUTTON_STANDARD);

        buttonRemoveFolder = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_BUTTON_REMOVE_FOLDER), SVStyle.FONT_BUTTON_STANDARD);

        buttonCancel = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_CANCEL), SVStyle.FONT_BUTTON_STANDARD);

        buttonOK = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_DEVICE_OK), SVStyle.FONT_BUTTON_STANDARD);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new GridBagLayout());
        int indexY = 0;
        GridBagUtil.addComponent(labelListHeader, centerPanel, gbc, 0, indexY, 1, 1);
        indexY++;
        // The scroll pane spans rows 1 to 3 of column 0, while the add and remove buttons sit
        // beside it in rows 1 and 2 of column 1.
        GridBagUtil.addComponent(scrollPane, centerPanel, gbc, 0, indexY, 1, 3);
        GridBagUtil.addComponent(buttonAddFolder, centerPanel, gbc, 1, indexY, 1, 1);
        indexY++;
        GridBagUtil.addComponent(buttonRemoveFolder, centerPanel, gbc, 1, indexY, 1, 1);

        GridBagUtil.setColumnMinWidth(centerPanel, 0, 150);


        //Create a button panel that holds the OK and Cancel buttons
        ButtonPanel buttonPanel = new ButtonPanel(buttonOK, buttonCancel, 15);


        //Add the top panel component to the top of the dialog
        GridBagUtil.addComponent(centerPanel, contents, gbc, 0, 0, 1, 1);

        //Add the bottom panel component to the bottom of the dialog
        GridBagUtil.addComponent(buttonPanel, contents, gbc, 0, 1, 1, 1);
        // Extra width goes to column 0 and extra height to row 3, the last row the scroll pane
        // spans. Together with the weights on contents, resizing mainly grows the list area.
        GridBagUtil.setColumnWeight(centerPanel, 0, 1);
        GridBagUtil.setRowWeight(centerPanel, 3, 1);


        GridBagUtil.setColumnWeight(contents, 0, 1);
        GridBagUtil.setRowWeight(contents, 0, 1);

        this.addWindowListener(this);
        buttonAddFolder.addActionListener(this);
        buttonRemoveFolder.addActionListener(this);
        buttonCancel.addActionListener(this);
        buttonOK.addActionListener(this);
        deviceList.addListSelectionListener(this);
        deviceList.addMouseListener(this);

        // OK starts disabled; valueChanged enables it only while a row is selected.
        buttonOK.setEnabled(false);

        this.pack();
        ComponentStyles.centerFrame(this);
    }

    /**
     * A double click on a selected row acts as OK and closes the dialog with isCancelled false.
     */
    public void mouseClicked(MouseEvent mouseEvent) {
        if (mouseEvent.getSource() == deviceList) {
            if (mouseEvent.getClickCount() == 2 && deviceList.getSelectedIndex() >= 0) {
                processOK();
            }
        }
    }

    /**
     * The other MouseListener callbacks do nothing.
     */
    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }


    /**
     * Rebuilds the list from the root user's admin devices, sorted by a chained comparator in
     * which DeviceItemComparator(1) breaks ties left by DeviceItemComparator(2). It skips
     * root-owned devices that DeviceAccessControl rejects. Only the rows actually added are kept
     * in devices.
     */
    private void setListContents() {
        devices = AuthorizationUtil.getAdminDevicesForRootUser();
        // sort by type, then by name
        Comparator comparatorA = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator(2, true);
        Comparator comparatorB = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator(1, true);
        Comparator comparatorAB = new lorlelin.webTop.client.databaseObject.a.ChainedComparator(comparatorA, comparatorB);
        Collections.sort(devices, comparatorAB);

        //no harm in reloading the device list
        listModel.removeAllElements();

        // devices in the same order as the list rows
        List shownDevices = new ArrayList();
        for (int index = 0; index < devices.size(); index++) {

            DeviceItem deviceData = (DeviceItem) devices.get(index);
            // Because the if statements are nested, the allow check applies only to devices on
            // nodes the root user owns. Devices on any other node are always listed.
            if (NodeUtil.isOwnedByRootUser(deviceData.getNode()))

                /* local devices of the logged on user are only listed if
                 * this machine allows them
                 */
                if (!DeviceAccessControl.isDeviceAllowed(deviceData))
                    continue;


            // The row text is the device name, then " on ", then the node name. For example,
            // device Docs on node Laptop shows as "Docs on Laptop".
            String deviceStr = deviceData.getName() + " on " + deviceData.getNode().getNodeName();
            ImageIcon imageIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getDeviceIcon(deviceData);

            SVListRow rowData = new SVListRow(deviceStr, imageIcon);
            listModel.addElement(rowData);
            shownDevices.add(deviceData);
        }
        // Replacing devices with shownDevices keeps it aligned row for row with listModel.
        // getSelectedDevice and setSelectedDevice depend on that.
        devices = shownDevices;
    }

    /**
     * Maps the selected row to its device through the aligned devices list, or returns null when
     * nothing is selected.
     */
    private DeviceItem getSelectedDevice() {
        int index = deviceList.getSelectedIndex();
        if (index < 0)
            return null;
        return (DeviceItem) devices.get(index);
    }

    /**
     * Runs on each selection change. OK follows whether any row is selected, and Remove Folder is
     * enabled only when the selected device's type is 11.
     */
    public void valueChanged(ListSelectionEvent event) {
        int index = deviceList.getSelectedIndex();
        buttonOK.setEnabled(index >= 0);
        boolean enableRemoveFolder = false;
        if (index >= 0) {
            DeviceItem deviceItem = getSelectedDevice();
            if (deviceItem.getType().intValue() == 11) {
                enableRemoveFolder = true;
            }
        }
        buttonRemoveFolder.setEnabled(enableRemoveFolder);
    }

    private SelectDeviceDialog(Frame f, String title) {
        super(f, title, true);
    }

    private SelectDeviceDialog(Dialog d, String title) {
        super(d, title, true);
    }

    public boolean getIsCancelled() {
        return isCancelled;
    }

    public void windowClosed(WindowEvent event) {
    }

    /**
     * Closing the window counts as a cancel.
     */
    public void windowClosing(WindowEvent event) {
        processCancel();
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowActivated(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (source == buttonCancel) {
            processCancel();
        }
        if (source == buttonOK) {
            processOK();
        }
        if (source == buttonAddFolder) {
            processAddFolder();
        }

        if (source == buttonRemoveFolder) {
            processRemoveFolder();
        }
    }

    /**
     * AddFolderUtil creates the folder on the transaction agent. On a null result nothing changes;
     * otherwise the list is rebuilt and the new device is selected and scrolled into view.
     */
    private void processAddFolder() {
        DeviceItem deviceData = AddFolderUtil.processAddFolder(transactionAuthAgent, this);
        if (deviceData == null) {
            return;
        }
        setListContents();
        setSelectedDevice(deviceData);
    }

    /**
     * A null argument clears the selection. Otherwise the row is found with devices.indexOf, which
     * matches by equals.
     */
    private void setSelectedDevice(DeviceItem deviceData) {
        if (deviceData == null) {
            deviceList.clearSelection();
            return;
        }
        //look up deviceData in local list
        int index = devices.indexOf(deviceData);
        deviceList.setSelectedIndex(index);
        deviceList.ensureIndexIsVisible(index);
    }

    /**
     * Acts only on a selected type 11 device. It deletes through the agent's local reference and
     * then rebuilds the list, so the change stays with the uncommitted transaction.
     */
    private void processRemoveFolder() {
        ClientDeviceItem deviceData = (ClientDeviceItem) getSelectedDevice();
        if (deviceData == null) {
            return;
        }
        if (deviceData.getType().intValue() == 11) {
            deviceData = (ClientDeviceItem) transactionAuthAgent.getLocalReference(deviceData);
            deviceData.delete();
            setListContents();
        }
    }


    /**
     * Both close paths set the flag before dispose, because the caller reads it right after show
     * returns.
     */
    private void processCancel() {
        isCancelled = true;
        dispose();
    }

    /**
     * Since isCancelled starts true, this method alone makes the caller treat the dialog as
     * confirmed.
     */
    private void processOK() {
        isCancelled = false;
        dispose();
    }
}
