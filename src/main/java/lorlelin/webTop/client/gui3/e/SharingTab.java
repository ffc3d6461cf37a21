/*
 * Builds and runs the sharing tab: a Swing panel whose tree shows either shared devices with the
 * grants given on them, or people with the grants given to them, plus share, permissions and
 * remove buttons and a context menu. The constructor schedules init, which lays out the header,
 * the tree and the action buttons, then registers with the authorization agent and the presence
 * manager. Every authorization or presence change calls updateTab, which rebuilds the tree model
 * for the current view on the event thread, swaps in a new JTree, restores expansion and selection
 * from user preferences and recomputes button state. Removals are made on a cloned authorization
 * agent and committed together, and the shouldBeEnabled flags hold each button's wanted state so
 * that setOnline can restore it after an offline spell.
 */
package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.GroupItem;
import com.priritia.communication.authorization.client.GroupItemUtil;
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
import com.priritia.util.ListUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.panel.DeviceScanDialog;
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
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleRadioButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVTransparentTree;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.sharingDialogs.SharePermissionsDialog;
import lorlelin.webTop.client.gui3.sharingDialogs.DevicePropertiesDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;

//===============================================================================================================================
/**
 * Tab panel that lists the shared devices and the people they are shared with, and manages those shares.
 */
public class SharingTab extends SVRoundedGradientImagePanel implements AuthorizationChangeNotifyListener, // updates GUI when the authorization database changes
                                                                       PresenceListener, // updates GUI when online/offline status changes
                                                                       ActionListener,
                                                                       KeyListener,
                                                                       MouseListener,
                                                                       HyperlinkListener,
                                                                       TreeExpansionListener,
                                                                       TreeSelectionListener {

	// ---------------------------------------------------------------------------------------------------
	public static final int NO_ID = -1;
	/**
	 * Tokens that setupEmptyInfoPanel replaces in the empty-tree HTML templates with the dialog
	 * font family and the three small device icons.
	 */
	public static final String TOKEN_FONT_NAME = "FONT_NAME";
	public static final String TOKEN_IMAGE1 = "IMAGE1";
	public static final String TOKEN_IMAGE2 = "IMAGE2";
	public static final String TOKEN_IMAGE3 = "IMAGE3";

	/**
	 * Values for currentViewSort; updateTab reads it to choose which builder fills treeRoot, so
	 * the chosen sort survives every rebuild.
	 */
	public static final int VIEW_BY_DEVICE = 0;
	public static final int VIEW_BY_USER = 1;

	private GridBagLayout mainPanelLayout;

	private SVStyleLabel panelBlurb;

	private GridBagLayout emptyInfoPanelLayout;
	/**
	 * Built once in setupEmptyInfoPanel, so its text reflects the root user's state when the tab
	 * was created; it is shown in place of the tree whenever the tree root has no children.
	 */
	private JPanel emptyInfoPanel;

	private JPanel headerPanel;
	private GridBagLayout headerPanelLayout;

	private JPanel shareButtonPanel;
	private SVStyleButton selectCameraButton;
	private SVStyleButton selectDesktopButton;
	private SVStyleButton selectFolderButton;

	private JPanel sortButtonPanel;
	private ButtonGroup sortButtonGroup;
	private JRadioButton sortByPersonRadioButton;
	private JRadioButton sortByDeviceRadioButton;

	/**
	 * The scroll pane wraps treeScrollPanel, whose one child is either the tree or emptyInfoPanel;
	 * the tree object itself is replaced on every rebuildTree call.
	 */
	private JScrollPane treeScrollPane;
	private SVRoundedGradientImagePanel treeScrollPanel;
	private SVTransparentTree tree;
	/**
	 * Root produced by the last viewBy call and passed to rebuildTree. The root is hidden, so its
	 * children are the top-level rows. The people builder leaves the previous root in place when
	 * the root user has no default group.
	 */
	private DeviceTreeNode treeRoot;

	private JPanel actionButtonsPanel;
	private SVStyleButton removeButton;
	private SVStyleButton shareWithButton;
	private SVStyleButton permissionsButton;
	private SVStyleButton propertiesButton;

	private int currentViewSort;

	/**
	 * Shared popup for device and grant rows; setupRightClickMenu replaces it and reassigns all
	 * eight item fields, which mouseClicked does before each device menu.
	 */
	private JPopupMenu rightClickMenu;
	private SVStyleMenuItem openDeviceMenuItem;
	private SVStyleMenuItem shareWithMenuItem;
	private SVStyleMenuItem removeAllSharesMenuItem;
	private SVStyleMenuItem removeThisShareMenuItem;
	private SVStyleMenuItem showPropertiesMenuItem;
	private SVStyleMenuItem removeMyPermissionMenuItem;
	private SVStyleMenuItem editPermissionMenuItem;
	private SVStyleMenuItem upgradeMenuItem;

	/**
	 * Newest grant recorded after a share wizard; updateTab selects the newest grant once its id
	 * is at least this one's, then sets the field back to null. Null means no selection is
	 * pending.
	 */
	private GrantItem selectGrantLaterThanThis;
	/**
	 * Mirrors the last value given to setOnline and starts true; enable calls throughout the class
	 * check it, so buttons stay disabled while it is false even if their flags say otherwise.
	 */
	private boolean online;

	/**
	 * Indexes into shouldBeEnabled, one per button; the initializer of that array has seven
	 * entries, covering indexes 0 to 6.
	 */
	private static final int SBE_SELECT_CAMERA_BUTTON = 0;
	private static final int SBE_SELECT_DESKTOP_BUTTON = 1;
	private static final int SBE_SELECT_FOLDER_BUTTON = 2;
	private static final int SBE_REMOVE_BUTTON = 3;
	private static final int SBE_SHARE_WITH_BUTTON = 4;
	private static final int SBE_PERMISSIONS_BUTTON = 5;
	private static final int SBE_PROPERTIES_BUTTON = 6;
	/**
	 * Wanted enabled state of each button, kept apart from the button itself. Going offline
	 * disables every button but leaves these flags alone, so setOnline(true) turns back on only
	 * the buttons meant to be enabled.
	 */
	private boolean shouldBeEnabled[] = { true, true, true, true, true, true, true };

	private HomeTabsPanel tabsPanelParent;

	/**
	 * Information panel placed in column 1 of the main grid by setupTabInformationArea.
	 */
	private lorlelin.webTop.client.gui35.a.InfoAreaPanel tabInformationArea;

	/**
	 * Order matters here: setupMainPanel creates the tree and the buttons that the menu, focus
	 * settings and Tab binding below use, and the listeners are registered only once those widgets
	 * exist, since their callbacks rebuild the tree and touch the buttons.
	 */
	private void init() {
		//
		online = true;
		selectGrantLaterThanThis = null;
		// Default view; the device radio button is built selected in setupSortButtonPanel to
		// match.
		currentViewSort = VIEW_BY_DEVICE; // default to showing the devices, not the people
		//

		setupMainPanel();
		setupRightClickMenu();
		setupTabInformationArea();

		// From here on, authorization changes reach notifyAuthorizationChanged and presence
		// changes reach online or offline, and all of them call updateTab; close removes both
		// registrations.
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this);
		lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().addListener(this);
		// Keeps keyboard focus off the containers and scroll bars so focus moves between the tree
		// and the buttons rather than stopping on panels.
		actionButtonsPanel.setFocusable(false);
		treeScrollPane.setFocusable(false);
		treeScrollPane.getVerticalScrollBar().setFocusable(false);
		treeScrollPane.getHorizontalScrollBar().setFocusable(false);
		setFocusable(false);
		addExpectedTabKeyBehavior();

		// Runs last, once the tree exists, and itself defers its work to a later event so the
		// selection is applied to the rows as built.
		selectAccordingToMemory();
	}

	// ---------------------------------------------------------------------------------------------------
	public SharingTab(HomeTabsPanel tabsPanelParentIn) {
		// The GridBagLayout passed up here is read back by setupMainPanel as mainPanelLayout, so
		// every constraint set on that field applies to this panel.
		super(new GridBagLayout());
		System.out.println("CREATING SHARING TAB");
		tabsPanelParent = tabsPanelParentIn;
		//
		// Build the contents of the tab on the event thread.
		//
		Runnable runner = new Runnable() {
			public void run() {
				init();
			}

		};
		// The widgets are created inside init, so fields such as tree and the buttons stay null
		// until ThreadUtil has run the runner; nothing else in the constructor touches them.
		ThreadUtil.runOnEventThread(runner);

	}

	// ---------------------------------------------------------------------------------------------------
	private void setupTabInformationArea() {
		// Shows the sharing tab icon and title over an explanatory text.
		tabInformationArea = new lorlelin.webTop.client.gui35.a.InfoAreaPanel();
		tabInformationArea.setTopic(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_SHARING_MEDIUM,
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_SHARING_TITLE);
		// The TERMS_OF_USE token in the information text is replaced with the terms of use URL
		// looked up from URLManager.
		tabInformationArea.setText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_SHARING_INFORMATION, "TERMS_OF_USE",
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_TERMS_OF_USE")));
		add(tabInformationArea);
		// Column 1, spanning rows 0 to 3, so the information area stands beside the header, tree
		// and action rows of column 0.
		mainPanelLayout.setConstraints(tabInformationArea, new SVGridBagConstraints(1, 0, 1, 4, 0, 0,
				new Insets(16, 17, 16, 17), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
	}

	/**
	 * Acts only on a real change of state. With a device row selected, the flags for remove, share
	 * with and properties are true; going offline disables all buttons, both radios and the tree,
	 * and going back online re-enables those three buttons plus radios and tree, while permissions
	 * stays disabled because its flag is false.
	 */
	public void setOnline(boolean onlineIn) {
		if (onlineIn != online) {
			online = onlineIn;
			// The three share buttons and four action buttons are each gated by their own flag;
			// the radios and tree have no flag and are always restored.
			if (online) {
				if (shouldBeEnabled[SBE_SELECT_CAMERA_BUTTON])
					selectCameraButton.setEnabled(true);
				if (shouldBeEnabled[SBE_SELECT_DESKTOP_BUTTON])
					selectDesktopButton.setEnabled(true);
				if (shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON])
					selectFolderButton.setEnabled(true);
				if (shouldBeEnabled[SBE_REMOVE_BUTTON])
					removeButton.setEnabled(true);
				if (shouldBeEnabled[SBE_SHARE_WITH_BUTTON])
					shareWithButton.setEnabled(true);
				if (shouldBeEnabled[SBE_PERMISSIONS_BUTTON])
					permissionsButton.setEnabled(true);
				if (shouldBeEnabled[SBE_PROPERTIES_BUTTON])
					propertiesButton.setEnabled(true);
				sortByPersonRadioButton.setEnabled(true);
				sortByDeviceRadioButton.setEnabled(true);
				treeScrollPane.setEnabled(true);
				tree.setEnabled(true);
			} else {
				selectCameraButton.setEnabled(false);
				selectDesktopButton.setEnabled(false);
				selectFolderButton.setEnabled(false);
				removeButton.setEnabled(false);
				shareWithButton.setEnabled(false);
				permissionsButton.setEnabled(false);
				propertiesButton.setEnabled(false);
				sortByPersonRadioButton.setEnabled(false);
				sortByDeviceRadioButton.setEnabled(false);
				treeScrollPane.setEnabled(false);
				tree.setEnabled(false);
				// Tells the popup its selection is gone so any open context menu is dismissed and
				// none of its commands can run offline.
				rightClickMenu.menuSelectionChanged(false);
			}
		}
	}

	/**
	 * Binds Tab inside the tree to move focus to the remove button, so keyboard users leave the
	 * tree for the action row. The binding lives in the action and input maps of the tree that
	 * exists when init runs.
	 */
	private void addExpectedTabKeyBehavior() {
		AbstractAction aa = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				removeButton.requestFocus();
			}
		};
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
		tree.getActionMap().put("TabAction", aa);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the binding fire while the tree or any of its
		// descendants has focus.
		tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TabAction");
	}

	/**
	 * Undoes the two registrations made in init; until it runs, the authorization agent and the
	 * presence manager keep calling back into this tab, each time scheduling a rebuild.
	 */
	public void close() {
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(this);
		lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().removeListener(this);
	}

	// ---------------------------------------------------------------------------------------------------
	private void setupMainPanel() {
		// Reuses the layout given to the superclass constructor, so constraints set on
		// mainPanelLayout apply to this panel.
		mainPanelLayout = (GridBagLayout) getLayout();
		setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		setGradient(SwingConstants.TOP, SVStyle.SV_CHANGED_WINDOW_COLOR, SwingConstants.SOUTH,
				SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		// setupTreeScrollPane runs before setupActionButtonPanel, so the rebuildTree call inside
		// it meets null action buttons; disableButtons and updateButtonState check for that.
		setupHeaderPanel(); // Contains the folder, camera and desktop share buttons and the sort buttons
		setupTreeScrollPane(); // Group view of contacts/devices
		setupActionButtonPanel(); // Share with, permissions and remove buttons
	} // End setupMainPanel(...)

	/**
	 * Creates a fresh popup with all eight items, passing this tab and the popup to each item
	 * constructor. mouseClicked calls it again before every device-row menu, so colour and enabled
	 * changes from an earlier click do not carry over.
	 */
	private void setupRightClickMenu() {
		rightClickMenu = new JPopupMenu();
		//
		openDeviceMenuItem = new SVStyleMenuItem(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_OPEN,
				SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		shareWithMenuItem = new SVStyleMenuItem(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_SHARE_WITH,
				SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		removeAllSharesMenuItem = new SVStyleMenuItem(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_REMOVE_ALL, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		removeThisShareMenuItem = new SVStyleMenuItem(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_REMOVE_THIS, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		showPropertiesMenuItem = new SVStyleMenuItem(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_SHOW_PROPERTIES, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		removeMyPermissionMenuItem = new SVStyleMenuItem(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_REMOVE_MY_PERMISSIONS, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		editPermissionMenuItem = new SVStyleMenuItem(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_EDIT_PERMISSION, SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		upgradeMenuItem = new SVStyleMenuItem(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTEXT_MENU_UPGRADE,
				SVStyle.FONT_BUTTON_STANDARD, this, rightClickMenu);
		// Sets the upgrade item apart in blue; mouseClicked decides per row whether it is visible.
		upgradeMenuItem.setForeground(Color.blue);
		//
		add(rightClickMenu);
	}

	/**
	 * Caps the preferred height at 500 pixels while keeping the width: a computed 720 by 640
	 * becomes 720 by 500, and 720 by 300 is returned unchanged.
	 */
	public Dimension getPreferredSize() {
		Dimension dimension = super.getPreferredSize();
		if (dimension.height > 500)
			dimension.height = 500;
		return dimension;
	}

	private void setupBlurb() {
		JPanel panelBlurbContainer = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panelBlurbContainer.setOpaque(false);
		//
		panelBlurb = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_BLURB,
				SVStyle.FONT_MN35_TAB_STANDARD);
		panelBlurb.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		panelBlurb.setOpaque(false);
		panelBlurb.setAntiAliasing(true);
		panelBlurbContainer.add(panelBlurb);
		add(panelBlurbContainer);
		mainPanelLayout.setConstraints(panelBlurbContainer, new SVGridBagConstraints(0, 0, 1, 1 // x,y,w,h;
				, 100, 0 // weightx,weighty;
				, new Insets(10, 3, 10, 0) // margins
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL )); // anchor,fill
	}

	// ---------------------------------------------------------------------------------------------------
	private void setupHeaderPanel() {
		// Holds the share panel in column 0 and the sort panel in column 1 of its own grid; the
		// header sits in row 1 of the main grid.
		headerPanelLayout = new GridBagLayout();
		headerPanel = new JPanel(headerPanelLayout);
		headerPanel.setOpaque(false);

		setupShareButtonPanel();
		setupSortButtonPanel();

		add(headerPanel);

		// Row 1 with weightx 100 and horizontal fill, so the header spans the full width of column
		// 0 above the tree.
		mainPanelLayout.setConstraints(headerPanel, new SVGridBagConstraints(0, // x
				1, // y
				1, // w
				1, // h
				100, // weightx
				0, // weighty
				new Insets(16, 17, 0, 0), // margins
				GridBagConstraints.WEST // anchor
				, GridBagConstraints.HORIZONTAL)); // fill

	} // End setupHeaderPanel()

	// ---------------------------------------------------------------------------------------------------
	private void setupShareButtonPanel() {
		// Two rows: the label on top and the three share buttons below, each with a 50 pixel
		// minimum width and 6 pixel gaps between them.
		GridBagLayout shareButtonPanelLayout = new GridBagLayout();
		shareButtonPanel = new JPanel(shareButtonPanelLayout);
		shareButtonPanel.setOpaque(false);
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		JPanel buttonPanel = new JPanel(buttonPanelLayout);
		labelPanel.setOpaque(false);
		buttonPanel.setOpaque(false);

		SVStyleLabel shareButtonsLabel = new SVStyleLabel(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CONTROL_SHARING_SHARE_BUTTONS_LABEL,
				SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT,
				SVStyle.COLOR_35_STANDARD_TEXT);

		selectFolderButton = new SVStyleButton( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_FOLDER, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_FOLDER, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADD_FOLDER_SMALL, this, buttonPanel );
		selectCameraButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_CAMERA, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_CAMERA, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADD_CAMERA_SMALL, this, buttonPanel);
		selectDesktopButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_DESKTOP, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_DESKTOP, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADD_DESKTOP_SMALL, this, buttonPanel);

		selectFolderButton.setMinimumWidth(50);
		selectCameraButton.setMinimumWidth(50);
		selectDesktopButton.setMinimumWidth(50);

		// When device type 12 is not allowed the camera button is hidden, but it is still created
		// and laid out, so setEnabled calls elsewhere keep working on it.
		if (!lorlelin.webTop.device.DeviceAccessControl.isDeviceTypeAllowed(12))
			selectCameraButton.setVisible(false);

		// Same rule for the desktop button with device type 10.
		if (!lorlelin.webTop.device.DeviceAccessControl.isDeviceTypeAllowed(10))
			selectDesktopButton.setVisible(false);
		//
		setInitialStateOfShareButtons();

		//

		labelPanel.add(shareButtonsLabel);
		// Folder, camera, desktop from left to right, matching the grid x values 0, 1 and 2 below.
		buttonPanel.add(selectFolderButton);
		buttonPanel.add(selectCameraButton);
		buttonPanel.add(selectDesktopButton);

		buttonPanelLayout.setConstraints(selectFolderButton, new GridBagConstraints(0, // x
				0, // y
				1, // w
				1, // h
				0, // weight-x
				0, // weight-y
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.NONE , // fillout
				new Insets(0, 0, 0, 0), // margins
				0, // x-intercal
				0 // y-intercal
				));

		buttonPanelLayout.setConstraints(selectCameraButton, new GridBagConstraints(1, // x
				0, // y
				1, // w
				1, // h
				0, // weight-x
				0, // weight-y
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.NONE , // fillout
				new Insets(0, 6, 0, 0), // margins
				0, // x-intercal
				0 // y-intercal
				));

		// Only the last button carries weightx 100, so it takes the spare width of the row and the
		// three buttons stay packed to the left.
		buttonPanelLayout.setConstraints(selectDesktopButton, new GridBagConstraints(2, // x
				0, // y
				1, // w
				1, // h
				100, // weight-x
				0, // weight-y
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.NONE , // fillout
				new Insets(0, 6, 0, 0), // margins
				0, // x-intercal
				0 // y-intercal
				));

		//

		shareButtonPanel.add(labelPanel);
		shareButtonPanel.add(buttonPanel);
		//

		shareButtonPanelLayout.setConstraints(labelPanel, new SVGridBagConstraints(0, // x
				0, // y
				1, // w
				1, // h
				100, // weight-x
				0, // weight-y
				null, // no margin
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.HORIZONTAL)); // fillout

		shareButtonPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0, // x
				1, // y
				1, // w
				1, // h
				100, // weight-x
				0, // weight-y
				null, // no margin
				GridBagConstraints.WEST, // anchor
				GridBagConstraints.HORIZONTAL)); // fillout

		headerPanel.add(shareButtonPanel);
		// Weight 50 against the sort panel's 0 hands all spare header width to the share panel, so
		// the sort panel keeps its natural size at the right.
		headerPanelLayout.setConstraints(shareButtonPanel, new SVGridBagConstraints(0, // x
				0, // y
				1, // w
				1, // h
				50, // weight-x
				0, // weight-y
				null, // no margin
				GridBagConstraints.NORTHWEST, // anchor
				GridBagConstraints.HORIZONTAL)); // fillout

	}

	/**
	 * Sets each share button's flag and enabled state from the current data: folder needs the root
	 * user to own at least one node, camera needs an administered device of type 12, and desktop
	 * one of type 10. With administered devices of types 10 and 11, camera is disabled with its
	 * explanation and desktop is enabled.
	 */
	public void setInitialStateOfShareButtons() {
		//
		// Disable folder share button if the root user has no nodes.
		//
		if (AuthorizationUtil.getRootUser().getNodes().size() > 0)
			shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON] = true;
		else {
			shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON] = false;
			// The explanation is set only on the disabled branch; an enabled button keeps whatever
			// explanation it had before.
			selectFolderButton.setDisabledExplanation(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DISABLED_EXPLANATION_FOLDER);
		}
		selectFolderButton.setEnabled(shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON]);
		//
		// Disable camera share button if not ready.
		//
		List adminDeviceList = AuthorizationUtil.getAdminDevicesForRootUser();
		if (DeviceItemUtil.getSubsetByDeviceType(adminDeviceList, 12).size() > 0)
			shouldBeEnabled[SBE_SELECT_CAMERA_BUTTON] = true;
		else {
			shouldBeEnabled[SBE_SELECT_CAMERA_BUTTON] = false;
			selectCameraButton.setDisabledExplanation(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DISABLED_EXPLANATION_CAMERA);
		}
		selectCameraButton.setEnabled(shouldBeEnabled[SBE_SELECT_CAMERA_BUTTON]);
		//
		// Disable desktop share button if not ready.
		//
		if (DeviceItemUtil.getSubsetByDeviceType(adminDeviceList, 10).size() > 0)
			shouldBeEnabled[SBE_SELECT_DESKTOP_BUTTON] = true;
		else {
			shouldBeEnabled[SBE_SELECT_DESKTOP_BUTTON] = false;
			selectDesktopButton.setDisabledExplanation(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DISABLED_EXPLANATION_DESKTOP);
		}
		selectDesktopButton.setEnabled(shouldBeEnabled[SBE_SELECT_DESKTOP_BUTTON]);
	}

	// ---------------------------------------------------------------------------------------------------
	private void setupSortButtonPanel() {
		// Two rows: the sort label above and the two radio buttons below in a left-aligned flow
		// with 2 pixel gaps.
		GridBagLayout sortButtonPanelLayout = new GridBagLayout();
		sortButtonPanel = new JPanel(sortButtonPanelLayout);
		sortButtonPanel.setOpaque(false);
		JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

		labelPanel.setOpaque(false);
		buttonPanel.setOpaque(false);

		JLabel sortLabel = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SORT_RADIO_GROUP_LABEL,
				SVStyle.FONT_LABEL_STANDARD, SwingConstants.LEFT,
				SVStyle.COLOR_35_STANDARD_TEXT);

		// Both radios share this group, so selecting one clears the other; actionPerformed then
		// rebuilds the tree in the chosen view.
		sortButtonGroup = new ButtonGroup();
		// The device radio is built with true and the person radio with false as last argument,
		// matching the device view that init sets as default.
		sortByDeviceRadioButton = new SVStyleRadioButton(sortButtonGroup, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_RADIO_DEVICES,
				SVStyle.FONT_BUTTON_STANDARD, SVStyle.COLOR_35_STANDARD_TEXT, true );

		sortByPersonRadioButton = new SVStyleRadioButton( sortButtonGroup, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_RADIO_PEOPLE, SVStyle.FONT_BUTTON_STANDARD,
				SVStyle.COLOR_35_STANDARD_TEXT,
				false );

		sortByDeviceRadioButton.setIconTextGap(5);
		sortByPersonRadioButton.setIconTextGap(5);
		sortByDeviceRadioButton.setToolTipText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_RADIO_DEVICES_TOOLTIP).toString());
		sortByPersonRadioButton.setToolTipText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_RADIO_PEOPLE_TOOLTIP).toString());

		// This tab receives both radio clicks and tells them apart by event source.
		sortByDeviceRadioButton.addActionListener(this);
		sortByPersonRadioButton.addActionListener(this);

		labelPanel.add(sortLabel);
		buttonPanel.add(sortByDeviceRadioButton);
		buttonPanel.add(sortByPersonRadioButton);
		sortButtonPanel.add(labelPanel);
		sortButtonPanel.add(buttonPanel);

		//
		// Keep the radio button row at least as wide as both buttons together.
		//
		buttonPanel.setMinimumSize(new Dimension(
				( int )sortByDeviceRadioButton.getPreferredSize().getWidth() +
				( int )sortByPersonRadioButton.getPreferredSize().getWidth() +
				( ( FlowLayout )buttonPanel.getLayout() ).getHgap() * 2,

				( int )sortByDeviceRadioButton.getPreferredSize().getHeight() ));

		// With radio buttons 80 and 70 pixels wide and the FlowLayout gap of 2, the minimum width
		// set above comes to 80 + 70 + 2 * 2 = 154 pixels, as tall as the device radio.
		sortButtonPanelLayout.setConstraints(labelPanel, new SVGridBagConstraints(0 // x
				, 0 // y
				, 1 // w
				, 1 // h
				, 0 // weight-x
				, 0 // weight-y
				, null // no margin
				, GridBagConstraints.WEST // anchor
				, GridBagConstraints.NONE )); // fillout

		sortButtonPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0 // x
				, 1 // y
				, 1 // w
				, 1 // h
				, 100 // weight-x
				, 0 // weight-y
				, null // no margin
				, GridBagConstraints.EAST // anchor
				, GridBagConstraints.HORIZONTAL)); // fillout
		headerPanel.add(sortButtonPanel);

		// Column 1 of the header, anchored north-east with no fill, so the radios keep their
		// natural size at the right edge.
		headerPanelLayout.setConstraints(sortButtonPanel, new SVGridBagConstraints(1, 0, 1, 1, 0, 0, null,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE));

	} // End setupSortButtonPanel(...)

	// ---------------------------------------------------------------------------------------------------------------------
	private synchronized void buildTreeFromDatabaseWithPeoplePrimaryAndGrantsSecondary() {
		//
		Vector sharedDevices = new Vector(10, 10);
		//
		// Add people you are sharing with first.
		//
		Comparator comparator = new lorlelin.webTop.client.databaseObject.a.UserItemComparator( 1, true );
		// Starts from the users the root user shares with; the default group members are merged in
		// below, so contacts without any grant still get a row.
		List allUsersThisUserIsSharingWith = AuthorizationUtil.getUsersToShareWith();
		//
		// Add people in this users contact list.
		//
		GroupItem defaultGroup = GroupItemUtil.findDefaultGroup(AuthorizationUtil.getRootUser());
		// Without a default group nothing below runs, and treeRoot keeps the root from the
		// previous build.
		if (defaultGroup != null) {

			List contacts = defaultGroup.getGroupMembers();
			// Merges the contacts into the same list that is sorted and walked below; each
			// remaining entry becomes one person row.
			ListUtil.addAllWithoutDuplicates( allUsersThisUserIsSharingWith, contacts );
			//
			treeRoot = new DeviceTreeNode();
			treeRoot.setTreeRoot( true );
			//

			Comparator infoSort = new lorlelin.webTop.client.databaseObject.a.GrantItemComparator( 4, false );
			Comparator hopsSort = new lorlelin.webTop.client.databaseObject.a.GrantItemComparator( 3, true );
			Comparator deviceOwnerSort = new lorlelin.webTop.client.databaseObject.a.GrantItemComparator( 5, true );
			Comparator deviceNameSort = new lorlelin.webTop.client.databaseObject.a.GrantItemComparator( 1, true );
			Comparator compositeComparator = new lorlelin.webTop.client.databaseObject.a.ChainedComparator( infoSort, hopsSort, deviceOwnerSort, deviceNameSort );

			//
			// Sort the list of contacts.
			//
			Collections.sort( allUsersThisUserIsSharingWith, comparator );

			// One person row per entry, in the order set by UserItemComparator(1, true).
			for(int i = 0; i < allUsersThisUserIsSharingWith.size(); i++ ) {
				//
				// Get the other user.
				//
				UserItem otherPersonsUserItem = ( UserItem )allUsersThisUserIsSharingWith.get( i );

				// The root user never gets a row of their own.
				if( !otherPersonsUserItem.equals( AuthorizationUtil.getRootUser() ) ) {

					//
					// Add the grants given to the user you are sharing with: devices owned by you,
					// and devices you administer whose grant to you has been accepted.
					//

					List allGrantsGivenToOtherUser;
					// Grants the root user manages for this person, with false as second argument;
					// guiDeleteUserGrants passes true only when the user is the root user.
					allGrantsGivenToOtherUser = AuthorizationUtil.getManagedGrantsForRootUser( otherPersonsUserItem, false );

					if( allGrantsGivenToOtherUser.size() > 0 ) {
						Collections.sort( allGrantsGivenToOtherUser, compositeComparator );
					}

					// The person row is added even when no grant qualifies, so a contact with no
					// shares appears as a row without children.
					UserTreeNode otherPersonsTreeCell = new UserTreeNode( otherPersonsUserItem );
					treeRoot.add( otherPersonsTreeCell );

					for(int j = 0; j < allGrantsGivenToOtherUser.size(); j++ ) {
						GrantItem grantItem = ( GrantItem )allGrantsGivenToOtherUser.get( j );
						DeviceItem deviceData = grantItem.getDeviceItem();
						// Computed for every grant but used only when the root user does not own
						// the device's node.
						boolean thisUserIsAdminOfThisDevice = AuthorizationUtil.isPermissionEnabledForRootUser( deviceData, 1 );
						// Grants on devices whose node the root user owns are always shown. Grants
						// on devices the root user only administers are shown when the root user's
						// own grant on that device exists and is accepted; a device whose grant to
						// the root user is still pending adds nothing under this person.
						if( NodeUtil.isOwnedByRootUser( deviceData.getNode() )) {
							if (sharedDevices.indexOf(deviceData) == -1 ) {
								sharedDevices.addElement(deviceData);
							}

							// Aspect 0 marks a grant shown under a person; the device view uses
							// aspect 1, and updateButtonState, the context menu, open and share
							// all branch on this value.
							GrantTreeNode newGrantTreeCell = new GrantTreeNode( 0, grantItem );
							otherPersonsTreeCell.add( newGrantTreeCell );
						}
						else if( thisUserIsAdminOfThisDevice ) {
							GrantItem myGrantToThisDevice = GrantItemUtil.findGrantForRootUser( deviceData );

							if( myGrantToThisDevice != null && myGrantToThisDevice.isAccepted() == true ) {
								if( sharedDevices.indexOf( deviceData )==-1 ) {
									sharedDevices.addElement( deviceData );
								} // End of if( sharedDevices.indexOf( deviceData ) == -1 )

								GrantTreeNode newGrantTreeCell;
								newGrantTreeCell = new GrantTreeNode( 0, grantItem );
								otherPersonsTreeCell.add( newGrantTreeCell );
							} // End of if myGrantToThisDevice is accepted
						} // end of elseif thisUserIsAdminOfThisDevice
					} // End of for( int j = 0; j < allGrantsGivenToOtherUser.size(); j++ )
				} // End of if not the root user
			} // End of for( int i = 0; i < allUsersThisUserIsSharingWith.size(); i++ ) - users this person is sharing with
		} // End of if defaultGroup isn't null

	} // End of buildTreeFromDatabaseWithPeoplePrimaryAndGrantsSecondary

	// ---------------------------------------------------------------------------------------------------------------------
	private synchronized void buildTreeFromDatabaseWithDevicesPrimaryAndGrantsSecondary() {
		{
			//
			treeRoot = new DeviceTreeNode();
			// The root node is marked as tree root, which rememberSelection checks so the hidden
			// root is never remembered.
			treeRoot.setTreeRoot( true );
			//

			Comparator infoSort = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator( 3, false );
			Comparator hopsSort = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator( 2, true );
			Comparator deviceOwnerSort = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator( 4, true );
			Comparator deviceNameSort = new lorlelin.webTop.client.databaseObject.a.DeviceItemComparator( 1, true );
			Comparator compositeComparator = new lorlelin.webTop.client.databaseObject.a.ChainedComparator( infoSort, hopsSort, deviceOwnerSort, deviceNameSort );

			// Only devices the root user administers can become device rows.
			List allMyDevices = AuthorizationUtil.getAdminDevicesForRootUser();

			// Sorted in place by the chained info, hops, owner and name device comparators before
			// rows are made.
			Collections.sort( allMyDevices, compositeComparator );
			for( int j = 0; j < allMyDevices.size(); j++ ) {
				int grantsDisplayed = 0;
				DeviceItem deviceData = ( DeviceItem )allMyDevices.get( j );

				// Group nodes never get a device row.
				if( !deviceData.getNode().isGroupNode() ) {
					// Looked up once per device; whether it is accepted decides whether any grant
					// of that device is shown.
					GrantItem myGrant = GrantItemUtil.findGrantForRootUser( deviceData );

					if( lorlelin.webTop.device.DeviceAccessControl.isDeviceAllowed(deviceData) ) {

						DeviceTreeNode newNode = new DeviceTreeNode( deviceData );

						List grantsForThisDevice = deviceData.getGrantItems();

						// The device's grants are sorted in place with GrantItemComparator(2,
						// true) before their rows are built.
						Collections.sort( grantsForThisDevice, new lorlelin.webTop.client.databaseObject.a.GrantItemComparator( 2, true ) );

						int grantCount = grantsForThisDevice.size();
						for(int k = 0; k < grantCount; k++ ) {

							GrantItem grantItem = ( GrantItem )grantsForThisDevice.get( k );
							boolean isThisGrantForMe = grantItem.getUserItem().equals( AuthorizationUtil.getRootUser() );

							// A device with grants to the root user and to two other users, and an
							// accepted root grant, gets two child rows; with the root grant
							// unaccepted it gets none.
							if( !isThisGrantForMe && myGrant.isAccepted() ) {

								GrantTreeNode newGrant = new GrantTreeNode( 1, grantItem );
								newNode.add( newGrant );
								grantsDisplayed++;
							}
						} // End for( int k = 0; k < grantsForThisDevice.size(); k++ ) - add users with which this device is shared
						// A device with no displayed grant is left out, so the device view lists
						// only devices actually shared with someone else.
						if( grantsDisplayed > 0 )
							treeRoot.add( newNode );
					} // End of if device is allowed

				} // End of if not a group node
			}
		}
	} // End of create device first, user second tree

	// --------------------------------------------------------------------------------------------------------
	public void expandAllTreeRows() {
		// getRowCount is read again on every pass, so rows revealed by expanding row i are visited
		// too. With two collapsed people holding two grants each, expanding row 0 makes four rows,
		// rows 1 and 2 are leaves, and expanding row 3 brings the count to six.
		for(int i = 0; i < tree.getRowCount(); i++ )
			tree.expandRow( i );
	}

	// -------------------------------------------------------------------------------------------------------
	private synchronized void viewByUser() {
		// Records the view before building so later updateTab calls rebuild the same view; callers
		// still have to pass treeRoot to rebuildTree.
		currentViewSort = VIEW_BY_USER;
		buildTreeFromDatabaseWithPeoplePrimaryAndGrantsSecondary();
		//
	}

	// --------------------------------------------------------------------------------------------------------------------
	private synchronized void viewByDevice() {
		// Same as viewByUser for the device view, which is also the one setupTreeScrollPane builds
		// first.
		currentViewSort = VIEW_BY_DEVICE;
		buildTreeFromDatabaseWithDevicesPrimaryAndGrantsSecondary();
		//
	}

	// ---------------------------------------------------------------------------------------------------
	private void setupTreeScrollPane() {
		//
		//
		viewByDevice();
		// This first build runs before treeScrollPanel exists, so rebuildTree only creates the
		// JTree and skips its panel swap; the placement below does that job instead.
		rebuildTree( treeRoot );
		// Must run before the placement below, which may add emptyInfoPanel to the panel.
		setupEmptyInfoPanel();

		//
		// Build the rounded rectangle color scroll pane.
		//
		GridBagLayout treeScrollPanelLayout = new GridBagLayout();
		// Rounded gradient panel that draws the tree's background, so the tree itself is
		// non-opaque.
		treeScrollPanel = new SVRoundedGradientImagePanel( treeScrollPanelLayout );
		treeScrollPanel.setGradient( SwingConstants.NORTH_WEST, SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_TOP,
				SwingConstants.SOUTH_EAST, SVStyle.COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM );
		treeScrollPanel.setWatermark( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER, 1313 );
		//
		// Inside the scroll pane we can have either the tree or the tip message if the tree is empty.
		//
		if( treeRoot.getChildCount() == 0 ) {
			// The panel was just created and is empty, so only the first branch of each case can
			// run here: an empty root shows emptyInfoPanel, any other root shows the tree.
			if( treeScrollPanel.getComponents().length == 0 ) {
				treeScrollPanel.add( emptyInfoPanel );
				treeScrollPanelLayout.setConstraints( emptyInfoPanel, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
						new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
			} else if( treeScrollPanel.getComponent( 0 ) == tree ) {
				treeScrollPanel.remove( tree );
				treeScrollPanel.add( emptyInfoPanel );
				treeScrollPanelLayout.setConstraints( emptyInfoPanel, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
						new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
			}
		} else if( treeScrollPanel.getComponents().length == 0 ) {
			treeScrollPanel.add( tree );
			treeScrollPanelLayout.setConstraints( tree, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
					new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
		} else if( treeScrollPanel.getComponent( 0 ) == tree ) {
			treeScrollPanel.remove( emptyInfoPanel );
			treeScrollPanel.add( tree );
			treeScrollPanelLayout.setConstraints( tree, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
					new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
		}
		// Vertical scroll bar always shown, horizontal only when needed; both are then replaced
		// with SVScrollBar instances.
		treeScrollPane = new JScrollPane( treeScrollPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		treeScrollPane.setBorder( BorderFactory.createLoweredBevelBorder() );
		treeScrollPane.setVerticalScrollBar( new SVScrollBar( SwingConstants.VERTICAL ) );
		treeScrollPane.setHorizontalScrollBar( new SVScrollBar( SwingConstants.HORIZONTAL ) );
		treeScrollPane.setOpaque( false );
		treeScrollPane.setBackground( SVStyle.getColor( SVStyle.COLOR_LIST_UNSELECTED_BACKGROUND_2 ) );

		add( treeScrollPane );

		// Row 2 with weighty 100, so the tree area takes all spare height of the tab.
		mainPanelLayout.setConstraints(treeScrollPane, new SVGridBagConstraints(
			0, // x
		    2, // y
		    1, // w
		    1, // h
		    100, // weightx;
		    100, // weighty
		    new Insets(16, 17, 0, 0),
		    GridBagConstraints.CENTER, // anchor
		    GridBagConstraints.BOTH)); // fill
	} // End of setupTreeScrollPane()

	// ---------------------------------------------------------------------------------------------------
	private void setupEmptyInfoPanel() {
		// Chooses one of three HTML texts by the root user's state: invitee first, then a user
		// with no nodes, otherwise the ready text. A non-invitee whose node list is null counts as
		// 0 nodes and gets the not-invitee text.
		emptyInfoPanelLayout = new GridBagLayout();
		emptyInfoPanel = new JPanel(emptyInfoPanelLayout);
		emptyInfoPanel.setOpaque(false);

		SVHTMLTextPane pane = new SVHTMLTextPane();
		// Put in place of the %%encryptedUserItemID%% placeholder in the invitee registration URL;
		// only the invitee and no-node texts receive that URL through their URL token.
		String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
		//
		UserItem rootUser = AuthorizationUtil.getRootUser();
		List nodes = rootUser.getNodes();
		int nodeCount = nodes == null ? 0 : nodes.size();
		String emptyInfoText;
		// Font family name handed to the templates so the HTML text matches the dialog font.
		String fontName = SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD)
				.getFamily();
		String folderIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DEVICE_FOLDER_SMALL).toString();
		String desktopIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DEVICE_DESKTOP_SMALL)
				.toString();
		String videoIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DEVICE_VIDEO_SMALL).toString();
		String urlWithReplace = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURLWithReplace("URL_INVITEE_REGISTRATION",
				"%%encryptedUserItemID%%", encryptedUserItemID);
		if ( rootUser.isInvitee())
			emptyInfoText = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings
					.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_EMPTY_INFO_TEXT_INVITEE,
							TOKEN_FONT_NAME, fontName, TOKEN_IMAGE1, folderIcon, TOKEN_IMAGE2,
							desktopIcon, TOKEN_IMAGE3, videoIcon, "URL", urlWithReplace)
					.toString();
		else if (nodeCount == 0)
			emptyInfoText = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_EMPTY_INFO_TEXT_NOT_INVITEE, TOKEN_FONT_NAME,
					fontName, TOKEN_IMAGE1, folderIcon, TOKEN_IMAGE2, desktopIcon, TOKEN_IMAGE3,
					videoIcon, "URL", urlWithReplace).toString();
		else
			emptyInfoText = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings
					.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_EMPTY_INFO_TEXT_READY,
							TOKEN_FONT_NAME, fontName, TOKEN_IMAGE1, folderIcon, TOKEN_IMAGE2,
							desktopIcon, TOKEN_IMAGE3, videoIcon)
					.toString();

		pane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD),
				SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS);
		pane.setText(emptyInfoText);
		pane.setEditable(false);
		// Links in the text reach hyperlinkUpdate, which opens activated URLs through the app.
		pane.addHyperlinkListener(this);
		pane.setOpaque(false);
		// A null cursor makes the pane use its parent's cursor instead of a text cursor.
		pane.setCursor(null);
		emptyInfoPanel.add(pane);

		emptyInfoPanelLayout.setConstraints(pane, new GridBagConstraints(
		    0, // x
		    0, // y
		    1, // w
		    1, // h
		    100, // weightx;
		    100, // weighty
		    GridBagConstraints.NORTHWEST, // anchor
		    GridBagConstraints.BOTH, // fill
			new Insets( 10, 10, 10, 10 ), // margins
			0, // x-intercal
			0 // y-intercal
			) );

	}

	/**
	 * Share with, permissions and remove sit in one row; the share button's weightx 100 with east
	 * anchor pushes all three to the right edge, 8 pixels apart.
	 */
	private void setupActionButtonPanel() {

		GridBagLayout actionButtonsPanelLayout = new GridBagLayout();
		actionButtonsPanel = new JPanel( actionButtonsPanelLayout );
		actionButtonsPanel.setOpaque( false );

		actionButtonsPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_TAB_BACKGROUND_TOP));

		shareWithButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_SHARE_WITH,  SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_SHARE_SMALL);
		permissionsButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_PERMISSIONS,  SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_PERMISSIONS_SMALL);

		removeButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_REMOVE,  SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_REMOVE_SMALL);

		shareWithButton.addActionListener(this);
		permissionsButton.addActionListener(this);
		removeButton.addActionListener(this);

		actionButtonsPanel.add( shareWithButton );
		actionButtonsPanel.add( permissionsButton );
		actionButtonsPanel.add( removeButton );
		actionButtonsPanelLayout.setConstraints(shareWithButton, new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(0, 0, 0, 0), GridBagConstraints.EAST, GridBagConstraints.NONE));
		actionButtonsPanelLayout.setConstraints(permissionsButton, new SVGridBagConstraints(1, 0, 1, 1, 0, 0, new Insets(0, 8, 0, 0), GridBagConstraints.EAST, GridBagConstraints.NONE));
		actionButtonsPanelLayout.setConstraints(removeButton, new SVGridBagConstraints(2, 0, 1, 1, 0, 0, new Insets(0, 8, 0, 0), GridBagConstraints.EAST, GridBagConstraints.NONE));
		// The properties button is created but not added to the panel.
		propertiesButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_BUTTON_PROPERTIES,  SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_PROPERTIES_SMALL);
		add(actionButtonsPanel);
		//
		mainPanelLayout.setConstraints(actionButtonsPanel, new SVGridBagConstraints(0, // x
				3, // y
				1, // w
				1, // h
				100, // weightx
				0, // weighty
				new Insets(16, 10, 16, 0), // margins
				GridBagConstraints.EAST , GridBagConstraints.HORIZONTAL )); // fillout

		// Nothing is selected yet, so every action button and its flag start disabled;
		// updateButtonState turns them on per selection.
		disableButtons();
	} // end setupActionButtonPanel(...)

	// ---------------------------------------------------------------------------------------------------
	private void removeRows( int[] rowsToRemove ) {

		// Null or empty input returns before anything, including the selection change below.
		if( rowsToRemove == null || rowsToRemove.length == 0 )
			return;

		TreePath currentSelectionPath = tree.getSelectionPath();
		// The follow-up selection is worked out before any deletion, while the selected row and
		// its neighbours still exist.
		TreePath newSelectionPath = getNewSelectionPath( currentSelectionPath );
		try {
			// All deletions work on a clone of the agent, and each row's object is swapped for the
			// clone's local reference, so every change stays in that clone until
			// commitTransaction.
			AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

			boolean emptyTransaction = true;
			// Rows are read from the current tree; with single selection the loop normally runs
			// once.
			for(int i = 0; i < rowsToRemove.length; i++ ) {
				TreePath treePath = tree.getPathForRow( rowsToRemove[i] );
				Object pathComponent = treePath.getLastPathComponent();
				if( pathComponent instanceof GrantTreeNode ) {
					GrantTreeNode cast = ( GrantTreeNode )pathComponent;
					ClientGrantItem grantItem = ( ClientGrantItem )cast.getAssociatedGrantItem();
					grantItem = ( ClientGrantItem )transactionAuthAgent.getLocalReference( grantItem );
					boolean deletionAccepted = guiDeleteGrant( grantItem );
					if( deletionAccepted == true ) {
						emptyTransaction = false;
					}
				}
				else if( pathComponent instanceof DeviceTreeNode ) {
					DeviceTreeNode cast = ( DeviceTreeNode )pathComponent;
					ClientDeviceItem deviceData = ( ClientDeviceItem )cast.getAssociatedDeviceItem();
					deviceData = ( ClientDeviceItem )transactionAuthAgent.getLocalReference( deviceData );
					boolean deletionAccepted = guiDeleteDeviceGrants( deviceData );
					if( deletionAccepted == true ) {
						emptyTransaction = false;
					}
				}
				else if( pathComponent instanceof UserTreeNode ) {
					UserTreeNode cast = ( UserTreeNode )pathComponent;
					ClientUserItem userData = ( ClientUserItem )cast.getAssociatedUserItem();
					userData = ( ClientUserItem )transactionAuthAgent.getLocalReference( userData );
					boolean deletionAccepted = guiDeleteUserGrants( userData );
					if( deletionAccepted == true ) {
						emptyTransaction = false;
					}
				}

			}
			// Commits only when at least one confirm dialog was accepted; when every dialog was
			// refused the clone is simply dropped.
			if (emptyTransaction == false) {
				transactionAuthAgent.commitTransaction();
			}
		}
		catch( Exception e ) {
			// Any failure in the lookups, dialogs or commit is printed, and the selection update
			// below still runs.
			e.printStackTrace();
		}

		//
		// Select an item in the list.
		//
		tree.setSelectionPath( newSelectionPath );
		// Stores the new selection in the preferences so selectAccordingToMemory finds it later;
		// the tree itself is not rebuilt here.
		rememberSelection( newSelectionPath.getLastPathComponent() );
		updateButtonState();

	} // end removeRows()

	// ----------------------------------------------------------------------------------
	private TreePath getNewSelectionPath( TreePath currentSelectionPath ) {
		// Select the next sibling if there is one, otherwise the parent.

		TreePath newSelectionPath = currentSelectionPath.getParentPath();
		// With a person at row 0, grants at rows 1 and 2 and the next person at row 3: removing
		// row 1 selects row 2, a sibling; removing row 2 finds row 3 under another parent and
		// selects the person at row 0; removing the last row finds no next row and also falls back
		// to the parent.
		int currentSelectionRow = tree.getRowForPath( currentSelectionPath );
		TreePath nextSelectionPath = tree.getPathForRow( currentSelectionRow + 1 );

		if( nextSelectionPath == null ) {
			newSelectionPath = currentSelectionPath.getParentPath();

		} else if( nextSelectionPath.getParentPath().equals( currentSelectionPath.getParentPath() )) {
			newSelectionPath = nextSelectionPath;
		} else {

			newSelectionPath = currentSelectionPath.getParentPath();
		}
		return newSelectionPath;

	} // end getNewSelectionPath( TreePath currentSelectionPath )

	// ---------------------------------------------------------------------------------------------------
	public static boolean guiDeleteGrant(ClientGrantItem item) {

		// Dialogs are parented on the app's top-level frame, since this method is static and used
		// outside the tab too.
		Frame topLevelFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();

		// The owner permission can't be deleted.
		if( AuthorizationUtil.isPermissionDirectlyEnabled( item, 0 ) == true ) {
			// When permission 0 is set directly on the grant, a refusal is shown and false
			// returned with nothing deleted.
			SVOptionPane.showMessageDialog( topLevelFrame,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CANT_DELETE_OWNER,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CANT_DELETE,
					0 );
			return false;
		}

		// Only answer 0 deletes; the person's full name and the device name are put into the
		// question. The deletion note is created after item.delete here, while guiDeleteUserGrants
		// creates it before.
		if( SVOptionPane.showConfirmDialog( topLevelFrame,
						new SVNonConstantString( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DELETE, "PERSON", UserItemUtil.getFullName( item.getUserItem() ), "DEVICE", item.getDeviceItem()
								.getName() ).toString() ),
								lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CONFIRM_DELETE, 2, 3 )
				 == 0 ) {
			item.delete( );
			NoteUtil.createGrantDeletionNote(item, null);
			// True tells removeRows the clone now holds a change to commit.
			return true;
		}

		return false;
	}

	// ---------------------------------------------------------------------------------------------------
	public static boolean guiDeleteUserGrants( ClientUserItem item ) {

		Frame topLevelFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();

		// A null user returns false before any dialog.
		if (item == null)
			return false;

		String fullName = UserItemUtil.getFullName( item );
		// Both PERSON tokens receive the same full name.
		String stringWithTokenReplace = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_REMOVE_FROM_PERSON_LIST,
				"PERSON", fullName, "PERSON", fullName );
		int showConfirmDialog = SVOptionPane.showConfirmDialog( topLevelFrame, new SVNonConstantString( stringWithTokenReplace ), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CONFIRM_DELETE, 1,
						3 );
		// Answer 1 also removes the person from the default group; answer 0 only deletes the grants.
		boolean confirmed = false;
		boolean removeFromGroup = false;
		// Answer 1 deletes the grants and removes the person from the default group, answer 0
		// deletes the grants only, and any other answer leaves both flags false.
		if( showConfirmDialog == 1 ) {
			confirmed = true;
			removeFromGroup = true;
		} else if( showConfirmDialog == 0 )
			confirmed = true;

		// The agent comes from the item itself, so the lookups and the group change below go
		// through the agent the caller's reference belongs to; the root user check that follows
		// compares ids as long values, so different objects for the same user still match.
		AuthorizationAgent authorizationAgent = item.getAuthorizationAgent();
		ClientUserItem rootDataObject = ( ClientUserItem )authorizationAgent.getRootDataObject();
		// is the user to be deleted the root user ( the user running the machine )
		boolean isRootUser = item.getUserItemId().longValue() == rootDataObject.getUserItemId().longValue();


		// delete all of his grants
		if( confirmed == true ) {

			// Each managed grant is reloaded as a local reference. Grants with permission 0 set
			// directly are kept and show a message each; the others get a deletion note and are
			// deleted.
			List managedGrantsForRootUser = AuthorizationUtil.getManagedGrantsForRootUser( item, isRootUser );
			for( int i = 0; i < managedGrantsForRootUser.size(); i++ ) {
				// make a local reference to the grant item in our transaction
				ClientGrantItem localReference = ( ClientGrantItem )authorizationAgent.getLocalReference(
																						( ClientGrantItem )managedGrantsForRootUser.get( i ) );

				if( AuthorizationUtil.isPermissionDirectlyEnabled( localReference, 0 ) == true ) {
					// cant delete it
					SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CANT_OWNER_FROM_OWNERS_STUFF,
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_NO_OWNER_DELETE,
							1);
				}
				else {
					NoteUtil.createGrantDeletionNote(localReference, null);
					localReference.delete();
				}

			}

		} // end if confirmed == true

		// findOrCreateDefaultGroup is used here, where the tree builder uses findDefaultGroup.
		if( removeFromGroup == true) {

			// remove the user from the root user's default group
			GroupItemUtil.findOrCreateDefaultGroup(rootDataObject).transactionRemoveGroupMember(item);

		}


		// Returns whether answer 0 or 1 was given, which decides whether removeRows commits.
		return confirmed;

	}


	// ---------------------------------------------------------------------------------------------------
	public static boolean guiDeleteDeviceGrants( ClientDeviceItem item ) {

		Frame topLevelFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();
		boolean removeAllShares = false;
		boolean isOwner = DeviceItemUtil.isOwner( item );
		boolean removeDevice = false;
		// Owners get one confirm dialog, and refusing returns false with nothing deleted. For an
		// owned device of type 11 that is not shown as mine, the device item itself is deleted
		// after its grants.
		if( isOwner ) {
			// a device of type 11 that isn't shown as mine is deleted as well
			if( item.getType().intValue() == 11 && item.isDeviceShownAsMine() == false ) {
				removeDevice = true;
			}

			if( SVOptionPane.showConfirmDialog( topLevelFrame, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DELETE_ALL_PERMISSIONS,
			  		 "DEVICE", item.getName()).toString(),
					 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CONFIRM_DELETE ).toString(),

					2, 3 ) != 0 ) {

				return false;

			}

		}

		else {

			// Non-owners get the same confirmation, then an information message, and the grant
			// deletion below passes the root user instead of null.
			if( SVOptionPane.showConfirmDialog( topLevelFrame,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_DELETE_ALL_PERMISSIONS,
							 		"DEVICE", item.getName()).toString(),
							 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CONFIRM_DELETE ).toString(),  2, 3 ) != 0 ) {
				return false;
			}
			else {
				removeAllShares = true;
				// the owner's permission can't be removed

				SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_CANT_OWNER_FROM_OWNERS_STUFF).toString(),
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_NO_OWNER_DELETE).toString(),
						1);

			}


		}

		// The second argument is the root user on the non-owner path and null on the owner path;
		// the third is true on both.
		if( removeAllShares ) {
			AuthorizationUtil.deleteAllGrants( item, AuthorizationUtil.getRootUser(), true );
		} else {
			AuthorizationUtil.deleteAllGrants( item, null, true );
		}

		if( removeDevice ) {
			item.delete();
		}

		// Reaching this line means the user confirmed, so true is returned whatever the deletions
		// found.
		return true;

	} // end guiDeleteDeviceGrants

	// ---------------------------------------------------------------------------------------------------
	private boolean setSelectedGrantItem(GrantItem grantItem) {
		// Searches only two levels, the top rows and their direct children, which is where both
		// builders put grant nodes. On the first match it expands both paths, selects the grant
		// row, stores its id as the remembered selection and scrolls to it; false means the grant
		// is not in the tree.
		int childCount = treeRoot.getChildCount();
		for(int i = 0; i < childCount; i++ ) {
			TreeNode node = treeRoot.getChildAt( i );
			int subChildCount = node.getChildCount();
			for(int j = 0; j < subChildCount; j++ ) {
				TreeNode subNode = node.getChildAt( j );
				if( subNode instanceof GrantTreeNode ) {
					GrantTreeNode grantCell = ( GrantTreeNode )subNode;
					if( grantCell.getAssociatedGrantItem().equals( grantItem ) ) {
						// expand all nodes in the path
						TreePath path = new TreePath( treeRoot );
						path = path.pathByAddingChild( node );
						tree.expandPath( path );
						path = path.pathByAddingChild( subNode );
						tree.expandPath( path );
						// set selected items
						int row = tree.getRowForPath( path );
						tree.setSelectionInterval( row, row );
						// remember the selection in the user preferences
						UserPreferences.getUserPreferencesSingleton().setLong(
								UserPreferences.NAME_SHARING_ITEM_SELECTION, grantItem.getGrantItemId(),
								true );
						tree.scrollPathToVisible( path );
						return true;
					}
				}
			}
		} // End of for( i < rootChildCount - loop through top level nodes.
		return false;
	}

	// ----------------------------------------------------------------------------------------------
	private GrantItem getSelectedGrantItem() {
		// Null when nothing is selected or no selected row is a grant; otherwise the grant of the
		// first selected grant row.
		int[] selectedTreeRows = tree.getSelectionRows();
		if( selectedTreeRows == null )
			return null;
		// return the first selected grant
		for(int i = 0; i < selectedTreeRows.length; i++ ) {
			TreePath treePath = tree.getPathForRow( selectedTreeRows[i] );
			if( treePath.getLastPathComponent() instanceof GrantTreeNode ) {
				GrantTreeNode cast = ( GrantTreeNode )treePath.getLastPathComponent();
				return cast.getAssociatedGrantItem();

			}
		}
		return null;
	}

	private DeviceItem getSelectedDeviceItem() {
		// Same walk as getSelectedGrantItem, returning the device of the first selected device row
		// or null.
		int[] selectedTreeRows = tree.getSelectionRows();
		if( selectedTreeRows == null )
			return null;
		// return the first selected device
		for(int i = 0; i < selectedTreeRows.length; i++ ) {
			TreePath treePath = tree.getPathForRow( selectedTreeRows[i] );
			if( treePath.getLastPathComponent() instanceof DeviceTreeNode ) {
				DeviceTreeNode cast = ( DeviceTreeNode )treePath.getLastPathComponent();
				return cast.getAssociatedDeviceItem();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------------
	private void openSelectedDevices() {
		// Each selected row is resolved to the root user's own grant on its device.
		int[] selectedTreeRows = tree.getSelectionRows();

		boolean sharespaceWarningDisplayed = false;

		for(int i = 0; i < selectedTreeRows.length; i++ ) {
			TreePath treePath = tree.getPathForRow( selectedTreeRows[i] );
			Object clickedCell = treePath.getLastPathComponent();

			GrantItem grant = null;
			// Only aspect 0 grant rows and device rows resolve a grant; aspect 1 rows are skipped.
			if( clickedCell instanceof GrantTreeNode ) {
				GrantTreeNode cast = ( GrantTreeNode )clickedCell;
				if( cast.getWhichAspectToRender() == 0 )
					grant = GrantItemUtil.findGrant( AuthorizationUtil.getRootUser(), cast
							.getAssociatedGrantItem().getDeviceItem());
			} else if( clickedCell instanceof DeviceTreeNode	) {
				DeviceTreeNode cast = ( DeviceTreeNode )clickedCell;
				grant = GrantItemUtil.findGrant(AuthorizationUtil.getRootUser(),cast
						.getAssociatedDeviceItem());
			}

			if( grant != null ) {
				UserItem rootUser = AuthorizationUtil.getRootUser();
				UserItem grantDeviceOwner = grant.getDeviceItem().getNode().getOwner();
				DeviceItem grantDevice = grant.getDeviceItem();

				// Decision order: another owner's device needing an upgrade shows a message, the
				// root user's own such device goes to upsell 3, an unaccepted grant offers the
				// alert manager, and only an accepted grant reaches the open step.
				boolean isMine = grantDeviceOwner.equals(rootUser);
				if (isMine == false && DeviceItemUtil.isUpgradeNeededNow(grantDevice) ) {
					SVOptionPane.showMessageDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
							.getTopLevelFrame(), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CANT_ACCESS_OWNER_IS_LIMITED);
				}
				else if( isMine==true && DeviceItemUtil.isUpgradeNeededNow(grantDevice) ) {
					Upsell.doUpsell( 3 );

				}
				else {
					if( grant.isAccepted() == false ){

						int choice = SVOptionPane.showConfirmDialog(null,
								 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE,
								 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE,
								 2, 3);

						// Answer 0 opens the alert manager singleton for this grant on the
						// top-level frame.
						if( choice==0 ) {

				  		lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grant).setVisible(true);

					 	}

					}
					else {
						if (clickedCell instanceof GrantTreeNode ) {
							GrantTreeNode cast = ( GrantTreeNode )clickedCell;

							// The first row whose node isPririTiaDisabledNasOnLAN reports shows
							// the warning and returns, which ends the whole loop, so later rows
							// are not opened.
							if (NodeUtil.isPririTiaDisabledNasOnLAN( cast.getAssociatedGrantItem().getDeviceItem().getNode() ) && !sharespaceWarningDisplayed) {
								sharespaceWarningDisplayed = true;
								SVOptionPane.showMessageDialog(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_ID_SHARESPACE_WARNING, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_APPLICATION_TITLE,
									-1 );
								return;
							}
							// Opens the grant's device, cast to ClientDeviceItem as openDevice
							// takes.
							lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)cast.getAssociatedGrantItem().getDeviceItem());
						} else if( clickedCell instanceof DeviceTreeNode ) {
							DeviceTreeNode cast = ( DeviceTreeNode )clickedCell;
							if (NodeUtil.isPririTiaDisabledNasOnLAN(cast.getAssociatedDeviceItem().getNode()) && !sharespaceWarningDisplayed) {
								sharespaceWarningDisplayed = true;
								SVOptionPane.showMessageDialog(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_ID_SHARESPACE_WARNING, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_APPLICATION_TITLE,
									-1 );
								return;
							}
							lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)cast.getAssociatedDeviceItem());
						}

					}

				}

			}

		} // end for( i = 0; i < rows.length; i++ )
	}// end openSelectedDevices()

	// ---------------------------------------------------------------------------------------------------
	private void shareSelectedDevices() {
		// Resolves rows to the root user's grant as openSelectedDevices does, then blocks for an
		// upgrade, asks for the invitation to be accepted, or runs the share wizard.
		int[] selectedTreeRows = tree.getSelectionRows();
		for(int i = 0; i < selectedTreeRows.length; i++ ) {
			TreePath treePath = tree.getPathForRow( selectedTreeRows[i] );
			Object clickedCell = treePath.getLastPathComponent();
			GrantItem grant = null;
			if( clickedCell instanceof GrantTreeNode ) {
				GrantTreeNode cast = ( GrantTreeNode )clickedCell;
				if( cast.getWhichAspectToRender() == 0 )
					grant = GrantItemUtil.findGrant( AuthorizationUtil.getRootUser(), cast.getAssociatedGrantItem().getDeviceItem() );
			} else if( clickedCell instanceof DeviceTreeNode ) {
				DeviceTreeNode cast = ( DeviceTreeNode )clickedCell;
				grant = GrantItemUtil.findGrant(AuthorizationUtil.getRootUser(),cast.getAssociatedDeviceItem());
			}
			if( grant != null ) {
				// Ownership here comes from DeviceItemUtil.isOwner, where processPermissionsButton
				// uses NodeUtil.isOwnedByRootUser on the device's node.
				if( DeviceItemUtil.isUpgradeNeededNow(grant.getDeviceItem()) ) {
					boolean rootOwnsDevice = DeviceItemUtil.isOwner(grant.getDeviceItem());
					if( rootOwnsDevice ) {
						Upsell.doUpsell( 3 );
					}
					else {
						SVOptionPane.showMessageDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
								lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CANT_ACCESS_OWNER_IS_LIMITED);
					}

				} // end if device is upgrade locked
				else {
					if( grant.isAccepted() == false ){
						int choice = SVOptionPane.showConfirmDialog(null,
								 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE,
								 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE,
								 2, 3);

						if( choice==0 ) {

				  		lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grant).setVisible(true);

					 	}

					}
					else {
						// pick the share wizard that matches the device type
						WizardDialog dialog = null;

						if( clickedCell instanceof GrantTreeNode ) {
							GrantTreeNode cast = ( GrantTreeNode )clickedCell;
							DeviceItem deviceData = cast.getAssociatedGrantItem().getDeviceItem();
							// Wizard by device type: type 10 gets wizard 16, types 11 and 14 get
							// wizard 14, and every other type gets 17; a type 12 device gets
							// wizard 17.
							int deviceType = deviceData.getType();
							if (deviceType == 10) {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 16 );
							}
							else if (deviceType != 14 && deviceType != 11) {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 17 );
							}
							else {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 14 );
							}
							// The device is put into the payload before the wizard starts at step
							// 0, and the payload is read again for the completion flag, shared
							// device and users once startModalWizard returns.
							dialog.getWizardPayload().setDeviceToShare(deviceData);
							dialog.startModalWizard( 0 );

							boolean completed = dialog.getWizardPayload().didWizardComplete();
							if (completed)
								displaySuccessfulShareDialog( dialog.getWizardPayload().getDeviceToShare(), dialog.getWizardPayload().getUsersSuccessfullySharedWith() );
						}
						else if( clickedCell instanceof DeviceTreeNode ) {
							DeviceTreeNode cast = ( DeviceTreeNode )clickedCell;
							DeviceItem deviceData = cast.getAssociatedDeviceItem();
							int deviceType = deviceData.getType();
							if (deviceType == 10) {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 16 );
							}
							else if (deviceType != 14 && deviceType != 11) {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 17 );
							}
							else {
								dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
										.getTopLevelFrame(), 14 );
							}
							dialog.getWizardPayload().setDeviceToShare(deviceData);
							dialog.startModalWizard( 0 );
							boolean completed = dialog.getWizardPayload().didWizardComplete();
							if (completed)
								displaySuccessfulShareDialog( dialog.getWizardPayload().getDeviceToShare(), dialog.getWizardPayload().getUsersSuccessfullySharedWith() );
						}

					}
				}
			}
		} // End of for( int i = 0; i < rows.length; i++ )
	}// end shareSelectedDevices()

	// -----------------------------------------------------------------------------------------------------------------------
	public void selectIDJustAdded() {
		// Records the newest grant given so the next updateTab selects it, or a newer one, and
		// marks its device expanded.
		selectGrantLaterThanThis = getLatestGrantThisUserHasGiven( AuthorizationUtil.getRootUser() );
		updateButtonState();
	}

	private boolean rootUserHasImmuneDevices() {
		// True on the first grant held by the root user whose device is on a root-owned node and
		// immune to upgrade needs; such a device lets the folder wizard run even at the basic
		// service level.
		List grants = AuthorizationUtil.getRootUser().getGrants();
		for(int i = 0; i < grants.size(); i++ ) {
			GrantItem grantItem = ( GrantItem )grants.get( i );
			DeviceItem deviceItem = grantItem.getDeviceItem();
			if( NodeUtil.isOwnedByRootUser(deviceItem.getNode()) && DeviceItemUtil.isUpgradeNeedImmune(deviceItem)) {
				return true;
			}

		}
		return false;
	}

	ActionListener actionListeners[] = null;

	public void actionPerformed(ActionEvent event) {

		// removeRows already updates button state, so the call after it repeats the same work on
		// the same selection.
		if (event.getSource() == this.removeButton ) {

			removeRows( tree.getSelectionRows() );
			updateButtonState();
		} else if (event.getSource() == this.selectFolderButton)
		{
			// The folder wizard needs more than basic service or an immune device; otherwise
			// upsell 3 is shown.
			if( UserItemUtil.getStatus( AuthorizationUtil.getRootUser() ).hasMoreThanBasicServiceLevel() == true || rootUserHasImmuneDevices() == true) {

				// The flag and the button are turned off while the wizard runs and turned back on
				// from the thread when it ends.
				shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON] = false;
				selectFolderButton.setInvisibleDisabled(true);
				// The wizard runs on a new thread so this handler returns at once. When the wizard
				// ends, the share result is shown, the button is restored if still online, the
				// newest grant is recorded and updateTab schedules the rebuild on the event
				// thread.
				new Thread()   {

					public void run()
					{
					WizardDialog dialog = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
						.getTopLevelFrame(), 13 );
					dialog.startModalWizard( 0 );
					boolean completed = dialog.getWizardPayload().didWizardComplete();
					if (completed)
						displaySuccessfulShareDialog( dialog.getWizardPayload().getDeviceToShare(), dialog.getWizardPayload().getUsersSuccessfullySharedWith() );
					// Set before the online check so that a later setOnline(true) re-enables the
					// button even if the wizard ended offline.
					shouldBeEnabled[SBE_SELECT_FOLDER_BUTTON] = true;
					if (online) {
						selectFolderButton.setInvisibleDisabled(false);
						selectFolderButton.getModel().setRollover(false);
						selectFolderButton.getModel().setPressed(false);

					}
					selectIDJustAdded();
					updateTab();
					} }.start();

			} else {
				Upsell.doUpsell( 3 );
			}

		}
		else if (event.getSource() == this.selectCameraButton)
		{
			boolean higherServiceLevel = UserItemUtil.getStatus( AuthorizationUtil.getRootUser() ).hasMoreThanBasicServiceLevel();
			if( higherServiceLevel ) {

				// In the user app, when the local node is owned by the root user and no local
				// camera is known yet, a camera is added if the scan dialog says one is needed.
				if( lorlelin.webTop.client.apps.AppRegistry.isUserApp() && NodeUtil.isOwnedByRootUser( NodeUtil.getLocalNodeForUser()) && DeviceScanDialog.getLocalCamera() == null) {
					System.out.println("Scanning for local camera");
					if( DeviceScanDialog.isLocalCameraAdditionNeeded() ) {
						DeviceScanDialog.addLocalCamera();
					}
				}
				WizardDialog wizard = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), 9);
				wizard.startModalWizard( 0 );
				if( wizard.getWizardPayload().didWizardComplete() ) {
					displaySuccessfulShareDialog( wizard.getWizardPayload().getDeviceToShare(), wizard.getWizardPayload().getUsersSuccessfullySharedWith() );
				}
				// Recorded whether or not the wizard completed; because updateTab accepts an equal
				// id, the newest grant is selected even when the wizard made no new one.
				selectGrantLaterThanThis = getLatestGrantThisUserHasGiven( AuthorizationUtil.getRootUser() );
			} // End of higher service level
			else {
				Upsell.doUpsell( 3 );
			}

		}
		else if( event.getSource() == selectDesktopButton ) {

			boolean higherServiceLevel = UserItemUtil.getStatus( AuthorizationUtil.getRootUser() ).hasMoreThanBasicServiceLevel();
			if( higherServiceLevel ) {
				WizardDialog wizard = lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
						.getTopLevelFrame(), 15 );
				wizard.startModalWizard( 0 );
				if( wizard.getWizardPayload().didWizardComplete() ) {
					displaySuccessfulShareDialog( wizard.getWizardPayload().getDeviceToShare(), wizard.getWizardPayload().getUsersSuccessfullySharedWith());

				}
				// Same recording as for the camera wizard, so the next update selects the newest
				// grant.
				selectGrantLaterThanThis = getLatestGrantThisUserHasGiven( AuthorizationUtil.getRootUser() );
			}
			else {
				Upsell.doUpsell( 3 );
			}
		} // End of else if selectDesktopButton was pressed.
		else if( event.getSource() == shareWithButton) {
			shareSelectedDevices();
			updateButtonState();
		} else if( event.getSource() == permissionsButton) {
			processPermissionsButton();
			updateButtonState();
		} else if( event.getSource() == propertiesButton) {
			processPropertiesButton();
			updateButtonState();
		} else if( event.getSource() == sortByDeviceRadioButton) {
			// Switching view rebuilds the model, swaps in a new JTree and re-evaluates the
			// buttons; the remembered selection comes back through the expansion events of the new
			// tree.
			viewByDevice();
			rebuildTree( treeRoot );
			updateButtonState();
			//
		} else if( event.getSource() == sortByPersonRadioButton) {
			viewByUser();
			rebuildTree( treeRoot );
			updateButtonState();
		} else if( event.getSource() == openDeviceMenuItem ) {
			openSelectedDevices();
			//
		} else if( event.getSource() == shareWithMenuItem ) {
			shareSelectedDevices();
			//
		} else if( event.getSource() == removeAllSharesMenuItem ) {
			// Clears the item and menu selection before the removal dialogs open.
			removeAllSharesMenuItem.setSelected( false );
			rightClickMenu.setSelected( null );
			removeRows( tree.getSelectionRows() );
			//
		} else if( event.getSource() == removeThisShareMenuItem ) {
			removeRows( tree.getSelectionRows() );
			//
		} else if( event.getSource() == showPropertiesMenuItem ) { // shows the properties dialog for each selected device or grant's device
			// Opens one properties dialog per selected device or grant row; person rows are
			// ignored.
			int[] selectionRows = tree.getSelectionRows();
			for(int i = 0; i < selectionRows.length; i++ ) {
				Object lastPathComponent = tree.getPathForRow( selectionRows[i] ).getLastPathComponent();
				if( lastPathComponent instanceof DeviceTreeNode ) {
					DeviceItem associatedDeviceItem = ( ( DeviceTreeNode )lastPathComponent ) .getAssociatedDeviceItem();
					Frame topLevelFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();
					DevicePropertiesDialog.doDialog( topLevelFrame, associatedDeviceItem );
				} else if( lastPathComponent instanceof GrantTreeNode ) {
					DeviceItem deviceItem = ( ( GrantTreeNode )lastPathComponent ).getAssociatedGrantItem().getDeviceItem();
					DevicePropertiesDialog.doDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame() , deviceItem );
				}
			} // end of for selected rows
		} // end of else if properties item clicked

		else if( event.getSource() == removeMyPermissionMenuItem ) {

			// Runs the delete-permission transaction for the root user on the device of each
			// selected device or grant row, with false as last argument.
			int[] selectionRows = tree.getSelectionRows();
			for(int i = 0; i < selectionRows.length; i++ ) {
				Object lastPathComponent = tree.getPathForRow( selectionRows[i] ).getLastPathComponent();
				if( lastPathComponent instanceof DeviceTreeNode ) {
					DeviceItem associatedDeviceItem = ( ( DeviceTreeNode )lastPathComponent ).getAssociatedDeviceItem();
					AuthorizationUtil.executeDeletePermissionTransaction( AuthorizationUtil.getRootUser(), associatedDeviceItem, false );
				} else if( lastPathComponent instanceof GrantTreeNode ) {
					DeviceItem deviceItem = ( ( GrantTreeNode )lastPathComponent ).getAssociatedGrantItem().getDeviceItem();
					AuthorizationUtil.executeDeletePermissionTransaction( AuthorizationUtil.getRootUser(), deviceItem, false );
				}
			} // end of for selected rows
		} // end of else if remove my permission clicked

		else if( event.getSource() == editPermissionMenuItem ) {

			processPermissionsButton();
			updateButtonState();
			//
		} else if( event.getSource() == upgradeMenuItem ) {
			// The upgrade item uses upsell 1, while the blocked open, share, folder and permission
			// paths use upsell 3.
			Upsell.doUpsell( 1 );

		}
	} // end of actionPerformed()

	private void displaySuccessfulShareDialog( DeviceItem item, Vector usersSharedWith ) {

		String name = item.getName();
		String nodeName = item.getNode().getNodeName();
		Vector sharedUsers = usersSharedWith;
		// Permission 1 for the root user picks the templates without the computer name; without
		// it, the device's node name fills the COMPUTER token.
		boolean permissionEnabledForRootUser = AuthorizationUtil.isPermissionEnabledForRootUser( item, 1);
		//
		String message;
		String htmlStartTag = "<HTML>";
		String title = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_TITLE ).toString();
		// Exactly one user gets a single-sentence template; any other count, including zero, takes
		// the list branch and yields the first line followed by a list.
		if( sharedUsers.size() == 1 )
		{
			String imageURL;
			UserItem user =(UserItem)sharedUsers.elementAt(0);
			//
			imageURL=lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_PERSON_SMALL ).toString();
			String fullName = UserItemUtil.getFullName(user);
			String deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getSmallDeviceIconID( item ) ).toString();
			if (permissionEnabledForRootUser) {
				message = new StringBuffer().append( htmlStartTag ).append
						(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_UNKNOWN_COMPUTER,
							 		  "PERSON_IMAGE_URL", imageURL, "PERSON", fullName, "IMAGE_URL", deviceImageURL, "DEVICE", name)).toString();
			}
			else {

				message = new StringBuffer().append( htmlStartTag ).append
						(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_SINGLE_USER_KNOWN_COMPUTER,
							 		  "PERSON_IMAGE_URL", imageURL, "PERSON", fullName, "IMAGE_URL", deviceImageURL, "DEVICE", name, "COMPUTER", nodeName)).toString();
			}
		} // End of if( sharedUsers.size() == 1 )
		else
		{

			String firstLineHTML;
			if ( permissionEnabledForRootUser)
				firstLineHTML = new StringBuffer().append( htmlStartTag ).append
						( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_UNKNOWN_COMPUTER,
						"IMAGE_URL", lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getSmallDeviceIconID(item)).toString(), "DEVICE", name) ).toString();
			else
				firstLineHTML = new StringBuffer().append( htmlStartTag ).append
						( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_FIRST_LINE_KNOWN_COMPUTER,
						"IMAGE_URL", lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getSmallDeviceIconID(item)).toString(), "DEVICE", name, "COMPUTER", nodeName) ).toString();

			String blankImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BLANK_SMALL ).toString();
			// Three users produce <HTML>, the first line, an <OL> whose bullet image is the blank
			// icon, three <LI> entries each with the person icon and full name, then </OL></HTML>.
			String openListHTML = new StringBuffer().append
					( firstLineHTML ).append
					( "<OL style=\"list-style-image:url(" ).append
					( blankImageURL ).append
					( ")\">" ).toString();
			for(int i = 0; i < sharedUsers.size(); i++ )
			{
				UserItem user = ( UserItem )sharedUsers.elementAt( i );
				openListHTML = new StringBuffer().append
						( openListHTML ).append
						( "<LI>" ).append
						( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_SUCCESSFUL_SHARE_BODY_ADDITIONAL_USER,
										"IMAGE_URL", lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_PERSON_SMALL ).toString(),
										"PERSON", UserItemUtil.getFullName( user ) ).toString() ).append
						( "</LI>" ).toString();
			}
			String closeListHTML = new StringBuffer().append
					( openListHTML ).append
					( "</OL>" ).toString();
			message = new StringBuffer().append
					( closeListHTML ).append
					( "</HTML>" ).toString();
		}
		System.out.println( "Share Message = " + message );

		// Shown through SVDontBugMeDialog on the top-level frame with the built HTML message and
		// title; the message is also printed to standard output above.
		new SVDontBugMeDialog(
					lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
					4,
					1, new SVNonConstantString( message ),
					new SVNonConstantString(title),
					null );

	} // End of displaySuccessfulShareDialog()

	// -------------------------------------------------------------------------------------------------------------------
	private void processAddNewShareButton() {
		lorlelin.webTop.client.gui3.sharingDialogs.SelectDeviceDialog.doDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
				.getTopLevelFrame() );
	}

	/**
	 * dialogResults holds what the last permissions dialog returned until
	 * selectFromPendingDialogResults can find its grant; the timestamp is written next to it.
	 */
	long dialogResultsTimeStamp = 0;
	lorlelin.webTop.client.gui3.sharingDialogs.SharingResult dialogResults = null;
	// ---------------------------------------------------------------------------------------------------
	private boolean selectFromPendingDialogResults() {
		//
		if( dialogResults == null)
			return false;

		// A missing user, device or grant returns false and leaves dialogResults in place, so the
		// next updateTab tries again once the grant appears in the data.
		UserItem userData = dialogResults.getUserItemFromLastUserGivenAGrant();
		DeviceItem deviceData = dialogResults.getLastDeviceItemFromGrants();
		if( userData == null )
			return false;
		if( deviceData == null )
			return false;

		GrantItem grantItem = GrantItemUtil.findGrant( userData, deviceData );
		if( grantItem == null )
			return false;

		// Cleared before the select attempt, so a grant that exists but is not in the current tree
		// is not tried again.
		dialogResults = null;

		return setSelectedGrantItem( grantItem );
	}

	// ---------------------------------------------------------------------------------------------------
	private void processPermissionsButton()
	{
		// Acts only on a selected grant row; person and device rows return at once.
		GrantItem grant = getSelectedGrantItem();
		if( grant==null )
			return;
		if( DeviceItemUtil.isUpgradeNeededNow(grant.getDeviceItem()) == false )
		{
			Frame homeFrame = lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame();

			// Kept for updateTab, which reselects the edited grant after the data changes.
			dialogResults = SharePermissionsDialog.doDialog( homeFrame, grant );
			dialogResultsTimeStamp = System.currentTimeMillis();
		}
		else {
			// A device needing an upgrade sends its owner to upsell 3 and shows anyone else a
			// message instead of the dialog.
			boolean rootOwnsDevice = NodeUtil.isOwnedByRootUser( grant.getDeviceItem().getNode() );
			if( rootOwnsDevice ) {
				Upsell.doUpsell( 3 );
			}
			else {
				SVOptionPane.showMessageDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
						.getTopLevelFrame(), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CANT_ACCESS_OWNER_IS_LIMITED );
			}

		}
	}

	private void processPropertiesButton() {
		// A device row wins; otherwise the first selected grant's device is used, and with neither
		// nothing happens.
		DeviceItem deviceData = getSelectedDeviceItem();
		if( deviceData == null ) {
			GrantItem grantItem = getSelectedGrantItem();
			if( grantItem != null ) {
				deviceData = grantItem.getDeviceItem();
			}
		}
		if( deviceData == null )
			return;

		DevicePropertiesDialog.doDialog( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
					deviceData );
	}

	// ---------------------------------------------------------------------------------------------------
	private synchronized void rebuildTree(StateTreeNode newRoot) {
		//
		if( tree != null )
			tree.removeMouseListener( this );
		// A new JTree is made on every rebuild; the old one loses this tab as mouse listener here
		// and is dropped from the panel below, so every listener and setting that follows must be
		// applied again each time.
		tree = new SVTransparentTree( newRoot );
		ToolTipManager.sharedInstance().registerComponent( tree );

		tree.addMouseListener( this );
		// Added before expandAccordingToMemory, so expansions made while restoring memory reach
		// treeExpanded, which rewrites the preference and schedules selectAccordingToMemory.
		tree.addTreeExpansionListener( this );
		tree.setBackground( SVStyle.getColor( SVStyle.COLOR_SHARING_TREE_BACKGROUND ) );
		tree.setCellRenderer(new SharingTreeCellRenderer());
		tree.setRootVisible(false);
		tree.setRowHeight(18);
		// Single selection means the loops over selected rows elsewhere see at most one row.
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		//
		tree.addTreeSelectionListener( this );
		tree.addKeyListener( this );
		tree.setOpaque( false );
		tree.setBorder( null );
		tree.setShowsRootHandles( false );
		//

		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
			}
			// A collapse is refused unless the folding preference is true; JTree then leaves the
			// row expanded and treeCollapsed is not called.
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				boolean allowShareWithOthersTreeFolding = UserPreferences.getUserPreferencesSingleton().getBoolean( UserPreferences.NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING );
				// veto the collapse unless the user preference allows folding the tree
				if( allowShareWithOthersTreeFolding ) {

				}
				else {
					throw new ExpandVetoException( event );
				}
			}});


		// Buttons start disabled on every rebuild; callers follow with updateButtonState to match
		// the new selection.
		disableButtons();

		//
		// Reexpand the old items.
		//
		expandAccordingToMemory();
		//
		// Swing UI updates

		if( treeScrollPanel != null && treeScrollPanel.isDisplayable()	) {

			// After removeAll the panel is empty, so only the first branch of each case below can
			// run: an empty root shows emptyInfoPanel and any other root shows the new tree.
			treeScrollPanel.removeAll();

			GridBagLayout treeScrollPanelLayout = ( GridBagLayout )treeScrollPanel.getLayout();
			if( treeRoot.getChildCount() == 0 ) {
				if( treeScrollPanel.getComponents().length == 0 ) {
					treeScrollPanel.add( emptyInfoPanel );
					treeScrollPanelLayout.setConstraints( emptyInfoPanel,
							new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
																				new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
				} else if( treeScrollPanel.getComponent( 0 ) == tree ) {
					treeScrollPanel.remove( tree );
					treeScrollPanel.add( emptyInfoPanel );
					treeScrollPanelLayout.setConstraints( emptyInfoPanel,
							new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
																				new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
				} // End of else if treeScrollPanel.getComponent( 0 ) == tree
			} else if( treeScrollPanel.getComponents().length == 0 ) {
				treeScrollPanel.add( tree );
				treeScrollPanelLayout.setConstraints( tree, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
																			new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
			} else if( treeScrollPanel.getComponent( 0 ) == tree ) {
				treeScrollPanel.remove( emptyInfoPanel );
				treeScrollPanel.add( tree );
				treeScrollPanelLayout.setConstraints( tree, new SVGridBagConstraints( 0, 0, 1, 1, 100, 100,
						new Insets( 0, 0, 0, 0 ), GridBagConstraints.CENTER, GridBagConstraints.BOTH ) );
			}

		}

		// Skipped while the pane is not displayable, as during init; validate lays out the swapped
		// content before the repaint.
		if( treeScrollPane != null	&& treeScrollPane.isDisplayable()	) {
			treeScrollPane.validate();
			treeScrollPane.repaint();
		} // treeScrollPane .isDisplayable();
	} // end rebuildTree( k newRoot )

	// ---------------------------------------------------------------------------------------------------
	//
	// May be called from a non-GUI thread; the update runs on the event thread.
	//
	public void updateTab() {
		// All of the update runs as one event on the event thread, so it never interleaves with
		// other Swing work.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//
				// Update tree.
				//
				if( currentViewSort == VIEW_BY_DEVICE ) {
					viewByDevice();
				} else {
					viewByUser();
				}
				//
				if( selectGrantLaterThanThis != null ) {
					GrantItem latestGrantForThisUser = getLatestGrantThisUserHasGiven( AuthorizationUtil
									.getRootUser() );
					// With id 42 recorded, a newest grant of 42 or 57 is stored as the remembered
					// selection, its device is marked expanded and the field is cleared; with no
					// grants at all it stays set for the next update. These writes come before
					// rebuildTree, whose expandAccordingToMemory reads the expansion preference.
					if( latestGrantForThisUser != null && latestGrantForThisUser.getGrantItemId() >= selectGrantLaterThanThis.getGrantItemId() ) {
						UserPreferences.getUserPreferencesSingleton().setLong(
								UserPreferences.NAME_SHARING_ITEM_SELECTION,
								latestGrantForThisUser.getGrantItemId(), true );
						DeviceItem deviceData = latestGrantForThisUser.getDeviceItem();
						UserPreferences.getUserPreferencesSingleton().setIndexedBoolean(
								UserPreferences.NAME_SHARING_ITEM_EXPANSION,
								Long.toString( deviceData.getDeviceItemId() ), true, true );
						selectGrantLaterThanThis = null;
						//
					}
				}
				rebuildTree( treeRoot );
				updateButtonState();
				// Runs after the rebuild so the grant from the last permissions dialog can be
				// found in the new tree and selected.
				selectFromPendingDialogResults();
			}
		});
	}

	// ---------------------------------------------------------------------------------------------------
	public static GrantItem getLatestGrantThisUserHasGiven(UserItem thisUser) {

		// Starts at -1 so a grant with id 0 still counts; an empty list returns null. Grants with
		// ids 5, 12 and 9 return the one with 12.
		long highestGrantIDForThisUser = -1;
		List allThisUsersGrants = AuthorizationUtil.getManagedGrantsForRootUser( thisUser, true );
		GrantItem grantData = null;
		GrantItem latestGrantData = null;
		for(int i = 0; i < allThisUsersGrants.size(); i++ ) {
			grantData = ( GrantItem )allThisUsersGrants.get( i );

			// the grant with the highest ID is the latest one
			if( grantData.getGrantItemId() > highestGrantIDForThisUser ) {
				highestGrantIDForThisUser = grantData.getGrantItemId();
				latestGrantData = grantData;
			}
		} // End for allthis users grants
		return latestGrantData;
	}

	// ---------------------------------------------------------------------------------------------------
	// Implementing AuthorizationChangeNotifyListener
	public void notifyAuthorizationChanged() {
		// Any authorization change rebuilds the whole tab through updateTab.
		updateTab();
	}

	public void online( ParticipantId participantId ) {
		// Presence changes rebuild the tree as well; they do not call setOnline.
		updateTab();
	}

	public void offline( ParticipantId participantId ) {
		updateTab();
	}

	private void disableButtons() {
		// The null checks cover the first rebuildTree, which runs before setupActionButtonPanel
		// creates the buttons. Flags are cleared too, so setOnline(true) will not re-enable these
		// buttons.
		if (removeButton!=null)
		{
			shouldBeEnabled[SBE_REMOVE_BUTTON] = false;
			removeButton.setEnabled( false );
		}
		if (shareWithButton!=null)
		{
			shouldBeEnabled[SBE_SHARE_WITH_BUTTON] = false;
			shareWithButton.setEnabled( false );
		}
		if (permissionsButton!=null)
		{
			shouldBeEnabled[SBE_PERMISSIONS_BUTTON] = false;
			permissionsButton.setEnabled( false );
		}
		if (propertiesButton!=null)
		{
			shouldBeEnabled[SBE_PROPERTIES_BUTTON] = false;
			propertiesButton.setEnabled( false );
		}
	}

	// ---------------------------------------------------------------------------------------------------
	private void updateButtonState() {

		// Returns without changes until the tree and all four action buttons exist.
		if( tree == null || tree.getModel() == null ||removeButton == null || shareWithButton == null || propertiesButton == null || permissionsButton == null )
			return;

		int[] rows = tree.getSelectionRows();
		// A null selection leaves the buttons as they are.
		if( rows == null )
			return;

		// Starts from all four off, then enables per selected row.
		disableButtons();
		// iterate through selected paths

		for(int i = 0; i < rows.length; i++ ) {
			TreePath treePath = tree.getPathForRow( rows[i] );
			if( treePath != null ) {

				if( treePath.getLastPathComponent() instanceof DeviceTreeNode ) {
					// a device is selected
					shouldBeEnabled[SBE_REMOVE_BUTTON] = true;
					// Flags are set even offline, while the buttons follow only when online;
					// setOnline relies on the flags later.
					if (online)
						removeButton.setEnabled( true );
					shouldBeEnabled[SBE_SHARE_WITH_BUTTON] = true;
					if (online)
						shareWithButton.setEnabled( true );
					shouldBeEnabled[SBE_PROPERTIES_BUTTON] = true;
					if (online)
						propertiesButton.setEnabled( true );
				} // end of if d is selected

				if( treePath.getLastPathComponent() instanceof UserTreeNode ) {
					// a person is selected
					shouldBeEnabled[SBE_REMOVE_BUTTON] = true;
					// A person row allows only remove.
					if (online)
						removeButton.setEnabled( true );
				} // end of If user item is selected

				if( treePath.getLastPathComponent() instanceof GrantTreeNode )
				{

					// cast to get access to rendering aspect
					GrantTreeNode cast = ( GrantTreeNode )treePath.getLastPathComponent();
					// Aspect 0, a grant under a person, allows remove, share with and permissions;
					// aspect 1, a grant under a device, allows permissions and remove. Any other
					// value enables nothing.
					switch( cast.getWhichAspectToRender() ) {

					case 0:

						shouldBeEnabled[SBE_REMOVE_BUTTON] = true;
						if (online)
							removeButton.setEnabled( true );
						shouldBeEnabled[SBE_SHARE_WITH_BUTTON] = true;
						if (online)
							shareWithButton.setEnabled( true );
						shouldBeEnabled[SBE_PERMISSIONS_BUTTON] = true;
						if (online)
							permissionsButton.setEnabled( true );
						break;

					case 1:
						shouldBeEnabled[SBE_PERMISSIONS_BUTTON] = true;
						if (online)
							permissionsButton.setEnabled( true );
						shouldBeEnabled[SBE_REMOVE_BUTTON] = true;
						if (online)
							removeButton.setEnabled( true );
						break;

					} // end of switch cast
				} // end of if l

			}
			else { // no path for the selected row
				// A selected row with no path turns all four buttons and their flags off.
				shouldBeEnabled[SBE_REMOVE_BUTTON] = false;
				removeButton.setEnabled( false );
				shouldBeEnabled[SBE_SHARE_WITH_BUTTON] = false;
				shareWithButton.setEnabled( false );
				shouldBeEnabled[SBE_PERMISSIONS_BUTTON] = false;
				permissionsButton.setEnabled( false );
				shouldBeEnabled[SBE_PROPERTIES_BUTTON] = false;
				propertiesButton.setEnabled( false );
			}
		} // end for each selected row

	} // end updateButtonState()

	// ---------------------------------------------------------------------------------------------------
	public void valueChanged(TreeSelectionEvent e) {
		updateButtonState();
	}

	// ---------------------------------------------------------------------------------------------------
	public void keyPressed(KeyEvent keyEvent) {
		int[] selectedTreeRows = tree.getSelectionRows();
		//
		// What key?
		//
		if (keyEvent.getKeyCode() == KeyEvent.VK_DELETE) // delete an item from the list
		{
			// Delete goes through the same confirm dialogs and transaction as the remove button.
			removeRows( selectedTreeRows );
		} // end of if keyEvent.VK_DELETE
		else if( keyEvent.getKeyCode() == KeyEvent.VK_ENTER ) {
			//
			// Expand or collapse tree.
			//
			TreePath selectionPath = tree.getSelectionModel().getSelectionPath();
			if( selectionPath != null )
			{
				int selectionRow = tree.getRowForPath( selectionPath );
				// Enter toggles the selected row; a collapse still passes the will-collapse check
				// and may be refused.
				if( selectionRow >= 0 )
				{
					if( tree.isExpanded( selectionRow ) )
						tree.collapseRow( selectionRow );
					else
						tree.expandRow( selectionRow );
				} // End of if( selectionRow >= 0 )
			} // End of if selectionPath != null
		} // End of else if enter was typed
	} // end of method keyPressed(KeyEvent keyEvent)

	public void keyReleased(KeyEvent keyEvent) {}

	public void keyTyped(KeyEvent keyEvent) {}

	// ---------------------------------------------------------------------------------------------------
	public void mouseClicked(MouseEvent mouseEvent)
	{
		// Clicks outside any row return at once.
		TreePath treePath = tree.getPathForLocation( mouseEvent.getPoint().x, mouseEvent.getPoint().y );
		if( treePath == null )
			return;
		Object clickedCell = treePath.getLastPathComponent();
		if( clickedCell == null )
			return;

		if( mouseEvent.getButton() == MouseEvent.BUTTON1 ) // Left mouse button was pressed.
		{
			// Left clicks store the clicked row as the remembered selection before any
			// double-click handling.
			rememberSelection( clickedCell );

			// A double click on a grant row opens the permissions dialog for the selected grant
			// and skips the rest.
			if( mouseEvent.getClickCount() == 2 && clickedCell instanceof GrantTreeNode ) {

				// Double click on a grant edits its permissions.
				processPermissionsButton();
				updateButtonState();

				return;

			} // End of if mouseEvent.getClickCount() == 2
		} // End of if left button clicked
		else if( mouseEvent.getButton() == MouseEvent.BUTTON3 ) { // Right button was clicked.

			//
			// Context menu
			//
			// Unless Ctrl is held, select the row under the cursor.
			int modifiers = mouseEvent.getModifiersEx();
			// A right click without Ctrl selects the row under the pointer first; with Ctrl held,
			// the current selection stays and the menu commands act on it.
			if( ( modifiers &	InputEvent.CTRL_DOWN_MASK ) == 0 ) {
				tree.setSelectionInterval( tree.getRowForLocation( mouseEvent.getX(),
																													 mouseEvent.getY() ), tree.getRowForLocation( mouseEvent.getX(), mouseEvent.getY() ) );
			}
			if( clickedCell instanceof DeviceTreeNode ) {

				// rebuild the menu to reset its items
				remove( rightClickMenu );
				// Fresh items mean the foreground and enabled changes below always start from
				// their defaults.
				setupRightClickMenu();

				openDeviceMenuItem.setVisible( true );
				shareWithMenuItem.setVisible( true );
				removeAllSharesMenuItem.setVisible( true );
				removeThisShareMenuItem.setVisible( false );
				showPropertiesMenuItem.setVisible( true );
				removeMyPermissionMenuItem.setVisible( false );
				editPermissionMenuItem.setVisible( false );


				DeviceTreeNode cast = ( DeviceTreeNode )clickedCell;
				DeviceItem deviceData = cast.getAssociatedDeviceItem();
				boolean isMine = NodeUtil.isOwnedByRootUser(deviceData.getNode());
				// A root-owned device needing an upgrade shows share with in blue and the upgrade
				// item; otherwise share with is black and upgrade is hidden.
				if( isMine == true && DeviceItemUtil.isUpgradeNeededNow(deviceData)) {
					shareWithMenuItem.setForeground( Color.blue );
					upgradeMenuItem.setVisible( true );
				}
				else {
					shareWithMenuItem.setForeground( Color.black );
					upgradeMenuItem.setVisible( false );
				}
				// Open is enabled only while DeviceItemUtil reports the device connected.
				if( DeviceItemUtil.isConnected( cast.getAssociatedDeviceItem() ) == true ) {
					openDeviceMenuItem.setEnabled( true );
				}
				else {
					openDeviceMenuItem.setEnabled( false );
				}

				boolean isAdmin = AuthorizationUtil.isPermissionEnabledForRootUser(
						cast.getAssociatedDeviceItem(), 1 );
				boolean isOwner = AuthorizationUtil.isPermissionEnabledForRootUser(
						cast.getAssociatedDeviceItem(), 0 );

				// an admin who isn't the owner can remove his own permission
				if( isAdmin && !isOwner ) {
					removeMyPermissionMenuItem.setVisible( true );
				}

				// Shown 5 pixels right of the pointer, unlike the grant menu, which opens at the
				// pointer.
				rightClickMenu.show( mouseEvent.getComponent(), mouseEvent.getX() + 5, mouseEvent.getY() );

				//
			} // End of if it is a device
			//
			if( clickedCell instanceof UserTreeNode ) {

				//
				// Set the menu visibility controllers.
				//
				openDeviceMenuItem.setVisible( true );
				shareWithMenuItem.setVisible(true);
				removeAllSharesMenuItem.setVisible(true);
				removeThisShareMenuItem.setVisible(false);
				showPropertiesMenuItem.setVisible(true);
				removeMyPermissionMenuItem.setVisible(false);
				editPermissionMenuItem.setVisible(false);
				upgradeMenuItem.setVisible(false);


				UserTreeNode cast = (UserTreeNode)clickedCell;
				UserItem userData = cast.getAssociatedUserItem();
				// Person rows get a RemoveSharesPopup at the click point instead of
				// rightClickMenu; the visibility set above only affects later shows of the shared
				// menu.
				if( userData != null )
					new lorlelin.webTop.client.gui3.m.RemoveSharesPopup( userData, tree, mouseEvent.getPoint() );

			} // End of if the user item is selected.
			//
			if( clickedCell instanceof GrantTreeNode ) {
				//
				// Set the menu visibility controllers.
				//

				GrantTreeNode cast = ( GrantTreeNode )clickedCell;

				DeviceItem deviceItem = cast.getAssociatedGrantItem().getDeviceItem();

				// Grant rows reuse the existing menu without rebuilding it; upgrade is visible
				// exactly when the device needs an upgrade now.
				upgradeMenuItem.setVisible( DeviceItemUtil.isUpgradeNeededNow(deviceItem) );

				// Aspect 0 rows offer open, share with, remove this share, properties, edit
				// permission and remove my permission, the last hidden on root-owned nodes; aspect
				// 1 rows keep only remove this share, edit permission and upgrade when needed.
				if( cast.getWhichAspectToRender() == 0 ) {
					openDeviceMenuItem.setVisible(true);
					shareWithMenuItem.setVisible(true);
					removeAllSharesMenuItem.setVisible(false);
					removeThisShareMenuItem.setVisible(true);
					showPropertiesMenuItem.setVisible(true);
					removeMyPermissionMenuItem.setVisible(true);
					editPermissionMenuItem.setVisible(true);

					if( NodeUtil.isOwnedByRootUser( deviceItem.getNode() ) == true ) {
						removeMyPermissionMenuItem.setVisible( false );
					}

				} else { // permission
					openDeviceMenuItem.setVisible( false );
					shareWithMenuItem.setVisible(false);
					removeAllSharesMenuItem.setVisible(false);
					removeThisShareMenuItem.setVisible(true);
					showPropertiesMenuItem.setVisible(false);
					removeMyPermissionMenuItem.setVisible(false);
					editPermissionMenuItem.setVisible(true);
				}
				boolean connected = true;
				if( connected == false ) {
					openDeviceMenuItem.setEnabled( false );
				}
				else {
					openDeviceMenuItem.setEnabled( true );
				}
				rightClickMenu.show( mouseEvent.getComponent(),
										mouseEvent.getX(), mouseEvent.getY() );
			}
		} // End of if right button was pressed
		//
	} // End of mouseClicked

	private void rememberSelection( Object clickedCell ) {
		//
		// Store the selected item.
		//
		long instanceIDOfExpandedDevice = -1;
		// Stores the id of a device, person or grant row; the hidden root device node and other
		// node types leave -1, which is never stored. The stored value does not record which kind
		// of row it came from.
		if( clickedCell instanceof DeviceTreeNode ) {
			if( ( ( DeviceTreeNode )clickedCell ).isTreeRoot() == false )
				instanceIDOfExpandedDevice = ( ( DeviceTreeNode )clickedCell ).getAssociatedDeviceItem().getDeviceItemId();
		} // End of if( clickedCell instanceof d )
		else if( clickedCell instanceof UserTreeNode ) {
			instanceIDOfExpandedDevice = ( ( UserTreeNode )clickedCell ).getAssociatedUserItem().getUserItemId();
		} // End of else if clickedCell instanceof b
		else if( clickedCell instanceof GrantTreeNode ) {
			instanceIDOfExpandedDevice = ( ( GrantTreeNode )clickedCell ).getAssociatedGrantItem().getGrantItemId();
		} // End of else if clickedCell instanceof l
		if( instanceIDOfExpandedDevice != -1 ) {
			UserPreferences.getUserPreferencesSingleton().setLong( UserPreferences.NAME_SHARING_ITEM_SELECTION,
																														instanceIDOfExpandedDevice, true );
		} // End of if instanceIDOfExpandedDevice != -1
	} // End of rememberSelection( Object clickedCell )

	// ===================================================================================================
	private void expandAccordingToMemory( StateTreeNode node ) {
		int row = tree.getRowForPath( new TreePath( node.getPath() ) );
		long instanceIDOfExpandedDevice = -1;
		if( node instanceof DeviceTreeNode )
			instanceIDOfExpandedDevice = ( ( DeviceTreeNode )node ).getAssociatedDeviceItem().getDeviceItemId();
		else if( node instanceof UserTreeNode )
			instanceIDOfExpandedDevice = ( ( UserTreeNode )node ).getAssociatedUserItem().getUserItemId();
		else if( node instanceof GrantTreeNode )
			instanceIDOfExpandedDevice = ( ( GrantTreeNode )node ).getAssociatedGrantItem().getGrantItemId();
		boolean expand = UserPreferences.getUserPreferencesSingleton().getIndexedBoolean(
						UserPreferences.NAME_SHARING_ITEM_EXPANSION, instanceIDOfExpandedDevice );
		if( expand )
			tree.expandRow( row );
		else
			tree.collapseRow( row );
	} // End of method expandAccordingToMemory( k node )

	// ===================================================================================================
	private void expandAccordingToMemory() {
		if( tree==null || tree.getModel()==null )
			return;
		TreeNode rootNode = ( TreeNode )tree.getModel().getRoot();
		// Counts the root's children, which equals the top-level rows only while all of them are
		// collapsed, as on a freshly built tree.
		int rowCount = rootNode.getChildCount();
		// Walk the top level nodes from last to first so expanding a node doesn't shift the rows still to be visited.
		for(int i = rowCount - 1; i >= 0; i-- ) {
			// With three collapsed top rows, node 2 is expanded first and its children appear
			// after row 2, so node 1 is still at row 1 and node 0 at row 0 when their turns come.
			TreeNode node = ( TreeNode )tree.getModel().getChild( rootNode, i );
			long instanceIDOfExpandedDevice = -1;
			if( node instanceof DeviceTreeNode )
				instanceIDOfExpandedDevice = ( ( DeviceTreeNode )node ).getAssociatedDeviceItem().getDeviceItemId();
			else if( node instanceof UserTreeNode )
				instanceIDOfExpandedDevice = ( ( UserTreeNode )node ).getAssociatedUserItem().getUserItemId();
			else if( node instanceof GrantTreeNode )
				instanceIDOfExpandedDevice = ( ( GrantTreeNode )node ).getAssociatedGrantItem().getGrantItemId();
			{
				// Read under the same key that treeExpanded and treeCollapsed write; a node of
				// another type is looked up with -1.
				boolean expand = UserPreferences.getUserPreferencesSingleton().getIndexedBoolean(
								UserPreferences.NAME_SHARING_ITEM_EXPANSION,
								instanceIDOfExpandedDevice );
				if( expand )
					tree.expandRow( i );
				else
					tree.collapseRow( i );
			}
		} // End of for each top level node
	} // End of method expandAccordingToMemory()

	private void selectAccordingToMemory() {

		// Deferred to a later event so it runs after pending tree changes; it may be queued many
		// times, once per expansion event.
		SwingUtilities.invokeLater(new Runnable() {
		public void run() {

		if( tree==null || tree.getModel()==null )
			return;
		int rowCount = tree.getRowCount();
		// Every visible row whose id equals the remembered one is selected in turn;
		// setSelectionRow replaces the selection, so the last match wins.
		long instanceIDToSelect = UserPreferences.getUserPreferencesSingleton().getLong(UserPreferences.NAME_SHARING_ITEM_SELECTION);

		for(int i = 0; i < rowCount; i++ ) {

			// Only visible rows are checked, so a remembered grant under a collapsed row is not
			// selected.
			Object lastPathComponent = tree.getPathForRow(i).getLastPathComponent();
			TreeNode node = (TreeNode)lastPathComponent;

			long instanceIDOfExpandedDevice = -1;
			if( node instanceof DeviceTreeNode ) {
				DeviceTreeNode cast = ( DeviceTreeNode )node;

				instanceIDOfExpandedDevice = cast.getAssociatedDeviceItem().getDeviceItemId();
			}
			else if( node instanceof UserTreeNode ) {
				UserTreeNode cast = ( UserTreeNode )node;
				instanceIDOfExpandedDevice = cast.getAssociatedUserItem().getUserItemId();
			}
			else if( node instanceof GrantTreeNode ) {
				GrantTreeNode cast = ( GrantTreeNode )node;
				instanceIDOfExpandedDevice = cast.getAssociatedGrantItem().getGrantItemId();
			}

			if ( instanceIDOfExpandedDevice==instanceIDToSelect) {
					tree.setSelectionRow(i);
					updateButtonState();
			}
		} // End of for each row

			}});

	} // End of method selectAccordingToMemory()


	// ---------------------------------------------------------------------------------------------------
	public void treeCollapsed( TreeExpansionEvent treeExpansionEvent ) {
		// Stores the collapsed state under the row's id; reached only when the folding preference
		// let the collapse through.
		Object listItem = treeExpansionEvent.getPath().getLastPathComponent();

		long instanceIDOfExpandedItem = -1;
		if( listItem instanceof DeviceTreeNode ) {
			instanceIDOfExpandedItem = ( ( DeviceTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedDeviceItem().getDeviceItemId();
		} else if( listItem instanceof UserTreeNode ) {
			instanceIDOfExpandedItem = ( ( UserTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedUserItem().getUserItemId();
		} else if( listItem instanceof GrantTreeNode ) {
			instanceIDOfExpandedItem = ( ( GrantTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedGrantItem().getGrantItemId();

		}
		UserPreferences.getUserPreferencesSingleton().setIndexedBoolean(
						UserPreferences.NAME_SHARING_ITEM_EXPANSION, Long.toString( instanceIDOfExpandedItem ),
						false, true );
		Object clickedCell = treeExpansionEvent.getPath().getLastPathComponent();
		if( clickedCell != null ) {
			// The collapsed row also becomes the remembered selection.
			rememberSelection( clickedCell );
		}
	}

	// ---------------------------------------------------------------------------------------------------
	public void treeExpanded( TreeExpansionEvent treeExpansionEvent ) {

		Object listItem = treeExpansionEvent.getPath().getLastPathComponent();

		// A missing item leaves the id at -1, and that value is still written.
		long instanceIDOfExpandedItem = -1;
		if( listItem instanceof DeviceTreeNode ) {
			DeviceItem deviceFromTree = ( ( DeviceTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedDeviceItem();
			if( deviceFromTree != null )
				instanceIDOfExpandedItem = deviceFromTree.getDeviceItemId();
		}
		else if( listItem instanceof UserTreeNode ) {
			UserItem userFromTree = ( ( UserTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedUserItem();
			if( userFromTree != null )
				instanceIDOfExpandedItem = userFromTree.getUserItemId();
		} else if( listItem instanceof GrantTreeNode ) {
			GrantItem grantItem = ( ( GrantTreeNode )treeExpansionEvent.getPath().getLastPathComponent() ).getAssociatedGrantItem();
			if( grantItem != null )
				instanceIDOfExpandedItem = grantItem.getGrantItemId();
		}
		UserPreferences.getUserPreferencesSingleton().setIndexedBoolean(
						UserPreferences.NAME_SHARING_ITEM_EXPANSION, Long.toString( instanceIDOfExpandedItem ),
						true, true );
		// Each expansion schedules a reselect, which is how the remembered selection returns after
		// rebuildTree re-expands rows.
		selectAccordingToMemory();
	}

	// --------------------------------------------------------------------------------------------------------------------
	public void updateDisplayedInfo() {
		// Same as updateTab; public entry for callers outside the listener interfaces.
		updateTab();
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {

		// Only activation opens a link; entered and exited events are ignored, as are links whose
		// URL could not be formed.
		if( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

			if (e.getURL()!=null)
				lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().toString(), true);

		}

	}


}
