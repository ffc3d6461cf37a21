package lorlelin.webTop.client.gui3.i;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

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
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lorlelin.webTop.client.gui3.HomeTabsPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScreenShade;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Builds and displays a SecurityMonitor dialog that displays the devices set up
 * on the user's machine and any grants they can view on those devices.
 * <BR>
 * <BR>  
 * 
 */

public class SecurityMonitorDialog extends SVRigidMinimumJFrame implements
    AuthorizationChangeNotifyListener, ActionListener, MouseListener,
    WindowListener {

  // ***** PUBLIC STATIC FIELDS *****

  public static SecurityMonitorDialog securityMonitorDialogSingleton = null;

  // ***** PRIVATE FIELDS *****

  private SVRoundedGradientImagePanel mainPanel;
  private GridBagLayout mainPanelLayout;

  private JScrollPane treeScrollPane;
  private JPanel treeScrollPanel;
  private JTree tree;
  private DeviceTreeNode treeRoot;

  private JPanel buttonPanel;
  private FlowLayout buttonPanelLayout;

  private SVStyleButton editButton;

  /**
   * Starts true in the constructor. respondToOnlineState compares it with the live state so the UI
   * only changes on a transition.
   */
  private boolean isConnected;

  private SVScreenShade translucentCoverPanel;

  private HomeTabsPanel tabsPanelParent;

  // ***** CONSTRUCTORS *****

  /**
   * Constructor creates the dialog, its various views, and data model.  It then
   * populates control values and shows the dialog.
   */
  private SecurityMonitorDialog(HomeTabsPanel tabsPanelParentIn) {

    // Invoke parent constructor.
    super(UIStrings.getString(
        UIStrings.STRING_DIALOG_SECURITY_MONITOR_TITLE).getString(),
        new Dimension(250, 300), UserPreferences.NAME_SECURITY_MONITOR_DIALOG);

    tabsPanelParent = tabsPanelParentIn;

    setIconImage(SVStyle.getApplicationIcon());
    // Registered so windowClosing can hide the frame, given DO_NOTHING_ON_CLOSE below.
    addWindowListener(this);

    // Don't do anything when the close button is clicked on -- windowClosing()
    // hides the dialog instead.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // Initialize the window to the correct state.
    isConnected = true;

    // Build the UI.
    setupMainPanel();

    // Registered only after setupMainPanel, so a notification always rebuilds the tree into an
    // existing panel. DestroySecurityMonitorSingleton removes it again.
    CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton()
        .addDataSetListener(this);

    // Pack and show the window.
    pack();
    show();

    // Set aside keystrokes that invoke user actions; help and escape.
    setupHelpAction();
    setupCancelAction();
    addComponentListener(this);
    // Pressing Enter activates the edit button.
    getRootPane().setDefaultButton(editButton);

  } //***** CONSTRUCTORS *****

  // ***** PUBLIC STATIC METHODS *****

  public static synchronized SecurityMonitorDialog getSecurityMonitorDialogSingleton(
      HomeTabsPanel tabsPanelParentIn) {
    // Synchronized, so concurrent callers get a single dialog. The parent passed on later calls is
    // ignored.
    if (securityMonitorDialogSingleton == null) {
      securityMonitorDialogSingleton = new SecurityMonitorDialog(
          tabsPanelParentIn);
    }
    return securityMonitorDialogSingleton;
  }

  /**
   * The listener is removed before disposing, so later authorization changes no longer reach this
   * frame. After this, the next getter call builds a new dialog.
   */
  public static void DestroySecurityMonitorSingleton() {
    if (securityMonitorDialogSingleton != null) {

      // Remove the dialog as a dataset listener.  This keeps the listener list
      // from getting cluttered over time with dead/useless dialogs.
      CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton()
          .removeDataSetListener(securityMonitorDialogSingleton);

      // Make sure the singleton is hidden and disposed.
      if (securityMonitorDialogSingleton.isDisplayable()) {
        securityMonitorDialogSingleton.dispose();
      }

      // Null out the singleton.
      securityMonitorDialogSingleton = null;
    }
  }

  //***** PRIVATE METHODS *****

  /**
   * Creates and displays the main panel that contains all of the UI controls in
   * the dialog.
   */
  private void setupMainPanel() {

    // Calculate the panel size.
    final Dimension size = new Dimension(300, 250);

    // Create the panel and install its layout manager.
    mainPanelLayout = new GridBagLayout();
    mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);

    // This panel becomes the content pane, so every control below is added to it rather than to
    // the frame's default pane.
    setContentPane(mainPanel);

    // Preferred and minimum size are the same, so pack() sizes the content to 300x250.
    mainPanel.setPreferredSize(size);
    mainPanel.setMinimumSize(size);
    mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
    mainPanel.setGradient(1,
        SVStyle.SV_CHANGED_WINDOW_COLOR, 5,
        SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

    // Order matters. The tree pane and button panel are added first, then the shade is inserted at
    // index 0, which Swing paints last, on top of both.
    setupTreeScrollPane();

    setupButtonPanel();

    setupScreenShade();

  }

  /**
   * Instantiates and displays a SVScreenShade panel.
   * 
   */
  private void setupScreenShade() {
    // Create the translucent cover that allows SecuritMonitor to be disabled.	  
    translucentCoverPanel = new SVScreenShade();

    // Add the translucent cover panel to the UI.
    mainPanel.add(translucentCoverPanel, 0);
    // Cell (0,0) spanning two rows covers both the tree (row 0) and the button panel (row 1).
    mainPanelLayout.setConstraints(
        translucentCoverPanel,
        new SVGridBagConstraints(0, 0, 1, 2, 100, 100, null,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH));
  }

  public void setupCancelAction() {
    final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";

    // Dispose of the dialog when the user presses the escape key.
    final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
        false);
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child holds focus.
    getRootPane()
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);

    final AbstractAction abstractAction = new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        // Escape disposes the frame rather than hiding it as the close button does.
        dispose();
      }

    };
    getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
  }

  /**
   * Creates the scroll pane that holds the tree that displays all of the
   * devices setup on this machine and any grants that they are engaged in.
   * 
   */
  private void setupTreeScrollPane() {

    // Create the tree panel that will host the device tree to display all of
    // the devices as they appear on the user's machine currently - along with
    // information as to whether they are being shared or receiving shared data.
    final GridBagLayout treeScrollPanelLayout = new GridBagLayout();
    treeScrollPanel = new JPanel(treeScrollPanelLayout);
    treeScrollPanel.setOpaque(false);

    // The tree goes into treeScrollPanel, which becomes the scroll pane's view just below.
    initializeTree();

    // Create the scroll pane containing the tree panel.
    treeScrollPane = new JScrollPane(treeScrollPanel,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // The non-opaque viewport and panel let the main panel's gradient show around the tree.
    treeScrollPane.getViewport().setOpaque(false);

    treeScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(15, -1));

    treeScrollPane.getVerticalScrollBar().setFocusable(false);

    treeScrollPane.getHorizontalScrollBar().setFocusable(false);

    treeScrollPane.setVerticalScrollBar(new SVScrollBar(SVScrollBar.VERTICAL));

    treeScrollPane.setHorizontalScrollBar(new SVScrollBar(SVScrollBar.HORIZONTAL));

    final Border oBorder = BorderFactory.createLoweredBevelBorder();
    treeScrollPane.setBorder(oBorder);

    // Attach the tree scroll pane to the main panel.
    mainPanel.add(treeScrollPane);
    // Row 0 with weighty 100 takes all spare height. The button row below has weighty 0.
    mainPanelLayout.setConstraints(treeScrollPane, new SVGridBagConstraints(0,
        0, 1, 1, 100, 100, new Insets(5, 5, 0, 5), GridBagConstraints.CENTER,
        GridBagConstraints.BOTH));
  }

  /**
   * Constructs and initializes the device tree from the data model and
   * populates it in a particular viewByDevice.
   * 
   */
  void initializeTree() {

    // Replaces treeRoot, so every call builds the tree from a fresh model.
    viewByDevice();

    tree = new JTree(treeRoot);

    // Without this registration JTree shows no tooltips, and the renderer's tooltip text would
    // never appear.
    ToolTipManager.sharedInstance().registerComponent(tree);

    tree.addMouseListener(this);

    tree.getSelectionModel().setSelectionMode(
        TreeSelectionModel.SINGLE_TREE_SELECTION);

    tree.setBackground(SVStyle
        .getColor(SVStyle.COLOR_SECURITY_MONITOR_TREE_BACKGROUND));

    tree.setCellRenderer(new SecurityMonitorTreeCellRenderer());

    // The root is an empty DeviceTreeNode, so it is hidden and the devices appear as top-level
    // rows.
    tree.setRootVisible(false);
    tree.setRowHeight(18);

    // Show all the rows in the tree (expanded).
    expandAllTreeRows();

    // Attach the tree to the tree panel.
    treeScrollPanel.removeAll();
    // The removeAll above drops the previous tree, so repeated calls from
    // notifyAuthorizationChanged leave only one tree in the panel.
    treeScrollPanel.add(tree);

    // Attach the tree panel to the layout.
    final GridBagLayout treeScrollPanelLayout = (GridBagLayout) treeScrollPanel
        .getLayout();
    treeScrollPanelLayout.setConstraints(tree, new SVGridBagConstraints(1, 1,
        1, 1, 100, 100, null, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH));
  }

  /**
   * Creates and displays the panel that holds the UI buttons for editing GUI
   * transactions.
   */
  private void setupButtonPanel() {

    // Create the button panel that will host the buttons displayed on the
    // diagram panel as well as manage the flow and alignment of those buttons.  
    buttonPanelLayout = new FlowLayout(FlowLayout.CENTER);
    buttonPanel = new JPanel(buttonPanelLayout);
    buttonPanel.setOpaque(false);

    // Create the edit button and attach it to the button panel.
    editButton = new SVStyleButton(
        UIStrings.STRING_BUTTON_EDIT,
        SVStyle.FONT_BUTTON_STANDARD,
        ImageUtilities.IMAGE_ICON_TAB_SHARING_SMALL,
        this, mainPanel);

    buttonPanel.add(editButton);

    // Attach the button panel to the main panel.
    mainPanel.add(buttonPanel);
    // weighty 0 keeps the button row at its preferred height, and SOUTH anchors it to the bottom.
    mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0, 1,
        1, 1, 100, 0, new Insets(0, 5, 5, 5), GridBagConstraints.SOUTH,
        GridBagConstraints.HORIZONTAL));
  }

  /**
   * Constructs a device tree with grants on each device populating the tree.
   * 
   */
  private void buildTreeFromDatabaseWithDevicesPrimaryAndGrantsSecondary() {

    // Devices come from every non-group node of the root user. Grants held by that same user are
    // skipped, and a device left with no grants is not added. No qualifying grants at all gives an
    // empty tree.
    final UserItem userItem = AuthorizationUtil.getRootUser();
    final List thisUsersNodes = userItem.getNodes();
    this.treeRoot = new DeviceTreeNode();
    for (int i = 0; i < thisUsersNodes.size(); i++) {

      final NodeItem nodeData = (NodeItem) thisUsersNodes.get(i);
      
      // Group nodes are skipped.
      if ( !nodeData.isGroupNode() ) {

	    final List devicesFromThisNode = nodeData.getDeviceItems();
	    for (int j = 0; j < devicesFromThisNode.size(); j++) {
	
	      final DeviceItem deviceData = (DeviceItem) devicesFromThisNode.get(j);
	      final DeviceTreeNode newNode = new DeviceTreeNode(
	          deviceData);
	
	      final List grantsForThisDevice = deviceData.getGrantItems();
	      for (int k = 0; k < grantsForThisDevice.size(); k++) {
	
	        final GrantItem grantData = (GrantItem) grantsForThisDevice.get(k);
	        if ( !grantData.getUserItem().equals(userItem) ) {
	          // USER aspect: under each device row, the grant row shows the other user's name.
	          final GrantTreeNode newGrant = new GrantTreeNode(
	              GrantTreeNode.USER, grantData);
	          newNode.add(newGrant);
	        }
	      }
	
	      if (newNode.getChildCount() > 0) {
	        this.treeRoot.add(newNode);
	      }
	    }
      }
      
    }
  }

  /**
   * Iterates over all the rows in the security monitor's device tree expanding
   * them.
   * 
   */
  public void expandAllTreeRows() {
    // getRowCount is read again on every pass, and expanding row i inserts its children right
    // after it, so they are visited too. For example, rows [A, B], expand 0 gives [A, a1, B], then
    // i=2 expands B to give [A, a1, B, b1].
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  /**
   * Queries the database for a set of devices.  Creates a tree with all of the
   * devices as root nodes branching down to show any iformation about what
   * grants are attached to the devices.
   */
  private void viewByDevice() {

    buildTreeFromDatabaseWithDevicesPrimaryAndGrantsSecondary();

  }

  /**
   * The windowing event handler simply hides the dialog. This way, the dialog
   * can be kept around (& its state retained) and simply re-shown as necessary.
   */
  public void windowClosing(final WindowEvent e) {
    // This goes through the overridden setVisible, so the hidden state is also saved to user
    // preferences.
    this.setVisible(false);
  }

  /**
   * Brings the main window back to normal state and opens the sharing tab when
   * the edit button is pressed.
   */
  public void actionPerformed(final ActionEvent e) {
    // Only the edit button is handled; other action sources are ignored.
    if (e.getSource() == editButton) {

      // Set the top level frame visible.
      lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame().show();

      // Restores a minimized main frame to normal size.
      lorlelin.webTop.client.apps.AppRegistry
          .getTheAppUser()
          .getTopLevelFrame()
          .setExtendedState(Frame.NORMAL);

      // Switch to the Sharing Tab in the main tab container panel.
      tabsPanelParent.setSelectedTab(3);

    }
  }

  /**
   * A broadcast message, informing all interested parties that the authorization
   * matrix has changed. Redraws everything.
   */
  public void notifyAuthorizationChanged() {

    // Re-create the device tree from the new authorization matrix.
    initializeTree();

    // Re-render the overall component.
    tree.revalidate();

  }

  /**
   * This method basically forces a rubber-band tree. Whenever the user clicks
   * on anything below the last item, the selection is cleared.
   */
  public void mouseClicked(final MouseEvent e) {
    // A null path means the click landed outside every row, for example below the last one.
    final TreePath treePath = tree.getPathForLocation(e.getPoint().x, e
        .getPoint().y);

    if (treePath == null) {
      tree.getSelectionModel().removeSelectionPaths(
          tree.getSelectionPaths());
      return;
    }
  }

  public void mouseReleased(final MouseEvent e) {}

  public void mouseEntered(final MouseEvent e) {}

  public void mouseExited(final MouseEvent e) {}

  public void mousePressed(final MouseEvent e) {}

  /**
   * Remember if the Security Monitor dialog was closed or not so that it can
   * re-opened the next time the user opens this machine.
   */
  public void setVisible(final boolean visible) {
    // Every show or hide is saved under NAME_SHOW_SECURITY_MONITOR, so the last state is kept for
    // the next time.
    super.setVisible(visible);
    UserPreferences.getUserPreferencesSingleton().setBoolean(
        UserPreferences.NAME_SHOW_SECURITY_MONITOR.toString(), visible, true);
  }

  /**
   * Checks to see if the client is currently connected to the server.  If its
   * ability to communicate with the web tier has changed it updates the UI so
   * all functions tied to the server appear disabled when the client is
   * physically offline.
   */
  private void respondToOnlineState() {

    // Returns early when the state has not changed, so the cover animation only runs on a
    // transition.
    if (isConnected == AuthenticationInfo.getIsInternalDeviceConnected()) {
      return;
    }

    isConnected = AuthenticationInfo.getIsInternalDeviceConnected();

    if (isConnected) {
      // The client has just become connected.

      treeScrollPane.setEnabled(true);
      buttonPanel.setEnabled(true);

      // Reconnecting fades the cover out, while disconnecting shows it at once.
      translucentCoverPanel.fadeOut();

    } else {
      // The client has just become disconnected.

      treeScrollPane.setEnabled(false);
      buttonPanel.setEnabled(false);

      translucentCoverPanel.instantIn();
    }
  }

  /**
   * Set aside keystrokes that invoke user actions; in this case, help.
   */
  public void setupHelpAction() {
    final String HELP_ACTION_KEY = "HELP_ACTION_KEY";

    // Launch help when the user presses the F1 function key.
    final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
    // Bound in the focused-window map like Escape, so F1 works from any child.
    getRootPane()
        .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);

    final AbstractAction abstractAction = new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
      }

    };
    getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
  }

  public void windowActivated(final WindowEvent e) {}

  public void windowClosed(final WindowEvent e) {}

  public void windowDeactivated(final WindowEvent e) {}

  public void windowDeiconified(final WindowEvent e) {}

  public void windowIconified(final WindowEvent e) {}

  public void windowOpened(final WindowEvent e) {}

}
