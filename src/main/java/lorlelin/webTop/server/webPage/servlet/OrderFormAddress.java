/*
 * Renders the billing-address step of an order form as an HTML page for a logged-in user. doPost
 * hands off to doGet, which checks the session and resolves the subscription and billing-info IDs
 * from the session or, failing that, from the database. It then fills a body template through
 * populateAddressInfo and populatePaymentOptionInfo and wraps the result in the shared page
 * template with a title and a menu. Values the request supplies win over stored ones, and request
 * attributes mark fields to show in an error state. Free-text values pass through escapeHtml
 * before insertion.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.FormChoices;

/**
 * Billing order form. Single page.
 */
public class OrderFormAddress 
extends HttpServlet
{

    /**
     * Inserted into the page template ahead of the menu and body.
     */
    public static final String TITLE_STRING = "PririTia Order Form Billing Address";


    /**
     * Loaded once in init and only read afterwards; doGet builds a fresh HtmlMaker over each
     * template per request.
     */
    private HtmlTemplate bodyHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;
    /**
     * Payment option ID whose initial charge, initial term and price fill the third payment
     * choice, shown only when the session's alliance ID is "AP".
     */
    public static final int PHILIPS_DEAL_PAYMENT_ID = 3;

    /**
     * Loads the body and page templates.
     */
    public void init(ServletConfig config) throws ServletException
    {
        // Must run first so the inherited servlet config is stored before any other setup.
        super.init(config);
        // Both templates resolve against the same root template directory.
        bodyHtmlMakerTemplate = 
            new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) 
                                      + "OrderFormAddress.html");
        templateHtmlMakerTemplate = 
            new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) 
                                      + "Template.html");
    } // End init() 

    /**
     * Allows doPost to go directly to doGet.
     * 
     * @param   HttpServletRequest  The HTTP servlet request.
     * @param   HttpServletResponse The HTTP servlet response
     *
     * @exception   ServletException    Thrown if a servlet 
     *              exception occurs.
     * @exception   IOException         Thrown if an I/O
     *              exception occurs.
     */
    public void doPost(HttpServletRequest request
                     ,HttpServletResponse response) throws ServletException
                                                          ,IOException
    {
        doGet(request,response);
    }

    /**
     * Services an HTTP  request.
     * 
     * @param   HttpServletRequest  The HTTP servlet request.
     * @param   HttpServletResponse The HTTP servlet response
     *
     * @exception   ServletException    Thrown if a servlet 
     *              exception occurs.
     * @exception   IOException         Thrown if an I/O
     *              exception occurs.
     */
    public void doGet(HttpServletRequest request
                     ,HttpServletResponse response) throws ServletException
                                                          ,IOException
    {
    
        //check the session, if not logged in, do an error forward.
        SessionManager sessionManager = new SessionManager(request);
        // When this returns true the response has already been forwarded, so nothing more may be
        // written to it.
        if(sessionManager.doFailedLoginForwarding(request,response))
        { 
            return; // request got forwarded, so we return
        }

        HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
        HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);

        // Headers are set here, before templateHtmlMaker.reset(response) starts writing output
        // near the end of the method.
        response.setContentType("text/html");
        lorlelin.servlet.util.RequestParams.setNoCaching(response);

        int useritemID = sessionManager.getUserItemID();
        // -1 is the default for a value not yet stored in the session.
        int billingInfoID = sessionManager.getSessionInt("BillingInfoID",-1);
        int subscriptionID = sessionManager.getSessionInt("SubcriptionID",-1);
		
        // Only when the subscription is unknown are both IDs fetched, which also replaces any
        // billing ID read from the session. For example, a lookup of 42 is cached; if billing info
        // 7 belongs to it, 7 is cached too.
        if(subscriptionID == -1)
		{
            subscriptionID = lorlelin.webTop.server.UserItemQueries.getCurSubscriptionID(useritemID);
            System.out.println("***subscriptionID from database: " + subscriptionID);
            if( subscriptionID != -1 )
			{
                sessionManager.setSessionInt("SubcriptionID",subscriptionID);
            } // endif found
            
            billingInfoID = lorlelin.webTop.server.UserItemQueries.getBillingInfoID(subscriptionID);
            System.out.println("***billingInfoID: " + billingInfoID);
            // Both 0 and -1 count as no billing info and are not cached, so the lookup repeats on
            // the next request.
            if( billingInfoID != -1 && billingInfoID != 0)
			{
                sessionManager.setSessionInt("BillingInfoID",billingInfoID);
            } // endif found
        } // endif
        System.out.println("***subscriptionID: " + subscriptionID);
        System.out.println("***billingInfoID: " + billingInfoID);
            
        // The body goes into a buffer rather than the response because it is inserted into the
        // page template only after the title and menu; 4096 is just the starting capacity.
        StringBuffer bodyContents = new StringBuffer(4096);
        bodyHtmlMaker.reset(bodyContents);
		
        // Address fields, then payment options, then the coupon section: this call order follows
        // the body template's fill sequence.
        populateAddressInfo(subscriptionID, billingInfoID, useritemID, bodyHtmlMaker, request, response);

        String allianceID = sessionManager.getSessionString("AllianceID","");

		populatePaymentOptionInfo(subscriptionID, allianceID, bodyHtmlMaker, request);
    
        // Read as a request attribute, not a parameter, so it comes from server-side code on the
        // same request; "0" when absent.
        String isCouponInvalid = lorlelin.servlet.util.RequestParams.getAttributeString(
                                                            "INVALID_COUPON"
                                                           ,"0"
                                                           ,request);
        System.out.println("***isCouponInvalid: " + isCouponInvalid);
        String couponCode = lorlelin.servlet.util.RequestParams.getParameterString("coupon_code","",request);

        bodyHtmlMaker.doSwitchDecision(isCouponInvalid);
        // Echoes the submitted coupon code back into the form.
        bodyHtmlMaker.doReplace(escapeHtml(couponCode));
            
        // Finishes the body buffer before its contents are read below.
        bodyHtmlMaker.close();


        templateHtmlMaker.reset(response);

        templateHtmlMaker.doReplace(TITLE_STRING);

        // Its place between the title and the menu is part of the page template's fill order.
        lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);

        StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(
                                            12
                                           ,sessionManager.getIsLoggedIn()
                                           ,sessionManager.getUserItemStatus());

        // Menu first, then the body: the page template's remaining two slots.
        templateHtmlMaker.doReplace(menuContents.toString());
        templateHtmlMaker.doReplace(bodyContents.toString());
    
        templateHtmlMaker.close();
			
    } // End doGet() 


    /**
     * Fills in the billing address fields, taking request values first and
     * stored billing info for any that are empty.
     */
    public static void populateAddressInfo(int subscriptionID, int billingInfoID, int useritemID, HtmlMaker bodyHtmlMaker, HttpServletRequest request, HttpServletResponse response)
       throws IOException
    {
		System.out.println("***Enter OrderFormAddress.populateAddressInfo()***subscriptionID: " + subscriptionID);
        // Stays null when no lookup is attempted or getConnection itself throws; the catch block
        // closes it either way.
        Connection con = null;
        
		// Request values are read first, defaulting to "", so the isEmpty checks below can
		// substitute stored values only for blank fields.
		java.lang.String address = lorlelin.servlet.util.RequestParams.getParameterString("address", "", request);
		java.lang.String city = lorlelin.servlet.util.RequestParams.getParameterString("city", "", request);
		java.lang.String state = lorlelin.servlet.util.RequestParams.getParameterString("state", "", request);
		java.lang.String otherRegion = lorlelin.servlet.util.RequestParams.getParameterString("other_region", "", request);
		java.lang.String zip = lorlelin.servlet.util.RequestParams.getParameterString("zipcode", "", request);
		java.lang.String country = lorlelin.servlet.util.RequestParams.getParameterString("country", "", request);
        java.lang.String otherCountry = lorlelin.servlet.util.RequestParams.getParameterString("other_country", "", request);
		java.lang.String phone = lorlelin.servlet.util.RequestParams.getParameterString("phone_number", "", request);
            
        // A connection is opened when either ID is known, but the stored address is read only when
        // billingInfoID is known.
        if( billingInfoID != -1 || subscriptionID != -1 )
        {
            try
			{
                con = ConnectionPools.getConnection();

                if( billingInfoID != -1 )
				{
				    	Hashtable addressInfo = lorlelin.webTop.server.UserItemQueries.getUserAddressInfo(con, useritemID, billingInfoID);
			    	// An empty table means no stored record, and the request values are kept
			    	// unchanged.
			    	if( !addressInfo.isEmpty() )
					{
                    	// Example: request city "" and stored CITY "Paris" gives "Paris"; request
                    	// city "Lyon" keeps "Lyon". otherRegion and otherCountry have no stored
                    	// counterpart.
                    	address = StringFunctions.isEmpty(address) ? (java.lang.String) addressInfo.get("ADDRESS") : address ;
    					city = StringFunctions.isEmpty(city) ? (java.lang.String) addressInfo.get("CITY") : city ;
       					state = StringFunctions.isEmpty(state) ? (java.lang.String) addressInfo.get("STATE") : state ;
    					zip = StringFunctions.isEmpty(zip) ? (java.lang.String) addressInfo.get("ZIPCODE") : zip ;
    					country = StringFunctions.isEmpty(country) ? (java.lang.String) addressInfo.get("COUNTRY") : country ;
						phone = StringFunctions.isEmpty(phone) ? (java.lang.String) addressInfo.get("PHONENUMBER") : phone;
				    }
			    }


                // Normal-path close; the catch path closes through the exception-swallowing
                // variant instead.
                ConnectionPools.closeConnection(con);
            } catch (Throwable exception) {
                // Any failure in getting the connection or reading the address lands here and
                // redirects to the Billing servlet with error=1.
                ConnectionPools.closeConnectionAndCatchExceptions(con);
                response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Billing?error=1");
            }
        }

        System.out.println("***OrderFormAddress.populateAddressInfo() address: " + address);
		System.out.println("***OrderFormAddress.populateAddressInfo() city: " + city);
		System.out.println("***OrderFormAddress.populateAddressInfo() state: " + state);
		System.out.println("***OrderFormAddress.populateAddressInfo() otherRegion: " + otherRegion);
		System.out.println("***OrderFormAddress.populateAddressInfo() zip: " + zip);
		System.out.println("***OrderFormAddress.populateAddressInfo() country: " + country);
        System.out.println("***OrderFormAddress.populateAddressInfo() otherCountry: " + otherCountry);
		System.out.println("***OrderFormAddress.populateAddressInfo() phone: " + phone);

		// Each flag is a request attribute that defaults to false; true selects the field's error
		// variant.
		boolean isAddressEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("ADDRESS_EMPTY",false,request);
		boolean isCityEmpty	= lorlelin.servlet.util.RequestParams.getAttributeBoolean("CITY_EMPTY",false,request);
		boolean isStateEmpty	= lorlelin.servlet.util.RequestParams.getAttributeBoolean("STATE_EMPTY",false,request);
		boolean isZipEmpty	= lorlelin.servlet.util.RequestParams.getAttributeBoolean("ZIP_EMPTY",false,request);
		boolean isCountryEmpty	= lorlelin.servlet.util.RequestParams.getAttributeBoolean("COUNTRY_EMPTY",false,request);

        // Every field is a switch decision followed by its value, in the order the body template
        // expects.
        bodyHtmlMaker.doSwitchDecision(isAddressEmpty ? "error" : "none");
		bodyHtmlMaker.doReplace(escapeHtml(address));
        bodyHtmlMaker.doSwitchDecision(isCityEmpty ? "error" : "none");
		bodyHtmlMaker.doReplace(escapeHtml(city));
        bodyHtmlMaker.doSwitchDecision(isStateEmpty ? "error" : "none");
		System.out.println("***populate states***" + "state: " + state + " otherRegion: " + otherRegion);
		// Returns whether state matched a list entry. If it did not and a free-text region was
		// given, that text fills the "other" box; otherwise the box is left blank.
		boolean found = lorlelin.servlet.util.RequestParams.populateDropdownWithOther(state, FormChoices.stateList, FormChoices.displayStateList, bodyHtmlMaker); 
        if (found==false && !StringFunctions.isEmpty(otherRegion))
        { 	bodyHtmlMaker.doReplace(escapeHtml(otherRegion)); }
    	else
    	{	
			bodyHtmlMaker.doReplace("");
		}
        bodyHtmlMaker.doSwitchDecision(isZipEmpty ? "error" : "none");
		bodyHtmlMaker.doReplace(escapeHtml(zip));
        bodyHtmlMaker.doSwitchDecision(isCountryEmpty ? "error" : "none");
		System.out.println("***populate countried***" + "country: " + country + " otherRegion: " + otherCountry);
		// The country list serves as both values and labels. An unmatched country prefers the
		// other-country text, then the country itself, so a stored country not on the list still
		// reappears. Example: stored "Atlantis" with blank other_country shows "Atlantis" in the
		// box.
		found = lorlelin.servlet.util.RequestParams.populateDropdownWithOther(country, FormChoices.getCountryChoices(), FormChoices.getCountryChoices(), bodyHtmlMaker); 
        if (found==false && !StringFunctions.isEmpty(otherCountry))
        { 	bodyHtmlMaker.doReplace(escapeHtml(otherCountry)); }
        else if (found==false && !StringFunctions.isEmpty(country))
		{
			bodyHtmlMaker.doReplace(escapeHtml(country));
		}
    	else
    	{	bodyHtmlMaker.doReplace("");
		}
		// Phone is the last value the address section fills.
		bodyHtmlMaker.doReplace(escapeHtml(phone));
    }

    /**
     * Decides which payment radio button is checked, taking the request parameter first and the
     * subscription's stored option second. It fills "checked" or "" and then the amount for
     * options 1 and 2, plus an optional block for option 3.
     */
    public static void populatePaymentOptionInfo(int subscriptionID, String allianceID, HtmlMaker bodyHtmlMaker, HttpServletRequest request)
	{
		String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString("payment_option_id","",request);
		if (StringFunctions.isEmpty(paymentOptionID))
		{
			// The stored option is looked up only for a known subscription; with neither source,
			// paymentOptionID stays "" and no option is checked.
			if (subscriptionID != -1)
			{
				int pid = lorlelin.webTop.server.UserItemQueries.getSubscPaymentOptionID(subscriptionID);
				if (pid != -1)
				{
					paymentOptionID = String.valueOf(pid);
				}
			}
		}
		boolean isPaymentOptionEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("PAYMENT_OPTION_EMPTY",false,request);
        bodyHtmlMaker.doSwitchDecision(isPaymentOptionEmpty ? "error" : "none");
		// Example: a stored pid of 2 becomes "2", so only option 2 receives "checked".
		if (paymentOptionID.equals("1"))
		{	bodyHtmlMaker.doReplace("checked");
		}
		else
		{	bodyHtmlMaker.doReplace("");
		}
		bodyHtmlMaker.doReplace(lorlelin.webTop.server.UserItemQueries.getPaymentAmount(Integer.parseInt("1")).toString());
		if (paymentOptionID.equals("2"))
		{	bodyHtmlMaker.doReplace("checked");
		}
		else
		{	bodyHtmlMaker.doReplace("");
		}
		BigDecimal amount = lorlelin.webTop.server.UserItemQueries.getPaymentAmount(Integer.parseInt("2"));
		bodyHtmlMaker.doReplace(amount.toString());

		// For "AP" the option-3 block is filled once between doContinueLoop(true) and
		// doContinueLoop(false); any other alliance sends only false, and no option-3 values are
		// filled.
		if (allianceID.equals("AP"))
		{
			bodyHtmlMaker.doContinueLoop(true);
			if (paymentOptionID.equals("3"))
			{	bodyHtmlMaker.doReplace("checked");
			}
			else
			{	bodyHtmlMaker.doReplace("");
			}
            // Charge, term and price all come from the same payment ID constant.
            BigDecimal initialCharge = lorlelin.webTop.server.UserItemQueries.getInitialCharge(PHILIPS_DEAL_PAYMENT_ID);
            int initialTerm = lorlelin.webTop.server.UserItemQueries.getInitialTerm(PHILIPS_DEAL_PAYMENT_ID);
            BigDecimal price = lorlelin.webTop.server.UserItemQueries.getPaymentAmount(PHILIPS_DEAL_PAYMENT_ID);
			bodyHtmlMaker.doReplace(initialCharge.toString());
			bodyHtmlMaker.doReplace(String.valueOf(initialTerm));
			bodyHtmlMaker.doReplace(price.toString());
			bodyHtmlMaker.doContinueLoop(false);
		}
		else
		{	bodyHtmlMaker.doContinueLoop(false);
		}
	}

    /**
     * Encodes plain text for inclusion in HTML content or attribute values.
     */
    private static String escapeHtml(String text)
    {
        // Null passes through unchanged. Because both quote kinds are encoded, the result works
        // inside attribute values. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if (text == null)
        {
            return null;
        }
        // The extra 16 characters leave room for a few entities; the buffer grows if more are
        // needed.
        StringBuffer out = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Only these five characters change; every other character, non-ASCII included, is
            // copied as is.
            switch (c)
            {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break;
                default:   out.append(c);
            }
        }
        return out.toString();
    }

} // End OrderFormAddress
