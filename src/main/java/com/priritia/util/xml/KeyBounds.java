package com.priritia.util.xml;

/**
 * A class that holds start and end indexes for keys.  Keys have two parts:  the opening
 * and the closing.  Each part has a beginning index and an ending index.
 */
public class KeyBounds
{
	/**
	 * A key's data lies between openEndIndex and closeBeginIndex. The search methods use that same
	 * span as the range to search inside.
	 */
	public int openBeginIndex;
	public int openEndIndex;
	public int closeBeginIndex;
	public int closeEndIndex;

/**
 * Constructor that just saves the sent values in the appropriate field.
 * @param openBeginIndex    beginning of open key.
 * @param openEndIndex      ending of open key and beginning of key's data
 * @param closeBeginIndex   beginning of close key and ending of key's data
 * @param closeEndIndex     end of close key
 */
  public KeyBounds(int openBeginIndex, int openEndIndex,
                               int closeBeginIndex, int closeEndIndex)
  {
    this.openBeginIndex = openBeginIndex;
    this.openEndIndex = openEndIndex;
    this.closeBeginIndex = closeBeginIndex;
    this.closeEndIndex = closeEndIndex;
  }

  /**
   * Method that sets our openEndIndex to the closeEndIndex of the sent KeyBounds object.
   */
  public void startAfter(KeyBounds boundsToMovePast)
  {
    // Only openEndIndex moves. A later search within this range starts just past the other key's
    // closing tag, and the end limit stays as it was.
    this.openEndIndex = boundsToMovePast.closeEndIndex;
  }
}
