package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 *  Holds a string, given either directly or looked up by its SVStringID.
 */
public class SVNonConstantString
{
	private String string;

	public SVNonConstantString (String stringIn)
	{
		string = stringIn;
	}

	/**
	 * The text is looked up once here and stored. Later calls return this stored copy.
	 */
	public SVNonConstantString (SVStringID stringIDIn)
	{
		string = UIStrings.getString(stringIDIn).getString();
	}

	public String getString()
	{
		return string;
	}


	/**
	 * Returns the held string as is, which can be null when the String constructor was given null.
	 */
	public String toString()
	{
		return string;
	}

}
