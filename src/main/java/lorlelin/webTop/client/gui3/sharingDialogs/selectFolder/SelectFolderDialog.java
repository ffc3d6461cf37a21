/*
 * Shows a folder tree in a dialog and, when the user presses select on a tree node that passes the
 * checks in actionPerformed, runs SelectUserDialog.doDialog for that node's device item. The
 * constructor builds the content pane through setupMainPanel. Its helpers each add one piece to a
 * shared GridBagLayout: the blurb across row 0, the shortcuts panel and the scrolled tree in row
 * 1, and the buttons across row 2. The share runs in shareDevice under a cloned authorization
 * agent, whose transaction is committed only on a successful result, and the outcome is left in
 * dialogResults for getDialogResults.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.DeviceItem;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVVerticallyResizingFlowLayoutJPanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Listens to its own two buttons and to the tree's mouse and selection events; only the button
 * handler does any work.
 */
public class SelectFolderDialog
	extends SVRigidMinimumJDialog
	implements ActionListener, MouseListener, TreeSelectionListener
	{
	/**
	 * Created by setupTreePanel; actionPerformed reads its selection path, so the UI must be built
	 * before any button event arrives.
	 */
	private SelectFolderTree tree;
	/**
	 * Stays null on cancel, when nothing is selected, and when shareDevice returns early for a
	 * null node. Once the sharing dialog has run, it keeps that dialog's result even when
	 * isSuccessful is false, and is set back to null if sharing throws, so callers must check
	 * isSuccessful as well as null.
	 */
	private lorlelin.webTop.client.gui3.sharingDialogs.SharingResult dialogResults = null;
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;
	private JTextPane blurb;
	private SVVerticallyResizingFlowLayoutJPanel shortcutsPanel;
	private GridBagLayout treePanelLayout;
	private JPanel treePanel;
	private JPanel buttonPanel;
	private SVStyleButton selectButton, cancelButton;
	
    /**
     * The owner passed to the superclass is the app user's top-level frame, along with a 300 by
     * 300 size and a preference name. The UI is fully built before pack so that pack sizes the
     * dialog to the finished content, and setVisible comes last.
     */
    public SelectFolderDialog(Container parentIn)
    	{
    	super(
    		lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
    		UIStrings.getString(UIStrings.STRING_SELECT_FOLDER_DIALOG_TITLE).toString(),
     		true,
     		new Dimension(300, 300),
     		UserPreferences.NAME_SELECT_FOLDER_DIALOG);
    	setupMainPanel();
        pack();
        setVisible(true);
    	}

    private void setupMainPanel()
    	{
    	
        mainPanelLayout = new GridBagLayout();
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
        
        mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1));
        
        mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        // Installed before the setup calls below, which add every child to mainPanel and register
        // its constraints with mainPanelLayout; each child's grid cell comes from those
        // constraints, not from the call order.
        setContentPane(mainPanel);
        setupBlurbPanel();
        setupShortcutsPanel();
        setupTreePanel();
        setupButtonPanel();
    	}

    private void setupBlurbPanel()
    	{
    	blurb = new SVHTMLTextPane();
    	blurb.setOpaque(false);
    	blurb.setFont(SVStyle.getFont(SVStyle.FONT_BLURB_STANDARD));
    	blurb.setEditable(false);
    	blurb.setText(UIStrings.getString(UIStrings.STRING_SELECT_FOLDER_DIALOG_BLURB).getString());
    	// A null cursor makes the pane use its parent's cursor rather than a text cursor, which
    	// suits a read-only pane.
    	blurb.setCursor(null);
    	blurb.setOpaque(false);
    	mainPanel.add(blurb);
    	// Cell (0,0) spans two columns with weightx 100 and weighty 0, so the blurb widens with
    	// the dialog but takes no extra height.
    	mainPanelLayout.setConstraints(blurb, new SVGridBagConstraints(0, 0, 2, 1, 100, 0, new Insets(10, 5, 5, 10), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    	}

    private void setupShortcutsPanel()
    	{
    	shortcutsPanel = new SVVerticallyResizingFlowLayoutJPanel(0, 0, 5);
    	mainPanel.add(shortcutsPanel);
    	// Cell (0,1) sits to the left of the tree's cell (1,1).
    	mainPanelLayout.setConstraints(shortcutsPanel, new SVGridBagConstraints(0, 1));
    	}
    	
    private void setupTreePanel()
    	{
    	treePanelLayout = new GridBagLayout();
    	treePanel = new JPanel(treePanelLayout);
    	tree = SelectFolderTree.createFolderNavigator();
    	
		// Both listeners are registered here, but the matching handlers in this class are empty,
		// so clicks and selection changes only matter when select is pressed.
		tree.addMouseListener(this);
		tree.addTreeSelectionListener(this);
		
		
    	tree.setOpaque(false);

		tree.setCellRenderer(new NavigatorCellRenderer());
		
        treePanel.add(tree);
        treePanelLayout.setConstraints(tree, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(0, 0, 0, 0), GridBagConstraints.EAST, GridBagConstraints.BOTH));
        
        treePanel.setOpaque(false);
        // The scroll pane scrolls treePanel, which holds the tree. The vertical bar is always
        // shown, and the horizontal one only when the content is wider than the view.
        JScrollPane treeScrollPane = new JScrollPane(treePanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        treeScrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
		treeScrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));
		
        // The tree and treePanel are both non-opaque, so this white viewport background is what
        // shows behind the rows.
        treeScrollPane.getViewport().setBackground(Color.white);
        treeScrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // One arrow step scrolls 5 pixels, and a click in the track scrolls 150.
        treeScrollPane.getVerticalScrollBar().setUnitIncrement(5);
        treeScrollPane.getVerticalScrollBar().setBlockIncrement(150);
        mainPanel.add(treeScrollPane);
        // Weights of 100 in both directions give the tree cell the extra space when the dialog
        // grows.
        mainPanelLayout.setConstraints(treeScrollPane, new SVGridBagConstraints(1, 1, 1, 1, 100, 100, new Insets(5, 10, 5, 10), GridBagConstraints.EAST, GridBagConstraints.BOTH));
    	}
    
    private void setupButtonPanel()
    	{
    	
    	// Right alignment with 5 pixel gaps keeps select and cancel together at the right edge.
    	buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    	
    	buttonPanel.setOpaque(false);
    	
    	selectButton =
    		new SVStyleButton(
    			UIStrings.STRING_BUTTON_SELECT,
    			SVStyle.FONT_BUTTON_STANDARD,
    			lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_SELECT_FOLDER_SMALL);
    	cancelButton =
    		new SVStyleButton(
    			UIStrings.STRING_BUTTON_CANCEL,
    			SVStyle.FONT_BUTTON_STANDARD,
    			lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
    	selectButton.addActionListener(this);
    	cancelButton.addActionListener(this);
    	buttonPanel.add(selectButton);
    	buttonPanel.add(cancelButton);
    	
    	mainPanel.add(buttonPanel);
    	mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0, 2, 2, 1, 100, 0, new Insets(5, 5, 5, 5), GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));    	
    	}

    public void mouseClicked(MouseEvent event)
		{
		}

    /**
     * Returns null without touching dialogResults for a null node. Otherwise one clone of the user
     * authorization agent is used both to fetch or create the device item and to run the sharing
     * dialog, so both steps share one transaction. Any exception is printed, dialogResults is
     * cleared and null is returned. actionPerformed ignores the return value, so callers read the
     * outcome through getDialogResults.
     */
    private lorlelin.webTop.client.gui3.sharingDialogs.SharingResult shareDevice(NavigatorNode navigatorNodeIn)
    	{
    	if(navigatorNodeIn == null)
    		return(null);
    	DeviceItem thisDeviceItem = null;
		try {
			AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
			thisDeviceItem = navigatorNodeIn.getOrCreateDeviceItem(transactionAuthAgent);
						
			dialogResults =
				lorlelin.webTop.client.gui3.sharingDialogs.a.SelectUserDialog.doDialog(
					this,
					thisDeviceItem,
					transactionAuthAgent);

            // An unsuccessful result stays in dialogResults, but the commit below is skipped.
            if(dialogResults == null || !dialogResults.isSuccessful)
            	return(null);
			transactionAuthAgent.commitTransaction();
            System.out.println("Process Transaction successful");
            return(dialogResults);
			}
		catch(Exception e)
			{
			e.printStackTrace();
			dialogResults = null;
			return(null);
			}
		}
    
    public lorlelin.webTop.client.gui3.sharingDialogs.SharingResult getDialogResults(){return(dialogResults);}

	/**
	 * Cancel closes the dialog without touching dialogResults. Select does nothing, leaving the
	 * dialog open, when no path is selected or the node fails the checks below; otherwise it
	 * shares and then disposes whatever the outcome.
	 */
	public void actionPerformed(ActionEvent event)
		{
		if(event.getSource() == cancelButton)
			{
			dispose();
			}
		else if(event.getSource() == selectButton)
			{
			TreePath currentSelectionPath = tree.getSelectionModel().getSelectionPath();
			if(currentSelectionPath != null)
				{
				// Assumes every node in the tree's model is a NavigatorTreeNode; any other node
				// type throws ClassCastException here.
				NavigatorTreeNode treeNode = (NavigatorTreeNode)currentSelectionPath.getLastPathComponent();
				NavigatorNode node = treeNode.getNavigatorNode();
				// only device nodes can be shared
				if(node != null && node.getType() == 48)
					{
					shareDevice(node);
					dispose();
					}
				}
			}
		}

	public void mouseEntered(MouseEvent event)
		{
		}

	public void mouseExited(MouseEvent event)
		{
		}

	public void mousePressed(MouseEvent event)
		{
		}

	public void mouseReleased(MouseEvent event)
		{
		}

	/**
	 * Selection changes need no handling, because actionPerformed reads the selection directly
	 * when select is pressed.
	 */
	public void valueChanged(TreeSelectionEvent event)
		{
		}
	}
