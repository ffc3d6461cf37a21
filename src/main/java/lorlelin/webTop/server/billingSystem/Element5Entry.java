/*
 * Turns a buy request into a redirect to an external shopping cart URL. doGet finds the user from
 * an encrypted id passed as hadditional2fc or hadditional2, or else from the session, and looks up
 * that user's alliance. For some alliances it first sends the user to a pricing page, which
 * returns here with the encrypted id. It then builds the cart URL with '^', '!' and '@' standing
 * for '?', '&' and '=', lets getFinalPaymentUrl convert them and fill in the back link, and
 * appends the encrypted user id as the last parameter value.
 */
package lorlelin.webTop.server.billingSystem;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.message.MessageManager;

/**
 * This servlet is used as the entry point to the Element5 system.
 */
public class Element5Entry extends HttpServlet
{
	/*
		PririTia specific params:
		- HADDITIONAL2_FROM_CLIENT: if it is passed in from client, then use this paramater; if not, use
		HADDITIONAL2_FROM_PRICING
	*/

	public static final String PRODUCT_ID		= "productid";
	public static final String QUICK_BUY		= "quickbuy";
	public static final String CURRENCIES		= "currencies";
	public static final String COUPON1			= "COUPON1";
	public static final String COUPON2			= "COUPON2";
	public static final String HADDITIONAL1		= "HADDITIONAL1";
	public static final String HADDITIONAL2		= "HADDITIONAL2";
	/**
	 * Two request names carry the same hex-encoded encrypted user item id: this one from the
	 * pricing page, the next from the client; when both are present the client value is used.
	 */
	public static final String HADDITIONAL2_FROM_PRICING   = "hadditional2";
	public static final String HADDITIONAL2_FROM_CLIENT   = "hadditional2fc";
	/**
	 * These flags hold "Y" once the user has come through the matching pricing page; an empty
	 * value is what triggers a redirect to that page.
	 */
	public static final String VISITED_EUROPEAN_PRICING_PAGE = "EUPMP";
	public static final String VISITED_AWD_NAS_PRICING_PAGE = "AWDNASP";
	public static final String VISITED_AWD_MBO_PRICING_PAGE = "AWDMBOP";
	public static final String VISITED_AWD_PP3_PRICING_PAGE = "AWDPP3P";
	public static final String VISITED_AWD_MBHMBE_PRICING_PAGE = "AWDMBHMBEP";
	public static final String VISITED_AWD_SHARESPACE_PRICING_PAGE = "AWDSHSPP";
	public static final String STYLE_FROM		= "stylefrom";
	public static final String AFFILIATE_ID		= "affiliateid";
	public static final String AFFILIATE		= "affiliate";
	public static final String BACK_LINK		= "backlink";
	public static final String DEFAULT_PRODUCT_NAME = "PririTia Annual Subscription";
	public static final String WD_ANYWHERE_ACCESS_ANNUAL = "WD Anywhere Access Upgrade, Annual Subscription";
	public static final String WD_ANYWHERE_ACCESS_MONTHLY = "WD Anywhere Access Upgrade, Monthly Subscription";
	public static final String ANNUAL_PRODUCT_ID	= "300026091";
	public static final String MONTHLY_PRODUCT_ID	= "300026092";
	public static final String DISCOUNTED_ANNUAL_PRODUCT_ID	= "300147771";
	public static final String DISCOUNTED_PHILIPS_ANNUAL_PRODUCT_ID	= "300147772";			// For the Philips users.
	public static final String PREMIUM_ANNUAL_PRODUCT_ID	= "300151644";
	public static final String PREMIUM_ANNUAL_0807_PRODUCT_ID	= "300174801";
	public static final String PREMIUM_MONTHLY_0807_PRODUCT_ID	= "300174802";
	public static final String AWD_NAS_ANNUAL_PRODUCT_ID	= "300136252";			// For AWD NAS owners.
	public static final String AWD_NAS_MONTHLY_PRODUCT_ID	= "300136253";			// For AWD NAS owners.
	public static final String WD_ANYWHERE_ACCESS_ANNUAL_0807_PRODUCT_ID = "300174804";
	public static final String WD_ANYWHERE_ACCESS_MONTHLY_0807_PRODUCT_ID = "300174807";
	public static final String DEFAULT_PRODUCT_ID	= ANNUAL_PRODUCT_ID;
	/**
	 * Used when the request has no currencies parameter; the PHILIPS and PHILIPS_CAMERA alliances
	 * are always switched to "EUR,GBP,USD" instead.
	 */
	public static final String DEFAULT_CURRENCIES	= "USD,EUR,GBP,RMB,JPY,KPW";
	public static final String ELEMENT5_URL			= "https://sshop.element5.com/esales/cart.html";
	public static final String PHILIPS				= "AP";
	public static final String PHILIPS_CAMERA		= "AP2";
	public static final String PHILIPS_WEB			= "APW";
	public static final String AWDNAS				= "AWDNAS";
	public static final String AWDDAS				= "AWDDAS";
	public static final String AWDMBO				= "AWDMBOFFICE";
	public static final String AWDPP3				= "AWDPP3";	
	public static final String AWDMBHOME            = "AWDMBHOME"; 
	public static final String AWDMBESSENTIAL       = "AWDMBESSENTIAL";
	public static final String AWDSHARESPACE        = "AWD4NC";
	public static final String PHILIPS_COUPON_CODE = "Philips2";
	public static final String INTRO_COUPON_CODE = "PriritiaSpecial";
	public static final String AWD_AFFILIATE_ID = "200049383";
	/**
	 * Put into the cart URL as the backlink value when no user is known yet; getFinalPaymentUrl
	 * swaps it for the encoded back link, and it holds none of the separator characters, so it
	 * survives their conversion.
	 */
	public static final String PLACE_HOLDER_BACK_LINK = "[BACK_LINK]";
	public static final String QUANTITY_PRICE_RESTRICTION = "qpc";					// Parameter for quantity-price-restriction.
	public static final String CLIENT = "CLIENT";									// This is passed in from client.
	public static final String WEB_PRICING = "WEB_PRICING";							// This is passed in from web browser's pricing page (i.e. products/pricing.jsp)
	/**
	 * Shared by all requests and keyed by alliance id; an alliance with no entry, such as AWDDAS
	 * or AWDSHARESPACE, gets the default pricing page from getBackLinkUrl.
	 */
	public static Hashtable backLinkUrls = new Hashtable();							// table for back link URLs.
	static {
		// The URLs are built once, when the class loads, so later changes to the server
		// configuration do not reach this table.
		backLinkUrls.put(PHILIPS, lorlelin.summit.util.ServerConfig.getPririTiaURL() + "/products/philipsPricing.jsp");			// Back link to philipsPricing page
		backLinkUrls.put(PHILIPS_CAMERA, lorlelin.summit.util.ServerConfig.getPririTiaURL() + "/products/philipsPricing.jsp");
		backLinkUrls.put(PHILIPS_WEB, lorlelin.summit.util.ServerConfig.getPririTiaURL() + "/products/philipsPricing.jsp");
		backLinkUrls.put(AWDMBO, lorlelin.summit.util.ServerConfig.getServerURL() + "get/awdMBOPricing.jsp");
		backLinkUrls.put(AWDNAS, lorlelin.summit.util.ServerConfig.getServerURL() + "get/awdNasPricing.jsp");
		backLinkUrls.put(AWDPP3, lorlelin.summit.util.ServerConfig.getServerURL() + "get/awdPP3Pricing.jsp");
		backLinkUrls.put(AWDMBHOME, lorlelin.summit.util.ServerConfig.getServerURL() + "get/awdMBHMBEPricing.jsp");     // back link to AWDMBHMBEPricing page
		backLinkUrls.put(AWDMBESSENTIAL, lorlelin.summit.util.ServerConfig.getServerURL() + "get/awdMBHMBEPricing.jsp");
	}
	
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		System.out.println("***Enter Element5Entry.java*** ");
		// A user item id of -1 from this manager means the session has no logged-in user.
		lorlelin.webTop.server.webPage.SessionManager	mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		MessageManager.updateMessageHistory(request);
	
		String productId			= null;
		String quickBuy				= null;
		String currencies			= null;
		String coupon				= null;
		String coupon2				= null;
		String userId				= null;
		String buyLinkSource		= WEB_PRICING;
		String userIdFromPricing	= null;
		String visitedEupmp			= null;
		String visitedAwdnasp		= null;
		String visitedAwdmbop		= null;	
		String visitedAwdpp3p		= null;
		String visitedAwdMBHMBEp    = null;
		String visitedAwdSHSPp      = null;
		String affiliateID			= null;
		String backlink				= null;
		String styleFrom			= null;
		String affiliate			= null;
		
		int userItemID = -1;
		
		// A message history id, if given, is used as the buy link source.
		try{
			// With no HMHID the source stays WEB_PRICING; it later tags the affiliate value and
			// HADDITIONAL1.
			String HMHID = request.getParameter("HMHID");
			if(HMHID != null) buyLinkSource = HMHID;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		// Each parameter falls back to the second argument; productId defaults to the premium
		// annual product, which the alliance swap further down checks for.
		productId = lorlelin.servlet.util.RequestParams.getParameterString(PRODUCT_ID, PREMIUM_ANNUAL_0807_PRODUCT_ID, request);
		quickBuy = lorlelin.servlet.util.RequestParams.getParameterString(QUICK_BUY, "", request);
		currencies = lorlelin.servlet.util.RequestParams.getParameterString(CURRENCIES, DEFAULT_CURRENCIES, request);
		coupon = lorlelin.servlet.util.RequestParams.getParameterString(COUPON1, "", request);
		coupon2 = lorlelin.servlet.util.RequestParams.getParameterString(COUPON2, "", request);
		userId = lorlelin.servlet.util.RequestParams.getParameterString(HADDITIONAL2_FROM_CLIENT, "", request);
		userIdFromPricing = lorlelin.servlet.util.RequestParams.getParameterString(HADDITIONAL2_FROM_PRICING, "", request);
		visitedEupmp = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_EUROPEAN_PRICING_PAGE, "", request);
		visitedAwdnasp = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_AWD_NAS_PRICING_PAGE, "", request);
		visitedAwdmbop = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_AWD_MBO_PRICING_PAGE, "", request);
		visitedAwdpp3p = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_AWD_PP3_PRICING_PAGE, "", request);
		visitedAwdMBHMBEp = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_AWD_MBHMBE_PRICING_PAGE, "", request);  // visited AWDMBHMBEpricing page
		visitedAwdSHSPp   = lorlelin.servlet.util.RequestParams.getParameterString(VISITED_AWD_SHARESPACE_PRICING_PAGE, "", request);     // visited AWD share space pricing page
		backlink = lorlelin.servlet.util.RequestParams.getParameterString(BACK_LINK, "", request);

		userItemID = mgr.getUserItemID();

		System.out.println("***userId: " + userId + " userIdFromPricing: " + userIdFromPricing
						+ " useritemId from session: " + userItemID);

		boolean sendDirectlyToElement5 = false;

		// If userId and userIdFromPricing are both empty, the user id comes from the session.
		// In this case, we have to (for some alliance members) redirect the page to the pricing page 
		// in order to chose a plan. then after choosing a plan, it will be redirect to here.
		// Otherwise, go to last paragraph to send to payment page.
		String allianceID = "A1";
		// "A1" stays the alliance when neither the session nor a decrypted id yields a user, and
		// it has no back-link entry.
		if(userItemID != -1){
			allianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(userItemID);
		}
		// No encrypted id came in, so the only user is the session one; alliances that must choose
		// a plan first are redirected and never reach the cart.
		if(StringFunctions.isEmpty(userId) && StringFunctions.isEmpty(userIdFromPricing) == true){
			// should we redirect to pricing page?
			if(userItemID != -1){
				allianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(userItemID);
				System.out.println("***allianceId: " + allianceID);
				if( (allianceID.equals(PHILIPS) || allianceID.equals(PHILIPS_CAMERA)) && StringFunctions.isEmpty(visitedEupmp)){	
					// The encrypted id goes out as hadditional2, which is
					// HADDITIONAL2_FROM_PRICING, so when the pricing page sends the user back the
					// else branch below handles the request.
					response.sendRedirect(getPricingUrl(allianceID) + "?hadditional2="+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(userItemID)));  
					return;
				}
				else if((allianceID.equals(AWDNAS) && StringFunctions.isEmpty(visitedAwdnasp)) 
					|| (allianceID.equals(AWDMBO) && StringFunctions.isEmpty(visitedAwdmbop)) 
					|| (allianceID.equals(AWDPP3) && StringFunctions.isEmpty(visitedAwdpp3p))) { 
						response.sendRedirect(getPricingUrl(allianceID) + "?hadditional2="+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(userItemID)));  
						return;
				}
			}
		}
		else{

			if(StringFunctions.isEmpty(userId) == false && StringFunctions.isEmpty(buyLinkSource)) buyLinkSource = CLIENT;	// If it is passed in from client, use client as source.
			// The client value wins over the pricing value; the hex text is turned back into bytes
			// and decrypted into the user item id.
			userItemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString( (StringFunctions.isEmpty(userId) == false) ? userId : userIdFromPricing));
		
			if(userItemID != -1){
				String encName = lorlelin.webTop.server.UserItemQueries.getUsername(userItemID);
				if(encName != null) {
					// A known user skips the failed-login forwarding at the end and goes straight
					// to the cart.
					sendDirectlyToElement5 = true;
					String encPwd = lorlelin.webTop.server.UserItemQueries.getPassword(userItemID);
					String name = encName;
					String pwd = encPwd;
					// Logs the session in as this user; the final redirect reads
					// mgr.getUserItemID() again after this.
					mgr.login(name, pwd);
	
					allianceID = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(userItemID);
					affiliate = allianceID;

					if((allianceID.equals(AWDNAS) && StringFunctions.isEmpty(visitedAwdnasp)) // for AWDNAS customer only
					   || (allianceID.equals(AWDMBO) && StringFunctions.isEmpty(visitedAwdmbop)) //for MBO customer only
					   || (allianceID.equals(AWDPP3) && StringFunctions.isEmpty(visitedAwdpp3p)) //for PP3 customer only
                       || ((((allianceID.equals(AWDMBHOME))|| (allianceID.equals(AWDMBESSENTIAL)))                    //for MB @ home, MB essential and share space customers
                            && StringFunctions.isEmpty(visitedAwdMBHMBEp)
					        || allianceID.equals(AWDSHARESPACE))
					       && StringFunctions.isEmpty(visitedAwdSHSPp)) 	) {

						// Same round trip as in the session branch: the pricing page returns here
						// with the id in hadditional2.
						response.sendRedirect(getPricingUrl(allianceID) + "?hadditional2="+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(userItemID))); 
					   	return;
					}
					// Re-set the product Id. Though we must respect wht a user may select,
					// if they under an Alliance we must use their Alliance price.
					if(!StringFunctions.isEmpty(allianceID) && productId == PREMIUM_ANNUAL_0807_PRODUCT_ID) {
						// The swap only happens when the request left productId at its default; an
						// explicit product choice is kept.
						if (allianceID.equals(PHILIPS) || allianceID.equals(PHILIPS_CAMERA)) 
							productId = DISCOUNTED_PHILIPS_ANNUAL_PRODUCT_ID;
						else if(allianceID.equals(AWDNAS))	// else if is necessary to make sure Philips user still go here rather than below.
							productId = WD_ANYWHERE_ACCESS_ANNUAL_0807_PRODUCT_ID;
					}						
				}
			}
		}
		affiliate = allianceID;
		/*
		 * Currency configuration. 
		 */
		if(StringFunctions.isEmpty(allianceID) == false && (allianceID.equals(PHILIPS) || allianceID.equals(PHILIPS_CAMERA))) currencies = "EUR,GBP,USD";
			
		// The plain annual product is always replaced by its discounted id.
		if(productId.equals(ANNUAL_PRODUCT_ID)){
			productId = DISCOUNTED_ANNUAL_PRODUCT_ID;
		}
		else if(productId.equals(AWD_NAS_ANNUAL_PRODUCT_ID) || productId.equals(AWD_NAS_MONTHLY_PRODUCT_ID) ||
				productId.equals(WD_ANYWHERE_ACCESS_ANNUAL_0807_PRODUCT_ID ) || productId.equals(WD_ANYWHERE_ACCESS_MONTHLY_0807_PRODUCT_ID )){
			// Any of the four NAS or Anywhere Access products adds a stylefrom parameter, always
			// set to the NAS annual id.
			styleFrom = AWD_NAS_ANNUAL_PRODUCT_ID;
		}
		
		System.out.println("***productId: " + productId + " coupon: " + coupon + " styleFrom: " + styleFrom + " affiliate: " + affiliate);
		// Built with '^' for '?', '!' for '&' and '@' for '='; this raw form is also what
		// doFailedLoginForwarding receives.
		StringBuffer element5UrlSB = new StringBuffer(ELEMENT5_URL + "^" + PRODUCT_ID + "@" + productId);
		if(!StringFunctions.isEmpty(quickBuy)) element5UrlSB.append("!" + QUICK_BUY + "@" + quickBuy);
		element5UrlSB.append("!" + CURRENCIES + "@" + currencies);
		if(!StringFunctions.isEmpty(styleFrom)) element5UrlSB.append("!" + Element5Entry.STYLE_FROM + "@" + Element5Entry.AWD_NAS_ANNUAL_PRODUCT_ID);
		// Joins the alliance and the link source, e.g. AWDNAS with no HMHID gives
		// "affiliate@AWDNAS_WEB_PRICING".
		if(!StringFunctions.isEmpty(affiliate)) element5UrlSB.append("!" + Element5Entry.AFFILIATE + "@" + affiliate + "_" + buyLinkSource);
		if(!StringFunctions.isEmpty(affiliateID)) element5UrlSB.append("!" + Element5Entry.AFFILIATE_ID + "@" + affiliateID);
		if(!StringFunctions.isEmpty(coupon2)) element5UrlSB.append("!" + Element5Entry.COUPON2 + "@" + coupon2);
		
		if(userItemID != -1){	
			// URLEncoder encodes '!', '@' and '^', so the back link put in here before conversion
			// keeps none of the separator characters.
			backlink = URLEncoder.encode(getBackLinkUrl(allianceID), "UTF-8");
			element5UrlSB.append("!" + Element5Entry.BACK_LINK + "@" + backlink);	// Put back link.
		}
		else{
			element5UrlSB.append("!" + Element5Entry.BACK_LINK + "@" + PLACE_HOLDER_BACK_LINK);	// Replaced with the actual back link in getFinalPaymentUrl.
		}
		System.out.println("***backlink: " + backlink);
			
		if(!StringFunctions.isEmpty(buyLinkSource)) element5UrlSB.append("!" + Element5Entry.HADDITIONAL1 + "[" + productId + "]" + "@" + buyLinkSource);
		element5UrlSB.append("!" + Element5Entry.QUANTITY_PRICE_RESTRICTION + "@" + 1);
		// Left with an empty value on purpose: the encrypted user id appended after conversion
		// becomes its value.
		element5UrlSB.append("!" + Element5Entry.HADDITIONAL2 + "[" + productId + "]" + "@");
	
		System.out.println("***element5Url: " + element5UrlSB);
		
		// Conversion runs before the user id is appended, so the hex text is never scanned for
		// separators.
		StringBuffer element5FinalUrlSB = new StringBuffer(getFinalPaymentUrl(element5UrlSB.toString(), allianceID));

		// When the user was not found from the request, the redirect only happens if
		// doFailedLoginForwarding returns false; a visited flag counts as true only when it equals
		// "Y".
		if (sendDirectlyToElement5 ||!mgr.doFailedLoginForwarding(request, response, element5UrlSB.toString(), (visitedEupmp.equals("Y") ? true : false), (visitedAwdnasp.equals("Y") ? true : false), (visitedAwdmbop.equals("Y") ? true : false), mgr)) {
			System.out.println("***finalUrl: " + element5FinalUrlSB.toString());

			String encruptedUserID = PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(mgr.getUserItemID()));
			// Example: a URL ending "...&HADDITIONAL2[300174801]=" gets the hex id of the current
			// session user added as the value.
			String redirectUrl = element5FinalUrlSB.append(encruptedUserID).toString();
			if(element5FinalUrlSB.indexOf(encruptedUserID) >= 0){
				redirectUrl = element5FinalUrlSB.toString();
			}
			response.sendRedirect(redirectUrl);
		}
	}

	/**
	 * Turns the '^', '!' and '@' separators into '?', '&' and '=', fills in the back link
	 * placeholder and renames COUPON2 to COUPON1.
	 */
	public static String getFinalPaymentUrl(String url, String allianceID)
	{
		// Every swap trades one character for one, so the length and the loop index stay valid;
		// e.g. "X^productid@1!qpc@1" becomes "X?productid=1&qpc=1".
		StringBuffer retUrl = new StringBuffer(url);
		for (int i = 0; i < retUrl.length(); i++) {
			if (retUrl.charAt(i) == '!') {
				retUrl.replace(i, i + 1, "&");
			} else if (retUrl.charAt(i) == '^') {
                retUrl.replace(i, i + 1, "?");
			} else if (retUrl.charAt(i) == '@') {
                retUrl.replace(i, i + 1, "=");
			}
		}
		// The back link is looked up again here, so a URL that already holds a real back link is
		// only searched for a placeholder it doesn't contain.
		String backLinkUrl = getBackLinkUrl(allianceID);
		String urlEncodedBacklinkUrl = "";
		try{
			urlEncodedBacklinkUrl = URLEncoder.encode(backLinkUrl, "UTF-8");
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
		retUrl = new StringBuffer(StringFunctions.replaceAll(retUrl.toString(), PLACE_HOLDER_BACK_LINK, urlEncodedBacklinkUrl));
		// Every occurrence of the text COUPON2 is renamed, so a coupon passed as COUPON2 reaches
		// the cart under the COUPON1 name.
		retUrl = new StringBuffer(StringFunctions.replaceAll(retUrl.toString(), COUPON2, COUPON1)); 
		
		System.out.println("***getFinalPaymentUrl: " + retUrl);
		return retUrl.toString();
	}
	
	public static String getPricingUrl(String allianceId)
	{
		// The pricing page for an alliance is chosen entirely by WebURLManager.getBuyUrl.
		return lorlelin.webTop.server.utilities.WebURLManager.getBuyUrl(allianceId);
	}
	
	/**
	* Get Back link url giving alliance's id.
	*/
	public static String getBackLinkUrl(String allianceID)
	{
		// Every alliance without an entry in backLinkUrls, including the "A1" default, ends up on
		// this pricing page.
		String url = lorlelin.summit.util.ServerConfig.getPririTiaURL() + "/products/pricing.jsp";		// This is default back link URL.
		if(backLinkUrls.get(allianceID) != null){
			url = (String)backLinkUrls.get(allianceID);
		}
			
		System.out.println("***allianceid:" + allianceID + " getBackLinkUrl url: " + url);
		return url;
	}
	/**
	* For test purpose.
	*/
	public static void main(String[] args)
	{
		// Encrypts a sample id and decrypts a sample hex string through the same PropertyFile
		// helpers doGet uses, printing both results.
		int uID = 17905221; // user id
		String encryptedUID = PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(uID));
		System.out.println("***encryptedUID: " + encryptedUID);
		
		String userId = "6945AD662A22D767";
		int userItemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(userId));
		System.out.println("***userItemID: " + userItemID);
	}
}
