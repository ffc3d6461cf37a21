/*
 * Shows a modal dialog with a text pane for writing a personal message and hands the text back to
 * the caller. A constructor builds the layout through initialize and, when given default text,
 * puts it both in the pane and in result. getResultingMessage then shows the dialog and returns
 * result once it closes. The OK path stores the pane's text entity-encoded by HTMLEntityConverter.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.a.a;

import java.awt.Dimension;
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
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.HTMLEntityConverter;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class PersonalizedMessageDialog extends SVRigidMinimumJDialog implements ActionListener,WindowListener
{
	private JLabel labelInfo;
	private JButton buttonOK;
	private JButton buttonCancel;
	private JTextPane message;
	
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	/**
	 * Holds the text passed in until OK is pressed. Cancel, Escape and closing the window leave it
	 * untouched.
	 */
	String result = null;

	/**
	 * Setting result as well as the pane means any close other than OK returns exactly the text
	 * that was passed in.
	 */
	public PersonalizedMessageDialog (JDialog owner, String defaultTextIn)
    {
		super (owner, "",true, new Dimension (400,200), UserPreferences.NAME_PERSONALIZED_MESSAGE_DIALOG);
		initialize ();
		message.setText (defaultTextIn);
		result = defaultTextIn;
    }
	
	/**
	 * Leaves the pane empty and result null, so any close other than OK returns null.
	 */
	public PersonalizedMessageDialog (JDialog owner)
    {
		super (owner, "",true, new Dimension (400,200), UserPreferences.NAME_PERSONALIZED_MESSAGE_DIALOG);
		initialize ();
    }

	private void initialize ()
    {
	
		mainPanelLayout = new GridBagLayout ();
		mainPanel = new SVRoundedGradientImagePanel (mainPanelLayout, 20);
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient (1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setContentPane(mainPanel);
		
		// pack uses this preferred size of the content pane, so the dialog opens at 370 by 200
		// plus its window frame.
		mainPanel.setPreferredSize (new Dimension (370, 200));
		setResizable(false);

		setTitle (UIStrings.getString (UIStrings.STRING_DIALOG_SHARE_MESSAGE_ADVANCED).getString());
	
		//labels
		labelInfo = new SVStyleLabel (UIStrings.STRING_DIALOG_SHARE_MESSAGE_ADVANCED, SVStyle.FONT_BUTTON_STANDARD);

		//buttons
		buttonCancel = new SVStyleButton (UIStrings.STRING_DIALOG_SHARE_MESSAGE_CANCEL,SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
		buttonOK  = new SVStyleButton (UIStrings.STRING_DIALOG_SHARE_MESSAGE_OK,SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		
		//textfield
		message = new JTextPane();
	
		//configure components
		labelInfo.setForeground (SVStyle.getColor (SVStyle.COLOR_35_STANDARD_TEXT));
		// The vertical bar is always shown and there is no horizontal bar, so long lines wrap in
		// the text pane instead of scrolling sideways.
		JScrollPane messageScrollPane = new JScrollPane (message, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		messageScrollPane.setVerticalScrollBar (new SVScrollBar(JScrollBar.VERTICAL));
		messageScrollPane.setHorizontalScrollBar (new SVScrollBar(JScrollBar.HORIZONTAL));
		messageScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		// Uses the same font as the labels and buttons.
		message.setFont (SVStyle.getFont (SVStyle.FONT_BUTTON_STANDARD, SVStyle.getLocale()));
		JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT, 5,5));
		buttonPanel.setOpaque(false);
	
		mainPanel.add (labelInfo);
		mainPanel.add (messageScrollPane);
		mainPanel.add (buttonPanel);
		buttonPanel.add (buttonOK);
		buttonPanel.add (buttonCancel);
	
		mainPanelLayout.setConstraints (labelInfo,				new SVGridBagConstraints (0, 0, 1, 1, 0, 0,   new Insets (10, 10, 0, 10),	  GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL));
		// The text area fills both directions, while the label and button row fill only
		// horizontally.
		mainPanelLayout.setConstraints (messageScrollPane,		new SVGridBagConstraints (0, 1, 1, 1, 100, 100, new Insets (10, 10, 10, 10),  GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		mainPanelLayout.setConstraints (buttonPanel,			new SVGridBagConstraints (0, 2, 1, 1, 100, 0, new Insets (0, 0, 5, 5),   GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL));
	
		buttonOK.addActionListener (this);
		buttonCancel.addActionListener (this);
		
		// Needed so that the window's close box goes through windowClosing.
		addWindowListener (this);
		
		setupHelpAction ();
		setupCancelAction();
		
		// Runs at the end of initialize, before any default text is set, so the window size comes
		// from the preferred size above and not from the text.
		pack();
		ComponentStyles.centerFrame (this);
    }
	
	//when F1 is pressed, help gets opened
	public void setupHelpAction ()
	{
		String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
	
		AbstractAction abstractAction = new AbstractAction ()
			{
				public void actionPerformed (ActionEvent e)
				{
					lorlelin.webTop.client.apps.AppRegistry.getTheAppUser ().openHelp ();
				}
			};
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
					dispose();
				}
			};
		getRootPane().getActionMap().put (CANCEL_ACTION_KEY, abstractAction);		
	}


    //shows the modal dialog and returns the result once it is closed
    public String getResultingMessage ()
    {
		// For the modal dialog this returns only after dispose, so result holds what the
		// constructor or actionPerformed left in it.
		show();
		return result;
    }
	
	public void windowClosing (WindowEvent e)
	{
		// Leaves result as it is, so closing the window returns the same as Cancel.
		dispose();
	}
	
	/**
	 * The remaining WindowListener methods are required by the interface and do nothing.
	 */
	public void windowClosed (WindowEvent e)
	{
	}
	
	public void windowOpened (WindowEvent e)
	{
	}
	
	public void windowIconified (WindowEvent e)
	{
	}
	
	public void windowDeiconified (WindowEvent e)
	{
	}
	
	public void windowActivated (WindowEvent e)
	{
	}
	
	public void windowDeactivated (WindowEvent e)
	{
	}
	
	public void actionPerformed (ActionEvent e)
	{
		Object source = e.getSource();
		if (source == buttonOK)
		{
			// Example: with a blank pane, getText gives an empty string, which becomes null before
			// encoding; with text, result ends up as the converter's output rather than the raw
			// text.
			result = message.getText();
			if ((result != null) && (result.length() == 0))
			{
		   		result = null;
			}
			
			result = HTMLEntityConverter.hTMLEntityEncodeStringUsingNames (result);
			
			// result is stored before dispose, since getResultingMessage returns as soon as the
			// dialog closes.
			dispose();
		}
		// A separate if rather than else; the source can match only one button, so at most one
		// branch runs.
		if (source == buttonCancel)
		{
		    dispose ();
		}
	
	}
}
