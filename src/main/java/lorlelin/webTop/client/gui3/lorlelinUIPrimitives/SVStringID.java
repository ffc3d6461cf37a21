/*
 * Wraps a string identifier, and both getString and toString return the stored value unchanged,
 * null included.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

public class SVStringID
{
	private String stringID;

	public SVStringID(String stringIDIn)
	{
		stringID = stringIDIn;
	}

	public String getString()
	{
		return stringID;
	}

    public String toString()
    {
        return stringID;
    }
}
