/*
 * Shows the current user, in a three-column table, the devices that other people have granted them
 * access to, and lets the user open a device, share it onward, view its properties or give up
 * their permission. The constructor hands init to the event thread. init builds the table from the
 * root user's grants, plus the Open button, the context menu and the info area. It then registers
 * with the authorization agent and the presence manager, so every authorization or presence change
 * runs updateTab, which refills listItems in place and swaps the table with an empty-state panel
 * when needed. listItems is the table model's row vector, so sort reorders the visible rows
 * directly. selectedRows, refreshed on each selection change, indexes listItems for every action.
 * shouldBeEnabled records the state that selection asks for, so setOnline can restore it after an
 * offline spell, and close must be called to unregister the two listeners.
 */
package lorlelin.webTop.client.gui3.g;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.text.html.HTMLEditorKit;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.main.UserPresenceManager;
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
import lorlelin.webTop.client.gui3.sharingDialogs.DevicePropertiesDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;

/**
 * The panel is its own listener for its button, menu items, table keys, mouse clicks, hyperlinks
 * and selection changes. As a SortedPanel it lets the shared header renderer read the current sort
 * column and direction.
 */
public class TheirStuffPanel extends SVRoundedGradientImagePanel implements AuthorizationChangeNotifyListener, PresenceListener, ActionListener, KeyListener, MouseListener, HyperlinkListener, ListSelectionListener, SortHeaderRenderer.SortedPanel
{
    /**
     * Token in the upgrade-note text that sendSomeoneTriedToUseYourDeviceNote replaces with the
     * user's annual pricing URL.
     */
    private static final String 
        TOKEN_PRICING_URL = "PRICING_URL";

    /**
     * Column widths in pixels. setTableRenderers pins column 0 to exactly 1 and column 1 to
     * exactly 18 by setting preferred, min and max alike, and raises the name column's preferred
     * width to at least 150.
     */
    public static final int 
        COLUMN_FIXED_WIDTH_PRIORITY = 1,
        COLUMN_FIXED_WIDTH_TYPE        = 18,
        COLUMN_MIN_WIDTH_NAME         = 150,
        COLUMN_MIN_WIDTH_SHARED_BY    = 150;
    
    // Threading locks
    public Object theirStuffSynchObject = new Object();

    private GridBagLayout mainPanelLayout;
    private SVStyleLabel 
        panelBlurb;
    private JScrollPane
        scrollPane;

    private GridBagLayout emptyInfoPanelLayout;
    private JPanel emptyInfoPanel;

    private JPanel buttonPanel;
    private SVStyleButton openDeviceButton;

    /**
     * Rows of DeviceListRow. The JTable built in setupScrollPane takes this Vector as its model
     * data, so it is cleared and refilled in place rather than replaced; a new Vector would leave
     * the table showing the old rows.
     */
    private Vector listItems;
    private Vector columnNames = new Vector(10, 10);
    
    private JTable table;

    /**
     * Sort state: the column index and a direction of 1 or -1. Clicking the same header flips the
     * direction; clicking another header switches column and resets the direction to 1.
     */
    private int currentColumnBeingSorted;
    private int currentSortDirection;
    /**
     * View row indices from the last selection change, used directly as indices into listItems;
     * this works because rows are reordered in listItems itself rather than by a row sorter. It
     * starts as {0}, so actions target row 0 until the first selection event.
     */
    private int [] selectedRows;

    private JPopupMenu rightClickMenu;
    
    private SVStyleMenuItem 
        openDeviceMenuItem,
        shareWithMenuItem,
        showPropertiesMenuItem,
        removeMyPermissionMenuItem;

    /**
     * Selection model that also records the row the user last clicked, which the double-click
     * check in mouseClicked compares against.
     */
    private RowSelectionModel
        theirStuffListSelectionModel; 
    
    private SVRoundedGradientImagePanel tableBackgroundPanel;
    private GridBagLayout tableBackgroundPanelLayout;
    
    /**
     * Cleared by setOnline(false); while it is false, no code path here enables the button or menu
     * items, although shouldBeEnabled is still updated.
     */
    private boolean online;
    
    // Indices into the shouldBeEnabled array.
    private static final int 
        SBE_OPEN_DEVICE_BUTTON         = 0,  
        SBE_OPEN_DEVICE_MENU_ITEM     = 1,
        SBE_REMOVE_MY_PERMISSION_MENU_ITEM     = 2,
        SBE_SHARE_WITH_MENU_ITEM     = 3,
        SBE_SHOW_PROPERTIES_MENU_ITEM = 4;

    
    /**
     * Desired enabled state of each control, indexed by the SBE_ constants, kept apart from the
     * actual state so that setOnline(true) re-enables only what the current selection allows.
     */
    private boolean shouldBeEnabled[] = { 
            true, // openDeviceButton
            true, // openDeviceMenuItem
            true, // removePermission remove My Permissions
            true, // shareWithMenuItem
            true, //showPropertiesMenuItem
    };
    

    private HomeTabsPanel tabsPanelParent;
    private lorlelin.webTop.client.gui35.a.InfoAreaPanel tabInformationArea;

    /**
     * Refreshes rows in response to updateDevice. The constructor queues the object on the event
     * thread, so creating one is all a caller does. run refreshes status for the row whose device
     * equals the given one and for every row whose device type is 11, then fires cell updates for
     * columns 0 and 1.
     */
    class DeviceUpdater implements Runnable{
        DeviceItem deviceItem;
        public DeviceUpdater(DeviceItem deviceItemIn){
            deviceItem = deviceItemIn;
            SwingUtilities.invokeLater(this);
        }
        public void run(){
            DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
            int rowCount = table.getRowCount();
            for (int i=0; i<rowCount; i++){
                UserEntry cell = (UserEntry)tableModel.getValueAt(i, 0);
                DeviceItem rowDeviceItem = cell.rowIBelongTo.getAssociatedDeviceItem();
                if ((rowDeviceItem.equals(deviceItem)) || (rowDeviceItem.getType().intValue() == 11)){
                    cell.rowIBelongTo.refreshStatus();
                    tableModel.fireTableCellUpdated(i, 0);
                    tableModel.fireTableCellUpdated(i, 1);
                }
            }
            table.repaint();
            // A status refresh can change a row's enabled flag, so the Open button state is
            // recomputed afterwards.
            setOpenButtonForSelectedItem();
        }
    }

    /**
     * Order matters here: mainPanelLayout must be read before the setup methods add constraints to
     * it. listItems and the sort fields must exist before setupScrollPane, because that populates
     * and sorts the rows.
     */
    private void init() {
        online=true;
        
        setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);

        setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

        mainPanelLayout = (GridBagLayout)getLayout();

        currentColumnBeingSorted = 1;
        currentSortDirection = 1;
        // Default so selectedRows is never null before the table fires its first selection event.
        selectedRows = new int[] {0};

        listItems = new Vector(10, 10);

        setupScrollPane();    
        setupButtonPanel();
        setupRightClickMenu();
        setupTabInformationArea();

        // Register with the authorization server as a listener for events.        
        CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this);
        // Presence changes come back through online and offline, which both rebuild the tab.
        UserPresenceManager.getSingleton().addListener(this);
    
        // Of these components, only the table and the Open button stay focusable, which matches
        // the Tab binding that jumps from the table straight to the button.
        buttonPanel.setFocusable(false);
        scrollPane.setFocusable(false);
        scrollPane.getVerticalScrollBar().setFocusable(false);
        setFocusable(false);
    }
    

    /**
     * The GridBagLayout passed to super is what init reads back as mainPanelLayout. All components
     * are built inside init on the event thread, so fields such as table stay null until that
     * runnable has run.
     */
    public TheirStuffPanel(HomeTabsPanel tabsPanelParentIn){
        super(new GridBagLayout());
        System.out.println("CREATING THEIR STUFF TAB");
        tabsPanelParent = tabsPanelParentIn;
        
        Runnable runner = new Runnable()
        {
            public void run()
            {
                init();
            }   
        };
        ThreadUtil.runOnEventThread(runner);
    }

    /**
     * Adds the titled information area (the tab icon, title and description text) to the right of
     * the scroll pane in the main grid.
     */
    private void setupTabInformationArea() {
        tabInformationArea = new lorlelin.webTop.client.gui35.a.InfoAreaPanel();
        tabInformationArea.setTopic(ImageUtilities.IMAGE_ICON_TAB_THEIR_STUFF_MEDIUM, UIStrings.STRING_TAB_THEIR_STUFF_TITLE);
        tabInformationArea.setText(UIStrings.STRING_TAB_THEIR_STUFF_INFORMATION);
        add(tabInformationArea);
        mainPanelLayout.setConstraints(tabInformationArea, new SVGridBagConstraints(1, 1, 1, 2, 0, 0, new Insets(16,17,16,17), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }

    /**
     * Acts only on a real change. Coming online re-enables a control only if shouldBeEnabled
     * allows it; for example, if the selected row is disabled, Open stays grey. Going offline
     * disables all five controls and clears the popup's menu selection.
     */
    public void setOnline(boolean onlineIn){
        if (onlineIn != online){
            online = onlineIn;
            if (online){
                if (shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON]){
                    openDeviceButton.setEnabled(true);
                }
                if (shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM]){
                    openDeviceMenuItem.setEnabled(true);
                }
                if (shouldBeEnabled[SBE_REMOVE_MY_PERMISSION_MENU_ITEM]){
                    removeMyPermissionMenuItem.setEnabled(true);
                }
                if (shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM]){
                    shareWithMenuItem.setEnabled(true);
                }
                if (shouldBeEnabled[SBE_SHOW_PROPERTIES_MENU_ITEM]){
                    showPropertiesMenuItem.setEnabled(true);
                }
            } else {
                openDeviceButton.setEnabled(false);
                openDeviceMenuItem.setEnabled(false);
                removeMyPermissionMenuItem.setEnabled(false);
                shareWithMenuItem.setEnabled(false);
                showPropertiesMenuItem.setEnabled(false);
                rightClickMenu.menuSelectionChanged(false);
            }
        }
    }
    
    /**
     * Undoes both registrations made in init; without this, the singletons keep a reference to the
     * panel and keep triggering updateTab.
     */
    public void close() {
        CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(this);
        UserPresenceManager.getSingleton().removeListener(this);
    }
    
    /**
     * Caps the preferred height at 500 while keeping the width; a computed 640x720 becomes
     * 640x500.
     */
    public Dimension getPreferredSize() {
        Dimension maxSizeBehaviorWeWant = super.getPreferredSize();
        if (maxSizeBehaviorWeWant.height > 500) {
            maxSizeBehaviorWeWant.height = 500;
        }
        return maxSizeBehaviorWeWant;
    }
        
        
    /**
     * Rebuilds the rows from the root user's grants, keeping a device only if DeviceAccessControl
     * allows it, its node is not owned by the root user, and its type is not 100. The rows are
     * then re-sorted with the current column and direction, so a refresh keeps the user's chosen
     * order.
     */
    private synchronized void populateListItemsFromDatabase() {
        listItems.removeAllElements();
        List clientGrantItems = AuthorizationUtil.getRootUser().getGrants();
        for (int i=0; i<clientGrantItems.size(); i++){
            ClientGrantItem clientGrantItem = (ClientGrantItem)clientGrantItems.get(i);
            DeviceItem deviceItem = clientGrantItem.getDeviceItem();
            if (lorlelin.webTop.device.DeviceAccessControl.isDeviceAllowed(deviceItem)){
                if (!NodeUtil.isOwnedByRootUser(deviceItem.getNode())){
                    if (deviceItem.getType().intValue() != 100){
                        DeviceListRow newListItem = new DeviceListRow(deviceItem);
                        listItems.addElement(newListItem);
                    }
                }
            }
        }
        
        sort(currentColumnBeingSorted, currentSortDirection);
    }
        
    /**
     * Wraps the label in a transparent, gapless, left-aligned FlowLayout panel, so the label keeps
     * its preferred width while the wrapper stretches horizontally.
     */
    private void setupBlurb() {
        JPanel panelBlurbContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        panelBlurbContainer.setOpaque(false);
            
        panelBlurb = new SVStyleLabel(UIStrings.STRING_THEIR_STUFF_TAB_BLURB, SVStyle.FONT_MN35_TAB_STANDARD);
        panelBlurb.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        panelBlurb.setOpaque(false);
        panelBlurb.setAntiAliasing(true);
            
        panelBlurbContainer.add (panelBlurb);
            
        add (panelBlurbContainer);
            
        mainPanelLayout.setConstraints (panelBlurbContainer, new SVGridBagConstraints (0, 0, 1, 1, 100, 0, new Insets (10, 3, 10, 0), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }


    /**
     * The first two column names are image ids turned into text rather than readable labels; only
     * the third is a localized header.
     */
    private void setupScrollPane() {
        columnNames.addElement(Integer.toString(ImageUtilities.IMAGE_ICON_FLAG_GENERAL));
        columnNames.addElement(Integer.toString(ImageUtilities.IMAGE_ICON_DEVICE_GENERAL));
        columnNames.addElement(UIStrings.getString(UIStrings.STRING_THEIR_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME));
        
        // Rows are loaded and sorted before the JTable is built, so the model starts with the
        // filled vector.
        populateListItemsFromDatabase();
        table = new JTable(listItems, columnNames);
        table.setRowHeight ( 18 );
        table.setOpaque(false);

        // The custom selection model must be installed before the selection listener is added
        // below. That listener is attached to whatever getSelectionModel returns, and adding it
        // earlier would bind it to the default model that this call replaces.
        theirStuffListSelectionModel = new RowSelectionModel(table, false);
        table.setSelectionModel(theirStuffListSelectionModel);

        // Override the default Renderers
        setTableRenderers();
        
        table.getTableHeader().setReorderingAllowed (false);
        table.getTableHeader().addMouseListener(this);
        table.addMouseListener(this);
        table.addKeyListener(this);
        
        // Determine when the selection changes.
        table.getSelectionModel().addListSelectionListener (this);
        
        // Columns 0 and 1 are fixed width, so with this mode the name column absorbs all resizing.
        table.setAutoResizeMode (table.AUTO_RESIZE_LAST_COLUMN);
        table.setColumnSelectionAllowed (false);
        table.setRowSelectionAllowed (true);
        table.setDragEnabled (false);
        table.setShowGrid (false);
        table.setIntercellSpacing (new Dimension (1, 0));
        // With single selection, selectedRows holds at most one index, so each loop over it runs
        // zero times or once.
        table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        
        // Both key bindings go into the table's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, where
        // JTable keeps its own Tab and Enter actions, so they take their place.
        addExpectedTabKeyBehavior();
        overrideDefaultEnterKeyBehavior();
            
        setupEmptyInfoPanel();
        
        tableBackgroundPanelLayout = new GridBagLayout();
        tableBackgroundPanel = new SVRoundedGradientImagePanel(tableBackgroundPanelLayout);

        tableBackgroundPanel.setGradient(8,
                SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_TOP, 4,
                SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM);
        
        // Add watermark
        tableBackgroundPanel.setWatermark(ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER, 1313);    
        
        // Show the empty info panel when there are no items, the table otherwise.
        if(listItems.size() == 0) {
            // The background panel holds at most one child at index 0, either the table or
            // emptyInfoPanel, with fill BOTH. Checking component 0 therefore tells which one is
            // showing, and updateTab uses the same swap.
            if (tableBackgroundPanel.getComponents().length == 0) {
                tableBackgroundPanel.add(emptyInfoPanel);
                tableBackgroundPanelLayout.setConstraints(emptyInfoPanel, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            } else {
                if (tableBackgroundPanel.getComponent(0) == table) {
                    tableBackgroundPanel.remove(table);
                    tableBackgroundPanel.add(emptyInfoPanel);
                    tableBackgroundPanelLayout.setConstraints(emptyInfoPanel, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                }
            }
        } else {
            if (tableBackgroundPanel.getComponents().length == 0) {
                tableBackgroundPanel.add(table);
                tableBackgroundPanelLayout.setConstraints(table, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            } else {
                if (tableBackgroundPanel.getComponent(0) == emptyInfoPanel) {
                    tableBackgroundPanel.remove(emptyInfoPanel);
                    tableBackgroundPanel.add(table);
                    tableBackgroundPanelLayout.setConstraints(table, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                }
            }
        }

        // The scroll pane views the background panel rather than the table directly, so the
        // gradient and watermark fill the area behind and below the rows. The vertical bar is
        // always shown.
        scrollPane = new JScrollPane (tableBackgroundPanel,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        scrollPane.addMouseListener(this);
        
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
        scrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));
        scrollPane.setOpaque(false);
        scrollPane.setBackground(SVStyle.getColor(SVStyle.COLOR_LIST_UNSELECTED_BACKGROUND_2));
        add (scrollPane);

        mainPanelLayout.setConstraints (scrollPane, new SVGridBagConstraints (0, 1, 1, 1, 100, 100, new Insets (16, 17, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
    }
    

    /**
     * Builds the placeholder shown in place of the table when no shared device passes the filter:
     * a read-only, transparent HTML pane whose activated links go to hyperlinkUpdate.
     */
    private void setupEmptyInfoPanel() {
        emptyInfoPanelLayout = new GridBagLayout();
        emptyInfoPanel = new JPanel(emptyInfoPanelLayout);
        emptyInfoPanel.setOpaque(false);
        
        SVHTMLTextPane emptyInfoText = new SVHTMLTextPane();
        emptyInfoText.setEditable(false);
        emptyInfoText.setEditorKit(new HTMLEditorKit());
        emptyInfoText.addHyperlinkListener(this);
        emptyInfoText.setOpaque(false);
        // A null cursor makes the pane inherit its parent's cursor instead of showing a text
        // cursor.
        emptyInfoText.setCursor(null);
        
        String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURLWithReplace("URL_INVITEE_REGISTRATION", "%%encryptedUserItemID%%", 
                encryptedUserItemID);
        
        emptyInfoText.setText("");
        
        emptyInfoText.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD), SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS);
        emptyInfoPanel.add(emptyInfoText);
        emptyInfoPanelLayout.setConstraints(emptyInfoText, new GridBagConstraints (0, 0, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets (10, 10, 10, 10), 0, 0));
    }
    
    /**
     * JTable's own Enter action moves the selection to the next row; binding Enter to a no-op
     * stops that, and keyTyped opens the selection on Enter instead.
     */
    private void overrideDefaultEnterKeyBehavior() {
        // Override default enter keystroke
        AbstractAction overrideEnterKeyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Do nothing
            }
        };
        KeyStroke enterKey = KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0);
        table.getActionMap().put("CustomAction", overrideEnterKeyAction);
        table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enterKey, "CustomAction");
    }
        
                    
    /**
     * Replaces JTable's Tab action, which moves between cells, with a jump to the Open button.
     */
    private void addExpectedTabKeyBehavior() {
        // Add the expected tab key behavior
        AbstractAction tabAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                openDeviceButton.requestFocus();
            }
        };
        KeyStroke tabKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        table.getActionMap().put("TabAction", tabAction);
        table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(tabKey, "TabAction");
    }




    /**
     * One SortHeaderRenderer, given this panel, draws all three headers and reads the sort state
     * back through getSortColumn and getSortDirection. DefaultTableModel reports Object for every
     * column, so the three setDefaultEditor calls all clear the same Object editor; with no editor
     * found, JTable cannot start editing any cell.
     */
    private void setTableRenderers() {
        // Override the default table header renderer
        lorlelin.webTop.client.gui3.g.SortHeaderRenderer headerRenderer = new lorlelin.webTop.client.gui3.g.SortHeaderRenderer(this);

        table.getTableHeader().getColumnModel().getColumn(0).setCellRenderer(new UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);
        table.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setMinWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setResizable(false);
        table.setDefaultEditor((table.getColumnClass(0)), null);

        table.getTableHeader().getColumnModel().getColumn(1).setCellRenderer(new UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer(headerRenderer);
        table.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setMinWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
        table.setDefaultEditor((table.getColumnClass(1)), null);
                
        table.getTableHeader().getColumnModel().getColumn(2).setCellRenderer(new UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer(headerRenderer);
        // 150 matches COLUMN_MIN_WIDTH_NAME, so the preferred width is raised only when it is
        // below that minimum.
        if (table.getTableHeader().getColumnModel().getColumn(2).getPreferredWidth() < 150) {
            table.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth(COLUMN_MIN_WIDTH_NAME);
        }
        table.getTableHeader().getColumnModel().getColumn(2).setCellEditor(null);
        table.setDefaultEditor((table.getColumnClass(2)), null);
    }
    
    private void setupButtonPanel() {
        GridBagLayout buttonPanelLayout = new GridBagLayout();
        buttonPanel = new JPanel (buttonPanelLayout);
        buttonPanel.setOpaque(false);
        
        
        openDeviceButton = new SVStyleButton(UIStrings.STRING_BUTTON_OPEN, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OPEN_DEVICE_SMALL);
        openDeviceButton.addActionListener (this);
        // Open starts disabled in both the record and the button, until a selection change in
        // setOpenButtonForSelectedItem turns it on.
        shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
        openDeviceButton.setEnabled(false);
        buttonPanel.add (openDeviceButton);
        buttonPanelLayout.setConstraints (openDeviceButton, new SVGridBagConstraints (2, 0, 1, 1, 100, 0, new Insets (0, 0, 0, 0), GridBagConstraints.EAST, GridBagConstraints.NONE));

        add (buttonPanel);
        mainPanelLayout.setConstraints (buttonPanel, new SVGridBagConstraints (0, 2, 1, 1, 100, 0, new Insets (16, 10, 16, 0), GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL));
    }

    /**
     * Each menu item is built with this panel as its listener and the popup as its parent, so
     * clicks arrive in actionPerformed.
     */
    private void setupRightClickMenu() {
        rightClickMenu = new JPopupMenu();

        openDeviceMenuItem = new SVStyleMenuItem(UIStrings.STRING_CONTEXT_MENU_OPEN, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
        shareWithMenuItem = new SVStyleMenuItem(UIStrings.STRING_CONTEXT_MENU_SHARE_WITH, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
        removeMyPermissionMenuItem = new SVStyleMenuItem(UIStrings.STRING_CONTEXT_MENU_REMOVE_MY_PERMISSIONS, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
        showPropertiesMenuItem = new SVStyleMenuItem(UIStrings.STRING_CONTEXT_MENU_SHOW_PROPERTIES, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
        
        add (rightClickMenu);
    }
    
    /**
     * Dispatches on the event source. The Open button and the Open menu item take the same path;
     * the other items act on each selected device in turn.
     */
    public void actionPerformed (ActionEvent e) {
        if (e.getSource() == openDeviceButton) {
            openSelectedDevices();
        } else if (e.getSource() == openDeviceMenuItem) {
            openSelectedDevices();
        } else if (e.getSource() == shareWithMenuItem) {
            shareSelectedDevices();
        } else if (e.getSource() == showPropertiesMenuItem) {
            // getSelectedDevices builds its vector from selectedRows in order, so element i pairs
            // with selectedRows[i] to get that row's state for the dialog.
            Vector vector = getSelectedDevices();
            for (int i=0; i<vector.size(); i++) {
                DeviceItem deviceItem = (DeviceItem)vector.elementAt(i);
                DeviceListRow row = (DeviceListRow)listItems.elementAt(selectedRows[i]);
                
                DevicePropertiesDialog.doDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), deviceItem, row.getState());
            }
        } else if (e.getSource() == removeMyPermissionMenuItem) {
            Vector vector = getSelectedDevices();
            for (int i=0; i<vector.size(); i++) {
                DeviceItem deviceItem = (DeviceItem)vector.elementAt(i);
                
                // The confirm text is the localized prefix, a space, the device name and a
                // question mark, localized again as a whole before display.
                String contents =
                        UIStrings.getString(UIStrings.STRING_THEIR_STUFF_TAB_SURE_REMOVE_PERMISSIONS).toString()
                        + " "
                        + deviceItem.getName()
                        + "?";
                                
                if (SVOptionPane.showConfirmDialog(null, new SVNonConstantString(SVStyle.internationalizeText(contents, true, false)), UIStrings.STRING_THEIR_STUFF_TAB_CONFIRM_REMOVE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // Only a Yes answer deletes the permission. The top-level frame is then
                    // invalidated and repainted.
                    AuthorizationUtil.executeDeletePermissionForRootUserTransaction(deviceItem, false);
                    lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame().invalidate();
                    lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame().repaint();
                }
            }
        }
    }

    /**
     * Clears each row's own selected flag, which is separate from the table's selection model.
     */
    private void unselectAll (){
        for (int i=0; i<listItems.size(); i++){
            DeviceListRow listItem = (DeviceListRow)listItems.elementAt(i);
            listItem.setSelected(false);
        }
    }
    
    /**
     * Makes the pressed row the only DeviceListRow with its selected flag set; events from any
     * other source are ignored.
     */
    public void mousePressed (MouseEvent e){
        if (e.getSource() instanceof DeviceListRow){
            DeviceListRow cast = (DeviceListRow)e.getSource();
            unselectAll();
            cast.setSelected(true);
        }
    }

    /**
     * Left clicks first store the selected device id, so a header sort can restore the selection
     * afterwards. For example, when the table is sorted on column 1 in direction 1, clicking
     * column 2 sorts column 2 in direction 1, and clicking it again gives direction -1.
     */
    public void mouseClicked (MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
            rememberSelection();
            if (e.getSource() == table.getTableHeader()) {
                JTableHeader cast = table.getTableHeader();
                int columnClicked = cast.getColumnModel().getColumnIndexAtX (e.getX());
                
                if (columnClicked == currentColumnBeingSorted) {
                    if (currentSortDirection == 1) {
                        currentSortDirection = -1;
                    } else {
                        currentSortDirection = 1;
                    }
                } else {
                    currentColumnBeingSorted = columnClicked;
                    currentSortDirection = 1;
                }
                
                sort (currentColumnBeingSorted, currentSortDirection);
                // Sorting moves rows while the selection stays on the same index, so the
                // remembered device is reselected by id.
                selectAccordingToMemory();
            } else if (e.getSource() == table) {
                // A double click opens the devices only if it landed on the row the selection
                // model last recorded a click on. A disabled row gets an explanation dialog
                // instead.
                if (e.getClickCount() == 2) {
                    int clickedIndex = table.getSelectedRow();
                    if ((clickedIndex > -1) && (clickedIndex < table.getModel().getRowCount())) {
                        Object selectedItem = table.getModel().getValueAt(clickedIndex, 0);
                        if ((clickedIndex >= 0) && (selectedItem != null) && (selectedItem instanceof UserEntry)) {
                            UserEntry cast = ( UserEntry)selectedItem;
                            int indexOfLastItemClickedOn = ((RowSelectionModel)table.getSelectionModel()).getLastItemUserClickedOn();
                            Object lastSelectedItem = table.getModel().getValueAt(indexOfLastItemClickedOn, 0);
                            if (lastSelectedItem == cast) {
                                if (cast.rowIBelongTo.enabled)
                                    openSelectedDevices();
                                else {
                                    SVOptionPane.showMessageDialog (this, UIStrings.STRING_CANT_OPEN_DISABLED_ITEMS_MESSAGE, UIStrings.STRING_CANT_OPEN_DISABLED_ITEMS_TITLE, JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        }
                    }
                }
            } else if (e.getSource() == scrollPane) {
            }
        } else if (e.getButton() == MouseEvent.BUTTON3) {            
            // Check to see if the control key is pressed by the user
            if (table.rowAtPoint (e.getPoint()) != -1) {
                // A right click over a row first selects that row unless Ctrl is held.
                // setRowSelectionInterval fires valueChanged synchronously, so selectedRows
                // already holds the new row when the loop below reads it.
                int mod = e.getModifiersEx();
                if ((mod & InputEvent.CTRL_DOWN_MASK) == 0) {
                    table.setRowSelectionInterval (table.rowAtPoint (e.getPoint()), table.rowAtPoint (e.getPoint()));
                }
            
                // Every menu state is reset to its default before the selected rows are checked:
                // Open off, the other three on. Each flag can be turned on only while online, but
                // the checks below disable controls whatever the online state.
                shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] = false;
                openDeviceMenuItem.setEnabled(false);
                shouldBeEnabled[SBE_REMOVE_MY_PERMISSION_MENU_ITEM] = true;
                if (online){
                    removeMyPermissionMenuItem.setEnabled(true);
                }
                shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] = true;
                if (online){
                    shareWithMenuItem.setEnabled(true);
                }
                shouldBeEnabled[SBE_SHOW_PROPERTIES_MENU_ITEM] = true;
                if (online){
                    showPropertiesMenuItem.setEnabled(true);
                }
            
            
                // For each selected row: an enabled row enables Open; a device whose node the root
                // user owns disables removing my permission; and sharing is disabled when
                // permission 1 is not enabled for the root user or when the row state is 4.
                for (int i=0; i<selectedRows.length; i++) {
                    DeviceListRow row = (DeviceListRow)listItems.elementAt(selectedRows[i]);
                
                    if (row.enabled) {
                        shouldBeEnabled[SBE_OPEN_DEVICE_MENU_ITEM] = true;
                        if (online){
                            openDeviceMenuItem.setEnabled(true);
                        }
                    }

                    boolean isOwner = NodeUtil.isOwnedByRootUser(row.getAssociatedDeviceItem().getNode());
                    if (isOwner) {
                        shouldBeEnabled[SBE_REMOVE_MY_PERMISSION_MENU_ITEM] = false;
                        removeMyPermissionMenuItem.setEnabled(false);
                    }
                    boolean isAdmin = 
                            AuthorizationUtil.isPermissionEnabledForRootUser(
                                    row.getAssociatedDeviceItem(), 1);
                    if (!isAdmin){
                        shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] = false;
                        shareWithMenuItem.setEnabled(false);
                    }
                    if (row.getState() == 4){
                        shouldBeEnabled[SBE_SHARE_WITH_MENU_ITEM] = false;
                        shareWithMenuItem.setEnabled(false);
                    }
                }
                rightClickMenu.show (e.getComponent(), e.getX(), e.getY());
            }
        }
    }
    
    /**
     * Acts only on selected rows that are enabled. A device that needs an upgrade notifies its
     * owner and shows an upgrade message. A grant that has not been accepted offers the alert
     * manager dialog for that grant. Otherwise the device is opened, except that a node NodeUtil
     * flags as a disabled NAS on the LAN shows a warning and returns, so later devices in the
     * vector are not opened.
     */
    public void openSelectedDevices() {
        int nasWarningShown = 0;
        if (selectedRows.length > 0) {
            Vector devices = getSelectedAndEnabledDevices();
            for (int i=0; i<devices.size(); i++) {
                DeviceItem deviceItemThatIwantToOpen =(DeviceItem) devices.elementAt(i);
                            
                if (!DeviceItemUtil.isUpgradeNeededNow(deviceItemThatIwantToOpen)) {
                    GrantItem grantForDeviceThatIwantToOpen = GrantItemUtil.findGrantForRootUser(deviceItemThatIwantToOpen);
                    
                    // If it isn't accepted, ask user if they want to go to the 
                    // alertManager panel that shows the invitation to see
                    // if they want to accept it at this time or not.
                    if (!grantForDeviceThatIwantToOpen.isAccepted()) {
                        int answer = SVOptionPane.showConfirmDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 
                                UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE, UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (answer == JOptionPane.OK_OPTION){
                            lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 
                                    grantForDeviceThatIwantToOpen).setVisible(true);
                        }
                    } else {
                        if (NodeUtil.isPririTiaDisabledNasOnLAN(deviceItemThatIwantToOpen.getNode()) && nasWarningShown == 0){
                            nasWarningShown = 1;
                            SVOptionPane.showMessageDialog(this, UIStrings.STRING_ID_SHARESPACE_WARNING, UIStrings.STRING_APPLICATION_TITLE, JOptionPane.PLAIN_MESSAGE);
                            return;
                        } else {
                            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)deviceItemThatIwantToOpen);
                        }
                    }
                } else {
                    UserItem owner = deviceItemThatIwantToOpen.getNode().getOwner();
                    sendSomeoneTriedToUseYourDeviceNote(owner);
                    
                    String deviceTypeName = DeviceItemUtil.getDeviceTypeName(deviceItemThatIwantToOpen);
                    
                    SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 
                            new SVNonConstantString(SVStyle.internationalizeText(
                                    UIStrings.getStringWithTokenReplace(UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_MESSAGE, 
                                            "DEVICE_TYPE", deviceTypeName
                                    ), true, false))
                            , UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_TITLE, JOptionPane.PLAIN_MESSAGE);

                }
                
            }
        }
    }
    
    /**
     * Creates a note for the device owner whose body is the upgrade string with TOKEN_PRICING_URL
     * replaced by this user's annual pricing URL; the numeric arguments are passed as they stand.
     */
    private void sendSomeoneTriedToUseYourDeviceNote(UserItem userWhoDoesntHavePaidService) {
        String thisUsersAnnualPricingURL = Upsell.getThisUsersAnnualPricingURL();
        
        NoteUtil.transactionCreateNote(
                (ClientUserItem)userWhoDoesntHavePaidService, 
                1000, 
                2000,
                UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPGRADE_USER_TRIED_TO_USE_YOUR_SHARE, 
                        TOKEN_PRICING_URL, thisUsersAnnualPricingURL).toString(), // body
                "", // command
                1000);
    }

    /**
     * Runs for every selected device, enabled or not. When no upgrade is needed, an unaccepted
     * grant leads to the alert manager dialog, and an accepted one starts a sharing wizard. When
     * an upgrade is needed, an owner who is the root user is sent to Upsell.doUpsell(3), and
     * anyone else sees a message that the owner is limited.
     */
    public void shareSelectedDevices() {
        if (selectedRows.length > 0) {
            Vector devices = getSelectedDevices();
            for (int i=0; i<devices.size(); i++) {
                GrantItem grant = GrantItemUtil.findGrantForRootUser((DeviceItem)devices.elementAt(i));
                UserItem rootUser = AuthorizationUtil.getRootUser();
                DeviceItem deviceToShare = grant.getDeviceItem();
                UserItem deviceOwner = deviceToShare.getNode().getOwner();
                
                if (!DeviceItemUtil.isUpgradeNeededNow(deviceToShare))
                {
                    if (!grant.isAccepted() ) {
                        int answer = SVOptionPane.showConfirmDialog(null,
                                    UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE,
                                    UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE,
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                            // Without the braces, only the dialog call is conditional on OK;
                            // cancelling does nothing further for this device.
                            if (answer == JOptionPane.OK_OPTION)
                                lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grant).setVisible(true);
                    } else {
                        // Pick the sharing wizard by device type.
                        WizardDialog wizard;
                        // Wizard id by device type: type 10 gives wizard 16, type 12 gives wizard
                        // 17, and any other type gives wizard 14.
                        if (deviceToShare.getType().intValue() == 10) {
                            wizard = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 16);
                        } else if (deviceToShare.getType().intValue() == 12) {
                            wizard = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 17);
                        } else {
                            wizard = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 14);
                        }
                        wizard.getWizardPayload().setDeviceToShare(deviceToShare);                        
                                                                    
                        wizard.startModalWizard(0);
                        // The outcome is read from the payload as soon as startModalWizard
                        // returns, so that call must not return before the wizard ends.
                        boolean shareWizardCompletedSuccessfully = wizard.getWizardPayload().didWizardComplete();
                        if (shareWizardCompletedSuccessfully) {
                            AuthorizationAgent authAgent = wizard.getWizardPayload().getAuthorizationAgent();
                            
                            // The user who received the share is resolved through the wizard's
                            // authorization agent, and that user's grant on the shared device
                            // supplies the id checked below.
                            UserItem userReceivingShare = 
                                    (UserItem)authAgent.getLocalReference(
                                            wizard.getWizardPayload().getUserItemFromLastUserGivenAGrant());
                            GrantItem grantData = 
                                    GrantItemUtil.findGrant(userReceivingShare, wizard.getWizardPayload().getDeviceToShare());
                            long iDOfAddedDeviceItem = grantData.getGrantItemId();
                                    
                            if (iDOfAddedDeviceItem != -1) {
                                // Open sharing tab and select the newly shared device.
                                        
                                tabsPanelParent.setSelectedTab(3);
                                // A grant id other than -1 switches the parent to tab 3 and has
                                // the sharing tab select the entry it just added.
                                tabsPanelParent.getSharingTab().selectIDJustAdded();
                            }
                                        
                            // Show the user
                            displaySuccessfulShareDialog(wizard.getWizardPayload().getDeviceToShare(), wizard.getWizardPayload().getUsersSuccessfullySharedWith());
                        }
                    }
                } else {
                    boolean rootOwnsDevice = deviceOwner.equals(rootUser);
                    if (rootOwnsDevice) {
                        Upsell.doUpsell(3);
                    } else {
                        SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 
                            UIStrings.STRING_CANT_ACCESS_OWNER_IS_LIMITED);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the HTML for the success dialog. When permission 1 is enabled for the root user, the
     * UNKNOWN_COMPUTER templates are used, which leave out the computer name; otherwise the
     * KNOWN_COMPUTER templates include it. Exactly one user gives a single-user sentence; any
     * other count, zero included, takes the list branch.
     */
    private void displaySuccessfulShareDialog(DeviceItem deviceShared, Vector usersSuccessfullySharedWith) {
        String deviceName = deviceShared.getName();
        String computerName = deviceShared.getNode().getNodeName();
        Vector allUsersSharedWith = usersSuccessfullySharedWith;
        boolean sharedWithServer = AuthorizationUtil.isPermissionEnabledForRootUser(deviceShared, 1);
            
        String htmlStart = "<HTML>";
        String title = UIStrings.getString(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_TITLE).toString();
        String message;
        if (allUsersSharedWith.size() == 1) {
            UserItem userSharedWith = (UserItem)allUsersSharedWith.elementAt(0);
            String imageURLForPerson = ImageUtilities.getImageURL(ImageUtilities.IMAGE_ICON_PERSON_SMALL).toString();
            String nameOfUserSharedWith = UserItemUtil.getFullName(userSharedWith);
            String deviceImageUrl = ImageUtilities.getImageURL(ImageUtilities.getSmallDeviceIconID(deviceShared)).toString();
        
            if (sharedWithServer) {
                message = htmlStart + UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_UNKNOWN_COMPUTER,
                        "PERSON_IMAGE_URL", imageURLForPerson,
                        "PERSON", nameOfUserSharedWith,
                        "IMAGE_URL", deviceImageUrl,
                        "DEVICE", deviceName
                        );
            } else {
                message = htmlStart + UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_KNOWN_COMPUTER,
                        "PERSON_IMAGE_URL", imageURLForPerson,
                        "PERSON", nameOfUserSharedWith,
                        "IMAGE_URL", deviceImageUrl,
                         "DEVICE", deviceName,
                         "COMPUTER", computerName);
            }
        } else {
            String firstLine;
            if (sharedWithServer) {
                firstLine = htmlStart +
                        UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_UNKNOWN_COMPUTER, 
                        "IMAGE_URL", ImageUtilities.getImageURL(ImageUtilities.getSmallDeviceIconID(deviceShared)).toString(), 
                        "DEVICE", deviceName);
            } else {
                firstLine = htmlStart +
                        UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_KNOWN_COMPUTER, 
                        "IMAGE_URL", ImageUtilities.getImageURL(ImageUtilities.getSmallDeviceIconID(deviceShared)).toString(), 
                        "DEVICE", deviceName, 
                        "COMPUTER", computerName);
            }


            String blankImageUrl = ImageUtilities.getImageURL(ImageUtilities.IMAGE_ICON_BLANK_SMALL).toString();
            // The list branch uses a first line about the device, then an ordered list whose
            // bullet is a blank image, with one LI per user. Three users give the first line, an
            // OL with three LI entries, then </OL></HTML>.
            String imageHTMLForUsers = firstLine + "<OL style=\"list-style-image:url(" + blankImageUrl + ")\">";
            String nameOfUser;
            UserItem currentUser;

        
            for (int i=0; i<allUsersSharedWith.size(); i++) {
                currentUser = (UserItem)allUsersSharedWith.elementAt(i);
                nameOfUser = UserItemUtil.getFullName(currentUser);
            
                imageHTMLForUsers += "<LI>" + UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_ADDITIONAL_USER,
                        "IMAGE_URL", ImageUtilities.getImageURL(ImageUtilities.IMAGE_ICON_PERSON_SMALL).toString(),
                        "PERSON", nameOfUser) + "</LI>";
            }
        
            imageHTMLForUsers += "</OL>";
        
            message = imageHTMLForUsers + "</HTML>";
        }
        
        System.out.println("Share Message = " + message);
        // The built message and title are shown through SVDontBugMeDialog with id 4 as an
        // information message.
        new SVDontBugMeDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 4, JOptionPane.INFORMATION_MESSAGE, new SVNonConstantString(message), new SVNonConstantString(title), null);
    }
    
    /**
     * Returns the device items of the selected rows that are enabled, in selectedRows order; it is
     * empty if none qualify.
     */
    public Vector getSelectedAndEnabledDevices() {
        Vector selectedDevices = new Vector(0, 1);
        for (int i=0; i<selectedRows.length; i++) {
            DeviceListRow row = (DeviceListRow)listItems.elementAt(selectedRows[i]);
            if (row.enabled) {
                DeviceItem deviceItem = row.getAssociatedDeviceItem();
                selectedDevices.add(deviceItem);
            }
        }
        
        return selectedDevices;
    }

    /**
     * Same as getSelectedAndEnabledDevices but with no enabled filter, so disabled rows are
     * included.
     */
    public Vector getSelectedDevices() {
        Vector selectedDevices = new Vector(0, 1);
        for (int i=0; i<selectedRows.length; i++) {
            DeviceListRow row = (DeviceListRow)listItems.elementAt(selectedRows[i]);
            DeviceItem deviceItem = row.getAssociatedDeviceItem();
            selectedDevices.add(deviceItem);
        }
        
        return selectedDevices;
    }

    /**
     * Maps a point in table coordinates to its row's device, or null when the point is below or
     * outside every row.
     */
    public DeviceItem getClickedDeviceItem(Point p) {
        int row = table.rowAtPoint(p);
        if (row < 0) {
            return null;
        }
        
        DeviceListRow theirStuffListItem = (DeviceListRow)listItems.elementAt(row);
        return theirStuffListItem.getAssociatedDeviceItem();
    }

    /**
     * Sorts the model's row vector in place. No table-model event is fired, so the repaint is what
     * shows the new order, and the selection stays on the same indices.
     */
    public void sort (int column, int direction) {
        Collections.sort (listItems, new RowComparator(column, direction));
        repaint();
    }
        
    public int getSortColumn() {
        return currentColumnBeingSorted;
    }
        
    public int getSortDirection() {
        return currentSortDirection;
    }
    
    public void mouseEntered (MouseEvent e) {
    }
    
    public void mouseExited (MouseEvent e) {
    }
    
    public void mouseReleased (MouseEvent e) {
    }
    
    /**
     * Re-reads selectedRows from the table and sets the Open state. Each selected row overwrites
     * the flag, so the last row decides, which under single selection is the only row. No
     * selection disables Open.
     */
    private void setOpenButtonForSelectedItem() {
        synchronized(valueChangeSynch){
            selectedRows = table.getSelectedRows();
            if (selectedRows.length > 0) {
                for (int i=0; i<selectedRows.length; i++) {
                    UserEntry cellOfRow = (UserEntry)table.getValueAt (selectedRows[i], 0);
                    if (cellOfRow.rowIBelongTo.enabled){
                        shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = true;
                        if (online){
                            openDeviceButton.setEnabled(true);
                        }
                    } else {
                        shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
                        openDeviceButton.setEnabled(false);
                    }
                }
            } else {
                shouldBeEnabled[SBE_OPEN_DEVICE_BUTTON] = false;
                openDeviceButton.setEnabled(false);
            }            
        }
    }
    /**
     * Lock around updates to selectedRows and the Open state. As an instance field initializer, it
     * runs before the constructor body, so it exists before init runs.
     */
    Object valueChangeSynch = new Object();

    public void valueChanged(ListSelectionEvent e) {
        setOpenButtonForSelectedItem();
    }
    
    /**
     * Rebuilds everything on the event thread. fireTableDataChanged makes JTable clear its
     * selection, which is why the remembered device is reselected at the end.
     */
    public void updateTab() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                populateListItemsFromDatabase();
                DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
                tableModel.fireTableDataChanged();
                
                // Adding a component that is already in this container first removes it, so
                // re-adding the table or emptyInfoPanel here leaves exactly one child.
                if(listItems.size() == 0) {
                    if ((tableBackgroundPanel.getComponents().length > 0) && (tableBackgroundPanel.getComponent(0) == table)) {
                        tableBackgroundPanel.remove(table);
                    }

                    tableBackgroundPanel.add(emptyInfoPanel);
                    tableBackgroundPanelLayout.setConstraints(emptyInfoPanel, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                } else {
                    if ((tableBackgroundPanel.getComponents().length > 0) && (tableBackgroundPanel.getComponent(0) == emptyInfoPanel)) {
                        tableBackgroundPanel.remove(emptyInfoPanel);
                    }
                    tableBackgroundPanel.add(table);
                    tableBackgroundPanelLayout.setConstraints(table, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets (0, 0, 0, 0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                }
                scrollPane.getVerticalScrollBar().repaint();
                selectAccordingToMemory();
            }
        });
    }

    /**
     * Authorization changes and both presence events all trigger the same full rebuild.
     */
    public void notifyAuthorizationChanged() {
        updateTab();
    }

    public void online(ParticipantId participantId) {
        updateTab();
    }

    public void offline(ParticipantId participantId) {
        updateTab();
    }
    
    /**
     * Stores the selected device's id in user preferences rather than a row index, so it survives
     * sorting and rebuilds; an id of -1 is not stored. For example, if the device with id 57 sits
     * on row 2 and a sort moves it to row 0, selectAccordingToMemory selects row 0.
     */
    private void rememberSelection() {
        int selectedRow = table.getSelectedRow();

        if ((selectedRow > -1) && (selectedRow < table.getRowCount())) {
            UserEntry cell = ( UserEntry)table.getModel().getValueAt(selectedRow, 0);
            long instanceIDOfExpandedDevice = cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();
            if (instanceIDOfExpandedDevice != -1) {
                UserPreferences.getUserPreferencesSingleton().setLong(UserPreferences.NAME_THEIR_STUFF_ITEM_SELECTION, instanceIDOfExpandedDevice, true);
            }
        }
    }
    
    /**
     * Queued with invokeLater, so it runs after the current event finishes; when updateTab calls
     * it, the reselection happens after the rebuild is complete.
     */
    public void selectAccordingToMemory() {
        // Reselect the remembered device on the event thread
        SwingUtilities.invokeLater (new Runnable() {
            public void run() {
                long instanceIDToSelect = UserPreferences.getUserPreferencesSingleton().getLong(UserPreferences.NAME_THEIR_STUFF_ITEM_SELECTION);

                int rowCount = table.getRowCount();
                // Selects every row whose device id matches the stored one. An
                // ArrayIndexOutOfBoundsException for a row is ignored, and the loop moves on.
                for (int i=0; i<rowCount; i++) {
                    try {
                        UserEntry cell = (UserEntry)table.getModel().getValueAt(i, 0);

                        long instanceIDOfThisRow = cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();
                        if (instanceIDToSelect == instanceIDOfThisRow) {
                            table.setRowSelectionInterval (i, i);
                        }
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                        // do nothing
                    }
                }
            }
        });
    }
    
    
    /**
     * Creating the updater queues its refresh; nothing else is needed.
     */
    public void updateDevice(DeviceItem deviceItem){
        new DeviceUpdater(deviceItem);
    }
    
    public void keyPressed(KeyEvent e) {
        
    }

    public void keyReleased(KeyEvent e) {
        
    }

    /**
     * Enter typed in the table opens the selection, and openSelectedDevices skips disabled rows.
     */
    public void keyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
            openSelectedDevices();
        }
    }

    /**
     * Only activated links that resolved to a URL are opened, through the app user's openURL.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if ((e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && (e.getURL() != null)) {
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().toString(), true);
        }
    }
}
