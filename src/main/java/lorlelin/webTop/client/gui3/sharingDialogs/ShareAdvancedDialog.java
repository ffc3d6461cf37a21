/*
 * Modal dialog where the administrator setting for a share can be changed and a personal note
 * attached. It serves either a SharePermissionsDialog or a PermissionsPanel wizard step: each
 * constructor sets one of the two fields and nulls the other, and the private delegates send every
 * read and write to whichever is set. initialize builds the panels, disables both controls for the
 * owner, binds F1 and Escape, and makes OK the default button. Nothing is written back until OK:
 * the admin flag changes only if the checkbox differs from the current value, and removal needs a
 * confirmation. The note held locally is then passed on; Cancel, Escape and closing the window
 * dispose without writing.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.sharingDialogs.a.a.PersonalizedMessageDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.a.PermissionsPanel;

/**
 * Advanced sharing options dialog: administrator rights and an optional personal message.
 */
public class ShareAdvancedDialog extends JDialog implements ActionListener, WindowListener {

    private SVRoundedGradientImagePanel mainPanel; //backing panel for grouping components
    private GridBagLayout mainPanelLayout;

    private SVRoundedGradientImagePanel optionsPanel;
    private SVStyleCheckBox checkBoxAdminRights;
    private SVStyleLabel labelAdminExplanation;

    private SVStyleButton buttonAttachPersonalMessage;
    private SVStyleLabel labelMessageExplanation;

    private JPanel buttonPanel;
    private SVStyleButton buttonOK;
    private SVStyleButton buttonCancel;
    
    /**
     * Exactly one of this field and sharePermissionsStep is non-null, depending on which
     * constructor ran.
     */
    private SharePermissionsDialog sharePermissionsDialog;
    private PermissionsPanel sharePermissionsStep;
    /**
     * Holds the note from the message dialog; it reaches the permissions owner only when OK is
     * pressed.
     */
    private String personalizedNoteText = null; //transient until Ok'd
    
    /**
     * Creates the advanced options dialog for a share permissions wizard step.
     * @param sharePermissionsStepIn the wizard step that receives the chosen options.
     */
    public ShareAdvancedDialog( PermissionsPanel sharePermissionsStepIn ) {
    	// The dialog is modal and owned by the wizard's dialog window.
    	super(sharePermissionsStepIn.getParentWizardDialog(), true );
    	this.setTitle( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_TITLE).getString());
    	sharePermissionsStep = sharePermissionsStepIn;
    	this.sharePermissionsDialog = null;
        initialize();
    }
    public ShareAdvancedDialog( SharePermissionsDialog sharePermissionsDialogIn ) {
    	super(sharePermissionsDialogIn, true );
    	this.setTitle( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_TITLE).getString());
    	this.sharePermissionsDialog = sharePermissionsDialogIn;
    	this.sharePermissionsStep = null;
    	
        initialize();
    }
    
    /**
     * Falls back to sharePermissionsStep whenever sharePermissionsDialog is null; the same routing
     * applies to the three delegates below.
     */
    private boolean isOwner() {
        if (sharePermissionsDialog != null) {
            return sharePermissionsDialog.isOwner();
        } else {
        	return sharePermissionsStep.isOwner();
        }
    }
    private boolean isAdministrator() {
        if (sharePermissionsDialog != null) {
            return sharePermissionsDialog.isAdministrator();
        } else {
            return sharePermissionsStep.isAdministrator();
        }
    }
    private void setAdministrator( boolean administrator ) {
        if (sharePermissionsDialog != null) {
        	sharePermissionsDialog.setAdministrator( administrator);
        } else {
        	sharePermissionsStep.setAdministrator( administrator );
        }
    }
    private void setPersonalizedNoteText( String text ) {
        if (sharePermissionsDialog != null) {
        	sharePermissionsDialog.setPersonalizedNoteText(text);
        } else {
        	sharePermissionsStep.setPersonalizedNoteText(text);
        }
    } 
 
    /**
     * setupMainPanel must run before the owner check, because it creates the checkbox and button
     * that the check disables.
     */
    private void initialize() {
        final Container contents = this.getContentPane();
        contents.setLayout( new GridBagLayout());
        
        //layout all components
        setupMainPanel();
        
        //the owner cannot change administrative rights or attach a message
        if (isOwner()) {
        	checkBoxAdminRights.setEnabled(false);
            buttonAttachPersonalMessage.setEnabled(false);
        }
        
        //wire functionality to panel
        addWindowListener(this);
        setupHelpAction();
        setupCancelAction();
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton( buttonOK );
        
        //display
        pack();
        // pack runs first so the dialog has its final size when it is centred.
        ComponentStyles.centerFrame(this);
        setResizable(false);
    }

    
    
    /**
     * F1 is bound with WHEN_IN_FOCUSED_WINDOW, so it opens help from any focused component in the
     * dialog.
     */
    public void setupHelpAction() {
  	  String HELP_ACTION_KEY = "HELP_ACTION_KEY"; //$NON-NLS-1$
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_F1 , 0, false);
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( keyStroke, HELP_ACTION_KEY );
        AbstractAction abstractAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                AppRegistry.getTheAppUser().openHelp();
            }

        };
        getRootPane().getActionMap().put( HELP_ACTION_KEY, abstractAction );
    }
    /**
     * Escape disposes the dialog like Cancel does, dropping any unsaved checkbox change and the
     * held note.
     */
    public void setupCancelAction() {
  	  String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY"; //$NON-NLS-1$
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE , 0, false);
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( keyStroke, CANCEL_ACTION_KEY );
        AbstractAction abstractAction = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                ShareAdvancedDialog.this.dispose();
            }

        };
        getRootPane().getActionMap().put( CANCEL_ACTION_KEY, abstractAction );
    }
    
    
    private void setupMainPanel() {
        mainPanelLayout = new GridBagLayout();
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20 );
        mainPanel.setBackground( SVStyle.SV_CHANGED_WINDOW_COLOR );
        mainPanel.setGradient( 1, SVStyle.SV_CHANGED_WINDOW_COLOR,
        		5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
        // The rounded panel replaces the content pane, so the options and button panels are added
        // to mainPanel.
        setContentPane( mainPanel );
        
        //option panel
        setupOptionsPanel();

        //buttons
        setupButtonPanel();
        
    }
    
    private void setupOptionsPanel() {
        final GridBagLayout optionsPanelLayout = new GridBagLayout();
        optionsPanel = new SVRoundedGradientImagePanel( optionsPanelLayout, 
                20 );
        optionsPanel.setBackground( SVStyle.getColor( SVStyle.COLOR_DIALOG_BACKGROUND_2 ));
        optionsPanel.setBorder( Color.gray, 1 );

        // The checkbox starts at the current administrator state, and OK compares against that
        // same state.
        checkBoxAdminRights = new SVStyleCheckBox( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_CHECKBOX_LABEL,
                SVStyle.FONT_BUTTON_STANDARD, isAdministrator());
        labelAdminExplanation = new SVStyleLabel( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_ADMIN_INFO,
                SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT);
        
        buttonAttachPersonalMessage = new SVStyleButton( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_MESSAGE_BUTTON,
                SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_NOTE_ATTACHED_SMALL);
        labelMessageExplanation = new SVStyleLabel( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADVANCED_MESSAGE_INFO,
                SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT);
        
        //let the panel background show through
        checkBoxAdminRights.setOpaque( false );
        
        //register the handler to receive events from the message button
        buttonAttachPersonalMessage.addActionListener(this);
        
        //layout the panels
        optionsPanel.add( checkBoxAdminRights );
        optionsPanel.add( labelAdminExplanation );
        optionsPanel.add( buttonAttachPersonalMessage );
        optionsPanel.add( labelMessageExplanation );
        
        // The four components stack in rows 0 to 3 of one column. The 25-pixel top inset on the
        // message button sets the message pair apart from the admin pair.
        optionsPanelLayout.setConstraints( checkBoxAdminRights, new SVGridBagConstraints(0, 0, 1, 1,
                100, 0, new Insets( 5, 5,   //spacing
                                    0, 5 ), GridBagConstraints.WEST,
                                    GridBagConstraints.NONE) );
        optionsPanelLayout.setConstraints( labelAdminExplanation, new SVGridBagConstraints(0, 1, 1, 1,
                100, 0, new Insets( 5, 5,   //spacing
                                    0, 5 ), GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL) );
        optionsPanelLayout.setConstraints( buttonAttachPersonalMessage, new SVGridBagConstraints(0, 2, 1, 1,
                100, 0, new Insets( 25, 5,   //spacing
                        			 0, 5 ), GridBagConstraints.WEST,
                        			 GridBagConstraints.NONE) );
        optionsPanelLayout.setConstraints( labelMessageExplanation, new SVGridBagConstraints(0, 3, 1, 1,
                100, 0, new Insets( 5,  5,   //spacing
                                   10,  5 ), GridBagConstraints.WEST,
                                   GridBagConstraints.HORIZONTAL) );
        

        
        //add panel
        mainPanel.add( optionsPanel );
        // With both weights at 100 and BOTH fill, the options panel takes any extra space, while
        // the button panel keeps its size at row 1, anchored east.
        mainPanelLayout.setConstraints(optionsPanel, new SVGridBagConstraints(0, 0, 1, 1,
                100, 100, new Insets(  5,  5,  0,  5 ), GridBagConstraints.WEST,
                                        GridBagConstraints.BOTH) );
    }
    
    
    private void setupButtonPanel() {
        // Right alignment with a 5-pixel gap keeps OK and Cancel together at the right edge.
        final FlowLayout buttonPanelLayout = new FlowLayout( FlowLayout.RIGHT, 5, 0 ); 
        buttonPanel = new JPanel( buttonPanelLayout );
        buttonPanel.setOpaque( false );
        
        buttonOK = new SVStyleButton( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_OK,
                                               SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
        buttonCancel = new SVStyleButton( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_CANCEL,
                SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
        buttonOK.addActionListener(this);
        buttonCancel.addActionListener(this);
        
        buttonPanel.add(buttonOK);
        buttonPanel.add(buttonCancel);
        
        mainPanel.add(buttonPanel);
        mainPanelLayout.setConstraints( buttonPanel, new SVGridBagConstraints(0, 1, 1, 1,
                100, 0, new Insets( 15,  5,  5,  5 ), GridBagConstraints.EAST,
                                        GridBagConstraints.NONE) );
    }
    
    
    /**
     * We act as our own listener for window events
     */
    public void windowClosing(WindowEvent e) {
        dispose();
    }
    public void windowClosed(WindowEvent e) {
    }
    // No-op methods for unimplemented WindowListener interface
    public void windowOpened( WindowEvent arg0 ) { }
    public void windowIconified( WindowEvent arg0 ) { }
    public void windowDeiconified( WindowEvent arg0 ) {}
    public void windowActivated( WindowEvent arg0 ) { }
    public void windowDeactivated( WindowEvent arg0 ) { }
    
    /**
     ** ActionEvent handler 
     */
    public void actionPerformed( ActionEvent e ) {
    	 final Object source = e.getSource();
    	 
         if (source == buttonOK) {
             boolean checkStatus = checkBoxAdminRights.isSelected();
             // Acts only on a real change. For example, if the user was an administrator and
             // unchecked the box, a confirmation appears; answering No leaves the administrator
             // setting true, yet the dialog still closes.
             boolean adminStatusChanged = ( checkStatus != isAdministrator());
             if (adminStatusChanged) {
                 if (!checkStatus) {
                     //confirm before giving up administrative rights
                     final int result = SVOptionPane.showConfirmDialog( this,
                    		 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_QUESTION,
                    		 lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_ADMIN_CONFIRM_TITLE,
                    		 JOptionPane.YES_NO_OPTION);
                     if (result == JOptionPane.YES_OPTION) {
                         setAdministrator( false );
                     }
                 } else {
                    // Granting rights needs no confirmation.
                    setAdministrator( true );
                 }
             }
             //bundle personalized note
             if (personalizedNoteText != null) {
            	 setPersonalizedNoteText( personalizedNoteText );
             }
             
             this.dispose();
         }
         
         if (source == buttonCancel) {
             this.dispose();
         }
         
         // An existing non-empty note is loaded into the message dialog so it can be edited.
         if (source == buttonAttachPersonalMessage) {
             //present the write personalized message dialog to the USER
             PersonalizedMessageDialog messageDialog;
             if (personalizedNoteText != null && personalizedNoteText.length() > 0) {
                 messageDialog = new PersonalizedMessageDialog( this, personalizedNoteText);
             } else {
                 messageDialog = new PersonalizedMessageDialog( this);
             }
             // Whatever getResultingMessage returns replaces the held note, so a null result
             // clears it before OK.
             personalizedNoteText = messageDialog.getResultingMessage();
         }
    }

    
}
