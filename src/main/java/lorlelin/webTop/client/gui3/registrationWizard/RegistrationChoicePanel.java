/*
 * Wizard step asking whether the user already has an account, using two radio buttons. The
 * constructor derives the initially focused button from the stored username, lays out the blurb,
 * the buttons and an image, and binds the up and down arrow keys on both buttons. doNextAction
 * records the answer in the wizard manager as 1 for returning and 0 for new, refuses to continue
 * when nothing is selected or when an AHCC or AHCR alliance picks the new-user option, and
 * otherwise defers to the base class. getResultCase reports the same 1 or 0 from the current
 * selection.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import lorlelin.webTop.client.ClientPropertyFile;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleRadioButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class RegistrationChoicePanel extends WizardPanel {
	private SVStyleLabel	blurb;

	protected ButtonGroup						buttonGroup;
	protected SVStyleRadioButton	radioYes;
	protected SVStyleRadioButton	radioNo;
	/**
	 * True when the stored user properties hold a non-empty username; in this class it only
	 * decides which button setInitialFocus focuses, not which one is selected.
	 */
	private boolean						defaultChoiceYes	= false;
	
	// 1 = previously registered user, 0 = first-time user
	public int getResultCase() {
		// Anything other than Yes, including no selection at all, reports 0.
		boolean isPreviouslyRegistered = radioYes.isSelected();
		if (isPreviouslyRegistered) return 1;
		else return 0;
	}
	
	public void setInitialFocus() {
		SVStyleRadioButton button = defaultChoiceYes? radioYes: radioNo;
		button.requestFocusInWindow();
    	
	}

	
	public void prepareForDisplay(){
		// This is the first step, so Back is disabled, and Next stays enabled because doNextAction
		// itself reports a missing selection.
		wizardManager.setEnabledButtonBack(false);
		wizardManager.setEnabledButtonNext(true);
		wizardManager.setIsFinish(false);
		setTitle(UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_REGISTRATION);	
	}
	
	public RegistrationChoicePanel(WizardManager wizardManager, MainUserApp mainUserApp){
		super(wizardManager);

		ClientPropertyFile userProperties = mainUserApp.getUserProperties();
		String defaultUsername = userProperties.getUsername(null);
		// A null or zero-length username gives false; any other username gives true.
		defaultChoiceYes = (defaultUsername == null || defaultUsername.length() <= 0)? false: true;
		
		blurb = new SVStyleLabel(	UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_BLURB,
                              SVStyle.FONT_REGISTRATION_WIZARD_BLURB, 
                              2, 
                              SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);

	  buttonGroup = new ButtonGroup();
		scrollPanel.add(blurb);
		{
	    GridBagLayout radioPanelLayout = new GridBagLayout();
			JPanel radioPanel = new JPanel(radioPanelLayout);
			radioPanel.setOpaque(false);
			radioYes = new SVStyleRadioButton(buttonGroup, UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_YES_REGISTERED, SVStyle.FONT_REGISTRATION_WIZARD_BLURB, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT, false);
			radioNo	= new SVStyleRadioButton(buttonGroup, UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_NO_REGISTERED, SVStyle.FONT_REGISTRATION_WIZARD_BLURB, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT, false);
	    SVNonRectangularLabel addComputerToAccountImage = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_ADD_COMPUTER_TO_ACCOUNT);
	    // For the AWDNAS alliance the button texts are replaced by alliance-specific strings after
	    // construction; layout and behaviour stay the same.
	    if(SVStyle.getAlliance().equals("AWDNAS"))
	    {
	    	radioYes.setText(UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_YES_REGISTERED_WD_NAS).toString());
	    	radioNo.setText(UIStrings.getString(UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_NO_REGISTERED_WD_NAS).toString());
	    }
	    
	    radioYes.setAntialias(true);
	    radioNo.setAntialias(true);
	    
			radioPanel.add(radioYes);
			radioPanel.add(radioNo);
			radioPanel.add(addComputerToAccountImage);
			
	  	// Yes and the image share row 1, with the image in the second column pushed down 11
	  	// pixels, and No sits alone in row 2 beneath Yes.
	  	radioPanelLayout.setConstraints(radioYes, 
				                              new SVGridBagConstraints( 0, 1, 1, 1, 100, 0, 
					                                                      new Insets(0, 0, 0, 0),
                                                                18,
                                                                0));
	    radioPanelLayout.setConstraints(addComputerToAccountImage, 
	    																new SVGridBagConstraints( 1, 1, 1, 1, 0, 0, 
																																new Insets(11, 0, 0, 0),
																																18,
																																0));
			radioPanelLayout.setConstraints(radioNo, 
			                                new SVGridBagConstraints( 0, 2, 1, 1, 100, 0, 
				                                                        new Insets(0, 0, 0, 0),
																																18,
																																0));
	  	scrollPanelLayout.setConstraints(blurb, 
                                         new SVGridBagConstraints( 0, 0, 1, 1, 100, 0, 
                                                                 new Insets(10, 10, 20, 0),
																																 18, 
                                                                 2));
	  	scrollPanel.add(radioPanel);
	  	// The radio panel takes all extra vertical space, keeping the blurb at its natural height
	  	// at the top.
	  	scrollPanelLayout.setConstraints(radioPanel,
	  	                                 new SVGridBagConstraints( 0, 1, 1, 1, 100, 100, 
                                                                new Insets(0, 30, 0, 0),
                                                                18, 
                                                                0));
		}
		
		// Both bindings must be installed after the buttons exist, since they register on the
		// buttons' own input and action maps.
		setupUpArrowAction();
		setupDownArrowAction();
	}

    /**
     * Binds the up arrow, while either button has focus, to an action that moves focus and
     * selection to the other button; with only two choices, up therefore goes from Yes to No as
     * well as from No to Yes.
     */
    public void setupUpArrowAction()
    {
    	
    	String UP_ARROW_ACTION_KEY = "UP_ARROW_ACTION_KEY";
    	
    	
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false);
        
        radioYes.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, UP_ARROW_ACTION_KEY);
        radioNo.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, UP_ARROW_ACTION_KEY);
        
        // One action instance is shared by both buttons and checks focus ownership to decide the
        // direction; if neither button holds focus it does nothing.
        AbstractAction abstractAction = new AbstractAction()  {
        
            public void actionPerformed(ActionEvent e)
            {
               
                if(radioNo.isFocusOwner())
                {
                    radioYes.requestFocus();
                    radioYes.setSelected(true);
                }
               
                else if(radioYes.isFocusOwner())
                {
                    radioNo.requestFocus();
                    radioNo.setSelected(true);
                }
            }
        };
        radioYes.getActionMap().put(UP_ARROW_ACTION_KEY, abstractAction);
        radioNo.getActionMap().put(UP_ARROW_ACTION_KEY, abstractAction);
    }
    /**
     * Installs the same toggle for the down arrow under a separate action key, so down from No
     * goes to Yes just as up does.
     */
    public void setupDownArrowAction()
    {
    	
    	String DOWN_ARROW_ACTION_KEY = "DOWN_ARROW_ACTION_KEY";
    	
    	
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false);
        
        radioYes.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, DOWN_ARROW_ACTION_KEY);
        radioNo.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, DOWN_ARROW_ACTION_KEY);
        
        AbstractAction abstractAction = new AbstractAction()  {
        
            public void actionPerformed(ActionEvent e)
            {
               
                if(radioNo.isFocusOwner())
                {
                    radioYes.requestFocus();
                    radioYes.setSelected(true);
                }
               
                else if(radioYes.isFocusOwner())
                {
                    radioNo.requestFocus();
                    radioNo.setSelected(true);
                }
            }
        };
        radioYes.getActionMap().put(DOWN_ARROW_ACTION_KEY, abstractAction);
        radioNo.getActionMap().put(DOWN_ARROW_ACTION_KEY, abstractAction);
    }
	public boolean doNextAction(){
		// Yes records 1 and No records 0, matching getResultCase; with neither selected a message
		// is shown and the wizard stays on this step.
		if (radioYes.isSelected()) {
			wizardManager.setNewOrReturningUser(1);
		} else if (radioNo.isSelected()){
			wizardManager.setNewOrReturningUser(0);
		} else {
			SVOptionPane.showMessageDialog(this,UIStrings.STRING_WIZARD_PANEL_USER_CHOICE_NO_SELECTION);
			return false;
		}
		
    // HGC alliances cannot create a new account from here
     String allianceStr = SVStyle.getAlliance();
     // This check runs after the answer has been recorded, so when it blocks the new-user choice
     // the wizard manager already holds 0.
     boolean isHGCAlliance = allianceStr.equals("AHCC") || allianceStr.equals("AHCR");
     if(isHGCAlliance == true && radioNo.isSelected() == true)
		{
        SVOptionPane.showMessageDialog(this,UIStrings.STRING_HGC_CREATE_ACCOUNT_ERROR);
        return false;
    }
		// Only a Yes answer, or No outside those two alliances, reaches the base class step.
		return super.doNextAction();
	}
}
