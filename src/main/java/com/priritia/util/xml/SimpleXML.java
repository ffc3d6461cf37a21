package com.priritia.util.xml;

import java.util.Vector;

/**
 * This little class provides methods that allow XML to be manipulated like you
 * would an object.  In other words, XML can be an object.<P>
 *
 * You can instantiate it if you like, but it is just a wrapper for
 * static methods that operate on strings.  To use it, you would<BR>
 *   SimpleXML someXMLObject = new SimpleXML("xml-string");  <BR>
 *   And then you could use all the instance methods without the "xml-string" argument.
 * <P>
 * Or you can use the static methods directly, passing the xml-string.
 *
 */
public class SimpleXML {
/**
 * Strings are immutable, so the static methods never change their input. The instance methods keep
 * the result by storing each returned string here.
 */
public String xmlStr = null;

public SimpleXML(String xmlStr) {
  this.xmlStr = xmlStr;
}

/**
 * Method that displays the xml-string.
 */
public void display() {
  display("XML", null);
}

/**
 * Method that displays the sent title, and the xml-string.
 */
public void display(String title) {
  display(title, null);
}

/**
 * Method that displays the sent KeyBounds portion of the xml-string.
 */
public void display(KeyBounds keyBounds) {
  display("XML", keyBounds);
}

/**
 * Method that displays the sent KeyBounds portion of the xml-string, along with the sent title.
 */
public void display(String title, KeyBounds keyBounds) {
  System.out.println(title + ": " + getContents(xmlStr, keyBounds));
}

public void setInt(String key, int newValue) {
  xmlStr = setInt(xmlStr, key, newValue, null);
}

public void setString(String key, String newValue) {
  xmlStr = setString(xmlStr, key, newValue, null);
}

public void delete(String key) {
  xmlStr = delete(xmlStr, key, null);
}

public int getInt(String key) {
  return getInt(xmlStr, key, null);
}

public String getString(String key) {
  return getString(xmlStr, key, null);
}

public KeyBounds getKeyBounds(String key) {
  return getKeyBounds(xmlStr, key, null);
}

public void setInt(String key, int newValue, KeyBounds keyBounds) {
  xmlStr = setInt(xmlStr, key, newValue, keyBounds);
}

public void setString(String key, String newValue, KeyBounds keyBounds) {
  xmlStr = setString(xmlStr, key, newValue, keyBounds);
}

public void delete(String key, KeyBounds keyBounds) {
  xmlStr = delete(xmlStr, key, keyBounds);
}

public int getInt(String key, KeyBounds keyBounds) {
  return getInt(xmlStr, key, keyBounds);
}

public String getString(String key, KeyBounds keyBounds) {
  return getString(xmlStr, key, keyBounds);
}


public KeyBounds getKeyBounds(String key, KeyBounds keyBounds) {
  return getKeyBounds(xmlStr, key, keyBounds);
}

/**
 * Method to set an int value.  This is just a wrapper for setString.
 */
public static String setInt(String xml, String key, int newValue, KeyBounds keyBounds) {
  // Stored as decimal text, so -5 becomes "-5".
  return setString(xml, key, ""+newValue, keyBounds);
}

/**
 * See setInt, this is the same type of method.
 */
public static String setLong(String xml, String key, long newValue, KeyBounds keyBounds) {
  return setString(xml, key, ""+newValue, keyBounds);
}

/**
 * Method that sets the sent key, within the sent xml, to the sent newValue.
 * If a keyBounds object is supplied, then the key will be searched for
 * and will be set only within that key's boundaries; if it is not found there it is
 * inserted just before that key's closing tag.  If the keyBounds object
 * is null and the key is not found, then the new key will be appended to the end of the xml.
 */
public static String setString(String xml, String key, String newValue, KeyBounds keyBounds) {
  // An existing key keeps its tags and only its content is replaced. newValue is inserted as
  // given, with no escaping.
  KeyBounds keyBounds2 = getKeyBounds(xml, key, keyBounds);

  if(keyBounds2 == null) {
    String insertText = "<"+key+">"+newValue+"</"+key+">";
    if(null == keyBounds) {
      return xml+insertText;
    }
    // The new key becomes the last child of the enclosing key. keyBounds must describe the current
    // xml, because any earlier edit shifts every index after it.
    int insertLocation = keyBounds.closeBeginIndex;
    return xml.substring(0, insertLocation) + insertText + xml.substring(insertLocation, xml.length());
  }
  return xml.substring(0, keyBounds2.openEndIndex)+
         newValue+
         xml.substring(keyBounds2.closeBeginIndex, xml.length());
}

/**
 * Method that deletes the sent key, from the xml string, and returns the result.
 */
public static String delete(String xml, String key, KeyBounds keyBounds) {
  // An absent key leaves the xml as it is.
  KeyBounds keyBounds2 = getKeyBounds(xml, key, keyBounds);
  if(keyBounds2 == null)
    return xml;

  return xml.substring(0, keyBounds2.openBeginIndex)+
         xml.substring(keyBounds2.closeEndIndex, xml.length());
}

/**
 * Method that returns the sent key, from the xml string, and returns the int result.
 * Returns -1 if the key is not present.
 */
public static int getInt(String xml, String key, KeyBounds keyBounds) {
  // A stored -1 cannot be told apart from a missing key. Content that is not an integer throws
  // NumberFormatException.
  String intString = getString(xml, key, keyBounds);
  if (intString == null)
    return -1;
  else
    return Integer.parseInt(intString);
}


/**
 * Method that returns the sent key, from the xml string, and returns the String result.
 */
public static String getString(String xml, String key, KeyBounds keyBounds) {
  if(xml == null || key == null)
    return null;
  KeyBounds keyBounds2 = getKeyBounds(xml, key, keyBounds);
  if(keyBounds2 == null)
    return null;
  // Raw content is returned, including any nested tags.
  return xml.substring(keyBounds2.openEndIndex, keyBounds2.closeBeginIndex);
}

/**
 * Method that returns the portion of the xml that is delineated by the sent KeyBounds object.
 * This method is called getContents so it can be used to return the contents of a
 * sent key without knowing the actual key.
 */
public static String getContents(String xml, KeyBounds keyBounds) {
  // A null range means the whole string.
  if (null == keyBounds)
    return xml;
  return xml.substring(keyBounds.openEndIndex, keyBounds.closeBeginIndex);
}

/**
 * Method to return a vector of KeyBounds objects, each of which represent an instance of the
 * sent key within the sent xml.  The sent "in-string" KeyBounds object limits the search in the xml.
 * You could, for example, use a getKeyBounds to isolate an interesting portion of the xml,
 * then call getAllKeyBounds with that KeyBounds object as the in-string.
 */
public static Vector getAllKeyBounds(String xml, String key, KeyBounds keyBounds)
{
  KeyBounds previousKeyBounds = null;
  KeyBounds foundItemBounds = null;

  //If the keyBounds is null, set it to the whole string
  if (keyBounds == null)
    keyBounds = new KeyBounds(0, 0, xml.length(), xml.length());

  Vector result = new Vector(10, 10);
  while (true)
  {
    // Each pass searches from just after the previous match's opening tag. A same-named key nested
    // in a match is therefore returned too. The loop ends on the first null.
    foundItemBounds = getKeyBounds(xml, key, keyBounds, previousKeyBounds);
    if (foundItemBounds == null)
      break;
    result.addElement(foundItemBounds);
    previousKeyBounds = foundItemBounds;
  }
  return result;
}

/**
 * Method that returns a KeyBounds object that holds the
 * location of the sent key in the sent xml string, limited to the in-string sent.
 * But if the predecessorBounds object is given, the search is started after the
 * predecessor's opening key.
 * NOTE:  this method does not work unless the in-string is provided!  getKeyBounds(xml, key, in-string, previous)
 */
public static KeyBounds getKeyBounds(String xml, String key, KeyBounds keyBounds, KeyBounds predecessorBounds)
{
  //If we have a predecessor, setup our search so that it starts after the predecessor's opening key.
  if (predecessorBounds == null)
    return getKeyBounds(xml, key, keyBounds);
  else
  {
    // Starts the search at the predecessor's openEndIndex and keeps keyBounds' end limit.
    // keyBounds must not be null here.
    KeyBounds restrictedKeyBounds = new KeyBounds(predecessorBounds.openBeginIndex,
                                                  predecessorBounds.openEndIndex,
                                                  keyBounds.closeBeginIndex,
                                                  keyBounds.closeEndIndex);
    return getKeyBounds(xml, key, restrictedKeyBounds);
  }
}

/**
 * Method that returns the offsets of the sent key, within the xml-string. This lets you extract
 * the key's data simply like this:
 * xml.substring(bounds.openEndIndex, bounds.closeBeginIndex)
 */
public static KeyBounds getKeyBounds(String xml, String key, KeyBounds keyBounds) {
  // Only the exact "<key>" form is matched, so a tag with attributes or spaces is not found. depth
  // pairs same-named nested keys correctly: in "<a><a>1</a></a>", depth goes 1, 2, 1, 0 and the
  // result is (0, 3, 11, 15), whose data is "<a>1</a>".
  int startLimit, endLimit;
  if(keyBounds == null) {
    startLimit = 0;
    endLimit = xml.length();
  }
  else {
    startLimit = keyBounds.openEndIndex;
    endLimit = keyBounds.closeBeginIndex;
  }
  int keyLength = key.length();
  String openKey = "<"+key+">";
  String closeKey = "</"+key+">";
  int startIndex = xml.indexOf(openKey, startLimit);
  // A match at or after endLimit is treated like no match.
  if(startIndex >= endLimit)
    startIndex = -1;
  if(startIndex == -1) return null;

  int offset = startIndex + 2 + keyLength;  //2 for the <>
  int depth = 1;
  // Returns null if the range runs out before the opening tag is balanced.
  do {
    //we need to find the open or close key -- whichever comes first
    int openKeyTagOffset = xml.indexOf(openKey, offset);

    if(openKeyTagOffset >= endLimit)
      openKeyTagOffset = -1;
    int closeKeyTagOffset = xml.indexOf(closeKey, offset);
    if(closeKeyTagOffset >= endLimit)
      closeKeyTagOffset = -1;

    //if the closeKeyTagOffset is -1 then we don't have a closing tag for the opening tag.
    if(closeKeyTagOffset == -1)
      return null;

    //if we have a close and the open is after the close, then decrement our depth counter.
    //also do the decrement if the open offset was not found.
    if(openKeyTagOffset == -1 || closeKeyTagOffset < openKeyTagOffset) {
      // Adding 3 for "</>" plus the key length puts offset just past the closing tag. The final
      // offset becomes closeEndIndex.
      offset = closeKeyTagOffset + 3 + keyLength;
      depth--;
    }
    else {
      offset = openKeyTagOffset + 2 + keyLength;
      depth++;
    }
  }while(depth != 0);

  return new KeyBounds(startIndex,
                       startIndex + 2 + keyLength,
                       offset - 3 - keyLength,
                       offset);
}

public static void main(String args[]) {
  // After the first three calls the string is "<x>47</x><y>43</y>". The third call replaces x in
  // place rather than appending.
  SimpleXML aa = new SimpleXML("");
  aa.setInt("x", 42);
  aa.setInt("y", 43);
  aa.setInt("x", 47);
  aa.setString("Name", "");
  KeyBounds nameBounds = aa.getKeyBounds("Name");
  aa.setString("Last", "Sample", nameBounds);
  aa.setString("First", "Alex", nameBounds);
  nameBounds = aa.getKeyBounds("Name");
  aa.display("Name", nameBounds);
  String first = aa.getString("First", nameBounds);
  System.out.println("First: "+first);
  int x = aa.getInt("x");
  System.out.println("x:"+x);
  aa.display();
}

}
