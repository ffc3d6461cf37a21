package lorlelin.webTop.parser;

/**
 * A KeyBounds object holds the offsets of the open tag, text contents, and
 * close tag for an XML element or child element.  It may be passed to other
 * SimpleXML calls to parse out children tags of an element.
 */

public class KeyBounds {
   /** the start of the openTag. */
   public int openBeginIndex;
   /** the end of the openTag. */
   public int openEndIndex;
   /** the start of the closeTag. */
   public int closeBeginIndex;
   /** the end of the closeTag. */
   public int closeEndIndex;
   
   public KeyBounds(int openBeginIndex, int openEndIndex,
                    int closeBeginIndex, int closeEndIndex) {
      this.openBeginIndex  = openBeginIndex;
      this.openEndIndex    = openEndIndex;
      this.closeBeginIndex = closeBeginIndex;
      this.closeEndIndex   = closeEndIndex;
   }

   /**
    * Moves the inner-text start to the end of otherKeys' close tag, so a later search with these
    * bounds begins after that element. The other offsets stay as they were.
    */
   public void startAfter(KeyBounds otherKeys){
      this.openEndIndex = otherKeys.closeEndIndex;
   }
   
}
