/*
 * Checks user-entered text against format rules: allowed or restricted characters for usernames,
 * computer names, names and passwords, patterns for email, digits-only card numbers, integer
 * parsing and password length bounds. checkInvalidEntry picks a check by comparing a format string
 * with the constants here. The "contains" and "invalid" checks return true for bad input, while
 * the isValid... methods return true for good input. The restricted-character arrays and length
 * limits are public constants, with getters and helpers that render an array as HTML or as a
 * quoted list for messages.
 */
package lorlelin.util;

public class DataFormatCheck {
  public static final String CHECK_COMPUTERNAME      = "CHECK_COMPUTERNAME_FORMAT";  
  public static final String CHECK_USERNAME          = "CHECK_USERNAME_FORMAT";
  public static final String CHECK_PASSWORD          = "CHECK_PASSWORD";
  public static final String NUMBER                  = "NUMBER";
  public static final String NAMES                   = "NAMES";
  public static final String EMAIL                   = "EMAIL";
  public static final String CREDITCARD              = "CREDITCARD";
  public static final String USERNAME_ALLOWED_CHARACTERS_STRING  = "A-Z,0-9,-,_,@,.";

  public static final char[] EMAIL_RESTRICTED_CHARS            = { ' ', '\'', '"', ':', ';', ',', '<', '>' , '*'};  
  public static final char[] PASSWORD_RESTRICTED_CHARS         = { ' ', '~', '%', '&', '#', '$', '(',')', '<', '>', '"', '@', '^', '*'};
  public static final char[] NAME_RESTRICTED_CHARS             = { ' '};  
  public static final char[] COMPUTERNAME_RESTRICTED_CHARS     = { '<', '>', '\'', '"', '&', '%', '$', '#', '@', '*'};    
  
  public static final int minimumPasswordLength      = 8;
  public static final int maximumPasswordLength      = 20;
  public static final int maximumUsernameLength      = 250;  
  public static final int maximumNameLength          = 32;
  public static final int maximumEmailLength         = 250;
  public static final int maximumComputerNameLength  = 32;  
  public static final int maximumZipCodeLength       = 14;
  
  /**
   * matches needs the whole string to fit, so the first character must be a letter and an empty
   * string fails.
   */
  public static boolean isValidWDNASUsername(String username) {
    String validRegExp = "[a-zA-Z]([a-zA-Z0-9-_])*";
    return username.matches(validRegExp);
  }
  
  public static boolean isValidWDNASDeviceName(String devicename) {
    String validRegExp = "[a-zA-Z]([a-zA-Z0-9])*";
    return devicename.matches(validRegExp);
  }
  
  /**
   * The + needs at least one character, so an empty password fails.
   */
  public static boolean isValidWDNASPassword(String password) {
    String validRegExp = "([a-zA-Z0-9-_])+";
    return password.matches(validRegExp);
  }
  
  /**
   * For example {' ', 'a'} gives "<B><I>space</I></B>,<B>a</B>": a space is spelled out, other
   * characters go through htmlEncode, and only the last entry has no comma after it.
   */
  public static String getCharacterArrayAsHTMLEncodedString(char[] array) {
    String       returnString = "";
    
    for (int i = 0; i < array.length; i++) {
      if (array[i] == ' ') 
        returnString += "<B><I>space</I></B>";
      else
        returnString += "<B>" + StringFunctions.htmlEncode(array[i] + "") + "</B>";
      
      if (i < array.length - 1)
        returnString += ",";
    }
    
    return returnString;
  }
 
  public static int getMaximumZipCodeLength() {
    return  maximumZipCodeLength;
  }  
  public static int getMinimumPasswordLength() {
    return  minimumPasswordLength;
  }  
   
  public static int getMaximumPasswordLength() {
    return  maximumPasswordLength;
  }    
  
  public static int getMaximumEmailLength() {
    return  maximumEmailLength;
  }   
  
  public static int getMaximumUserNameLength() {
    return  maximumUsernameLength;
  }
  
  public static int getMaximumFirstNameLength() {
    return  maximumNameLength;
  }
  
  public static int getMaximumLastNameLength() {
    return  maximumNameLength;
  }
  
  public static int getMaximumComputerNameLength() {
    return  maximumComputerNameLength;
  }    
  
 
  /**
   * Returns true for invalid input. A null format throws NullPointerException, and a format
   * matching none of the constants also returns true, so unknown formats count as invalid.
   * Usernames are uppercased before the character check.
   */
  public static boolean checkInvalidEntry(String format, String entry)
  {
    if (format.equals(CHECK_USERNAME)) 
      return usernameContainsInvalidChars (entry.toUpperCase());        
    else if (format.equals(CHECK_COMPUTERNAME))
      return computerNameContainsRestrictedChars (entry);     
    else if (format.equals(CHECK_PASSWORD))
      return passwordContainsRestrictedChars (entry);     
    else if (format.equals(NUMBER))
      return isNumberFormatInvalid (entry); 
    else if (format.equals(NAMES))
      return nameContainsInvalidChars (entry); 
    else if (format.equals(EMAIL))
      return isEmailInvalid (entry); 
    else if (format.equals(CREDITCARD))
        return isCreditCardNumberInvalid (entry); 

    return true;
  }
    
  
  public static boolean computerNameContainsRestrictedChars(String entry) {    
    for (int i = 0 ; i < entry.length(); i++) {
      char  c = entry.charAt(i);   
      if (!isCharValidForComputerName(c)) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Allows only ASCII letters, digits, '@', '.', '-' and '_'; an empty string has no bad character
   * and returns false.
   */
  public static boolean usernameContainsInvalidChars(String entry) {    
    for (int i = 0 ; i < entry.length(); i++) {
      char  c = entry.charAt(i);   
      if (!isCharValidForUsername(c)) {
        return true;
      }
    }

    return false;
  }  
  
  public static boolean nameContainsInvalidChars(String entry) {    
    for (int i = 0 ; i < entry.length(); i++) {
      char  c = entry.charAt(i);   
      if (!isCharValidForName(c)) {
        return true;
      }
    }

    return false;
  }
  
  
  
  /**
   * Checks every entry in the array even after a match, but the result is the same as stopping
   * early.
   */
  private static boolean isCharValidForComputerName (char c) {
    boolean   returnValue = true;
    
    for (int i = 0; i < COMPUTERNAME_RESTRICTED_CHARS.length; i++) 
      if (c  == COMPUTERNAME_RESTRICTED_CHARS[i]) returnValue = false;

    return returnValue;
  }  
  
  private static boolean isCharValidForUsername (char c) {
    if (c >= 'A' && c <= 'Z') return true;
    if (c >= 'a' && c <= 'z') return true; 
    if (c >= '0' && c <= '9') return true; 
    if (c == '@') return true;     
    if (c == '.') return true;     
    if (c == '-') return true;     
    if (c == '_') return true;    
    return false;
  }

  private static boolean isCharValidForName (char c) {
    boolean   returnValue = true;
    
    for (int i = 0; i < NAME_RESTRICTED_CHARS.length; i++) 
      if (c  == NAME_RESTRICTED_CHARS[i]) returnValue = false;

    return returnValue;
  }
    
  public static boolean isEmailInvalid(String entry) {
    //invalid if it does not look like name@domain.tld
    if (!entry.matches ("[^@]+@[^@.]+(\\.[^@]+)+")) {
      return true;
    }
    
    return false;
  }
  

  /**
   * Returns true at the first character found in EMAIL_RESTRICTED_CHARS, so an empty string
   * returns false.
   */
  public static boolean emailContainsRestrictedChars(String entry) {           
    
    for (int i = 0 ; i < entry.length(); i++)
      for (int j = 0; j < EMAIL_RESTRICTED_CHARS.length; j++) {
        if (entry.charAt(i) == EMAIL_RESTRICTED_CHARS[j]) {
          return true;   
        }
      }
    
    return false;
  }  
  
  /**
   * Despite the variable name, true means a restricted character was found. The break leaves only
   * the inner loop, so the outer loop keeps scanning, but the result stays true.
   */
  public static boolean passwordContainsRestrictedChars(String entry) {           
    boolean isOkay = false;
    
    for (int i = 0 ; i < entry.length(); i++)
      for (int j = 0; j < PASSWORD_RESTRICTED_CHARS.length; j++) {
        if (entry.charAt(i) == PASSWORD_RESTRICTED_CHARS[j]) {
          isOkay = true;
          break;
        }
      }
    
    return isOkay;
  }  
  
  public static boolean isPasswordLengthAcceptable(String entry) {   
    boolean isOkay = true;
    // Both bounds are inclusive: lengths 8 and 20 pass, while 7 and 21 fail.
    if (entry.length() < minimumPasswordLength || entry.length() > maximumPasswordLength) isOkay = false;
    return isOkay;
  }

  //put "'" around the restricted chars and "and" or comma and then put it into a string buffer
  public static StringBuffer getQuotedRestrictedChars(char[] restrictedChars) {
    StringBuffer strBuf = new StringBuffer();    
    // A null argument falls back to the password list.
    char[] chars = (restrictedChars != null) ? restrictedChars : PASSWORD_RESTRICTED_CHARS;
    
    //put "'" around the restricted chars and "and" or comma and then put it into a string buffer
    for (int i = 0; i < chars.length; i++) {              
      strBuf.append("'");
      strBuf.append(chars[i]);
      strBuf.append("'");
      // Every entry but the last two gets ", ", and the next-to-last gets " and ". For example
      // {'a','b','c'} gives "'a', 'b' and 'c'", one character gives "'a'", and an empty array
      // gives an empty buffer.
      if (i < chars.length - 2) {      
        strBuf.append(", ");
      }
      else if (i < chars.length - 1) {
        strBuf.append(" and ");
      }
    }
    
    return strBuf;
  }
  
  public static boolean isNumberFormatInvalid(String entry) {
    try {
      // Accepts an optional sign and digits within int range; "12.5", "", null and "99999999999"
      // all throw NumberFormatException and so count as invalid.
      Integer.parseInt(entry);
      return false;
    }catch (NumberFormatException nfe) {
      System.out.println("***Invalid number format***entry: " + entry);
      return true;
    }     
  }  
  
  //check "x.y@z.c" format     
  public static boolean isEmailSyntaxValid(String email) {        
    //if email is null, it is not valid
    if (email == null) return false;
    //if email does not contain '@' then it is not valid
    if (email.indexOf('@') == -1) return false;    
    int startIndex = email.indexOf('@');        
    if (email.indexOf('.', startIndex) == -1) return false;
    return true;
  }  
  
  public static boolean isCreditCardNumberInvalid(String entry) {
    System.out.println("***isCreditCardNumberInvalid***");   
    // A null or empty entry skips the loop and counts as valid (returns false).
    for (int i = 0; entry != null && i < entry.length(); i++) {
      char   c = entry.charAt(i);
      if (c < '0' || c > '9') {
        System.out.println("***invalid char: " + entry.charAt(i));   
        return true;     
      }
    }
    
    return false; 
  }   
  
/**
 * The sample password has no restricted characters, so passwordContainsRestrictedChars returns
 * false and this prints "fail".
 */
public static void main( String[] args ) {
  String name = "thisisaaaa";
  if (!DataFormatCheck.passwordContainsRestrictedChars (name)) 
    System.out.println("fail");
  else
    System.out.println("succeed");  
}
}//end DataFormatCheck
