package lorlelin.webTop.client.apps.applet;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * This user interface element displays a list of the user's devices (desktops, cameras,
 * folders and drives), allowing one to be opened.
 * All device-related data in this user interface element is geared towards DeviceItem.
 * A separate Vector holds the display name of each device. These are linked by an index.
 */
public class DevicePanel extends JPanel implements AppletPanel
{
	private DeviceOpener pririTiaApplet;

	private JLabel statusLabel;
	private JButton buttonOpen;
	/**
	 * deviceDatas and deviceNames are parallel: entry i of deviceNames, shown as row i of the
	 * list, is the display name of the DeviceItem at index i of deviceDatas. openDevice relies on
	 * this.
	 */
	private Vector deviceDatas = new Vector(10); // entries will be a DeviceItem object
	private Vector deviceNames = new Vector(10); // entries will be a String object
	private JList deviceJList = new JList();

	
	/**
	 * Gets the contents of this UI element.
	 */
	public JPanel getJPanel()
	{
		return this;	
	}

	/**
	 * Initializes this panel.
	 */
	public void initialize( DeviceOpener pririTiaApplet )
	{
		this.pririTiaApplet = pririTiaApplet;
		
		statusLabel = new SVStyleLabel( UIStrings.STRING_EMPTY, SVStyle.FONT_BUTTON_STANDARD );		
		buttonOpen = new SVStyleButton( UIStrings.STRING_OPEN_ELLIPSIS, SVStyle.FONT_BUTTON_STANDARD );
		// This must run after statusLabel and buttonOpen exist, because it sets their text and
		// enabled state. The panel starts offline, so Open stays disabled until a connection is
		// reported.
		onConnectionStatusChanged( false );  // this will set the status text and enabledness of components

		JScrollPane scrollPane = new JScrollPane( deviceJList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

		GridBagConstraints gbc = lorlelin.ui.support.GridBagUtil.getDefaultConstraints();
		setLayout( new GridBagLayout() );
		lorlelin.ui.support.GridBagUtil.addComponent( statusLabel, this, gbc, 0, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE );
		lorlelin.ui.support.GridBagUtil.addComponent( scrollPane, this, gbc, 0, 1, 1, 1 );
		lorlelin.ui.support.GridBagUtil.addComponent( buttonOpen, this, gbc, 0, 2, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE );
		lorlelin.ui.support.GridBagUtil.setColumnWeight( this, 0, 1.0 );
		lorlelin.ui.support.GridBagUtil.setRowWeight( this, 1, 1.0 );

		setBorder( BorderFactory.createLineBorder( Color.orange, 2 ) );


		buttonOpen.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent evt )
				{
					int selectedIndex = deviceJList.getSelectedIndex();
					openDevice( selectedIndex );
				}
			}
		);
		
		deviceJList.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked( MouseEvent e )
				{
					if ( e.getClickCount() == 2 )
					{
						// openDevice ignores a negative index, so a double-click on an empty list
						// does nothing.
						int selectedIndex = deviceJList.locationToIndex( e.getPoint() );  // note -1 is returned when the list is empty
						openDevice( selectedIndex );
					}
				}
			}
		);
	}


	/**
	 * Update status text and enabledness of components when connection status changes.
	 */ 
	public void onConnectionStatusChanged( boolean isConnected )
	{
		if ( isConnected )
			statusLabel.setText( SVStyle.internationalizeText( UIStrings.getString(UIStrings.STRING_APPLET_PANEL_DEMO_ONLINE).toString(), true, false, SVStyle.FONT_BUTTON_STANDARD ) );
		else
			statusLabel.setText( SVStyle.internationalizeText( UIStrings.getString(UIStrings.STRING_APPLET_PANEL_DEMO_OFFLINE).toString(), true, false, SVStyle.FONT_BUTTON_STANDARD ) );
			
		buttonOpen.setEnabled( isConnected );
	}


	public void updateDisplayedData()
	{
		// Both vectors are cleared together so their indexes stay aligned.
		deviceNames.removeAllElements();  // populate this list
		deviceDatas.removeAllElements();
		
		ClientUserItem rootUser = AuthorizationUtil.getRootUser();
		
		List grants = rootUser.getGrants();

		// only openable device types are listed: desktop (10), folder (11), camera (12), drive (14)
		for ( int i = 0; i < grants.size(); i++ )
		{
			GrantItem grantItem = (GrantItem)grants.get(i);
			DeviceItem deviceItem = grantItem.getDeviceItem();

			int deviceType = deviceItem.getType();
			boolean isDesktop = deviceType == 10;
			boolean isCamera = deviceType == 12;
			boolean isFolder = deviceType == 11;
			boolean isDrive = deviceType == 14;

			boolean isAllowedDeviceType = isDesktop || isCamera || isDrive || isFolder;
			
			if ( isAllowedDeviceType )
			{
				deviceDatas.addElement( deviceItem );
			}
		}
		
		// Names are built in deviceDatas order, so list row i still maps to deviceDatas element i.
		for ( int i = 0; i < deviceDatas.size(); i++ )
		{
			DeviceItem deviceData = (DeviceItem)deviceDatas.elementAt( i );
	
			boolean isOffline = false;
				
			// For example, node "Office" and device "Photos" give "Office - Photos".
			String displayName = deviceData.getNode().getNodeName() + " - ";
			displayName += deviceData.getName();

			if ( isOffline )		
				displayName += " (offline)";
			
			deviceNames.add( displayName );
		}
	
		deviceJList.setListData( deviceNames );
	}
	
	
	private void openDevice( int listIndex )
	{
		// A negative index comes from no selection or from an empty list.
		if ( listIndex < 0 )
			return;
		// The list row is used directly as the deviceDatas index, which needs the two vectors to
		// be in step.
		DeviceItem deviceItem = (DeviceItem)deviceDatas.elementAt( listIndex );
		if ( deviceItem == null )
			return;
		
		try
		{
			// A refusal or an exception during approval both end without opening the device.
			if ( getSharingApproval( deviceItem  ) == false )
				return;
		} catch ( Exception e )
		{
			return;  // don't launch viewer
		}
		
		pririTiaApplet.openDevice( (ClientDeviceItem)deviceItem, true );
	}

	private boolean getSharingApproval( DeviceItem deviceData ) throws Exception
	{
		return true;
	}	
		
}
