/*
 * Runs a two-step subscription order form and picks the step from the PAGE_ID request parameter.
 * The address step validates the address, payment option and coupon, then creates or updates the
 * subscription and billing-info rows and forwards to the checkout page. The checkout step
 * validates the card fields, stores a masked card number, calls into b to set up or reactivate a
 * recurring profile, logs each returned result table, updates the user's status and forwards to
 * the Billing servlet. Both steps share state through session keys: SubcriptionID, BillingInfoID,
 * ProfileID, OrderSubmitted and UserItemStatus. Checkout depends on the address step having stored
 * the first two keys in the session.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.SessionManager;

/**
*
* The servlet processes the two pages of the order
* process: the address page and the credit card information
* page.
*
*/
public class OrderForm extends HttpServlet
{
  /**
   * Expected values of the PAGE_ID parameter; doGet runs processAddress for the first and checkout
   * for the second.
   */
  public static final String ORDERFORM_ADDRESS = "ORDERFORM_ADDRESS";
  public static final String ORDERFORM_CHECKOUT = "ORDERFORM_CHECKOUT";

  // request parameter names
  public static final String ADDRESS = "address";
  public static final String CITY = "city";
  public static final String STATE = "state";
  /**
   * Free-text region; when non-empty it replaces the STATE value before the billing address is
   * stored.
   */
  public static final String OTHER_REGION = "other_region";
  public static final String COUNTRY = "country";
  /**
   * Free-text country; when non-empty it replaces the COUNTRY value before the billing address is
   * stored.
   */
  public static final String OTHER_COUNTRY = "other_country";
  public static final String ZIP = "zipcode";
  public static final String PHONE_NUMBER = "phone_number";
  public static final String PAYMENT_OPTION_ID = "payment_option_id";
  public static final String COUPON_CODE = "coupon_code";
  public static final String CC_TYPE = "cc_type";
  public static final String CC_NUM = "cc_num";
  public static final String NAME_ON_CARD = "name_on_card";
  public static final String CC_EXP_MONTH = "exp_month";
  public static final String CC_EXP_YEAR = "exp_year";
  public static final String CARD_VERIFICATION = "cvv_value";

  // error attribute keys when an address page field is empty
  public static final String ADDRESS_EMPTY = "ADDRESS_EMPTY";
  public static final String CITY_EMPTY = "CITY_EMPTY";
  public static final String STATE_EMPTY = "STATE_EMPTY";
  public static final String ZIP_EMPTY = "ZIP_EMPTY";
  public static final String COUNTRY_EMPTY = "COUNTRY_EMPTY";
  /**
   * Set by checkPaymentOptionErrors rather than by checkAddressErrors, although it is reported on
   * the address page.
   */
  public static final String PAYMENT_OPTION_EMPTY = "PAYMENT_OPTION_EMPTY";

  // coupon code related error attribute key
  public static final String INVALID_COUPON = "INVALID_COUPON";

  // error attribute keys when a credit card info field is empty or invalid
  public static final String CC_TYPE_EMPTY = "CC_TYPE_EMPTY";
  public static final String CC_NUM_EMPTY = "CC_NUM_EMPTY";
  /**
   * Set only when the card number is non-empty but fails the CREDITCARD format check, so it never
   * appears together with CC_NUM_EMPTY.
   */
  public static final String INVALID_CC_NUM = "INVALID_CC_NUM";
  public static final String EXP_MONTH_EMPTY = "EXP_MONTH_EMPTY";
  public static final String EXP_YEAR_EMPTY = "EXP_YEAR_EMPTY";
  public static final String NAME_ON_CARD_EMPTY = "NAME_ON_CARD_EMPTY";
  public static final String CVV_EMPTY = "CVV_EMPTY";
  
  // general error
  public static final String ERROR_EXIST = "ERROR_EXIST";

  //------------------------------------------------------------------------
  /**
  * Servlet init
  * @param aServletConfig servlet config
  * @exception ServletException
  */
  public void init(ServletConfig aServletConfig)
    throws ServletException
  {
    // No servlet-specific setup; every request reads what it needs from the session and the
    // connection pool.
    super.init(aServletConfig);
  } // End init()

  //------------------------------------------------------------------------
  /**
  * Servlet handles POST
  *
  * @param aRequest A request.
  * @param aResponse A response.
  * @exception ServletException
  * @exception IOException
  */
  public void doPost(HttpServletRequest aRequest,
                     HttpServletResponse aResponse)
    throws ServletException, IOException
  {
    // POST and GET share one handler, so routing depends only on PAGE_ID and the session, not on
    // the HTTP method.
    doGet(aRequest, aResponse);
  }

  //------------------------------------------------------------------------
  /**
  * Servlet handles GET
  *
  * @param aRequest A request.
  * @param aResponse A response.
  * @exception ServletException if a servlet error occurs
  * @exception IOException if an I/O error occurs
  */
  public void doGet(HttpServletRequest aRequest,
                    HttpServletResponse aResponse)
    throws ServletException, IOException
  {
    // One session wrapper is created per request and passed into both steps, so they read and
    // write the same session keys.
    SessionManager sessionAttribs = new SessionManager(aRequest);

    // first, check to see if this servlet is being called from the right page
	// (it should be called from the first page of order form (Address page),
	// or the second page (credit card info page) ONLY!)
    System.out.println("***Page ID: " + aRequest.getParameter("PAGE_ID"));
	// Returns "" when the key is absent, so a session that has never reached the end of checkout
	// falls through to the PAGE_ID routing.
	String orderSubmitted = sessionAttribs.getSessionString("OrderSubmitted", "");
	System.out.println("***orderSubmitted: " + orderSubmitted);

	// This runs before PAGE_ID is examined, so once checkout has set OrderSubmitted to "Y", both
	// pages redirect to Billing with error=2 for the rest of the session.
	if ( !StringFunctions.isEmpty(orderSubmitted) && orderSubmitted.equals("Y"))
    {
    	// the order was already submitted, go back to the billing page
		aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=2");
		return;
    }
	else if ( ORDERFORM_ADDRESS.equals(aRequest.getParameter("PAGE_ID")) )
    {
      // if the form is the address page, then process the address
      processAddress(sessionAttribs, aRequest, aResponse);
    }
    else if ( ORDERFORM_CHECKOUT.equals(aRequest.getParameter("PAGE_ID")) )
    {
      // if the form is the second page of order form,
	  // then send the order to the payment gateway
      checkout(sessionAttribs, aRequest, aResponse);
    }
    else
    {
      //Something went wrong in page submission process, go back to the billing page...
      aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
      // A missing or unknown PAGE_ID, for example a direct request with no form data, goes back to
      // Billing with error=1.
      return;
    }
  } // doGet()

  //------------------------------------------------------------------------
  /**
  * Process data from order form first page
  *
  * @param aSessionAttributes user's session
  * @param aRequest A request.
  * @param aResponse A response.
  * @exception IOException if an I/O error occurs
  */
  public void processAddress (SessionManager aSessionAttributes,
                              HttpServletRequest aRequest,
                              HttpServletResponse aResponse)
    throws IOException
  {
	System.out.println("***Enter OrderForm.processAddress()***");
    Connection conn = null;
    // The user item ID comes from the session, not the form; it keys the subscription lookup and
    // insert below.
    int userItemID = aSessionAttributes.getUserItemID();
    // Every field defaults to "" when the parameter is absent, so the checks below test for empty
    // strings and never receive null.
    String address = lorlelin.servlet.util.RequestParams.getParameterString(ADDRESS, "", aRequest);
    String city = lorlelin.servlet.util.RequestParams.getParameterString(CITY, "", aRequest);
    String state = lorlelin.servlet.util.RequestParams.getParameterString(STATE, "", aRequest);
    String otherState = lorlelin.servlet.util.RequestParams.getParameterString(OTHER_REGION, "", aRequest);
    String zip = lorlelin.servlet.util.RequestParams.getParameterString(ZIP, "", aRequest);
    String country = lorlelin.servlet.util.RequestParams.getParameterString(COUNTRY, "", aRequest);
    String otherCountry = lorlelin.servlet.util.RequestParams.getParameterString(OTHER_COUNTRY, "", aRequest);
    String phone = lorlelin.servlet.util.RequestParams.getParameterString(PHONE_NUMBER, "", aRequest);
    String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString(PAYMENT_OPTION_ID, "", aRequest);
	String couponCode = lorlelin.servlet.util.RequestParams.getParameterString(COUPON_CODE, "", aRequest);
	
	//perform error checking on the address form values
    boolean errorExist = checkAddressErrors(address, city, state, otherState, zip, country, otherCountry, phone, aRequest);
	// Payment option and coupon are checked only when the address passes, so a form with an empty
	// city and a bad coupon first shows only the city flag.
	if(!errorExist)
		errorExist = checkPaymentOptionErrors(paymentOptionID, aRequest);

    // If there is any error, redirect user to the error page of this form
    if (errorExist)
    {
      // On error, the same request is forwarded back to the address page with the per-field flags
      // and ERROR_EXIST set as attributes, so the page can mark the bad fields.
      RequestDispatcher rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.OrderFormAddress");
	  System.out.println("***order form address has errors***");
        // set ERROR_EXIST info to attribute
      lorlelin.servlet.util.RequestParams.setAttributeString(ERROR_EXIST, "1", aRequest);
	  // Forward failures are only printed; either way the method then returns without touching the
	  // database.
	  try
	  {
        rd.forward(aRequest, aResponse);
	  }
	  catch(ServletException se){ se.printStackTrace(); }
	  catch(IOException  ioe){ ioe.printStackTrace(); }
        return;
    }
    else  //There is no error in the address page values, so set the value of those values in database
    {
      try
      {
        // A single pooled connection carries every write in this step; the writes are made
        // permanent by the explicit commit calls below.
        conn = ConnectionPools.getConnection();
		boolean updateSubsRow = false;
        // The session key is spelled SubcriptionID, and checkout reads the same spelling, so both
        // must change together.
        int subscriptionID = aSessionAttributes.getSessionInt("SubcriptionID", -1);

        // if the subscription ID is not in session, look up the current one;
		// if there is none, it is a brand new subscription.
        if(subscriptionID == -1)
        {
			// When the session has no ID, the current subscription is looked up in the database,
			// with -1 meaning none exists.
			subscriptionID = lorlelin.webTop.server.UserItemQueries.getCurSubscriptionID(userItemID);
			System.out.println("***Existing subscriptionID: " + subscriptionID);

	        // If there is still no subscription, a new row is inserted with the parsed payment
	        // option and coupon and committed at once. A non-numeric payment option throws here
	        // and is handled by the catch block below.
	        if(subscriptionID == -1)
			{
				System.out.println("***subscriptionID is -1, check to see if this is a brand new subscription***");
				// insert userSubscriptionInfo
				subscriptionID = DatabaseAction.insertUserSubscriptionInfo(userItemID, Integer.parseInt(paymentOptionID),
														      couponCode, b.VERISIGN, "", conn);
				// commit the new subscription
				conn.commit();
			}
			else
	          updateSubsRow = true;

          // Caching the ID means a later resubmission of the address page updates this
          // subscription instead of inserting another.
          aSessionAttributes.setSessionInt("SubcriptionID", subscriptionID);
        }
		else
		  updateSubsRow = true;

		// For an existing subscription, from the session or the lookup, only the payment option is
		// overwritten. This lets the user change plan by resubmitting the page.
		if(updateSubsRow){
		  DatabaseAction.updatePaymentOption(subscriptionID, Integer.parseInt(paymentOptionID), conn);
		}
        
		// parse the other info user input
		if(!StringFunctions.isEmpty(otherState))
          state = otherState;
		// The override happens after validation. For example, state "Other" with other_region
		// "Ontario" is stored as "Ontario", and a non-empty other_region also wins over a selected
		// state.
		if(!StringFunctions.isEmpty(otherCountry))
          country = otherCountry;
 
        // Billing info follows the same session-then-database pattern as the subscription, keyed
        // by the subscription ID found above.
        int billingInfoID = aSessionAttributes.getSessionInt("BillingInfoID", -1);
        if(billingInfoID == -1)
        {
          billingInfoID = lorlelin.webTop.server.UserItemQueries.getBillingInfoID(subscriptionID);
          // Both -1 and 0 from the lookup are treated as "no billing row", so either one leads to
          // an insert.
          if ((billingInfoID != -1) && (billingInfoID != 0))
          {
            DatabaseAction.updateBillingAddress(billingInfoID, address, city, state, zip, country,
                                     phone, conn);
          }
          else
          {
            billingInfoID = DatabaseAction.insertBillingInfo(subscriptionID, address, city, state, 
													zip, country, phone, "", conn);
            System.out.println("***New billinginfo***billingInfoID: " + billingInfoID);
          }

          // Stored for checkout, which redirects with error=1 when this key is missing.
          aSessionAttributes.setSessionInt("BillingInfoID", billingInfoID);
        }
        else
        {
          DatabaseAction.updateBillingAddress(billingInfoID, address, city, state, zip, country,
                                   phone, conn);
        }

        // This commits the payment-option update and the billing address together before the
        // connection goes back to the pool.
        conn.commit();
        ConnectionPools.closeConnection(conn);
      }
      catch(Throwable aThrowable)
      {
        // Any failure, including a NumberFormatException from the payment option, closes the
        // connection while ignoring close errors and sends the user to Billing with error=1
        // instead of the checkout page.
        ConnectionPools.closeConnectionAndCatchExceptions(conn);
        aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
        return;
      }

      // proceed to the next page which is the order form checkout page
      RequestDispatcher rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.OrderFormCheckout");
	  // Forwarding keeps the current request. Checkout reads the address fields again from its own
	  // request parameters, where they are used only for logging.
	  System.out.println("***proceed to checkout page***");
	  try
	  {
        // As with the error path, forward failures are only printed.
        rd.forward(aRequest, aResponse);
	  }
	  catch(ServletException se){ se.printStackTrace(); }
	  catch(IOException  ioe){ ioe.printStackTrace(); }

      return;
    }
  }
  
  //------------------------------------------------------------------------
  /**
  * Check form field values for error on address page
  *
  * @param aAddress the address user inputed.
  * @param aCity the city user inputed.
  * @param aState the state user inputed.
  * @param aOtherState the other region user inputed.
  * @param aZip the zip code user inputed.
  * @param aCountry the country user inputed.
  * @param aOtherCountry the other country user inputed.
  * @param aPhoneNumber the phone number the user inputed
  * @param aRequest A request.
  * @return true if any field has an error
  */
  public static boolean checkAddressErrors (String aAddress,
                        			  String aCity,
                        			  String aState,
                        			  String aOtherState,
                        			  String aZip,
                        			  String aCountry,
                        			  String aOtherCountry,
                        			  String aPhoneNumber,
                        			  HttpServletRequest aRequest)
  {
    // No check returns early, so every empty field gets its own flag in a single pass.
    boolean errorExist = false;

	if ( StringFunctions.isEmpty(aAddress))
    {
    	// The checks test only for emptiness; the content of address, city and zip is accepted as
    	// entered.
    	System.out.println("***address is empty***address: " + aAddress);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(ADDRESS_EMPTY, "1", aRequest);
    }

	if ( StringFunctions.isEmpty(aCity))
    {
		System.out.println("***city is empty***city: " + aCity);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(CITY_EMPTY, "1", aRequest);
    }

	// State counts as missing only when it is empty or "Other" and no other region was typed. "CA"
	// passes, "Other" plus "Ontario" passes, and "Other" plus "" is flagged.
	if ( (StringFunctions.isEmpty(aState) || "Other".equals(aState)) && StringFunctions.isEmpty(aOtherState))
    {
    	System.out.println("***state is empty***state: " + aState);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(STATE_EMPTY, "1", aRequest);
    }

	if ( StringFunctions.isEmpty(aZip))
    {
		System.out.println("***zip is empty***zip: " + aZip);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(ZIP_EMPTY, "1", aRequest);
    }

	// Country uses the same rule as state, with "Other" requiring a non-empty OTHER_COUNTRY value.
	if ( (StringFunctions.isEmpty(aCountry) || aCountry.equals("Other")) && StringFunctions.isEmpty(aOtherCountry))
    {
		System.out.println("***country is empty***country: " + aCountry);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(COUNTRY_EMPTY, "1", aRequest);
    }

	// True if at least one flag was set in the request.
	return errorExist;
  }
  
  //------------------------------------------------------------------------
  /**
  * Check form field values for error on payment option page
  *
  * @param aPaymentOptionID the payment plan user selected.
  * @param aRequest A request.
  * @return true if any field has an error
  */
  public static boolean checkPaymentOptionErrors (String aPaymentOptionID,
                        			 		      HttpServletRequest aRequest)
  {
    boolean errorExist = false;
    // The coupon is read straight from the request instead of being passed in, so callers only
    // need to supply the payment option.
    String couponCode = lorlelin.servlet.util.RequestParams.getParameterString(COUPON_CODE, "", aRequest);

	// An empty payment option is flagged and the coupon check is skipped, because isCouponValid
	// needs a numeric option ID.
	if ( StringFunctions.isEmpty(aPaymentOptionID))
    {
    	System.out.println("***paymentOptionID is empty***paymentOptionID: " + aPaymentOptionID);
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(PAYMENT_OPTION_EMPTY, "1", aRequest);
    }
	else if(!StringFunctions.isEmpty(couponCode))
	{
		// A coupon is checked only when one was entered, so an empty coupon field is never an
		// error.
		if(!isCouponValid(couponCode, aPaymentOptionID))
		{
			errorExist = true;
			lorlelin.servlet.util.RequestParams.setAttributeString(INVALID_COUPON, "1", aRequest);
		}
	}

	return errorExist;
  }

  //------------------------------------------------------------------------
  /**
  * Check whether coupon code is valid
  *
  * @param aCouponCode the coupon code user entered
  * @param aPaymentOptionID payment option ID
  * @return true if the code is valid, false otherwise
  */
  public static boolean isCouponValid(String aCouponCode, String aPaymentOptionID)
  {
	boolean retVal = false;
	int count = 0;
	// A coupon is valid when at least one promotions row matches the code and the payment option,
	// and the current time lies inside its effectivedate to enddate range, with both ends
	// included.
	String sql = "select count(*) from promotions where couponcode=? and "
	                + "effectivedate <= ? and enddate >= ? "
			+ "and paymentoptionid=? ";
	// The current time is formatted as a "yyyy-MM-dd HH:mm:ss" string in PST, and the same value
	// fills both date placeholders.
	String curTime = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss",
	"PST", System.currentTimeMillis());

	// The payment option ID is parsed to int for the query, and -1 is passed as the last argument.
	// A count of -1 or 0 makes the coupon invalid.
	count = PreparedStatements.getInt(sql, aCouponCode, curTime, curTime,
					  Integer.parseInt(aPaymentOptionID), -1);
	retVal = count > 0;
	return retVal;
  }

  //------------------------------------------------------------------------
  /**
  * Check the second page of order form and send the credit
  * info and billing address to payment gateway
  *
  * @param aSessionAttributes user's session
  * @param aRequest A request.
  * @param aResponse A response.
  * @exception IOException if an I/O error occurs
  */
  public void checkout (SessionManager aSessionAttributes,
                        HttpServletRequest aRequest,
                        HttpServletResponse aResponse)
    throws IOException
  {
	System.out.println("***Enter OrderForm.checkout()***");
    
    // Holds the list of result tables from b; up to the first three entries are read below.
    Vector results = null;
    Hashtable resultFields1 = null, resultFields2 = null, resultFields3 = null;

    // parsing user's input values from HTTP Request Parameters
    // address information
    String address = lorlelin.servlet.util.RequestParams.getParameterString(ADDRESS, "", aRequest);
    // The address fields are re-read here only to be passed into the transaction log and printed;
    // they are not written to the billing row in this step.
    String city = lorlelin.servlet.util.RequestParams.getParameterString(CITY, "", aRequest);
    String state = lorlelin.servlet.util.RequestParams.getParameterString(STATE, "", aRequest);
    String otherState = lorlelin.servlet.util.RequestParams.getParameterString(OTHER_REGION, "", aRequest);
    String zip = lorlelin.servlet.util.RequestParams.getParameterString(ZIP, "", aRequest);
    String country = lorlelin.servlet.util.RequestParams.getParameterString(COUNTRY, "", aRequest);
    String otherCountry = lorlelin.servlet.util.RequestParams.getParameterString(OTHER_COUNTRY, "", aRequest);
    String phone = lorlelin.servlet.util.RequestParams.getParameterString(PHONE_NUMBER, "", aRequest);
    String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString(PAYMENT_OPTION_ID, "", aRequest);
    String couponCode = lorlelin.servlet.util.RequestParams.getParameterString(COUPON_CODE, "", aRequest);
    // credit card information
    String ccType = lorlelin.servlet.util.RequestParams.getParameterString(CC_TYPE, "", aRequest);
    // The full card number is used only for validation and masking; only the masked form reaches
    // the database calls below.
    String ccNum = lorlelin.servlet.util.RequestParams.getParameterString(CC_NUM, "", aRequest);
    String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString(CC_EXP_MONTH, "", aRequest);
    String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString(CC_EXP_YEAR, "", aRequest);
    String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString(NAME_ON_CARD, "", aRequest);
	String cvv = lorlelin.servlet.util.RequestParams.getParameterString(CARD_VERIFICATION, "", aRequest);

	System.out.println("***address: " + address);
	System.out.println("***city: " + city);
	System.out.println("***state: " + state);
	System.out.println("***otherRegion: " + otherState);
	System.out.println("***zip: " + zip);
	System.out.println("***country: " + country);
	System.out.println("***otherCountry: " + otherCountry);
	System.out.println("***phone: " + phone);
	System.out.println("***paymentOptionID: " + paymentOptionID);

	System.out.println("***ccType: " + ccType);
	System.out.println("***ccExpireMonth: " + ccExpireMonth);
	System.out.println("***ccExpireYear: " + ccExpireYear);
	System.out.println("***nameOnCard: " + nameOnCard);

	// check whether there is error in user entry of credit card information
    boolean errorExist = checkCCIErrors(ccType, ccNum, ccExpireMonth, ccExpireYear, nameOnCard, cvv, aRequest);

    // If there is any error, redirect user to the error page of this form
    if (errorExist)
    {
      // On a card error, the request is forwarded back to the checkout page with the per-field
      // flags and ERROR_EXIST, and nothing is written.
      RequestDispatcher rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.OrderFormCheckout");
	  System.out.println("***order form checkout has errors***");
      // set ERROR_EXIST info to attribute
      lorlelin.servlet.util.RequestParams.setAttributeString(ERROR_EXIST, "1", aRequest);

	  try
	  {
        rd.forward(aRequest, aResponse);
	  }
	  catch(ServletException se){ se.printStackTrace(); }
	  catch(IOException  ioe){ ioe.printStackTrace(); }
      return;
    }
    else  //There is no error in the credit card values, so process the transaction
    {
      // Both IDs come from processAddress. If the address step never ran in this session, the
      // order goes back to Billing with error=1.
      int subscriptionID = aSessionAttributes.getSessionInt("SubcriptionID", -1);
	  int billingInfoID = aSessionAttributes.getSessionInt("BillingInfoID", -1);

	  if(subscriptionID == -1 || billingInfoID == -1)
	  {
	  	aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
	  	return;
	  }

	  System.out.println("***subscriptionID after checking: " + subscriptionID);
      Connection conn = null;

      try
      {
		// update the credit card info of the billing info, keeping only the last digits
		conn = ConnectionPools.getConnection();
        
		// Only the characters from index 12 onward are kept. For example, "1234567890123456" is
		// recorded as "XXXX-XXXX-XXXX-3456", and this string is also what gets logged.
		StringBuffer recordedCCNum = new StringBuffer("XXXX-XXXX-XXXX-");
		recordedCCNum.append(ccNum.substring(12));
		DatabaseAction.updateBillingInfo(billingInfoID, nameOnCard, ccExpireMonth, ccExpireYear,
					 		ccType, recordedCCNum.toString(), conn);
        // Committed before the b calls, so the card details stay stored even if a later step
        // fails.
        conn.commit();  // store the billing info to database

        // if this is a reactivate account, then the profile id
		// is stored in this session. Otherwise, it is a new subscription
		// and the profileID is empty.
        String profileID = aSessionAttributes.getSessionString("ProfileID", "");
		// Chooses between updating an existing recurring profile and inserting a new one after the
		// b call returns.
		boolean isReactivatedAccount = false;
		
		// A non-empty ProfileID in the session selects the reactivate call with that profile ID;
		// otherwise the new-account branch runs.
		if(!StringFunctions.isEmpty(profileID))
		{
			System.out.println("***Reactivate account***");
			// reactivate account
			isReactivatedAccount = true;
			results = b.processRecurReactivateTransaction("USD", profileID,
															  aSessionAttributes, aRequest);
		}
		else
		{
			// find out when the trial period expires
			System.out.println("***New account***");
			// For a new account, the start time passed to the add call is derived by b from the
			// signup date, the current user status and the user item ID.
			long signupDate = lorlelin.webTop.server.UserItemQueries.getSignupDate(aSessionAttributes.getUserItemID());
			long startTime = b.getTrialExpireTime(signupDate,
											                  lorlelin.webTop.server.UserItemQueries.getUserStatus(aSessionAttributes.getUserItemID()),
											                  aSessionAttributes.getUserItemID());
			// set up the recurring payment starting at that time
			results = b.processRecurAddTransaction("USD", startTime,
				                                       aSessionAttributes, aRequest);		
		}

        int userItemID = aSessionAttributes.getUserItemID();
        // A null or empty result list is treated as a failed transaction: the user is redirected
        // to Billing with error=1 and nothing is logged.
        if (results != null && !results.isEmpty())
        {
		  System.out.println("***Before logging the transaction results");
		  // get user email
		  String email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
		  	
		  // The first table supplies the keys PROFILEID, START, PAYPERIOD and TERM here, and
		  // RESULT later; START is reformatted for the database.
		  resultFields1 = (Hashtable)results.elementAt(0);
		  profileID = (String)resultFields1.get("PROFILEID");
		  String start = b.getDBFormatDate((String)(resultFields1.get("START")));
		  String payPeriod = (String)resultFields1.get("PAYPERIOD");
		  String term = (String)resultFields1.get("TERM");
		  // A reactivated account updates its existing profile row with TERM parsed to int; a new
		  // account inserts a profile row from the whole table.
		  if (isReactivatedAccount){
		  	// update recurring profile info
            DatabaseAction.updateRecurringProfileInfo(subscriptionID, profileID, start, 
										 payPeriod, Integer.parseInt(term), conn);
          }
		  else{
		  	// insert new profile info
		  	b.insertNewProfileInfo(resultFields1, paymentOptionID, couponCode,
										 aSessionAttributes, conn);
          }
		  // Each result table is logged with the subscription ID, the masked card number and the
		  // expiry as "month/year", e.g. "07/2026".
		  b.logTransactionResults(subscriptionID, "R", "A",
								  resultFields1, email, conn, address, city, zip, 
								  ccType, nameOnCard, recordedCCNum.toString(),
								  ccExpireMonth + "/" + ccExpireYear);
		  // A missing profile ID becomes "", so the session never holds null. A non-empty one
		  // makes later checkouts in this session take the reactivate branch.
		  profileID = StringFunctions.isEmpty(profileID) ? "" : profileID;
		  aSessionAttributes.setSessionString("ProfileID", profileID);
	
		  // A second and third table, when present, are always inserted as new profiles and logged
		  // the same way as the first; any further tables are ignored.
		  if(results.size() > 1){
			resultFields2 = (Hashtable)results.elementAt(1);
			b.insertNewProfileInfo(resultFields2, paymentOptionID, couponCode,
										 aSessionAttributes, conn);
			b.logTransactionResults(subscriptionID, "R", "A",
								  resultFields2, email, conn, address, city, zip, 
								  ccType, nameOnCard, recordedCCNum.toString(),
								  ccExpireMonth + "/" + ccExpireYear);
			if(results.size() > 2){
			  resultFields3 = (Hashtable)results.elementAt(2);
			  b.insertNewProfileInfo(resultFields3, paymentOptionID, couponCode,
										 aSessionAttributes, conn);
			  b.logTransactionResults(subscriptionID, "R", "A",
								  resultFields3, email, conn, address, city, zip, 
								  ccType, nameOnCard, recordedCCNum.toString(),
								  ccExpireMonth + "/" + ccExpireYear);
			}
		  }
		  // One commit covers the profile writes and the log entries for every table handled
		  // above.
		  conn.commit();
        }
        else{  // the transaction doesn't go through, go back to fix it
		  // The connection is closed here because this path returns before the close at the end of
		  // the try block.
		  System.out.println("***Transaction didn't go through. The result fields are empty...");
		  aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
          ConnectionPools.closeConnection(conn);
          return;
        }

        ConnectionPools.closeConnection(conn);
      }  // end of try
      catch(Throwable aThrowable)
      {
        // Any exception from masking, the b calls or the database ends the order with error=1
        // after the connection is closed.
        aThrowable.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(conn);

		System.out.println("***Something went wrong in the transaction...");
		aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
        return;
      }

      // Reached only after a non-empty result list was processed and committed.
      RequestDispatcher rd = null;
	  // get user item ID from session
	  int userItemID = aSessionAttributes.getUserItemID();

	  // check if result fields are not null
	  if(resultFields1 == null || resultFields1.isEmpty())
	  {
		// no transaction result
		aResponse.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
		// Guards the RESULT lookups below, which would fail on a missing first table.
		return;
	  }
	  System.out.println("***resultFields.get(PaymentTransactionProcessor.RESULT): " + 
		  resultFields1.get("RESULT"));

      // Copies every field of the first result table into request attributes so the Billing page
      // can display them.
      setTransInfoToAttributes(resultFields1, aRequest);
	  // Set for both accepted and rejected results, so doGet redirects any further order
	  // submission in this session with error=2.
	  aSessionAttributes.setSessionString("OrderSubmitted", "Y");

      // Only a RESULT of "0" counts as accepted; any other value, or a missing one, is reported as
      // rejected.
      if ("0".equals((String)resultFields1.get("RESULT")))
      {
        // payment is accepted and the transaction is successful, so let's
		// remove the these status for this user because if user purchased
        // the science, these statuses should be removed!
        UserStatus us = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
        // The else-if chain clears only the first of the trial, evaluator and limited flags that
        // is set. The user is then marked active whichever branch ran.
        if(us.hasTrial30Status()){
          us.setTrialStatus(false);
        }
        else if(us.hasLorlelinEvaluatorStatus()){
          us.setLorlelinEvaluatorStatus(false);
        }
        else if(us.hasLimitedStatus()){
          us.setLimitedStatus(false);
        }
        us.setActiveStatus(true);
		// update user table
        DatabaseAction.updateUserStatus(userItemID, us.getStatus());
        // Keeps the cached session status in step with the value just written to the user table.
        aSessionAttributes.setSessionInt("UserItemStatus", us.getStatus());
        lorlelin.servlet.util.RequestParams.setAttributeString(Billing.TRANSACTION_RESPONSE,
                                "accepted", aRequest);
      }
      else
      {
        // the payment is not accepted
        lorlelin.servlet.util.RequestParams.setAttributeString(Billing.TRANSACTION_RESPONSE, 
                                "rejected", aRequest);
      }

	  // Both outcomes forward to Billing, which reads TRANSACTION_RESPONSE and the copied result
	  // fields.
	  rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.Billing");
	  try
	  {
        rd.forward(aRequest, aResponse);
	  }
	  catch(ServletException se){ se.printStackTrace(); }
	  catch(IOException  ioe){ ioe.printStackTrace(); }
      return;
    }
  }

  //------------------------------------------------------------------------
  /**
  * Takes in a hashtable and move all fields into the request attribute
  *
  * @param aTransactionInfo a hash table storing the transaction result fields
  * @param aRequest An request.
  */
  public static void setTransInfoToAttributes (Hashtable aTransactionInfo,
                                               HttpServletRequest aRequest)
  {
    // now set the transaction info to attributes
    Enumeration e = aTransactionInfo.keys();
	// Every key and value in the table must be a String; any other type fails the casts below with
	// a ClassCastException.
	System.out.println("***Set fields in request attributes***");
    while(e.hasMoreElements())
    {
      // Keys are copied under their own names, so a result key equal to one of this class's flag
      // names would overwrite that attribute.
      String key = (String)e.nextElement();
      lorlelin.servlet.util.RequestParams.setAttributeString(key, (String)aTransactionInfo.get(key), aRequest);
	  System.out.println("***field: " + key + " value: " + (String)aTransactionInfo.get(key));
    }
  }

  //------------------------------------------------------------------------
  /**
  * Check form field values for error on credit card information page
  *
  * @param aCCType the credit card type
  * @param aCCNum the credit card number
  * @param aCCExpireMonth credit card expire month
  * @param aCCExpireYear credit card expire year
  * @param aNameOnCard name on credit card
  * @param aCVV card verification value
  * @param aRequest A request.
  * @return true if any field has an error
  */
  public static boolean checkCCIErrors (String aCCType,
                        			    String aCCNum,
                        			    String aCCExpireMonth,
                        			    String aCCExpireYear,
                        			    String aNameOnCard,
										String aCVV, 
                        			    HttpServletRequest aRequest)
  {
    // As with the address check, every field is checked in turn so all flags can be shown at once.
    boolean errorExist = false;

	if ( StringFunctions.isEmpty(aCCType))
    {
    	System.out.println("***ccType emty***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(CC_TYPE_EMPTY, "1", aRequest);
    }

	// The format check runs only on a non-empty number, so an empty number gets CC_NUM_EMPTY and
	// never INVALID_CC_NUM.
	if ( StringFunctions.isEmpty(aCCNum))
    {
		System.out.println("***ccNum emty***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(CC_NUM_EMPTY, "1", aRequest);
    }
	else if(DataFormatCheck.checkInvalidEntry("CREDITCARD", aCCNum)) {
		System.out.println("***ccNum invalid***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(INVALID_CC_NUM, "1", aRequest);
    }

	if ( StringFunctions.isEmpty(aCCExpireMonth))
    {
    	System.out.println("***ccExpireMonth emty***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(EXP_MONTH_EMPTY, "1", aRequest);
    }

	if ( StringFunctions.isEmpty(aCCExpireYear))
    {
		System.out.println("***ccExpireYear emty***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(EXP_YEAR_EMPTY, "1", aRequest);
    }

	if ( StringFunctions.isEmpty(aNameOnCard))
    {
    	System.out.println("***nameOnCard emty***");
        errorExist = true;
        lorlelin.servlet.util.RequestParams.setAttributeString(NAME_ON_CARD_EMPTY, "1", aRequest);
    }

	// True if any card flag was set in the request.
	return errorExist;
  }
}
