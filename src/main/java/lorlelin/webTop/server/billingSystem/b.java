/*
 * Builds PFProAPI name=value parameter lists for recurring billing profiles (add, modify, cancel,
 * reactivate, inquiry and e-mail change), submits them and returns the reply as a Hashtable, along
 * with date, trial-expiry and logging helpers. Each public process method calls a private
 * construct method, which reads card and address fields from the servlet request and prices from
 * UserItemQueries. The process method then passes that string to processTransaction, which submits
 * it, splits the reply on '&' and '=', and merges the sent pairs into the same table through
 * putSentParams. insertNewProfileInfo and logTransactionResults read START, PAYPERIOD, TERM and
 * AMT from that merged table, so they expect a table built this way. Free-text values are
 * length-tagged so an '&' inside them does not split them, and maskSecrets replaces PWD, ACCT and
 * CVV2 values before parameter lists and merged tables are printed.
 */
package lorlelin.webTop.server.billingSystem;

import com.Verisign.payment.PFProAPI;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.PreparedStatements;
import lorlelin.util.StringFunctions;
import lorlelin.util.DatabaseProperties;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * All members are static, so callers use the class directly and share the lookup tables filled by
 * the static blocks and the single TransactionResults kept in transactionResults.
 */
public class b {

    /**
     * Currency code that getNextBillingDate and updateBillingEmail pass as the currency argument
     * of the process methods.
     */
    public	static final  String USD 			= "USD";
	/**
	 * Host, port and timeout given to PFProAPI.CreateContext before every submission; the Integer
	 * constants are unboxed with intValue() at that call.
	 */
	public	static final String HOSTADDRESS 	= "test-payflow.verisign.com";
	public	static final Integer HOSTPORT 		= Integer.decode("443");
	public	static final Integer TIMEOUT 		= Integer.decode("30");
	
	// VeriSign authentication
	public	final static String VERISIGN_PWD		="YOUR_VERISIGN_PASSWORD";	
	
	/**
	 * Sent both as VENDOR and as USER in every parameter list built here.
	 */
	public	final static String VENDOR				= "examplevendor";

	/**
	 * Sent as RETRYNUMDAYS in every add and reactivate profile list.
	 */
	public	final static int RETRY_NUM_DAYS 		= 6;
	/**
	 * Upper limit for MAXFAILPAYMENTS: constructRecurAddParams sends a profile's term instead when
	 * that term is non-zero and smaller, so a term of 2 sends 2 while terms 0 and 5 send 3;
	 * reactivation always sends this value as is.
	 */
	public	final static int MAX_FAIL_PAYMENTS 		= 3;
	
	/**
	 * Proxy settings passed to CreateContext together with the host settings: an empty address,
	 * port 0 and empty logon and password.
	 */
	public	static final String PROXYADDRESS 		= "";
	public	static final Integer PROXYPORT 			= Integer.decode("0");
	public	static final String PROXYLOGON 			= "";
	public	static final String PROXYPASSWORD 		= "";	
	
	/**
	 * Created on the first getTransactionResults call and returned by every later call.
	 */
	private static TransactionResults transactionResults = null;

	/**
	 * Field names used both when building parameter lists and as keys into the Hashtable from
	 * processTransaction; because that table also holds the sent pairs, names such as START, TERM
	 * and AMT can be read back after a submission.
	 */
	public static final String TRXTYPE 				= "TRXTYPE";
	public static final String ACTION 				= "ACTION";
	public static final String PROFILENAME 			= "PROFILENAME";
	public	static final String START 				= "START";
	public static final String PAYPERIOD 			= "PAYPERIOD";
	public static final String TERM 				= "TERM";
	public static final String NAME 				= "NAME";
	public static final String STREET 				= "STREET";
	public static final String ZIP 					= "ZIP";
	public static final String BILLINGEMAIL			= "BILLINGEMAIL";

	public static final String AMT 					= "AMT";
	public static final String OPTIONALTRX 			= "OPTIONALTRX";
	public static final String OPTIONALTRXAMT 		= "OPTIONALTRXAMT";
	
	public static final String BILLINGINFOID		= "BILLINGINFOID";
	public static final String CCTYPE				= "CCTYPE";
	
	public static final String CCNUM		 		= "CCNUM";		
	public static final String CCEXPIRMONTH	 		= "CCEXPIRMONTH";
	public static final String CCEXPIREYEAR	 		= "CCEXPIREYEAR";		
	
	/**
	 * Reply fields that logTransactionResults copies into the transaction log, each replaced by an
	 * empty string when absent.
	 */
	public static final String RESULT 				= "RESULT";
	public static final String RPREF				= "RPREF";
	
	public static final String PROFILEID			= "PROFILEID";
	public static final String RESPMSG				= "RESPMSG";

	public static final String AVSADDR				= "AVSADDR";
	public static final String AVSZIP				= "AVSZIP";
	public static final String CVV2MATCH			= "CVV2MATCH";
	public static final String AUTHCODE				= "AUTHCODE";		
	
	public static final String STATUS	            = "STATUS";
	public static final String IAVS					= "IAVS";
	/**
	 * Read by getNextBillingDate from a recurring inquiry reply; when it is absent that method
	 * returns an empty string.
	 */
	public static final String NEXTPAYMENT			= "NEXTPAYMENT";
	
	public static final String TRXPNREF 			= "TRXPNREF";
	public static final String TRXRESULT 			= "TRXRESULT";
	public static final String TRXRESPMSG 			= "TRXRESPMSG";
   
	public static final String TRANSACTIONID		= "TRANSACTIONID";
	public static final String TIMESTAMP 			= "TIMESTAMP";	

	public static final String  CANCEL_EFFECTIVE_DATE		= "EFFECIVEDATE";
	
	// Payment Period
	public static final String MONT 				= "MONT";
	/**
	 * PAYPERIOD codes that getVeriSignPayPeriod returns for cycles of 1, 3, 6 and 12 months.
	 */
	public static final String QTER 				= "QTER";
	public static final String SMYR				 	= "SMYR";
    public static final String YEAR 				= "YEAR";		

	/**
	 * One-letter TRXTYPE codes; SALE and AUTHORIZATION are also sent as OPTIONALTRX values in add,
	 * modify and reactivate lists, and four of the codes key transactionTypes.
	 */
	public static final String AUTHORIZATION 		= "A";
	public static final String RECURRING			= "R";
	public static final String SALE 				= "S";
	public static final String INQUIRY 				= "I";				
	public static final String DELAYED_CAPTURE 		= "D";				
	public static final String CREDIT 				= "C";
	public static final String VOID 				= "V";
	
	// $1.00
	public static final BigDecimal AUTH_AMOUNT		= new BigDecimal(1.0);			
	public static final BigDecimal FAIL_AMOUNT		= new BigDecimal(1013.0);
	
	/**
	 * Zero that Coupon compares the rounded cash credit against; compareTo ignores scale, so a
	 * credit of 0.00 counts as not positive.
	 */
	public static BigDecimal zeroBigDecimal			= new BigDecimal(0.0);

	//for add, modify , cancel, inquiry, payment	
	public static final String ACTION_ADD			= "A";
	/**
	 * ACTION codes for TRXTYPE=R lists: add, modify, cancel, reactivate and the two recurring
	 * inquiries each send one, while the time-range inquiry sends no ACTION.
	 */
	public static final String ACTION_MODIFY		= "M";
	public	static final String ACTION_CANCEL		= "C";
	public static final String ACTION_INQUIRY		= "I";
	public	static final String ACTION_PAYMENT		= "P";
	public 	static final String ACTION_REACTIVATE	= "R";
	
	public static final String MONTHLY_PAYMENTID	= "1";
	public static final String YEARLY_PAYMENTID		= "2";
	public static final String SPEACIAL_MONTHLY_PAYMENTID	= "3";

	// Time specifications
	public static final int LAST_HOUR 					= 23;
	public static final int LAST_MINUTE 				= 59;
	public static final int LAST_SECOND 				= 59;
	public static final int FIRST_HOUR 					= 0;
	public static final int FIRST_MINUTE 				= 0;
	public static final int FIRST_SECOND 				= 0;	
	
    // Transaction type 
    public static final String TRANSACTION_TYPE_SALE 			= "Sale";
	/**
	 * Display names that transactionTypes maps the one-letter codes to.
	 */
	public static final String TRANSACTION_TYPE_AUTHORIZATION 	= "Authorization";
	public static final String TRANSACTION_TYPE_INQUIRY 		= "Inquiry";
	public static final String TRANSACTION_TYPE_RECURRING 		= "Recurring";	

	// trial length
    public static int DAYS_PER_MONTH						= 30;
    /**
     * Evaluated once when the class loads, so a later change to DAYS_PER_MONTH does not change
     * this value; with 30 days per month it is 30.
     */
    public static int STANDARD_TRIAL_LENGTH 				= DAYS_PER_MONTH * 1;
    /**
     * Maps a trial type Integer, as returned by BillingStatusManager.getTrialType, to a trial
     * length in days; getTrialExpireTime unboxes the value and multiplies it by one day in
     * milliseconds.
     */
    public static Hashtable TRIAL_LENGTH_LOOKUP 			= new Hashtable();
    
    // trial type -> trial length in days
    static{
	    // Month-based entries use DAYS_PER_MONTH at class load, so with 30 the key 8192 maps to 60
	    // days and 16384 to 90, while 45 and 365 are fixed.
	    TRIAL_LENGTH_LOOKUP.put(new Integer(2), new Integer(DAYS_PER_MONTH * 1));
	    TRIAL_LENGTH_LOOKUP.put(new Integer(4096), new Integer(45));
	    TRIAL_LENGTH_LOOKUP.put(new Integer(8192), new Integer(DAYS_PER_MONTH * 2));
	    TRIAL_LENGTH_LOOKUP.put(new Integer(16384), new Integer(DAYS_PER_MONTH * 3));
	    TRIAL_LENGTH_LOOKUP.put(new Integer(524288), new Integer((int)365));
    }

	// Used to determine whether to charge the first payment immediately or not
	public static int CHARGE_1ST_PAYMENT_THRESHOLD 			= 30;

	public static long EVALUATOR_END_TIME = SimpleDateFunctions.getTimeInMilliSeconds("PST", 2005, 10, 1, 00, 00, 00);
	
	// transaction type codes and their display names
	public static Hashtable transactionTypes = new Hashtable();
	static {
		// Keys are the same codes sent as TRXTYPE, so a code maps to its display name, e.g. S to
		// Sale; D, C and V have no entry and look up as null.
		transactionTypes.put(SALE, TRANSACTION_TYPE_SALE);
		transactionTypes.put(AUTHORIZATION, TRANSACTION_TYPE_AUTHORIZATION);
		transactionTypes.put(INQUIRY, TRANSACTION_TYPE_INQUIRY);
		transactionTypes.put(RECURRING, TRANSACTION_TYPE_RECURRING);																
	}
	
	public static String VERISIGN			= "VERISIGN";	
	/**
	 * Class to punk up payment option data
	 */
	private static class PaymentOption {
		private String billingCycle 	= null;
		private BigDecimal price		= null;
		private BigDecimal initialCharge = null;
		private int cycleInMonth		= -1;
		private int initialTerm			= -1;
		
		/**
		 * Fills every field from UserItemQueries for the option id: billingCycle is the stored
		 * period text, cycleInMonth is the numeric cycle that constructRecurAddParams converts
		 * with getVeriSignPayPeriod, and initialTerm is used there as a count of months.
		 */
		PaymentOption(int paymentOptionID) {
			billingCycle = lorlelin.webTop.server.UserItemQueries.getPaymentPeriod(paymentOptionID);
			price = lorlelin.webTop.server.UserItemQueries.getPaymentAmount(paymentOptionID);
			initialCharge = lorlelin.webTop.server.UserItemQueries.getInitialCharge(paymentOptionID);
			cycleInMonth = lorlelin.webTop.server.UserItemQueries.getPaymentPeriodInMonth(paymentOptionID);
			initialTerm = lorlelin.webTop.server.UserItemQueries.getInitialTerm(paymentOptionID);
		}
		public String getBillingCycle() {
			return billingCycle;
		}
		public BigDecimal getPrice() {
			return price;
		}
		public BigDecimal getInitialCharge() {
			return initialCharge;
		}
		public int getCycleInMonth() {
			return cycleInMonth;
		}
		public int getInitialTerm() {
			return initialTerm;
		}
	}	
	/**
	 * Class to punk up coupon code related data
	 */
	private static class Coupon {
		private int percentage			= -1;
		private int percentTerm			= -1;
		private BigDecimal cashCredit	= null;
		private int cashWaiting			= -1;
		
		/**
		 * Runs one promotions query per field, each keyed on couponCode and paymentOptionID, with
		 * -1 or 0.0 as the last argument of the lookup; constructRecurAddParams reads only
		 * percentage and percentTerm.
		 */
		Coupon(String couponCode, int paymentOptionID) {
			percentage = PreparedStatements.getInt("select percentage from promotions where couponcode=? and paymentoptionid=?",
					couponCode, paymentOptionID, -1);
			percentTerm = PreparedStatements.getInt("select percentterm from promotions where couponcode=? and paymentoptionid=?",
					couponCode, paymentOptionID, -1);
			// The double is wrapped in a BigDecimal and rounded to two places half-up, so 5.0
			// becomes 5.00 and the 0.0 fallback becomes 0.00.
			cashCredit = (new BigDecimal(PreparedStatements.getDouble("select cashcredit from promotions where couponcode=? and paymentoptionid=?", 
							couponCode, paymentOptionID, 0.0))).setScale(2, BigDecimal.ROUND_HALF_UP);
			// cashWaiting is looked up only for a credit above zero and otherwise keeps -1.
			if (cashCredit.compareTo(b.zeroBigDecimal) > 0) {
				cashWaiting = PreparedStatements.getInt("select percentterm from promotions where couponcode=? and paymentoptionid=?", 
						couponCode, paymentOptionID, -1);
			}
		}
		public int getPercentage() {
			return percentage;
		}
		public int getPercentTerm() {
			return percentTerm;
		}
		public BigDecimal getCashCredit() {
			return cashCredit;
		}
		public int getCashWaiting() {
			return cashWaiting;
		}
	}

	/**
	 * Replace the values of password, card number and CVV2 fields so they can be logged
	 * @param text: a parameter list or a printed Hashtable
	 * @return the text with the sensitive values masked
	 */
	private static String maskSecrets(String text) {
		// A null text is returned as null rather than raising an exception in replaceAll.
		if (text == null) {
			return null;
		}
		// Keeps the name and any length tag and replaces the value up to the next '&', ',' or '}',
		// which covers both parameter lists and Hashtable.toString output: "PWD=abc&ZIP=1" becomes
		// "PWD=****&ZIP=1", "{ACCT=1234, ZIP=1}" becomes "{ACCT=****, ZIP=1}", and the \b keeps a
		// name such as XPWD from matching.
		return text.replaceAll("\\b(PWD|ACCT|CVV2)(\\[\\d+\\])?=[^&,}]*", "$1$2=****");
	}

	/**
	 * Build a name=value pair with a length tag (NAME[n]=value), so that the value is taken
	 * as it is even when it contains '&' or '='
	 * @param name
	 * @param value
	 */
	private static String lengthTagged(String name, String value) {
		// String.valueOf turns a null value into the text "null", tagged with length 4, so the
		// pair is still well formed.
		String v = String.valueOf(value);
		// The tag counts the characters of the value, e.g. lengthTagged("NAME", "A&B") gives
		// "NAME[3]=A&B"; putSentParams relies on this count to read the value back whole.
		return name + "[" + v.length() + "]=" + v;
	}

	/**
	 * Add the name/value pairs of a sent parameter list to the transaction info; a name with a
	 * length tag (NAME[n]=value) takes the next n characters as its value
	 * @param paramList
	 * @param transactionInfo
	 */
	private static void putSentParams(String paramList, Hashtable transactionInfo) {
		// pos always points at the start of the next name; each pass reads one pair and moves pos
		// past the value and the '&' after it.
		int pos = 0;
		while (pos < paramList.length()) {
			int eq = paramList.indexOf('=', pos);
			// With no further '=' the rest of the list is ignored.
			if (eq < 0) {
				break;
			}
			String name = paramList.substring(pos, eq);
			int end;
			int bracket = name.indexOf('[');
			// A name ending in a bracketed number is a length tag: for "NAME[3]=A&B&ZIP=9" the
			// value is the 3 characters after '=', "A&B", and the key stored is "NAME" without the
			// tag.
			if (bracket >= 0 && name.endsWith("]")) {
				// Math.min keeps end inside the list when the tag claims more characters than
				// remain, so a short tail is taken as the whole value; a tag that is not a number
				// makes Integer.parseInt throw NumberFormatException.
				end = Math.min(paramList.length(), eq + 1 + Integer.parseInt(name.substring(bracket + 1, name.length() - 1)));
				name = name.substring(0, bracket);
			} else {
				// An untagged value runs to the next '&' or to the end of the list, so
				// "TRXTYPE=R&TENDER=C" yields R and then C.
				end = paramList.indexOf('&', eq + 1);
				if (end < 0) {
					end = paramList.length();
				}
			}
			String value = paramList.substring(eq + 1, end);
			// The pair is masked before printing so this line prints no PWD, ACCT or CVV2 value,
			// and only the part after the first '=' of the masked text is shown.
			String shownToken = maskSecrets(name + "=" + value);
			System.out.println("***token: " + name + " value: " + shownToken.substring(shownToken.indexOf("=") + 1));
			// This put runs after the reply pairs were stored, so a sent value replaces a reply
			// value under the same name.
			transactionInfo.put(name, value);
			// Skips the '&' that follows the value; when the value ends the list, pos moves past
			// the length and the loop stops.
			pos = end + 1;
		}
	}
	
	/**
	 * Return type: Hashtable containing the nv pair returned in the VeriSign payment response
	 * together with the nv pairs that were sent
	 * @param currency: always USD
	 * @param transType: A for authorization; S for sale; D for delayed capture; C for credit; V for void; 
	 * 					 I for inquiry; R for recurring
	 * @param action: A, C, P, M or I for inquiry
	 */
	private static Hashtable processTransaction(String currency, String transType, String action, String paramList, HttpServletRequest request) {
		System.out.println("***Enter PaymentTransactionProcessor.processTransaction()***");
		PFProAPI pn = null;
		try {
			pn = new PFProAPI();
		}catch (Throwable t) {
			t.printStackTrace();
			System.out.println("***PFProAPI Instantiation not successful***");
			// If PFProAPI cannot be constructed, the Throwable is printed and an empty Hashtable
			// comes back with no RESULT, PROFILEID or NEXTPAYMENT; getNextBillingDate, for
			// example, then returns an empty string.
			return new Hashtable();
		}
		System.out.println("***after instanciate PFProAPI pn: " + pn);
	
		// The context must be created before SubmitTransaction; it uses the fixed host, timeout
		// and proxy constants.
		pn.CreateContext(HOSTADDRESS, HOSTPORT.intValue(), TIMEOUT.intValue(), PROXYADDRESS, PROXYPORT.intValue(), PROXYLOGON, PROXYPASSWORD);
	
		System.out.println("***Before send transaction ");
		String rc = pn.SubmitTransaction(paramList);
		System.out.println("***Response String: " + rc);
		
		// The reply is split on '&' into tokens and each token at its first '=', so
		// "RESULT=0&RESPMSG=Approved" stores RESULT as 0 and RESPMSG as Approved.
		StringTokenizer tokens = new StringTokenizer(rc, "&");
		String token = null;
		Hashtable transactionInfo = new Hashtable();
		while(tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			System.out.println("***token: " + token.substring(0, token.indexOf("=")) + " value: " + token.substring(token.indexOf("=") + 1));
			transactionInfo.put(token.substring(0, token.indexOf("=")), token.substring(token.indexOf("=") + 1));
		}
		// Merging the sent pairs lets later steps read fields such as START, TERM and AMT that
		// were part of the submitted list.
		putSentParams(paramList, transactionInfo);
		System.out.println("***transactionInfo: " + maskSecrets(transactionInfo.toString()));
		return transactionInfo;
	}

	/**
	 * Same steps as the five-argument processTransaction; updateBillingEmail calls this form.
	 */
	private static Hashtable processTransaction(String currency, String paramList) {
		System.out.println("***Enter PaymentTransactionProcessor.processTransaction(String, String)***");
		PFProAPI pn = null;
		try {
			pn = new PFProAPI();
		}catch (Throwable t) {
			t.printStackTrace();
			System.out.println("***PFProAPI Instantiation not successful***");
			return new Hashtable();
		}
		System.out.println("***after instanciate PFProAPI pn: " + pn);
	
		pn.CreateContext(HOSTADDRESS, HOSTPORT.intValue(), TIMEOUT.intValue(), PROXYADDRESS, PROXYPORT.intValue(), PROXYLOGON, PROXYPASSWORD);
	
		System.out.println("***Before send transaction ");
		String rc = pn.SubmitTransaction(paramList);
		System.out.println("***Response String: " + rc);
		
		StringTokenizer tokens = new StringTokenizer(rc, "&");
		String token = null;
		Hashtable transactionInfo = new Hashtable();
		while(tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			System.out.println("***token: " + token.substring(0, token.indexOf("=")) + " value: " + token.substring(token.indexOf("=") + 1));
			transactionInfo.put(token.substring(0, token.indexOf("=")), token.substring(token.indexOf("=") + 1));
		}
		putSentParams(paramList, transactionInfo);
		System.out.println("***transactionInfo: " + maskSecrets(transactionInfo.toString()));
		return transactionInfo;
	}
	
	/**
	 * Supported transaction types: R for inquiry of the current profile, otherwise an inquiry
	 * for the given time range
	 * @param currency
	 * @param transactionType: R for recurring, I for delayed inquiry
	 * @param startTime: when transactionType is I
	 * @param endTime: when transactionType is I
	 */
	public static Hashtable processInquiryTransaction(String currency, String transactionType, String startTime, 
					String endTime, lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request) {
						
		System.out.println("***Enter PaymentTransactionProcessor.processInquiryTransaction()***");
		Hashtable resultFields = new Hashtable();
		String paramList = null;

		if ( transactionType.equals(RECURRING) ) {
			paramList = constructRecurInquiryParams(currency, sessionManager, request);
			resultFields = processTransaction(currency, RECURRING, ACTION_INQUIRY, paramList, request);		
		}
		else {
			paramList = constructInquiryParams(currency, startTime, endTime, sessionManager, request);
			resultFields = processTransaction(currency, INQUIRY, "", paramList, request);
		}
		return resultFields;		
	}
	
	/**
	 * Recurring profile inquiry
	 * @param currency
	 * @param profileID: for inquiry
	 */
	public static Hashtable processInquiryTransaction(String currency, String profileID, HttpServletRequest request) {
			
		System.out.println("***Enter PaymentTransactionProcessor.processInquiryTransaction()***");
		Hashtable resultFields = new Hashtable();
		String paramList = null;

		// Same recurring inquiry, but for the given profileID instead of the session's
		// subscription.
		paramList = constructRecurInquiryParams(currency, profileID, request);
		resultFields = processTransaction(currency, RECURRING, ACTION_INQUIRY, paramList, request);		

		return resultFields;		
	}		
	
	/**
	 * Add the recurring profiles; returns the result fields of each profile added
	 * @param currency
	 * @param startTime: the end of the free service (milliseconds)
	 * @param sessionManager
	 * @param request
	 */
	public static Vector processRecurAddTransaction(String currency, long startTime, lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request) {
		System.out.println("***Enter PaymentTransactionProcessor.processRecurAddTransaction()***");
		 
		Vector results = new Vector();
		Hashtable resultFields1 = null;
		Hashtable resultFields2 = null;
		Hashtable resultFields3 = null;			
		String paramList1 = null;		
		String paramList2 = null;
		String paramList3 = null;

		// extract from the request all required field for payment
		Vector params = constructRecurAddParams(currency, startTime, sessionManager, request);
		// Up to three lists come back in profile order; the second and third are read only when
		// the Vector holds that many.
		paramList1 = (String)params.elementAt(0);
		if (params.size() > 1) {
			paramList2 = (String)params.elementAt(1);
			if (params.size() > 2) {
				paramList3 = (String)params.elementAt(2);
			}
		}
		// Profiles are added in list order, one submission each, and each reply is appended, so
		// the first element of results belongs to the first profile.
		if (paramList1 != null) {
			System.out.println("***Add the 1st profile***");
			resultFields1 = processTransaction(currency, RECURRING, ACTION_ADD, paramList1, request);
			results.add(resultFields1);
		}
		if (paramList2 != null) {
			System.out.println("***Add the 2nd profile***");			
			resultFields2 = processTransaction(currency, RECURRING, ACTION_ADD, paramList2, request);
			results.add(resultFields2);
		}
		if (paramList3 != null) {
			System.out.println("***Add the 3rd profile***");			
			resultFields3 = processTransaction(currency, RECURRING, ACTION_ADD, paramList3, request);
			results.add(resultFields3);
		}
		return results;
	}

	/**
	 * @param currency
	 * @param sessionManager
	 * @param request
	 * @param profileID
	 */
	public static Hashtable processRecurModifyTransaction(String currency, lorlelin.webTop.server.webPage.SessionManager sessionManager, 
						HttpServletRequest request, String profileID) {
			
			Hashtable resultFields = new Hashtable();
			String paramList = null;
			
			// The modify list is built from the request fields; constructRecurModifyParams decides
			// which of them are sent.
			paramList = constructRecurModifyParams(currency, sessionManager, request, profileID);
			resultFields = processTransaction(currency, RECURRING, ACTION_MODIFY, paramList, request);
	
		 	return resultFields ;
	}

	/**
	 * @param currency
	 * @param profileID
	 * @param sessionManager
	 * @param request
	 */
	public static Hashtable processRecurCancelTransaction(String currency, String profileID, lorlelin.webTop.server.webPage.SessionManager sessionManager, 
						HttpServletRequest request) {
			
			Hashtable resultFields = new Hashtable();
			String paramList = null;
			
			// Cancellation needs only the profile id and the session; nothing is read from the
			// request.
			paramList = constructRecurCancelParams(profileID, sessionManager);
			resultFields = processTransaction(currency, RECURRING, ACTION_CANCEL, paramList, request);

			return resultFields;
		}

	/**
	 * @param currency
	 * @param profileID
	 * @param sessionManager
	 * @param request
	 */
	public static Vector processRecurReactivateTransaction(String currency, String profileID, lorlelin.webTop.server.webPage.SessionManager sessionManager, 
					HttpServletRequest request) {
	
		Vector results = new Vector();
		Hashtable resultFields = null;
		String paramList = null;		
		paramList= constructRecurReactivateParams(currency, profileID, sessionManager, request);
		// Without a payment option in the request the construct method returns null, nothing is
		// submitted and an empty Vector is returned.
		if (paramList != null) {
			resultFields = processTransaction(currency, RECURRING, ACTION_REACTIVATE, paramList, request);
			results.add(resultFields);
		}
		return results;
	}

	/**
	 * Construct the parameter for all parameters for the recurring profile add
	 * @param currency
	 * @param startTime: the end of the free service (milliseconds)
	 * @param sessionManager
	 * @param request
	 */
	private static Vector constructRecurAddParams(String currency, long startTime, lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request) {
		// Builds one to three TRXTYPE=R add lists from the request and the payment option: a
		// coupon discount puts a discounted first profile before the full price, and a deferred
		// first payment with a differing initial charge puts a one-term profile at that charge
		// first; returns null when the request has no payment_option_id.
		System.out.println("***Enter PaymentTransactionProcessor.constructRecurAddParams()***");

		Vector params = new Vector();
		
		// Every request field defaults to an empty string when missing, and card, name, address
		// and zip values are later sent length-tagged.
		String address = lorlelin.servlet.util.RequestParams.getParameterString("address", "", request);
		String zip = lorlelin.servlet.util.RequestParams.getParameterString("zipcode", "", request);
		String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString("payment_option_id", "", request);
		String ccNum = lorlelin.servlet.util.RequestParams.getParameterString("cc_num", "", request);
		String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString("exp_month", "", request);
		String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString("exp_year", "", request);
		// this info is stored in the billing info table
		String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString("name_on_card", "", request);
		lorlelin.servlet.util.RequestParams.getParameterString("cvv_value", "", request);	
		// add a coupon code test
		String couponCode = lorlelin.servlet.util.RequestParams.getParameterString("coupon_code", "", request);
		
		// Shared head of every list; each profile list starts as a copy of this text, so all carry
		// the same TRXTYPE, credentials, ACTION=A and profile name.
		String paramsBase = TRXTYPE + "=" + RECURRING + "&TENDER=C" +
							"&PARTNER=" + "VeriSign" +  
							"&VENDOR=" + b.VENDOR + 
							"&USER=" + b.VENDOR +
							"&PWD=" + b.VERISIGN_PWD + 
							"&" + ACTION  + "=" + ACTION_ADD + 
							"&" + PROFILENAME + "=" + "RegularSubscription";
		StringBuffer paramList1 = new StringBuffer(paramsBase);
		// The e-mail comes from the stored user record, not from the request.
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(sessionManager.getUserItemID());

		System.out.println("***" + "paymentOptionID" + "***" + paymentOptionID);
		// one-time payment
		String optionalTransParams1 = "";
		// The first profile defaults to an immediate sale of the initial charge; it is switched to
		// a $1 authorization when the first payment is deferred.
		String optionalTrans1 = b.SALE;
		BigDecimal optionalTransAmt1 = null;
		String startDate1 = null;			
		StringBuffer paramList2 = null;
		String optionalTransParams2 = "";
		String optionalTrans2 = null;
		BigDecimal optionalTransAmt2 = null;
		String startDate2 = null;
		StringBuffer paramList3 = null;
		String optionalTransParams3 = "";			
		String optionalTrans3 = null;
		BigDecimal optionalTransAmt3 = null;
		String startDate3 = null;						
		// Milliseconds of free service left; one day is 86400000 ms throughout this method.
		long remainingFreeServiceTime = 0;
		BigDecimal recurrAmount = null;
		BigDecimal initialAmt = null;
		int initialPeriod = 0;
		BigDecimal recurr1Amt = null;
		int recurr1Pd = 0;
		int recurr1Term = 0;
		BigDecimal recurr2Amt = null;
		int recurr2Pd = 0;
		int recurr2Term = 0;
		BigDecimal recurr3Amt = null;
		int recurr3Pd = 0;
		int recurr3Term = 0;		
		PaymentOption paymentOptionInfo = null;
		
		// Without a payment option nothing is built and null is returned.
		if (!StringFunctions.isEmpty(paymentOptionID)) {
			paymentOptionInfo = new PaymentOption(Integer.parseInt(paymentOptionID));
			recurrAmount = paymentOptionInfo.getPrice();
			initialAmt = paymentOptionInfo.getInitialCharge();
			initialPeriod = paymentOptionInfo.getInitialTerm();
			recurr1Amt = recurrAmount;
			recurr1Pd = paymentOptionInfo.getCycleInMonth();
			// Free time left, counted from now: for an evaluator user it runs to the PririTia
			// Preferred end date, for others to startTime.
			remainingFreeServiceTime = getRemainingFreeServiceTime(
							sessionManager.getUserItemID(), System.currentTimeMillis(), startTime);
			int discountPercent = -1;
			int percentTerm = -1;
			Coupon aCoupon = null;
			// needs to process couponCode first since we may end up with 3 profiles
			if (!StringFunctions.isEmpty(couponCode)) {
				System.out.println("***couponCode: " + couponCode);                       	
				aCoupon = new Coupon(couponCode, Integer.parseInt(paymentOptionID));
				// free trial
				discountPercent = aCoupon.getPercentage();
				percentTerm = aCoupon.getPercentTerm();
				// A 100 percent coupon extends the free time by percentTerm months of
				// DAYS_PER_MONTH days: 2 terms add 86400000 × 30 × 2 = 5184000000 ms, i.e. 60
				// days.
				if (discountPercent == 100) {
					remainingFreeServiceTime = remainingFreeServiceTime + 86400000L * DAYS_PER_MONTH * percentTerm;
				} else {
					// recurring will be discounted
					System.out.println("***requires 2 or 3 profiles***");
					// Any other percentage keeps profile 1 at the discounted price for percentTerm
					// cycles and moves the full price to profile 2: a price of 10 with 50 percent
					// gives 10 × 0.5 = 5 for, say, 3 cycles, then 10 with TERM 0.
					if (recurr2Amt == null) {
						//one discount
						recurr2Amt = recurr1Amt;
						recurr2Pd = recurr1Pd;
						recurr1Amt = recurr1Amt.multiply(new BigDecimal(1 - discountPercent/100.0));
						recurr1Term = percentTerm;
					}
				}
			}
			// The threshold is 86400000 × 30 = 2592000000 ms: with 5 days left the initial charge
			// is taken at once as a sale, with 40 days left only a $1 authorization is made.
			if (remainingFreeServiceTime < 86400000L * CHARGE_1ST_PAYMENT_THRESHOLD) {
				System.out.println("***charge 1st payment***");
				// The sale amount is the option's initial charge, even when a coupon lowered
				// profile 1's price.
				optionalTransAmt1 = initialAmt;
			} else {
				// use optional transaction to charge it
				System.out.println("***do not charge 1st payment***");
				optionalTrans1 = AUTHORIZATION;
				optionalTransAmt1 = AUTH_AMOUNT;
				if (initialAmt.compareTo(recurr1Amt) != 0) {
					// the initial charge differs from the recurring price: bill it as a one-term first profile
					if (recurr2Amt != null) {
						// An existing second profile moves to third and the current first moves to
						// second before profile 1 is replaced, so no price is lost; PAYPERIOD for
						// profile 1 then comes from initialPeriod.
						recurr3Amt = recurr2Amt;
						recurr3Pd = recurr2Pd;
					}
					recurr2Amt = recurr1Amt;
					recurr2Pd = recurr1Pd;
					recurr1Amt = initialAmt;
					recurr1Term = 1;
					recurr1Pd = initialPeriod;
				}
			}
			// determine the 1ST payment date
			startDate1 = getFirstRecurrStartDate(Integer.parseInt(paymentOptionID), remainingFreeServiceTime);
			System.out.println("***startDate1: " + startDate1);
			
			// With two profiles the second begins recurr1Pd × recurr1Term months after the first,
			// e.g. a 1-month cycle for 3 terms starts it 3 months later, and its optional
			// transaction is a $1 authorization.
			if (recurr2Amt != null && recurr3Amt == null) {
				System.out.println("***two profiles***");				
				paramList2 = new StringBuffer(paramsBase);
				optionalTrans2 = AUTHORIZATION;
				optionalTransAmt2 = AUTH_AMOUNT;
				startDate2 = getRecurringStartDate(startDate1, recurr1Pd * recurr1Term);
				System.out.println("***startDate2: " + startDate2);				
			}						
			
			// A third profile starts recurr2Pd × recurr2Term months after startDate2 and also
			// carries a $1 authorization.
			if (recurr3Amt != null) {
				System.out.println("***three profiles***");								
				paramList3 = new StringBuffer(paramsBase);
				optionalTrans3 = AUTHORIZATION;
				optionalTransAmt3 = AUTH_AMOUNT;
				startDate3 = getRecurringStartDate(startDate2, recurr2Pd * recurr2Term);
				System.out.println("***startDate3: " + startDate3);												
			}

			// OPTIONALTRXAMT prints the BigDecimal as text, so AUTH_AMOUNT appears as 1.
			optionalTransParams1 = "&" + OPTIONALTRX + "=" + optionalTrans1 + 
										 "&" + OPTIONALTRXAMT + "=" + optionalTransAmt1;
			// Card number, expiry (month and year joined), name, street, zip and e-mail are
			// length-tagged; START and PAYPERIOD come from the earlier steps, and TERM is 0 when
			// no term was set.
			paramList1.append("&" + START + "=" + startDate1 + 
								  		  "&" + PAYPERIOD + "=" + getVeriSignPayPeriod(recurr1Pd) + 
								  		  "&" + TERM + "=" + recurr1Term + 
								  		  "&" + lengthTagged("ACCT", ccNum) + 
								  		  "&" + lengthTagged("EXPDATE", ccExpireMonth + ccExpireYear) + 
		 					  			  "&" + lengthTagged(NAME, nameOnCard) +
										  "&" + lengthTagged(STREET, address) + 
								  		  "&" + lengthTagged(ZIP, zip) +
								  		  "&" + lengthTagged("EMAIL", email));
			paramList1.append(optionalTransParams1);
			// limit failed payments to the term, unless the term is 0
			int maxFailPayments = MAX_FAIL_PAYMENTS;
			// e.g. a discounted term of 2 sends MAXFAILPAYMENTS=2, while a term of 0 or 3 sends 3.
			if (recurr1Term!=0 && MAX_FAIL_PAYMENTS>recurr1Term) 
				maxFailPayments = recurr1Term;
			paramList1.append("&RETRYNUMDAYS=" + RETRY_NUM_DAYS + "&MAXFAILPAYMENTS=" + maxFailPayments + 
								  				"&" + AMT + "=" + recurr1Amt);

			System.out.println("***paramList1: " + maskSecrets(paramList1.toString()));
			
			// Lists are stored at positions 0, 1 and 2 so processRecurAddTransaction can read them
			// by index in profile order.
			params.add(0, paramList1.toString());

			if (paramList2 != null) {
				optionalTransParams2 = "&" + OPTIONALTRX + "=" + optionalTrans2 + 
										 "&" + OPTIONALTRXAMT + "=" + optionalTransAmt2;
				paramList2.append("&" + START + "=" + startDate2 + 
									  		  "&" + PAYPERIOD + "=" + getVeriSignPayPeriod(recurr2Pd) + 
									  		  "&" + TERM + "=" + recurr2Term +
									  		  "&" + lengthTagged("ACCT", ccNum) + 
									  		  "&" + lengthTagged("EXPDATE", ccExpireMonth + ccExpireYear) + 
			 					  			  "&" + lengthTagged(NAME, nameOnCard) +
											  "&" + lengthTagged(STREET, address) + 
									  		  "&" + lengthTagged(ZIP, zip) +
									  		  "&" + lengthTagged("EMAIL", email));
				paramList2.append(optionalTransParams2);
				// maxFailPayments is recomputed for each later profile with the same rule instead
				// of carrying over the previous profile's value.
				if (recurr2Term!=0 && MAX_FAIL_PAYMENTS>recurr2Term) 
					maxFailPayments = recurr2Term;
				else
					maxFailPayments = MAX_FAIL_PAYMENTS;
				paramList2.append("&RETRYNUMDAYS=" + RETRY_NUM_DAYS + "&MAXFAILPAYMENTS=" + maxFailPayments + 
											  "&" + AMT + "=" + recurr2Amt);
				System.out.println("***paramList2: " + maskSecrets(paramList2.toString()));
				params.add(1, paramList2.toString());
			}

			if (paramList3 != null) {
				optionalTransParams3 = "&" + OPTIONALTRX + "=" + optionalTrans3 + 
										 "&" + OPTIONALTRXAMT + "=" + optionalTransAmt3;
				paramList3.append("&" + START + "=" + startDate3 + 
											  "&" + PAYPERIOD + "=" + getVeriSignPayPeriod(recurr3Pd) + 
											  "&" + TERM + "=" + recurr3Term +
											  "&" + lengthTagged("ACCT", ccNum) + 
											  "&" + lengthTagged("EXPDATE", ccExpireMonth + ccExpireYear) + 
											  "&" + lengthTagged(NAME, nameOnCard) +
											  "&" + lengthTagged(STREET, address) + 
											  "&" + lengthTagged(ZIP, zip) +
											  "&" + lengthTagged("EMAIL", email));
				paramList3.append(optionalTransParams3);
				if (recurr3Term!=0 && MAX_FAIL_PAYMENTS>recurr3Term) 
					maxFailPayments = recurr3Term;
				else
					maxFailPayments = MAX_FAIL_PAYMENTS;
				paramList3.append("&RETRYNUMDAYS=" + RETRY_NUM_DAYS + "&MAXFAILPAYMENTS=" + maxFailPayments + 
											  "&" + AMT + "=" + recurr3Amt);
				System.out.println("***paramList3: " + maskSecrets(paramList3.toString()));
				params.add(2, paramList3.toString());
			}
			return params;
		}
		else {
			System.out.println("***paymentOptionID: " + paymentOptionID);
			// A null return tells the caller that no payment option was given.
			return null;
		}
	}
	
	/**
	 * Get the start date for the first recurring payment
	 * @param paymentOptionID
	 * @param remainingFreeService: in milliseconds
	 * @return the date in mmddyyyy format
	 */
	public static String getFirstRecurrStartDate(int paymentOptionID, long remainingFreeService) {
		System.out.println("***Enter getFirstRecurrStartDate()***");
		
		String startDate = "";
		
		// The start is now plus the remaining free time, read back as day, month and year in PST;
		// month is incremented by one so it is 1-based.
		long startTime = System.currentTimeMillis() + remainingFreeService;
		int day = SimpleDateFunctions.getField(startTime, "PST", 5);
		int month = SimpleDateFunctions.getField(startTime, "PST", 2) + 1;
		int year = SimpleDateFunctions.getField(startTime, "PST", 1);
		int initialTerm = lorlelin.webTop.server.UserItemQueries.getInitialTerm(paymentOptionID);
		System.out.println("***startTime:" + year + "-" + month + "-" + day + 
							" initialTerm: " + initialTerm);                    	
		// With less than 30 days of free time the first payment is charged at once, so recurring
		// billing moves initialTerm months later on the same day; e.g. month 11 with an initial
		// term of 3 gives 14.
		if (remainingFreeService < 86400000L * CHARGE_1ST_PAYMENT_THRESHOLD) {
			// the same day, but after the initial term
			month = month + initialTerm;
			System.out.println("***charge first payment, start month:" + month);                    	
		}					
		// Months past 12 are carried into the year by getVeriSignParamFormatDate, so 14 becomes
		// month 2 of the next year.
		startDate = getVeriSignParamFormatDate(year, month, day);
		return startDate;
	}

	/**
	 * @param fromDate: in mmddyyyy format
	 * @param delayInMonth
	 * @return the date in mmddyyyy format
	 */
	public static String getRecurringStartDate(String fromDate, int delayInMonth) {
		String startDate = "";
		// fromDate must be mmddyyyy: characters 0-1 are the month, 2-3 the day and the rest the
		// year; the day is kept and only the month moves.
		int day = Integer.parseInt(fromDate.substring(2, 4));
		int month = Integer.parseInt(fromDate.substring(0, 2));
		int year = Integer.parseInt(fromDate.substring(4));
		// delay in month
		month = month + delayInMonth;
		// e.g. month 11 with a delay of 3 becomes 14 and is carried to month 2 of the following
		// year.
		startDate = getVeriSignParamFormatDate(year, month, day);
		return startDate;
	}

	/**
	 * @param sessionManager
	 * @param request
	 * @return the next payment date, or an empty string
	 */
	public static String getNextBillingDate(lorlelin.webTop.server.webPage.SessionManager sessionManager,  HttpServletRequest request) {
		// Runs a recurring inquiry for the session's current profile and returns its NEXTPAYMENT;
		// a reply without it, including the empty table from a failed PFProAPI start, gives "".
		Hashtable results = processInquiryTransaction(USD, RECURRING, null, null, sessionManager, request);
		String retVal = "";
		String date = (String)results.get(NEXTPAYMENT);
		if (date != null) {
			retVal = date;
		}
		return retVal;
	}
	
	/**
	 * @param profileID
	 * @param request
	 * @return the next payment date, or an empty string
	 */
	public static String getNextBillingDate(String profileID, HttpServletRequest request) {
		// Same as the session form but for an explicit profileID.
		Hashtable results = processInquiryTransaction(USD, profileID, request);
		String retVal = "";
		String date = (String)results.get(NEXTPAYMENT);
		if (date != null) {
			retVal = date;
		}
		return retVal;
	}
	
	/**
	 * Get the trial expiration time of the user
	 * 1. for trial and limited users, use the stored time, or compute it from the signup date
	 *    and the trial length
	 * 2. for PririTia Preferred users, use the PririTia Preferred end date
	 * @param signupDate: in millisecond
	 * @param status
	 * @param useritemID
	 */
	public static long getTrialExpireTime(long signupDate, UserStatus status, int useritemID) {
		long expireTime = 0L;
		// Trial and limited users keep the stored expiration time unless it is 0 or equals
		// signupDate plus the fixed offset tested below; in those cases it is recomputed from the
		// trial length of the user's trial type.
		if (BillingStatusManager.isTrial(status) || status.hasLimitedStatus()) {
			expireTime = lorlelin.webTop.server.UserItemQueries.getTrialExpirationTime(useritemID);
			if (expireTime == 0L || expireTime == 157248000000L + signupDate) {
				// The trial length in days comes from TRIAL_LENGTH_LOOKUP, keyed by the trial type
				// of the status.
				int trialLength = ((Integer)TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(status)))).intValue();
				System.out.println("***signup date: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", signupDate));
				System.out.println("***trialLength: " + trialLength);
				// e.g. a 45-day trial gives signupDate + 86400000 × 45 = signupDate + 3888000000
				// ms.
				expireTime = signupDate + 86400000L * trialLength;
				System.out.println("***signupDate: " + signupDate + " expireTime: " + expireTime);
				System.out.println("***expireTime: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", expireTime) );
			}						
		} else
		if (status.hasLorlelinEvaluatorStatus()) {
			// get the end date using PririTia Preferred rule
			expireTime = b.getPririTiaPreferredEndDate();
		}
		// Users who are neither trial, limited nor evaluator get 0.
		return expireTime;
	}

	/**
	 * Get the trial expiration time of the user
	 * 1. for trial and limited users, if the expireTime from the database is 0 or the default
	 *    value, then re-set it from the trial length; otherwise, use the value in the database
	 * 2. for PririTia Preferred users, use the PririTia Preferred end date
	 * @param signupDate: in millisecond
	 * @param expireTimeFromDB: the expire time in the authenication table
	 * @param status
	 * @param useritemID
	 */
	public static long getTrialExpireTime(long signupDate, long expireTimeFromDB, UserStatus status, int useritemID) {
		// Same rules as the three-argument form, but the stored value comes from the caller
		// instead of a query.
		long expireTime = expireTimeFromDB;
		System.out.println("***getTrialExpireTime() signupdate: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", signupDate));
		System.out.println("***expireTime: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", expireTime));
		System.out.println("***isTrial: " + BillingStatusManager.isTrial(status) + " isLimited: " + status.hasLimitedStatus());
		if (BillingStatusManager.isTrial(status) || status.hasLimitedStatus()) {
			if (expireTime == 0L || expireTime == 157248000000L + signupDate) {
				int trialLength = ((Integer)TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(status)))).intValue();
				System.out.println("***signup date: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", signupDate));
				System.out.println("***trialLength: " + trialLength);
				expireTime = signupDate + 86400000L * trialLength;
				System.out.println("***signupDate: " + signupDate + " expireTime: " + expireTime);
				System.out.println("***expireTime: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd", "PST", expireTime) );
			}						
		} else
		if (status.hasLorlelinEvaluatorStatus()) {
			// get the end date using PririTia Preferred rule
			expireTime = b.getPririTiaPreferredEndDate();
		}
		return expireTime;
	}

	/**
	 * For a PririTia Preferred user, the time from fromTime to the PririTia Preferred end date;
	 * otherwise the time from now to endTime. Never negative.
	 * @param useritemID
	 * @param fromTime
	 * @param endTime
	 */
	public static long getRemainingFreeServiceTime(int useritemID, long fromTime, long endTime) {
		long remainingTime = 0L;
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemID);
		// Evaluator users count from fromTime to the PririTia Preferred end date; everyone else
		// counts from the current time to endTime, and fromTime is not used on that branch.
		if (status.hasLorlelinEvaluatorStatus()) {
			remainingTime = b.getPririTiaPreferredEndDate() - fromTime; 
		} else {
			remainingTime = endTime - System.currentTimeMillis();
		}
		// Negative results are clamped, so an end time already passed gives 0 free time.
		if (remainingTime < 0) {
			remainingTime = 0L;
		}
		return remainingTime;
	}

	/**
	 * @param subscriptionId
	 * @param transactionType
	 * @param action
	 * @param resultFields
	 * @param email
	 * @param con
	 * @param address
	 * @param city
	 * @param zip
	 * @param tenderType
	 * @param nameOnCard
	 * @param ccNum
	 * @param expires
	 */
	public static void logTransactionResults(int subscriptionId, String transactionType, String action, Hashtable resultFields, 
								String email, Connection con,
								String address, String city, String zip, String tenderType, String nameOnCard, String ccNum, 
								String expires) {
		System.out.println("***Enter PaymentTransactionProcessor.logTransactionResults()***");		
		// Each reply field falls back to an empty string when missing or empty, so the insert
		// receives no null for these values.
		String rpref = StringFunctions.isEmpty((String)resultFields.get(RPREF)) ? "" : (String)resultFields.get(RPREF);
		String respmsg = StringFunctions.isEmpty((String)resultFields.get(RESPMSG)) ? "" : (String)resultFields.get(RESPMSG);
		String authcode = StringFunctions.isEmpty((String)resultFields.get(AUTHCODE)) ? "" : (String)resultFields.get(AUTHCODE);
		String avsaddr = StringFunctions.isEmpty((String)resultFields.get(AVSADDR)) ? "" : (String)resultFields.get(AVSADDR);
		String avszip = StringFunctions.isEmpty((String)resultFields.get(AVSZIP)) ? "" : (String)resultFields.get(AVSZIP);
		String cvv2match = StringFunctions.isEmpty((String)resultFields.get(CVV2MATCH)) ? "" : (String)resultFields.get(CVV2MATCH);
		String profileID = StringFunctions.isEmpty((String)resultFields.get(PROFILEID)) ? "" : (String)resultFields.get(PROFILEID);
		String trxpnref = StringFunctions.isEmpty((String)resultFields.get(TRXPNREF)) ? "" : (String)resultFields.get(TRXPNREF);
		String trxresult = StringFunctions.isEmpty((String)resultFields.get(TRXRESULT)) ? "" : (String)resultFields.get(TRXRESULT);
		String trxrespmsg = StringFunctions.isEmpty((String)resultFields.get(TRXRESPMSG)) ? "" : (String)resultFields.get(TRXRESPMSG);
		String result = StringFunctions.isEmpty((String)resultFields.get(RESULT)) ? "" : (String)resultFields.get(RESULT);
		String optionalTransType = StringFunctions.isEmpty((String)resultFields.get(OPTIONALTRX)) ? "" : (String)resultFields.get(OPTIONALTRX);
		String optionalTrxAmt = StringFunctions.isEmpty((String)resultFields.get(OPTIONALTRXAMT)) ? "" : (String)resultFields.get(OPTIONALTRXAMT);
		email = StringFunctions.isEmpty(email) ? "" : email;
		BigDecimal amount = null;
		// AMT is parsed only when present; since the sent pairs are merged after the reply, this
		// is the amount from the submitted list when one was sent, and non-numeric text makes new
		// BigDecimal throw NumberFormatException.
		if (!StringFunctions.isEmpty((String)resultFields.get(AMT))) {
			amount = new BigDecimal((String)resultFields.get(AMT));
		}
		System.out.println("***pnref: " + rpref);
		System.out.println("***respmsg: " + respmsg);
		System.out.println("***authcode: " + authcode);                         
		System.out.println("***avsaddr: " + avsaddr);
		System.out.println("***avszip: " + avszip);
		System.out.println("***cvv2match: " + cvv2match);
		System.out.println("***profileID: " + profileID);
		System.out.println("***trxpnref: " + trxpnref);
		System.out.println("***trxresult: " + trxresult);							
		// Address, card and subscription arguments are passed through unchanged, together with the
		// fixed values 1 and "Credit".
		lorlelin.webTop.server.DatabaseAction.insertTransactionInfo(transactionType, action, result, 
					rpref, amount, respmsg, profileID, authcode, 
					avsaddr, avszip, cvv2match, 
					trxpnref, trxresult, trxrespmsg, email, 
					optionalTransType, optionalTrxAmt, address, city, zip, tenderType, nameOnCard, ccNum, expires,
					1, "Credit", subscriptionId, con);
	}
	
 	/**
	 * Construct the parameters VeriSign wants for date param
	 * @param year
	 * @param month: could be greater than 12 in reality
	 * @param day
	 * @return the date in mmddyyyy format
	 */
	public static String getVeriSignParamFormatDate(int year, int month, int day) {
		String retVal = "";
		// Months above 12 roll into the year: month 14 adds 1 year and becomes 2, month 24 adds 1
		// and becomes 12, month 25 adds 2 and becomes 1.
		if (month > 12) {
			year = year + (month - 1)/12;
			month = (month - 1) % 12 + 1;
		}
		String startMonth = String.valueOf(month);
		String startDay = String.valueOf(day);
		String startYear = String.valueOf(year);
		// Month and day are zero-padded to two digits, so month 2 and day 5 give "0205" before the
		// year.
		if (month < 10) {
			startMonth = "0" + startMonth;
		}
		if (day < 10) {
			startDay = "0" + startDay;
		}
		retVal = startMonth + startDay + startYear;		
		return retVal;
	}
	
	/**
	 * Get the corresponding payment period string VeriSign wants
	 * @param periodInMonth
	 * @return the period, or null for an unsupported length
	 */
	public static String getVeriSignPayPeriod(int periodInMonth) {
		// Only 1, 3, 6 and 12 map to a code; any other length returns null.
		String payPeriod = null;
		if (periodInMonth == 1) {
			payPeriod = MONT;
		} else if (periodInMonth == 3) {
			payPeriod = QTER;
		} else if (periodInMonth == 6) {
			payPeriod = SMYR;
		} else if (periodInMonth == 12) {
			payPeriod = YEAR;
		}
		return payPeriod;
	}

	/**
	 * Convert a date string mmddyyyy format into the format used in the database
	 * @param date: in mmddyyyy format
	 */
	public static String getDBFormatDate(String date) {
		String retVal = "";
		if (!StringFunctions.isEmpty(date)) {
			String month = date.substring(0, 2);
			String day = date.substring(2, 4);
			String year = date.substring(4);
			// e.g. month 02, day 05 and year y give "y-02-05"; the digits are copied as text, not
			// reparsed.
			retVal = year + "-" + month + "-" + day;		
		}
		return retVal;
	}

	/**
	 * Convert a date string mmddyyyy format into the format used in the database
	 * @param date: in mmddyyyy format
	 * @param hour: in 24 hour format
	 * @param minute
	 * @param second
	 */
	public static String getDBFormatDate(String date, int hour, int minute, int second) {
		String retVal = "";
		if (!StringFunctions.isEmpty(date)) {
			String month = date.substring(0, 2);
			String day = date.substring(2, 4);
			String year = date.substring(4);
			// Hour, minute and second are not zero-padded, so 0, 0, 0 adds " 0:0:0" after the date
			// and 23, 59, 59 adds " 23:59:59".
			retVal = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		}
		return retVal;
	}

	/**
	 * Convert a date string in mmddyyyy format into milliseconds (PST)
	 * @param date: in mmddyyyy format
	 */
	public static long getDateInMilliSecond(String date) {
		long retVal = 0L;
		if (!StringFunctions.isEmpty(date)) {
			// 0-based month
			int month = Integer.parseInt(date.substring(0, 2)) - 1;
			int day = Integer.parseInt(date.substring(2, 4));
			int year = Integer.parseInt(date.substring(4));
			int hour = 0;
			int minute = 0;
			int sec = 0;
			// Gives midnight at the start of that day in PST; an empty date gives 0.
			retVal = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, minute, sec);						
		}
		return retVal;
	}
	/**
	 * Convert a date string mmddyyyy format suitable for display on the web
	 * @param date: in mmddyyyy format
	 */
	public static String getWebDisplayFormatDate(String date) {
		String retVal = "";
		if (!StringFunctions.isEmpty(date)) {
			// Parsing to int drops leading zeros, so month 02 and day 05 display as "y-2-5".
			int month = Integer.parseInt(date.substring(0, 2));
			int day = Integer.parseInt(date.substring(2, 4));
			int year = Integer.parseInt(date.substring(4));
			retVal = year + "-" + month + "-" + day;
		}
		return retVal;
	}
	
	/**
	 * Return resultFields
	 * Update the billing email: get the profileID and call the transaction update function
	 * @param useritemID
	 * @param email
	 */
	public static Hashtable updateBillingEmail(int useritemID, String email) {
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemID);
		Hashtable resultFields = new Hashtable();
		// Only users with an active status are changed; others get an empty Hashtable and nothing
		// is sent.
		if (status.hasActiveStatus()) {
			int subscriptionID = lorlelin.webTop.server.UserItemQueries.getLastSubscriptionID(useritemID);
			// The profile changed is the current one of the user's last subscription.
			String profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID(subscriptionID);
			String paramList = constructModifyEmailParams(email, profileID);
			resultFields = processTransaction(b.USD, paramList);
		} 
		return resultFields;
	}
	
	public static TransactionResults getTransactionResults() {
		// Every caller gets the same instance once it has been created.
		if (transactionResults == null) {
			transactionResults = new TransactionResults();
		}
		return transactionResults;
	}
	
	private static String constructRecurInquiryParams(String currency, lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request) {
		System.out.println("***Enter PaymentTransactionProcessor.constructRecurInquiryParams()***");

		// The profile id comes from the session's subscription, so the session must already hold a
		// subscription id.
		String profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID(sessionManager.getSubscriptionID());
		System.out.println("***subscriptionID: " + sessionManager.getSubscriptionID());
		System.out.println("***ProfileID: " + profileID);
		
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + RECURRING + "&TENDER=C" + 
														  		  "&PARTNER=" + "VeriSign" +  
									   							  "&VENDOR=" + b.VENDOR +
									  							  "&USER=" + b.VENDOR +
									  							  "&PWD=" + b.VERISIGN_PWD + 
									  							  "&" + ACTION  + "=" + ACTION_INQUIRY +
									  							  "&" + lengthTagged("ORIGPROFILEID", profileID));
		System.out.println("***paramList: " + maskSecrets(paramList.toString()));
		return paramList.toString();
	}
	
	/**
	 * @param currency
	 * @param profileID
	 * @param request
	 */
	private static String constructRecurInquiryParams(String currency, String profileID, HttpServletRequest request) {
		// Same list as the session-based form, but for an explicit profileID.
		System.out.println("***Enter PaymentTransactionProcessor.constructRecurInquiryParams()***");

		System.out.println("***ProfileID: " + profileID);
		
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + RECURRING + "&TENDER=C" + 
														  		  "&PARTNER=" + "VeriSign" +  
									   							  "&VENDOR=" + b.VENDOR +
									  							  "&USER=" + b.VENDOR +
									  							  "&PWD=" + b.VERISIGN_PWD + 
									  							  "&" + ACTION  + "=" + ACTION_INQUIRY +
									  							  "&" + lengthTagged("ORIGPROFILEID", profileID));
		System.out.println("***paramList: " + maskSecrets(paramList.toString()));
		return paramList.toString();
	}

	/**
	 * @param currency
	 * @param startTime
	 * @param endTime
	 * @param sessionManager
	 * @param request
	 */
	private static String constructInquiryParams(String currency, String startTime, String endTime, 
							lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request) {
		String profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID(sessionManager.getSubscriptionID());
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + INQUIRY + "&TENDER=C" + 
														  		  "&PARTNER=" + "VeriSign" +  
									   							  "&VENDOR=" + b.VENDOR +
									  							  "&USER=" + b.VENDOR +
									  							  "&PWD=" + b.VERISIGN_PWD +
									  							  "&" + lengthTagged("ORIGPROFILEID", profileID) + 
									  							  "&" + lengthTagged("STARTTIME", startTime) +
									  							  "&" + lengthTagged("ENDTIME", endTime));
		return paramList.toString();
	}	
	
	/**
	 * @param currency
	 * @param sessionManager
	 * @param request
	 * @param profileID
	 */
	private static String constructRecurModifyParams(String currency, lorlelin.webTop.server.webPage.SessionManager sessionManager, 
							HttpServletRequest request, String profileID) {
		String address = lorlelin.servlet.util.RequestParams.getParameterString("address", "", request);
		String zip = lorlelin.servlet.util.RequestParams.getParameterString("zipcode", "", request);
		lorlelin.servlet.util.RequestParams.getParameterString("payment_option_id", "", request);
		String ccNum = lorlelin.servlet.util.RequestParams.getParameterString("cc_num", "", request);
		String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString("exp_month", "", request);
		String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString("exp_year", "", request);
		// this info is stored in the billing info table
		String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString("name_on_card", "", request);
		lorlelin.servlet.util.RequestParams.getParameterString("cvv_value", "", request);			
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + RECURRING + "&TENDER=C" + 
													  "&PARTNER=" + "VeriSign" +  
													  "&VENDOR=" + b.VENDOR +
													  "&USER=" + b.VENDOR +
													  "&PWD=" + b.VERISIGN_PWD +
													  "&" + ACTION  + "=" + ACTION_MODIFY +
													  "&" + lengthTagged("ORIGPROFILEID", profileID));
		// Card fields are sent only when a new card number was entered, and then together with a
		// $1 authorization (OPTIONALTRX=A, OPTIONALTRXAMT=1); street and zip are always sent.
		if (!StringFunctions.isEmpty(ccNum)) {
			paramList.append("&" + lengthTagged("ACCT", ccNum) + 
								  					  "&" + lengthTagged("EXPDATE", ccExpireMonth + ccExpireYear) + 
		 					  						  "&" + lengthTagged(NAME, nameOnCard));
			paramList.append("&" + OPTIONALTRX + "=A" + "&" + OPTIONALTRXAMT + "=" + AUTH_AMOUNT);	
		}
		paramList.append("&" + lengthTagged(STREET, address) + 
										  "&" + lengthTagged(ZIP, zip));
		System.out.println("***Modify paramList: " + maskSecrets(paramList.toString()));
		return paramList.toString();
	}

	/**
	 * @param email
	 * @param profileID
	 */
	private static String constructModifyEmailParams( String email, String profileID) {
		// Modify list that changes only the profile's e-mail, with the value length-tagged.
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + RECURRING + "&TENDER=C" +
													  "&PARTNER=" + "VeriSign" +  
													  "&VENDOR=" + b.VENDOR +
													  "&USER=" + b.VENDOR +
													  "&PWD=" + b.VERISIGN_PWD +
													  "&" + ACTION  + "=" + ACTION_MODIFY +
													  "&" + lengthTagged("ORIGPROFILEID", profileID));
		paramList.append("&" + lengthTagged("EMAIL", email));
		return paramList.toString();
	}

	/**
	 * @param profileID
	 * @param sessionManager
	 */
	private static String constructRecurCancelParams(String profileID, lorlelin.webTop.server.webPage.SessionManager sessionManager) {
		// Cancellation sends no card, address or amount fields, only credentials, ACTION=C and
		// ORIGPROFILEID.
		StringBuffer paramList = new StringBuffer(TRXTYPE + "=" + RECURRING + "&TENDER=C" + 
												  "&PARTNER=" + "VeriSign" + 
												  "&VENDOR=" + b.VENDOR +
												  "&" + ACTION + "=" + ACTION_CANCEL + 
												  "&USER=" + b.VENDOR +
												  "&PWD=" + b.VERISIGN_PWD +
												  "&" + lengthTagged("ORIGPROFILEID", profileID));
		return paramList.toString();
	}

	/**
	 * @param currency
	 * @param profileID
	 * @param sessionManager
	 * @param request
	 */                                                
	private static String constructRecurReactivateParams(String currency, String profileID, lorlelin.webTop.server.webPage.SessionManager sessionManager, 
					HttpServletRequest request) {
		System.out.println("***Enter PaymentTransactionProcessor.constructRecurReactivateParams()***");
		String address = lorlelin.servlet.util.RequestParams.getParameterString("address", "", request);
		String zip = lorlelin.servlet.util.RequestParams.getParameterString("zipcode", "", request);
		String paymentOptionID = lorlelin.servlet.util.RequestParams.getParameterString("payment_option_id", "", request);
		String ccNum = lorlelin.servlet.util.RequestParams.getParameterString("cc_num", "", request);
		String ccExpireMonth = lorlelin.servlet.util.RequestParams.getParameterString("exp_month", "", request);
		String ccExpireYear = lorlelin.servlet.util.RequestParams.getParameterString("exp_year", "", request);
		// this info is stored in the billing info table
		String nameOnCard = lorlelin.servlet.util.RequestParams.getParameterString("name_on_card", "", request);
		String cvv = lorlelin.servlet.util.RequestParams.getParameterString("cvv_value", "", request);	
		// Reactivation sends ACTION=R with ORIGPROFILEID in place of a profile name.
		String paramsBase = TRXTYPE + "=" + RECURRING + "&TENDER=C" +
						    "&PARTNER=" + "VeriSign" +  
							"&VENDOR=" + b.VENDOR + 
							"&USER=" + b.VENDOR +
							"&PWD=" + b.VERISIGN_PWD + 
							"&" + ACTION  + "=" + ACTION_REACTIVATE + 
							"&" + lengthTagged("ORIGPROFILEID", profileID);
		StringBuffer paramList = new StringBuffer(paramsBase);							
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(sessionManager.getUserItemID());
		System.out.println("***" + "paymentOptionID" + "***" + paymentOptionID);
		BigDecimal amount = null;
		String startDate = null;
		String payPeriod = null;
		// one-time payment
		String optionalTransPrams = "";
		String optionalTrans = b.SALE;
		BigDecimal optionalTransAmt = null;

		if (!StringFunctions.isEmpty(paymentOptionID)) {
			// Unlike an add, the period comes straight from getPaymentPeriod as stored text rather
			// than through getVeriSignPayPeriod, and no coupon or free time is applied.
			optionalTransAmt = lorlelin.webTop.server.UserItemQueries.getInitialCharge(Integer.parseInt(paymentOptionID));
			amount = lorlelin.webTop.server.UserItemQueries.getPaymentAmount(Integer.parseInt(paymentOptionID));
			payPeriod = lorlelin.webTop.server.UserItemQueries.getPaymentPeriod(Integer.parseInt(paymentOptionID));
			// A remaining time of 0 is below the threshold, so the first recurring payment falls
			// initialTerm months from today while the initial charge is taken now as a sale.
			startDate = getFirstRecurrStartDate(Integer.parseInt(paymentOptionID), 0L);

			optionalTransPrams = "&" + OPTIONALTRX + "=" + optionalTrans + 
										 "&" + OPTIONALTRXAMT + "=" + optionalTransAmt;
			// TERM is always 0 here and CVV2 is included, unlike the add lists.
			paramList.append("&" + START + "=" + startDate + 
								  		  "&" + PAYPERIOD + "=" + payPeriod + 
								  		  "&" + TERM + "=" + 0 +
								  		  "&" + lengthTagged("ACCT", ccNum) + 
								  		  "&" + lengthTagged("EXPDATE", ccExpireMonth + ccExpireYear) + 
		 					  			  "&" + lengthTagged(NAME, nameOnCard) +
		 					  			  "&" + lengthTagged("CVV2", cvv) +
										  "&" + lengthTagged(STREET, address) + 
								  		  "&" + lengthTagged(ZIP, zip) + 
								  		  "&" + lengthTagged("EMAIL", email));
			paramList.append(optionalTransPrams);
			// MAX_FAIL_PAYMENTS is sent without the term cap used for adds, and COMMENT1 marks the
			// profile as reactivated.
			paramList.append("&RETRYNUMDAYS=" + RETRY_NUM_DAYS + "&MAXFAILPAYMENTS=" + MAX_FAIL_PAYMENTS + 
					  				  "&COMMENT1=" + "Reactivated-customer" + "&" + AMT + "=" + amount);
			return paramList.toString();
		}
		else {
			System.out.println("***PaymentOptionID is empty. Can't continue***");
			// A null return makes processRecurReactivateTransaction skip the submission.
			return null;
		}
	}

	/**
	 * Whether the given date has already passed
	 * @param expiredDate: in yyyy-MM-dd HH:mm:ss format (PST)
	 */
	public static boolean isSubscriptionExpired(String expiredDate) {
		boolean retVal = false;
		// expiredDate must be "yyyy-MM-dd HH:mm:ss" with the seconds last, since everything from
		// position 17 on is parsed as the seconds.
		int year = Integer.parseInt(expiredDate.substring(0, 4));
		int month = Integer.parseInt(expiredDate.substring(5, 7));
		int day = Integer.parseInt(expiredDate.substring(8, 10));
		int hour = Integer.parseInt(expiredDate.substring(11, 13));
		int minute = Integer.parseInt(expiredDate.substring(14, 16));
		int second = Integer.parseInt(expiredDate.substring(17));
		// Month is lowered by one for the 0-based month SimpleDateFunctions takes, as in
		// getDateInMilliSecond.
		long cancelledTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month - 1, day, hour, minute, second);
		// A time equal to the current time counts as not expired.
		if (cancelledTime < System.currentTimeMillis()) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Insert new profile information
	 * @param resultFields
	 * @param paymentOptionID
	 * @param couponCode
	 * @param sessionManager
	 * @param con
	 */
	public static void insertNewProfileInfo(Hashtable resultFields, String paymentOptionID, 
				String couponCode, lorlelin.webTop.server.webPage.SessionManager sessionManager, Connection con) {
		sessionManager.getUserItemID();
		// PROFILEID comes from the reply, while START, PAYPERIOD and TERM come from the sent list
		// that processTransaction merged in, so resultFields must be a table returned by
		// processTransaction for a profile add.
		String profileID = (String)resultFields.get(b.PROFILEID);
		System.out.println("***Enter insertNewProfileInfo()***" + "profileID: " + profileID);
		int subscriptionID = sessionManager.getSubscriptionID();
		// START is mmddyyyy and is stored as yyyy-mm-dd.
		String start = getDBFormatDate((String)resultFields.get(b.START));
		String period = (String)resultFields.get(b.PAYPERIOD);
		// TERM must be numeric text, e.g. "0" or "3", for the Integer.parseInt below.
		String term = (String)resultFields.get(b.TERM);
		lorlelin.webTop.server.DatabaseAction.insertRecurringProfileInfo(subscriptionID, profileID, start, period,
					Integer.parseInt(term), con);
	}

	/**
	 * Get PririTia preferred free service end time
	 */
	public static long getPririTiaPreferredEndDate() {
		// Reads the property on every call through a new DatabaseProperties instance.
		DatabaseProperties properties = new DatabaseProperties(); 
		// The property holds "yyyy-MM-dd HH:mm:ss", and each field is cut at fixed positions
		// below.
		String endTime = properties.getStringValue("PRIRITIA_PREFERRED_EXPIRATION_DATE", "");
		int year = -1;
		int month = -1;
		int day = -1;
		int hour = -1;
		int min = -1;
		int sec = -1;
		try {
		    year = Integer.parseInt(endTime.substring(0, 4));
		    // The month is lowered by one for SimpleDateFunctions, e.g. 10 becomes 9.
		    month = Integer.parseInt(endTime.substring(5, 7)) - 1;
		    day = Integer.parseInt(endTime.substring(8, 10));
		    hour = Integer.parseInt(endTime.substring(11, 13));
		    min = Integer.parseInt(endTime.substring(14, 16));
		    sec = Integer.parseInt(endTime.substring(17));		
	    }
	    catch (NumberFormatException nfe) {
	    	nfe.printStackTrace();
	    	return getPririTiaPreferredEndDate();
	    }
		if (!StringFunctions.isEmpty(endTime)) {
			// The parsed fields are interpreted as PST.
			return SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, min, sec);
		}
		return getPririTiaPreferredEndDate();
	}
}
