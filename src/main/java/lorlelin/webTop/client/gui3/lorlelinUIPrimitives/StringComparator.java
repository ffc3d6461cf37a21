package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.util.Comparator;

/**
 * Orders strings alphabetically, ignoring case when asked to.
 */
public class StringComparator implements Comparator
{
	private boolean ignoreCase;

	public StringComparator(boolean ignoreCaseIn)
	{
		ignoreCase = ignoreCaseIn;
	}

	public int compare(Object a, Object b)
	{
		return ignoreCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
	}
}
