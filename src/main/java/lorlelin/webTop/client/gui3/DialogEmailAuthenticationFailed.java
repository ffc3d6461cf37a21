/*
 * Shows a modal dialog telling the user their sign-in e-mail failed verification. The dialog holds
 * a message built from a string ID and the stored authentication e-mail, a link that asks
 * AuthenticationInfo to resend the verification mail using the given credentials, a link to the
 * edit-profile URL, and an OK button. The constructor stores the text and credentials, builds the
 * main panel (content row, then button row), packs, centres and shows the dialog. Because the
 * dialog is modal, showing it blocks until it is disposed. doDialog wraps this and then reads back
 * the result field, which the OK button and the window-closed event set.
 */
package lorlelin.webTop.client.gui3;

import com.priritia.communication.authorization.client.UserItemUtil;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * A dialog box telling the user that their authentication
 * e-mail address is unverified, with links to request a new
 * verification e-mail or to change the address.
 **/

public class DialogEmailAuthenticationFailed
extends JDialog
implements ActionListener, MouseListener, WindowListener {
  /**
   * Result codes stored in result and returned by getResult and doDialog.
   */
  public final static int NO = 1;
  public final static int YES = 0;
  public final static int CANCEL = 2;

  /**
   * Starts as CANCEL in init; the OK button sets NO and the window-closed event sets CANCEL.
   */
  int result;

  private SVRoundedGradientImagePanel mainPanel;
  private GridBagLayout               mainPanelLayout;

  private JPanel contentPanel;
  private GridBagLayout contentPanelLayout;
  private SVHTMLTextPane dialogMessage;
  private SVHyperlink GetNewVerificationEmailLink;
  private SVHyperlink ChangeMyEmailAddressLink;

  private JPanel buttonPanel;
  private SVStyleButton buttonOK;
  private SVStringID text;
  /**
   * The username and password are kept only to pass to AuthenticationInfo.requestVerificationEmail
   * when a resend is requested.
   */
  private String username;
  private String password;
  
  /**
   * Create a dialog box with the specified owner,
   * reason text, and sign in information (needed 
   * for an automatic "resend" to perform).
   * 
   * @param ownerIn 
   * 		{@code java.awt.Frame} that will be the owner of this dialog window.
   * @param textIn
   * 		Reason for failure.
   * @param usernameIn
   * 		Username to use when automatically resending e-mail verification.
   * @param passwordIn
   * 		Password to use when automatically resending e-mail verification.
   **/
  public DialogEmailAuthenticationFailed(Frame ownerIn,
		 		  SVStringID textIn,
		 		  String usernameIn,
		 		  String passwordIn)
  {
    // The title comes from the string table and the third argument makes the dialog modal; main
    // passes a null owner.
    super(ownerIn, UIStrings.getString(UIStrings.STRING_EMAIL_AUTHENTICATION_FAILED).toString(), true);
    init(textIn,
    	 usernameIn,
    	 passwordIn);
  }//constructor

  private void init(SVStringID textIn, String usernameIn, String passwordIn)
  {
    // The fields are set before setupMainPanel because setupContentPanel reads text to build the
    // message.
    this.text = textIn;
    this.username = usernameIn;
    this.password = passwordIn;
    setupMainPanel();
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    addWindowListener(this);


    // CANCEL is the default, so closing the dialog without pressing OK leaves a cancel result.
    result = CANCEL;
    // pack lays the components out; before it runs every location is still (0,0), so the position
    // check below depends on this order.
    pack();
    
    /* For debugging purposes! */
    if (GetNewVerificationEmailLink.getLocation().getY() <= dialogMessage.getLocation().getY() ) {
        // The link sits in grid row 1 below the message in row 0, so a link y at or above the
        // message's y means the layout did not place them as intended; the positions are printed
        // to the console.
        System.out.println("E-mail verification text is munged.");
        System.out.println("dialogMessage.getLocation().getX(): "  + dialogMessage.getLocation().getX());
        System.out.println("dialogMessage.getLocation().getY(): "  + dialogMessage.getLocation().getY());
        System.out.println("GetNewVerificationEmailLink.getLocation().getX(): "  + 
        				   GetNewVerificationEmailLink.getLocation().getX());
        System.out.println("GetNewVerificationEmailLink.getLocation().getY(): "  + 
				   GetNewVerificationEmailLink.getLocation().getY());
        System.out.println("ChangeMyEmailAddressLink.getLocation().getX(): "  + 
				   ChangeMyEmailAddressLink.getLocation().getX());
        System.out.println("ChangeMyEmailAddressLink.getLocation().getY(): "  + 
				   ChangeMyEmailAddressLink.getLocation().getY());
    }

    // Resizing is locked after pack so the packed size stays, and centring then uses that size.
    setResizable(false);
    ComponentStyles.centerFrame(this);
    // For this modal dialog show blocks until dispose, so the constructor, and therefore doDialog,
    // returns only after the user closes it.
    show();
  }//init



  private void setupMainPanel()
  {
    mainPanelLayout = new GridBagLayout();
    // mainPanel must exist before setupContentPanel and setupButtonPanel run, since both add their
    // panels into it.
    mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
    mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);

    mainPanel.setGradient(1, 
			  		  	  SVStyle.SV_CHANGED_WINDOW_COLOR,
			  		  	  5,
			  		  	  SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

    // Content goes in mainPanel row 0 and buttons in row 1; this order matches the grid rows they
    // set.
    setupContentPanel();
    setupButtonPanel();

    setContentPane(mainPanel);
  }//setupMainPanel


  
  private void RequestAnotherVerificationEmail() {
	  // The returned address is where the mail goes; null is treated as failure and gets the
	  // cannot-be-sent message instead.
	  String email = AuthenticationInfo.requestVerificationEmail(this.username, this.password);
	  
	  if (email != null) {
		   SVOptionPane.showMessageDialog(this, 
				   						  new SVNonConstantString(UIStrings.getStringWithTokenReplace(UIStrings.STRING_AUTHENTICATION_GUI_VERIFICATION_WILL_BE_SENT, "EMAIL", email).toString()), 
				   						  UIStrings.STRING_AUTHENTICATION_GUI_EMAIL_VERIFICATION, 
				   						  2);
	  } else {
		  SVOptionPane.showMessageDialog(this, 
				  						 UIStrings.STRING_AUTHENTICATION_GUI_VERIFICATION_CANT_BE_SENT, 
				  						 UIStrings.STRING_AUTHENTICATION_GUI_EMAIL_VERIFICATION, 
				  						 2);
	  }
  }
  
  private void setupContentPanel()
  {
    contentPanelLayout = new GridBagLayout();
    contentPanel = new JPanel(contentPanelLayout);
    contentPanel.setOpaque(false);
    // The encrypted user item ID is fetched once and used only to build the URL for the
    // change-address link.
    String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
    // Replace in the Edit Profile URL the encrypted user item ID
    String editProfileURL = URLManager.getURLWithReplace("URL_EDIT_PROFILE", "%%encryptedUserItemID%%", encryptedUserItemID);

    dialogMessage = new SVHTMLTextPane();
    
    // Set email stored in "k" or just base it off of nothing
    String email = "";
    // If there is no authentication e-mail, email stays the empty string, so the message
    // substitution always receives a non-null value.
    if (AuthenticationInfo.getAuthenticationEmail() != null) {
        email = AuthenticationInfo.getAuthenticationEmail();    	
    }
    
    dialogMessage.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
    // The caller's string ID supplies the wording, and the e-mail address is filled into it.
    dialogMessage.setText(UIStrings.getStringWithReplaceUsingStringID(text, email));
    dialogMessage.setOpaque(false);
    // The message pane is read-only, so it acts as a display label.
    dialogMessage.setEditable(false);
    contentPanel.add(dialogMessage);
    
    // 1.1 "Get New Verification Email" link
    GetNewVerificationEmailLink = 
    	new SVHyperlink(UIStrings.STRING_EMAIL_AUTHENTICATION_FAILED_GET_EMAIL,
    					this,
    					contentPanel,
    					null);
    
    // 1.2 "Change my email address" link ( go to the edit page )
    ChangeMyEmailAddressLink = 
    	new SVHyperlink(new SVNonConstantString(UIStrings.STRING_EMAIL_AUTHENTICATION_FAILED_CHANGE_EMAIL),
    					new SVNonConstantString(editProfileURL),
    					contentPanel);

    // Both links use the alert text colour. The resend link is built with this dialog, a
    // MouseListener, and a null URL, while the change link is given the edit-profile URL.
    GetNewVerificationEmailLink.setLinkColor(SVStyle.getColor(SVStyle.COLOR_35_INDICATOR_TEXT_ALERT));
    ChangeMyEmailAddressLink.setLinkColor(SVStyle.getColor(SVStyle.COLOR_35_INDICATOR_TEXT_ALERT));
    
    
    // The message takes all spare space (weights 100, fill BOTH) in row 0. The links in rows 1 and
    // 2 keep their natural size, are anchored left, and have no top inset so they sit just under
    // the text.
    contentPanelLayout.setConstraints(dialogMessage, new GridBagConstraints(0, 0, 1, 1, 100., 100., 
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(5, 5, 5, 5), 0, 0));
    contentPanelLayout.setConstraints(GetNewVerificationEmailLink, new GridBagConstraints(0, 1, 1, 1, 0., 0., 
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 5, 5), 0, 0));
    contentPanelLayout.setConstraints(ChangeMyEmailAddressLink, new GridBagConstraints(0, 2, 1, 1, 0., 0., 
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 5, 5), 0, 0));
    mainPanel.add(contentPanel);
    // With weight 100 in both directions, contentPanel takes the extra space in row 0, while the
    // button row below keeps its height.
    mainPanelLayout.setConstraints(contentPanel, new GridBagConstraints(0, 0, 1, 1, 100., 100., 
								       GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
								       new Insets(5, 5, 5, 5), 0, 0));
  }//setupContentPanel


  private void setupButtonPanel()
  { 
    // A right-aligned flow with 5-pixel horizontal gaps and no vertical gap.
    buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    buttonPanel.setOpaque(false);   
    
    buttonOK = new SVStyleButton(UIStrings.STRING_OK,
			         SVStyle.FONT_BUTTON_STANDARD,
			         ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
    
    // actionPerformed compares the event source with buttonOK, so this button is its only handled
    // trigger.
    buttonOK.addActionListener(this);
    buttonPanel.add(buttonOK);
    
    mainPanel.add(buttonPanel);
    // With weighty 0, the button row keeps its height; it stretches across horizontally, anchored
    // bottom-right.
    mainPanelLayout.setConstraints(buttonPanel, new GridBagConstraints(0, 
								       1, 
								       1, 
								       1, 
								       100., 
								       0., 
								       GridBagConstraints.SOUTHEAST, 
								       GridBagConstraints.HORIZONTAL,
								       new Insets(5, 5, 5, 5), 
								       0, 
								       0));
    
  }//setupButtonPanel



  public int getResult()
  {
    // Meaningful only after the modal show has returned, which is when doDialog reads it.
    return result;
  }//getResult



  /**
   * Display the dialog and then return the result selected.
   **/
  public static int doDialog(Frame ownerIn,
			     SVStringID textIn,
			     String usernameIn,
			     String passwordIn)
  {

    // The constructor shows the dialog and blocks, so by the next line the user has already closed
    // it.
    DialogEmailAuthenticationFailed ret = new DialogEmailAuthenticationFailed(ownerIn,
									      textIn,
									      usernameIn,
									      passwordIn);
    return ret.getResult();
  }//doDialog


  public void actionPerformed(ActionEvent event)
  {
    // Only the OK button is handled; events from other sources are ignored.
    if (event.getSource() == buttonOK)
      {
	// NO is stored before dispose, and dispose ends the modal show.
	result = NO;
	dispose();
      }//if -- the user selected the OK button

  }//actionPerformed


  public void windowClosed(WindowEvent event)
  {
    // Runs on the windowClosed event, which follows any dispose, including the close box under
    // DISPOSE_ON_CLOSE.
    result = CANCEL;
  }


  public void windowActivated(WindowEvent event)
  {
  }//windowActivated



  public void windowClosing(WindowEvent event)
  {
  }//windowClosing



  public void windowDeactivated(WindowEvent event)
  {
  }//windowDeactivated



  public void windowDeiconified(WindowEvent event)
  {
  }//windowDeiconified



  public void windowIconified(WindowEvent event)
  {
  }//windowIconified



  public void windowOpened(WindowEvent event)
  {
  }//windowOpened



  /**
   * Test entry point. DefaultApp.init() runs first; then the dialog is shown without an owner and with
   * empty sign-in data, so a resend from here uses empty credentials.
   */
  public static void main(String[] argv)
  {
    lorlelin.webTop.client.apps.DefaultApp.init();

    doDialog(null,
	     UIStrings.STRING_AUTHENTICATION_GUI_NONVERIFIED_EMAIL_WARNING,
	     "",
	     "");
  }//main
  

  public void mouseClicked(MouseEvent event) {
	  // Any click delivered to this listener requests another verification e-mail, then shows a
	  // message about the outcome.
	  RequestAnotherVerificationEmail();
  }

  public void mouseEntered(MouseEvent event) {}

  public void mouseExited(MouseEvent event) {}

  public void mousePressed(MouseEvent event) {}

  public void mouseReleased(MouseEvent event) {}

}//DialogEmailAuthenticationFailed
