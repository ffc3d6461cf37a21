/*
 * Renders the second signup page, which collects optional profile answers. init loads the HTML
 * templates once, and every request builds fresh makers over them. doGet sends visitors without a
 * session Username to the try page. Otherwise it fills the body with the username, then the stored
 * answers in the order of OPTIONAL_INFO_ITEMS, and hands the result to buildHTML to wrap in the
 * page template. The remaining helpers read product usages and a user's checked usages to emit one
 * checkbox row per usage.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.FormChoices;

/**
 * This class generates the html for the second half of the signup form. 
 *
 *
 */

public class SignupPage2 extends Signup {
    /**
     * Static and set in init, so every instance shares the last value assigned.
     */
    private static String TITLE_STRING;
    /**
     * Selects the query in getUserOptionalInfo: OPTIONAL_INFO reads optional info, and any other
     * value reads usage info.
     */
    public static final int OPTIONAL_INFO = 1;
    public static final int USER_USAGE_INFO = 2;

    private HtmlTemplate loginHtmlMakerTemplate;
    private HtmlTemplate bodyHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;

    /**
     * Stored values go to doReplace in this order, and the array's length caps how many are used.
     */
    public static String[] OPTIONAL_INFO_ITEMS = {
	"numcomputer", "occupation", "companytype", "numemplocal", "numemptotal", "agegroup", "gender", "country", "zipcode", "media"
    };
	/**
	 * Compared case-insensitively, so it matches the "country" entry.
	 */
	public static String COUNTRY = "COUNTRY";
    
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	
	TITLE_STRING = "PririTia Signup";
	// Templates are parsed once per servlet init and shared across requests; only the HtmlMaker
	// objects are made per request.
	loginHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +"LoginTable.html");
	bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +"SignupPage2.html");
	templateHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +"Template.html");
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	SessionManager sessionManager = new SessionManager(request);

	HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);				
	HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
	
	// A session without a Username gets no page, only the redirect.
	if(StringFunctions.isEmpty(sessionManager.getSessionString("Username", "")))
	    // No user in the session: send to the try page.
	    response.sendRedirect(ServerConfig.getServerURL() + "get/try.jsp");
	else {
	    response.setContentType("text/html");
	    lorlelin.servlet.util.RequestParams.setNoCaching(response);
	      
        int useritemID = sessionManager.getUserItemID();
        System.out.println("SignupPage2.doGet() useritemID: " + useritemID); 
	    
	    //fill the body html 
	    StringBuffer bodyContents = new StringBuffer(4096);
	  
	    bodyHtmlMaker.reset(bodyContents);
	    
	    // This is to override the default value in form field
	    // set to username in session, if not found, get from param
	    String username = sessionManager.getUsername();
	    // The session username is preferred, and the request parameter is used only when it is
	    // empty. It fills the body's first replacement.
	    if (StringFunctions.isEmpty(username))
	        username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
	    bodyHtmlMaker.doReplace(username);
	    	        	 
	    // Null on any database failure, and doReplaceUserOtionalInfo then fills every slot with
	    // "".
	    Vector optionalInfo = getUserOptionalInfo(useritemID, OPTIONAL_INFO);
	    doReplaceUserOtionalInfo(bodyHtmlMaker, optionalInfo);
		
	    bodyHtmlMaker.close();
  
	    StringBuffer loginContents = new StringBuffer("");
	    // An empty login section is passed, and the trailing 2 is passed to buildHTML as given.
	    buildHTML(templateHtmlMaker, bodyHtmlMaker, sessionManager, loginContents, bodyContents, response, 2);
	}
    } // End doGet
 
    /**
     * Falls back to an empty table when the connection or query throws, so callers can still
     * iterate it.
     */
    public static Hashtable getProductUsages() {
    	Connection con = null;
    	Hashtable usages = new Hashtable();
    	try {
	    con = ConnectionPools.getConnection();
	
	    usages = lorlelin.webTop.server.UserItemQueries.getProductUsages(con);
		
	    ConnectionPools.closeConnection(con);
    	} 
    	catch(Throwable e) {
	    ConnectionPools.closeConnectionAndCatchExceptions(con);
    	}
    	
    	return usages;
    }

	/**
	 * Returns null on any failure; otherwise it returns whatever the chosen query gave.
	 */
	protected Vector getUserOptionalInfo(int useritemID, int userInfo) {
    	Connection con = null;
    	Vector info = null;
    	try {
	    con = ConnectionPools.getConnection();
	
	    if(userInfo == OPTIONAL_INFO)
	   	    info = lorlelin.webTop.server.UserItemQueries.getUserOptionalInfo(con, useritemID);
	    else 
	    	info = lorlelin.webTop.server.UserItemQueries.getUserUsageInfo(con, useritemID);
		
	    ConnectionPools.closeConnection(con);
    	} 
    	catch(Throwable e) {
	    ConnectionPools.closeConnectionAndCatchExceptions(con);
	    return null;
    	}
    	
    	return info;
    }

    public void doReplaceUserOtionalInfo(HtmlMaker bodyHTMLMaker, Vector optionalInfo) {
    	int counter = 0;
    	// Kept across iterations, so a null element repeats the previous value. Elements ["a",
    	// null] fill "a" and "a".
    	String replacementString = "";
    	
    	if(optionalInfo != null && !optionalInfo.isEmpty()) {
    		System.out.println("SignupPage2.doReplaceUserOtionalInfo() Vector not empty");
    		Enumeration elementEnum = optionalInfo.elements();
    		// The enumeration only decides when to stop, and values are taken by index. The loop
    		// ends at the shorter of the vector and the item list, so a 3-element vector fills
    		// only 3 slots.
    		while(elementEnum.hasMoreElements() && counter < OPTIONAL_INFO_ITEMS.length) {
    			if(optionalInfo.elementAt(counter) != null)
    				replacementString = (String)optionalInfo.elementAt(counter);
    			// The country slot becomes a dropdown, with the country choices passed as both
    			// lists, instead of a plain text replacement.
    			if(OPTIONAL_INFO_ITEMS[counter].equalsIgnoreCase(SignupPage2.COUNTRY))
					lorlelin.servlet.util.RequestParams.populateDropdownWithOther(replacementString, FormChoices.getCountryChoices(), FormChoices.getCountryChoices(), bodyHTMLMaker);
				else
					bodyHTMLMaker.doReplace(replacementString);
    			counter++;
    		} 
    	}
    	else {  // fill the tags with space
    		// With no stored data, one "" is written per item, and the country slot gets plain
    		// text rather than a dropdown.
    		for(int i=0; i<OPTIONAL_INFO_ITEMS.length; i++) {
    			bodyHTMLMaker.doReplace(replacementString);
    		}	
    	}
    }
    
    /**
     * Each sorted key makes four replacements: "checked" or "", the field name usage1, usage2 and
     * so on, the key, and its label from the table.
     */
    public HtmlMaker displayUsageCheckboxes(HtmlMaker bodyHtmlMaker, int useritemID) {
    	Vector userUsageInfo = getUserOptionalInfo(useritemID, USER_USAGE_INFO);
    	Hashtable productUsages =  getProductUsages();
    	ArrayList keys = new ArrayList(productUsages.keySet());
    	// Sorting the keys fixes the order of the checkboxes and so their usageN numbers.
    	Collections.sort(keys);
    	
    	int counter = 1;
    	Iterator it = keys.iterator();
    	String key = null;
    	// The loop runs while doContinueLoop returns true, and it is given whether keys remain.
    	while(bodyHtmlMaker.doContinueLoop(it.hasNext())) {
    		key = (String)it.next();
    		System.out.println("key: " + key);
    		String checked = "";
    		if(userUsageInfo.contains(key))
    			checked = "checked";
			bodyHtmlMaker.doReplace(checked);
    		bodyHtmlMaker.doReplace("usage" + counter);
    		bodyHtmlMaker.doReplace(key);
			bodyHtmlMaker.doReplace((String)productUsages.get(key));
			counter ++;
    	}
	
    	return bodyHtmlMaker;    
    }
} // End SignupPage2
