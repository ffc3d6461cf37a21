/*
 * Presents a modal list of the root user's default-group members so that one or more can be picked
 * to share a device with, then turns the picks into grants inside an authorization transaction.
 * The static doDialog entry points build the dialog through createSelectUserDialog, which calls
 * initialize to fill the list and lay it out. They then show it, read the selection, show a
 * permissions dialog, and give each selected user without a grant a new unapproved grant carrying
 * the checked permissions, plus a note on every grant. Find and Invite add users to the group
 * through the same agent and rebuild the list. Members who already hold a grant on the device
 * appear disabled and cannot stay selected. The list model and the sorted groupMembers list share
 * row order, and every mapping between rows and users depends on that.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.GroupItem;
import com.priritia.communication.authorization.client.GroupItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.sharingDialogs.FindUserDialog;
import lorlelin.webTop.client.gui3.sharingDialogs.InviteUserDialog;

/**
 * Acts as its own listener, so button actions, list mouse and selection events, and window closing
 * all route back into this instance.
 */
public class SelectUserDialog extends SVRigidMinimumJDialog
implements ActionListener, MouseListener, WindowListener, ListSelectionListener
{
	/**
	 * The Find and Invite dialogs receive this same agent, so the members they add go into the
	 * same transaction as the rest of this dialog.
	 */
	AuthorizationAgent transactionAuthAgent;
	
	/**
	 * This is the root user's default group, and the list shows its members; Find, Invite and
	 * Remove change it only through its transaction methods.
	 */
	private GroupItem groupData;
	/**
	 * This is the device being shared; any member who already holds a grant on it is listed as a
	 * disabled entry.
	 */
	private DeviceItem deviceData;
	
	/**
	 * It starts true, so every way of closing except OK counts as a cancel, including Escape,
	 * which only disposes.
	 */
	private boolean isCancelled = true;

	private GridBagLayout				mainPanelLayout;
	private SVRoundedGradientImagePanel	mainPanel;
	private SVStyleLabel		labelListHeader;
	private SVStyleButton		buttonInvite;
	private SVStyleButton		buttonFind;
	private SVStyleButton		buttonRemove;
	private SVStyleButton		buttonCancel;
	private SVStyleButton		buttonOK;
	private SVStyleLabel	howToMultiSelectLabel;
	private JScrollPane			userListScrollPane;
	
	private ScrollableUserList userList;

	/**
	 * Row i of listModel always stands for element i of this sorted list; getSelectedUserItem and
	 * getListIndex rely on that, so setListContents rebuilds both together.
	 */
	private List                    groupMembers;
	private DefaultListModel        listModel;
	private UserListCellRenderer       userListRenderer;
	private AttachedUserSelectionModel     userListSelectionModel;	
	
	/**
	 * The constructors are private, so instances come only from createSelectUserDialog, which runs
	 * initialize before handing the dialog out.
	 */
	private SelectUserDialog(Frame parent)
	{
		super(
				parent,
      lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_TITLE).getString(),
			true,
			new Dimension(450, 400),
			UserPreferences.NAME_SELECT_USER_DIALOG
		);
	}

	private SelectUserDialog(Dialog parent)
	{
		super(
			parent,
      lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_TITLE).getString(),
			true,
			new Dimension(450, 400),
			UserPreferences.NAME_SELECT_USER_DIALOG
		);
	}

  /**
   * Runs the whole share flow on a cloned agent and commits it only when the flow returns results.
   * A cancel in either dialog leaves the clone uncommitted, and an authorization exception is
   * printed and yields null.
   */
  public static lorlelin.webTop.client.gui3.sharingDialogs.SharingResult doDialog(Container owner, DeviceItem deviceData)
  {
    try
    {
      AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
      lorlelin.webTop.client.gui3.sharingDialogs.SharingResult results = doDialog(owner, deviceData, transactionAuthAgent);
      if (results == null)
        return null;
      transactionAuthAgent.commitTransaction();
      System.out.println("Process Transaction successful");
      return results;
    } catch (PririTiaAuthorizationException e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Shows this dialog and then the permissions dialog, and turns the chosen users into grants
   * inside the given agent without committing it. It returns null if either dialog is cancelled.
   */
  public static lorlelin.webTop.client.gui3.sharingDialogs.SharingResult doDialog(Container owner, DeviceItem deviceDataIn, AuthorizationAgent transactionAuthAgent )
  {
    // Uses the agent's local copy of the device so that the grant lookups, new grants and notes
    // below all refer to the copy held by this agent.
    ClientDeviceItem deviceItem = (ClientDeviceItem)transactionAuthAgent.getLocalReference(deviceDataIn);
    
    SelectUserDialog selectUserDialog = createSelectUserDialog(owner, transactionAuthAgent, deviceItem);
    selectUserDialog.show();
    if(selectUserDialog.getIsCancelled())
      return null;

    // These are the group member objects behind the selected rows, in ascending row order.
    Vector selectedUserItem = selectUserDialog.getSelectedUserItem();

    lorlelin.webTop.client.gui3.sharingDialogs.a.a.SharePermissionsDialog shareNewPermissionsDialog;
    // The owner must be a Dialog or a Frame; any other container fails the cast.
    if (owner instanceof Dialog)
      shareNewPermissionsDialog = new lorlelin.webTop.client.gui3.sharingDialogs.a.a.SharePermissionsDialog((Dialog)owner, deviceItem, selectedUserItem);
    else
      shareNewPermissionsDialog = new lorlelin.webTop.client.gui3.sharingDialogs.a.a.SharePermissionsDialog((Frame)owner, deviceItem, selectedUserItem);
    // exit status 2 means the permissions dialog was cancelled
    if (shareNewPermissionsDialog.getExitStatus() == 2)
      return null;

    lorlelin.webTop.client.gui3.sharingDialogs.SharingResult returnedDialogResults = new lorlelin.webTop.client.gui3.sharingDialogs.SharingResult();
    returnedDialogResults.deviceBeingShared = deviceItem;

    // for each selected user..
    for(int i = 0; i < selectedUserItem.size(); i++)
    {
      ClientUserItem userData = (ClientUserItem)selectedUserItem.elementAt(i);

      // A user who already holds a grant keeps it unchanged, and only a note is added to it below.
      ClientGrantItem grantData = (ClientGrantItem)GrantItemUtil.findGrant(userData, deviceItem);

      if (grantData==null)
      {
        // A user with no grant gets a share email appended through the agent, then a new
        // unapproved grant carrying every permission ID checked in the permissions dialog. For
        // example, checked IDs 3 and 5 each become a transmit permission code on that grant.
        lorlelin.webTop.client.gui3.sharingDialogs.SelectDeviceDialog.appendShareEmail(
          userData, 
          deviceItem,
          transactionAuthAgent
        );

        grantData = GrantItemUtil.createUnapprovedGrant(deviceItem, userData);
        Vector selectedPermissions = shareNewPermissionsDialog.getCheckedPermissionIDs();
        for (int j=0; j<selectedPermissions.size(); j++)
        {
          Integer permissionID = (Integer)selectedPermissions.elementAt(j);
          grantData.addTransmitPermissionCodes(permissionID);
        }
      }

      // Every selected user gets a creation note with the personalized text, whether the grant is
      // new or already existed.
      NoteUtil.createGrantCreationNote(    
    		  grantData,
				  shareNewPermissionsDialog.getPersonalizedNoteText()
      );


      // The grant and the user are appended in step, so element k of both vectors belongs to the
      // same selected user.
      returnedDialogResults.grantsSuccessfullyMade.addElement(grantData);

      returnedDialogResults.usersSuccessfullySharedWith.addElement(userData);
      // Success is set only once at least one user has been processed; with no users, the result
      // keeps SharingResult's own default.
      returnedDialogResults.setSuccessful(true);

    }
    return returnedDialogResults;
  }

	/**
	 * The owner is taken as a Frame if it is one and is otherwise cast to Dialog, so any other
	 * container throws ClassCastException. initialize must run before show, because it builds all
	 * the content and packs the window.
	 */
	public static SelectUserDialog createSelectUserDialog(Container owner, AuthorizationAgent transactionAuthAgent, DeviceItem deviceData)
	{
		SelectUserDialog dialog;
		if(owner instanceof Frame)
			dialog = new SelectUserDialog((Frame)owner);
		else
			dialog = new SelectUserDialog((Dialog)owner);

		dialog.initialize(transactionAuthAgent, deviceData);
		return dialog;
	}
	
	/**
	 * Java chooses this overload over the Container one when the argument's static type is
	 * JDialog; the owner goes to the Dialog constructor.
	 */
	public static SelectUserDialog createSelectUserDialog(JDialog owner, AuthorizationAgent transactionAuthAgent, DeviceItem deviceData)
	{
		SelectUserDialog dialog = new SelectUserDialog(owner);

		dialog.initialize(transactionAuthAgent, deviceData);
		return dialog;
	}
	
	/**
	 * Builds the list model first, then the components and layout, then wires the listeners. The
	 * default group is found or created from the agent's local copy of the root user, so group
	 * changes go through that agent.
	 */
	private void initialize(AuthorizationAgent transactionAuthAgent, DeviceItem deviceData)
	{
		this.transactionAuthAgent = transactionAuthAgent;
		ClientUserItem userData = (ClientUserItem)transactionAuthAgent.getLocalReference(AuthorizationUtil.getRootUser());
		groupData = GroupItemUtil.findOrCreateDefaultGroup(userData);

		this.deviceData = deviceData;
		
		listModel = new DefaultListModel();
		userList = new ScrollableUserList(listModel);
		userList.setFixedCellHeight(17); // this is a performance optimizer
		userListRenderer = new UserListCellRenderer();
		userListSelectionModel = new AttachedUserSelectionModel(userList);
		
		// mouseClicked casts getSelectionModel back to AttachedUserSelectionModel, so this selection model must not be
		// replaced by another type.
		userList.setSelectionModel(userListSelectionModel);
		userList.setCellRenderer(userListRenderer);
		userList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		userList.setOpaque(false);
		userList.addMouseListener(this);

		// The model is filled before the list is placed in the scroll pane, so pack below sizes
		// the window with the real rows present.
		setListContents();
		
		ToolTipManager.sharedInstance().registerComponent(userList);

		//create user list scroll pane
		userListScrollPane = new JScrollPane(
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		userListScrollPane.getViewport().add(userList, null);
		userListScrollPane.getViewport().setBackground(Color.white);
		userListScrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
		userListScrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));
		userListScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		mainPanelLayout = new GridBagLayout();

		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		setContentPane(mainPanel);
		
		String labelListHeaderString = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_LIST_HEADER).toString();
		labelListHeader = new SVStyleLabel(new SVNonConstantString(labelListHeaderString), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT);
		buttonInvite = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_INVITE_BUTTON, SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_MENU_INVITE_SMALL);
		buttonFind = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_FIND_BUTTON, SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_FIND_USER_SMALL);
		buttonRemove = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_REMOVE_BUTTON, SVStyle.FONT_BUTTON_STANDARD);
		buttonCancel = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_CANCEL, SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
		buttonOK = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_OK, SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		howToMultiSelectLabel = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_HOWTO_MULTISELECT, SVStyle.FONT_BUTTON_SMALL);

		// Enter triggers Invite rather than OK, so pressing it opens the invite dialog instead of
		// confirming.
		getRootPane().setDefaultButton(buttonInvite);  // set the default button

		JPanel blurbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		blurbPanel.setOpaque(false);

		// The DEVICE_TYPE token in the blurb text is replaced with the device's type name.
		String deviceInfoString = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DIALOG_BLURB,
			"DEVICE_TYPE",
			DeviceItemUtil.getDeviceTypeName(deviceData)
		);
		SVStyleLabel blurb = new SVStyleLabel(new SVNonConstantString(deviceInfoString), SVStyle.FONT_BLURB_STANDARD);
		blurb.setOpaque(false);
		blurb.setCursor(null);
		blurb.setAntiAliasing(true);
		blurbPanel.add(blurb);

		SVStyleLabel labelDeviceInfo = new SVStyleLabel(
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getLargeDeviceIconID(deviceData),
			new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.encloseInHTMLTags(deviceData.getName())), 
			SVStyle.FONT_DIALOG_STANDARD, 
			SwingConstants.LEFT
		);
		// A fixed preferred size keeps the html text from dictating how wide this component would be.
		labelDeviceInfo.setPreferredSize(new Dimension(100, 50)); 
		labelDeviceInfo.setToolTipText(deviceData.getName());
		labelDeviceInfo.setHorizontalAlignment(SwingConstants.LEFT);
		labelDeviceInfo.setAntiAliasing(true);


		GridBagLayout centerPanelLayout = new GridBagLayout();
		SVRoundedGradientImagePanel centerPanel = new SVRoundedGradientImagePanel(centerPanelLayout, 20);
		centerPanel.setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_SHARE_WITH_WATERMARK, 4);
		centerPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
		centerPanel.setBorder(Color.gray, 1);
		centerPanel.setPreferredSize(new Dimension(350, 200));
		centerPanel.add(labelDeviceInfo);
		centerPanel.add(labelListHeader);
		centerPanel.add(userListScrollPane);
		centerPanel.add(howToMultiSelectLabel);
		centerPanel.add(buttonInvite);
		centerPanel.add(buttonFind);
		// Column 0 stacks the device label, the header, the list and the hint. Only the list
		// carries vertical weight, so all extra height goes to it, and the hint spans both
		// columns.
		centerPanelLayout.setConstraints(labelDeviceInfo,
				new SVGridBagConstraints(0,0,1,1,100,0,new Insets(0,10,0,0),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));       		
		centerPanelLayout.setConstraints(labelListHeader,
				new SVGridBagConstraints(0,1,1,1,100,0,new Insets(0,10,0,0),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));       		
		centerPanelLayout.setConstraints(userListScrollPane,
				new SVGridBagConstraints(0,2,1,1,100,100,new Insets(0,10,0,20),GridBagConstraints.WEST,GridBagConstraints.BOTH));       		
		centerPanelLayout.setConstraints(howToMultiSelectLabel,
				new SVGridBagConstraints(0,3,2,1,100,0,new Insets(0,10,10,0),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));       		
			
		// Invite and Find share the same cell to the right of the list. Find's top inset equals
		// Invite's preferred height, so Find sits directly beneath Invite.
		centerPanelLayout.setConstraints(buttonInvite,
				new SVGridBagConstraints(1,2,1,1,0,0,new Insets(-1,0,0,10),GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL));
				
		centerPanelLayout.setConstraints(buttonFind,
				new SVGridBagConstraints(1,2,1,1,0,0,new Insets((int)buttonInvite.getPreferredSize().getHeight(),0,0,10),GridBagConstraints.NORTHEAST,GridBagConstraints.HORIZONTAL));
			
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		JPanel buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);
		buttonPanel.add(buttonOK);
		buttonPanel.add(buttonCancel);				

		mainPanel.add(blurbPanel);
		mainPanel.add(centerPanel);
		mainPanel.add(buttonPanel);

		// There are three rows: the blurb, the center panel that takes all extra space, and the
		// right-aligned OK and Cancel row.
		mainPanelLayout.setConstraints(blurbPanel,
				new SVGridBagConstraints(0,0,1,1,100,0,new Insets(10,10,10,10),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));       		
		mainPanelLayout.setConstraints(centerPanel,
				new SVGridBagConstraints(0,1,1,1,100,100,new Insets(0,10,10,10),GridBagConstraints.WEST,GridBagConstraints.BOTH));       		
		mainPanelLayout.setConstraints(buttonPanel,
				new SVGridBagConstraints(0,2,1,1,100,0,new Insets(0,10,10,10),GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));       		

		addWindowListener(this);
		
		setupHelpAction();
		setupCancelAction();
		
		//register listeners
		buttonInvite.addActionListener(this);
		buttonFind.addActionListener(this);
		buttonRemove.addActionListener(this);
		buttonCancel.addActionListener(this);
		buttonOK.addActionListener(this);
		userList.addListSelectionListener(this);
		
		// OK stays disabled until valueChanged sees a selection. Remove is enabled and disabled
		// the same way but is kept hidden.
		buttonOK.setEnabled(false);
		buttonRemove.setEnabled(false);
		buttonRemove.setVisible(false);

		pack();
		ComponentStyles.centerFrame(this);
	}
	
	/**
	 * The key is bound in the root pane's WHEN_IN_FOCUSED_WINDOW map, so F1 opens help whichever
	 * child has focus.
	 */
	public void setupHelpAction()
	{
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
		AbstractAction abstractAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
			}
		};
		getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
	}

	/**
	 * Escape only disposes and leaves isCancelled as it is, which is true unless OK already ran,
	 * so callers see a cancel.
	 */
	public void setupCancelAction()
	{
		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);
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
	 * Keeps disabled rows, the users already holding a grant on the device, from staying selected.
	 * A single left click on one removes it from the selection again and shows a notice. A double
	 * click confirms the dialog only when the clicked row is enabled.
	 */
	public void mouseClicked(MouseEvent e)
	{
		// this code is to allow deselect of disabled guys that you are already sharing with
		if (e.getSource()==userList)
		{
			if (e.getClickCount()==1)
			{
				if (e.getButton()==MouseEvent.BUTTON1)
				{
					// The clicked row comes from the attached selection model rather than from the
					// event's point, which is why initialize fixes the selection model's type.
					int indexOfLastItemClickedOn = ((AttachedUserSelectionModel)userList.getSelectionModel()).getLastItemUserClickedOn();
					Object selectedItem = userList.getModel().getElementAt(indexOfLastItemClickedOn);
					UserListEntry cast = (UserListEntry)selectedItem;
					if (!cast.enabled)
					{
						// forget it. This is already shared. Don't allow this selection
						userList.removeSelectionInterval(indexOfLastItemClickedOn, indexOfLastItemClickedOn);
						SVNonConstantString string = new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_YOU_ARE_ALREADY_SHARING,
							"DEVICE_NAME",
							deviceData.getName(),
							"USERNAME",
							cast.name
            ));
						// The notice text has its DEVICE_NAME and USERNAME tokens filled with the
						// device name and the entry's display name.
						new SVDontBugMeDialog(
							this, 
							1, 1,
							string,
              new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_ALREADY_SHARING).toString()), 
              null
            );
					}
				}
			}
			else if (e.getClickCount()==2)
			{
				// getSelectedIndex gives the lowest selected row, so OK fires only when the row
				// last clicked is that same entry; a double click elsewhere in a multi-row
				// selection does nothing.
				int clickedIndex = userList.getSelectedIndex();
				if (clickedIndex>-1 && clickedIndex<userList.getModel().getSize())
				{
					Object selectedItem = userList.getModel().getElementAt(clickedIndex);
					if (userList.getSelectedIndex()>=0 && selectedItem!=null)
					{
						if (selectedItem instanceof UserListEntry)
						{
							UserListEntry cast = (UserListEntry)selectedItem;
							int indexOfLastItemClickedOn = ((AttachedUserSelectionModel)userList.getSelectionModel()).getLastItemUserClickedOn();
							// This compares by reference, because the model holds the very entry
							// objects built in setListContents.
							if (userList.getModel().getElementAt(indexOfLastItemClickedOn)==cast)
							{
								if (cast.enabled)
								{
									this.processOK();
								}
								else
								{
									// forget it. This is already shared. Don't allow this selection
									userList.removeSelectionInterval(indexOfLastItemClickedOn, indexOfLastItemClickedOn);
									SVNonConstantString string = new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
										lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_YOU_ARE_ALREADY_SHARING,
										"DEVICE_NAME",
										deviceData.getName(),
										"USERNAME",
										cast.name
                  ));
									new SVDontBugMeDialog(
										this, 
										1, 1,
										string,
                    new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_ALREADY_SHARING).toString()), 
                    null
                  );
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts the members, then adds each as an entry with its full name, disabled when findGrant
	 * finds an existing grant on the device. The model is cleared first so that repeated calls
	 * after Find, Invite or Remove don't duplicate rows. Callers that need a selection afterwards
	 * set it again, as Find and Invite do.
	 */
	private void setListContents()
	{
		groupMembers = groupData.getGroupMembers();
		Comparator comparator = new lorlelin.webTop.client.databaseObject.a.UserItemComparator(1,true);
		Collections.sort(groupMembers,comparator);

		listModel.removeAllElements();
		for(int index=0;index<groupMembers.size();index++)
		{
			UserItem userData = (UserItem)(groupMembers.get(index));
			GrantItem existingGrantData = GrantItemUtil.findGrant(userData, deviceData);
			if (existingGrantData!=null)
			{
				// this is an already shared one
				UserListEntry userListItem = new UserListEntry(UserItemUtil.getFullName(userData), false);
				listModel.addElement(userListItem);
			}
			else
			{
				UserListEntry userListItem = new UserListEntry(UserItemUtil.getFullName(userData), true);
				listModel.addElement(userListItem);
			}
		}
	}

	
	/**
	 * Maps each selected row to the group member at the same index, which relies on listModel and
	 * groupMembers sharing order. The vector is empty when nothing is selected.
	 */
	public Vector getSelectedUserItem()
	{
		Vector selectedUserItem = new Vector(0,1);
		int[] selectedIndices = userList.getSelectedIndices();
		for(int i=0; i<selectedIndices.length; i++)
		{
			selectedUserItem.addElement(groupMembers.get(selectedIndices[i]));
		}
		return selectedUserItem;
	}


	/**
	 * Any selection enables OK and Remove, while an empty selection, where getSelectedIndex is -1,
	 * disables both.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		int selectedIndex = userList.getSelectedIndex();
		if(selectedIndex>=0)
		{
			buttonRemove.setEnabled(true);
			buttonOK.setEnabled(true);
		}
		else
		{
			buttonRemove.setEnabled(false);
			buttonOK.setEnabled(false);
		}
	}
	
	public boolean getIsCancelled()
	{
		return isCancelled;
	}

	public void windowClosing(WindowEvent e)
	{
		processCancel();
	}

	/**
	 * Each source is tested on its own, and a source matches at most one button.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

		if(source == buttonCancel)
		{
			processCancel();
		}
		if(source == buttonOK)
		{
			processOK();
		}
		if(source == buttonInvite)
		{
			processInvite();
		}
		if(source == buttonFind)
		{
			processFind();
		}
		// Remove takes every selected member out of the group inside the transaction, then
		// rebuilds the list so that rows and groupMembers stay aligned.
		if(source == buttonRemove)
		{
			Vector selectedUserItem = getSelectedUserItem();
			for(int i=0; i<selectedUserItem.size(); i++)
			{
				UserItem userData = (UserItem)(selectedUserItem.elementAt(i));
				groupData.transactionRemoveGroupMember(userData);
				System.out.println("TODO: remove: " + UserItemUtil.getFullName(userData));
			}
			
			setListContents();
		}
	}
	
	/**
	 * Finds a member by reference, not by equals, so an equal but distinct object gives -1. It is
	 * used after a rebuild to find where sorting placed a user.
	 */
	private int getListIndex(UserItem userData)
	{
		for(int i=0; i<groupMembers.size(); i++)
		{
			if(userData == groupMembers.get(i))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The root user, matched with equals, cannot be added and gets an error message instead.
	 * Otherwise the found user joins the group, the list is rebuilt, and the new row is selected
	 * and scrolled into view, replacing any earlier selection.
	 */
	private void processFind()
	{
		FindUserDialog findUserDialog = FindUserDialog.createFindUserDialog(this, transactionAuthAgent);
		findUserDialog.show();
		if(!findUserDialog.getIsCancelled())
		{
			UserItem foundUserItem = findUserDialog.getFoundUserItem();

			if (foundUserItem.equals(AuthorizationUtil.getRootUser())) {
				SVOptionPane.showMessageDialog(
					this, 
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_CANT_SHARE_WITH_SELF,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SELECT_USER_DLG_CANT_ADD_USER,
					0
				);
			} else {
				groupData.transactionAddGroupMember(foundUserItem);
				setListContents();
				
				int index = getListIndex(foundUserItem);
				userList.setSelectedIndex(index);
				userList.ensureIndexIsVisible(index);
			}
		}
	}
	
	/**
	 * The selection is captured as user objects before the rebuild because sorting can move rows;
	 * afterwards the invitees, registered users and previous picks are mapped back to rows without
	 * duplicates. For example, with the old pick at row 0 and an invitee that sorts to row 0, the
	 * old user moves to row 1; the rows collected are 0 then 1, and row 0 is scrolled to.
	 */
	private void processInvite()
	{
		Vector oldSelectedUserItem = getSelectedUserItem();
		
		InviteUserDialog inviteUserDialog = InviteUserDialog.createFindUserDialog(this, transactionAuthAgent, deviceData);
		inviteUserDialog.show();
		if(!inviteUserDialog.getIsCancelled())
		{
			Vector inviteesUserItems = inviteUserDialog.userListAnalyzer.invitationUserItems;
			// Both the users still to be invited and the already registered ones become group
			// members.
			groupData.transactionAddGroupMembers(inviteesUserItems);
			Vector registeredUserItems = inviteUserDialog.userListAnalyzer.registeredUserItems;
			groupData.transactionAddGroupMembers(registeredUserItems);
			
			setListContents();

			lorlelin.util.b.IntVector indexVector = new lorlelin.util.b.IntVector();
			for(int i=0; i<inviteesUserItems.size(); i++)
			{
				UserItem userData = (UserItem)(inviteesUserItems.elementAt(i));
				int index = getListIndex(userData);
				// A row is skipped when the user is not in the group (index -1) or when it was
				// already collected.
				if((index >= 0) && (indexVector.indexOf(index) == -1))
				{
					indexVector.add(index);
				}
			}
			for(int i=0; i<registeredUserItems.size(); i++)
			{
				UserItem userData = (UserItem)(registeredUserItems.elementAt(i));
				int index = getListIndex(userData);
				if((index >= 0) && (indexVector.indexOf(index) == -1))
				{
					indexVector.add(index);
				}
			}

			// keep the previous selections selected after inviting
			for(int i=0; i<oldSelectedUserItem.size(); i++)
			{
				UserItem userData = (UserItem)(oldSelectedUserItem.elementAt(i));
				int index = getListIndex(userData);
				if((index >= 0) && (indexVector.indexOf(index) == -1))
				{
					indexVector.add(index);
				}
			}
			
			int[] indices = indexVector.getArray();
			// getArray gives null when no row was collected, and the selection then stays cleared.
			if (indices != null)
			{
				userList.setSelectedIndices(indices);
				// This is the first row collected, which is an invitee's row whenever any invitee
				// was found.
				userList.ensureIndexIsVisible(indices[0]);
			}
		}
	}
	
	private void processCancel()
	{
		isCancelled = true;
		dispose();
	}

	/**
	 * isCancelled is cleared before dispose, so doDialog sees the confirm when it reads the flag
	 * after show returns.
	 */
	private void processOK()
	{
		isCancelled = false;
		addChangesToTransaction();
		dispose();
	}
	
	private void addChangesToTransaction()
	{
	}
	
	/**
	 * These empty bodies satisfy the MouseListener and WindowListener interfaces; only
	 * mouseClicked and windowClosing do work.
	 */
	public void mousePressed(MouseEvent e)                    {}
	public void mouseReleased(MouseEvent e)                   {}
	public void mouseEntered(MouseEvent e)                    {}
	public void mouseExited(MouseEvent e)                     {}
	public void windowClosed(WindowEvent e)                   {}
	public void windowOpened(WindowEvent e)                   {}
	public void windowIconified(WindowEvent e)                {}
	public void windowDeiconified(WindowEvent e)              {}
	public void windowActivated(WindowEvent e)                {}
	public void windowDeactivated(WindowEvent e)              {}

}
