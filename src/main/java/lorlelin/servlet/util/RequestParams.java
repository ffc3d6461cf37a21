/*
 * Static helpers that read HTTP request parameters, request attributes and headers, each falling
 * back to a caller-supplied default when a value is missing, is the literal text "null", or cannot
 * be parsed or cast. The getValue methods try the parameter first and then the attribute of the
 * same name. The signup checks turn bit flags from SignupValidator into request attributes named
 * "message" plus the flag's decimal value, set to "1". addMessageParameter builds URL parameters
 * with the same names. The dropdown methods drive an HtmlMaker with three replacements per option
 * row.
 */
package lorlelin.servlet.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.util.StringFunctions;

public class RequestParams {
	/**
	 * Attribute text for a true flag; getAttributeBoolean recognizes only this exact value as
	 * true.
	 */
	public static final String TRUE = "1";
	public static final String FALSE = "0";

	         public static String getValueString(String parameterName, String defaultValue, 
	                                          HttpServletRequest request) {
		// Passing null as the default lets a missing or "null" parameter be told apart from a
		// present one before falling back to the attribute.
		String result = getParameterString(parameterName, null, request);
		if ( result == null ) {
			result = getAttributeString(parameterName, defaultValue, request);	
		}
		return result;
	}

    public static long getSessionMaxIdleTime(){
    	// 168 hours, one week, in milliseconds: 168 * 3,600,000 = 604,800,000, computed as a long
    	// because of the L suffix.
    	return 168 * 3600000L;
    }
    
    public static int getValueInt(String parameterName, int defaultValue, HttpServletRequest request) {
    	// Integer.MIN_VALUE serves as the absent marker, so a parameter whose text is exactly
    	// -2147483648 is treated as absent and the attribute is consulted instead.
    	int result = getParameterInt(parameterName, Integer.MIN_VALUE, request);
    	if (  result == Integer.MIN_VALUE) {
    		result = getAttributeInt(parameterName, defaultValue, request);
		}
    	return result;
    }
    
    public static String getParameterString(String parameterName, String defaultValue, HttpServletRequest request) {
    	String characterCoding = "UTF-8";
	String result;
    	try {
    		result =  request.getParameter(parameterName);
    		// When the parameter is absent, getParameter returns null, so this call throws and the
    		// catch below yields the default; the text "null" in any letter case also maps to the
    		// default.
    		if ( result.equalsIgnoreCase("null") ) {
    			return defaultValue;
    		} else {
			//Some clients reject non ISO-Latin-1 character in URL (double byte)
			//we will encode them and decode them in the server for the same value
			//character coding
			byte [] byteData;
			if (StringFunctions.isInvalidGetBytes(result)) {
				byteData = StringFunctions.toByteArray(result);
			} else {
				byteData = result.getBytes();
            		}
			// Whichever byte array was chosen is decoded as UTF-8; an exception here is also
			// caught and gives the default.
			result = new String(byteData, characterCoding);
   	 	}
    	} catch ( Exception e ) {
    		result = defaultValue;
        } 
        return result;
    }

    public static boolean getParameterBoolean(String parameterName, boolean defaultValue, HttpServletRequest request) {
        try {
            String resultStr =  request.getParameter(parameterName);
    		// Accepts true/1 and false/0 in any letter case; any other text, the text "null", or a
    		// missing parameter (whose null makes this call throw) returns the default.
    		if ( resultStr.equalsIgnoreCase("null") ) {
    			return defaultValue;
    		} else if ( resultStr.equalsIgnoreCase("true") ) {
    			return true;
    		}else if ( resultStr.equalsIgnoreCase("1") ) {
    			return true;
    		} else if ( resultStr.equalsIgnoreCase("false") ) {
    			return false;
    		} else if ( resultStr.equalsIgnoreCase("0") ) {
    			return false;
    		} else {
    			return defaultValue;
    		}
    	} catch ( Exception e ) {
    		return defaultValue;
    	} 
    }
    
    public static int getParameterInt(String parameterName, int defaultValue, HttpServletRequest request) {
    	int result;
    	try {
    		String resultStr =  request.getParameter(parameterName);
    		if ( resultStr.equalsIgnoreCase("null") ) {
    			return defaultValue;
    		} else {
    			// Non-numeric text, surrounding spaces or values outside int range make parseInt
    			// throw, which the catch turns into the default; e.g. "12" gives 12 and "12.5"
    			// gives the default.
    			result = Integer.parseInt(resultStr);
		}
    	} catch ( Exception e ) {
    		result = defaultValue;
    	} 
    	return result;
    }

    public static long getParameterLong(String parameterName, long defaultValue, HttpServletRequest request) {
	long result;
	try {
	    String resultStr =  request.getParameter(parameterName);
	    if ( resultStr.equalsIgnoreCase("null") ) {
		return defaultValue;
	    } else {
		// Same rules as getParameterInt but parsed as a long, so "3000000000" is accepted here
		// while getParameterInt would return its default.
		result = Long.parseLong(resultStr);
	    }
	} catch ( Exception e ) {
	    result = defaultValue;
	} 
	return result;
    }
    
    public static String getAttributeString(String parameterName, String defaultValue, HttpServletRequest request) {
    	String result;
    	try {
    		// An attribute holding something other than a String throws ClassCastException on this
    		// cast and the default is returned; a missing attribute is null and also gives the
    		// default.
    		result =  (String) request.getAttribute(parameterName);
			if ( result == null) {
				result = defaultValue;
			}
    	} catch ( Exception e ) {
    		result = defaultValue;
    	} 
        return result;
    }


    public static boolean getAttributeBoolean(String parameterName, boolean defaultValue, HttpServletRequest request) {
		String result = getAttributeString(parameterName, "", request);
		// Only the exact text "1" returns true; any other value returns the default, so with a
		// default of true an attribute of "0" still gives true.
		if ( result.equals(TRUE) ) {
			return true;
		} 
    		return defaultValue;
    }
    
    public static void setAttributeString(String parameterName, String newValue, HttpServletRequest request) {
    	request.removeAttribute(parameterName);
    	request.setAttribute(parameterName, newValue);
    }
    
    public static int getAttributeInt(String parameterName, int defaultValue, HttpServletRequest request) {
		Integer resultInteger;
		int result;
    	try {
    		// Only an Integer is read; a String such as "5" stored under this name fails the cast
    		// and the default is returned.
    		resultInteger = (Integer) request.getAttribute(parameterName);
			if ( resultInteger == null) {
				return defaultValue;
			} 
			result = resultInteger.intValue();
    	} catch ( Exception e ) {
    		result = defaultValue;
    	} 
    	return result;
    }

	public static String getHeaderString( String headerName, String defaultValue, HttpServletRequest request) {
	  String header = defaultValue;
	  // The header is fetched once to test for null and again to read it; with no such header the
	  // default is returned unchanged.
	  if (request.getHeader(headerName)!=null)
		header = request.getHeader(headerName);
	  return header;
	}
    
    public static void setAttributeInt(String parameterName, int newValue, HttpServletRequest request) {
    	request.removeAttribute(parameterName);
    	request.setAttribute(parameterName, new Integer(newValue));
    }
    
	public static void setNoCaching(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Expires", "0");
	}
    
	public static int getErrorCode(HttpServletRequest request){
		// Returns 100 when no Integer "error" attribute has been set, for example by setErrorCode.
		return getAttributeInt("error", 100, request);	
	}
    
	public static void setErrorCode(int errorCode, HttpServletRequest request){
		setAttributeInt("error", errorCode, request);	
	}
    
	public static String getMessage(HttpServletRequest request){
		return getAttributeString("message", "", request);	
	}
    
	public static void setMessage(String messageStr, HttpServletRequest request){
		setAttributeString("message", messageStr, request);	
	}
	
	public static String addMessageParameter(int messageID, String parameterStr){
	    // The key carries the message number; e.g. messageID 4 appended to "?x=1" gives
	    // "?x=1&message4=1", matching the attribute names set by the has...Error methods.
	    return addParameter("message" + messageID, "1", parameterStr);
    }
    
	public static String addParameter(String key, String value, String parameterStr){
	    value = getUrlAcceptableString(value);
		// A null or empty parameterStr starts a new query string with "?"; otherwise the pair is
		// appended with "&". E.g. ("a","x y",null) gives "?a=x%20y", then ("b","1","?a=x%20y")
		// gives "?a=x%20y&b=1". value must be non-null, since the space scan calls indexOf on it.
		if (( parameterStr != null) && ( parameterStr.length() != 0)){
	        return parameterStr + "&" + key + "=" + value;
	    }else{
	        return "?" + key + "=" + value;
	    }    
	}
	
	private static String getUrlAcceptableString(String inStr){
	    int index;
	    // Only spaces are rewritten; each pass replaces the first remaining space with %20 until
	    // none is left, so "a b c" becomes "a%20b%20c" after two passes.
	    while( inStr.indexOf(' ') != -1){
	        index = inStr.indexOf(' ');
	        inStr = inStr.substring(0,index) + "%20" + inStr.substring(index + 1, inStr.length());
	    }
	    return inStr;
	}
    public static boolean hasUsernameError(String username, HttpServletRequest request){
        boolean retVal = false;
        int errors = lorlelin.webTop.client.c.SignupValidator.hasUsernameError(username);
        // Bits 1, 4 and 8 come from the validator, while message2 comes from a separate
        // username-taken lookup rather than a bit; every condition is checked, so several messages
        // can be set at once.
        if ((errors & 1) != 0){
            setAttributeString( "message1", "1", request);
            retVal = true;
        }
        if (lorlelin.webTop.server.UserItemQueries.isUsernameTaken(username)){
            setAttributeString( "message2", "1", request);
            retVal = true;
        }
        if ((errors & 4) != 0){   
            setAttributeString( "message4", "1", request);
            retVal = true;
        }
        if ((errors & 8) != 0){
            setAttributeString( "message8", "1", request);
            retVal = true;
        }
        return retVal;
    }
    
    public static  boolean hasPasswordError(String password, String confirm, HttpServletRequest request){
        boolean retVal = false;
        int errors = lorlelin.webTop.client.c.SignupValidator.hasPasswordError(password, confirm);
        // Each flag maps to the attribute named after its decimal value, e.g. 0x20 to message32;
        // all checks run, so their order does not change the result.
        if (( errors &  0x20) != 0){
            setAttributeString( "message32", "1", request);
            retVal = true;
        }
        
        if (( errors &  0x40) != 0){
            setAttributeString( "message64", "1", request);
            retVal = true;
        }
        
        if (( errors &  0x10) != 0){
            setAttributeString( "message16", "1", request);
            retVal = true;
        }

        if (( errors &  0x80) != 0){
            setAttributeString( "message128", "1", request);
            retVal = true;
        }
        return retVal;
    }
    
    public static  boolean hasNameError(String first, String last, HttpServletRequest request){
        boolean retVal = false;
        int errors = lorlelin.webTop.client.c.SignupValidator.hasNameError(first, last);
        
        // Flags 0x100 through 0x2000 map to message256 through message8192, one attribute per set
        // bit.
        if (( errors &  0x100) != 0){
            setAttributeString( "message256", "1", request);
            retVal = true;
        }
        if (( errors &  0x200) != 0){
            setAttributeString( "message512", "1", request);
            retVal = true;
        }
        if (( errors &  0x400) != 0){
            setAttributeString( "message1024", "1", request);
            retVal = true;
        }
        if (( errors &  0x800) != 0){
            setAttributeString( "message2048", "1", request);
            retVal = true;
        }
        if (( errors &  0x1000) != 0){
            setAttributeString( "message4096", "1", request);
            retVal = true;
        }
        if (( errors &  0x2000) != 0){
            setAttributeString( "message8192", "1", request);
            retVal = true;
        }
        return retVal;
    }
    
	public static  boolean hasEmailError(String email, String confirm, int userItemID, HttpServletRequest request, boolean isTestAccount){
		System.out.println("****SignupForm.hasEmailError userItemID: "+userItemID);
	
        boolean retVal = false;
	
	int errors = lorlelin.webTop.client.c.SignupValidator.hasEmailError(email, confirm, userItemID, isTestAccount);
        // Validator flags 0x4000, 0x8000, 0x20000, 0x40000 and 0x80000 map to message16384,
        // message32768, message131072, message262144 and message524288.
        if (( errors &  0x4000) != 0){
            setAttributeString( "message16384", "1", request);
            retVal = true;
			
        }
        if (( errors &  0x8000) != 0){
            setAttributeString( "message32768", "1", request);
            retVal = true;
		}
	if (( errors &  0x20000) != 0){
	    setAttributeString( "message131072", "1", request);
	    retVal = true;
	}
	// The verified-email lookup takes the place of flag 0x10000: a hit sets message65536 and
	// counts as an error.
	if(lorlelin.webTop.server.UserItemQueries.doesVerifiedEmailExist(email, userItemID, isTestAccount)){
		System.out.println("email exists in verified emails userItemID: "+userItemID+" email: "+email);
		setAttributeString( "message65536", "1", request);
            retVal = true;				
        }
	if (( errors &  0x40000) != 0){
		System.out.println("email has invalid chars: ");
		setAttributeString( "message262144", "1", request);
            retVal = true;				
        }
	if (( errors &  0x80000) != 0){
		System.out.println("email has confirm error: ");
		setAttributeString( "message524288", "1", request);
		retVal = true;				
        }

	// Runs only when nothing above set an error. An unverified address whose userItemID has the
	// username "INVITEE" sets message2097152 but leaves retVal false, so it informs without
	// blocking.
	if(!retVal && lorlelin.webTop.server.UserItemQueries.doesUnverifiedEmailExist(email, userItemID)) {
	    if("INVITEE".equals(lorlelin.webTop.server.UserItemQueries.getUsername(userItemID))) {
		System.out.println("email belongs an invitee email userItemID: "+userItemID+" email: "+email);
		setAttributeString( "message2097152", "1", request);
	    }
	}
	
        return retVal;
    }


	public static  int hasEmailError(String email, String confirm, int userItemID, boolean isTestAccount){
		System.out.println("****SignupForm.hasEmailError userItemID: "+userItemID);
	
	int errors = lorlelin.webTop.client.c.SignupValidator.hasEmailError(email, confirm, userItemID, isTestAccount);
	
	if(lorlelin.webTop.server.UserItemQueries.doesVerifiedEmailExist(email, userItemID, isTestAccount)){
	    System.out.println("email exists in verified emails userItemID: "+userItemID+" email: "+email);
	    // Adds 65536, the value the request variant reports as message65536, so callers can test
	    // the same bit layout without a request.
	    errors += 65536;	       
	}
		
        return errors;
    }	
	
    /** Populate a drop down menu in HTML.
         * @return true if the given value was found in the value list */
    public static boolean populateDropdownWithOther(String value, String[] valueList, String[] displayValueList, HtmlMaker html){
	
	boolean found = false;
        String storeVal = "" ;
	String displayVal = "";

	// doContinueLoop receives the loop test itself, so the template repeats its row while options
	// remain and is told to stop once i reaches valueList.length; displayValueList must be at
	// least as long as valueList.
	for (int i = 0; html.doContinueLoop(i < valueList.length); i++) {
	  storeVal = valueList[i];
	  displayVal = displayValueList[i];
	    //populate values
            html.doReplace(storeVal);
	    // Each row gets three replacements in order: the stored value, "selected" or "", and the
	    // display text. For value "Blue" and the list Red, Other, Blue, the Other row is marked
	    // because it precedes the match, the Blue row is marked too, and true is returned. With no
	    // match, only Other is marked and false is returned.
	    if(!found && !StringFunctions.isEmpty(value) && storeVal.equals(value)) {
		html.doReplace("selected");
		found = true;
	    }
	    
	    //select the "Other" option if the given value has not been found before it
	    else if(!found && !StringFunctions.isEmpty(value) && storeVal.equals("Other")) {
		html.doReplace("selected");
	    }
	    else {
		html.doReplace("");
	    }
		
            //display values
	    html.doReplace(displayVal);
	}
	return found;
    }
    
    public static void populatDropdownValue(String value, String[] valueList, String []disPlayValueList, HtmlMaker html) {
		String storeVal = "" ;
		String displayVal = "";
		for (int i = 0; html.doContinueLoop(i < valueList.length); i++) {
			storeVal = valueList[i];
			displayVal = disPlayValueList[i];
			//populate values
			html.doReplace(storeVal);
			//Only selected the preselect value.
			if (valueList[i].equals(value)) {
				html.doReplace("selected");
			} else {
				html.doReplace("");
			}
			//display values
			html.doReplace(displayVal);
		}
	}
}
