/*
 * Shows a modal dialog of advanced sharing options: a checkbox for admin rights, and a button that
 * opens PersonalizedMessageDialog to edit a personal message. Both constructors run setup, which
 * builds the panels, binds F1 and Escape, packs, centres and shows the dialog. Because the dialog
 * is modal, the constructor returns only after the dialog is disposed. Callers then read the
 * outcome through getPersonalizedMessage and isAdminChecked. The message is kept in a field that
 * each run of the message dialog overwrites, while the admin choice is read from the checkbox
 * itself.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.a.a;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class AdvancedShareDialog extends JDialog implements ActionListener
{
	private SVRoundedGradientImagePanel mainPanel;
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
	 * Initial value for the checkbox, read only when setupOptionsPanel builds it; isAdminChecked
	 * does not consult this field.
	 */
	private boolean adminChecked;
	/**
	 * Starts as the caller's message, which may be null, and is replaced by whatever the message
	 * dialog returns each time it is opened.
	 */
	private String personalizedMessage;
	
    /**
     * Modal with a frame owner; does not return until the dialog has been closed, since setup ends
     * in show().
     */
    public AdvancedShareDialog(JFrame ownerIn, boolean adminCheckedIn, String personalizedMessageIn) {
        super(ownerIn, true);
        setup(adminCheckedIn, personalizedMessageIn);
    }

    
    /**
     * Same as the frame constructor, for an owner that is itself a dialog.
     */
    public AdvancedShareDialog(JDialog ownerIn, boolean adminCheckedIn, String personalizedMessageIn) {
        super(ownerIn, true);
        setup(adminCheckedIn, personalizedMessageIn);
    }
    
    private void setup(boolean adminCheckedIn, String personalizedMessageIn)
    {
		setTitle (UIStrings.getString(UIStrings.STRING_DIALOG_SHARE_ADVANCED_TITLE).getString());
		// Both fields must be set before setupMainPanel, because setupOptionsPanel reads
		// adminChecked to preselect the checkbox.
		adminChecked = adminCheckedIn;
		personalizedMessage = personalizedMessageIn;

		setupMainPanel ();
		setResizable(false);
		setupHelpAction ();
		setupCancelAction();
		// pack comes before centring, so the window already has its final size when it is
		// positioned.
		pack();
		ComponentStyles.centerFrame (this);
		setResizable(false);
		// Blocks here while the modal dialog is visible; everything above must already be in
		// place, since nothing after this runs until dispose.
		show();
    }
    
    //when F1 is pressed, help gets opened
	public void setupHelpAction ()
	{
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so F1 works whichever child has
		// focus.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
	
		AbstractAction abstractAction = new AbstractAction ()
			{
				public void actionPerformed (ActionEvent e)
				{
					AppRegistry.getTheAppUser ().openHelp ();
				}
			};
		// The input map links the key to the string name and the action map links that name to the
		// action; both puts are needed for the key to do anything.
		getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);		
	}

	//when ESC is pressed, the dialog gets closed
	public void setupCancelAction ()
	{
		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);
	
		AbstractAction abstractAction = new AbstractAction ()
			{
				public void actionPerformed (ActionEvent e)
				{
					// Closes the dialog the same way the Cancel button does, so the fields keep
					// their current values.
					dispose();
				}
			};
		getRootPane().getActionMap().put (CANCEL_ACTION_KEY, abstractAction);		
	}
    
    private void setupMainPanel ()
    {
		mainPanelLayout = new GridBagLayout ();
		mainPanel = new SVRoundedGradientImagePanel (mainPanelLayout, 20);
	    mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
	    mainPanel.setGradient (1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setContentPane(mainPanel);
	
		// Both helpers add to mainPanel and set constraints on mainPanelLayout, so these must be
		// created first.
		setupOptionsPanel ();
		setupButtonPanel ();
    }
    
    private void setupOptionsPanel()
    {
		GridBagLayout optionsPanelLayout = new GridBagLayout ();
		optionsPanel = new SVRoundedGradientImagePanel (optionsPanelLayout, 20);
		optionsPanel.setBackground (SVStyle.getColor (SVStyle.COLOR_DIALOG_BACKGROUND_2));
		optionsPanel.setBorder (Color.gray,1);

    	// Preselected from the value passed to the constructor.
    	checkBoxAdminRights = new SVStyleCheckBox (UIStrings.STRING_DIALOG_SHARE_ADVANCED_CHECKBOX_LABEL, SVStyle.FONT_BUTTON_STANDARD, adminChecked);
    	labelAdminExplanation = new SVStyleLabel(UIStrings.STRING_DIALOG_SHARE_ADVANCED_ADMIN_INFO, SVStyle.FONT_BUTTON_STANDARD, 2);
    	    
    	buttonAttachPersonalMessage = new SVStyleButton (UIStrings.STRING_DIALOG_SHARE_ADVANCED_MESSAGE_BUTTON, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_NOTE_ATTACHED_SMALL);
    	labelMessageExplanation = new SVStyleLabel(UIStrings.STRING_DIALOG_SHARE_ADVANCED_MESSAGE_INFO, SVStyle.FONT_BUTTON_STANDARD, 2);
    	
    	// Not opaque, so the options panel's background shows behind the checkbox.
    	checkBoxAdminRights.setOpaque(false);
		// Handled in actionPerformed, which opens the message dialog on top of this one.
		buttonAttachPersonalMessage.addActionListener (this);
    	
    	optionsPanel.add (checkBoxAdminRights);
    	optionsPanel.add (labelAdminExplanation);
    	optionsPanel.add (buttonAttachPersonalMessage);
    	optionsPanel.add (labelMessageExplanation);
    	
    	optionsPanelLayout.setConstraints (checkBoxAdminRights, new SVGridBagConstraints (0,0, 1,1, 100,0, new Insets (5, 5, 0, 5), GridBagConstraints.WEST, GridBagConstraints.NONE));
		optionsPanelLayout.setConstraints (labelAdminExplanation, new SVGridBagConstraints (0,1, 1,1, 100,0, new Insets (5, 5, 0, 5), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// The top inset of 25, against 5 for the rows above, sets the message option apart from
		// the admin explanation.
		optionsPanelLayout.setConstraints (buttonAttachPersonalMessage, new SVGridBagConstraints (0,2, 1,1, 100,0, new Insets (25, 5, 0, 5), GridBagConstraints.WEST, GridBagConstraints.NONE));
		optionsPanelLayout.setConstraints (labelMessageExplanation, new SVGridBagConstraints (0,3, 1,1, 100,0, new Insets (5, 5, 10, 5), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
	
		mainPanel.add (optionsPanel);
		// The options panel fills in both directions, while the button row below uses NONE and is
		// anchored EAST.
		mainPanelLayout.setConstraints (optionsPanel, new SVGridBagConstraints (0,0, 1,1, 100,100, new Insets (5, 5, 0, 5), GridBagConstraints.WEST, GridBagConstraints.BOTH));
    }
    
	private void setupButtonPanel ()
	{
		// Right aligned, with a horizontal gap of 5 between the buttons and no vertical gap.
		FlowLayout buttonPanelLayout = new FlowLayout (FlowLayout.RIGHT, 5, 0);
		buttonPanel = new JPanel (buttonPanelLayout);
		// Transparent, so the main panel's gradient shows through behind the buttons.
		buttonPanel.setOpaque(false);

		buttonOK = new SVStyleButton (UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_OK, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		buttonCancel = new SVStyleButton (UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_CANCEL, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

		buttonOK.addActionListener (this);
		buttonCancel.addActionListener (this);

		buttonPanel.add (buttonOK);
		buttonPanel.add (buttonCancel);
			    
		mainPanel.add (buttonPanel);
		mainPanelLayout.setConstraints (buttonPanel, new SVGridBagConstraints (0,1, 1,1, 100,0, new Insets (15, 5, 5, 5), GridBagConstraints.EAST, GridBagConstraints.NONE));
	}
    
    /**
     * OK and Cancel both dispose the dialog, which lets the constructor return; the attach button
     * keeps this dialog open while the message dialog runs on top of it.
     */
    public void actionPerformed (ActionEvent e)
    {
		if (e.getSource() == buttonOK)
	    {
		dispose ();
		}
		else if (e.getSource() == buttonCancel)
		{
		    dispose ();
		}
		else if (e.getSource() == buttonAttachPersonalMessage)
		{
		    // getResultingMessage blocks until the message dialog closes. Cancel, Escape or
		    // closing its window give back the message held before; OK with no text gives null.
		    PersonalizedMessageDialog personalizedMessageDialog = new PersonalizedMessageDialog (this, personalizedMessage);
		    
		    personalizedMessage = personalizedMessageDialog.getResultingMessage();

		}
    }
    
    /**
     * Null when no message was passed in and none was entered, or when OK was pressed in the
     * message dialog with empty text.
     */
    public String getPersonalizedMessage()
    {
		return personalizedMessage;
    }
    
    /**
     * Reads the checkbox directly, so the result reflects its state at the moment the dialog
     * closed.
     */
    public boolean isAdminChecked()
    {
		return (checkBoxAdminRights.isSelected());
    }
    
}
