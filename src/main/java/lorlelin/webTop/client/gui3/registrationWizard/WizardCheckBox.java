package lorlelin.webTop.client.gui3.registrationWizard;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;

/**
 * This is a check box that has the changes required for 
 * the registration wizard.
 */
public class WizardCheckBox extends SVStyleCheckBox {
	
	/**
	 * Creates a new instance of WizardCheckBox.
	 * @param fontIDIn id of the font to be used for this check box.
	 * @param textID SVStringID of the label 
	 * @param selectedIn initial selection state
	 */
	public WizardCheckBox(int fontIDIn, SVStringID textID, boolean selectedIn) {
		// The super constructor takes the text first and the font second, the reverse of this
		// signature.
		super(textID, fontIDIn, selectedIn); 
	}

	/**
	 * Creates a new instance of WizardCheckBox.
	 * @param fontIDIn id of the font to be used for this check box.
	 * @param textIn text of the label
	 * @param selectedIn initial selection state
	 */
	public WizardCheckBox(int fontIDIn, String textIn, boolean selectedIn) {
		// Wraps literal text so the same super constructor used for string IDs also takes a plain
		// label.
		super(new SVNonConstantString(textIn), fontIDIn, selectedIn); 
	}
}
