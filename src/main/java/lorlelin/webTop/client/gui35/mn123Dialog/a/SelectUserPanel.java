/*
 * Shows a wizard step that lists the members of the signed-in user's default group, so that some
 * of them can be picked to share a device with. setListContents fills the list model and trims the
 * groupMembers list so that row i of the model and entry i of groupMembers are the same user;
 * selection, lookup and removal all rely on that match. Entering the step through initialize() or
 * createSelectUserPanel builds the whole UI. processFind and processInvite add users to the group
 * and rebuild the list, and process() hands the selected UserItems to the wizard payload.
 */
package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.GroupItem;
import com.priritia.communication.authorization.client.GroupItemUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.webTop.client.databaseObject.a.UserItemComparator;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.sharingDialogs.FindUserDialog;
import lorlelin.webTop.client.gui3.sharingDialogs.InviteUserDialog;
import lorlelin.webTop.client.gui3.sharingDialogs.a.AttachedUserSelectionModel;
import lorlelin.webTop.client.gui3.sharingDialogs.a.UserListCellRenderer;
import lorlelin.webTop.client.gui3.sharingDialogs.a.ScrollableUserList;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;

public class SelectUserPanel extends JPanel implements ActionListener, MouseListener, HyperlinkListener, ListSelectionListener, lorlelin.webTop.client.gui35.mn123Dialog.WizardStep{
    
    /**
     * Agent for the current session; passed on to the find and invite dialogs and attached to
     * users found through the find dialog before they join the group.
     */
    private  AuthorizationAgent transactionAuthAgent;
    
    private GroupItem groupData;
    private DeviceItem deviceData;
    
    /**
     * Starts as true and is returned as is by getIsCancelled.
     */
    private boolean isCancelled = true;
    
    /**
     * Field initializers run after super(new GridBagLayout()), so getLayout() already returns that
     * GridBagLayout here and the cast holds; mainPanel is only another name for this panel.
     */
    private GridBagLayout mainPanelLayout = (GridBagLayout)this.getLayout();
    private JPanel   mainPanel = this;
    
    private JPanel       wizardActionButtonPanel;
    
    private SVStyleButton   buttonInvite,
    buttonFind,
    buttonRemove;
    
    private SVStyleLabel howToMultiSelectLabel;
    
    private JScrollPane userListScrollPane;
    private ScrollableUserList userList;
    /**
     * Sorted members of the group with the root user taken out, index-aligned with listModel, so a
     * selected row index can be used directly with get().
     */
    private List groupMembers;
    private DefaultListModel listModel;
    private UserListCellRenderer userListRenderer;
    /**
     * The list's selection model; mouseClicked reads the last clicked row from it by casting the
     * list's selection model back to this type.
     */
    private AttachedUserSelectionModel userListSelectionModel;
    
    private WizardDialog wizardDialog;
    
    private SVHTMLTextPane  termsOfUseLabel;
    
    /******************************************************************************************************
     *  Constructor
     ******************************************************************************************************/
    
    public SelectUserPanel(WizardDialog wizardDialogIn){
        // Sets the layout before the field initializers run, which is what lets mainPanelLayout
        // take it from getLayout().
        super(new GridBagLayout());
        mainPanel.setOpaque(false);
        wizardDialog = wizardDialogIn;
    }
    
    /**
     * Builds the panel and its components in one step; the panel has no list or buttons until
     * initialize has run.
     */
    public static SelectUserPanel createSelectUserPanel(WizardDialog wizardDialog,
            AuthorizationAgent authAgent,
            DeviceItem deviceData){
        SelectUserPanel newPanel = new SelectUserPanel(wizardDialog);
        newPanel.initialize(authAgent, deviceData);
        
        return newPanel;
    }
    
    /**
     * Builds every component from the agent and device, fills the list, lays out the panel and
     * wires listeners. The public initialize() calls removeAll() before calling this, so entering
     * the step again starts from an empty panel.
     */
    private void initialize(AuthorizationAgent authAgentIn,
            DeviceItem deviceIn ){
        transactionAuthAgent = authAgentIn;
        ClientUserItem userData ;
        userData = (ClientUserItem) authAgentIn.getRootDataObject();
        // The root data object of the agent is the current user; the group returned for that user
        // supplies the people offered in the list.
        groupData = GroupItemUtil.findOrCreateDefaultGroup(userData);
        deviceData = deviceIn;
        
        listModel = new DefaultListModel();
        userList = new ScrollableUserList(listModel);
        // A fixed row height lets the list size every row without asking the renderer for each
        // one.
        userList.setFixedCellHeight(17);
        userListRenderer = new UserListCellRenderer();
        // The attached selection model must be installed before the list is used, because
        // mouseClicked casts the list's selection model to this type.
        userListSelectionModel = new AttachedUserSelectionModel(userList);
        userList.setSelectionModel(userListSelectionModel);
        userList.setCellRenderer(userListRenderer);
        userList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        userList.setOpaque(false);
        userList.addMouseListener(this);
        
        // Fills listModel and groupMembers now, so the list has its rows before it goes into the
        // scroll pane.
        setListContents();
        
        // Registering the list with the shared tooltip manager is what lets its tooltips appear.
        ToolTipManager.sharedInstance().registerComponent(userList);
        
        // The vertical bar is always shown and the horizontal one never, so long names cannot
        // widen the list.
        userListScrollPane = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        userListScrollPane.getViewport().add(userList,null);
        userListScrollPane.getViewport().setBackground(Color.white);
        userListScrollPane.setVerticalScrollBar(new SVScrollBar(SVScrollBar.VERTICAL));
        userListScrollPane.setHorizontalScrollBar(new SVScrollBar(SVScrollBar.HORIZONTAL));
        userListScrollPane.setBorder(
                BorderFactory.createLoweredBevelBorder());
        
        UIStrings.getString(UIStrings.STRING_SELECT_USER_DIALOG_LIST_HEADER).toString();
        
        buttonInvite    = new SVStyleButton(UIStrings.STRING_SELECT_USER_DIALOG_INVITE_BUTTON,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_MENU_INVITE_SMALL);
        buttonFind    = new SVStyleButton(UIStrings.STRING_SELECT_USER_DIALOG_FIND_BUTTON,
                SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_FIND_USER_SMALL);
        buttonRemove = new SVStyleButton(UIStrings.STRING_SELECT_USER_DIALOG_REMOVE_BUTTON,
                SVStyle.FONT_BUTTON_STANDARD);

        howToMultiSelectLabel = new SVStyleLabel(UIStrings.STRING_SELECT_USER_DIALOG_HOWTO_MULTISELECT, SVStyle.FONT_BUTTON_SMALL,
                SwingConstants.LEFT,SVStyle.COLOR_35_STANDARD_TEXT);
        
        // === Terms of use link.
        termsOfUseLabel = new SVHTMLTextPane();
        termsOfUseLabel.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_SMALL),
                SVStyle.COLOR_35_STANDARD_TEXT,
                SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK);
        termsOfUseLabel.setText(UIStrings.getString(UIStrings.STRING_RESPECT_COPYRIGHTS).toString());
        termsOfUseLabel.setEditable(false);
        termsOfUseLabel.setOpaque(false);
        termsOfUseLabel.addHyperlinkListener(this);
        termsOfUseLabel.setFocusable(false);
        termsOfUseLabel.setBorder(null);
        
        // Makes Enter in the wizard dialog press the invite button.
        wizardDialog.getRootPane().setDefaultButton(buttonInvite);
        
        String deviceName = DeviceItemUtil.getDeviceTypeName(deviceData);
        
        UIStrings.getStringWithTokenReplace(
                UIStrings.STRING_SELECT_USER_DIALOG_BLURB, "DEVICE_TYPE", deviceName);
        
        // === Center Panel
        
        GridBagLayout centerPanelLayout = new GridBagLayout();
        JPanel centerPanel = new JPanel(centerPanelLayout);
        centerPanel.setOpaque(false);
        centerPanel.setPreferredSize(new Dimension(350,200));
        
        centerPanel.add(userListScrollPane);
        centerPanel.add(buttonInvite);
        centerPanel.add(buttonFind);
        centerPanel.add(howToMultiSelectLabel);
        centerPanel.add(termsOfUseLabel);
        
        // The list sits in column 0 with weights 100, so it takes up all the extra space in the
        // center panel.
        centerPanelLayout.setConstraints(userListScrollPane, new SVGridBagConstraints(
                0,2,1,1,100,100,
                new Insets(0,0,0,0),
                GridBagConstraints.WEST,GridBagConstraints.BOTH));
        
        // Invite goes to the right of the list in the same row, anchored to the top-right corner
        // of its cell.
        centerPanelLayout.setConstraints(buttonInvite, new SVGridBagConstraints(
                1,2,1,1,0,0,
                new Insets(-1,0,0,10),
                GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL));
        
        // Placed in the same cell as the invite button, pushed down below it
        centerPanelLayout.setConstraints(buttonFind, new SVGridBagConstraints(
                1,2,1,1,0,0,
                new Insets((int)buttonInvite.getPreferredSize().getHeight(),0,0,10),
                GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL));

        // The help label and the terms link in the next row span both columns, under the list and
        // the buttons.
        centerPanelLayout.setConstraints(howToMultiSelectLabel, new SVGridBagConstraints(
                0,3,2,1,0,0,
                new Insets(0,0,0,0),
                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
        centerPanelLayout.setConstraints(termsOfUseLabel, new SVGridBagConstraints(
                0,4,2,1,0,0,
                new Insets(0,0,10,0),
                GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
        
        // === Button Panel
        
        FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT,5,0);
        JPanel buttonPanel = new JPanel(buttonPanelLayout);
        buttonPanel.setOpaque(false);
        
        // === Add the participants
        
        mainPanel.add(centerPanel);
        mainPanel.add(buttonPanel);
        
        
        // The center panel takes all the spare height of the step; the button panel under it has a
        // vertical weight of 0, so it keeps its preferred height.
        mainPanelLayout.setConstraints(centerPanel, new SVGridBagConstraints(
                0,1,
                1,1,
                100, 100,
                new Insets(0,0,0,0),
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH));
        mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(
                0,2,
                1,1,
                100, 0,
                new Insets(0,0,0,0),
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL));
        
        // Done last in the layout step, so F1 is bound each time the step is built.
        setupHelpAction();// the F1 shortcut
        
        buttonInvite.addActionListener(this);
        buttonFind.addActionListener(this);
        buttonRemove.addActionListener(this);
        
        userList.addListSelectionListener(this);
        // The remove button starts disabled and hidden; valueChanged later turns its enabled state
        // on and off to match the selection.
        buttonRemove.setEnabled(false);
        buttonRemove.setVisible(false);
    }
    
    /**
     * Setup listening for help to be triggered by F1 key.
     */
    public void setupHelpAction(){
        // The same key links the input map entry to the action map entry; building again replaces
        // both entries instead of adding new ones.
        final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
        
        KeyStroke keyStroke = KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0,false);
        // Binding on the root pane with WHEN_IN_FOCUSED_WINDOW makes F1 work whatever component in
        // the dialog has focus.
        wizardDialog.getRootPane().getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put
        (keyStroke, HELP_ACTION_KEY);
        
        AbstractAction abstractAction = new AbstractAction () {
            public void actionPerformed (ActionEvent e){
                lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
            }
        };
        wizardDialog.getRootPane().getActionMap ().put (HELP_ACTION_KEY ,abstractAction);
    }
    
    /**
     * A single left click on a row that is already shared undoes the selection of that row and
     * explains why; a click on any other row enables the progress button. A double click asks the
     * wizard to move to the next step.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == userList){
            if( e.getClickCount() == 1){
                if (e.getButton()==MouseEvent.BUTTON1){
                    // The row comes from the selection model, not from the mouse position, so it
                    // is the row the selection model last recorded as clicked.
                    int indexOfLastItemClickedOn =
                            ((AttachedUserSelectionModel)(userList.getSelectionModel())).getLastItemUserClickedOn();

                    Object selectedItem = userList.getModel().getElementAt(indexOfLastItemClickedOn);
                    lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry selectedListItem = (lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry)selectedItem;

                    // Rows built for users who already hold a grant on the device are disabled, so
                    // they cannot be selected and a message names the device and the user.
                    if (!selectedListItem.getEnabled()) {
                        userList.removeSelectionInterval(indexOfLastItemClickedOn,indexOfLastItemClickedOn);

                        SVNonConstantString deviceMessage = new SVNonConstantString(
                                UIStrings.getStringWithTokenReplace(UIStrings.STRING_SELECT_USER_DLG_YOU_ARE_ALREADY_SHARING,
                                "DEVICE_NAME", deviceData.getName(),
                                "USERNAME", selectedListItem.getName()));
                        new SVDontBugMeDialog(wizardDialog, 1, 1, deviceMessage,
                                new SVNonConstantString(UIStrings.getString(UIStrings.STRING_SELECT_USER_DLG_ALREADY_SHARING).toString()),
                                null);
                    }
                    else{
                        // Because a row was just clicked, the model is not empty in practice, so
                        // this branch enables the progress button.
                        if (userList.getModel().getSize() > 0){
                            wizardDialog.setProgressButtonEnabled(true);
                        } else {
                            wizardDialog.setProgressButtonEnabled(false);
                        }
                    }
                }
            }else if (e.getClickCount()==2){
                wizardDialog.attemptToProgress();
            }
        }
    } //mouseClicked
    
    
    /**
     * Rebuilds the list from the group: it sorts the members, adds one row per member other than
     * the root user, disabled when the device is already granted to that user, and then removes
     * the root user from groupMembers. For example, sorted members [Ann (granted), root, Bob] give
     * the rows [Ann disabled, Bob enabled] and the groupMembers list [Ann, Bob]. Only the last
     * index that matched the root user is recorded for removal.
     */
    private void setListContents(){
        // Get the members of the group
        groupMembers = groupData.getGroupMembers();
        
        // Sort the members
        Comparator comparator = new UserItemComparator(1,true);
        // Sorting happens in place on the list returned by getGroupMembers, before the rows are
        // made, so the row order and the member order are the same.
        Collections.sort(groupMembers, comparator);
        
        // Add the users
        int removeIndex = -1;
        // Clearing the model also clears the current selection, which is why processInvite saves
        // the selection before it calls this method.
        listModel.removeAllElements();
        for (int index = 0; index < groupMembers.size(); ++index){
            //remember the user is an item in the group
            UserItem userData = (UserItem)groupMembers.get(index);
            
            //look up any existing grant of the device to this user
            GrantItem existingGrantData = GrantItemUtil.findGrant(userData, deviceData);
            String fullName = UserItemUtil.getFullName(userData);
            
             if (!(AuthorizationUtil.getRootUser().equals(userData)))
            {
                if (existingGrantData != null)
                {
                    // The grant is already in place
                    lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry userListItem = new lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry(fullName, false);
                    listModel.addElement(userListItem);
                }
                else
                {
                    // This device isn't shared with this user
                    lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry userListItem = new lorlelin.webTop.client.gui3.sharingDialogs.a.UserListEntry(fullName, true);
                    listModel.addElement(userListItem);
                }
            }
            else
            {
                // we don't show the super user, so remember the index
                removeIndex = index;
            }
        }
        
        // remove the super-user (i.e., don't show them in the dialog)
        if (removeIndex > -1)
        {
            // Done after the loop, so that removing the root user does not shift the indices the
            // loop is still using; afterwards each row index refers to the same user in both
            // lists.
            groupMembers.remove(removeIndex);
        }
    }
    
    /**
     * Maps each selected row to the UserItem at the same index in groupMembers; getSelectedIndices
     * returns the rows in ascending order, so the result follows the list order, and it is empty
     * when nothing is selected.
     */
    public Vector getSelectedUserItem(){
        Vector selectedUserItem = new Vector(0,1);
        
        int[] selectedIndices = userList.getSelectedIndices();
        for (int i=0; i < selectedIndices.length; i++) {
UserItem userData = (UserItem)groupMembers.get(selectedIndices[i]);
selectedUserItem.addElement(userData);
        }
        
        return selectedUserItem;
    }
    
    /**
     * Callback used when the user changes selections in the userList.
     *
     * Enables the remove and progress buttons while something is selected.
     */
    public void valueChanged(ListSelectionEvent e){
        // getSelectedIndex returns the lowest selected row, or -1 when nothing is selected, so the
        // test asks whether anything is selected at all.
        int selectedIndex = userList.getSelectedIndex();
        if(selectedIndex>=0){
            buttonRemove.setEnabled(true);
            wizardDialog.setProgressButtonEnabled(true);
        }else{
            buttonRemove.setEnabled(false);
            wizardDialog.setProgressButtonEnabled(false);
        }
    }
    /************************************************************************
     *  Button Handling
     */
    public boolean getIsCancelled(){
        return isCancelled;
    }
    
    /**
     * Each check is independent and compares the source with the button instances; an event from
     * any other source changes nothing.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        
        if (source == buttonInvite) {
            processInvite();
        }
        
        if (source == buttonFind) {
            processFind();
        }
        
        if (source == buttonRemove )
        {
            // The selection is read before the list is rebuilt, because rebuilding clears the
            // selection.
            Vector selectedUserItem = getSelectedUserItem();
            for (int i=0; i<selectedUserItem.size(); i++)
            {
UserItem userData = (UserItem)selectedUserItem.elementAt(i);
groupData.transactionRemoveGroupMember(userData);

System.out.println("TODO: remove: "+UserItemUtil.getFullName(userData));

            }
            // Rebuilds the list so that the rows and groupMembers match the group after the
            // removals.
            setListContents();
        }
        
    }
    
    /************************************************************************
     *  Helper Functions
     */

    // Get the index in the list for the specified item
    private int getListIndex(UserItem userData)
    {
        // Compares by identity (==), not equals(), so only the same instance held in groupMembers
        // matches; -1 means it was not found. Because groupMembers matches the rows, the result is
        // also the row index.
        int index = -1;
        
        for (int i=0; i<groupMembers.size(); i++)
        {
            if (userData == groupMembers.get(i))
            {
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    private void processFind()
    {
        // Gets the current groupMembers, and its results are read as soon as show() returns.
        FindUserDialog findUserDialog = FindUserDialog.createFindUserDialog(wizardDialog, transactionAuthAgent, groupMembers);
        findUserDialog.show();
        if (!findUserDialog.getIsCancelled()) {
            UserItem foundUserItem = findUserDialog.getFoundUserItem();
            // Choosing the root user is refused with an error message, and nothing is added to the
            // group.
            if ((foundUserItem != null) && foundUserItem.equals(AuthorizationUtil.getRootUser()))
            {
              SVOptionPane.showMessageDialog(this
                    , UIStrings.STRING_SELECT_USER_DLG_CANT_SHARE_WITH_SELF
                    , UIStrings.STRING_SELECT_USER_DLG_CANT_ADD_USER
                    , JOptionPane.ERROR_MESSAGE);
 
                return;
            }
          
            if (foundUserItem != null)
            {
                // The list of group members has already been processed and set up, we just need
                // to add this one, and update the list. Also, don't add if they're already
                // in the group.
                if (!groupData.isGroupMember(foundUserItem))
                {
                    ((ClientUserItem)foundUserItem).setAuthorizationAgent(transactionAuthAgent);

                    groupData.transactionAddGroupMember(foundUserItem);

                    // Only rebuilt when a member was added; a user who is already a member keeps
                    // the current rows.
                    setListContents();
                }
                
                // Selects and scrolls to the found user; the lookup is by identity, so it works
                // with the instance that is now in groupMembers.
                int index = getListIndex(foundUserItem);
                userList.setSelectedIndex(index);
                userList.ensureIndexIsVisible(index);
  
            }
        }
    }
    
    /**
     * Adds the invited and registered users from the invite dialog to the group, rebuilds the list
     * and selects the new users together with those selected before.
     */
    private void processInvite()
    {
        //get the old selections, and add them to the end of the newly selected
        //invitations
        Vector oldSelectedUserItem = getSelectedUserItem();
        
        InviteUserDialog inviteUserDialog = InviteUserDialog.createFindUserDialog(wizardDialog,transactionAuthAgent,deviceData);
        inviteUserDialog.show();
        if (!inviteUserDialog.getIsCancelled()) {
            Vector inviteesUserItems = inviteUserDialog.userListAnalyzer.invitationUserItems;
            // Both groups of users are added before one rebuild, so the list is built only once.
            groupData.transactionAddGroupMembers(inviteesUserItems);
            
            Vector registeredUserItems = inviteUserDialog.userListAnalyzer.registeredUserItems;
            groupData.transactionAddGroupMembers(registeredUserItems);

            setListContents();
              
            //select the newly added users along with the previous selection,
            //and scroll the first new one into view
            lorlelin.util.b.IntVector indexVector = new lorlelin.util.b.IntVector();
            
            // Indices are collected in the order invitees, registered users, then the earlier
            // selection, and indexOf keeps each row only once. For example, an invitee in row 3, a
            // registered user in row 1 and an earlier selection in row 3 give [3, 1].
            for (int i=0; i < inviteesUserItems.size(); i++) {
                UserItem userData =  (UserItem)inviteesUserItems.elementAt(i);
                int index = getListIndex(userData);
                if( index >=0 ){
                    if (indexVector.indexOf(index) == -1){
                        indexVector.add(index);
                    }
                }
            }
            
            for (int i=0; i < registeredUserItems.size(); i++) {
                UserItem userData =  (UserItem)registeredUserItems.elementAt(i);
                int index = getListIndex(userData);
                if( index >=0 ){
                    if (indexVector.indexOf(index) == -1){
                        indexVector.add(index);
                    }
                }
            }
            
            for (int i=0; i < oldSelectedUserItem.size(); i++) {
                UserItem userData =  (UserItem)oldSelectedUserItem.elementAt(i);
                int index = getListIndex(userData);
                if( index >=0 ){
                    if (indexVector.indexOf(index) == -1){
                        indexVector.add(index);
                    }
                }
            }

           
            int[] indices = indexVector.getArray();
            // Nothing is selected when no user could be matched to a row; otherwise the first
            // collected row, the first invitee found, is scrolled into view.
            if( indices != null && indices.length >0 ){
                userList.setSelectedIndices(indices);
                userList.ensureIndexIsVisible(indices[0]);
            }
        }
    }  //process Invite
    
    /* Mouse Event Handling
     */
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    
    /************************************************************************
     *  Helpful Workers for Wizard
     ************************************************************************/
    
    public void insertActionButtons(){
        // Adding a Swing component to another container takes it out of its current parent, so
        // this moves the invite and find buttons from the center panel into the wizard's button
        // bar.
        wizardActionButtonPanel = wizardDialog.getActionButtonPanel();
        
        wizardActionButtonPanel.add(buttonInvite);
        wizardActionButtonPanel.add(buttonFind);
        
        // validate() lays out the wizard again, so the moved buttons show up in their new places.
        wizardDialog.validate();
    }
    
    /**
     * Entry point used when the wizard opens this step: it clears the old components, disables the
     * progress button until a row is selected, and builds the panel again from the device and
     * agent in the wizard payload.
     */
    public void initialize(){
        removeAll();
        DeviceItem deviceToShare = wizardDialog.getWizardPayload().getDeviceToShare();
        wizardDialog.setProgressButtonEnabled(false);
        initialize(wizardDialog.getWizardPayload().getAuthorizationAgent(), deviceToShare);
    }
    
    public void process(){
        // Hands over a new Vector of the selected UserItems, taken from the current selection when
        // the wizard moves on.
        wizardDialog.getWizardPayload().setUsersToShareWith(getSelectedUserItem());
    }// process
    
    /**
     * HyperlinkEvent Handling events generated by the html text pane (termsOfUseLabel)
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks on a link (ACTIVATED) are handled; hover events (entered and exited) are
        // ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (e.getSource() == termsOfUseLabel) {
                // Opens the terms-of-use URL, looked up by its key in the URL manager.
                lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
                        .openURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL(
                        "URL_TERMS_OF_USE"), true);
            }
        }
    }//handleHyperlink
    
    
}//SelectUserPanel
