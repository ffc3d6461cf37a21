/*
 * Provisions and signs in self-service portal users on a Salesforce org through its enterprise
 * SOAP API, keeping the local database's stored username, contact id and self-service id in step
 * with the remote records. getSFUserName is the main entry: it checks stored account info against
 * remote queries, then reuses or creates a Contact and a SelfServiceUser through createUser. Every
 * remote call goes through login with the admin credentials, which opens a fresh session each
 * time. All portal users share one password from getComplexPassword, which setPassword applies
 * after creation or synchronisation and loginCssUser sends to fetch the portal's redirect URL.
 */
package lorlelin.webTop.server.support;

import com.sforce.soap.enterprise.GetUserInfoResult;
import com.sforce.soap.enterprise.ID;
import com.sforce.soap.enterprise.LoginResult;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.ResetPasswordResult;
import com.sforce.soap.enterprise.SaveResult;
import com.sforce.soap.enterprise.SforceServiceLocator;
import com.sforce.soap.enterprise.SoapBindingStub;
import com.sforce.soap.enterprise._SessionHeader;
import com.sforce.soap.enterprise.fault.UnexpectedErrorFault;
import com.sforce.soap.enterprise.sobject.Contact;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.soap.enterprise.sobject.SelfServiceUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;

public class SingleSignOn {
	/**
	 * Admin credentials cached by getAdminUsername and getAdminPassword; null means not yet loaded
	 * from the database.
	 */
	private static String ADMIN_USERNAME = null;
	private static String ADMIN_PASSWORD=null;
	public boolean loginSuccessful = true;
	public static String ORGANIZATION_ID ="YOUR_ORGANIZATION_ID";
	private static String COMPLEX_PASSWORD =null;
	public static String ACCOUNT_ID = "YOUR_DEFAULT_ACCOUNT_ID";
	public static String PHILIPS_ACCOUNT_ID = "YOUR_PARTNER_ACCOUNT_ID";
	public static String PHILIPS2_ACCOUNT_ID ="YOUR_PARTNER2_ACCOUNT_ID";
	public static String DOWNLOAD_D_COM_ACCOUNT_ID = "YOUR_DEFAULT_ACCOUNT_ID";
	public static String CSS_LOGIN_URL ="CSS_LOGIN_URL";
	public final static String SUPPORT_FORCE_ADMIN_PASSWORD = "SUPPORT_FORCE_ADMIN_PASSWORD";
	public final static String SUPPORT_FORCE_ADMIN_USERNAME = "SUPPORT_FORCE_ADMIN_USERNAME";
	public final static String SINGLE_SIGN_ON_PASSWORD ="SINGLE_SIGN_ON_PASSWORD";
	public final static String SUPPORT_FORCE_SERVER_NAME ="SUPPORT_FORCE_SERVER_NAME";
	
	/**
	 * Maps the alliance ID of a user record to the account a newly created Contact is filed under.
	 */
	public static Hashtable accountIdLookUp = new Hashtable();
	
	static {
		// The values are read at class initialisation, so reassigning the public account ID fields
		// afterwards does not change what the map returns.
		accountIdLookUp.put("A1",ACCOUNT_ID);
		accountIdLookUp.put("AP",PHILIPS_ACCOUNT_ID);
		accountIdLookUp.put("AP2",PHILIPS2_ACCOUNT_ID);
		accountIdLookUp.put("AD",DOWNLOAD_D_COM_ACCOUNT_ID);
	}
	
	
    public static SoapBindingStub login(String un, String pw) {
        SoapBindingStub sfdc = null;
        System.out.println("***login()***"+"un: "+un);
        try {
        	 // The first stub talks to the default login endpoint, because the org's own server
        	 // URL is only known after a successful login.
        	 sfdc = (SoapBindingStub)new SforceServiceLocator().getSoap();
        }
        catch(ServiceException se) {
        	se.printStackTrace();
        }
        LoginResult loginResult=null;
        try {
         	loginResult= sfdc.login(un, pw);
        }
        catch(UnexpectedErrorFault uef) {
        	uef.printStackTrace();
        }
        catch(RemoteException re) {
        	re.printStackTrace();
        }
        catch (Throwable e) {
        	e.printStackTrace();
		}
        
        // When login failed, loginResult stays null and the default stub is returned without a
        // session header.
        if (loginResult != null) {
        	System.out.println("***loginResult is not null***"+"un: "+un);
	        try {
	        	// Rebinding to getServerUrl sends every later call to the server the login result
	        	// names.
	        	sfdc = (SoapBindingStub)new SforceServiceLocator().getSoap(new URL(loginResult.getServerUrl()));
	        }
            catch (MalformedURLException mue) {
            	mue.printStackTrace();
            } 
            catch (ServiceException se) {
               se.printStackTrace();
            }
            catch (Throwable e) {
            	e.printStackTrace();
    		}
            // The new stub carries no session of its own, so the session id from the login result
            // is attached as the SessionHeader under the service namespace.
            _SessionHeader sh = new _SessionHeader();
            sh.setSessionId(loginResult.getSessionId());
            sfdc.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(), "SessionHeader", sh);
            
            GetUserInfoResult userInfo=null;
            try {
            	userInfo = sfdc.getUserInfo();
            }
            catch(RemoteException re) {
            	re.printStackTrace();
            }
            catch (Throwable e) {
            	e.printStackTrace();
    	    }            
        }
        return sfdc;
    }
    
    /**
     * Cached after the first non-null lookup; a null result is looked up again on the next call.
     */
    public static String getComplexPassword() {
    	if(COMPLEX_PASSWORD == null) {
    		COMPLEX_PASSWORD=UserItemQueries.getSFComplexPassword();
    	}
    	return COMPLEX_PASSWORD;
    }
    
    /**
     * A RemoteException is printed and not rethrown, so callers such as createUser carry on even
     * when the password was not set.
     */
    public static void setPassword(ID id,String newPassword) {
    	 SoapBindingStub sfdc = login(ADMIN_USERNAME, ADMIN_PASSWORD);
    	 ResetPasswordResult rpr = null;
    	 String password = null;
         try {
        	 // the shared complex password is always used, not newPassword
        	 sfdc.setPassword(id, getComplexPassword());
         }
         catch(RemoteException re) {
        	 re.printStackTrace();
         }
    }
    
    /**
     * Opens a new admin session per created object and returns its id, or throws through getId
     * when the save failed.
     */
    private static ID create(SObject sObject) throws Exception {
        SoapBindingStub sfdc = login(getAdminUsername(), getAdminPassword());
        ID id=null;
        id = getId( sfdc.create(new SObject[] { sObject }) );
        System.out.println("***id: "+id);
        return id;
    }
    
    /**
     * Only the first SaveResult is read, which fits callers that always send one-element arrays; a
     * failed save becomes a plain Exception carrying the first error message.
     */
    private static ID getId(SaveResult[] sr) throws Exception {
        System.out.println("***getId()***");
        if(sr[0].isSuccess()) {
        	System.out.println("***sr[0].getId(): "+sr[0].getId());
        	return sr[0].getId();
        }
        else {
            throw new Exception(sr[0].getErrors(0).getMessage());
        }
    }
    
    // escapes a value for use inside a quoted SOQL string literal
    private static String escapeSoql(String value) {
        if(value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
        
    public static String createUser( int useritemId,String firstName,String lastName,String cssUsername, 
        String cssEmail, ID contactId,String languageLocaleKey, String localeSidKey, 
        String timeZoneSidKey, boolean isActive,String allianceID) {
    	
        // A null contactId means a new Contact is created; a given one is reused as is.
        if(contactId == null) {
        	Contact contact = new Contact();
        	contact.setFirstName(firstName);
        	contact.setLastName(lastName);
        	contact.setEmail( cssEmail);
        	
        	// Alliance codes missing from accountIdLookUp fall back to ACCOUNT_ID.
        	String accountId = accountIdLookUp.get(allianceID)!= null ? (String)accountIdLookUp.get(allianceID):ACCOUNT_ID;
        	contact.setAccountId(new ID(accountId));
        	try {
        		contactId = create(contact);        
        		System.out.println("***contactId: "+contactId);
        	}
        	catch (Exception e) {
        		System.out.println("**Error creating contact!!!");
        		e.printStackTrace();
        	}
        }

        System.out.println("***languageLocaleKey: "+languageLocaleKey);
        System.out.println("***localeSidKey: "+localeSidKey);
        System.out.println("***timeZoneSidKey: "+timeZoneSidKey);
        System.out.println("***contactId: "+contactId);
        
        SelfServiceUser css = new SelfServiceUser();
            css.setContactId(contactId);
        css.setEmail( cssEmail);
        css.setUsername(cssUsername);            
        css.setFirstName(firstName);
        css.setLastName(lastName);
        css.setLanguageLocaleKey(languageLocaleKey);
        css.setLocaleSidKey(localeSidKey);
        css.setTimeZoneSidKey(timeZoneSidKey);
        css.setIsActive(new Boolean(isActive));
        ID cssId=null;
        try {
        	cssId = create(css);
        	setPassword(cssId,getComplexPassword());
        }
        catch( Exception e)  {
        	System.out.println("**Error creating self service account!!!");
        	e.printStackTrace();
        	return null;
        }
        // now update our database 
        DatabaseAction.updateSalesForceLoginInfo(useritemId,cssUsername,contactId.toString(),cssId.toString());
        return cssUsername;
    }      
    
	public static String loginCssUser(String username, HttpServletRequest request) {
		System.out.println("***loginCssUser()***username: "+username);
		 // Username and the shared password go into the query string of a GET to the portal login
		 // page.
		 String urlString =getSFServerName()+"/sserv/login.jsp?orgId="+ORGANIZATION_ID+"&un="+username+"&pw="+getComplexPassword();
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(urlString);
		byte[] authData = null;
        try {
        	int statusCode = client.executeMethod(method);
            // A non-200 status is only logged; the body is still read and parsed.
            if (statusCode != HttpStatus.SC_OK) {
            	System.err.println("Method failed: " + method.getStatusLine());
            }
            authData = method.getResponseBody();
            System.out.println("***authData: "+authData);
        }
        catch(HttpException e) {
        	    System.err.println("Fatal protocol violation: " + e.getMessage());
        	    e.printStackTrace();
        }
        catch(IOException e) {
        	 System.err.println("Fatal transport error: " + e.getMessage());
        	 e.printStackTrace();
            }
        finally {
        	// Runs on every path, so the connection is returned even after a transport error.
        	method.releaseConnection();
        } 
        String html= null;
        if(authData != null) {
        	try {
				html = new String(authData,"UTF-8");
			} catch (UnsupportedEncodingException usee) {
				usee.printStackTrace();
			}
            System.out.println("***html: "+html);
        }
       
        //parse the url
        if(html != null && html.length() >  0) {
        	// The redirect path sits between "URL=" and the closing marker; for a body containing
        	// URL=/sserv/home.jsp"><!-- the result is the server name followed by /sserv/home.jsp.
        	// A match at index 0 is not accepted.
        	int surl = html.indexOf("URL=");
        	if(surl > 0) {
        		int eurl =html.indexOf("\"><!--");
        		 String cssUrl=getSFServerName()+html.substring(surl+4,eurl);        		
        		 System.out.println("***cssUrl: "+cssUrl);
        		 return cssUrl;
        	}
        }
		// Null when the request failed, the body was empty or no URL= marker was found.
		return null;
	}
    
	public static String getSFUserName(int useritemId,String firstName, String lastName, String email,String locale, boolean newAccount) throws Exception {
		System.out.println("***SingleSignOn.getSFUserName()***");
		// Index 0 holds the stored username, 1 the contact id and 2 the self-service user id, as
		// synchronizeAccountInfo compares them.
		String[] sfAccountInfo = UserItemQueries.getSFAccountInfo(useritemId);
		String sfUsername = sfAccountInfo[0];
		System.out.println("***sfUsername: "+sfUsername);
		String sql = "select id, firstname,lastname from contact where email=";
		String param = null;
		String query = null;
		ID contactId=null;
		ID cssId=null;
	    /*
	     * get username from our data base. if no username from our data base, 
	     * we assume we have not yet created a contact and css account
	     */
		if(!StringFunctions.isEmpty(sfUsername)) {	      		
			param = new StringBuffer().append("'").append(escapeSoql(email)).append("'").toString();
			query = new StringBuffer().append(sql).append(param).toString();
			//execute query expect one account
			QueryResult qrContact = query(query.toString());
			if( qrContact != null)System.out.println("***number of contact account exists: "+qrContact.getSize());

			sql = "select id,firstname,lastname from selfserviceuser where username=";
			param = new StringBuffer().append("'").append(escapeSoql(sfUsername)).append("'").toString();
			query = new StringBuffer().append(sql).append(param).toString();
			//execute query expect one account
			QueryResult qrCss = query(query.toString());
			if( qrCss != null)System.out.println("***number of self-service account exists: "+qrCss.getSize());
			// When both lookups find records the stored username is returned; ids are synchronised
			// only when there is exactly one of each.
			if(qrContact != null && qrContact.getSize()  > 0&& qrCss != null && qrCss.getSize()  > 0) {
				if(qrContact.getSize() == 1 && qrCss.getSize() == 1) {
					System.out.println("***contact and css accounts exist***"+sfUsername);
					contactId = qrContact.getRecords()[0].getId();
					cssId = qrCss.getRecords()[0].getId();
					synchronizeAccountInfo(useritemId,sfUsername,sfAccountInfo,contactId,cssId);
				}
				return sfUsername;
			}		
		}
		
		//no matching accounts found, create a new account    
		String contactQuery=null;
		QueryResult qr = null;
	    param = null;
		int i = 0;
		
		// Reached when no username is stored or a stored one has no matching remote records; the
		// email becomes the first candidate username.
		sfUsername = email; 
		sql = "select id, firstname,lastname from contact where email=";
		param = new StringBuffer().append("'").append(escapeSoql(email)).append("'").toString();
		contactQuery = new StringBuffer().append(sql).append(param).toString();
		//execute query expect one account
		qr = query(contactQuery.toString());
		if( qr != null && qr.getSize() == 1) {
			System.out.println("***1 contact exists***");	    	
			if(!newAccount) {
				// An existing single Contact is reused only when the caller does not ask for a new
				// account.
				contactId = qr.getRecords()[0].getId();
			}
			else {
				// Starting at 1 makes the first candidate email-1, leaving the plain email free of
				// a second self-service user.
				i =  1;
			}
		}
		else if (qr != null &&qr.getSize() > 1){// more than one contact
			// With n matching contacts the suffix starts at n+1; for two contacts the first
			// candidate is email-3.
			i = qr.getSize()+1;
			System.out.println("***more than 1 contact exist qr.getSize(): "+qr.getSize()+" email: "+sfUsername);	    	
		}
		/*
		 * we have either a brand new contact or new css for 
		 * existing contact if contact is null. we now need to deal 
		 * with username in the css accounts
		 */	     
		System.out.println("***check username in css accounts: "+sfUsername);
		sql = "select id,firstname,lastname from selfserviceuser where username=";
		String cssQuery = null;
		// append "-<n>" to the email until a free css username is found
		do {    
			// Each pass tries one candidate and stops at the first that no self-service user has;
			// if email-3 is taken, email-4 is tried next.
			if(i > 0) {
				sfUsername = new StringBuffer().append(email).append("-").append(i).toString();
			}
			else {
				sfUsername = email;
			}
			param = new StringBuffer().append("'").append(escapeSoql(sfUsername)).append("'").toString();
			cssQuery  = new StringBuffer().append(sql).append(param).toString();
			//execute query expect one account
			qr = query(cssQuery.toString());
			System.out.println("***username: "+sfUsername+" number of css accounts exist: "+qr.getSize());
			// The counter moves on after the check, so the candidate that ends the loop is the one
			// left in sfUsername.
			i++;
		} while(qr != null && qr.getSize() > 0);
		System.out.println("***try to create new css account username: "+sfUsername+" contactId: "+contactId);
		String allianceID = UserItemQueries.getUserAllianceID(useritemId);
		// The same locale is passed as both language and locale key, with a fixed time zone and an
		// active account.
		return createUser(useritemId,firstName, lastName, sfUsername, email, 					contactId,locale,locale,"America/Los_Angeles",true,allianceID);
	}

	
	/**
	 * Logs in as admin for every query, so each call runs in its own session.
	 */
	public static  QueryResult query(String query) throws Exception {
		System.out.println("***SingleSignOn.query()***");
		SoapBindingStub sfdc=null;
		QueryResult qr = null;
		
		try { 
			sfdc = login( getAdminUsername(), getAdminPassword());
			qr = sfdc.query(query);
		}
		catch(UnexpectedErrorFault uef) {
			// The more specific UnexpectedErrorFault is caught first and yields a null result,
			// while any other failure is wrapped and rethrown.
			System.out.println(uef.getExceptionMessage());
			uef.printStackTrace();
		}
		catch (Exception ex) {
			System.out.println("\nFailed to execute query succesfully, error message was: \n" + ex.getMessage());
			ex.printStackTrace();
			throw new Exception(ex);
		}
		return qr;		
	}
	
	public static void updateCssUserEmail( int useritemId, String newEmail,String locale) throws Exception {		
		System.out.println("***SingleSignOn.updateCssUserEmail() new email: "+newEmail);
		SObject[] updates = new SObject[1];
    	String[] sfAccountInfo = UserItemQueries.getSFAccountInfo(useritemId);
    	/*
    	 *account info may be empty in our database. create accounts 
    	 *on support force instead and synchronize our database
    	 */
    	if(sfAccountInfo[1] == null || sfAccountInfo[2] == null) {
    		// Reached when either stored id is missing; accounts are created with newAccount true,
    		// which keeps a Contact already holding the new email from being reused.
    		String firstName = UserItemQueries.getFirstName(useritemId);
    		String lastName = UserItemQueries.getLastName(useritemId);
    		String localeFromDb = UserItemQueries.getLocale(useritemId);
    		// The locale stored for the user wins over the one passed in.
    		getSFUserName(useritemId,firstName, lastName, newEmail,StringFunctions.isEmpty(localeFromDb)?locale:localeFromDb,true);
    	}
    	else {	
    		ID contactId = new ID(sfAccountInfo[1]);
    		ID cssId = new ID(sfAccountInfo[2]);
    		SoapBindingStub sfdc = login( getAdminUsername(), getAdminPassword());
    		Contact contact = new Contact();
    		contact.setId(contactId);
    		contact.setEmail(newEmail);
    		
    		SelfServiceUser css = new SelfServiceUser();
    		css.setId(cssId);
    		css.setEmail(newEmail);    			    	        
    	
    		// The Contact is updated before the self-service user in separate calls, so a failure
    		// on the second leaves the Contact already changed; getId turns a failed save into an
    		// exception.
    		try {
    			updates[0] = contact;
    			getId(sfdc.update(updates));
    			updates[0] = css;
    			getId(sfdc.update(updates));
    		}
    		catch(RemoteException re) {
    			System.out.println("***update support force accounts didn't go well***new email: "+newEmail);
    			re.printStackTrace();
    			throw re;
    		}
    		System.out.println("***update support force accounts ***new email: "+newEmail);
    		//double check to make sure our  contact exist
	        String sql = new StringBuffer().append("select id, email from contact where email='").append(escapeSoql(newEmail)).append("'").toString();
	        QueryResult qr = query (sql);
	        if(qr != null && qr.getSize()  > 0) {
    			contact = (Contact) qr.getRecords()[0];
    			System.out.println("***contact account with new email exist id:  "+contact.getId().toString()+" id in our db: "+contact.toString());    			
	        }
    	}
	}    
	
	public static void synchronizeAccountInfo(int useritemId,String sfUsername, String[] sfAccInfo, ID contactID, ID cssID) {		
		// The local database is written only when either remote id differs from the stored one.
		if(!contactID.toString().equals(sfAccInfo[1]) || !cssID.toString().equals(sfAccInfo[2])) {
			System.out.println("***contact and css accounts exist but account info different***"+sfUsername);
			DatabaseAction.updateSalesForceLoginInfo( useritemId,sfUsername,contactID.toString(),cssID.toString());
		}
		// The shared password is applied on every call, even when the ids already matched.
		setPassword(cssID,getComplexPassword());
	}
	
	/**
	 * Loaded from the database on first use and cached; a null result is looked up again next
	 * time.
	 */
	public static String getAdminUsername() {
		if(ADMIN_USERNAME == null) {
			ADMIN_USERNAME = UserItemQueries.getSFAdminUsername();
		}
		return ADMIN_USERNAME;
	}

	public static String getAdminPassword() {
		if(ADMIN_PASSWORD == null) {
			ADMIN_PASSWORD = UserItemQueries.getSFAdminPassword();
		}
		return ADMIN_PASSWORD;
	}
	
	/**
	 * Not cached, so the server name is read from the database on every call.
	 */
	public static String getSFServerName() {
		return UserItemQueries.getSFServerName();
	} 
	public static void main(String[] args) {
	}

}
