/*
 * A modal Swing dialog that lets the user look up another user by username or by email address.
 * The factory methods construct it with an owner and then call initialize, which builds the
 * widgets, lays them out, and registers the dialog itself as the listener for its buttons, text
 * fields, radio buttons and window events. processFind first scans the optional group member list
 * given to the factory. Only if nothing matches there does it ask a UserFinder, built for the
 * chosen criterion, to query through the AuthorizationAgent. OK is enabled only after a match, and
 * the caller reads getIsCancelled and getFoundUserItem once the modal dialog has been disposed.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.UserFinder;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.ButtonPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleRadioButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class FindUserDialog extends JDialog
     implements ActionListener, FocusListener,WindowListener {
	/**
	 * Starts true, so closing by the window button, Cancel or Escape reports a cancel; only
	 * processOK sets it to false.
	 */
	private boolean isCancelled = true;
	/**
	 * Holds the latest match from processFind, taken either from groupMembers or from the finder's
	 * results. A later failed search leaves the old value in place but disables OK.
	 */
	private UserItem        foundUserItem;
	private AuthorizationAgent transactionAuthAgent;
	
    private GridBagLayout mainPanelLayout;
    private SVRoundedGradientImagePanel mainPanel;
    
    private SVStyleLabel labelHeader;
    
    private SVStyleRadioButton radioButtonUsername;
    private SVStyleRadioButton radioButtonEmail;
    private SVStyleButton buttonFind;
    private SVStyleButton buttonCancel;
    private SVStyleButton buttonOK;

    private SVStyleLabel labelStatus;
    private JTextField editUsername;
    private JTextField editEmail;
	/**
	 * Raw list whose elements processFind casts to ClientUserItem; null when the dialog comes from
	 * either two-argument factory.
	 */
	private java.util.List       groupMembers;


    /**
     * Passes a null member list, so every search from this dialog goes straight to the UserFinder
     * lookup.
     */
    public static FindUserDialog createFindUserDialog(JFrame owner, AuthorizationAgent transAuthAgent) {
        String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_TITLE).getString();
        FindUserDialog dialog= new FindUserDialog(owner, dialogTitle);       
        dialog.initialize(transAuthAgent, null);
        return dialog;
    }
    
    public static FindUserDialog createFindUserDialog(JDialog owner, AuthorizationAgent transAuthAgent) {
        String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_TITLE).getString();
        FindUserDialog dialog= new FindUserDialog(owner, dialogTitle);                
        dialog.initialize(transAuthAgent, null);
        return dialog;
    }
    
    /**
     * Only this factory supplies group members, which processFind checks locally before any remote
     * lookup.
     */
    public static FindUserDialog createFindUserDialog(JDialog owner, AuthorizationAgent transAuthAgent, java.util.List groupMembersLists) {
        String dialogTitle = UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_TITLE).getString();
        FindUserDialog dialog= new FindUserDialog(owner, dialogTitle);                
        dialog.initialize(transAuthAgent, groupMembersLists);
        return dialog;
    }

    
    /**
     * Must run once, after the private constructor and before the dialog is shown; the factories
     * guarantee this order.
     */
    private void initialize(AuthorizationAgent transAuthAgent, java.util.List groupMembersLists) {

		ButtonGroup         radioButtonGroup;    		
		
	    this.transactionAuthAgent = transAuthAgent;
	    groupMembers = groupMembersLists;
        mainPanelLayout = new GridBagLayout();
        mainPanel= new SVRoundedGradientImagePanel(mainPanelLayout, 20);
        mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        setContentPane(mainPanel);

        
        // getContentPane now returns mainPanel, so the GridBagLayout set on contents below
        // replaces the one mainPanel was built with, and all rows are added through contents.
        Container                contents        = getContentPane();
        setContentPane(mainPanel);
        
        contents.setLayout(new GridBagLayout());
        GridBagConstraints cnsts = GridBagUtil.getDefaultConstraints();        
        
        //**********************************************
        // create all the GUI widgets
        //**********************************************   

        editEmail = new JTextField();
        editUsername = new JTextField();
        
        editEmail.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));
        editUsername.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));
     
        
        radioButtonGroup = new ButtonGroup();
        radioButtonEmail = new SVStyleRadioButton(radioButtonGroup, UIStrings.STRING_DIALOG_USER_FIND_EMAIL, SVStyle.FONT_BUTTON_STANDARD, SVStyle.COLOR_35_STANDARD_TEXT, false);
        radioButtonUsername  = new SVStyleRadioButton(radioButtonGroup, UIStrings.STRING_DIALOG_USER_FIND_USERNAME, SVStyle.FONT_BUTTON_STANDARD, SVStyle.COLOR_35_STANDARD_TEXT, true);
        // Username is the default criterion, matching the true flag passed to its constructor
        // above.
        radioButtonUsername.setSelected(true);
        
        labelHeader = new SVStyleLabel(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_HEADER), SVStyle.FONT_DIALOG_BOLD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
        labelStatus = new SVStyleLabel(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_RESULT_NO_SEARCH), SVStyle.FONT_BUTTON_STANDARD , SwingConstants.CENTER, SVStyle.COLOR_35_STANDARD_TEXT);
        labelStatus.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT)));
        
        buttonFind   = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_FIND_BUTTON), SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_FIND_USER_SMALL  );
        buttonCancel = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_CANCEL), SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL );
        buttonOK     = new SVStyleButton(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_OK), SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
        // OK stays disabled until a search finds someone, so the default button cannot confirm an
        // empty result.
        buttonOK.setEnabled(false);
        getRootPane().setDefaultButton(buttonOK);
        
        //**********************************************
        // layout the inputs
        //**********************************************   
        JPanel topPanel    = new JPanel();
        JPanel bottomPanel = new JPanel();
        topPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
        topPanel.setLayout(new GridBagLayout());
        bottomPanel.setLayout(new GridBagLayout());
        
        // add top and bottom panels
        GridBagUtil.addComponent(topPanel, contents,    cnsts, 0, 0, 1, 1);
        GridBagUtil.addComponent(bottomPanel, contents, cnsts, 0, 1, 1, 1);
        
        // *** Top panel ***
        // top panel: add header, radio buttons and their text fields
        GridBagUtil.addComponent( labelHeader,    topPanel,       cnsts, 0, 0, 2, 1);
        
        // Each radio button spans columns 0-1 and its text field sits in column 1 on the next row.
        // Column 0's minimum width of 20 indents the field under its button.
        GridBagUtil.addComponent( radioButtonUsername, topPanel,   cnsts,  0, 1, 2, 1);   
        GridBagUtil.addComponent( editUsername, topPanel,          cnsts, 1, 2, 1, 1);
        
        GridBagUtil.addComponent( radioButtonEmail, topPanel,      cnsts,  0, 3, 2, 1);   
        GridBagUtil.addComponent( editEmail, topPanel,             cnsts,  1, 4, 1, 1);
        
        GridBagUtil.setColumnWeight(topPanel, 1, 1.0);
        GridBagUtil.setColumnMinWidth(topPanel, 0, 20);
        
         
        // *** Bottom panel ***
        // bottom panel: add find button and status label
        GridBagUtil.addComponent( buttonFind,     bottomPanel,    cnsts, 0, 0, 1, 1);   
        // The status label spans three columns, and bottomPanel row 1 gets a minimum height of 50
        // so that status messages of different lengths do not resize the layout.
        GridBagUtil.addComponent( labelStatus,  bottomPanel,      cnsts, 0, 1, 3, 1);

        GridBagUtil.setColumnWeight(bottomPanel, 1, 1.0);
        GridBagUtil.setRowWeight(bottomPanel, 1, 1.0);
        GridBagUtil.setRowMinHeight(bottomPanel, 1, 50);
        
        // *** Bottom ***
        // bottom: buttonPanel
        ButtonPanel buttonPanel = new ButtonPanel(buttonOK, buttonCancel, 15);
        buttonPanel.setOpaque(false);
        GridBagUtil.addComponent(buttonPanel,  contents, cnsts, 0, 2, 1, 1);
        GridBagUtil.setColumnWeight(buttonPanel, 0, 1.0);        
        
        // dialog layout
        GridBagUtil.setColumnWeight(contents, 0, 1.0);
        GridBagUtil.setRowWeight(contents, 1, 1.0);

        
        //**********************************************
        // add all the listeners
        //**********************************************        
        addWindowListener(this);
        
        buttonFind.addActionListener(this);
        buttonCancel.addActionListener(this);
        buttonOK.addActionListener(this);
        
        editEmail.addActionListener(this);
        editUsername.addActionListener(this);
        
        radioButtonEmail.addActionListener(this);
        radioButtonUsername.addActionListener(this);
        
        // With the radio buttons kept out of the focus cycle, keyboard focus stays in the text
        // fields. Clicking a radio button moves focus to its field in actionPerformed, and
        // focusGained syncs the selection the other way.
        radioButtonEmail.setFocusable(false);
        radioButtonUsername.setFocusable(false);
        
        editEmail.addFocusListener(this);
        editUsername.addFocusListener(this);
  
        // Both key bindings go on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so F1 and
        // Escape work whichever field has focus.
        setupHelpAction();
		setupCancelAction();
					
		// pack runs before centering so that centerFrame works with the final dialog size.
		pack();
			
		ComponentStyles.centerFrame(this);
		setResizable(false);
    }

    /**
     * Binds F1 through a matching input-map/action-map pair keyed by the same string and opens the
     * application help from the registered app user.
     */
    public void setupHelpAction()
    {
	final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
	KeyStroke keyStroke;
	
	keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
	((JComponent) getRootPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    	    .put(keyStroke, (Object) HELP_ACTION_KEY);
	
	AbstractAction abstractAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
		lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
	    }
	};
	    
	((JComponent) getRootPane()).getActionMap().put((Object) HELP_ACTION_KEY, abstractAction);    
    }

    /**
     * Escape calls dispose directly instead of processCancel. isCancelled keeps its current value,
     * which is still true because only OK clears it, and OK disposes the dialog itself.
     */
    public void setupCancelAction()
    {
	final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
	KeyStroke keyStroke;
	
	keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
	((JComponent) getRootPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    	    .put(keyStroke, (Object) CANCEL_ACTION_KEY);
    
	AbstractAction abstractAction = new AbstractAction() {
	    public void actionPerformed(ActionEvent e) {
		dispose();
	    }
	};
	    
	((JComponent) getRootPane()).getActionMap().put((Object) CANCEL_ACTION_KEY, abstractAction);    
    }
        
    /**
     * Keeps the search criterion in step with the field the user is typing in. Tabbing into the
     * email field, for example, selects the email radio button, so processFind searches by email.
     */
    public void focusGained(FocusEvent e){   
        
        if (e.getSource()== editEmail)
           radioButtonEmail.setSelected(true);
        if (e.getSource()== editUsername)
            radioButtonUsername.setSelected(true);        
    }
    
    public void focusLost(FocusEvent e){
    }
    
    private FindUserDialog(JFrame owner, String title) {
        super(owner, title, true);
    }
    
    private FindUserDialog(JDialog owner, String title) {
        super(owner, title, true);
    }
    

    
    //**********************************************
	// Public interface
    //**********************************************
    public boolean       getIsCancelled()   { return isCancelled; }
    /**
     * Returns null whenever the dialog was not closed with OK, even if a search found someone.
     */
    public UserItem       getFoundUserItem()   { 
    	if (isCancelled)
    		return null;
    	return foundUserItem;
    }
        
    //**********************************************
    // Event handlers
    //**********************************************
    public void  windowClosing(        WindowEvent e) {processCancel();}
    public void  windowClosed(         WindowEvent e) {}
    public void  windowOpened(         WindowEvent e) {}
    public void  windowIconified(      WindowEvent e) {}
    public void  windowDeiconified(    WindowEvent e) {}
    public void  windowActivated(      WindowEvent e) {}
    public void  windowDeactivated(    WindowEvent e) {}
    
    
    /**
     * Each source is a distinct component, so at most one branch runs. Enter in either text field
     * triggers a search, just like the Find button.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if(src == buttonCancel)
            processCancel();
        if(src == buttonOK)
            processOK();
        if(src == buttonFind)
            processFind();
        if(src == editEmail)
            processFind();
        if(src == editUsername)
            processFind();
            
        if(src == radioButtonEmail)
            editEmail.requestFocus();
        
        if(src == radioButtonUsername)
            editUsername.requestFocus();
            
    }

    /**
     * Search results are reported through labelStatus and the enabled state of OK. A successful
     * search stores the match in foundUserItem, and the caller gets it only if the user then
     * presses OK.
     */
    private void processFind() { 
    	UserFinder         userFinder = null;
    	boolean userExisted = false;
		String emailStr;
	    String usernameStr;
	    // Find is disabled while the search runs and re-enabled at the end of this method.
	    buttonFind.setEnabled(false);
	    labelStatus.setText(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_RESULT_SEARCHING).getString());
        boolean     isFound = false;
        // the dialog may have been created without a member list
        java.util.Iterator it = groupMembers == null
                ? java.util.Collections.EMPTY_LIST.iterator() : groupMembers.iterator();
    	if (radioButtonEmail.isSelected()) {
    		emailStr = editEmail.getText().trim();
    		while (it.hasNext()) {
    			ClientUserItem  cui = (ClientUserItem)it.next();
				if (emailStr.equalsIgnoreCase(cui.getEmail())) {
					foundUserItem = cui;
					userExisted = true;
    			}	
    		}
    		
            if(!userExisted) {
            	System.out.println("Doing lookup on email: " + emailStr);
            	// The finder gets the email lowercased, while the username branch uppercases its
            	// value; the local scans ignore case in both branches.
            	userFinder = UserFinder.createEmailUserFinder(emailStr.toLowerCase());
            	System.out.println("Lookup done");
    		}
       	}
    	else {
    		usernameStr = editUsername.getText().trim();
    		
    		while (it.hasNext()) {
    			ClientUserItem  cui = (ClientUserItem)it.next();
    			if (usernameStr.equalsIgnoreCase(cui.getUserName())) {
    				foundUserItem = cui;
    				userExisted = true;
    			}	
    		}
    		
            if (!userExisted) {
            	System.out.println("Doing lookup on username: " + usernameStr);   
            	userFinder = UserFinder.createUserNameUserFinder(usernameStr.toUpperCase());
            	System.out.println("Lookup done");
    		}
    	}
        
        // userFinder is non-null here, because whichever branch left userExisted false also
        // created it.
        if(!userExisted) {
	        try {
	        	java.util.List            userItems;
	        	int                  foundCount;
	        	userItems = userFinder.getFoundClientDataObjects(transactionAuthAgent);
	        	foundCount = userItems.size();
	        	// With zero results the status shows "nobody found" and OK is disabled.
	        	// foundUserItem keeps any earlier value but can no longer be confirmed.
	        	if (foundCount == 0) {
					System.out.println("Found nobody");
	        		labelStatus.setText(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_RESULT_NOBODY_FOUND).getString());
	        		buttonOK.setEnabled(false);
	        	}
	        	else {
	        		System.out.println("Found " + foundCount + " person(s)");
	        		// With several matches only index 0 becomes the result. The whole list is
	        		// still handed to the agent through addClientDataObject.
	        		foundUserItem = (UserItem)userItems.get(0); // only the first match is used
	        		transactionAuthAgent.addClientDataObject(userItems);
	        		isFound = true;
	        	}
			} catch (Exception e1) {
					// Any lookup failure is reported to the user the same way as an empty result.
					e1.printStackTrace();
					labelStatus.setText(UIStrings.getString(UIStrings.STRING_DIALOG_USER_FIND_RESULT_NOBODY_FOUND).getString());
					buttonOK.setEnabled(false);
			}
        }
	        
         // Either a local member match or a finder result gets here. The display name replaces the
         // PERSON token in the "found" message, and OK becomes available.
         if (userExisted || isFound) {
        		String displayName = UserItemUtil.getFullName(foundUserItem);
	        	String resultStr = UIStrings.getStringWithTokenReplace(UIStrings.STRING_DIALOG_USER_FIND_RESULT_FOUND, "PERSON", displayName);
	        	labelStatus.setText(resultStr);
	        	
	        	buttonOK.setEnabled(true);
         }
    	buttonFind.setEnabled(true);
    }

        
    /**
     * Called from the Cancel button and the window close button; sets the flag that makes
     * getFoundUserItem return null.
     */
    private void processCancel() {
        isCancelled = true;
        dispose();
    }

    /**
     * Only path that clears isCancelled, so getFoundUserItem returns the match only after the user
     * has confirmed it.
     */
    private void processOK() {
        isCancelled = false;
        dispose();
    }
            
    
    /**
     * Shows the dialog standalone with a fresh JDialog owner, no AuthorizationAgent and no member
     * list. Because the dialog is modal, show blocks until it is disposed.
     */
    public static void main(String args[])
    {
    	FindUserDialog   findUserDialog = createFindUserDialog(new JDialog(), null);
    	
    	findUserDialog.show();
    }
}
