package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The <code>SVStyleModelessMessage</code> is a message box (modeless frame)
 * which is geared towards internationalization and allows the paramterizing
 * of messages.
 */
public class SVStyleModelessMessage extends JFrame implements ActionListener {

   /**
    * A message that displays some information to the user
    */
   public static final int DIALOG_TYPE_INFORMATION = 1 <<  0;

   /**
    * A prompt that asks some question - and to which users has to respond
    */
   public static final int DIALOG_TYPE_QUESTION = 1 <<  1;
      
   /**
    * A message that displays a warning to the user
    */
   public static final int DIALOG_TYPE_WARNING = 1 <<  2;

   /**
    * This is the index under UserPreferences.NAME_DONT_BUG_ME for the "don't show again" choice.
    * Messages that share an identifier share that choice.
    */
   private int dialogIdentifier;
   
   /**
    * What type of dialog we have 
    */
   private int dialogType;
   
   /**
    * The title of the message
    */
   private String title;
   
   /**
    * The main panel that holds the contents of the message
    */   
   private JPanel mainPanel;   
   
   /**
    * The layout assigned to the main panel
    */
   private GridBagLayout mainPanelLayout;
   
   /**
    * The check box that will indicate if we are to show
    * a certain dialog in future or not
    */
   private SVStyleCheckBox dontBugMeCheckBox;
   
   /**
    * The icon that describes the type of message we are putting across
    * (warning, prompt..)   
    */
   private JLabel typeIcon;
   
   /**
    * The component actually carrying the message (an HTML text pane or a passed in component)
    */
   private Component messageComponent;
   
   /**
    * This panel contains the additional buttons and the OK button of the message.
    */
   private JPanel buttonPanel;
   
   /**
    * The button that will close the modeless dialog
    */
   private SVStyleButton okButton;

   /**
    * Addional buttons that will be shown as part of the message
    */
   private Vector additionalButtons;
     
   /**
    * If we are to show the Don't bug me check box
    */
   private boolean showDontBugMe;

   /**
    * Allows the icon beside the text message to be hidden
    */
   private boolean hideIcon;
      
   /**
    * Creates a new Modeless Dialog with the passed parameters. 
    *
    * Arguments:
    *
    * dialogIdentifierIn: The identifier under which the "Don't show again" choice is stored
    *
    * dialogTypeIn: The type of dialog we have (Information, Prompt, etc). Should be one of
    *               the constants DIALOG_TYPE_XXXX
    * 
    *
    * messageIn:    The message we want to display. Could either be a component or
    *               an SVNonConstantString (for nonconstant strings or quick displays)
    *
    * titleIn   :   The title of the message (should have
    *               some relation to the message, but should not be identical to it).
    * 
    * showDontBugMeIn: If we want to show the "Don't show again" check box
    *
    * hideIconIn   :   If we want to hide the icon next to the message
    *
    * additionalButtonsIn: Vector of additional buttons shown before the OK button
    */ 
   public SVStyleModelessMessage(int dialogIdentifierIn, int dialogTypeIn, Object messageIn, SVNonConstantString titleIn, boolean showDontBugMeIn, boolean hideIconIn, Vector additionalButtonsIn) {      
      // All construction happens in setup, so the frame may be returned without ever being built
      // or shown.
      setup(dialogIdentifierIn, dialogTypeIn, messageIn, titleIn, showDontBugMeIn, hideIconIn, additionalButtonsIn);
   }
      
   /**
    * Creates a new Modeless Dialog with the passed parameters. 
    *
    * Arguments:
    *
    * dialogIdentifierIn: The identifier under which the "Don't show again" choice is stored
    *
    * dialogTypeIn: The type of dialog we have (Information, Prompt, etc). Should be one of
    *               the constants DIALOG_TYPE_XXXX
    * 
    * messageIDIn: The message we want to display. The message ID will be looked up 
    *              in the string dictionary.
    *
    * titleIDIn  : This states the ID of the title we are constructing (should have
    *              some relation to the message, but should not be identical to it).
    * 
    * showDontBugMeIn: If we want to show the "Don't show again" check box
    *
    * hideIconIn   : If we want to hide the icon next to the message
    *
    * additionalButtonsIn: Vector of additional buttons shown before the OK button
    *  
    * Note that the caller is responsible for keeping dialog identifiers UNIQUE,
    * otherwise hiding one message will hide others too.
    */ 
   public SVStyleModelessMessage(int dialogIdentifierIn, int dialogTypeIn, SVStringID messageIDIn, SVStringID titleIDIn, boolean showDontBugMeIn, boolean hideIconIn, Vector additionalButtonsIn) {            
      setup(dialogIdentifierIn, dialogTypeIn, UIStrings.getString(messageIDIn), UIStrings.getString(titleIDIn), showDontBugMeIn, hideIconIn, additionalButtonsIn);      
   }
   
   /**
    * Does all the heavy lifting involved in setting up the message.
    */   
   private void setup(int dialogIdentifierIn, int dialogTypeIn, Object messageIn, SVNonConstantString titleIn, boolean showDontBugMeIn, boolean hideIconIn, Vector additionalButtonsIn) {      
      showDontBugMe = showDontBugMeIn;
      
      // the user chose not to see this message again
      if (showDontBugMe && UserPreferences.getUserPreferencesSingleton().getIndexedBoolean(UserPreferences.NAME_DONT_BUG_ME, dialogIdentifierIn)) {
         // Nothing is built and the frame is never shown, but the caller still gets the object
         // with its fields unset. The stored choice is consulted only when showDontBugMeIn is
         // true, so passing false shows the message regardless of an earlier choice.
         return;
      }
            
      setIconImage(SVStyle.getApplicationIcon());
      hideIcon = hideIconIn;
      dialogIdentifier = dialogIdentifierIn;
      dialogType = dialogTypeIn;
      
      // titleIn must not be null, because getString is called on it.
      title = titleIn.getString();
      setTitle(title);
      additionalButtons = additionalButtonsIn;
      
      // Any other message must be a Component, or the cast throws ClassCastException.
      if (messageIn instanceof SVNonConstantString) {
         messageComponent = setupHTMLTextMessage((SVNonConstantString)messageIn);
      } else {
         messageComponent = (Component)messageIn;
      }
      
      // setupMainPanel reads dialogType, hideIcon, showDontBugMe, messageComponent and
      // additionalButtons, so all of them must be assigned above.
      setupMainPanel();      
      setContentPane(mainPanel);
      setResizable(false);
      // The frame is not resizable, so the size computed by pack is final.
      pack();      
      ComponentStyles.centerFrame(this);
      show();      
   }
   
   /**
    * Sets up the HTML pane with the message 
    */
   private SVHTMLTextPane setupHTMLTextMessage(SVNonConstantString message) {
      // construct JTextPane that will hold the message the user wants to transmit
      SVHTMLTextPane textPane = new SVHTMLTextPane();      
      textPane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
      String text = message.toString();
      textPane.setText(SVStyle.internationalizeText(text, true, false, SVStyle.FONT_DIALOG_STANDARD));
                  
      // text pane should have same behaviour as a label
      textPane.setOpaque(false);
      textPane.setEditable(false);
      // A null cursor inherits the parent's cursor, so the pane shows no text cursor, just like a
      // label.
      textPane.setCursor(null);
      
      // once we change the text of the JTextpane, it does not update its own size - which is a problem
      // when determining the size of the main panel      
      // we get around this problem by setting the TopLevel's visibility once the JTextPane is shown.
      textPane.addHierarchyListener(new HierarchyListener() {
         public void hierarchyChanged(HierarchyEvent e) {
            // This reacts only when the pane becomes showing, not to other hierarchy changes or to
            // hiding.
            if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
               SVHTMLTextPane textPane = (SVHTMLTextPane)e.getComponent();
               Container cont = textPane.getTopLevelAncestor();
               cont.setVisible(true);
            }
         }
      });

      return textPane;        
   }
      
   /**
    * Creates the main panel which holds the contents of the dialog and lays out
    * the icon, message, check box and buttons
    */
   private void setupMainPanel() {
      
      // will be used to position the icon on page relative to message
      mainPanelLayout = new GridBagLayout();
      mainPanel = new JPanel(mainPanelLayout);
      mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1));

      // setup icon and check box, then buttons
      setupCheckBox();           
      // setupCheckBox creates typeIcon and dontBugMeCheckBox, which are added next, and
      // setupButtonPanel adds to mainPanel, so both must run after mainPanel exists. An unknown
      // dialogType throws here even when the icon is hidden.
      setupButtonPanel();  
          
      if (!hideIcon) {
         mainPanel.add(typeIcon);
      }
      mainPanel.add(messageComponent);
      if (showDontBugMe) {
         mainPanel.add(dontBugMeCheckBox);                           
      }
            
      // the icon sits in the top left cell of the grid
      if (!hideIcon) {
         mainPanelLayout.setConstraints(typeIcon, new SVGridBagConstraints(0, 0, 1, 1, 0, 100, new Insets(15, 20, 5, 5), GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));            
      }
      // The message sits at column 1 with weights of 100, so it takes any spare space. Row 1 holds
      // the check box and row 2 the buttons, both spanning two columns. A hidden icon leaves
      // column 0 empty.
      mainPanelLayout.setConstraints(messageComponent, new SVGridBagConstraints(1, 0, 1, 1, 100, 100, new Insets(15, 10, 0, 15), GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));            
      if (showDontBugMe) {
         mainPanelLayout.setConstraints(dontBugMeCheckBox, new SVGridBagConstraints(0, 1, 2, 1, 100, 0, new Insets(15, 10, 5, 5), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      }
   }   
   
   /**
    * Setup the Don't bug me checkbox and the icon depending on the type of dialog
    */
   private void setupCheckBox() {
      String checkBoxLabel;
      
      // put right text in dialog
      switch (dialogType) {
         case DIALOG_TYPE_INFORMATION:            
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE));
            checkBoxLabel = UIStrings.getString(UIStrings.STRING_DONT_SHOW_MESSAGE_AGAIN).toString();
            break;
         case DIALOG_TYPE_QUESTION:            
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE));
            checkBoxLabel = UIStrings.getString( UIStrings.STRING_DONT_SHOW_QUESTION_AGAIN).getString();
            break;
         case DIALOG_TYPE_WARNING:            
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_WARNING_LARGE));
            checkBoxLabel = UIStrings.getString(UIStrings.STRING_DONT_SHOW_WARNING_AGAIN).getString();
            break;
         // dialogType must equal exactly one constant. The values are the bits 1, 2 and 4, so a
         // combination such as INFORMATION | QUESTION = 3 lands here.
         default:
            throw new IllegalArgumentException("Invalid Dialog Type >" + dialogType + "<.");
      }
      
      if (showDontBugMe) {
         // The box starts unticked, so pressing OK without ticking it stores false for this
         // identifier.
         dontBugMeCheckBox = new SVStyleCheckBox(new SVNonConstantString(checkBoxLabel), SVStyle.FONT_BUTTON_STANDARD, false);
         dontBugMeCheckBox.addActionListener(this);
      }      
   }
   
   /**
    * Sets up the button panel - this includes any additional buttons
    */
   private void setupButtonPanel() {
      // contains the buttons
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      buttonPanel.setOpaque(false);
            
      // setup buttons
      okButton = new SVStyleButton(UIStrings.STRING_BUTTON_OK, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);

      
      // listen for close event
      okButton.addActionListener(this);      
      
      // add addional button
      if (additionalButtons != null) {
         for (int i = 0; i < additionalButtons.size(); i++) {
            // Every element must be an SVStyleButton, or the cast throws ClassCastException.
            // Buttons are added in Vector order, to the left of OK.
            SVStyleButton additionalButton = (SVStyleButton)additionalButtons.elementAt(i);
            buttonPanel.add(additionalButton);
         }
      }
            
      // add buttons to panel
      buttonPanel.add(okButton);
      mainPanel.add(buttonPanel);
      // The position comes from these constraints, not from the order of adding to mainPanel. That
      // is why the buttons land in row 2 although they are added first.
      mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints(0, 2, 2, 1, 0, 0, new Insets(5, 5, 10, 10), GridBagConstraints.EAST, GridBagConstraints.NONE));      
   }
   
   public void actionPerformed(ActionEvent e) {                     
      if (e.getSource() == okButton) {                        
         if (showDontBugMe) {    
            // The choice is stored only on OK. Closing the frame any other way leaves the
            // preference untouched.
            UserPreferences.getUserPreferencesSingleton().setIndexedBoolean(UserPreferences.NAME_DONT_BUG_ME, Integer.toString(dialogIdentifier), dontBugMeCheckBox.isSelected(), true); 
         }
         dispose();    
      } else if (e.getSource() == dontBugMeCheckBox) {
         
      }
   }  
   
   /**
    * Test if the building of the panel works properly
    */
   public static void main(String[] args) {
      DefaultApp.init();
      // This sample uses identifier 5 with the check box, so once ticked and confirmed it stops
      // appearing. The other two samples pass false, so they always show.
      new SVStyleModelessMessage(5, DIALOG_TYPE_INFORMATION, new SVNonConstantString("<B>ABC</B>"), new SVNonConstantString("test"), true, false, null);      
      new SVStyleModelessMessage(0, DIALOG_TYPE_INFORMATION, new SVNonConstantString("<B>BAD</B>"), new SVNonConstantString("test"), false, true, null);      
      new SVStyleModelessMessage(0, DIALOG_TYPE_QUESTION, new JLabel(new ImageIcon("C:\\test.jpg")), new SVNonConstantString("test"), false, true, null);         
   }     
}
