/*
 * Modal message dialog with a "don't show again" check box, whose choice is stored per dialog
 * identifier in the user preferences. Each constructor hands its strings to setup, which does
 * nothing if that identifier's preference is already true. Otherwise setup builds the panel,
 * centres the dialog and shows it, blocking until it closes. setupMainPanel lays out the type
 * icon, message, check box and button row. actionPerformed saves the check box state when OK is
 * pressed, then disposes.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/*
 * This class provides ability to disable popup prompts that are disabled
 * in the client preferences. If a prompt popup has been disabled, this
 * prompt will never be displayed again. Therefore this popup is not preference 
 * independent
 */
 
public class SVDontBugMeDialog extends JDialog implements ActionListener
   {
   /**
    * The only values setupCheckBox accepts; any other dialogType throws IllegalArgumentException
    * while the dialog is being built.
    */
   public static final int DIALOG_TYPE_INFORMATION = 1;
   public static final int DIALOG_TYPE_QUESTION    = 2;
   public static final int DIALOG_TYPE_WARNING     = 4;
   
   /**
    * Index under NAME_DONT_BUG_ME in the user preferences; it is set only when the dialog is
    * actually shown.
    */
   private int dialogIdentifier;
   private int dialogType;
   private String title;
   private SVRoundedGradientImagePanel mainPanel;
   private GridBagLayout mainPanelLayout;
   private SVStyleLabel message;
   private SVStyleCheckBox dontBugMeCheckBox;
   private JLabel typeIcon;
   private JPanel buttonPanel;
   private SVStyleButton okButton;
   /**
    * Caller-supplied buttons, each of which must be an SVStyleButton; they appear left of OK in
    * the order given.
    */
   private Vector additionalButtons;
   
   /**
    * The constructors differ only in parent type and in whether message and title come directly or
    * as ids resolved through UIStrings.
    */
   public SVDontBugMeDialog(final Dialog parentIn, final int dialogIdentifierIn, final int dialogTypeIn,
                            final SVNonConstantString messageIn, final SVNonConstantString titleIn, final Vector additionalButtonsIn)
      {
      super(parentIn, true);
      setup(dialogIdentifierIn, dialogTypeIn, messageIn, titleIn, additionalButtonsIn);
      }
   
   
   public SVDontBugMeDialog(final Dialog parentIn, final int dialogIdentifierIn, final int dialogTypeIn,
                            final SVStringID messageIDIn, final SVStringID titleIDIn, final Vector additionalButtonsIn)
      {
      super(parentIn, true);
      setup(dialogIdentifierIn, dialogTypeIn, UIStrings.getString(messageIDIn), UIStrings.getString(titleIDIn), additionalButtonsIn);
      }
   
   
   public SVDontBugMeDialog(final Frame parentIn, final int dialogIdentifierIn, final int dialogTypeIn,
                            final SVNonConstantString messageIn, final SVNonConstantString titleIn, final Vector additionalButtonsIn)
      {
      super(parentIn, true);
      setup(dialogIdentifierIn, dialogTypeIn, messageIn, titleIn, additionalButtonsIn);
      }
   
   
   public SVDontBugMeDialog(final Frame parentIn, final int dialogIdentifierIn, final int dialogTypeIn,
                            final SVStringID messageIDIn, final SVStringID titleIDIn, final Vector additionalButtonsIn)
      {
      super(parentIn, true);
      setup(dialogIdentifierIn, dialogTypeIn, UIStrings.getString(messageIDIn), UIStrings.getString(titleIDIn), additionalButtonsIn);
      }
   
   /**
    * If the preference for this identifier is already true, the dialog is left empty and never
    * shown, and the caller gets back a constructed but unseen dialog. For a shown dialog, show()
    * on this modal dialog blocks until it is closed.
    */
   private void setup(final int dialogIdentifierIn, final int dialogTypeIn, final SVNonConstantString messageIn,
                      final SVNonConstantString titleIn, final Vector additionalButtonsIn)
      {
      final UserPreferences userPreferences = UserPreferences.getUserPreferencesSingleton();
      if( !userPreferences.getIndexedBoolean(UserPreferences.NAME_DONT_BUG_ME, dialogIdentifierIn) )
         {
         dialogIdentifier = dialogIdentifierIn;
         dialogType       = dialogTypeIn;
         title            = titleIn.getString();
         setTitle(title);
         additionalButtons = additionalButtonsIn;
         // The fields must be set first, because setupMainPanel and its helpers read dialogType
         // and additionalButtons.
         setupMainPanel(messageIn);
         setContentPane(mainPanel);
         setResizable(false);
         // pack fixes the dialog's size before it is centred and shown.
         pack();
         ComponentStyles.centerFrame(this);
         show();
         }
      }
   
   
   /**
    * Grid layout: the type icon and the message share row 0, the check box spans both columns in
    * row 1, and the button row spans them in row 2, anchored east. Only the message has weight in
    * both directions, so it takes the spare room.
    */
   private void setupMainPanel(final SVNonConstantString messageIn)
      {
      mainPanelLayout = new GridBagLayout();
      mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
      mainPanel.setGradient(1
                            , SVStyle.SV_CHANGED_WINDOW_COLOR
                            , 5
                            , SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
      
      message = new SVStyleLabel(messageIn
                                 , SVStyle.FONT_BUTTON_STANDARD
                                 , SwingConstants.LEFT
                                 , SVStyle.COLOR_35_STANDARD_TEXT);
      message.setVerticalAlignment(SwingConstants.TOP);
      
      // These must run before the adds below. setupCheckBox creates typeIcon and
      // dontBugMeCheckBox, and setupButtonPanel needs mainPanel and mainPanelLayout to exist
      // already.
      setupCheckBox();
      setupButtonPanel();
      
      mainPanel.add(typeIcon);
      mainPanel.add(message);
      mainPanel.add(dontBugMeCheckBox);
      
      
      mainPanelLayout.setConstraints(typeIcon,
                                     new SVGridBagConstraints(0, 0
                                                            , 1, 1
                                                            , 0, 100
                                                            , new Insets(15, 20, 5, 5)
                                                            , GridBagConstraints.NORTH
                                                            , GridBagConstraints.HORIZONTAL));
      
      mainPanelLayout.setConstraints(message,
                                     new SVGridBagConstraints(1, 0
                                                            , 1, 1
                                                            , 100, 100
                                                            , new Insets(15, 10, 0, 15)
                                                            , GridBagConstraints.NORTHWEST
                                                            , GridBagConstraints.BOTH));
      
      mainPanelLayout.setConstraints(dontBugMeCheckBox,
                                     new SVGridBagConstraints(0, 1
                                                            , 2, 1
                                                            , 100, 0
                                                            , new Insets(15, 10, 5, 5)
                                                            , GridBagConstraints.WEST
                                                            , GridBagConstraints.HORIZONTAL));
      }
   
   
   /**
    * Chooses the large type icon and the matching check box label from dialogType, then builds the
    * check box unticked. typeIcon is created here too.
    */
   private void setupCheckBox()
      {
      String checkBoxLabel;
      switch(dialogType)
         {
         case DIALOG_TYPE_INFORMATION:
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE));
            checkBoxLabel = UIStrings.getString(UIStrings.STRING_DONT_SHOW_MESSAGE_AGAIN).toString();
            break;
         case DIALOG_TYPE_QUESTION:
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE));
            checkBoxLabel = UIStrings.getString(UIStrings.STRING_DONT_SHOW_QUESTION_AGAIN).getString();
            break;
         case DIALOG_TYPE_WARNING:
            typeIcon = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_WARNING_LARGE));
            checkBoxLabel = UIStrings.getString(UIStrings.STRING_DONT_SHOW_WARNING_AGAIN).getString();
            break;
         default:
            // Reached for any value other than 1, 2 or 4, before any part of the dialog is shown.
            throw new IllegalArgumentException("Invalid Dialog Type >"+dialogType+"<.");
         }
      
      dontBugMeCheckBox = new SVStyleCheckBox(new SVNonConstantString(checkBoxLabel)
                                , SVStyle.FONT_BUTTON_STANDARD
                                , false);
      dontBugMeCheckBox.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
      dontBugMeCheckBox.addActionListener(this);
      }
   
   
   /**
    * Each additional button is cast to SVStyleButton, so any other element throws
    * ClassCastException. This dialog listens only on OK, so among these buttons only OK stores the
    * preference and closes the dialog.
    */
   private void setupButtonPanel()
      {
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      buttonPanel.setOpaque(false);
      
      okButton = new SVStyleButton(UIStrings.STRING_BUTTON_OK
                                 , SVStyle.FONT_BUTTON_STANDARD
                                 , ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
      okButton.addActionListener(this);
      
      if( additionalButtons != null )
         {
         for(int i = 0; i < additionalButtons.size(); i++)
            {
            final SVStyleButton additionalButton = (SVStyleButton)additionalButtons.elementAt(i);
            buttonPanel.add(additionalButton);
            }
         }
      
      buttonPanel.add(okButton);
      mainPanel.add(buttonPanel);
      
      mainPanelLayout.setConstraints(buttonPanel,
                                     new SVGridBagConstraints(0, 2
                                                            , 2, 1
                                                            , 0, 0
                                                            , new Insets(5, 5, 10, 10)
                                                            , GridBagConstraints.EAST
                                                            , GridBagConstraints.NONE));
      }
   
   
   /**
    * Only the OK press writes to the preferences, storing the tick state (true or false) under the
    * identifier in decimal string form. Ticking the box alone changes nothing until OK is pressed.
    */
   public void actionPerformed(final ActionEvent e)
      {
      if( e.getSource() == okButton )
         {
         final UserPreferences userPreferences = UserPreferences.getUserPreferencesSingleton();
         userPreferences.setIndexedBoolean(UserPreferences.NAME_DONT_BUG_ME
                                         , Integer.toString(dialogIdentifier)
                                         , dontBugMeCheckBox.isSelected()
                                         , true);
         
         dispose();
         }
      else if ( e.getSource() == dontBugMeCheckBox )
         {
         }
      }
   }
