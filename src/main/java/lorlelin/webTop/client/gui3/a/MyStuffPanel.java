/*
 * Shows the devices on nodes owned by the root user as a sortable one-selection Swing table, with
 * an Open button, a right-click menu (open, share, properties, upgrade) and an HTML notice that
 * replaces the table when the list is empty. The rows live in the listItems vector, which
 * populateListItemsFromDatabase refills and sort reorders in place, and the code reads it by table
 * row index. Every authorization or presence callback rebuilds the whole list through updateTab,
 * while updateDevice refreshes matching rows. The selected rows are cached in selectedRows from
 * selection events. Whether the open and share controls are enabled comes from two things
 * together: the online flag and the per-control shouldBeEnabled flags.
 */
package lorlelin.webTop.client.gui3.a;
import lorlelin.webTop.client.gui3.g.DeviceListRow;
import lorlelin.webTop.client.gui3.g.RowComparator;
import lorlelin.webTop.client.gui3.g.RowSelectionModel;
import lorlelin.webTop.client.gui3.g.SortHeaderRenderer;
import lorlelin.webTop.client.gui3.g.UserEntry;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.html.HTMLEditorKit;

import lorlelin.util.PropertyFile;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.HomeTabsPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils;
import lorlelin.webTop.client.gui3.sharingDialogs.DevicePropertiesDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * The panel is its own listener for authorization changes, presence, buttons, menu items, keys,
 * mouse, hyperlinks and selection. It also gives the shared header renderer its sort state through
 * the SortedPanel interface.
 */
public class MyStuffPanel extends SVRoundedGradientImagePanel
                          implements AuthorizationChangeNotifyListener,
                                     PresenceListener,
                                     ActionListener,
                                     KeyListener,
                                     MouseListener,
                                     HyperlinkListener,
                                     ListSelectionListener,
                                     SortHeaderRenderer.SortedPanel
   {
   public Object myStuffSynchObject = new Object();
   
   private GridBagLayout mainPanelLayout;           
   
   private SVStyleLabel panelBlurb;
   
   private JScrollPane scrollPane;  
   private GridBagLayout emptyInfoPanelLayout;
   private JPanel emptyInfoPanel;
   
   private JPanel buttonPanel;
   private SVStyleButton openDeviceButton;
   
   /**
    * Holds one DeviceListRow per table row. The JTable is built over this vector, and the code
    * indexes it with table row numbers (listItems.elementAt(selectedRows[i])). So it relies on the
    * model reading rows from this vector in its current order.
    */
   private Vector listItems;
   /**
    * Three header values. The first two are image icon ids turned into strings rather than text,
    * and the third is the localized device-name title.
    */
   private Vector columnNames = new Vector( 10 , 10 );
  
   /**
    * Width in pixels of column 0, used as its preferred, minimum and maximum width, so the column
    * is effectively a 1-pixel sliver.
    */
   public static final int COLUMN_FIXED_WIDTH_PRIORITY = 1;
   /**
    * Fixed width in pixels of column 1, set as preferred, minimum and maximum width in
    * setTableRenderers.
    */
   public static final int COLUMN_FIXED_WIDTH_TYPE     = 20;
   /**
    * Lower bound for the preferred width of the name column. Because of AUTO_RESIZE_LAST_COLUMN,
    * this column also takes any extra width.
    */
   public static final int COLUMN_MIN_WIDTH_NAME = 150;
   public static final int COLUMN_MIN_WIDTH_COMPUTER_ON = 150;   
   
   private JTable table;
   
   /**
    * The sort column index and direction, where direction is 1 or -1. mouseClicked changes them,
    * and populateListItemsFromDatabase reuses them after each reload. The header renderer reads
    * them through getSortColumn and getSortDirection.
    */
   private int currentColumnBeingSorted , currentSortDirection;  
  
   /**
    * Cached table selection. setOpenButtonForSelectedItem replaces it on each selection event and
    * row refresh. Every open, share and properties action reads this cache rather than asking the
    * table.
    */
   private int[] selectedRows;
   
      // Right-click menu items...
   private JPopupMenu rightClickMenu;
   
   private SVStyleMenuItem openDeviceMenuItem;     
   private SVStyleMenuItem shareWithMenuItem;      
   private SVStyleMenuItem showPropertiesMenuItem; 
   private SVStyleMenuItem upgradeMenuItem;
   
   /**
    * Custom selection model. mouseClicked casts to it to ask which row the user last clicked, so a
    * double-click is acted on only for that row.
    */
   private RowSelectionModel myStuffListSelectionModel;
   
   private SVRoundedGradientImagePanel tableBackgroundPanel;
   private GridBagLayout tableBackgroundPanelLayout;
   
   /**
    * Starts true in init. setOnline compares against it, so repeated calls with the same value do
    * nothing.
    */
   private boolean online;
   
   /**
    * Indexes into shouldBeEnabled. Each one names a control whose enabled state depends both on
    * the selection and on being online.
    */
   private static final int SBE_OPEN_DEVICE_BUTTON = 0;
   private static final int SBE_SHARE_WITH_MENU_ITEM = 1;
   private static final int SBE_OPEN_DEVICE_MENU_ITEM = 2;

   
   /**
    * Whether each item (indexed by the SBE_ constants) should be enabled
    * while the tab is online.
    */
   private boolean shouldBeEnabled[] = { true, true, true };
   
   
   /**
    * Owning tab container. After a completed share, the code switches it to tab 3 and asks its
    * sharing tab to select the new entry.
    */
   private HomeTabsPanel tabsPanelParent;
   
   private lorlelin.webTop.client.gui35.a.InfoAreaPanel tabInformationArea;

         /**
          * Refreshes the rows of one device on the event thread. Creating the object is enough,
          * because the constructor posts itself with invokeLater and updateDevice keeps no
          * reference.
          */
         class DeviceRowRefresher implements Runnable
            {
            DeviceItem deviceData;
            
            public DeviceRowRefresher( DeviceItem deviceDataIn )
               {
               deviceData = deviceDataIn;               
               SwingUtilities.invokeLater( this );
               }
            
            public void run()
               {
               // The model is the DefaultTableModel that JTable creates from the two vectors. Each
               // column-0 value is a UserEntry whose rowIBelongTo points back at its
               // DeviceListRow.
               DefaultTableModel tableModel = (DefaultTableModel) table.getModel();         
               
               int rowCount = table.getRowCount();         
               
               for (int i = 0; i < rowCount; i++)
                  {
                  UserEntry cell = (UserEntry)tableModel.getValueAt(i,0); 
                  
                  // Rows match by equals on the DeviceItem. A changed device can therefore refresh
                  // every row whose item compares equal, not just a single row.
                  DeviceItem rowDeviceData = cell.rowIBelongTo.getAssociatedDeviceItem();                  
                  
                  //  Folder rows (type 11) are refreshed on every update.
                  if( rowDeviceData.equals( deviceData ) || 
                    ( rowDeviceData.getType().intValue() == 11 ) )
                     {
                     cell.rowIBelongTo.refreshStatus();
                     
                     // Only columns 0 and 1 are announced as changed after refreshStatus. The name
                     // column is redrawn only through the table.repaint that follows.
                     tableModel.fireTableCellUpdated( i , 0 );                     
                     
                     tableModel.fireTableCellUpdated( i , 1 );
                     }
                  }
               
               table.repaint();
               
               // A refreshed status can change a row's enabled flag, so the Open button and the
               // cached selectedRows are recomputed afterwards.
               setOpenButtonForSelectedItem();            
               }
            }
         
      /**
       * Builds the contents of the tab and registers it for authorization
       * and presence updates. Run on the event thread from the constructor.
       */
      private void init ()
         {
         // Starting online means the first setOnline(false) sees a change and disables the
         // controls. setOnline(true) right after construction does nothing.
         this.online = true;
         
         setGradient(  1 , SVStyle.SV_CHANGED_WINDOW_COLOR,
                       5 , SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM );
         
         // The constructor passed a GridBagLayout to the superclass, so this cast holds. It must
         // run before the setup methods, which all call mainPanelLayout.setConstraints.
         mainPanelLayout = (GridBagLayout)getLayout();      
      
            // This is just the current default for the type of sort
            // used on this table.
         currentColumnBeingSorted = 1;
         currentSortDirection     = 1;
         
            // Initial selection, set before the table is built.
         selectedRows = new int[] { 0 };         
         
            //  listItems must be initialized before setupScrollPane()
            //  fills it from the database.
         listItems = new Vector( 10 , 10 );
      
        
         // The order of these steps matters. setupScrollPane loads the rows and builds the table.
         // setupButtonPanel creates openDeviceButton, which the Tab action and the selection
         // handler use. setupRightClickMenu creates the menu items that setOnline and
         // actionPerformed use.
         setupScrollPane();
         
         setupButtonPanel();
         
         setupRightClickMenu();
         
         setupTabInformationArea();
         
                 
         // Authorization changes arrive in notifyAuthorizationChanged and presence changes in
         // online and offline, and all three call updateTab. Both registrations stay until close
         // removes them.
         CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener( this );
         
         lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().addListener( this );                     

         
            //  Keep keyboard focus off the panel, the button panel
            //  and the scroll pane.
         buttonPanel.setFocusable( false );
         scrollPane.setFocusable( false );
         scrollPane.getVerticalScrollBar().setFocusable( false );  
         setFocusable( false );
         }

      /**
       * Only stores the parent here. All component building is passed to
       * ThreadUtil.runOnEventThread so that Swing objects are created from the event thread.
       */
      public MyStuffPanel( HomeTabsPanel tabsPanelParentIn )
         {
         super( new GridBagLayout() );
         
         System.out.println( "CREATING MY STUFF TAB" );
      
         tabsPanelParent = tabsPanelParentIn;
         
         Runnable runner = new Runnable()
            {
            public void run()
               {
               init();
               }
            };
         
         // Runs init, which creates the table, button and menu that every other method
         // dereferences.
         ThreadUtil.runOnEventThread( runner );
         }
      
      
      /**
       * Adds the titled information box at grid cell (1,1), spanning two rows to the right of the
       * scroll pane at (0,1).
       */
      private void setupTabInformationArea()
         {
         tabInformationArea = new lorlelin.webTop.client.gui35.a.InfoAreaPanel();
      
         tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_TAB_MY_STUFF_MEDIUM, UIStrings.STRING_TAB_MY_STUFF_TITLE );
         
         tabInformationArea.setText( UIStrings.STRING_TAB_MY_STUFF_INFORMATION );
         
         add( tabInformationArea );
      
         mainPanelLayout.setConstraints( tabInformationArea, new SVGridBagConstraints( 1, 1, 1, 2, 0, 0, new Insets( 16, 17, 16, 17 ), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL ) );
      
         }
      
      /**
       * When passed a value of false, this disables all relevant interface
       * elements that require interaction with other computers. For the
       * "myStuff" tab this includes the "Open Device" and "Share With"
       * menu items, and the "Open Device" button.
       * @param onlineIn whether this tab should behave in an online or offline
       * mode
       */
      public void setOnline ( boolean onlineIn )      
         {
         // Acts only on a real change. Going online re-enables only the controls whose
         // shouldBeEnabled flag is still true. For example, with no row selected the button flag
         // is false, so the button stays disabled. Going offline disables all three controls
         // regardless of their flags.
         if ( onlineIn != online )          
            {
            online = onlineIn;
            
            if ( online )               
               {
               if ( shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] )
                  openDeviceButton.setEnabled( true );
               
               if ( shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] )
                  shareWithMenuItem.setEnabled( true );
               
               if ( shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] )
                  openDeviceMenuItem.setEnabled( true );
               }
            else               
               {
               openDeviceButton.setEnabled( false );
               shareWithMenuItem.setEnabled( false );
               openDeviceMenuItem.setEnabled( false );
               
               // Tells the popup it is no longer part of the menu selection, which hides it if it
               // is showing, so a menu opened while online can't be used offline.
               rightClickMenu.menuSelectionChanged( false );               
               }
            }
         }
      
      /**
       * Undoes both registrations made in init. Without them the agents would keep this panel
       * reachable and keep calling updateTab on it.
       */
      public void close()
         {
         //  Prevent callbacks from trying to update the gui window
         //  after it is closed.
         CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener( this );
         lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().removeListener( this );
         }     
      
      /**
       * Caps only the height. For example, a computed 640x620 becomes 640x500, while a 640x300
       * result is returned unchanged.
       */
      public Dimension getPreferredSize()
         {
         Dimension dimension = super.getPreferredSize();
         
         if ( dimension.height > 500 )
            dimension.height = 500;
         
         return dimension;
         }
      
      /**
       * Synchronized on this panel, so two rebuilds can't interleave their edits of listItems. The
       * list is cleared first, and each error path prints a numbered marker and returns. The table
       * is then left with an empty or partly filled, unsorted list.
       */
      private synchronized void populateListItemsFromDatabase()         
         {
      
         try
            {
            listItems.removeAllElements();      
            }
         catch( Exception e ) 
            {
            System.out.println( "populateListItemsFromDatabase():1" ); 
            System.out.println( "  listItems:" + listItems ); 
                    
            e.printStackTrace();
            
            return;
             
            }
         
         // Authentication is checked only to print a warning when it disagrees with the missing
         // root user. A null root user leads to the plain return below either way.
         boolean authent = false;
      
         try
            {
            authent = AuthenticationInfo.getIsAuthenticated();
            }
         catch( Exception e ) 
            {
            System.out.println( "populateListItemsFromDatabase():2" );
                       
            e.printStackTrace();
            
            return;
             
            }
      
         UserItem rootUser = AuthorizationUtil.getRootUser();
         
         try
            {      
            if (    ( authent == true ) && 
                    ( rootUser == null ) )
               {
               System.out.println( "\n\n\n\n!!! !!! The user is authenticated, but there is not root user!!! !!!\n\n\n\n" );
         
               }   
            }
         catch( Exception e ) 
            {
            System.out.println( "Error: populateListItemsFromDatabase():4" );
                        
            e.printStackTrace();
            
            return;
             
            }
         
         if ( rootUser == null )
            {
            System.out.println( "populateListItemsFromDatabase():4.5" );
            
            return;
            }
         
         // The root user's nodes are walked in list order. Only nodes that NodeUtil reports as
         // owned by the root user contribute devices.
         List allOfThisUsersNodes = rootUser.getNodes();      
                     
         if ( allOfThisUsersNodes == null )
            {
            System.out.println( "populateListItemsFromDatabase():5.5" );
            
            return;
             
            }
      
         // Collect the devices on every node the root user owns.
         for( int i = 0 ; i < allOfThisUsersNodes.size() ; i++)
            {      
                     
            NodeItem nodeItem  = (NodeItem)allOfThisUsersNodes.get( i );
                     
            if( NodeUtil.isOwnedByRootUser( nodeItem ) )
               {
               if ( nodeItem == null )
                  {
                  System.out.println( "Error: populateListItemsFromDatabase():6.5" );
            
                  return;
                  }
               
               List allDevicesOnThisNode = nodeItem.getDeviceItems();         
            
               if ( allDevicesOnThisNode == null )
                  {
                  System.out.println( "populateListItemsFromDatabase():7.5" );
            
                  return;
                  }
            
               // Each device on an owned node goes through the type filter and the access check
               // before a row is made for it.
               for( int j = 0 ; j < allDevicesOnThisNode.size() ; j++ )
                  {
                  DeviceItem deviceData = (DeviceItem)allDevicesOnThisNode.get(j);                     
                      
                  int deviceType = deviceData.getType();
                  
                  if ( deviceData == null )
                     {
                     System.out.println( "populateListItemsFromDatabase():8.5" );
            
                     return;
                     }
                        
                     //  Skip folders not shown as mine (type 11), group devices
                     //  (type 100) and devices on group nodes.
                     try
                        {
                        // Examples: a type 11 device shown as mine is kept, a type 11 device not
                        // shown as mine is skipped, and any type 100 device is skipped. A device
                        // of any other type on a group node is also skipped.
                        if( ( ( deviceType == 11 ) && 
                              !deviceData.isDeviceShownAsMine() ) ||          
                            ( deviceType == 100 ) ||
                            deviceData.getNode().isGroupNode() )                 
                           {                  
                           continue;
                           }
                        }
                     catch( Exception e ) 
                        {
                        System.out.println( "populateListItemsFromDatabase():9" );
                        System.out.println( "  deviceData:" + deviceData );   
                        System.out.println( "  deviceData.getDeviceType():" + deviceData.getType() );   
                        System.out.println( "  DeviceManager.DEVICE_TYPE_FOLDER:11" );   
                        
                        try
                           {
                           System.out.println( "  !deviceData.isDeviceShownAsMine():" + !deviceData.isDeviceShownAsMine() );         
                           }
                        catch( Exception e2 ) 
                           {
                           System.out.println( "populateListItemsFromDatabase():9.5" );   
                           
                           e2.printStackTrace();
                
                           }
            
                        e.printStackTrace();
            
                        return;
                        }

                     try
                        {
                        // DeviceAccessControl gets the final say. A device refused here is skipped
                        // silently, not treated as an error.
                        if ( !lorlelin.webTop.device.DeviceAccessControl.isDeviceAllowed( deviceData ) )
                           {
                           continue;
                           }
                        }
                     catch( Exception e ) 
                        {
                        System.out.println( "populateListItemsFromDatabase():10" );
                        System.out.println( "  deviceData:" + deviceData );   
                        
                        e.printStackTrace();
            
                        return;
                        }

                     DeviceListRow newListItem = null;
      
                     try
                        {
                        // Each row wraps its DeviceItem, which later lookups reach through
                        // getAssociatedDeviceItem.
                        newListItem = new DeviceListRow( deviceData );
                        }
                     catch( Exception e ) 
                        {
                        System.out.println( "populateListItemsFromDatabase():11" );
                        System.out.println( "  deviceData:" + deviceData );   
                        System.out.println( "  newListItem:" + newListItem );      
                        
                        e.printStackTrace();
            
                        return;
                        }
         
                     try
                        {      
                        listItems.addElement( newListItem );
                        }
                     catch( Exception e ) 
                        {
                        System.out.println( "populateListItemsFromDatabase():12" );   
                        System.out.println( "  listItems:" + listItems );    
                        System.out.println( "  newListItem:" + newListItem );         
                   
                        e.printStackTrace();
            
                        return;
                        }
                  }
               }                 
            }
      
         try
            {
            // Re-applies the user's current sort after every reload, so a rebuild keeps the order
            // chosen in the header.
            sort( currentColumnBeingSorted , currentSortDirection );
            }
         catch( Exception e ) 
            {
            System.out.println( "populateListItemsFromDatabase():13" );

            System.out.println( "  currentColumnBeingSorted:" + currentColumnBeingSorted );    
            System.out.println( "  currentSortDirection:" + currentSortDirection );   
            
            e.printStackTrace();
            
            return;
             
            }
         }
      
      /**
       * Places the blurb label at grid cell (0,0) in a left-aligned FlowLayout with no gaps. Its
       * horizontal weight of 100 lets it take the full width.
       */
      private void setupBlurb()         
         {
         JPanel panelBlurbContainer = new JPanel( new FlowLayout(FlowLayout.LEFT, 0, 0) );
         
         panelBlurbContainer.setOpaque( false );
         
         panelBlurb = new SVStyleLabel( UIStrings.STRING_MY_STUFF_TAB_BLURB, SVStyle.FONT_MN35_TAB_STANDARD );
         
         panelBlurb.setForeground( SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT) );
         panelBlurb.setOpaque( false );
         
         panelBlurb.setAntiAliasing( true );
         
         panelBlurbContainer.add( panelBlurb );
         
         add( panelBlurbContainer );
         
         mainPanelLayout.setConstraints( panelBlurbContainer, new SVGridBagConstraints( 0, 0, 1, 1, 100, 0, new Insets( 10, 3, 10, 0 ), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL ) );      
         }
      
      /**
       * Builds the column headers, loads the rows, creates the table with its listeners and key
       * bindings, and wraps it in a background panel inside the scroll pane.
       */
      private void setupScrollPane()         
         {
          columnNames.addElement( Integer.toString( ImageUtilities.IMAGE_ICON_FLAG_GENERAL ) );
          columnNames.addElement( Integer.toString( ImageUtilities.IMAGE_ICON_DEVICE_GENERAL ) );  
          columnNames.addElement( UIStrings.getString( UIStrings.STRING_MY_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME ) );                           
      
          // The rows must be loaded before the JTable is constructed, because the table is created
          // over this same vector.
          populateListItemsFromDatabase();
         
         table = new JTable( listItems , columnNames );
         
         table.setRowHeight( 18 );              
      
         table.setOpaque( false );            

         // Installed before setTableRenderers and the listeners, so the selection listener added
         // below is attached to this model.
         myStuffListSelectionModel = new RowSelectionModel( table, false );
        
         table.setSelectionModel( myStuffListSelectionModel );       
                 
         setTableRenderers();
                          
         // Header clicks sort, table clicks open devices or show the menu, keys handle Enter, and
         // selection changes update the Open button.
         table.getTableHeader().addMouseListener( this );
         table.addMouseListener( this );
         table.addKeyListener( this );
         table.getSelectionModel().addListSelectionListener( this );
      
          // Only the last column absorbs width changes, which keeps columns 0 and 1 at their fixed
          // widths.
          table.setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );         
          table.setColumnSelectionAllowed( false );
          table.setRowSelectionAllowed( true );
          table.setDragEnabled( false );
         table.setShowGrid( false );   
         
         table.setIntercellSpacing( new Dimension( 1 , 0 ) );
                              
         // With single selection, selectedRows normally has at most one entry, though the loops
         // that read it accept any length.
         table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );            
             //  This moves focus from the table to the "Open Device" button
             //  when the user presses tab.
         addExpectedTabKeyBehavior();
                
         // Enter is neutralised here and opening on Enter happens in keyTyped instead.
         overrideDefaultEnterKeyBehavior();
         
         // Built even when the list is not empty, because updateTab swaps it in whenever a later
         // reload finds no devices.
         setupEmptyInfoPanel();
         
         tableBackgroundPanelLayout = new GridBagLayout();
         
         tableBackgroundPanel = new SVRoundedGradientImagePanel( tableBackgroundPanelLayout );
         // The table is drawn over this rounded gradient panel with a watermark texture, which is
         // why the table and scroll pane are made non-opaque.
         tableBackgroundPanel.setGradient( 8, SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_TOP, 4, SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM );
         tableBackgroundPanel.setWatermark( ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER, 1313 );
         tableBackgroundPanel.setOpaque( false );

         // Chooses what the background panel shows. It shows the HTML notice when no device rows
         // were found and the table otherwise. Here the panel is new, so the zero-component
         // branches are the ones taken.
         if ( listItems.size() == 0 )
            {
            if ( tableBackgroundPanel.getComponents().length == 0 )
               {
               tableBackgroundPanel.add( emptyInfoPanel );
               tableBackgroundPanelLayout.setConstraints( emptyInfoPanel, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
               }
            else
               {
               tableBackgroundPanel.removeAll();
               tableBackgroundPanel.add( emptyInfoPanel );
               tableBackgroundPanelLayout.setConstraints( emptyInfoPanel, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
               }      
            }
         else
            {
            if ( tableBackgroundPanel.getComponents().length == 0 )
               {
               tableBackgroundPanel.add( table );
               tableBackgroundPanelLayout.setConstraints( table, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
               }
            else
               {
               tableBackgroundPanel.removeAll();
               tableBackgroundPanel.add( table );
               tableBackgroundPanelLayout.setConstraints( table, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
               }      
            }
      
         // The scroll pane wraps the background panel, not the table. The vertical bar is always
         // shown and the horizontal bar only when the content is wider.
         scrollPane = new JScrollPane( tableBackgroundPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                        
         // Clicks on the scroll pane also reach mouseClicked, where that source has no left-click
         // action.
         scrollPane.addMouseListener( this );     
         
         scrollPane.setBorder( BorderFactory.createLoweredBevelBorder() );       
      
         // Both default scroll bars are replaced with the styled SVScrollBar.
         scrollPane.setVerticalScrollBar( new SVScrollBar( SwingConstants.VERTICAL ) );
         scrollPane.setHorizontalScrollBar( new SVScrollBar( SwingConstants.HORIZONTAL ) ); 
         
         scrollPane.setOpaque( false );         
         scrollPane.setBackground( SVStyle.getColor( SVStyle.COLOR_LIST_UNSELECTED_BACKGROUND_2 ) );
         
         add( scrollPane );
         // Grid cell (0,1) with both weights at 100, so the list takes all spare space left of the
         // information area.
         mainPanelLayout.setConstraints( scrollPane, new SVGridBagConstraints( 0, 1, 1, 1, 100, 100, new Insets( 16, 17, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );      
         }
      
      /**
       * Builds the HTML notice shown when the list is empty. The text differs for invitees and
       * other users, and its links are handled by hyperlinkUpdate.
       */
      private void setupEmptyInfoPanel()         
         {
         emptyInfoPanelLayout = new GridBagLayout();
         
         emptyInfoPanel = new JPanel( emptyInfoPanelLayout );
         
         emptyInfoPanel.setOpaque( false );
         
         SVHTMLTextPane emptyInfoText;
         
         emptyInfoText = new SVHTMLTextPane();
         
         emptyInfoText.setEditable( false );
         emptyInfoText.setEditorKit( new HTMLEditorKit() );
         emptyInfoText.addHyperlinkListener( this );
         emptyInfoText.setOpaque( false );  
         emptyInfoText.setCursor( null ); 
         
         UserItem thisUser = AuthorizationUtil.getRootUser();
         
         // Without a root user the method returns before adding the text pane, leaving
         // emptyInfoPanel empty.
         if ( thisUser == null )
            {
            return;
            }
         
         // The numeric user item id is passed through PropertyFile's encryption and hex encoding,
         // and the result replaces a token in the registration URL.
         String encryptedUserItemID = PropertyFile.getHexStringFromData( PropertyFile.desEncryptInt( thisUser.getUserItemId().intValue() ) );
         
         String fontStr = SVStyle.getFont( SVStyle.FONT_DIALOG_STANDARD ).getFamily();
         
         String image1UrlFile = ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_FOLDER_SMALL ).toString();
         String image1UrlDesktop = ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_DESKTOP_SMALL ).toString();
         String image1UrlWebcam = ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_VIDEO_SMALL ).toString();
      
         String urlRegister = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURLWithReplace( "URL_INVITEE_REGISTRATION", "%%encryptedUserItemID%%" , encryptedUserItemID );
         
         String htmlStr;
         
         // Both templates get the same tokens: the font family, three device icon locations and
         // the registration URL. Only the template differs.
         if ( thisUser.isInvitee() )
            {
            htmlStr = UIStrings.getStringWithTokenReplace( UIStrings.STRING_MY_STUFF_EMPTY_INFO_TEXT_INVITEE,
                                              "FONT_NAME", fontStr,
                                              "IMAGE1", image1UrlFile,
                                              "IMAGE2", image1UrlDesktop,
                                              "IMAGE3", image1UrlWebcam,
                                            "URL", urlRegister );                  
            }
         else
            {            
            htmlStr = UIStrings.getStringWithTokenReplace( UIStrings.STRING_MY_STUFF_EMPTY_INFO_TEXT_NOT_INVITEE,
                                              "FONT_NAME", fontStr,
                                              "IMAGE1", image1UrlFile,
                                              "IMAGE2", image1UrlDesktop,
                                              "IMAGE3", image1UrlWebcam,
                                            "URL", urlRegister );                 
            }
      
         emptyInfoText.setFont( SVStyle.getFont( SVStyle.FONT_DIALOG_STANDARD ), SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS );
         emptyInfoText.setText( htmlStr );
      
         emptyInfoPanel.add( emptyInfoText );
      
         // Fills the whole notice panel with 10-pixel insets and anchors it to the top left.
         emptyInfoPanelLayout.setConstraints( emptyInfoText, new GridBagConstraints( 0, 0, 1, 1, 100, 100.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
         }
      
      /**
       * Maps the enter key in the table to an action that does nothing,
       * replacing the table's default enter key behavior.
       */
      private void overrideDefaultEnterKeyBehavior()         
         {
         // Swing JTable's own binding for Enter moves the selection to the next row. This no-op
         // action replaces it, so Enter leaves the selection where it is and keyTyped can open it.
         AbstractAction aa = new AbstractAction()            
            {                
            public void actionPerformed( ActionEvent ae)                
               {                
               
                   //  Don't do anything here, as the overriding of the action is the point of this class
               
               }             
            };
      
         KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
      
         table.getActionMap().put( "CustomAction", aa );
         // Bound in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, the one JTable uses for its Enter
         // binding, so this entry overrides it.
         table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( ks, "CustomAction" );
         }
      
      /**
       * Moves focus from the table to the Open Device button when the
       * user presses tab.
       */
      private void addExpectedTabKeyBehavior()         
         {
         AbstractAction aa = new AbstractAction()            
            {                
            public void actionPerformed( ActionEvent ae)                
               {                
               // Requires setupButtonPanel to have run, since openDeviceButton is created there.
               openDeviceButton.requestFocus();
               
               }             
            };
      
         KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_TAB, 0 );
      
         table.getActionMap().put( "TabAction", aa );
         // Replaces the table's Tab binding, which would otherwise move between cells, with the
         // move to the Open button.
         table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( ks, "TabAction" );
         }
      
      /**
       * One SortHeaderRenderer, built with this panel so it can query the sort column and
       * direction, draws all three headers. Every column gets its own UserCellRenderer.
       */
      private void setTableRenderers()         
         {
         SortHeaderRenderer headerRenderer = new SortHeaderRenderer( this );
         
         table.getTableHeader().getColumnModel().getColumn(0).setCellRenderer( new lorlelin.webTop.client.gui3.g.UserCellRenderer() );
         table.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer( headerRenderer );
         table.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth( COLUMN_FIXED_WIDTH_PRIORITY );
         table.getTableHeader().getColumnModel().getColumn(0).setMinWidth( COLUMN_FIXED_WIDTH_PRIORITY );
         table.getTableHeader().getColumnModel().getColumn(0).setMaxWidth( COLUMN_FIXED_WIDTH_PRIORITY );    
         table.getTableHeader().getColumnModel().getColumn(0).setResizable( false );
      
         // DefaultTableModel reports Object.class for every column, so these three
         // setDefaultEditor calls all remove the same class's editor and leave cells with no
         // default editor.
         table.setDefaultEditor( table.getColumnClass( 0 ), null );
      
         table.getTableHeader().getColumnModel().getColumn(1).setCellRenderer( new lorlelin.webTop.client.gui3.g.UserCellRenderer() );
         table.getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer( headerRenderer );
         table.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth( COLUMN_FIXED_WIDTH_TYPE );
         table.getTableHeader().getColumnModel().getColumn(1).setMinWidth( COLUMN_FIXED_WIDTH_TYPE );  
         table.getTableHeader().getColumnModel().getColumn(1).setMaxWidth( COLUMN_FIXED_WIDTH_TYPE );  
         table.getTableHeader().getColumnModel().getColumn(1).setResizable( false );
         
         table.setDefaultEditor( table.getColumnClass( 1 ), null );
      
         table.getTableHeader().getColumnModel().getColumn(2).setCellRenderer( new lorlelin.webTop.client.gui3.g.UserCellRenderer() );
         table.getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer( headerRenderer );
         
         // Only raises the width. For example, a default preferred width of 75 becomes 150, while
         // 200 is left as it is.
         if ( table.getTableHeader().getColumnModel().getColumn(2).getPreferredWidth() < COLUMN_MIN_WIDTH_NAME )
            table.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth( COLUMN_MIN_WIDTH_NAME );
      
         table.getTableHeader().getColumnModel().getColumn(2).setCellEditor( null );
      
         table.setDefaultEditor( table.getColumnClass( 2 ), null );      
         // Column order is fixed because the code reads the UserEntry from model column 0 and
         // sorts by column index.
         table.getTableHeader().setReorderingAllowed( false );      
         }
      
      /**
       * The Open button sits alone in a panel at grid cell (0,2), pushed to the east by its own
       * horizontal weight.
       */
      private void setupButtonPanel()         
         {
         GridBagLayout buttonPanelLayout = new GridBagLayout();
      
         buttonPanel = new JPanel( buttonPanelLayout );
         buttonPanel.setOpaque( false );
         
         openDeviceButton = new SVStyleButton( UIStrings.STRING_BUTTON_OPEN, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OPEN_DEVICE_SMALL );
      
         openDeviceButton.addActionListener( this );
         
         //  Disable the button, because it is enabled by the selection of a device
         //  by the user.
         shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
         // The flag is cleared together with the button. Otherwise a later setOnline(true) would
         // enable the button with nothing selected.
         openDeviceButton.setEnabled( false );
         
         buttonPanel.add( openDeviceButton );      
               
         buttonPanelLayout.setConstraints( openDeviceButton, new SVGridBagConstraints( 2, 0, 1, 1, 100, 0, new Insets( 0, 0, 0, 0 ), GridBagConstraints.EAST, GridBagConstraints.NONE ) );
         
         add( buttonPanel );
         
         mainPanelLayout.setConstraints( buttonPanel, new SVGridBagConstraints( 0 , 2 , 1, 1, 100, 0, new Insets( 16, 10, 16, 0 ), GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL ) );               
         }
      
      /**
       * Each item gets this panel and the popup. Their clicks reach actionPerformed, which tells
       * them apart by source identity.
       */
      private void setupRightClickMenu() 
         {
         rightClickMenu = new JPopupMenu();
      
         openDeviceMenuItem = new SVStyleMenuItem( UIStrings.STRING_CONTEXT_MENU_OPEN, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu );                
         
         shareWithMenuItem = new SVStyleMenuItem( UIStrings.STRING_CONTEXT_MENU_SHARE_WITH, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu );                
      
         showPropertiesMenuItem = new SVStyleMenuItem( UIStrings.STRING_CONTEXT_MENU_SHOW_PROPERTIES, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu );      
         
         // set the upgrade menu item to blue
         upgradeMenuItem = new SVStyleMenuItem( UIStrings.STRING_CONTEXT_MENU_UPGRADE, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu );      
         // Blue marks the upgrade entry. mouseClicked shows or hides it for each right-click
         // depending on the selected row's state.
         upgradeMenuItem.setForeground( Color.blue );

         add( rightClickMenu );
         }
      
      /**
       * Dispatches on the event source. Open requests run directly, while share and properties
       * each run their dialogs on a new thread.
       */
      public void actionPerformed( ActionEvent e )
         {      
         if ( e.getSource() == openDeviceButton )
            {
            openSelectedDevices();
            }
         else if ( e.getSource() == openDeviceMenuItem )
            {
            openSelectedDevices();
            }
         else if ( e.getSource() == shareWithMenuItem )
            {
            // While the share loop runs, the share item and its flag stay disabled, so the menu
            // can't start a second share. The flag is restored at the end, and the item is
            // re-enabled only if still online.
            Thread thread = new Thread()               
               {
               public void run()                  
                  {
                  shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] = false;
                  shareWithMenuItem.setEnabled( false );
                  
                  Vector selectedDevices = getSelectedDevices();
                  
                  for ( int i = 0; i < selectedDevices.size(); i++ )
                     {
                     DeviceItem deviceItem  = (DeviceItem)selectedDevices.elementAt( i );
                                    
                     // A device that needs an upgrade gets upsell 3 instead of a wizard, and the
                     // loop goes on to the next selected device.
                     if ( DeviceItemUtil.isUpgradeNeededNow( deviceItem ) )
                        {
                        Upsell.doUpsell( 3 );                        
                        }
                     else
                        {
                        WizardDialog dialog;
      
                        // The wizard id depends on the device type: 16 for type 10, 17 for type
                        // 12, and 14 for all others.
                        if ( deviceItem.getType() == 10 )
                           {
                           dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 16 );                              
                           }
                        else if ( deviceItem.getType() == 12 )
                           {
                           dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 17 );                              
                           }
                        else
                           {
                           dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 14 );                              
                           }
                        
                        dialog.getWizardPayload().setDeviceToShare( deviceItem );
                        
                        // The completion result is read right after this call, so the code relies
                        // on it returning only once the modal wizard has closed.
                        dialog.startModalWizard( 0 );
                        
                        boolean completed = dialog.getWizardPayload().didWizardComplete();
                     
                        if ( completed )
                           {
                           // The device and recipients come from the wizard payload after it
                           // finishes, not from the selection, so the dialog reports what the
                           // wizard actually shared.
                           displaySuccessfulShareDialog( dialog.getWizardPayload().getDeviceToShare(), dialog.getWizardPayload().getUsersSuccessfullySharedWith() );
                        
                           // change selected tab to sharing tab
                           // and select the node we just added                                          
                           
                           tabsPanelParent.setSelectedTab( 3 );
                        
                           // After switching to tab 3, the sharing tab is asked to select the
                           // entry just added, which places the user on the new share.
                           tabsPanelParent.getSharingTab().selectIDJustAdded();
                           }
                        }
                     }
                  
                  shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] = true;
                  
                  if ( online )
                     shareWithMenuItem.setEnabled( true );        
                  }
               };
            
            thread.start();
            }
         else if ( e.getSource() == showPropertiesMenuItem )
            {
            // Opens one properties dialog for each selected device in turn, with no enabled check,
            // on a new thread.
            Thread thread = new Thread()            
               {
               public void run()
                  {       
                  Vector selectedDevices = getSelectedDevices();
                  
                  for ( int i = 0; i < selectedDevices.size(); i++ )
                     {
                     DeviceItem deviceData  = (DeviceItem)selectedDevices.elementAt( i );
                                    
                     DevicePropertiesDialog.doDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), deviceData );
                     } 
                  }
               };
            
            thread.start();
            }
         else if ( e.getSource() == upgradeMenuItem )
            {
            // The upgrade item runs upsell 1 directly, with no selection needed.
            Upsell.doUpsell( 1 );                        
            }
         }      
      
      /**
       * This will set up the Successful Share dialog and show the user appropriate
       * information in the form of an HTML dialog box.
       * @param device the device that was shared
       * @param recipients the users that the device was shared with
       */
      public static void displaySuccessfulShareDialog( DeviceItem device, Vector recipients )
         {  
         // The node name is read from the device's node, so device.getNode() must not be null
         // here.
         String deviceName = device.getName();
         String nodeName   = device.getNode().getNodeName();
         
         Vector recipientList = recipients;
         
         // This check on permission 1 chooses the template family. When it is enabled, the
         // UNKNOWN_COMPUTER templates are used without the node name. Otherwise the KNOWN_COMPUTER
         // templates also fill in COMPUTER.
         boolean permissionEnabledForRootUser = AuthorizationUtil.isPermissionEnabledForRootUser( device, 1 );    
               
         String message;
         String htmlOpen = "<HTML>";
         String title    = UIStrings.getString( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_TITLE ).toString();
         
         // Exactly one recipient gives a single sentence. Any other count, including zero, builds
         // a first line followed by a list. For example, three recipients give three LI entries,
         // and zero gives an empty list.
         if ( recipientList.size() == 1 )
            {
            UserItem user = (UserItem)recipientList.elementAt( 0 );
         
            String personImageUrl   = ImageUtilities.getImageURL( ImageUtilities.IMAGE_ICON_PERSON_SMALL ).toString();
            String user_str         = UserItemUtil.getFullName( user );
            String imageUrl         = ImageUtilities.getImageURL( ImageUtilities.getSmallDeviceIconID( device ) ).toString();
            String computerName_str = deviceName;
            String computer_str     = nodeName;
         
            if ( permissionEnabledForRootUser )
               {
               message = htmlOpen + UIStrings.getStringWithTokenReplace( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_UNKNOWN_COMPUTER, 
                                                                 "PERSON_IMAGE_URL", personImageUrl, 
                                                                 "PERSON", user_str, 
                                                                 "IMAGE_URL", imageUrl, 
                                                                 "DEVICE", computerName_str );
               }
            else
               {
               message = htmlOpen + UIStrings.getStringWithTokenReplace( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_KNOWN_COMPUTER, 
                                                                 "PERSON_IMAGE_URL", personImageUrl, 
                                                                 "PERSON", user_str, 
                                                                 "IMAGE_URL", imageUrl, 
                                                                 "DEVICE", computerName_str, 
                                                                 "COMPUTER", computer_str );            
               }               
            }
         else
            {
            String listHtml;
            String firstLineHtml;
         
            if ( permissionEnabledForRootUser )
               {
               firstLineHtml = htmlOpen + UIStrings.getStringWithTokenReplace( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_UNKNOWN_COMPUTER, 
                                                                      "IMAGE_URL", ImageUtilities.getImageURL( ImageUtilities.getSmallDeviceIconID( device ) ).toString(), 
                                                                      "DEVICE", deviceName );   
               }
            else
               {
               firstLineHtml = htmlOpen + UIStrings.getStringWithTokenReplace( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_KNOWN_COMPUTER, 
                                                                      "IMAGE_URL", ImageUtilities.getImageURL( ImageUtilities.getSmallDeviceIconID( device ) ).toString(), 
                                                                      "DEVICE", deviceName, 
                                                                      "COMPUTER", nodeName );
               }
            
            String blankIconUrl = ImageUtilities.getImageURL( ImageUtilities.IMAGE_ICON_BLANK_SMALL ).toString();      
         
            // The list-style-image is a blank icon, so the list items show no visible numbering
            // marks.
            listHtml = firstLineHtml + "<OL style=\"list-style-image:url(" + blankIconUrl + ")\">";
            
            for ( int i = 0; i < recipientList.size(); i++ )
               {
               UserItem user = (UserItem)recipientList.elementAt( i );
               
               String user_str = UserItemUtil.getFullName( user );
               
               listHtml = listHtml + "<LI>" + UIStrings.getStringWithTokenReplace( UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_ADDITIONAL_USER, 
                                                               "IMAGE_URL",ImageUtilities.getImageURL( ImageUtilities.IMAGE_ICON_PERSON_SMALL ).toString(), "PERSON", user_str ) + "</LI>";               
               }         
         
            String closedListHtml = listHtml + "</OL>";
         
            // The single-recipient path never appends the closing HTML tag, while the list path
            // closes both the list and the HTML.
            message = closedListHtml + "</HTML>";      
            }
         
         System.out.println( "Share Message = " + message );
         
         // SVDontBugMeDialog is created with the app's top-level frame as owner and the built HTML
         // as its message.
         new SVDontBugMeDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 4, 1, new SVNonConstantString( message ), new SVNonConstantString( title ), null );
         }
      
      /**
       * Clears the selected flag on every DeviceListRow. The table selection model is left as it
       * is.
       */
      private void unselectAll()         
         {
         DeviceListRow myStuffListItem;
      
         for( int i = 0 ; i < listItems.size() ; i++ )
            {
            myStuffListItem = (DeviceListRow)listItems.elementAt( i );
            
            myStuffListItem.setSelected( false );
            }
         }      
      
      /**
       * Acts only when the event source is a DeviceListRow, making it the only row with its
       * selected flag set.
       */
      public void mousePressed( MouseEvent e )
         {
         if( e.getSource() instanceof DeviceListRow )         
            {
            DeviceListRow cast = (DeviceListRow)e.getSource();            
            
            unselectAll();
            
            cast.setSelected( true );
            }
         }  
     
      /**
       * Left clicks sort on the header or open on a double-click in the table. Right clicks on a
       * row set up and show the popup menu.
       */
      public void mouseClicked( MouseEvent event )
         {
         if ( event.getButton() == MouseEvent.BUTTON1 )
            {  
            //  We need to remember which item was selected in the table BEFORE        
            //  any other action affects the table selection.
            rememberSelection();
            
            //---------------------------
            // If the button is in the header then sort it...
            //---------------------------
            if ( event.getSource() == table.getTableHeader() )
               {         
               // Maps the click x position to a column index through the header's column model.
               int columnIndexAtX = table.getTableHeader().getColumnModel().getColumnIndexAtX( event.getX() );   
                   
               //---------------------------
               // clicking the current sort column reverses the direction
               //---------------------------
               if ( columnIndexAtX == currentColumnBeingSorted )
                  {            
                  // Example: sorted by column 1 ascending, a click on column 1 flips direction to
                  // -1. A click on column 2 then sorts column 2 with direction 1.
                  if( currentSortDirection == 1 )
                     currentSortDirection = -1;
                  else
                     currentSortDirection = 1;
                  }
               else
                  {            
                  currentColumnBeingSorted = columnIndexAtX;   
                  
                  currentSortDirection     = 1;
                  }         
                  
               System.out.println( "Doing sort of " + currentColumnBeingSorted + ", " + currentSortDirection );
                     
               sort( currentColumnBeingSorted , currentSortDirection );             
               // sort only reorders listItems without moving the selection. This restores the
               // selection to the device remembered before the click.
               selectAccordingToMemory();
               }
            else if ( event.getSource() == table )
               {
               if(  event.getClickCount() == 2 )
                  {                  
                  int selectedRow = table.getSelectedRow();
                  
                  // Guards against no selection (-1) and against a stale index after the model has
                  // shrunk.
                  if ( ( selectedRow > -1 ) && ( selectedRow < table.getModel().getRowCount() ) )
                     {
                     Object valueAt = table.getModel().getValueAt( selectedRow, 0 );               
              
                     if ( ( selectedRow >= 0 ) && 
                          ( valueAt != null ) &&
                          ( valueAt instanceof UserEntry ) )
                        {
                        UserEntry cell = (UserEntry)valueAt;
     
                        int lastItemUserClickedOn = ((RowSelectionModel)table.getSelectionModel()).getLastItemUserClickedOn();
                      
                        // The double-click acts only if the row the selection model last saw the
                        // user click is the row now selected.
                        if( table.getModel().getValueAt( lastItemUserClickedOn, 0 ) == cell )
                           {
                           // An enabled row opens. A row in state 16, the state that shows the
                           // upgrade menu item, gets upsell 3. Any other disabled row shows the
                           // cannot-open message.
                           if( cell.rowIBelongTo.enabled  )
                              {
                              openSelectedDevices();
                              }
                           else if ( cell.getState() == 16 )
                              {
                              Upsell.doUpsell( 3 );
                              }                            
                           else
                              {
                              SVOptionPane.showMessageDialog( this , UIStrings.STRING_CANT_OPEN_DISABLED_ITEMS_MESSAGE , UIStrings.STRING_CANT_OPEN_DISABLED_ITEMS_TITLE , 1 );
                              }
                           }
                        }                  
                     }
                  }
               }
            else if ( event.getSource() == scrollPane )
               {        
               }                  
            }
         else if ( event.getButton() == MouseEvent.BUTTON3 )
            {
            //  Only when the click is on a row.
            if ( table.rowAtPoint( event.getPoint() ) != -1 )
               {
               //  Select the clicked row before showing the menu, unless the
               //  control key is down.
                  if( ( event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK ) == 0 )
                        {
                        // Changing the selection fires valueChanged, which refreshes selectedRows
                        // before the loop below reads it.
                        table.setRowSelectionInterval( table.rowAtPoint( event.getPoint() ), table.rowAtPoint( event.getPoint() ) );
                        }
               
               //  Enable/disable the "Open Device" menu item as appropriate.
               shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] = false;
               // The open item starts disabled and is enabled if any selected row is enabled or in
               // state 16. Its flag is set either way, so going online later can restore it.
               openDeviceMenuItem.setEnabled( false );

               for ( int i = 0; i < selectedRows.length; i++ )
                  {
                  if ( ((DeviceListRow) listItems.elementAt( selectedRows[i] )).enabled )
                     {
                     shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] = true;
                     
                     if ( online )
                        openDeviceMenuItem.setEnabled( true );   
                     }
                  else if ( ((UserEntry)table.getModel().getValueAt( selectedRows[i], 0 )).getState() == 16 )
                     {
                     shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] = true;
                     
                     if ( online )
                        {
                        openDeviceMenuItem.setEnabled( true );   
                        }
                     }                  
                  }
               
            
               // get the state of the selected items in the table and if necessary
               // make the upgrade menu item visible
               int selectedRow = table.getSelectedRow();
            
               // The upgrade item's visibility and the share item's colour come from the row
               // getSelectedRow returns, which here is the row just right-clicked.
               UserEntry valueAt = (UserEntry)table.getModel().getValueAt( selectedRow, 0 );  
               
               if ( valueAt.getState() == 16 )
                  upgradeMenuItem.setVisible( true );
               else
                  upgradeMenuItem.setVisible( false );
               
               // get the selectedDeviceItem and then see if an upgrade is needed to make
               // the share possible... if it is then make the text in the menu blue.
               if ( DeviceItemUtil.isUpgradeNeededNow( valueAt.rowIBelongTo.getAssociatedDeviceItem() ) )
                  shareWithMenuItem.setForeground( Color.blue );
               else
                  shareWithMenuItem.setForeground( Color.black );                  

               // Shown at the click position, relative to the clicked component.
               rightClickMenu.show( event.getComponent(), event.getX(), event.getY() );   
               }  
            }
         }
      
      /**
       * Opens each selected row that is enabled, in selection order. An upgrade-needed device gets
       * upsell 2 and is skipped. A device with a grant not yet accepted offers the alert manager
       * instead.
       */
      public void openSelectedDevices()
         {
         boolean sharespaceWarningDisplayed = false;
         
         if( ( selectedRows.length > 0 ) )
            {
            Vector selectedDevices = getSelectedAndEnabledDevices();
      
            for ( int i = 0; i < selectedDevices.size(); i++ )
               {
               DeviceItem deviceData = (DeviceItem)selectedDevices.elementAt( i );
               
               // A disabled NAS on the LAN shows the warning once and then returns, so selected
               // devices after it are not processed.
               if ( isPririTiaDisabledNasOnLAN( deviceData.getNode() ) )
                  {
                  if ( !sharespaceWarningDisplayed )
                     {
                     sharespaceWarningDisplayed = true;
                     
                     SVOptionPane.showMessageDialog( this, UIStrings.STRING_ID_SHARESPACE_WARNING, UIStrings.STRING_APPLICATION_TITLE, -1 );                   
                     
                     return;
                     }
                  }
               else if ( DeviceItemUtil.isUpgradeNeededNow( deviceData ) )
                  {
                  Upsell.doUpsell( 2 );
                  }
               else
                  {
                  // Opening first requires the root user's grant for the device to have been
                  // accepted.
                  GrantItem grant = GrantItemUtil.findGrantForRootUser( deviceData );
                     
                     if ( grant.isAccepted() == false )
                        {
                        int choice = SVOptionPane.showConfirmDialog( null, UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE, UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE, 2, 3 );
                 
                        // Choice 0 opens the alert manager dialog for this grant. Any other choice
                        // does nothing.
                        if ( choice == 0 )
                           {
                           lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grant ).setVisible( true );
                           }
                        }
                     else
                        {
                        // The upsell is extra: when an upgrade is expected and AllianceUtils
                        // reports its alliance check true, it runs and the device still opens.
                        if ( DeviceItemUtil.isUpgradeNeedExpected( deviceData ) && AllianceUtils.isWesternDigitalAlliance() )
                           {
                           Upsell.doUpsell( 5 );
                           }
                        
                        // The app opens ClientDeviceItem objects, so the DeviceItems held by rows
                        // must be of that subtype, or this cast throws.
                        lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice( (ClientDeviceItem)deviceData );
                        }
                     } 
                  }
               }         
            }
         
      /**
       * Turns the cached selectedRows into the DeviceItems of rows whose enabled flag is true,
       * keeping the selection order. It returns an empty vector when nothing qualifies.
       */
      public Vector getSelectedAndEnabledDevices()
         {
         Vector selectedDevices = new Vector( 0, 1 );         
         
         for ( int i = 0; i < selectedRows.length; i++ )
            {            
            DeviceListRow row = (DeviceListRow)listItems.elementAt( selectedRows[i] );
            
            if ( row.enabled == true )
               {               
               DeviceItem associatedDeviceData = row.getAssociatedDeviceItem();
               
               selectedDevices.add( associatedDeviceData );
               }            
            }
   
         return selectedDevices;
         }

            /**
             * Like getSelectedAndEnabledDevices but without the enabled check. Share and
             * properties use it, so disabled devices can still be shared or inspected.
             */
            public Vector getSelectedDevices()
               {
               Vector selectedDevices = new Vector( 0, 1 );         
                  
               for ( int i = 0; i < selectedRows.length; i++ )
                  {            
                  DeviceListRow row = (DeviceListRow)listItems.elementAt( selectedRows[i] );            
                  
                  DeviceItem associatedDeviceData = row.getAssociatedDeviceItem();
                  
                  selectedDevices.add( associatedDeviceData );
                  }
      
               return selectedDevices;
               }
         
      /**
       * Maps a point in table coordinates to its row's DeviceItem. It returns null when rowAtPoint
       * gives -1.
       */
      public DeviceItem getClickedDeviceItem( Point p )
            {
            int row = table.rowAtPoint( p );  
            
            if ( row < 0 )
               return null;
      
            DeviceListRow myStuffListItem = (DeviceListRow)listItems.elementAt( row );
                      
            return myStuffListItem.getAssociatedDeviceItem();
            }      
      
      /**
       * Returns the DeviceItem of the first selected row that has one,
       * or null if there is none.
       */
      public DeviceItem getSelectedDeviceItem()
         {
      
         for ( int i = 0; i < selectedRows.length; i++ )
            {
            DeviceListRow myStuffListItem = (DeviceListRow)listItems.elementAt( selectedRows[i] );
            
            DeviceItem associatedDeviceItem = myStuffListItem.getAssociatedDeviceItem();
         
            if( associatedDeviceItem != null )
               return associatedDeviceItem;            
            }      
         
         return null;
         }
      
      /**
       * Returns the node of the first selected device, or null when getSelectedDeviceItem finds
       * none.
       */
      public NodeItem getSelectedNode()
         {
         DeviceItem deviceData = getSelectedDeviceItem();
         
         if ( deviceData == null )
            return null;
                           
         return deviceData.getNode();        
         }                
      
      /**
       * Sorts the backing vector in place and only repaints. No table model event fires, and the
       * selection model keeps its row numbers, so callers restore the selection afterwards.
       */
      public void sort( int column , int direction ) 
         {
         Collections.sort( listItems , new RowComparator( column , direction ) );
            
         repaint();
         }
      
      /**
       * Read by the SortHeaderRenderer this panel passed itself to, so it can draw the sort
       * indicator on the right header.
       */
      public int getSortColumn() 
         {
         return currentColumnBeingSorted;
         }
      
      public int getSortDirection() 
         {
         return currentSortDirection;
         }
      
      public void mouseEntered( MouseEvent e )
         {
         }
      
      public void mouseExited( MouseEvent e )
         {
         }
      
      public void mouseReleased( MouseEvent e )
         {
         }
      
      /**
       * This will automatically set the open button to its enabled value
       * based on the current state of the selected items in the table.
       */
      private void setOpenButtonForSelectedItem()
         {
         // This is where selectedRows is refreshed from the table, so other readers see the
         // selection as of the last selection event or row refresh.
         selectedRows = table.getSelectedRows();
         
         if ( selectedRows.length > 0 )
            {
            // The last selected row decides the state of the button.
            for ( int i = 0; i < selectedRows.length; i++ )
               {               
               // Example: with rows 2 and 5 selected, where row 2 is enabled and row 5 is not, the
               // button ends up disabled.
               UserEntry cellOfRow = (UserEntry)table.getValueAt( selectedRows[i], 0 );       
               
               if ( cellOfRow.rowIBelongTo.enabled )
                  {
                  shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = true;
                  
                  if ( online )
                     openDeviceButton.setEnabled( true );
                  }
               else
                  {
                  shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
                  
                  openDeviceButton.setEnabled( false );
                  }
               }
            }
         else
            {
            // if there are no selected rows disable the open button
            shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
                  
            // An empty selection clears the flag too, so a later setOnline(true) keeps the button
            // disabled.
            openDeviceButton.setEnabled( false );
            }
         }
   
      /**
       * Runs on every selection change, including intermediate adjusting events, recomputing the
       * cached rows and the Open button each time.
       */
      public void valueChanged( ListSelectionEvent e )
         {
         setOpenButtonForSelectedItem();
         }
      
      /**
       * Rebuilds the list on the event thread. It reloads rows, announces a full data change, and
       * swaps the table and the empty notice. It then reselects the remembered device, because a
       * full data change makes JTable clear its selection.
       */
      public void updateTab()         
         {
         SwingUtilities.invokeLater( 
            new Runnable()                
               {
               public void run()                   
                  {
                  populateListItemsFromDatabase();
                           
                  DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
                  tableModel.fireTableDataChanged();
                     
                  // The swap uses the new row count. An empty result removes the table and shows
                  // the notice, and a non-empty result does the reverse.
                  if ( listItems.size() == 0 )
                     {
                     if ( tableBackgroundPanel.getComponents().length > 0 )
                        {
                        if ( ( tableBackgroundPanel.getComponent( 0 ) == table ) )
                           {
                           tableBackgroundPanel.remove( table );
                           }
                        }
                     
                     tableBackgroundPanel.add( emptyInfoPanel );
                     
                     tableBackgroundPanelLayout.setConstraints( emptyInfoPanel, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
                     }
                  else
                     {
                     if ( tableBackgroundPanel.getComponents().length > 0 )
                        {
                        if ( ( tableBackgroundPanel.getComponent( 0 ) == emptyInfoPanel ) )
                           {
                           tableBackgroundPanel.remove( emptyInfoPanel );
                           }
                        }
                     
                     tableBackgroundPanel.add( table );
                     
                     tableBackgroundPanelLayout.setConstraints( table, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
                     }
               
                  // Called last so the selection is restored against the reloaded and re-sorted
                  // rows.
                  selectAccordingToMemory();
                  }
               } );   
         }
  
      /**
       * Refreshes only rows that match this device (and type 11 rows) without reloading the list.
       */
      public void updateDevice( DeviceItem deviceData )
         {
         new DeviceRowRefresher( deviceData );
         }
      
      /**
       * Any authorization change triggers a full reload, not a targeted row refresh.
       */
      public void notifyAuthorizationChanged() {
         updateTab();
      }
	
   /**
    * Every presence change, for any participant, triggers a full reload, since device status may
    * depend on who is online.
    */
   public void online(ParticipantId participantId)
      {
      updateTab();
      }
      
      /**
       * Same as online: any participant going offline triggers a full reload.
       */
      public void offline(ParticipantId participantId)
         {
         updateTab();
         }        
       
      /**
       * Saves the selected row's device item id in the user preferences so the selection can
       * survive sorting and reloads. Nothing is saved when no row is selected or the id is -1.
       */
      private void rememberSelection()         
         {
         int selectedRow = table.getSelectedRow();
         
         if( ( selectedRow > -1 ) && ( selectedRow < table.getRowCount() ) )
            {
            UserEntry cell = (UserEntry)table.getModel().getValueAt( selectedRow, 0 );
            
            long instanceIDOfExpandedDevice = cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();
            
            if( instanceIDOfExpandedDevice != -1 )
               UserPreferences.getUserPreferencesSingleton().setLong( UserPreferences.NAME_MY_STUFF_ITEM_SELECTION, instanceIDOfExpandedDevice , true );
            }
         }
      
      /**
       * Posted with invokeLater so it runs after pending model updates. Any row whose device id
       * equals the stored id is selected. If none matches, the current selection is left as it is.
       */
      private void selectAccordingToMemory()         
         {
         SwingUtilities.invokeLater(                     
            new Runnable()                
               {
               public void run()                   
                  {
                  long instanceIDToSelect = UserPreferences.getUserPreferencesSingleton().getLong( UserPreferences.NAME_MY_STUFF_ITEM_SELECTION );
               
                  int rowCount = table.getRowCount();         
               
                  for (int i = 0; i < rowCount; i++)                  
                     {
                     UserEntry cell = (UserEntry)table.getModel().getValueAt(i,0); 
                     
                     long instanceIDOfThisRow  = cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();
                        
                     if ( instanceIDToSelect == instanceIDOfThisRow )
                        {
                        table.setRowSelectionInterval( i, i );
                        }
                     }       
                  }
               }
            );
                                           
         }
           
      /* ------------
         KeyListener
      ------------ */
         
      /**
       * Not used.
       * 
       * @param e The KeyEvent bound to this listener
       */
      public void keyPressed( KeyEvent e )
         {
         }
      
      /**
       * Not used.
       * 
       * @param e The keyEvent bound to this listener
       */
      public void keyReleased( KeyEvent e )
         {
         }
         
      /**
       * Responds to any key type events for the list entries.  The enter key press
       * is used for the "Open Device" button ShortCut.  Synonymous with double-clicking.
       * 
       * @param e The keyEvent bound to this listener
       */
      public void keyTyped( KeyEvent e )
         {
         // KeyEvent.VK_ENTER has the value of the newline character, so comparing it with the
         // typed key char detects Enter. This is where Enter opens devices, since the table's own
         // Enter binding was made a no-op.
         if ( e.getKeyChar() == KeyEvent.VK_ENTER )
            {
            openSelectedDevices();
            }  
         }
      
      public void paint( Graphics g )
         {
         super.paint( g );
            
         }
      
      public void hyperlinkUpdate( HyperlinkEvent e )        
         {
         // Reacts only to activated links, not hover events. The URL can be null when an href
         // can't be resolved, so such links are ignored.
         if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
            {
            if ( e.getURL() != null )
               {
               lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL( e.getURL().toString(), true );
               }
            }
     }
      
      /**
       * Delegates to NodeUtil. The result decides whether openSelectedDevices shows the warning
       * and stops.
       */
      private boolean isPririTiaDisabledNasOnLAN( NodeItem node )
         {         
         boolean result = NodeUtil.isPririTiaDisabledNasOnLAN( node );
         
         return result;
         }
   }
