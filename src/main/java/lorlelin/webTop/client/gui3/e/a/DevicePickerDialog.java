/*
 * Lists the root user's admin devices of one type, lets the user choose one, and shares it through
 * SelectUserDialog. The constructor builds the panels, fills the list and shows the dialog.
 * Picking with Select or a left double-click opens SelectUserDialog with a cloned authorization
 * agent; when that dialog reports success, the clone's transaction is committed and the shared
 * device and its recipients are stored. The outcome is left in grantStatus and the two result
 * fields, which the caller reads through the getters once the dialog is disposed.
 */
package lorlelin.webTop.client.gui3.e.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHorizontallyRestrictedJPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class DevicePickerDialog extends SVRigidMinimumJDialog implements ActionListener,MouseListener,ListSelectionListener
{	
	public static final int TYPE_UNDEFINED			= 0;	
	/**
	 * These values match the literal cases 14, 12 and 10 used in the switches below to choose the
	 * title, the blurb text and the Select button icon.
	 */
	public static final int TYPE_DRIVE				= 14;
	public static final int TYPE_VIDEO				= 12;
	public static final int TYPE_DESKTOP			= 10;
	
	/**
	 * The status stays INCOMPLETE when the dialog is closed with Cancel; Select and double-click
	 * always end in SUCCESS or FAILURE.
	 */
	public static final int SHARE_STATUS_INCOMPLETE = 0;
	public static final int SHARE_STATUS_SUCCESS 	= 1;
	public static final int SHARE_STATUS_FAILURE 	= -1;
	
	private JList list;
	private int deviceType;
	
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private SVHTMLTextPane panelBlurb;
	private JScrollPane scrollPane;
	private JPanel buttonPanel;
	private FlowLayout buttonPanelLayout;
	private SVStyleButton selectButton;
	private SVStyleButton cancelButton;

	/**
	 * A clone of the user authorization agent, so the transaction that SelectUserDialog fills is
	 * committed on this copy in shareSelectedDevice.
	 */
	private AuthorizationAgent transactionAuthAgent;
	
	//for passing info back to the calling class
	private int grantStatus = SHARE_STATUS_INCOMPLETE;	
	private DeviceItem deviceBeingGranted = null;
	/**
	 * Set together with deviceBeingGranted only after a successful commit, and cleared again on
	 * any failure.
	 */
	private Vector UsersThatSuccessfullyReceivedAGrant = null;
	
	/////////////////////////////////////////////////////////////////////////////////////////
	public DevicePickerDialog(Frame parentIn, int deviceTypeIn)
	{ 
		super(parentIn, UIStrings.getString(UIStrings.STRING_EMPTY).toString(), true, new Dimension(300, 200), UserPreferences.NAME_DEVICE_PICKER_DIALOG);
		
		deviceType = deviceTypeIn;	
		// A device type other than the three constants leaves the title that was passed to the
		// superclass constructor.
		setTitleBasedOnDeviceType();

		try
		{
			transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
		}
		catch (PririTiaAuthorizationException e)
		{
			e.printStackTrace();
		}
		
		// Must run before the list is filled, because setupScrollPane creates the list and
		// setupButtonPanel creates the Select button that valueChanged toggles.
		setupMainPanel();					
		getFromDatabaseAllDevicesOfGivenType(deviceType);	
		// Selecting the first row fires valueChanged, which enables the Select button that
		// setupButtonPanel left disabled; with no matching devices the button stays disabled.
		if(list.getModel().getSize() > 0)
			list.setSelectedIndex(0);
		pack();
		setVisible(true);
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private void setTitleBasedOnDeviceType()
	{
		switch (deviceType)
		{
			case 12 :
				setTitle(UIStrings.getString(UIStrings.STRING_DEVICE_PICKER_TITLE_FOR_VIDEO).toString());break;
			
			case 14:
				setTitle(UIStrings.getString(UIStrings.STRING_DEVICE_PICKER_TITLE_FOR_DRIVE).toString());break;
			
			case 10:
				setTitle(UIStrings.getString(UIStrings.STRING_DEVICE_PICKER_TITLE_FOR_DESKTOP).toString());break;
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private void setupMainPanel()	
	{	
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20); 
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1,SVStyle.SV_CHANGED_WINDOW_COLOR,5,SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setContentPane(mainPanel);
				
		setupBlurb();
		setupScrollPane();
		setupButtonPanel();		
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private void setupBlurb()	
	{		
		panelBlurb = new SVHTMLTextPane();
		panelBlurb.setFont(SVStyle.getFont(SVStyle.FONT_BLURB_STANDARD));
		switch (deviceType)
		{
			case 12 : 
				panelBlurb.setText(UIStrings.getString(UIStrings.STRING_VIDEO_PICKER_DIALOG_BLURB).getString());
				break;
			case 14:
				panelBlurb.setText(UIStrings.getString(UIStrings.STRING_DRIVE_PICKER_DIALOG_BLURB).getString());
				break;
			case 10:
				panelBlurb.setText(UIStrings.getString(UIStrings.STRING_DESKTOP_PICKER_DIALOG_BLURB).getString());
				break;				
		}
		panelBlurb.setEditable(false);  
		panelBlurb.setOpaque(false);
		// Passing null lets the text pane use its parent's cursor instead of a text cursor.
		panelBlurb.setCursor(null);				
		mainPanel.add(panelBlurb);
		mainPanelLayout.setConstraints(panelBlurb, new SVGridBagConstraints( 0, 0, 1, 1, 100, 0, new Insets(5,7,5,7), GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private void setupScrollPane()	
	{
		DefaultListModel listModel = new DefaultListModel();
		DeviceListCellRenderer listRenderer = new DeviceListCellRenderer();

		list = new JList(listModel); 
		list.setCellRenderer(listRenderer);
		list.addListSelectionListener(this);
		list.addMouseListener(this);
		// With single selection, getSelectedValue gives at most one device, which is the one
		// shareSelectedDevice shares.
		list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		list.setFixedCellHeight(18);
		list.setDragEnabled(false);

		GridBagLayout scrollPanelLayout = new GridBagLayout();
		SVHorizontallyRestrictedJPanel scrollPanel = new SVHorizontallyRestrictedJPanel(scrollPanelLayout);
		scrollPanel.add(list);		
		scrollPanelLayout.setConstraints(list, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets(2,2,2,2), GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

		// The vertical scroll bar is always shown; the horizontal one appears only when the list
		// is wider than the view.
		scrollPane = new JScrollPane(scrollPanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(SVStyle.getColor(SVStyle.COLOR_SCROLLPANE_BACKGROUND));
		scrollPane.setVerticalScrollBar(new SVScrollBar(javax.swing.JScrollBar.VERTICAL));
		scrollPane.setHorizontalScrollBar(new SVScrollBar(javax.swing.JScrollBar.HORIZONTAL));		
		scrollPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_SCROLLPANE_BACKGROUND));
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		mainPanel.add(scrollPane);
		mainPanelLayout.setConstraints(scrollPane, new SVGridBagConstraints( 0, 1, 1, 1, 100, 100, new Insets(5,7,5,7), GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private void setupButtonPanel()	
	{
		buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT,8,5);
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);
				
		switch (deviceType)
		{
			case 12 : 
				selectButton = new SVStyleButton(UIStrings.STRING_BUTTON_SELECT, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_SELECT_VIDEO_SMALL, this, buttonPanel);			
				break;
			case 14:
				selectButton = new SVStyleButton(UIStrings.STRING_BUTTON_SELECT, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_SELECT_FOLDER_SMALL, this, buttonPanel);
				break;
			case 10:
				selectButton = new SVStyleButton(UIStrings.STRING_BUTTON_SELECT, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_SELECT_COMPUTER_SMALL, this, buttonPanel);
				break;				
		}
		cancelButton = new SVStyleButton(UIStrings.STRING_CANCEL, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL, this, buttonPanel);
		
		// Disabled until valueChanged sees a selection.
		selectButton.setEnabled(false);
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints( 0, 2, 1, 1, 100, 0, new Insets(5,5,5,5), GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL));
	}	
	/////////////////////////////////////////////////////////////////////////////////////////
	private List getFromDatabaseAllDevicesOfGivenType(int deviceType)
	{
		List adminDeviceList = AuthorizationUtil.getAdminDevicesForRootUser(); 
		// Keeps only the devices whose type matches the dialog's type, and adds them to the model
		// in that order.
		adminDeviceList = DeviceItemUtil.getSubsetByDeviceType(adminDeviceList, deviceType);
		
		for(int i=0;i<adminDeviceList.size();i++)
		{
			DeviceItem deviceItem = (DeviceItem)adminDeviceList.get(i);
			((DefaultListModel)list.getModel()).addElement(deviceItem );
		}
		
		return adminDeviceList;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void actionPerformed(ActionEvent e)
	{
		// Success and failure both close the dialog; failure also clears the result fields so the
		// caller sees no device and no users.
		if (e.getSource() == selectButton)
		{
			if (shareSelectedDevice())
			{
				grantStatus = SHARE_STATUS_SUCCESS;
				dispose();				
			}
			else
			{
				grantStatus = SHARE_STATUS_FAILURE;
				deviceBeingGranted = null;
				UsersThatSuccessfullyReceivedAGrant = null;
				dispose();
			}
		}
		else if(e.getSource() == cancelButton)
			dispose();
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	private boolean shareSelectedDevice()
	{
		// Returns false when nothing is selected, when SelectUserDialog returns null or is
		// unsuccessful, or when the commit throws.
		boolean successfulShare = false;
		
		Object selectedValue= list.getSelectedValue();
		if(selectedValue != null)
		{
			DeviceItem selectedDevice = (DeviceItem)selectedValue;
			lorlelin.webTop.client.gui3.sharingDialogs.SharingResult results = lorlelin.webTop.client.gui3.sharingDialogs.a.SelectUserDialog.doDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),selectedDevice, transactionAuthAgent);
			if(results != null && results.isSuccessful == true)
			{
				try
				{
					// The results are stored only after the commit succeeds, so a failed commit
					// leaves deviceBeingGranted and the user list untouched here.
					transactionAuthAgent.commitTransaction(); 
					
					deviceBeingGranted = results.deviceBeingShared;
					UsersThatSuccessfullyReceivedAGrant = results.usersSuccessfullySharedWith;
					successfulShare = true;
				}
				catch (PririTiaAuthorizationException e)
				{
					e.printStackTrace();
					successfulShare = false;
				}
			}
			else
				successfulShare = false;
		}
		return successfulShare;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void mouseClicked(MouseEvent e)
	{
		// A double left-click does the same as the Select button; if nothing is selected,
		// shareSelectedDevice returns false and the dialog closes with SHARE_STATUS_FAILURE.
		if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2))
		{				
			if (shareSelectedDevice())
			{
				grantStatus = SHARE_STATUS_SUCCESS;
				dispose();
			}
			else
			{
				grantStatus = SHARE_STATUS_FAILURE;
				deviceBeingGranted = null;
				UsersThatSuccessfullyReceivedAGrant = null;
				dispose();
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void mouseEntered(MouseEvent e){}		
	/////////////////////////////////////////////////////////////////////////////////////////
	public void mousePressed(MouseEvent e){}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void mouseExited(MouseEvent e){}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void mouseReleased(MouseEvent e){}
	/////////////////////////////////////////////////////////////////////////////////////////
	public void valueChanged(ListSelectionEvent e)
	{
		// Keeps the Select button enabled only while a row is selected.
		Object selectedValue= list.getSelectedValue();
		if(selectedValue == null)
			selectButton.setEnabled(false);
		else
			selectButton.setEnabled(true);
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public int getGrantStatus()
	{
		return grantStatus;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public DeviceItem getGrantDeviceData()
	{
		return deviceBeingGranted;
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public Vector getUsersThatSuccessfullyReceivedAGrant()
	{
		// Null unless a share was committed; the vector comes straight from the SharingResult
		// returned by SelectUserDialog.
		return UsersThatSuccessfullyReceivedAGrant;
	}
}
