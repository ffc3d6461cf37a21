/*
 * A password field whose document limits input to maxCharacterCount characters, 1024 by default,
 * using the font and column count given to the constructor. setMaxCharacterCount changes the limit
 * on the live document.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVCharacterLimitDocument;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * Used to change the limit to the character count
 */
public class WizardPasswordField extends JPasswordField {

	private String restrictedCharacters = "";
	private boolean caseInsensitive = true;
	private int maxCharacterCount = 1024;
		
	/**
 	 * Constructs a new WizardPasswordField.
 	 *
 	 */
	public WizardPasswordField(int fontIDIn, int columnCountIn) {
		super();		
		// Field initializers run before this body, so the document starts with a 1024-character
		// limit.
		Document doc = new SVCharacterLimitDocument(maxCharacterCount);
		setDocument(doc);
		setFont(SVStyle.getFont(fontIDIn));
		setColumns(columnCountIn);
	}

	public void setMaxCharacterCount(int maxCharacterCountIn) {
		maxCharacterCount = maxCharacterCountIn;
		// The cast relies on the document installed by the constructor; if the document is
		// replaced with another type, this throws ClassCastException.
		SVCharacterLimitDocument doc = (SVCharacterLimitDocument)getDocument();
		doc.setMaxNumberOfCharacters(maxCharacterCount);
	}
	
}
