/*
 * Runs a modal, step-by-step dialog with a list of step panels on the left, the active step on the
 * right, and Back, Next/Finish and Cancel buttons below. Callers register steps with addStep and
 * then call startModalWizard, which blocks until the dialog is disposed. The Back and Next buttons
 * drive goToPreviousStep and attemptToProgress, which track currentStepIndex, initialize and
 * process each WizardStep, and let it refill the shared action button panel. Each step object is
 * cast both to WizardStep and to JPanel, so every registered step must be both.
 */
package lorlelin.webTop.client.gui35.mn123Dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * WizardDialog is a UI widget managing step-based dialogs, listing a step
 * panel for each logical step and showing the active step next to it.
 */
public class WizardDialog extends JDialog implements ActionListener {

	/**
	 *  Identifies the share wizard
	 */
	public static final int WIZARD_ACTION_SHARE = 1;

	
	
	//<<<< UI ELEMENTS >>>//////////////////////////////////////////////////////////////////////////////

	// <<main area>>
	private SVRoundedGradientImagePanel mainPanel;
	private JPanel stepsPanel;
	/**
	 * Holds the WizardStepPanel entries at the same indices as the steps vector, so index i in one
	 * names the same step in the other.
	 */
	private Vector stepPanels;
	private JScrollPane activeScrollPane;
	private JPanel actionButtonPanel;
	private SVStyleButton buttonProgress;
	private SVStyleButton buttonBack;
	private SVStyleButton buttonCancel;
	/**
	 * Created once in the constructor and returned by getWizardPayload, so the same instance
	 * serves the whole life of the dialog.
	 */
	private ShareWizardData payload;
	private JPanel activePanel;
	
	//<<vector with cross steps objects>>
	private Vector steps = new Vector(0,1);
	/**
	 * Stays at -1 until startModalWizard chooses the first step to show.
	 */
	private int currentStepIndex;
	/**
	 * Counts the addStep calls, so it always equals the size of steps.
	 */
	private int totalSteps;
	private WizardStep currentStep;
	/**
	 * Lowest index Back may return to; goToPreviousStep refuses to move below it.
	 */
	private int blockStepsBefore;
	/////////////////////////////////////////////////////////////////////////////////////////////


	////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	
	/**
	 *  Initializes the modal dialog and centers it
	 * 
	 *  @param parentIn The owner frame of the dialog
	 *  @param title The title to be given to the wizard dialog
	 */
	public WizardDialog(java.awt.Frame parentIn, String title) {
		super(parentIn, true);
		stepPanels = new Vector(0,1);
		totalSteps = 0;
		currentStepIndex = -1 ;
		blockStepsBefore = 0;
		payload = new ShareWizardData();
		currentStep=null;
		
		mainPanel = setupMainPanel();
		setContentPane(mainPanel);
		setTitle(title);
		// pack runs before the fixed setSize, so the dialog ends up at 750 by 395 whatever size
		// the layout asks for.
		pack();
		setSize(750, 395);
		setResizable(false);
		ComponentStyles.centerFrame(this);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Initializes the main area panel.
	 * @return a graphical representation of the main area panel
	 */
	private SVRoundedGradientImagePanel setupMainPanel() {
		
		final GridBagLayout newMainPanelLayout = new GridBagLayout();
		final SVRoundedGradientImagePanel newMainPanel = new SVRoundedGradientImagePanel(newMainPanelLayout);
		newMainPanel.setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_123_WIZARD_DIALOG_WATERMARK, 6);
		newMainPanel.setGradient(1, SVStyle.SV_GRADIENT_MN35_BLUE_FADE_BRIGHT, 5, SVStyle.SV_GRADIENT_MN35_BLUE_FADE_DARK);
		
		// create the submodules of the main panel		
		stepsPanel = setupStepsPanel();
		activePanel = setupActivePanel();
		JPanel buttonPanel = setupButtonPanel();

		// adds the modules to the main panel
		newMainPanel.add(stepsPanel);
		newMainPanel.add(activePanel);
		newMainPanel.add(buttonPanel);
		// The step list sits in column 0 at its natural size, and the active panel in column 1
		// takes all the extra space. The button row spans both columns underneath.
		newMainPanelLayout.setConstraints( stepsPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,15,5,5), 0, 0) );
		newMainPanelLayout.setConstraints( activePanel, new GridBagConstraints(1, 0, 1, 1, 100, 100, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(15,5,15,15), 0, 0) );
		newMainPanelLayout.setConstraints( buttonPanel, new GridBagConstraints(0, 1, 2, 1, 100, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0, 0) );
	
		return newMainPanel;
	}

	private JPanel setupButtonPanel() {
		final JPanel newButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		newButtonPanel.setOpaque(false);
			
		final JPanel newNavigationButtonPanel = setupNavigationButtonPanel();
		actionButtonPanel = setupActionButtonPanel();
		
		final JPanel separator = new JPanel();
		separator.setOpaque(true);
		separator.setBorder( 
			BorderFactory.createCompoundBorder( 
				BorderFactory.createMatteBorder(0,0,0,1, new Color(78,131,187)), 
				BorderFactory.createMatteBorder(0,0,0,1, new Color(11,60,110))));
		separator.setPreferredSize(new Dimension(2,20));
		
		// Step-specific action buttons go to the left of the separator, and the fixed navigation
		// buttons go to its right.
		newButtonPanel.add(actionButtonPanel);
		newButtonPanel.add(separator);
		newButtonPanel.add(newNavigationButtonPanel);
		
		return newButtonPanel;
	}
	
	private JPanel setupNavigationButtonPanel() {
		final JPanel newNavigationButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		newNavigationButtonPanel.setOpaque(false);
		buttonBack = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_BACK, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_BACK_SMALL);
		buttonProgress = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_NEXT, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_NEXT_SMALL);
		buttonCancel = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_CANCEL, SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);		
		buttonBack.addActionListener(this);
		buttonProgress.addActionListener(this);
		buttonCancel.addActionListener(this);
		
		newNavigationButtonPanel.add(buttonBack);
		newNavigationButtonPanel.add(buttonProgress);
		newNavigationButtonPanel.add(buttonCancel);
		
		return newNavigationButtonPanel;
	}
	
	private JPanel setupActionButtonPanel() {
		final JPanel newActionButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		newActionButtonPanel.setOpaque(false);
		return newActionButtonPanel;
	}
	
	/**
	 * Steps get this panel to add their own buttons. Navigation clears it before each new step's
	 * insertActionButtons call, so buttons from earlier steps do not pile up.
	 */
	public JPanel getActionButtonPanel() {
		return actionButtonPanel;
	}
	
	/**
	 * Sets up the panel listing the steps of the dialog in its left-hand side
	 * @return the initialized steps panel
	 */
	private JPanel setupStepsPanel() {
		// GridLayout with three rows adds columns once more than three step panels are added, so a
		// fourth step makes the list two columns wide.
		final GridLayout newStepsPanelLayout = new GridLayout(3, 1, 0, 0);
		final JPanel newStepsPanel = new JPanel(newStepsPanelLayout);
		newStepsPanel.setOpaque(false);
		return newStepsPanel;
	}
	
	
	/**
	 * Sets up the scroll pane showing the active step of the wizard
	 * @return the initialized scroll pane
	 */
	private JScrollPane setupActiveScrollPane() {
		activePanel=setupActivePanel();
		final JScrollPane newActiveScrollPane = new JScrollPane(activePanel);
		newActiveScrollPane.setBorder(null);
		newActiveScrollPane.setVerticalScrollBar(new SVScrollBar(SwingConstants.VERTICAL));
		newActiveScrollPane.setHorizontalScrollBar(new SVScrollBar(SwingConstants.HORIZONTAL));
		newActiveScrollPane.setOpaque(false);
		newActiveScrollPane.getViewport().setOpaque(false);
		return newActiveScrollPane;		
	}
	
	/**
	 * Sets up the main panel that holds the step details
	 * @return the created JPanel
	 */
	private JPanel setupActivePanel() {
		final GridBagLayout newActivePanelLayout = new GridBagLayout();
		final JPanel newActivePanel = new JPanel(newActivePanelLayout);
		newActivePanel.setBackground(Color.white);
		newActivePanel.setOpaque(false);
		return newActivePanel;
		
	}
	
	/**
	 * Adds the given step panel to the listing of steps for the wizard in the steps panel.
	 * @param newStepPanel the panel describing the steps
	 * @param step the step to be associated with the panel
	 */
	public void addStep( WizardStepPanel newStepPanel, WizardStep step) {
		// The step panel and the step are appended together so that their indices stay aligned for
		// hilightStepPanel and ShowStep.
		stepPanels.addElement(newStepPanel);
		stepsPanel.add(newStepPanel);
		steps.addElement(step);
		totalSteps++;
	}
	
	//<<Start the dialog on that step>>/////////////////////////////////////////////////////////////////////////////////////
	public void startModalWizard(int stepToStartAt){
		
		// No bounds check is done here: the index must fall inside the registered steps, or the
		// Vector lookup throws.
		currentStepIndex=stepToStartAt;
		currentStep = (WizardStep)steps.get(currentStepIndex);
		currentStep.initialize();
		currentStep.insertActionButtons();
        // Starting at a later step also makes it the lowest step Back can reach, and this
        // overwrites any value set earlier through blockStepsBefore(int).
        blockStepsBefore=stepToStartAt;
		setFirstStep(true);
		
		// With 3 steps, starting at 0 gives 1 < 3, so the button reads Next. Starting at 2 gives 3
		// < 3, which is false, so it reads Finish.
		if((currentStepIndex+1)<totalSteps) setLastStep(false);
		else setLastStep(true);
        ShowStep(stepToStartAt);
        // The dialog is modal, so this call does not return until the dialog is disposed by Cancel
        // or Finish.
        setVisible(true);
		
	}
	
	
	
	/***
	 * Hides all wizard steps except the one at index "stepToKeepShowing". 
	 * @param stepToKeepShowing the index of the wizard step to keep showing.
	 */
	private void HideAllStepsExcept(int stepToKeepShowing) {
		// Every step except the kept one is made invisible, so only the shown step is visible.
		for (int i=0; i < steps.size(); i++) {
			if (i!=stepToKeepShowing) {
				final JPanel stepToHide =  (JPanel)(steps.elementAt(i));
				stepToHide.setVisible(false);
			}
		}
	}
	
	/**
	 * Highlights the selected panel so that the user knows the currently selected step.
	 * @param panelToHilight the index of the panel to highlight.
	 */
	private void hilightStepPanel(int panelToHilight) {
		for (int i=0; i < stepPanels.size(); i++) {
			final WizardStepPanel stepPanel = (WizardStepPanel)stepPanels.elementAt(i);
			if (i==panelToHilight) {
				stepPanel.setHilight(true);
			} else {
				stepPanel.setHilight(false);
			}
		}
	}
	
	
	private void ShowStep(int stepToShowIndex) {
		// The step object itself is the component shown, so this cast needs each WizardStep to
		// also be a JPanel.
		final JPanel stepToShow = (JPanel)(steps.elementAt(stepToShowIndex));
		// The active panel always holds exactly one step, placed at grid cell 0,0 and stretched to
		// fill the whole area.
		activePanel.removeAll();
		activePanel.add(stepToShow);
		final GridBagLayout activePanelLayout = (GridBagLayout)activePanel.getLayout();
		activePanelLayout.setConstraints(stepToShow, new GridBagConstraints(0, 0, 1, 1, 100, 100,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));	
		stepToShow.setVisible(true);
		hilightStepPanel(stepToShowIndex);
		HideAllStepsExcept(stepToShowIndex);
	}
	
	private void GoToNextStep() {
		
		// Don't go beyond the last step
		if ( (currentStepIndex+1) > (totalSteps-1)) return;
		setFirstStep(false);
		// Moving from index 1 to 2 with 3 steps makes 2 equal 2, so the button turns into Finish.
		if ((currentStepIndex+1)==(totalSteps-1)){
			setLastStep(true);
		}else{
			setLastStep(false);
		}
		// The step being left is processed before the next one is initialized, so later steps see
		// whatever it produced.
		currentStep.process();
		// This clears the step's own buttons before the next step inserts its set.
		actionButtonPanel.removeAll();
		final WizardStep nextStep = (WizardStep)(steps.elementAt(currentStepIndex+1));
		nextStep.initialize();
		nextStep.insertActionButtons();
		stepsPanel.revalidate();
		currentStepIndex++;
		currentStep=nextStep;
		ShowStep(currentStepIndex);
		
		
	}
	

	private void goToPreviousStep(){
		// When blockStepsBefore is 1 and the index is 1, 0 < 1 and Back does nothing. Going back
		// does not call process on the step being left.
		if((currentStepIndex-1)<blockStepsBefore) return;
		else{
			setLastStep(false);
			WizardStep previousStep = (WizardStep)(steps.elementAt(currentStepIndex-1));
			previousStep.initialize();
			actionButtonPanel.removeAll();
			previousStep.insertActionButtons();
			currentStepIndex--;
			currentStep=previousStep;
			// Back is disabled again once the lowest allowed step is reached.
			if (currentStepIndex==blockStepsBefore) setFirstStep(true);
			else setFirstStep(false);
			ShowStep(currentStepIndex);
		}
		
	}
	
	private void setFirstStep(boolean isFirstStep) {
		if (isFirstStep==true){
			buttonBack.setEnabled(false);
		}else{
			buttonBack.setEnabled(true);
		}
	}
	
	private void setLastStep(boolean isLastStep) {
		if (isLastStep==true){
			// This switches the progress button between its Finish and Next forms.
			// attemptToProgress decides finish or advance from the index, not from this label.
			buttonProgress.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_FINISH_SMALL));
			buttonProgress.setText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_FINISH).toString());
		}else{
			buttonProgress.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_NEXT_SMALL));
			buttonProgress.setText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_MANAGER_NEXT).toString());
		}
	}
	
	/**
	 * Steps can call this to stop progress until their input is complete. attemptToProgress checks
	 * the enabled state.
	 */
	public void setProgressButtonEnabled(boolean enable) {
		buttonProgress.setEnabled(enable);
	}
	
    /**
     * Public, so callers other than the button can trigger progress, yet it still respects the
     * enabled state. On the last index (index + 1 == total) it finishes, and otherwise it
     * advances.
     */
    public void attemptToProgress() {
        if (buttonProgress.isEnabled()) {
            if (currentStepIndex + 1 == totalSteps) ExecuteWizardAction();
            else GoToNextStep();
        }	
    }
		
	public void actionPerformed(ActionEvent e) {
		if (e.getSource()==buttonBack){
			goToPreviousStep();
		}else if (e.getSource()==buttonProgress){
			attemptToProgress();
		}else if (e.getSource()==buttonCancel) {
			// Cancel closes the dialog without calling process on the current step.
			dispose();
		}
		
	}
	
	
	private void ExecuteWizardAction() {
		// The final step is processed before disposal, and disposal ends the blocking call in
		// startModalWizard.
		currentStep.process();
		dispose();
	}
	
	/**
	 * startModalWizard resets this bound to its start index, so a value set before that call is
	 * replaced.
	 */
	public void blockStepsBefore(int blockStepsBeforeIn){
		this.blockStepsBefore=blockStepsBeforeIn;
	}
	
	public ShareWizardData getWizardPayload(){
		return payload;
	}
	
	
	public static void main(String[] args) {
		// Standalone entry point: it initializes the default application, builds the share wizard
		// through the factory, and runs it from the first step.
		lorlelin.webTop.client.apps.DefaultApp.init();

		final WizardDialog dialog = WizardFactory.getWizard(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), WizardDialog.WIZARD_ACTION_SHARE);
		dialog.startModalWizard(0);
	}
		
}
