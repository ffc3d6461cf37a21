package lorlelin.webTop.client.apps.applet.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lorlelin.webTop.client.apps.applet.AppletPanel;
import lorlelin.webTop.client.apps.applet.DeviceOpener;
import lorlelin.webTop.client.gui3.DeviceStateManager;
import lorlelin.webTop.client.gui3.HomeTabsPanel;
import lorlelin.webTop.client.gui3.DeviceStateListener;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

	/**
	 *  Main user interface panel.
	 */
	public class MainPanel extends JPanel implements AuthorizationChangeNotifyListener, AppletPanel, DeviceStateListener
	{
		private HomeTabsPanel tabsPanel;
		private SVStyleLabel offlineIndicator;
		
		/**
		 * Field initialisers run after super(new GridBagLayout()), so this cast gets the layout
		 * passed to the superclass.
		 */
		private GridBagLayout mainPanelLayout = (GridBagLayout)getLayout();
		DeviceOpener manager;


		public MainPanel()
		{
			super( new GridBagLayout() );
		}

		
		/**
		 * Set up style info and build the user interface.
		 */
		public void startUI()
		{
			// setup static singletons
			// these must happen before user interface objects can be created
			SVStyle.setupStyle();
			// The string table, URLs and image loader are set up before initialize, which builds
			// labels using the string table.
			UIStrings.setupStringTable();
			URLManager.setupURLs();
			ImageUtilities.setupImageLoader();

			// Passing null keeps whatever manager was set earlier.
			initialize( null );
		}


		public void restartUI()
		{
			// remove remaining UI elements from panel
			remove( tabsPanel );
			
			startUI();  // re-initialize UI elements
		}
			

		/**
		 * Initialize this GUI object.
		 */
		public void initialize( DeviceOpener manager )
		{
			if ( manager != null )
				this.manager = manager;
			
			offlineIndicator = new SVStyleLabel( UIStrings.STRING_TX_HOME_FRAME_OFFLINE, SVStyle.FONT_BUTTON_STANDARD, JLabel.RIGHT );
			add( offlineIndicator );
			// Row 0 holds the offline label, right-aligned and stretched across the width. Row 1
			// holds the tabs, which take the extra space.
			mainPanelLayout.setConstraints( offlineIndicator, new GridBagConstraints( 0, 0, 1, 1, 100.0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0,0,0,0 ), 0, 0 ) );

			// The listener is registered before the detection thread starts, so early state
			// changes reach this panel.
			DeviceStateManager.getSingleton().addDeviceStateListener( this );
			DeviceStateManager.getSingleton().startDeviceStateDetectionThread();

			
			tabsPanel = new HomeTabsPanel( 800, 600 );

			add( tabsPanel );
			mainPanelLayout.setConstraints( tabsPanel, new GridBagConstraints( 0, 1, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0,0,0,0 ), 0, 0 ) );

			// if user does not have any nodes, switch to tab 2
			int rootUsersNodeCount = AuthorizationUtil.getRootUser().getNodes().size();
			// A user with no nodes starts on tab 2.
			if ( rootUsersNodeCount == 0 )
				tabsPanel.setSelectedTab( 2 );
			
			Frame mainFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();
			setBackground( mainFrame.getBackground() );
			
			CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener( this );
		}
			
		
		/**
		 * Update visibility of components when connection status changes.
		 */ 
		public void onConnectionStatusChanged( boolean isConnected )
		{
			offlineIndicator.setVisible( !isConnected );
			// While offline, the tabs are covered by a translucent panel.
			tabsPanel.showTranslucentCoverPanel( !isConnected );

			// invalidate the frame, which does all lower-level components including this one
			Frame mainFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();

			if ( mainFrame != null )
			{
				// Showing or hiding the offline label changes the layout, so the whole frame is
				// laid out again and then repainted.
				mainFrame.invalidate();
				mainFrame.validate();
				mainFrame.repaint();
			}
		}


		/**
		 * Ensure this component and the frame above it is repainted.
		 */
		public void repaint( Rectangle r )
		{
			super.repaint( r );
			// Any partial repaint also repaints the whole top-level frame.
			lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame().repaint();
		}


		/**
		 * Refreshes the contents of all tabs.
		 */
		public void updateDisplayedData()
		{
			// Listeners may fire before initialize has created tabsPanel.
			if ( tabsPanel != null )
			{
				tabsPanel.updateAllTabs();
			}
		}
		
		
		public JPanel getJPanel()
		{
			return this;		
		}
		

		public void notifyAuthorizationChanged()
		{
			if ( tabsPanel != null )
			{
				tabsPanel.updateAllTabs();
			}
			
		}


		/**
		 * Called when the state of a device changes.
		 */
		public void onDeviceStateChange()
		{
			if ( tabsPanel != null )
			{
				tabsPanel.updateAllTabs();
			}
		}


	}  // end class
