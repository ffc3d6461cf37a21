/*
 * Resolves per-alliance URLs (home, support, download, buy, sign-up, forgot-password, web client)
 * and a branded product name from static lookup tables keyed by alliance ID strings. The tables
 * are filled once, at class initialization, by static blocks. These blocks run in text order after
 * the property-backed and ServerConfig-derived fields they read, so those fields must stay
 * declared above the blocks that use them. Every public lookup starts from a default, either built
 * from ServerConfig or passed in by the caller. It replaces that default only when its table holds
 * a non-null entry for the alliance. No method here changes the tables after initialization.
 */
package lorlelin.webTop.server.utilities;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import lorlelin.summit.util.ServerConfig;
import lorlelin.util.DatabaseProperties;
import lorlelin.webTop.server.backend.DownloadCounter;

public class WebURLManager {
	private static Logger log = LoggerFactory.getLogger(WebURLManager.class);
	/**
	 * Alliance ID codes used as the keys of every lookup table below; lookups compare by String
	 * equality, so callers must pass exactly these codes.
	 */
	public static final String ALLIANCE_LORLELIN = "A1";
	public static final String ALLIANCE_DOWNLOAD = "AD";
	public static final String ALLIANCE_GOOGLE = "AG";
	public static final String ALLIANCE_PHILIPS = "AP";
	public static final String ALLIANCE_PHILIPS_CAMERA = "AP2";
	public static final String ALLIANCE_PHILIPS_WEB = "APW";
	public static final String ALLIANCE_REAL_ESTATE = "ARE";
	public static final String ALLIANCE_SMC = "AS";
	public static final String ALLIANCE_WESTERN_DIGITAL = "AWD";
	public static final String ALLIANCE_WESTERN_DIGITAL_NO_GOOD = "AWDNG";
	public static final String ALLIANCE_WESTERN_DIGITAL_NAS = "AWDNAS";
	public static final String ALLIANCE_WESTERN_DIGITAL_DAS = "AWDDAS";
	public static final String ALLIANCE_WESTERN_DIGITAL_MBOFFICE = "AWDMBOFFICE";
	public static final String ALLIANCE_WESTERN_PASSPORT3 = "AWDPP3";
	public static final String ALLIANCE_WESTERN_DIGITAL_MBHOME = "AWDMBHOME";
	public static final String ALLIANCE_WESTERN_DIGITAL_MBESSENTIAL = "AWDMBESSENTIAL";
	public static final String ALLIANCE_WESTERN_DIGITAL_4NC = "AWD4NC";
	/**
	 * Holds the same code as ALLIANCE_WESTERN_DIGITAL_NO_GOOD, so both constants address the same
	 * map entry.
	 */
	public static final String ALLIANCE_WESTERN_DIGITAL_NG = "AWDNG";

	public static final String ALLIANCE_CSULA = "ECSULA";
	public static final String ALLIANCE_CSUSB = "ECSUSB";
	public static final String ALLIANCE_OSU = "EOSU";
	public static final String ALLIANCE_HUCHISON_CORPORATE = "AHCC";
	public static final String ALLIANCE_HUCHISON_RESIDENTIAL = "AHCR";
	public static final String INVITEE_FROM_HGC_CORPORATE = "IHCC";
	public static final String INVITEE_FROM_HGC_RESIDENTIAL = "IHCR";

	/***************************************************************************
	 * Read all properties from the properties file. If the property is not
	 * defined, the default value will be used.
	 */
	public static DatabaseProperties properties = new DatabaseProperties();

	/**
	 * Read once when the class loads; a missing property yields an empty string, which is still
	 * non-null, so lookups return it instead of their fallback.
	 */
	public static String AHCC_SUPPORT_URL = properties.getStringValue(
			"AHCC_SUPPORT_URL", "");

	public static String AHCC_PUBLIC_DOWNLOAD_URL = properties.getStringValue(
			"AHCC_PUBLIC_DOWNLOAD_URL", "");

	public static String AHCC_LOGGEDIN_DOWNLOAD_URL = properties
			.getStringValue("AHCC_LOGGEDIN_DOWNLOAD_URL", "");
	public static String AHCC_HOME_URL = properties.getStringValue(
			"AHCC_HOME_URL", "");
	public static String AHCC_BUY_URL = properties.getStringValue(
			"AHCC_BUY_URL", "");

	public static String AHCR_SUPPORT_URL = properties.getStringValue(
			"AHCR_SUPPORT_URL", "");
	public static String AHCR_PUBLIC_DOWNLOAD_URL = properties
			.getStringValue("AHCR_PUBLIC_DOWNLOAD_URL", "");
	public static String AHCR_LOGGEDIN_DOWNLOAD_URL = properties
			.getStringValue("AHCR_LOGGEDIN_DOWNLOAD_URL", "");
	public static String AHCR_HOME_URL = properties.getStringValue(
			"AHCR_HOME_URL", "");
	public static String AHCR_BUY_URL = properties.getStringValue(
			"AHCR_BUY_URL", "");

	/**
	 * Plain constant rather than a property, so changing it needs a rebuild.
	 */
	public static String ADWNAS_HOME_URL = "http://www.remote-portal.example";

	public static String AP_PRICING_URL = ServerConfig.getPririTiaURL() +
			"/products/philipsPricing.jsp";

	public static final String LORLELIN_SUPPORT = ServerConfig.getPririTiaURL() +
			"/support/overview.jsp";

	public static String ADWNAS_SUPPORT_URL = "http://www.remote-portal.example/support";

	/**
	 * Created at declaration, unlike the other maps, because the first static block fills it
	 * directly.
	 */
	private static HashMap supportUrlMap = new HashMap();
	private static HashMap brandedHomeMap;

	/*
	 * Download Section
	 */

	private static final String LORLELIN_LOGGED_IN_DOWNLOAD = "servlet/lorlelin.webTop.server.backend.DownloadCounter";

	/**
	 * Query string appended to the logged-in servlet path; the per-alliance variants below add an
	 * AllianceID parameter with "&" because this one already carries the "?".
	 */
	private static final String LORLELIN_PUBLIC_DOWNLOAD = LORLELIN_LOGGED_IN_DOWNLOAD +
			"?downloadrequest=MIONETPUBLIC";

	/***
	 * servlet/lorlelin.webTop.server.backend.DownloadCounter?downloadrequest=
	 * MIONETPUBLIC&AllianceID=AWDNAS
	 */
	private static final String AWDNAS_PUBLIC_DOWNLOAD = LORLELIN_PUBLIC_DOWNLOAD +
			"&AllianceID=AWDNAS";

	private static final String AWDMBO_PUBLIC_DOWNLOAD = LORLELIN_PUBLIC_DOWNLOAD +
			"&AllianceID=AWDMBOFFICE";

	/**
	 * Only the two Huchison alliances have entries, so every other alliance gets the caller-side
	 * default in the download methods.
	 */
	private static HashMap publicDownloadUrlMap;

	/*
	 * Buy Section
	 */
	// /products/pricing.jsp
	private static final String LORLELIN_BUY = "/products/pricing.jsp";

	/**
	 * Relative paths: unlike the default in getBuyUrl, these are returned without a server prefix,
	 * so callers get a path rather than an absolute URL for these alliances.
	 */
	private static final String AWDNAS_BUY = "/get/awdNasPricing.jsp";

	private static final String AWDMBO_BUY = "/get/awdMBOPricing.jsp";

	private static final String AWDPP3_BUY = "/get/awdPP3Pricing.jsp";

	private static final String AWDMBHOME_BUY = "/get/awdMBHMBEPricing.jsp";

	private static final String AWDMBESSENTIAL_BUY = "/get/awdMBHMBEPricing.jsp";
	private static final String AWDSHARESPACE_BUY = "/get/awdShareSpacePricing.jsp";
	private static final String AWDNG_BUY = "/get/awdMBNetworkPricing.jsp";
	private static final String AWDMBNETWORK_BUY = "/get/awdMBNetworkPricing.jsp";
	
	private static final String REQUEST_EMAIL_VERIFICATION = "/SendVerificationEmail";

	/**
	 * Mixes absolute URLs (Huchison, Philips) with relative paths (Western Digital), depending on
	 * the alliance.
	 */
	private static HashMap buyUrlMap;

	/**
	 * Checked with Vector.contains, which uses equals, so order and duplicates do not matter.
	 */
	private static Vector alliancesDoNotShowAccountInfoPage;

	static {
		// All entries here reuse the fields above; this block must stay below them, since in a
		// static block placed earlier those fields would still be null.
		supportUrlMap.put(ALLIANCE_LORLELIN, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_DOWNLOAD, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_GOOGLE, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_PHILIPS, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_PHILIPS_CAMERA, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_PHILIPS_WEB, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_REAL_ESTATE, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_SMC, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_WESTERN_DIGITAL, LORLELIN_SUPPORT);

		// Edu alliances use LORLELIN_SUPPORT
		supportUrlMap.put(ALLIANCE_CSULA, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_CSUSB, LORLELIN_SUPPORT);
		supportUrlMap.put(ALLIANCE_OSU, LORLELIN_SUPPORT);

		// The Huchison support URLs come from properties, so their value depends on the deployed
		// configuration.
		supportUrlMap.put(ALLIANCE_HUCHISON_CORPORATE, AHCC_SUPPORT_URL);
		supportUrlMap.put(ALLIANCE_HUCHISON_RESIDENTIAL, AHCR_SUPPORT_URL);

		supportUrlMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, ADWNAS_SUPPORT_URL);

		/*** Branded Home url ***/
		brandedHomeMap = new HashMap();
		brandedHomeMap.put(ALLIANCE_HUCHISON_CORPORATE, AHCC_HOME_URL);
		brandedHomeMap.put(ALLIANCE_HUCHISON_RESIDENTIAL, AHCR_HOME_URL);
		brandedHomeMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, ADWNAS_HOME_URL);

		/*** Download url ***/
		publicDownloadUrlMap = new HashMap();
		publicDownloadUrlMap.put(ALLIANCE_HUCHISON_CORPORATE,
				AHCC_PUBLIC_DOWNLOAD_URL);
		publicDownloadUrlMap.put(ALLIANCE_HUCHISON_RESIDENTIAL,
				AHCR_PUBLIC_DOWNLOAD_URL);

		/*** Buy url ***/
		buyUrlMap = new HashMap();
		buyUrlMap.put(ALLIANCE_HUCHISON_CORPORATE, AHCC_BUY_URL);
		buyUrlMap.put(ALLIANCE_HUCHISON_RESIDENTIAL, AHCR_BUY_URL);

		buyUrlMap.put(ALLIANCE_PHILIPS, AP_PRICING_URL);
		// These literals equal ALLIANCE_PHILIPS_CAMERA and ALLIANCE_PHILIPS_WEB, so all three
		// Philips codes share one pricing page.
		buyUrlMap.put("AP2", AP_PRICING_URL);
		buyUrlMap.put("APW", AP_PRICING_URL);

		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, AWDNAS_BUY);
		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_MBOFFICE, AWDMBO_BUY);
		buyUrlMap.put(ALLIANCE_WESTERN_PASSPORT3, AWDPP3_BUY);
		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_MBHOME, AWDMBHOME_BUY);
		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_MBESSENTIAL,
				AWDMBESSENTIAL_BUY);

		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_4NC, AWDSHARESPACE_BUY);

		// Both puts use the same key, so the second replaces the first; the two constants hold the
		// same path, so the stored value is unchanged.
		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_NG, AWDMBNETWORK_BUY);
		buyUrlMap.put(ALLIANCE_WESTERN_DIGITAL_NG, AWDNG_BUY);

		/***********************************************************************
		 * The following alliance should NOT see account info page
		 **********************************************************************/
		alliancesDoNotShowAccountInfoPage = new Vector();
		// Only the Huchison alliances are listed, so showAccountInfo returns false for them and
		// true for every other ID, including null.
		alliancesDoNotShowAccountInfoPage.add(ALLIANCE_HUCHISON_CORPORATE);
		alliancesDoNotShowAccountInfoPage.add(ALLIANCE_HUCHISON_RESIDENTIAL);
	};

	/**
	 * Returns URL for alliance home
	 * 
	 * @param allianceID
	 * @return Alliance specific URL or the default one
	 */
	public static String getBrandedHomeUrl(String allianceID) {
		// Fallback is the bare site URL; e.g. "AWDNAS" returns ADWNAS_HOME_URL, while "A1", which
		// has no entry, returns the ServerConfig value.
		String url = ServerConfig.getPririTiaURL();
		if (brandedHomeMap.get(allianceID) != null) {
			url = (String) brandedHomeMap.get(allianceID);
		}
		return url;
	}

	/**
	 * Returns URL for alliance specific support page
	 * 
	 * @param allianceID
	 * @param defaultUrl
	 * @return Alliance specific URL or the default one
	 */
	public static String getSupportUrl(String allianceID, String defaultUrl) {
		// HashMap accepts a null key, so a null allianceID simply finds no entry and returns
		// defaultUrl.
		if (supportUrlMap.get(allianceID) != null) {
			return (String) supportUrlMap.get(allianceID);
		}
		return defaultUrl;
	}

	/**
	 * Get the 64-bit installer download URL
	 * 
	 * @param allianceID
	 * @param status
	 * @return
	 */
	public static String getDownloadUrl64BitVersion(String allianceID,int status,
			boolean sixtyFourBitFlag) {
		System.out.println("***getDownloadUrl() allianceID: " + allianceID + ":"
				+ "status:" + status);
		// The installer URL from DownloadCounter is computed first and then overridden for
		// alliances with a public download entry; the third argument is always true here.
		String url = DownloadCounter.getInstallerUrl(allianceID, status,true);
		if (publicDownloadUrlMap.get(allianceID) != null) {
			url = (String) publicDownloadUrlMap.get(allianceID);
		}
		System.out.println("***url: " + url);
		return url;
	}
	
	/**
	 * Get Download URL
	 * @param allianceID
	 * @param status
	 * @return
	 */
	public static String getDownloadUrl(String allianceID,int status) {
		System.out.println("***getDownloadUrl() allianceID: " + allianceID + ":"
				+ "status:" + status);
		// The default carries the numeric status as a query value, e.g. status 5 gives
		// ".../DownloadManager?status=5"; Huchison alliances get their configured URL instead.
		String url = "/servlet/lorlelin.webTop.server.backend.DownloadManager?status="+status;
		if (publicDownloadUrlMap.get(allianceID) != null) {
			url = (String) publicDownloadUrlMap.get(allianceID);
		}
		System.out.println("***url: " + url);
		return url;
	}

	/**
	 * Returns URL for buying the alliance
	 * 
	 * @param allianceID
	 * @return
	 */
	public static String getBuyUrl(String allianceID) {
		// Default is absolute: site URL plus "/products/pricing.jsp", used for any alliance
		// without an entry, such as "A1".
		String url = ServerConfig.getPririTiaURL() + LORLELIN_BUY;
		if (buyUrlMap.get(allianceID) != null) {
			url = (String) buyUrlMap.get(allianceID);
		}
		return url;
	}

	/***
	 * This will map the account info page
	 * 
	 * @param allianceID
	 * @return true user will see account info page false: user will hit the
	 *         login page.
	 */
	public static boolean showAccountInfo(String allianceID) {
		boolean retVal = true;
		// Returns false only for IDs in the list; per the method's javadoc, false means the user
		// goes to the login page.
		if (alliancesDoNotShowAccountInfoPage.contains(allianceID)) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Sign up pages; the corporate Hutchison alliance has none
	 */
	private static final String A1_SIGN_UP = "get/try.jsp";

	/**
	 * Keyed only for alliances with their own page; the corporate Huchison alliance is
	 * deliberately absent so getSignupUrl can return null for it.
	 */
	private static HashMap signupPageMap;
	static {
		signupPageMap = new HashMap();

		signupPageMap.put(ALLIANCE_HUCHISON_RESIDENTIAL, "get/tryHCR.jsp");
		signupPageMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, "get/tryAWDNAS.jsp");
	};

	public static String getSignupUrl(String allianceID) {
		// Paths here have no leading slash, so ServerConfig.getServerURL() is relied on to end
		// with one.
		String url = ServerConfig.getServerURL() + A1_SIGN_UP;

		// The map is checked first, so only IDs without an entry reach the equals test; a null
		// allianceID reaches equals and throws NullPointerException.
		if (signupPageMap.get(allianceID) != null) {
			url = ServerConfig.getServerURL() +
					(String) signupPageMap.get(allianceID);
		} else if (allianceID.equals(ALLIANCE_HUCHISON_CORPORATE)) {
			// Null signals that this alliance has no sign-up page; callers must handle it.
			url = null;
		}
		return url;
	}

	/*******************************************************************************************************************
	 * gets the forgot password page url
	 * 
	 * @allianceID
	 * @pageID
	 * @return Alliance specific URL of forgot password page
	 *******************************************************************************************************************/

	private static final String LORLELIN_MY_ACCOUNT_FORGOT_PW = "support/forgotPassword.jsp";
	private static final String LORLELIN_MIONETWEB_FORGOT_PW = "support/pririTiaWeb/MWForgotPassword.jsp";
	private static final String LORLELIN_BUY_FORGOT_PW = "get/forgotPassword.jsp";
	private static HashMap lorlelinFPMap;
	private static HashMap myAccountFPMap;
	private static HashMap pririTiaWebFPMap;

	static {
		lorlelinFPMap = new HashMap();
		lorlelinFPMap.put("1", LORLELIN_MY_ACCOUNT_FORGOT_PW);
		lorlelinFPMap.put("2", LORLELIN_MIONETWEB_FORGOT_PW);
		lorlelinFPMap.put("3", LORLELIN_BUY_FORGOT_PW);

		myAccountFPMap = new HashMap();
		myAccountFPMap.put(ALLIANCE_HUCHISON_CORPORATE,
				LORLELIN_MY_ACCOUNT_FORGOT_PW + "?AllianceID=" +
						ALLIANCE_HUCHISON_CORPORATE);
		myAccountFPMap.put(ALLIANCE_HUCHISON_RESIDENTIAL,
				LORLELIN_MY_ACCOUNT_FORGOT_PW + "?AllianceID=" +
						ALLIANCE_HUCHISON_RESIDENTIAL);

		pririTiaWebFPMap = new HashMap();
		pririTiaWebFPMap.put(ALLIANCE_HUCHISON_CORPORATE,
				LORLELIN_MIONETWEB_FORGOT_PW + "?AllianceID=" +
						ALLIANCE_HUCHISON_CORPORATE);
		pririTiaWebFPMap.put(ALLIANCE_HUCHISON_RESIDENTIAL,
				LORLELIN_MIONETWEB_FORGOT_PW + "?AllianceID=" +
						ALLIANCE_HUCHISON_RESIDENTIAL);
	};

	/**
	 * page ID: 1 - myaccount forgot password page, 2 - mionetweb forgot
	 * password page, 3 - buy forgot password page
	 */

	public static String getForgotPasswordUrl(String allianceID, int pageID) {
		// Maps the numeric pageID to its shared path via its string form; e.g. pageID 2 looks up
		// key "2" and gets the web-client forgot-password path.
		String lorlelinPath = (String) lorlelinFPMap.get(String.valueOf(pageID));
		String url = ServerConfig.getServerURL() + lorlelinPath;

		// Only pages 1 and 2 have alliance overrides; page 3 always uses the shared buy path, and
		// alliances without an entry keep the shared path for 1 and 2.
		switch (pageID) {
		case 1:
			if (myAccountFPMap.get(allianceID) != null) {
				url = ServerConfig.getServerURL() +
						(String) myAccountFPMap.get(allianceID);
			}
			break;
		case 2:
			if (pririTiaWebFPMap.get(allianceID) != null) {
				url = ServerConfig.getServerURL() +
						(String) pririTiaWebFPMap.get(allianceID);
			}
			break;

		}
		return url;
	}

	/*******************************************************************************************************************
	 * gets the mionetweb url.
	 * 
	 * @allianceID
	 * @defaultUrl
	 * @return Alliance specific default page
	 *******************************************************************************************************************/
	public static final String LORLELIN_PRIRITIA_WEB = ServerConfig.getPririTiaURL() +
			"/mionetweb/";

	/**
	 * Values are path segments with leading and trailing slashes, appended to
	 * ServerConfig.getPririTiaURL() in getPririTiaWebUrl.
	 */
	private static HashMap pririTiaWebMap;
	static {
		pririTiaWebMap = new HashMap();
		pririTiaWebMap.put(ALLIANCE_HUCHISON_CORPORATE, "/webHCC/");
		pririTiaWebMap.put(ALLIANCE_HUCHISON_RESIDENTIAL, "/webHCR/");

		pririTiaWebMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, "/mybook/");
		pririTiaWebMap.put(ALLIANCE_WESTERN_DIGITAL_MBOFFICE, "/mybookoffice/");
		pririTiaWebMap.put(ALLIANCE_WESTERN_PASSPORT3, "/passport3/");
		pririTiaWebMap.put(ALLIANCE_WESTERN_DIGITAL_MBHOME, "/mybookhome/");
		pririTiaWebMap.put(ALLIANCE_WESTERN_DIGITAL_MBESSENTIAL,"/mybookessential/");
	};

	public static String getPririTiaWebUrl(String allianceID, String defaultUrl) {
		// For e.g. "AWDPP3" the result is the site URL plus "/passport3/"; unlisted alliances get
		// the caller's defaultUrl unchanged.
		if (pririTiaWebMap.get(allianceID) != null) {
			return ServerConfig.getPririTiaURL() +
					(String) pririTiaWebMap.get(allianceID);
		}
		return defaultUrl;
	}

	/*******************************************************************************************************************
	 * gets the branded product name
	 * 
	 * @allianceID
	 * @defaultName
	 * @return product name
	 *******************************************************************************************************************/
	private static HashMap productNameMap;
	static {
		// Only the Western Digital NAS alliance has a branded name; all others get the caller's
		// defaultName.
		productNameMap = new HashMap();
		productNameMap.put(ALLIANCE_WESTERN_DIGITAL_NAS, "Remote Portal");
	};

	public static String getBrandedProductName(String allianceID,
			String defaultName) {
		if (productNameMap.get(allianceID) != null) {
			return (String) productNameMap.get(allianceID);
		}
		return defaultName;
	}

	public static String getEmailVerificationRequestURL(String username,String password) {
		// Returns a relative path; both values are URL-encoded so characters such as "&", "=" or
		// spaces cannot break the query string.
		return REQUEST_EMAIL_VERIFICATION+"?username="+encodeQueryValue(username)+"&password="+encodeQueryValue(password);
	}

	private static String encodeQueryValue(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before encoding; UTF-8
			// support is required of every JVM, so the catch should not be reached in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Tests one bit of the status flags; e.g. status 0x10001 has bit 0x10000 set and returns true,
	 * while 0x0FFFF returns false.
	 */
	public static boolean isBetaUser(int status) {
		// bit 0x10000 of the status marks a beta user
		if ((status & 0x10000) == 0x10000) {
			return true;
		}
		return false;
	}
}
