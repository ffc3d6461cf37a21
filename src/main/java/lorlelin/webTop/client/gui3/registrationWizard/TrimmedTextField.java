package lorlelin.webTop.client.gui3.registrationWizard;

import javax.swing.JTextField;
import javax.swing.text.Document;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVCharacterLimitDocument;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * A text field based on JTextField that trims leading and trailing spaces and limits the number of characters.
 */
public class TrimmedTextField extends JTextField
{
	
	/** String with the restricted characters. If this string is empty, then there are no restricted characters.*/
	private String restrictedCharacters = "";
	private boolean caseInsensitive = true;
	private int maxCharacterCount = 1024;
	
	/** Constructor: Initializes the field with the given font and column count. */
	public TrimmedTextField( int fontIDIn, int columnCountIn )
	{
		// Field initializers run before this body, so the document starts with the 1024-character
		// limit until setMaxCharacterCount is called.
		Document doc = new SVCharacterLimitDocument( maxCharacterCount );
		setDocument( doc );
		setFont( SVStyle.getFont( fontIDIn, SVStyle.getLocale() ) );
		setColumns( columnCountIn );
	}

	/** Sets the maximum number of characters that can be in the text field. */
	public void setMaxCharacterCount( int maxCharacterCountIn )
	{
		maxCharacterCount = maxCharacterCountIn;
		// This cast holds only while the document set in the constructor is still in place.
		// Installing another document through setDocument makes it throw ClassCastException.
		SVCharacterLimitDocument doc = (SVCharacterLimitDocument)( getDocument() );
		doc.setMaxNumberOfCharacters( maxCharacterCount );
	}
	
	/**
	 * Overrides the parent text with a version that trims leading and trailing spaces.
	 */
	public String getText()
	{
		//Get the text from the parent
		String text = super.getText();
		
		//Remove leading and trailing spaces
		String textMinusLeadingAndTrailingSpaces = text.trim();
		
		// Callers always get trimmed text: "  bob " comes back as "bob". The field itself still
		// holds the untrimmed characters.
		return textMinusLeadingAndTrailingSpaces;
	}
	
}
