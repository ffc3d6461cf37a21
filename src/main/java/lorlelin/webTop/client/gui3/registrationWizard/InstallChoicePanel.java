package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleRadioButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 *  Wizard panel that allows the user to indicate if they have installed the item for the node.
 */
public class InstallChoicePanel extends WizardPanel
{


	/** The panel's label querying the user as to whether or not he or she has installed the item. */
	private SVStyleLabel question = new SVStyleLabel( UIStrings.STRING_WIZARD_PANEL_INSTALL_CHOICE_HAVE_INSTALLED,
		SVStyle.FONT_REGISTRATION_WIZARD_BLURB, 
		2, 
		SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

	/** The button group that ensures that at most one radio button is selected at a time. */
	private ButtonGroup buttonGroup = new ButtonGroup();
	
	/** The button that the user presses if he or she has already installed the item. */
	private SVStyleRadioButton radioYes;
	
	/** The button that the user presses if he or she has NOT already installed the item. */
	private SVStyleRadioButton radioNo;

	/**
	 * Accessor: Gets the result case indicating if the user has previously installed the item.
	 * @return 1 if the item was previously installed, otherwise 0.
	 */	
	public int getResultCase()
	{
		// Only radioYes is checked, so a state with neither button selected also yields 0, the
		// same as "no".
		boolean isPreviouslyInstalled = radioYes.isSelected();
		if( isPreviouslyInstalled )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Gives initial focus. Selects the "yes" choice if a matching name is found among the install choices,
	 * otherwise the "no" choice.
	 */
	public void setInitialFocus()
	{
		Vector nodeSummaries = wizardManager.getInstallChoices();
		// A return of -1 means no install choice matched the name. Any other index counts as a
		// match.
		int index = WizardManager.getIndexOfName( nodeSummaries );
		
		boolean isMatchingNameFound = index != -1;
		if( isMatchingNameFound )
		{
			// Focus and selection move together, and both buttons are set explicitly. The result
			// never depends on the selection left by the constructor or by an earlier visit.
			radioYes.requestFocus();
			radioYes.setSelected( true );
			radioNo.setSelected( false );
		}
		else
		{
			radioNo.requestFocus();
			radioNo.setSelected( true );
			radioYes.setSelected( false );			
		}
	}

	/**
	 * Called right before the wizard manager takes over. May 
	 * be used to set the state of the wizard manager's buttons and title.
	 */
	public void prepareForDisplay()
	{
		// Back is off on this panel. Next stays on because setInitialFocus always selects one of
		// the two choices.
		wizardManager.setEnabledButtonBack( false );
		wizardManager.setEnabledButtonNext( true );
		wizardManager.setIsFinish( false );		
		setTitle( UIStrings.STRING_WIZARD_PANEL_INSTALL_CHOICE_IDENTIFY );
	}

	
	/**
	 *  Constructs the InstallChoicePanel with a wizard manager.
	 *
	 *@param  wizardManagerIn	wizard manager for this wizard panel.
	 */
	public InstallChoicePanel(  WizardManager wizardManagerIn )
	{
		super( wizardManagerIn );
		// Yes gets true and No gets the negation, so exactly one button starts selected.
		boolean defaultWasPreviouslyInstalled = true;
		radioYes = new SVStyleRadioButton( buttonGroup, UIStrings.STRING_WIZARD_PANEL_INSTALL_CHOICE_YES_INSTALLED, SVStyle.FONT_BUTTON_STANDARD, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT, defaultWasPreviouslyInstalled );
		radioNo = new SVStyleRadioButton( buttonGroup, UIStrings.STRING_WIZARD_PANEL_INSTALL_CHOICE_NO_INSTALLED, SVStyle.FONT_BUTTON_STANDARD, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT, !defaultWasPreviouslyInstalled );
		// The No row takes all spare height, so top alignment keeps this button at the top of its
		// tall cell.
		radioNo.setVerticalAlignment( SwingConstants.TOP );
		
		//Add components with constraints
		scrollPanel.add( question );
		scrollPanel.add( radioYes );
		scrollPanel.add( radioNo );
		scrollPanelLayout.setConstraints( 
			question, 
			new SVGridBagConstraints( 
				0, 
				0, 
				1, 
				1, 
				100, 
				0, 
				new Insets( 12, 30, 0, 0 ), 
				GridBagConstraints.NORTHWEST, 
				GridBagConstraints.HORIZONTAL ) );
		scrollPanelLayout.setConstraints( 
			radioYes, 
			new SVGridBagConstraints( 
				0, 
				1, 
				1, 
				1, 
				100, 
				0, 
				new Insets( 0, 40, 0, 0 ), 
				GridBagConstraints.NORTHWEST, 
				GridBagConstraints.NONE ) );
		// Only this last row has weighty 100, so extra height collects below No and the question
		// and buttons stay packed at the top.
		scrollPanelLayout.setConstraints( 
			radioNo, 
			new SVGridBagConstraints( 
				0, 
				2, 
				1, 
				1, 
				100, 
				100,
				new Insets( 0, 40, 0, 0 ), 
				GridBagConstraints.NORTHWEST, 
				GridBagConstraints.NONE ) );
			
		//Create up/down
		setupUpArrowAction();
		setupDownArrowAction();		
	}

	/**
	 * Convenience routine for making a key ( the up arrow for this case ) always active for two components..
	 */
	public void setupUpArrowAction()
	{
		// This string only links the input-map entry to the action-map entry, so both maps must
		// use the same value.
		final String UP_ARROW_ACTION_KEY = "UP_ARROW_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0, false );
		// WHEN_FOCUSED bindings fire only while one of these two buttons has focus.
		radioYes.getInputMap( JComponent.WHEN_FOCUSED ).put( keyStroke, UP_ARROW_ACTION_KEY );
		radioNo.getInputMap( JComponent.WHEN_FOCUSED ).put( keyStroke, UP_ARROW_ACTION_KEY );
		AbstractAction abstractAction =
			new AbstractAction()
			{
				public void actionPerformed( ActionEvent e )
				{
					// With two buttons, the up arrow toggles: from No to Yes, or from Yes to No.
					// If neither button owns focus, nothing happens.
					if( radioNo.isFocusOwner() )
					{
						radioYes.requestFocus();
						radioYes.setSelected( true );
					}
					else if( radioYes.isFocusOwner() )
					{
						radioNo.requestFocus();
						radioNo.setSelected( true );
					}
				}		
			};

		// One action instance serves both buttons. It checks focus at run time instead of relying
		// on the event source.
		radioYes.getActionMap().put( UP_ARROW_ACTION_KEY, abstractAction );
		radioNo.getActionMap().put( UP_ARROW_ACTION_KEY, abstractAction );
	}

	/**
	 * Convenience routine for making a key ( the down arrow for this case ) always active for two components.
	 */
	public void setupDownArrowAction()
	{
		final String DOWN_ARROW_ACTION_KEY = "DOWN_ARROW_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0, false );
		radioYes.getInputMap( JComponent.WHEN_FOCUSED ).put( keyStroke, DOWN_ARROW_ACTION_KEY );
		radioNo.getInputMap( JComponent.WHEN_FOCUSED ).put( keyStroke, DOWN_ARROW_ACTION_KEY );
		AbstractAction abstractAction =
			new AbstractAction()
			{
				public void actionPerformed( ActionEvent e )
				{
					// Down runs the same toggle as up, so either arrow switches between the two
					// choices.
					if( radioNo.isFocusOwner() )
					{
						radioYes.requestFocus();
						radioYes.setSelected( true );
					}
					else if( radioYes.isFocusOwner() )
					{
						radioNo.requestFocus();
						radioNo.setSelected( true );
					}
				}		
			};
			
		radioYes.getActionMap().put( DOWN_ARROW_ACTION_KEY, abstractAction );
		radioNo.getActionMap().put( DOWN_ARROW_ACTION_KEY, abstractAction );		
	}

}
