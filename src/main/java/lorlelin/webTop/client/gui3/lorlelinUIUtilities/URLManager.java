package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.apps.AppRegistry;

/*
 * This class manages the various URL's used by the application. The standard initialization
 * app sequence is to call setupURLs() and to call getURL(String id) as needed.
 */

public class URLManager {

    public static final String TOKEN_ENCRYPTED_USER_ITEM_ID = "%%encryptedUserItemID%%";
    public static final String TOKEN_ALLIANCE_ID = "%%allianceID%%";

    /*
     * These values substitute the %%ACTIVE_CONTENT_BASE%% and %%MARKETING_BASE%% tokens
     * in the loaded URLs
     */
    private static String MARKETING_URL_BASE = null;
    private static String ACTIVE_CONTENT_URL_BASE = null;

    /**
     * Maps alliance id to a map of URL id to location. It stays null until setupURLs runs. getURL
     * triggers setup itself, but setURL and deleteCacheAndReloadURLs throw NullPointerException
     * before it.
     */
    private static HashMap urlMap = null;

    // /////////////////////////////////////////////////////////////////////////////////
    // / URL XML locations and URL token id's Start
    // /////////////////////////////////////////////////////////////////////////////////

    public static final String URL_PRIRITIA_LOCAL_OVERLOAD_FILE = AppRegistry.getApplicationDirectoryStr()
	    + File.separatorChar + "PririTiaURLs.xml";

    /*
     * The host of this location is replaced by the host of the active content base in
     * setupBasePririTiaURLs()
     */
    public static String URL_PRIRITIA_WEB_OVERLOAD_PAGE = "https://www.vendor.example/downloads/PririTiaURLs.xml";

    public static final String URL_PRIRITIA_JAR_LOCATION = "/strings/LorlelinDefaultURLs.xml";

    /* default base urls, used when no base url is configured */
    public static final String DEFAULT_ACTIVE_CONTENT_URL_BASE = "http://content.vendor.example/";
    public static final String DEFAULT_MARKETING_URL_BASE = "http://www.product.example/";

    public static final String URL_SECURITY_SERVER = "URL_SECURITY_SERVER";
    public static final String URL_INTRO_FLASH = "URL_INTRO_FLASH";
    public static final String URL_EDIT_PROFILE = "URL_EDIT_PROFILE";
    public static final String URL_INVITEE_REGISTRATION = "URL_INVITEE_REGISTRATION";
    public static final String URL_FORGOT_PASSWORD = "URL_FORGOT_PASSWORD";
    public static final String URL_HELP_FIREWALL = "URL_HELP_FIREWALL";
    public static final String URL_HELP_NAT = "URL_HELP_NAT";
    public static final String URL_UNSUPPORTED = "URL_UNSUPPORTED";
    public static final String URL_PRIVACY_POLICY = "URL_PRIVACY_POLICY";
    public static final String URL_TERMS_OF_USE = "URL_TERMS_OF_USE";
    public static final String URL_QUICK_HELP = "URL_QUICK_HELP";
    public static final String URL_PREMIUM_FEATURES = "URL_PREMIUM_FEATURES";
    public static final String URL_SERVICE_STATUS = "URL_SERVICE_STATUS";
    public static final String URL_MARKETING_BASE = "URL_MARKETING_BASE";
    public static final String URL_PRIRITIA_DOWNLOAD = "URL_PRIRITIA_DOWNLOAD";
    public static final String URL_HELP = "URL_HELP";
    public static final String URL_KNOWLEDGEBASE = "URL_KNOWLEDGEBASE";
    public static final String URL_PRICING_GENERAL = "URL_PRICING_GENERAL";
    public static final String URL_PRICING_MONTHLY = "URL_PRICING_MONTHLY";
    public static final String URL_PRICING_ANNUAL = "URL_PRICING_ANNUAL";
    public static final String URL_PRODUCTS = "URL_PRODUCTS";
    public static final String URL_PRIRITIA_USB_INSTALL_LEARN_MORE = "URL_PRIRITIA_USB_INSTALL_LEARN_MORE";

    /**
     * setup the base urls, i.e. the active content base from the security server and the
     * marketing base from the logged in user, falling back to the defaults
     */
    private static void setupBasePririTiaURLs() {
	ACTIVE_CONTENT_URL_BASE = AppRegistry.getTheApp().getSecurityServerURL();
	lorlelin.webTop.client.apps.UserApp u = AppRegistry.getTheAppUser();
	// user may be null, if not logged in
	if (u != null)
	    MARKETING_URL_BASE = u.getMarketingURL();

	if ((ACTIVE_CONTENT_URL_BASE == null) || ACTIVE_CONTENT_URL_BASE.equals(""))
	    ACTIVE_CONTENT_URL_BASE = DEFAULT_ACTIVE_CONTENT_URL_BASE;

	// When no user is logged in, the value from an earlier call stays, since the field is static
	// and only set when u is non-null.
	if ((MARKETING_URL_BASE == null) || MARKETING_URL_BASE.equals(""))
	    MARKETING_URL_BASE = DEFAULT_MARKETING_URL_BASE;

	if (ACTIVE_CONTENT_URL_BASE.charAt(ACTIVE_CONTENT_URL_BASE.length() - 1) == '/') {
	    ACTIVE_CONTENT_URL_BASE = ACTIVE_CONTENT_URL_BASE.substring(0, ACTIVE_CONTENT_URL_BASE.length() - 1);
	}
	if (MARKETING_URL_BASE.charAt(MARKETING_URL_BASE.length() - 1) == '/') {
	    MARKETING_URL_BASE = MARKETING_URL_BASE.substring(0, MARKETING_URL_BASE.length() - 1);
	}
	/* we change the url URL_PRIRITIA_WEB_OVERLOAD_PAGE after setup First we break up the active url base */
	try {
	    // Only the host is kept. The overload page always uses https and a fixed path, whatever
	    // the base's scheme, port or path. If the base is malformed, the previous page location is
	    // kept.
	    URL activeContentURL = new URL(ACTIVE_CONTENT_URL_BASE);
	    URL_PRIRITIA_WEB_OVERLOAD_PAGE = "https://" + activeContentURL.getHost()
		    + "/downloads/PririTiaURLs.xml";
	} catch (MalformedURLException ex) {
	    ex.printStackTrace();
	}

    }

    public static void setupURLs() {
	setupBasePririTiaURLs();
	// Every call discards all loaded URLs, including values set with setURL. Loads run jar, then
	// local cache, then web. A later load overwrites the same id within an alliance, so web beats
	// cache and cache beats jar.
	urlMap = new HashMap(10);
	// load the default URLs from the jar. We need at least
	// hardcoded locations.
	loadURLsFromJar(URL_PRIRITIA_JAR_LOCATION);

	// we have some preloaded URLs. If anything fails it is likely recoverable
	// using these.

	boolean success = false;

	// Load any locally cached URLs.
	if (AppRegistry.isUserApp() || AppRegistry.isPortable()) {
	    // load from cache, but only for user apps.
	    success = loadURLsFromFile(URL_PRIRITIA_LOCAL_OVERLOAD_FILE);
	    if (!success) {
		System.out.println("No local URLs file found.");
	    }
	}

	// Finally load from web regardless. If we already had a cache we want to run this load
	// to get fixes for the local cache.
	success = loadURLsFromXMLWebPage(URL_PRIRITIA_WEB_OVERLOAD_PAGE);

	// if we have user app or we do portable app we write the new urls
	if ((AppRegistry.isUserApp() || AppRegistry.isPortable()) && success) {
	    // The cache receives the whole merged map, not just the web page. It is written only when
	    // the web load succeeded, so a failed download never overwrites a good cache.
	    saveURLsToFile(URL_PRIRITIA_LOCAL_OVERLOAD_FILE);
	}
	// if the cached security server differs from the current one, drop the cache

	if (AppRegistry.getAlliance().equals("A1")) {
	    // The comparison uses the security server URL as it stands after the cache and web loads.
	    try {
		// Last used SS
		URL cachedSecurityServerURL = new URL(getURL(URL_SECURITY_SERVER));
		// current SS
		URL currrentActiveContentBaseURL = new URL(ACTIVE_CONTENT_URL_BASE);

		// On a host mismatch everything is reset to jar defaults, which also drops the values just
		// loaded from the web.
		if (!cachedSecurityServerURL.getHost().equals(currrentActiveContentBaseURL.getHost())) {
		    deleteCacheAndReloadURLs();
		}
	    } catch (MalformedURLException ex) {
		ex.printStackTrace();
	    }
	}

    }

    public static boolean loadURLsFromXMLWebPage(String webPageURLString) {
	boolean success = false;
	URL webPageURL = null;
	InputStream is = null;

	try {
	    webPageURL = new URL(webPageURLString);
	    is = webPageURL.openStream();
	    // Any failure, including a bad address or an unreachable host, yields false. Entries
	    // loaded earlier stay in place.
	    success = readURLS(is);
	} catch (Throwable ex) {
	    System.out.println("Exception Caught: SVURLManager: loadURLsFromXMLWebPage " + ex.toString());

	}
	return success;
    }

    private static boolean loadURLsFromJar(String fileLoc) {
	InputStream is = AppRegistry.getResourceAsInputStream(fileLoc);
	return readURLS(is);
    }

    private static boolean loadURLsFromFile(String fileLoc) {
	try {
	    FileInputStream fis = new FileInputStream(fileLoc);
	    return readURLS(fis);
	} catch (FileNotFoundException ex) {
	    // A missing cache file is expected before the first successful save, so it only logs a
	    // message.
	    if (fileLoc.equals(URL_PRIRITIA_LOCAL_OVERLOAD_FILE)) {
		System.out.println("URL cache file (" + URL_PRIRITIA_LOCAL_OVERLOAD_FILE + ") doesn't exist");
	    } else
		ex.printStackTrace();
	}
	return false;
    }

    private static void saveURLsToFile(String fileLoc) {
	// make sure file exists
	File newFile = new File(fileLoc);
	newFile.getParentFile().mkdirs();
	try {
	    newFile.createNewFile();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}

	// save to file
	try {
	    FileOutputStream fos = new FileOutputStream(fileLoc);
	    writeURLS(fos);
	    try {
		fos.close();

	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	} catch (FileNotFoundException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * The whole map is cleared, not just one alliance, and only jar defaults come back. readURLS
     * calls this too, so the jar file must not contain a DEFAULT element, or the reload would
     * repeat endlessly.
     */
    public static void deleteCacheAndReloadURLs() {
	File cacheFile = new File(URL_PRIRITIA_LOCAL_OVERLOAD_FILE);
	if (cacheFile.exists())
	    cacheFile.delete();
	urlMap.clear();
	// recover
	loadURLsFromJar(URL_PRIRITIA_JAR_LOCATION);
    }

    private static boolean readURLS(InputStream is) {

	boolean success = false;

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	try {
	    // do not resolve external entities of the loaded document
	    try {
		// External entities and DTDs are not fetched while parsing. Parsers that reject these
		// features still parse, without the setting.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    } catch (ParserConfigurationException ex) {
		// the parser does not support these features
	    }
	    factory.setExpandEntityReferences(false);

	    DocumentBuilder builder = factory.newDocumentBuilder();

	    Document doc;
	    BufferedInputStream bis = new BufferedInputStream(is);
	    doc = builder.parse(bis);

	    // <DEFAULT> is present, delete local cache then reload URLs
	    NodeList defaultElements = doc.getElementsByTagName("DEFAULT");
	    // The reset happens before this document's ALLIANCE entries are applied. It wipes earlier
	    // loads, but this document's own URLs are still added on top of the jar defaults.
	    if (defaultElements.getLength() > 0) {
		deleteCacheAndReloadURLs();
	    }

	    NodeList allianceNodes = doc.getElementsByTagName("ALLIANCE");

	    int numberOfALLIANCEs = allianceNodes.getLength();
	    for (int i = 0; i < numberOfALLIANCEs; i++) {
		Element allianceElement = (Element) allianceNodes.item(i);

		NamedNodeMap allianceAttributeMap = allianceElement.getAttributes();
		Node allianceAttribute = allianceAttributeMap.getNamedItem("name");
		if (allianceAttribute == null) {
		    System.out.println("Error in URL XML page: alliance name attribute not found");
		} else {
		    NodeList uRLNodes = allianceElement.getElementsByTagName("URL");
		    int numberOfURLs = uRLNodes.getLength();
		    for (int j = 0; j < numberOfURLs; j++) {
			Element urlElement = (Element) uRLNodes.item(j);

			NamedNodeMap attributeMap = urlElement.getAttributes();
			Node idAttribute = attributeMap.getNamedItem("id");
			Node locationAttribute = attributeMap.getNamedItem("location");
			if ((idAttribute == null) || (locationAttribute == null)) {
			    System.out.println("Error in URL XML page: proper attributes not found");
			} else {
			    String key = idAttribute.getNodeValue();
			    String value = locationAttribute.getNodeValue();
			    // lets lookup the alliance element we want to put
			    // this in
			    String allianceKey = allianceAttribute.getNodeValue();
			    // An alliance's map is created on its first URL. A repeated id, even across
			    // ALLIANCE elements with the same name, keeps the last location.
			    HashMap allianceURLMap = (HashMap) urlMap.get(allianceKey);
			    if (allianceURLMap == null) {
				allianceURLMap = new HashMap(20);
			    }
			    allianceURLMap.put(key, value);
			    urlMap.put(allianceAttribute.getNodeValue(), allianceURLMap);
			}
		    }
		    // True once any named ALLIANCE is found, even with no URLs. After a parse exception
		    // the result is false, but entries already added stay in the map.
		    success = true;
		}
	    }
	} catch (Exception ex) {

	    success = false;
	}

	return success;
    }

    private static boolean writeURLS(OutputStream os) {
	boolean success = false;

	// URLS
	// ALLIANCE name = "ALLIANCE_ID"
	// URL id = "ID" location = "URL"
	// URL id = "ID" location = "URL"

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try {
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    Document doc;
	    BufferedOutputStream bos = new BufferedOutputStream(os);

	    doc = builder.newDocument();

	    Element urlsElement = doc.createElement("URLS");
	    doc.insertBefore(urlsElement, null);

	    // get keyset for alliances
	    Iterator urlMapIterator = urlMap.keySet().iterator();
	    while (urlMapIterator.hasNext()) {
		String alliance = (String) urlMapIterator.next();
		HashMap allianceURLMap = (HashMap) urlMap.get(alliance);
		Element allianceElement = doc.createElement("ALLIANCE");
		allianceElement.setAttribute("name", alliance);
		urlsElement.appendChild(allianceElement);
		Iterator allianceMapIterator = allianceURLMap.keySet().iterator();
		while (allianceMapIterator.hasNext()) {
		    String key = (String) allianceMapIterator.next();
		    // Values come through getURL, so the cache stores URLs with the base tokens already
		    // substituted by the current bases.
		    String value = getURL(alliance, key);
		    Element urlElement = doc.createElement("URL");
		    urlElement.setAttribute("id", key);
		    urlElement.setAttribute("location", value);
		    allianceElement.appendChild(urlElement);
		}
	    }

	    DOMSource domSource = new DOMSource(doc);
	    StreamResult streamResult = new StreamResult(bos);

	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer serializer = null;
	    try {
		serializer = tf.newTransformer();
	    } catch (Exception ex) {

		ex.printStackTrace();
	    }
	    // Setup indenting to "pretty print"

	    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
	    // This output property is specific to the Apache serializer; other transformers ignore it.
	    serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	    try {
		serializer.transform(domSource, streamResult);
	    } catch (Exception ex) {

		ex.printStackTrace();
	    }
	} catch (Exception ex) {

	    success = false;
	}

	return success;
    }

    public static String getURLWithReplace(String urlIndex, String token1, String replace1) {
	String returnURL = getURL(urlIndex);
	// The token is replaced in the already expanded URL, for example TOKEN_ALLIANCE_ID with a
	// caller-supplied id.
	returnURL = StringFunctions.replaceAll(returnURL, token1, replace1);
	return returnURL;
    }

    public static String getURLWithReplace(String alliance, String urlIndex, String token1, String replace1) {
	String returnURL = getURL(alliance, urlIndex);
	returnURL = StringFunctions.replaceAll(returnURL, token1, replace1);
	return returnURL;
    }

    public static String getURL(String alliance, String urlIndex) {
	if (urlMap == null)
	    setupURLs();
	HashMap allianceURLMap = (HashMap) urlMap.get(alliance);
	if (allianceURLMap == null) {
	    // try revert to default A1 aliance
	    allianceURLMap = (HashMap) urlMap.get("A1");
	    if (allianceURLMap == null) {
		return null;
	    }
	}

	String url = (String) allianceURLMap.get(urlIndex);

	// if we don't find a location, maybe it exists as a top level URL. Use
	// recursion to decend. Not alliance id 1.
	if (!alliance.equals("A1") && (url == null)) {
	    url = getURL("A1", urlIndex);
	}

	// patch up any metatags
	if (ACTIVE_CONTENT_URL_BASE != null)
	    url = StringFunctions.replaceAll(url, "%%ACTIVE_CONTENT_BASE%%", ACTIVE_CONTENT_URL_BASE);
	if (MARKETING_URL_BASE != null)
	    url = StringFunctions.replaceAll(url, "%%MARKETING_BASE%%", MARKETING_URL_BASE);

	return url;
    }

    public static String getURL(String urlIndex) {
	return getURL(AppRegistry.getAlliance(), urlIndex);
    }

    /**
     * This method sets the value for a given Alliance, URl key pair
     */
    public static boolean setURL(String alliance, String urlIndex, String value) {
	// Changes are in memory only and are lost at the next setupURLs. Unlike getURL, an unknown
	// alliance does not fall back to A1.
	HashMap currentAllianceURLMap = (HashMap) urlMap.get(alliance);
	if (currentAllianceURLMap == null) {
	    // Trying to modify an unknown or unsupported alliance is an error
	    return false;
	}
	currentAllianceURLMap.put(urlIndex, value);
	// For now I assume we don't need to reset the HashMap in the Alliance
	// map.
	return true;
    }

    /**
     * This method sets the value for a given current Alliance, URl key pair
     */
    public static boolean setURL(String urlIndex, String value) {
	return setURL(AppRegistry.getAlliance(), urlIndex, value);
    }

} // URL MANAGER
