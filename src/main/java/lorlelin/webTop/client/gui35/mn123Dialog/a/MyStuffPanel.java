/*
 * Shows the signed-in user's own devices in a single-selection table inside a wizard step,
 * filtered to the resource type passed to the constructor, and opens the chosen device when the
 * step proceeds. The wizard calls initialize, which installs a GridBagLayout and runs init on the
 * event thread. init builds the table through setupScrollPane and registers this panel for
 * authorization and device-state notices, which close removes again. Every refresh goes through
 * populateListItemsFromDatabase, which rebuilds listItems in place; that vector is also the table
 * model's row data, so changes show once fireTableDataChanged is sent. While the list is empty, an
 * HTML info panel stands in for the table, and the last selected device id is kept in user
 * preferences and reselected after each refresh.
 */
package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.html.HTMLEditorKit;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui3.g.RowSelectionModel;
import lorlelin.webTop.client.gui3.g.SortHeaderRenderer;
import lorlelin.webTop.client.gui3.g.DeviceListRow;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.DeviceStateManager;
import lorlelin.webTop.client.gui3.DeviceStateListener;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStep;
import lorlelin.webTop.device.DeviceAccessControl;

/**
 * Acts as its own listener for table mouse and key events, for hyperlinks in the empty-list text,
 * and for authorization and device-state notices; each of these ends in a refresh, a selection
 * change or opening the selection.
 */
public class MyStuffPanel extends SVRoundedGradientImagePanel
    implements 
        AuthorizationChangeNotifyListener,
        KeyListener,
        MouseListener,
        HyperlinkListener,
        DeviceStateListener,
        WizardStep,
        SortHeaderRenderer.SortedPanel
        {
    
    private static final String TOKEN_PRICING_URL = "PRICING_URL";
    /**
     * Column 0 gets equal preferred, minimum and maximum widths in setTableRenderers, so it stays
     * at 1 pixel and cannot be resized.
     */
    public static final int COLUMN_FIXED_WIDTH_PRIORITY = 1;
    /**
     * Fixed width of column 1, pinned the same way as column 0.
     */
    public static final int COLUMN_FIXED_WIDTH_TYPE = 20;
    /**
     * Column 2 is raised to this preferred width when it is narrower; it has no maximum, and
     * AUTO_RESIZE_LAST_COLUMN hands it the table's spare width.
     */
    public static final int COLUMN_MIN_WIDTH_NAME = 150;
    public static final int COLUMN_MIN_WIDTH_COMPUTER_ON = 150;

    public Object myStuffSynchObject = new Object(); 
    
    /**
     * Read back from the layout that initialize installs just before init runs; the scroll pane is
     * placed with it at grid row 1.
     */
    private GridBagLayout mainPanelLayout;
    private GridBagLayout emptyInfoPanelLayout;
    /**
     * Shown in place of the table while listItems is empty; setupScrollPane builds it and
     * updateTab swaps it in and out.
     */
    private JPanel emptyInfoPanel;
    /**
     * Row data shared with the table model, because JTable(Vector, Vector) builds a
     * DefaultTableModel over this same vector. Clearing, filling and sorting it here therefore
     * changes what the table shows, and each element is handled as a DeviceListRow.
     */
    private Vector listItems;
    /**
     * Header values: two image-icon constants written as decimal strings for columns 0 and 1, then
     * the localized device-name caption for column 2.
     */
    private Vector columnNames = new Vector(10,10);

    private JTable table;

    /**
     * Sort state, both set to 1 in init; the pair is passed to sort after every repopulation and
     * exposed through getSortColumn and getSortDirection.
     */
    private int currentColumnBeingSorted;
    private int currentSortDirection;
    
    private AuthorizationAgent authorizationAgent;
    
    /**
     * Installed as the table's selection model, which setupScrollPane then limits to single
     * selection.
     */
    private RowSelectionModel myStuffListSelectionModel;

    /**
     * Holds either the table or emptyInfoPanel as its single grid cell and serves as the scroll
     * pane's view, so both get the same gradient and watermark background.
     */
    private SVRoundedGradientImagePanel tableBackgroundPanel;
    private GridBagLayout tableBackgroundPanelLayout;

    /**
     * Owner of this step. Its progress button is turned on only while a usable row is selected,
     * and it is disposed after a double click opens a device.
     */
    private WizardDialog wizardDialog;

    /**
     * Builds the panel contents, and registers for notices only after setupScrollPane has created
     * the table that updateTab and DeviceRefresher read.
     */
    private void init()
    {
        setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        // Gets the GridBagLayout that initialize set; with the constructor's null layout this
        // would be null and placing the scroll pane would fail, so initialize must run first.
        mainPanelLayout = (GridBagLayout)getLayout();
        
        currentColumnBeingSorted = 1;
        currentSortDirection = 1;
        
        // A fresh empty vector, filled by the first populate call inside setupScrollPane.
        listItems = new Vector(10,10);
        
        setupScrollPane();
        
        // Authorization notices reach notifyAuthorizationChanged and device-state notices reach
        // onDeviceStateChange; close removes both registrations.
        CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this);
        DeviceStateManager.getSingleton().addDeviceStateListener(this);
        setFocusable(false);
    }

    /**
     *  Possible resource types:
     */
    public static final int RESOURCE_SELECTION_TYPE_FOLDER = 1;
    public static final int RESOURCE_SELECTION_TYPE_DESKTOP = 2;
    public static final int RESOURCE_SELECTION_TYPE_VIDEO = 3;

    /**
     * One of the RESOURCE_SELECTION_TYPE constants; any other value falls to the switch default in
     * populateListItemsFromDatabase and keeps devices of every type.
     */
    private int typeOfResourceToSelect;

    /**
     * Only stores its arguments and starts with a null layout; nothing is built or registered
     * until initialize runs.
     */
    public MyStuffPanel(
            WizardDialog wizardDialogIn,
            int typeOfResourceToSelectIn
            )
    {
        super(null);
        wizardDialog = wizardDialogIn;
        typeOfResourceToSelect = typeOfResourceToSelectIn;
    }

    /**
     * Undoes the two registrations made in init so the singletons stop calling this panel; the
     * table and its own listeners are left as they are.
     */
    public void close()
    {
        CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(this);
        DeviceStateManager.getSingleton().removeDeviceStateListener(this);
    }

    /**
     * Caps only the preferred height at 500 pixels: a computed 400 by 720 becomes 400 by 500,
     * while a height of 300 is returned unchanged.
     */
    public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();
        if(dimension.height > 500)
        {
            dimension.height = 500;
        }

        return dimension;
    }
    
    /**
     * Rebuilds listItems from the root user's nodes, keeping each device that passes the type
     * filter, the shown-as-mine rule and the access check, then sorts by the stored column and
     * direction. It is synchronized on this panel, so two refreshes cannot fill the vector at the
     * same time. Any exception or null list ends the method at once after printing a numbered
     * trace, leaving the rows added so far in place, unsorted.
     */
    private synchronized void populateListItemsFromDatabase()
    {
        try {
            // Clearing first empties the vector the table model reads before refilling, so a
            // refresh that stops early shows fewer rows rather than stale ones.
            listItems.removeAllElements();
        }
        catch (Exception e) {
            System.out.println("populateListItemsFromDatabase():1");
            System.out.println("  listItems:" + listItems);
            e.printStackTrace();
            return;
        }

        boolean authent = false;
        try {
            authent = lorlelin.webTop.client.AuthenticationInfo.getIsAuthenticated();
        }
        catch (Exception e) {
            System.out.println("populateListItemsFromDatabase():2");
            e.printStackTrace();
            return;
        }

        List allOfThisUsersNodes = null;        
        try {
            // Source of all rows: every node of the root user, narrowed below to the nodes it
            // owns.
            allOfThisUsersNodes = AuthorizationUtil.getRootUser().getNodes();
        }
        catch (Exception e) {
            System.out.println("populateListItemsFromDatabase():5");
            e.printStackTrace();
            return;
        }
        
        if(allOfThisUsersNodes == null)
        {
            System.out.println("populateListItemsFromDatabase():5.5");
            return;
        }
        
        //loop through nodes to get devices
        for(int i = 0; i < allOfThisUsersNodes.size(); i++)
        {
            NodeItem nodeData = null;
            try {
                nodeData = (NodeItem)allOfThisUsersNodes.get(i);
            }
            catch (Exception e) {
                System.out.println("populateListItemsFromDatabase():6");
                System.out.println("  allOfThisUsersNodes:" + allOfThisUsersNodes);
                System.out.println("  i:" + i);
                e.printStackTrace();
                return;
            }
            // Only nodes that NodeUtil reports as owned by the root user contribute devices; other
            // nodes are skipped without ending the loop.
            if(NodeUtil.isOwnedByRootUser(nodeData))
            {
                if(nodeData == null)
                {
                    System.out.println("populateListItemsFromDatabase():6.5");
                    return;
                }
                List allDevicesOnThisNode = null;
                try {
                    allDevicesOnThisNode = nodeData.getDeviceItems();
                }
                catch (Exception e) {
                    System.out.println("populateListItemsFromDatabase():7");
                    e.printStackTrace();
                    return;
                }
                
                if(allDevicesOnThisNode == null)
                {
                    System.out.println("populateListItemsFromDatabase():7.5");
                    return;
                }
                
                //loop through devices
                for(int j = 0; j < allDevicesOnThisNode.size(); j++)
                {
                    DeviceItem deviceData = null;

                    try {
                        deviceData = (DeviceItem)allDevicesOnThisNode.get(j);
                        
                        //check resource type vs. selection type:
                        int deviceType = deviceData.getType();

                        // getType gives a boxed value that is unboxed into deviceType above, and a
                        // failure there is caught below and ends the refresh. The continue
                        // statements inside this switch go to the next device of the inner for
                        // loop, not just out of the switch. Folder mode keeps types 14 and 11,
                        // desktop mode type 10 and video mode type 12; for example, in desktop
                        // mode a device of type 12 is skipped here.
                        switch(typeOfResourceToSelect)
                        {
                            case RESOURCE_SELECTION_TYPE_FOLDER:
                            {
                                if(deviceType != 14 &&
                                   deviceType != 11)
                                {
                                    continue;
                                }
                                break;
                            }
                            case RESOURCE_SELECTION_TYPE_DESKTOP:
                            {
                                if(deviceType != 10)
                                {
                                    continue;
                                }
                                break;
                            }
                            case RESOURCE_SELECTION_TYPE_VIDEO:
                            {
                                if(deviceType != 12)
                                {
                                    continue;
                                }
                                break;
                            }
                            // Any other selection type keeps the device whatever its type.
                            default:
                            {
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                        System.out.println("populateListItemsFromDatabase():8");
                        System.out.println("  allDevicesOnThisNode:" + allDevicesOnThisNode);
                        System.out.println("  j:" + j);
                        e.printStackTrace();
                        return;
                    }
                    if(deviceData == null)
                    {
                        System.out.println("populateListItemsFromDatabase():8.5");
                        return;
                    }
                    try {
                        // Type 11 devices stay only when marked as shown as mine. This runs after
                        // the selection-type filter, so in folder mode it can still drop a type 11
                        // device that passed the switch.
                        if(deviceData.getType().intValue() == 11 &&
                           !deviceData.isDeviceShownAsMine())
                        {
                            continue;
                        }
                    }
                    catch (Exception e) {
                        System.out.println("populateListItemsFromDatabase():9");
                        System.out.println("  deviceData:" + deviceData);
                        System.out.println("  deviceData.getDeviceType():" + deviceData.getType());
                        System.out.println("  DeviceManager.DEVICE_TYPE_FOLDER:11");
                        try {
                            System.out.println("  !deviceData.isDeviceShownAsMine():" + !deviceData.isDeviceShownAsMine());
                        }
                        catch (Exception e2) {
                            System.out.println("populateListItemsFromDatabase():9.5");
                            e2.printStackTrace();
                        }
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // Devices rejected by DeviceAccessControl are skipped quietly, not treated
                        // as failures.
                        if(!DeviceAccessControl.isDeviceAllowed(deviceData))
                        {
                            continue;
                        }
                    }
                    catch (Exception e) {
                        System.out.println("populateListItemsFromDatabase():10");
                        System.out.println("  deviceData:" + deviceData);
                        e.printStackTrace();
                        return;
                    }
                    DeviceListRow newListItem = null;
                    try {
                        // Each kept device is wrapped in a row object, and the table reads its
                        // cells from these rows.
                        newListItem = new DeviceListRow(deviceData);
                    }
                    catch (Exception e) {
                        System.out.println("populateListItemsFromDatabase():11");
                        System.out.println("  deviceData:" + deviceData);
                        System.out.println("  newListItem:" + newListItem);
                        e.printStackTrace();
                        return;
                    }
                    try {
                        listItems.addElement(newListItem);
                    }
                    catch (Exception e) {
                        System.out.println("populateListItemsFromDatabase():12");
                        System.out.println("  listItems:" + listItems);
                        System.out.println("  newListItem:" + newListItem);
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
        try {
            // Rows arrive in node and device order, so this sort sets the displayed order, using
            // the same stored column and direction on every refresh.
            sort(currentColumnBeingSorted, currentSortDirection);
        }
        catch (Exception e) {
            System.out.println("populateListItemsFromDatabase():13");
            System.out.println("  currentColumnBeingSorted:" + currentColumnBeingSorted);
            System.out.println("  currentSortDirection:" + currentSortDirection);
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Fills the header names and rows, creates and configures the table, builds the empty-list
     * panel, and puts whichever of the two applies into the background panel inside a scroll pane.
     * columnNames must hold all three names before the JTable is made, because the column model is
     * created from them and setTableRenderers asks for columns 0 to 2.
     */
    private void setupScrollPane()
    {   
        columnNames.addElement(Integer.toString(ImageUtilities.IMAGE_ICON_FLAG_GENERAL));
        columnNames.addElement(Integer.toString(ImageUtilities.IMAGE_ICON_DEVICE_GENERAL));
        columnNames.addElement(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_MY_STUFF_TAB_TABLE_COLUMN_HEADER_DEVICE_NAME));
        
        // Filled before the table is built so the size check below can choose between the table
        // and the empty panel.
        populateListItemsFromDatabase();
        
        table = new JTable(listItems, columnNames);
        table.setRowHeight(18);
        table.setOpaque(false); //make transparent
        // Replaces the table's default selection model before any selection takes place.
        myStuffListSelectionModel = new RowSelectionModel(table, false);
        table.setSelectionModel(myStuffListSelectionModel);
        
        setTableRenderers();
        
        //add listeners
        table.getTableHeader().addMouseListener(this);
        // Both the header and the table body report mouse events here. mouseClicked opens on
        // double clicks only when the body is the source, and reads the selected row for single
        // clicks.
        table.addMouseListener(this);
        table.addKeyListener(this);
        
        //final steps in configuring table
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.setColumnSelectionAllowed (false);
        table.setRowSelectionAllowed (true);
        table.setDragEnabled(false);
        table.setShowGrid(false); //remove grid lines
        // One pixel of horizontal spacing between cells and none between rows, with grid lines
        // turned off above.
        table.setIntercellSpacing(new Dimension(1,0));
        
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Both no-op bindings go into the ancestor input map, where JTable keeps its own Enter and
        // Tab bindings, so the table's default handling of those keys is replaced.
        addExpectedTabKeyBehavior();
        overrideDefaultEnterKeyBehavior();

        // Built before the emptiness check below, which may add it to the background panel.
        setupEmptyInfoPanel();
        
        //create panel to add background image
        tableBackgroundPanelLayout = new GridBagLayout();
        tableBackgroundPanel = new SVRoundedGradientImagePanel(tableBackgroundPanelLayout);
        tableBackgroundPanel.setGradient(8, 
                                SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_TOP, 
                                4, 
                                SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM);
        tableBackgroundPanel.setWatermark(
                ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER, 
                1313);
        tableBackgroundPanel.setOpaque(false);
        // The background panel was created just above and holds no components yet, so on this path
        // the first inner branch of each case is taken. The table or the empty panel then fills
        // the panel's single cell at weight 100 in both directions.
        if(listItems.size() == 0)
        {
            //empty, so add empty info panel
            if(tableBackgroundPanel.getComponents().length == 0)
            {
                //add it on setup
                tableBackgroundPanel.add(emptyInfoPanel);
                tableBackgroundPanelLayout.setConstraints(emptyInfoPanel,
                   new SVGridBagConstraints
                                (0, 0, 1, 1, 100, 100,
                                 new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            }
            else
            {
                tableBackgroundPanel.removeAll();
                tableBackgroundPanel.add(emptyInfoPanel);
                tableBackgroundPanelLayout.setConstraints(emptyInfoPanel,
                   new SVGridBagConstraints
                                (0, 0, 1, 1, 100, 100,
                                 new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            }
        }
        else
        {
            //not empty, so remove empty info panel if necessary
            if(tableBackgroundPanel.getComponents().length == 0)
            {
                //not empty, and nothing added yet, so add table
                tableBackgroundPanel.add(table);
                tableBackgroundPanelLayout.setConstraints(table,
                   new SVGridBagConstraints
                                (0, 0, 1, 1, 100, 100,
                                 new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            }
            else
            {
                //not empty, so remove everything and add table
                tableBackgroundPanel.removeAll();
                tableBackgroundPanel.add(table);
                tableBackgroundPanelLayout.setConstraints(table,
                   new SVGridBagConstraints
                                (0, 0, 1, 1, 100, 100,
                                 new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
            }
        }

        //add table listings to scrollpane
        JScrollPane scrollPane = new JScrollPane(tableBackgroundPanel,
                                         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.getViewport().setBackground(
                SVStyle.getColor(SVStyle.COLOR_SCROLLPANE_BACKGROUND));
        // Both scroll bars are replaced by styled ones; the vertical one stays visible even when
        // all rows fit.
        scrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
        scrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));
        
        //add this scrollpane to the main panel
        
        add(scrollPane);
        
        // Column 0, row 1 of this panel's grid, with full weight so the scroll pane takes all the
        // space.
        mainPanelLayout.setConstraints(scrollPane,
           new SVGridBagConstraints
                        (0, 1, 1, 1, 100, 100,
                         new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
    }



    /**
     * Builds the HTML help text shown when there are no rows by filling a localized template with
     * the dialog font family, three small device icons and a registration link. Links in it are
     * handled by hyperlinkUpdate.
     */
    private void setupEmptyInfoPanel()
    {
        emptyInfoPanelLayout = new GridBagLayout();
        emptyInfoPanel = new JPanel(emptyInfoPanelLayout);
        emptyInfoPanel.setOpaque(false);

        SVHTMLTextPane emptyInfoText = new SVHTMLTextPane();
        emptyInfoText.setEditable(false);
        emptyInfoText.setEditorKit(new HTMLEditorKit());
        emptyInfoText.addHyperlinkListener(this);
        emptyInfoText.setOpaque(false);
        // A null cursor makes the pane inherit its parent's cursor instead of keeping its own.
        emptyInfoText.setCursor(null);
            
        // Placed into the registration URL where the %%encryptedUserItemID%% marker stands.
        String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
        
        String fontStr = SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD).getFamily();
        // Each icon's string form is what the template receives for its IMAGE tokens.
        String image1UrlFile = ImageUtilities.getImageIcon(
                    ImageUtilities.IMAGE_ICON_DEVICE_FOLDER_SMALL).toString();
        String image1UrlDesktop = ImageUtilities.getImageIcon(
                ImageUtilities.IMAGE_ICON_DEVICE_DESKTOP_SMALL).toString();
        String image1UrlWebcam = ImageUtilities.getImageIcon(
                ImageUtilities.IMAGE_ICON_DEVICE_VIDEO_SMALL).toString();

        String urlRegister = URLManager.getURLWithReplace(
                "URL_INVITEE_REGISTRATION",
                "%%encryptedUserItemID%%",
                encryptedUserItemID);
        
        String htmlStr = null;

        // Invitees and other users get different template text, but both get the same five token
        // values.
        if(AuthorizationUtil.getRootUser().isInvitee())
        {
            htmlStr = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_MY_STUFF_EMPTY_INFO_TEXT_INVITEE,
                "FONT_NAME", fontStr, "IMAGE1", image1UrlFile, "IMAGE2", image1UrlDesktop, "IMAGE3", image1UrlWebcam, "URL", urlRegister);
        }
        else
        {
            htmlStr = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_MY_STUFF_EMPTY_INFO_TEXT_NOT_INVITEE,
                "FONT_NAME", fontStr, "IMAGE1", image1UrlFile, "IMAGE2", image1UrlDesktop, "IMAGE3", image1UrlWebcam, "URL", urlRegister);
        }

        emptyInfoText.setFont(
                SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD), 
                SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS);
        emptyInfoText.setText(htmlStr);

        emptyInfoPanel.add(emptyInfoText);
        // The text fills the panel, anchored top left, with a 10 pixel margin on every side.
        emptyInfoPanelLayout.setConstraints(emptyInfoText, new GridBagConstraints
                (0, 0, 1, 1, 100.0, 100.0, 
                 GridBagConstraints.NORTHWEST, 
                 GridBagConstraints.BOTH, 
                 new Insets(10, 10, 10, 10), 
                 0, 0));
    }

    /**
     * Binds Enter, while the table or a child has focus, to an action that does nothing, so the
     * table's own Enter handling no longer moves the selection. The typed newline still reaches
     * keyTyped, which opens the selection.
     */
    private void overrideDefaultEnterKeyBehavior()
    {
        // swallow the default enter key action of the table
        AbstractAction aa = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
            }
        };
    
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    
        table.getActionMap().put("CustomAction", aa);
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "CustomAction");    
    
    }
    
    /**
     * Same technique for Tab, so Tab no longer moves the cell focus within the table.
     */
    private void addExpectedTabKeyBehavior()
    {
        // swallow the default tab key action of the table
        AbstractAction aa = new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
            }
        };
    
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
    
        table.getActionMap().put("TabAction", aa);
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TabAction");
    }
    
    /**
     * Gives all three columns the same cell renderer type and one shared header renderer, fixes
     * the widths of columns 0 and 1, and clears the default editor registered for each column's
     * class.
     */
    private void setTableRenderers()
    {
        // One renderer instance serves all three headers and is given this panel as its
        // SortedPanel.
        SortHeaderRenderer headerRenderer = new SortHeaderRenderer(this);


        table.getTableHeader().getColumnModel().getColumn(0).setCellRenderer(new lorlelin.webTop.client.gui3.g.UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);
        // Equal preferred, minimum and maximum widths keep the column fixed even under
        // AUTO_RESIZE_LAST_COLUMN.
        table.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setMinWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(COLUMN_FIXED_WIDTH_PRIORITY);
        table.getTableHeader().getColumnModel().getColumn(0).setResizable(false);
        table.setDefaultEditor(table.getColumnClass(0), null);
        
        table.getTableHeader().getColumnModel().getColumn(1).setCellRenderer(new lorlelin.webTop.client.gui3.g.UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer(headerRenderer);
        table.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setMinWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setMaxWidth(COLUMN_FIXED_WIDTH_TYPE);
        table.getTableHeader().getColumnModel().getColumn(1).setResizable(false);
        table.setDefaultEditor(table.getColumnClass(1), null);

        table.getTableHeader().getColumnModel().getColumn(2).setCellRenderer(new lorlelin.webTop.client.gui3.g.UserCellRenderer());
        table.getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer(headerRenderer);
        // Only widens: the default preferred width of 75 becomes 150, while a wider value is kept.
        if (table.getTableHeader().getColumnModel().getColumn(2).getPreferredWidth() < COLUMN_MIN_WIDTH_NAME)
        {
            table.getTableHeader().getColumnModel().getColumn(2).setPreferredWidth(COLUMN_MIN_WIDTH_NAME);
        }
        table.getTableHeader().getColumnModel().getColumn(2).setCellEditor(null);
        table.setDefaultEditor(table.getColumnClass(2), null);
        
        // Keeps the column order that the indexes above and the column 0 reads elsewhere depend
        // on.
        table.getTableHeader().setReorderingAllowed(false);
    }
    
    /**
     * Clears the per-row selected flag on every row; this flag is separate from the table's
     * selection model.
     */
    private void unselectAll()
    {
        for(int i = 0; i < listItems.size(); i++)
        {
            DeviceListRow myStuffListItem = (DeviceListRow)listItems.elementAt(i);
            myStuffListItem.setSelected(false);
        }
    }
    
    /**
     * Acts only when the event source is a row object, which then becomes the one row flagged as
     * selected.
     */
    public void mousePressed(MouseEvent e)
    {
        if(e.getSource() instanceof DeviceListRow)
        {
            DeviceListRow cast = (DeviceListRow)e.getSource();
            unselectAll();
            cast.setSelected(true);
        }
    }

    /**
     * On a left click, checks the row the table has just selected. A node that fails the NodeUtil
     * check brings up a warning and keeps the progress button off. Otherwise the button is turned
     * on unless the first cell reports state 2, and the device id is remembered.
     */
    public void mouseClicked(MouseEvent e1)
    {
        // The click count is checked before the button, so a double click on the table with any
        // button opens the selection and closes the dialog. A triple click falls to the
        // single-click branch.
        if (e1.getClickCount() == 2 && e1.getSource() == table) {
            openSelectedDevices();
            wizardDialog.dispose();
        }
        else if (e1.getButton() == MouseEvent.BUTTON1) {
            // Column 0 of each row holds a UserEntry whose rowIBelongTo points back at its row. It
            // is read only when a row is selected, so cell is null exactly when selectedRow is -1.
            int selectedRow = table.getSelectedRow();
            lorlelin.webTop.client.gui3.g.UserEntry cell = selectedRow != -1
                ? (lorlelin.webTop.client.gui3.g.UserEntry)table.getModel().getValueAt(selectedRow, 0)
                : null;
            if (table.getSelectedRow() != -1) {
                DeviceItem selectedDeviceData = 
                    cell.rowIBelongTo.getAssociatedDeviceItem();
                if (NodeUtil.isPririTiaDisabledNasOnLAN(
                    selectedDeviceData.getNode())) {
                    SVOptionPane.showMessageDialog(
                        this, 
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_ID_SHARESPACE_WARNING, 
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_APPLICATION_TITLE, 
                        -1);
                    wizardDialog.setProgressButtonEnabled(false);
                    return;
                }
            }
             
            // cell is dereferenced only when a row is selected, since && stops at the first false
            // test.
            if((table.getSelectedRow() != -1) &&
                cell.getState() != 2) {
                wizardDialog.setProgressButtonEnabled(true);
            }
            else
            {
                wizardDialog.setProgressButtonEnabled(false);
            }
            // Reached by any left click that did not return early, including one on empty space,
            // where rememberSelection finds no row and stores nothing.
            rememberSelection();
        }
        
    }
    /**
     * For each selected, enabled row, this either offers an upgrade, asks the user to accept a
     * pending invitation, or opens the device. A device that needs an upgrade now is not opened
     * here, and neither is one whose invitation is still unaccepted.
     */
    public void openSelectedDevices() {
        if (table.getSelectedRows().length > 0) {
            Vector selectedDevices = getSelectedAndEnabledDevices();
            for (int i = 0; i < selectedDevices.size(); i++) {
                DeviceItem deviceData = (DeviceItem)selectedDevices.elementAt(i);
                if (DeviceItemUtil.isUpgradeNeededNow(deviceData)) {
                    Upsell.doUpsell(2);
                }
                else {
                    GrantItem grant = 
                        GrantItemUtil.findGrantForRootUser(deviceData);
                    if (!grant.isAccepted()) {
                        // Only a return value of 0 shows the alert manager dialog for this grant;
                        // any other answer moves on to the next device.
                        int choice = SVOptionPane.showConfirmDialog(
                            null, 
                            lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE,
                            lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE,
                            2,
                            3);
                        if (choice == 0) {
                            lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(
                                lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grant)
                                .setVisible(true);
                        }
                    }
                    else {
                        // A device that will need an upgrade later may show an upsell first, but
                        // it is still opened afterwards.
                        if (DeviceItemUtil.isUpgradeNeedExpected(deviceData) &&
                            lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isWesternDigitalAlliance()) {
                            Upsell.doUpsell(5);
                        }
                        // The cast needs the stored item to be a ClientDeviceItem at run time.
                        lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)deviceData);
                    }
                }
            }
        }
    }

    /**
     * Maps selected view rows straight to listItems indexes. These match because listItems is the
     * model data and no row sorter is set on the table. Disabled rows are left out.
     */
    public Vector getSelectedAndEnabledDevices()
    {
        Vector selectedDevices = new Vector(0,1);
        
        int selectedRows[] = table.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++)
        {
            DeviceListRow row = (DeviceListRow)(listItems.elementAt(selectedRows[i]));
            
            if(row.enabled)
            {
                DeviceItem associatedDeviceData = row.getAssociatedDeviceItem();
                selectedDevices.add(associatedDeviceData);
            }
        }
        
        return selectedDevices;    
    }
    
    /**
     * Like getSelectedAndEnabledDevices but keeps disabled rows too; under single selection the
     * result holds zero or one device.
     */
    public Vector getSelectedDevices()
    {
        Vector selectedDevices = new Vector(0,1);
        
        int selectedRows[] = table.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++)
        {
            DeviceListRow row = (DeviceListRow)(listItems.elementAt(selectedRows[i]));
            DeviceItem associatedDeviceData = row.getAssociatedDeviceItem();
            selectedDevices.add(associatedDeviceData);
        }
        
        return selectedDevices;    
    }
    
    /**
     * Maps a point in table coordinates to its row's device; a point below the last row makes
     * rowAtPoint return -1, so the result is null.
     */
    public DeviceItem getClickedDeviceData(Point p)
    {
        int row = table.rowAtPoint(p);
        if(row < 0)
        {
            return null;
        }
        DeviceListRow myStuffListItem = (DeviceListRow)listItems.elementAt(row);
        
        return myStuffListItem.getAssociatedDeviceItem();
    }
    
    /**
     * Returns the device of the first selected row that has one, or null when nothing is selected
     * or no selected row carries a device.
     */
    public DeviceItem getSelectedDeviceItem()
    {
        int selectedRows[] = table.getSelectedRows();
        for(int i = 0; i < selectedRows.length; i++)
        {
            DeviceListRow myStuffListItem = (DeviceListRow)listItems.elementAt(selectedRows[i]);
            
            DeviceItem associatedDeviceData = myStuffListItem.getAssociatedDeviceItem();
            if(associatedDeviceData != null)
            {
                return associatedDeviceData;
            }
        }

        return null;
    }
    
    /**
     * Null when no device is selected; otherwise the node that the selected device belongs to.
     */
    public NodeItem getSelectedNode()
    {
        NodeItem nodeData = null;

        DeviceItem deviceData = getSelectedDeviceItem();
        if(deviceData == null)
        {
            return null;
        }

        nodeData = deviceData.getNode();
        return nodeData;
    }
    
    /**
     * Sorts listItems in place with a RowComparator for the given column and direction. Because
     * the table model reads this vector, the new order shows on the repaint.
     */
    public void sort(int column, int direction)
    {
        Collections.sort(listItems, new lorlelin.webTop.client.gui3.g.RowComparator(column, direction));
        repaint();
    }
   
    public int getSortColumn()
    {
        return currentColumnBeingSorted;
    }
    
    public int getSortDirection()
    {
        return currentSortDirection;
    }
    
    public void mouseEntered(MouseEvent e)
    {
    
    } 
    
    public void mouseExited(MouseEvent e)
    {
    
    } 
    
    public void mouseReleased(MouseEvent e)
    {

    }

    /**
     * Queues a full refresh on the event thread: repopulate, report all data as changed, swap the
     * table and the empty panel as the row count demands, then restore the remembered selection.
     * It can be called from any thread, since all the work goes through invokeLater.
     */
    public void updateTab()
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {

                    populateListItemsFromDatabase();
                    DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
                    // The model's data vector already holds the new rows because listItems was
                    // changed in place. This event makes the table rebuild its view and drop the
                    // old selection.
                    tableModel.fireTableDataChanged();

                    if(listItems.size() == 0)
                    {
                        //empty, so add empty info panel
                        if(tableBackgroundPanel.getComponents().length > 0)
                        {
                            if(tableBackgroundPanel.getComponent(0) == table)
                            {
                                tableBackgroundPanel.remove(table);
                            }
                        }
                        tableBackgroundPanel.add(emptyInfoPanel);
                        tableBackgroundPanelLayout.setConstraints(emptyInfoPanel,
                           new SVGridBagConstraints
                                        (0, 0, 1, 1, 100, 100,
                                         new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                    }
                    else
                    {
                        //not empty, so remove empty info panel if necessary
                        if(tableBackgroundPanel.getComponents().length > 0)
                        {
                            if(tableBackgroundPanel.getComponent(0) == emptyInfoPanel)
                            {
                                tableBackgroundPanel.remove(emptyInfoPanel);
                            }
                        }
                        tableBackgroundPanel.add(table);
                        tableBackgroundPanelLayout.setConstraints(table,
                           new SVGridBagConstraints
                                        (0, 0, 1, 1, 100, 100,
                                         new Insets(0,0,0,0), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
                    }

                    // Queued once more from inside this task, so reselection runs in a later
                    // event, after the model change.
                    selectAccordingToMemory();
                }
            }
        );
    }

    /**
     * The refresher queues itself from its own constructor, so nothing more is needed here.
     */
    public void updateDevice(DeviceItem deviceData)
    {
        new DeviceRefresher(deviceData);
    }
    
    /**
     * Authorization changes can add or remove devices, so the whole list is rebuilt rather than
     * single rows.
     */
    public void notifyAuthorizationChanged()
    {
        updateTab(); //to catch authorization changes
    }

    // refreshes the rows of the given device on the event thread
    class DeviceRefresher implements Runnable
    {
        DeviceItem deviceData;

        public DeviceRefresher(DeviceItem deviceData)
        {
            this.deviceData = deviceData;
            SwingUtilities.invokeLater(this);
        }
        /**
         * Walks every table row and refreshes the status of rows whose device equals the given
         * one, and of every row whose device type is 11. It fires cell updates for columns 0 and 1
         * of those rows, then repaints the whole table.
         */
        public void run()
        {
            DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
            int rowCount = table.getRowCount();
            for(int i = 0; i < rowCount; i++)
            {
                lorlelin.webTop.client.gui3.g.UserEntry cell = (lorlelin.webTop.client.gui3.g.UserEntry)tableModel.getValueAt(i, 0);

                DeviceItem rowDeviceData = cell.rowIBelongTo.getAssociatedDeviceItem();
                
                if(rowDeviceData.equals(deviceData) || rowDeviceData.getType().intValue() == 11)
                {
                    cell.rowIBelongTo.refreshStatus();
                    tableModel.fireTableCellUpdated(i, 0);
                    tableModel.fireTableCellUpdated(i, 1);
                }
            }

            table.repaint();
        }
    }

    /**
     * Stores the device id of the selected row under one preference key so selectAccordingToMemory
     * can find it after a refresh. The bounds test skips an index outside the current rows, and an
     * id of -1 is not stored.
     */
    private void rememberSelection()
    {        
        int selectedRow = table.getSelectedRow();

        if( (selectedRow > -1) &&
            (selectedRow < table.getRowCount()))
        {
            lorlelin.webTop.client.gui3.g.UserEntry cell = 
            (lorlelin.webTop.client.gui3.g.UserEntry)(table.getModel().getValueAt(selectedRow, 0));
            long instanceIDOfExpandedDevice = 
                cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();

            if(instanceIDOfExpandedDevice != -1L)
            {
                UserPreferences
                .getUserPreferencesSingleton()
                .setLong(
                        UserPreferences.NAME_MY_STUFF_ITEM_SELECTION,
                        instanceIDOfExpandedDevice,
                        true
                );
            }
        }
    }

    //select row according to last item that was selected, if it is still available
    private void selectAccordingToMemory()
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    long instanceIDToSelect = UserPreferences.getUserPreferencesSingleton().getLong(UserPreferences.NAME_MY_STUFF_ITEM_SELECTION);

                    int rowCount = table.getRowCount();
                    for(int i = 0; i < rowCount; i++)
                    {
                        lorlelin.webTop.client.gui3.g.UserEntry cell = 
                        (lorlelin.webTop.client.gui3.g.UserEntry)(table.getModel().getValueAt(i, 0));
                        long instanceIDOfThisRow = 
                            cell.rowIBelongTo.getAssociatedDeviceItem().getDeviceItemId();
                        // setRowSelectionInterval replaces the selection, so if two rows carried
                        // the same id, the later one would end up selected.
                        if(instanceIDToSelect == instanceIDOfThisRow)
                        {
                            table.setRowSelectionInterval(i, i);
                        }
                    }
                }
            }
        );
    
        
    }

    public void keyPressed(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
    }

    /**
     * Enter, while the table has focus, arrives here as a typed newline because the no-op Enter
     * binding covers only the key press. It opens the selection without disposing the dialog.
     */
    public void keyTyped(KeyEvent e)
    {
        if(e.getKeyChar() == '\n')
        {
            openSelectedDevices();
        }
        
    }
    public void paint(Graphics g)
    {
        super.paint(g);
    }

    /**
     * Only activation events with a URL are opened through the app user's openURL; events from
     * entering or leaving a link are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if(e.getURL() != null)
            {
                lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().toString(), true);
            }
        }
    }

    public void insertActionButtons()
    {
        //do nothing
    }

    /**
     * Entry point the wizard uses for this step. It turns the progress button off, installs a new
     * GridBagLayout and empties the panel, then runs init on the event thread; init reads that
     * layout back, so this order is required.
     */
    public void initialize()
    {
        wizardDialog.setProgressButtonEnabled(false);

        mainPanelLayout = new GridBagLayout();
        setLayout(mainPanelLayout);
        removeAll();
        Runnable runner =
            new Runnable()
            {
                public void run()
                {
                    init();
                }
            };
        ThreadUtil.runOnEventThread(runner);
    }

    /**
     * The wizard's proceed action opens the selected device, the same path as a double click,
     * without disposing the dialog here.
     */
    public void process()
    {
        openSelectedDevices();
    }

    /**
     * Device state changes go through the same full rebuild as authorization changes.
     */
    public void onDeviceStateChange()
    {
        updateTab();
    }

}
