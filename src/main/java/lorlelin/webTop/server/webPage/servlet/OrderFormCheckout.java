/*
 * Renders the order checkout page. It first checks the login, then reads the billing address,
 * payment option, coupon and card fields from the request. It looks up the product name, option
 * name and price for the payment option and fills the body template by a fixed run of placeholder
 * calls. The card expiry and name fall back to stored billing data from the session, and the card
 * section's error markers come from request attributes. The filled body then goes into the shared
 * outer template with a title and menu. The calls carry no placeholder names, so their number and
 * order must match the templates exactly.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.FormChoices;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.webTop.server.webPage.SessionManager;

public class OrderFormCheckout extends HttpServlet
{
	public static String TITLE_STRING = "Exampleco Order Form Checkout";
	/**
	 * Both templates are loaded once in init and shared by all requests; each request builds its
	 * own HtmlMaker from them.
	 */
	private HtmlTemplate bodyHtmlMakerTemplate;
	private HtmlTemplate templateHtmlMakerTemplate;

	public void init(ServletConfig config)  throws ServletException
	{
		super.init(config);
		bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1)+"OrderFormCheckout.html");
		templateHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1)+"Template.html");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// POST is handled exactly like GET, so the form may be submitted either way.
		doGet(req,resp);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		SessionManager sessionManager = new SessionManager(req);
		// A true result means the login forwarding has taken over the response, so nothing more
		// may be written.
		if (sessionManager.doFailedLoginForwarding(req, resp) == true)
			return;
		
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
		resp.setContentType("text/html");
		RequestParams.setNoCaching(resp);

		// Billing address
		String address = RequestParams.getParameterString("address", "", req);
		// Every field defaults to "", so the isEmpty checks and encodeHtml below never get null
		// from these reads.
		String city = RequestParams.getParameterString("city", "", req);
		String state = RequestParams.getParameterString("state", "", req);
		String otherRegion = RequestParams.getParameterString("other_region", "", req);
		String zip = RequestParams.getParameterString("zipcode", "", req);
		String country = RequestParams.getParameterString("country", "", req);
		String otherCountry = RequestParams.getParameterString("other_country", "", req);
		String phone = RequestParams.getParameterString("phone_number", "", req);

		// Product and Coupon code
		String couponCode = RequestParams.getParameterString("coupon_code", "", req);
		String paymentOptionID = RequestParams.getParameterString("payment_option_id", "", req);

		// CC information
		String ccType = RequestParams.getParameterString("cc_type", "", req);
		String ccNum = RequestParams.getParameterString("cc_num", "", req);
		String ccExpireMonth = RequestParams.getParameterString("exp_month", "", req);
		String ccExpireYear = RequestParams.getParameterString("exp_year", "", req);
		String nameOnCard = RequestParams.getParameterString("name_on_card", "", req);
		String cvv = RequestParams.getParameterString("cvv_value", "", req);

		StringBuffer bodyContents = new StringBuffer(4096);
		// Body output goes to this buffer rather than the response, so it can later be placed
		// inside the outer template.
		bodyHtmlMaker.reset(bodyContents);

		System.out.println("***OrderFormAddress.populateAddressInfo() address: "+address);
		System.out.println("***OrderFormAddress.populateAddressInfo() city: "+city);
		System.out.println("***OrderFormAddress.populateAddressInfo() state: "+state);
		System.out.println("***OrderFormAddress.populateAddressInfo() otherRegion: "+otherRegion);
		System.out.println("***OrderFormAddress.populateAddressInfo() zip: "+zip);
		System.out.println("***OrderFormAddress.populateAddressInfo() country: "+country);
		System.out.println("***OrderFormAddress.populateAddressInfo() otherCountry: "+otherCountry);
		System.out.println("***OrderFormAddress.populateAddressInfo() phone: "+phone);

		System.out.println("***OrderFormAddress.populateAddressInfo() paymentOptionID: "+paymentOptionID);
		System.out.println("***OrderFormAddress.populateAddressInfo() ccType: "+ccType);
		System.out.println("***OrderFormAddress.populateAddressInfo() ccExpireMonth: "+ccExpireMonth);
		System.out.println("***OrderFormAddress.populateAddressInfo() ccExpireYear: "+ccExpireYear);
		System.out.println("***OrderFormAddress.populateAddressInfo() nameOnCard: "+nameOnCard);

		StringBuffer price = new StringBuffer();
		// The amount stays "" when no payment option was sent; a non-numeric id makes parseInt
		// throw, and that is not caught here.
		String amount = !StringFunctions.isEmpty(paymentOptionID) ? UserItemQueries.getPaymentAmount(Integer.parseInt(paymentOptionID)).toString() : "";
		String initialCharge = "";
		if (!StringFunctions.isEmpty(paymentOptionID))
		{
			String productName = UserItemQueries.getProductName(Integer.parseInt(paymentOptionID));
			// The product name and option name fill two placeholders; the else branch fills the
			// same two with "" so every later position stays aligned.
			bodyHtmlMaker.doReplace(productName);
			
			String optionName = UserItemQueries.getOptionName(Integer.parseInt(paymentOptionID));
			bodyHtmlMaker.doReplace(optionName);
			
			// check if product is monthly special plan
			if (optionName.equalsIgnoreCase(FormChoices.MONTHLY_SPECIAL))
			{
				// Example: an initial charge of 9.95, a term of 6 from getInitialTerm and an
				// amount of 19.95 give "$9.95 for 6 months<br>then $19.95 " followed by
				// FormChoices.MONTHLY.
				initialCharge = UserItemQueries.getInitialCharge(Integer.parseInt(paymentOptionID)).toString();
				price.append("$"+initialCharge);
				int initialTerm = UserItemQueries.getInitialTerm(3);
				price.append(" for "+initialTerm+" months<br>then ");
				price.append("$"+amount+" "+FormChoices.MONTHLY);
			}
			else
			{
				// Any other option shows the amount followed by the option name, e.g. "$49.95 "
				// plus optionName.
				price.append("$"+amount+" "+optionName);
			}
		}
		else
		{
			bodyHtmlMaker.doReplace("");
			bodyHtmlMaker.doReplace("");
		}
		System.out.println("***OrderFormAddress.populateAddressInfo() amount: "+amount);
		// The price is inserted without escaping, because it may carry a <br> tag; it is empty
		// when no payment option was given.
		bodyHtmlMaker.doReplace(price);
		
		bodyHtmlMaker.doReplace(encodeHtml(couponCode));

		// In the first group of address fields, region and country take the free-text "other"
		// values when those are non-empty, and otherwise the chosen state or country.
		bodyHtmlMaker.doReplace(encodeHtml(address));
		bodyHtmlMaker.doReplace(encodeHtml(city));
		bodyHtmlMaker.doReplace(encodeHtml(StringFunctions.isEmpty(otherRegion) ? state : otherRegion));
		bodyHtmlMaker.doReplace(encodeHtml(zip));
		bodyHtmlMaker.doReplace(encodeHtml(StringFunctions.isEmpty(otherCountry) ? country : otherCountry));
	
		// A second run fills a later set of placeholders. It repeats the payment option id, coupon
		// and address fields, adds the phone, and escapes each value for its own position.
		bodyHtmlMaker.doReplace(encodeHtml(paymentOptionID));
		bodyHtmlMaker.doReplace(encodeHtml(couponCode));
		bodyHtmlMaker.doReplace(encodeHtml(address));
		bodyHtmlMaker.doReplace(encodeHtml(city));
		bodyHtmlMaker.doReplace(encodeHtml(StringFunctions.isEmpty(otherRegion) ? state : otherRegion));
		bodyHtmlMaker.doReplace(encodeHtml(zip));
		bodyHtmlMaker.doReplace(encodeHtml(StringFunctions.isEmpty(otherCountry) ? country : otherCountry));
		bodyHtmlMaker.doReplace(encodeHtml(phone));

		// getCCInfoFromDB returns month, year and name in that order. populateCCInfo takes the
		// name second, so ccInfo[2] is passed before ccInfo[0] and ccInfo[1].
		String[] ccInfo = getCCInfoFromDB(ccExpireMonth, ccExpireYear, nameOnCard, sessionManager);
		System.out.println("***ccExpireMonth: "+ccExpireMonth);
		System.out.println("***ccExpireYear: "+ccExpireYear);
		System.out.println("***nameOnCard: "+nameOnCard);
		populateCCInfo(ccType, ccInfo[2], ccNum, ccInfo[0], ccInfo[1], cvv, bodyHtmlMaker, req);

		// The body is finished before the outer template starts writing to the response; its
		// buffered text is inserted last.
		bodyHtmlMaker.close();

		templateHtmlMaker.reset(resp);
		// The outer template is filled in order: title, focus, menu, body.
		templateHtmlMaker.doReplace(TITLE_STRING);
		
		WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
		
		// create menu
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(12, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
		templateHtmlMaker.doReplace(menuContents.toString());
		
		templateHtmlMaker.doReplace(bodyContents.toString());
		templateHtmlMaker.close();
	}


	/**
	 * Fills the card section. For each field it first picks the "error" or "none" switch branch
	 * from a boolean request attribute, where an absent attribute means false, and then writes the
	 * escaped value. The card type sets "selected" on at most one of the two options, so any other
	 * type leaves both unselected. The parameters come in the order type, name, number, month,
	 * year, cvv.
	 */
	public static void populateCCInfo(String ccType, String nameOnCard,
			String ccNum, String ccExpireMonth, String ccExpireYear, String cvv, HtmlMaker bodyHtmlMaker, HttpServletRequest req)
	{
		System.out.println("***ccType: "+ccType);
		System.out.println("***ccExpireMonth: "+ccExpireMonth);
		System.out.println("***ccExpireYear: "+ccExpireYear);
		System.out.println("***nameOnCard: "+nameOnCard);
		
		// CC incorrect information handling
		boolean isCCTypeEmpty = RequestParams.getAttributeBoolean("CC_TYPE_EMPTY", false, req);
		boolean isCCNumEmpty = RequestParams.getAttributeBoolean("CC_NUM_EMPTY", false, req);
		boolean isCCNumInvalid = RequestParams.getAttributeBoolean("INVALID_CC_NUM", false, req);
		boolean isExpMonthEmpty = RequestParams.getAttributeBoolean("EXP_MONTH_EMPTY", false, req);
		boolean isExpYearEmpty = RequestParams.getAttributeBoolean("EXP_YEAR_EMPTY", false, req);
		boolean isNameOnCardEmpty = RequestParams.getAttributeBoolean("NAME_ON_CARD_EMPTY", false, req);
		boolean isCVVEmpty = RequestParams.getAttributeBoolean("CVV_EMPTY", false, req);

		bodyHtmlMaker.doSwitchDecision(isCCTypeEmpty ? "error" : "none");

		// ccType is never null when it comes from doGet, because its read defaults to "".
		if(ccType.equals(FormChoices.VISA))
			bodyHtmlMaker.doReplace("selected");
		else
			bodyHtmlMaker.doReplace("");

		if(ccType.equals(FormChoices.MASTERCARD))
			bodyHtmlMaker.doReplace("selected");
		else
			bodyHtmlMaker.doReplace("");

		bodyHtmlMaker.doSwitchDecision(isNameOnCardEmpty ? "error" : "none");
		bodyHtmlMaker.doReplace(encodeHtml(nameOnCard));

		bodyHtmlMaker.doSwitchDecision(isCCNumEmpty ? "error" : "none");
		// The card number has two switches, "empty" and then "invalid", ahead of its value.
		bodyHtmlMaker.doSwitchDecision(isCCNumInvalid ? "error" : "none");
		bodyHtmlMaker.doReplace(encodeHtml(ccNum));

		bodyHtmlMaker.doSwitchDecision(isExpMonthEmpty ? "error" : "none");
		bodyHtmlMaker.doSwitchDecision(isExpYearEmpty ? "error" : "none");
		
		// The month and year dropdowns are built from FormChoices value and display lists, using
		// the given month and year.
		RequestParams.populatDropdownValue(ccExpireMonth, FormChoices.monthList, FormChoices.monthNameList, bodyHtmlMaker);
		RequestParams.populatDropdownValue(ccExpireYear, FormChoices.yearList, FormChoices.disPlayYearList, bodyHtmlMaker);		

		bodyHtmlMaker.doSwitchDecision(isCVVEmpty ? "error" : "none");
		bodyHtmlMaker.doReplace(encodeHtml(cvv));
	}
	
	/**
	 * @return String[] ccExpireMonth, ccExpireYear, nameOnCard
	 */
	public static String[] getCCInfoFromDB(String ccExpireMonth, String ccExpireYear, String nameOnCard, 
			SessionManager sessionManager)
	{
		// Each slot starts as "", so callers get "" rather than null for any value left missing.
		String[] info = {"", "", ""};
		// -1 means the session holds no stored billing info id.
		int billingInfoID = sessionManager.getSessionInt("BillingInfoID", -1);
		System.out.println("***getCCInfoFromDB() billingInfoID: "+billingInfoID);
		
		// Stored values are loaded only when both month and year are empty and an id exists. The
		// request's name is then overwritten too, even if one was sent. Example: month "", year ""
		// and id 42 take all three values from the queries, while a given month alone loads
		// nothing.
		if (StringFunctions.isEmpty(ccExpireMonth) && StringFunctions.isEmpty(ccExpireYear) && billingInfoID != -1)
		{
			ccExpireMonth = UserItemQueries.getCCExpireMonth(billingInfoID);
			ccExpireYear = UserItemQueries.getCCExpireYear(billingInfoID);
			nameOnCard = UserItemQueries.getNameOnCard(billingInfoID);
		}
		
		// Null query results leave the matching slot as "".
		if (ccExpireMonth != null)
			info[0] = ccExpireMonth;
		if (ccExpireYear != null)
			info[1] = ccExpireYear;
		if (nameOnCard != null)
			info[2] = nameOnCard;
		
		return info;
	}

	/**
	 * Escapes < > & " and ' as entities so a value can't end a tag or a quoted attribute; null
	 * comes back as null. Example: a"<b becomes a&quot;&lt;b.
	 */
	private static String encodeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
