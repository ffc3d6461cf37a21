package lorlelin.webTop.parser;

import java.util.Vector;

/**
 * A simple class which can modify and parse XML text.  It uses a
 * linear scan to parse, and thus may run into performance issues for large
 * XML documents.  However, it has the advantages of leaving the structure of
 * the document intact (including whitespace) when modifying existing elements
 * and having a simpler implementation without a third-party library.
 * <p>
 * The same element may appear multiple times in the XML, and an element may
 * contain elements with the same name; matching open and close tags are
 * paired by nesting depth.  Nested elements may be sought by passing a parsed
 * result to subsequent calls.  Setting a missing element inside given bounds
 * inserts it just before the closing tag of the enclosing element.
 * <p>
 * A KeyBounds object returned by a parsing operation holds a summary of the
 * position of a particular element in the text buffer.  It may be reused in
 * subsequent operations to search inside a parent element.  If the parameter
 * is null, the operation covers the whole document.
 * <p>
 * Example:
 * <code>
 * SimpleXML xmlParser = new SimpleXML("");
 * xmlParser.setInt("x", 42);
 * xmlParser.setString("Full-Name", "");
 * KeyBounds nameBounds = xmlParser.getKeyBounds("Full-Name");
 * xmlParser.setString("last", "Smith", nameBounds);
 * nameBounds = xmlParser.getKeyBounds("Full-Name");
 * String name = xmlParser.getString("last", nameBounds);   // "Smith"
 * xmlParser.setInt("x", 45);
 * xmlParser.display();   // prints "XML: <x>45</x><Full-Name><last>Smith</last></Full-Name>"
 * </code>
 * <p>
 * This class does not do any processing of attributes, comments or
 * schema validation.
 */
public class SimpleXML {
   /**
    * The document text. Every set or delete replaces it with a new string, so offsets in a
    * KeyBounds taken earlier are not updated.
    */
   public String xmlStr = null;

   /** Creates a SimpleXML object which operates on a given xml text string. */
   public SimpleXML(String xml) { this.xmlStr = xml; }

   /** Displays the whole document with the label "XML". */
   public void display() { display("XML", null); }

   /** Displays the whole document with the given label. */
   public void display(String label) { display(label, null); }

   /** Displays the label "XML" plus the text bounded by a KeyBounds object. */
   public void display(KeyBounds keys) { display("XML", keys); }

   /** Displays the label and inner text of a KeyBounds object's boundaries. */
   public void display(String label, KeyBounds keys){
      System.out.println(label + ": " + getContents(xmlStr, keys));
   }

// TOP-LEVEL KEY CALLS =============================================
// These simpler calls don't take bounds and so search the whole text
// held by this object.
      
   /** Replaces or inserts the int value for tag <key> </key>. */
   public void setInt(String key, int value) {
      xmlStr = setInt(xmlStr, key, value, (KeyBounds)null);
   }
   
   /** Replaces or inserts the string value for tag <key> </key>. */
   public void setString(String key, String value) {
      xmlStr = setString(xmlStr, key, value, (KeyBounds)null);
   }
   
   /** Removes the tag <key> </key> and inner text. */
   public void delete(String key) {
      xmlStr = delete(xmlStr, key, (KeyBounds)null);
   }
   
   /** Parses the int for the first tag matching key. */
   public int    getInt(String key){ return getInt(xmlStr, key, (KeyBounds)null); }
   
   /** Parses the string for the first tag matching key. */
   public String getString(String key){ return getString(xmlStr, key, (KeyBounds)null); }
   
   /** Parses the bounds of the first tag matching key. */
   public KeyBounds getKeyBounds(String key){
      return getKeyBounds(xmlStr, key, (KeyBounds)null);
   }

   
// SUBTAG KEY CALLS ========================================================

   /** Replaces or inserts the int value for tag <key> </key> inside bounds. */
   public void setInt(String key, int value, KeyBounds bounds) {
      xmlStr = setInt(xmlStr, key, value, bounds);
   }
   
   /** Replaces or inserts the string value for tag <key> </key> inside the
    *  XML subtag given by bounds (if present). */
   public void setString(String key, String value, KeyBounds bounds) {
      xmlStr = setString(xmlStr, key, value, bounds);
   }
   
   /** Removes the tag <key> </key> and inner text inside bounds (if present). */
   public void delete(String key, KeyBounds bounds) { 
      xmlStr = delete(xmlStr, key, bounds);
   }

   /** Parses the int value for tag <key> </key> inner text in subtag bounds. */
   public int getInt(String key, KeyBounds bounds){ 
      return getInt(xmlStr, key, bounds);
   }
   
   /** Returns the string value for tag <key> </key> inner text in subtag bounds. */
   public String getString(String key, KeyBounds bounds){
      return getString(xmlStr, key, bounds);
   }
   
   /** Parses the bounds of a subtag tag <key> .. </key> inside subtag bounds. */
   public KeyBounds getKeyBounds(String key, KeyBounds bounds){
      return getKeyBounds(xmlStr, key, bounds);
   }

   
   // COMPLETE STATIC CALLS ========================================
   // Methods can be used stand-alone as utility functions or called from
   // the class object.
   
   public static String setInt(String xml, String key, int intVal, KeyBounds bounds){
      return setString(xml, key, "" + intVal, bounds);   
   }

   public static String setLong(String xml, String key, long longVal, KeyBounds bounds) {
      return setString(xml, key, "" + longVal, bounds);
   }   
   
   /**
    * Inserting inside bounds uses bounds.closeBeginIndex as an offset into xml, so bounds must
    * come from this same string. Any insert or replace shifts the text after it and leaves older
    * KeyBounds pointing at old offsets.
    */
   public static String setString(String xml, String key, String newSS, KeyBounds bounds){ 
      KeyBounds keys = getKeyBounds(xml, key, bounds); // See if the tag exists
      String newXML;
      if (keys == null) {
         // Insert: the tag wasn't found, add a <key>newSS</key> tag at the end
         // of the document or before the closing tag of bounds.
         String outerSS = "<" + key + ">" + newSS + "</" + key + ">";
         // A missing tag with null bounds is appended after all existing text, outside any
         // enclosing element.
         if (bounds == null){ newXML = xml + outerSS; }
         else { int closeOfBounds = bounds.closeBeginIndex;
                newXML = xml.substring(0, closeOfBounds) + outerSS +
                      xml.substring(closeOfBounds, xml.length()); }
      }
      else {
         // Replace inner text frame OpenEnd ... CloseBegin with newSS
         newXML = xml.substring(0, keys.openEndIndex) + newSS +
                    xml.substring(keys.closeBeginIndex, xml.length());
      }
      return newXML;
   }
   
   /**
    * A missing key leaves the xml as it is.
    */
   public static String delete(String xml, String key, KeyBounds bounds){
      KeyBounds found = getKeyBounds(xml, key, bounds);
      if (found == null) return xml;
      // Strip out <key> ... </key> including its inner text
      return xml.substring(0, found.openBeginIndex) +
            xml.substring(found.closeEndIndex, xml.length());
   }
   
   /**
    * A missing tag returns -1, so a stored -1 cannot be told apart from absence. Inner text with
    * spaces or non-digits makes parseInt throw NumberFormatException.
    */
   public static int getInt(String xml, String key, KeyBounds bounds){
      String value = getString(xml, key, bounds) ;    
      if (value == null){
         return -1;
      }
      else { return Integer.parseInt(value); }
   }
   
   public static String getString(String xml, String key, KeyBounds bounds){
      if (xml == null || key == null) return null;
      
      KeyBounds keys = getKeyBounds(xml, key, bounds);
      if (keys == null) return null;
      // This is the raw inner text between the tags, including any nested elements and whitespace.
      // Entities are not decoded.
      return xml.substring(keys.openEndIndex, keys.closeBeginIndex); 
   }
   
   /** Returns the inner xml text delimited by the bounds, or the whole xml
    *  if bounds is null. */ 
   public static String getContents(String xml, KeyBounds bounds) {
      if (bounds == null) return xml;
      return xml.substring(bounds.openEndIndex, bounds.closeBeginIndex);
   }   
   
      
   // RECURSIVE TAG FUNCTIONS ==================================================
   
   /** Returns a vector of all matches of tagVal within parentBounds, or
    *  within the whole xml if parentBounds is null. */
   public static Vector getAllKeyBounds(
         String xml, String tagVal, KeyBounds parentBounds) {
      // A null parent becomes bounds spanning the whole text, with inner text running from 0 to
      // xml.length().
      if (parentBounds == null) parentBounds = new KeyBounds(0, 0,
            xml.length(), xml.length());
      KeyBounds previous = null;  Vector goodMatches = new Vector(10, 10);
      for (;;) {
         // Each search starts just past the previous match's open tag, so nested elements with the
         // same name are also returned, after their enclosing match. The loop ends because every
         // search starts further along.
         KeyBounds kb = getKeyBounds(xml, tagVal, parentBounds, previous);
         if (kb == null) break;
         goodMatches.addElement(kb);
         previous = kb;
      }
      return goodMatches;
   }
   
   /** Returns the bounds of the next match of tagVal, searching from the
    *  end of the open tag of the previous result.
    *  
    * @param xml
    * @param tagVal
    * @param parent - the bounds of the enclosing element.
    * @param previous - the previous match of the tagVal to search from,
    *          or null if this is to be the first search.
    * @return the bounds of the first or subsequent match of
    *         tagVal within parent, or null if there are no matches.
    */
   public static KeyBounds getKeyBounds
         (String xml, String tagVal, KeyBounds parent, KeyBounds previous){
      // When previous is set, parent must not be null, since its close offsets are read directly.
      if (previous == null) return getKeyBounds(xml, tagVal, parent);
      KeyBounds nextParent = new KeyBounds(previous.openBeginIndex,
            previous.openEndIndex, parent.closeBeginIndex, parent.closeEndIndex);
      return getKeyBounds(xml, tagVal, nextParent);
   }   

   public static KeyBounds getKeyBounds(String xml, String tagVal, KeyBounds parentBounds){
      int closeLimit, openLimit;
      if (parentBounds == null){ openLimit = 0; closeLimit = xml.length(); }
      else { openLimit    = parentBounds.openEndIndex;
             closeLimit   = parentBounds.closeBeginIndex; }
      
      int length = tagVal.length();
      String key = "<" + tagVal + ">";
      String endKey = "</" + tagVal + ">";
      
      // Only the exact text "<tag>" matches. An open tag with attributes, with spaces, or in the
      // "<tag/>" form is not found.
      int begin = xml.indexOf(key, openLimit);  // startIndex <.. tagVal ..> 
      // indexOf searches to the end of the string, so a match starting at or after the parent's
      // close tag counts as not found.
      if (begin >= closeLimit) begin = -1;
      
      if (begin == -1) return null;
      
      // "length + 2" is the size of "<tag>" and "length + 3" the size of "</tag>". For example,
      // tag "x" in "<x>42</x>" gives begin 0, open end 3, pos 9 after the loop, and close begin 9
      // - 4 = 5, so the inner text is "42".
      int pos = begin + length + 2;
      int level = 1;     // First open element matched, skip to </key>
      for (;level != 0;){
         int nextBegin = xml.indexOf(key, pos);
         if (nextBegin >= closeLimit) nextBegin = -1;
         int end = xml.indexOf(endKey, pos);
         if (end >= closeLimit) end = -1;
         // An open tag with no matching close tag inside the limits yields null, the same as a
         // missing tag.
         if (end == -1){
            return null;
         }
         // An open tag found before the next close tag is a nested element of the same name, and
         // it must be closed before ours is.
         if (nextBegin != -1 && end >= nextBegin){ pos = nextBegin + length + 2; ++level; }
         else { pos = end + length + 3; --level; }

      }
      // pos is now just past the matching close tag </key>
      return new KeyBounds(begin, begin + length + 2, pos - (length + 11 - 8), pos);      
   }


   /**   Test method -- just run SimpleXML (no arguments). The bounds of "Name"
    *   are retrieved again after inserting "Last" and "First", since the
    *   insertions move its closing tag.
    */

    public static void main(String[] s) {
       SimpleXML xmlParser = new SimpleXML("");
       xmlParser.setInt("x", 42);
       xmlParser.setInt("y", 43);
       xmlParser.setInt("x", 47);
       
       xmlParser.setString("Name", "");
       KeyBounds bounds = xmlParser.getKeyBounds("Name");
       
       xmlParser.setString("Last", "Smith", bounds);
       xmlParser.setString("First", "Alex", bounds);
       bounds = xmlParser.getKeyBounds("Name");
       xmlParser.display("Name", bounds);
       
       String name = xmlParser.getString("First", bounds);
       System.out.println("First: " + name);
       
       int x = xmlParser.getInt("x");
       System.out.println("x:" + x);
       xmlParser.display();
    }

}
