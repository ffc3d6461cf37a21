/*
 * Answers image requests by drawing a localized message string onto one of a fixed set of blank
 * GIF images and returning the resulting GIF bytes. doGet works out the locale, then looks up a
 * key made from the string, image, style, locale and alignment values in a static cache that all
 * requests share. On a miss, the text is taken from the Struts message resources and the font and
 * colour from WebStyle, and ImageMaker renders the image. A successful result is cached up to a
 * fixed number of entries; a failed one becomes a 404 response.
 */
package lorlelin.webTop.server.webPage.imageMaker;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.utilities.WebStyle;

/**
* Delivers GIF images made of a blank image with localized text drawn on it,
* caching the generated images.
*/

public class ImageMakerServlet extends HttpServlet
{
	public static final String PARAM_STRING_ID    = "stringID";
	public static final String PARAM_IMAGE_ID     = "imageID";
	public static final String PARAM_STYLE_ID     = "styleID";
	public static final String PARAM_LOCALE_ID    = "locale";
	public static final String PARAM_ALIGNMENT    = "alignment";

   public static final String IMAGE_PATH = "images/";

	/**
	 * Maps the image IDs "1" to "7" to blank image URLs under the server URL; any other ID maps to
	 * null, which ends in a 404.
	 */
	public static Hashtable IMAGE_LOOKUP = new Hashtable();

	static {
		IMAGE_LOOKUP.put("1", ServerConfig.getServerURL() + IMAGE_PATH + "titleBlank210x50.gif");
		IMAGE_LOOKUP.put("2", ServerConfig.getServerURL() + IMAGE_PATH + "btnBlank103x23.gif");
		IMAGE_LOOKUP.put("3", ServerConfig.getServerURL() + IMAGE_PATH + "btnBlank119x23.gif");
		IMAGE_LOOKUP.put("4", ServerConfig.getServerURL() + IMAGE_PATH + "h1_blank.gif");
		IMAGE_LOOKUP.put("5", ServerConfig.getServerURL() + IMAGE_PATH + "titleBlank706x80.gif");
		IMAGE_LOOKUP.put("6", ServerConfig.getServerURL() + IMAGE_PATH + "btnBlank120x23.gif");
		IMAGE_LOOKUP.put("7", ServerConfig.getServerURL() + IMAGE_PATH + "btnBlank140x27.gif");
	}

	/**
	 * Shared by every request, so each read and write synchronizes on this table.
	 */
	private static Hashtable finishedImages = new Hashtable(100);
	private static final int MAX_FINISHED_IMAGES = 1000;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		byte[] imageData = null;

System.out.println("ImageMakerServlet.doGet Enter");

		String stringID        = RequestParams.getParameterString( PARAM_STRING_ID,     "",  request );
		String imageID         = RequestParams.getParameterString( PARAM_IMAGE_ID,      "",  request );
		String styleID         = RequestParams.getParameterString( PARAM_STYLE_ID,      "",  request );
		String localeID        = RequestParams.getParameterString( PARAM_LOCALE_ID,     "",  request );
		String alignmentString = RequestParams.getParameterString( PARAM_ALIGNMENT,     "",  request );

		// With no locale parameter, the request locale gives an ID such as "en_US". A parameter of
		// three or more characters is split as language = first two characters and country =
		// everything from index 3, so "zh_TW" gives zh and TW. A shorter value is used whole as
		// the language.
		Locale locale = null;
		if (StringFunctions.isEmpty(localeID)) {
			locale = getLocale(request);
			localeID = locale.getLanguage();
			if (!StringFunctions.isEmpty(locale.getCountry()))
				localeID = localeID + "_" + locale.getCountry();
		}
		else if (localeID.length() >= 3)
			locale = new Locale(localeID.substring(0, 2), localeID.substring(3));
		else
			locale = new Locale(localeID);

		// When any of the three required IDs is empty, the method returns without writing a body
		// or an error status.
		if (StringFunctions.isEmpty(stringID) || StringFunctions.isEmpty(imageID) || StringFunctions.isEmpty(styleID))
		{
			return ;
		}

		// The key uses the computed localeID, so a request with no locale and one that names the
		// same locale share a cache entry.
		ImageIdentifier imageIdentifier = new ImageIdentifier(stringID, imageID, styleID, localeID, alignmentString);
		imageData = getFinishedImage(imageIdentifier);

		if (imageData == null)
		{
System.out.println("ImageMakerServlet.doGet Creating");

			String text = getStringFromStruts(stringID, locale);
			String imageURLStr = getImageWithoutText(imageID);

			Font font = WebStyle.getFont(imageID, locale, styleID);
			Color color = WebStyle.getColor(styleID);

System.out.println("ImageMakerServlet.doGet Creating URL: " + imageURLStr + ", str: " + text +
									 ", font: " + font.getName() + ", Color: " + color.toString());

			// Defaults to centred text; a non-numeric alignment value throws NumberFormatException
			// from parseInt.
			int alignment = ImageMaker.CENTER_ALIGNED;
			if (!StringFunctions.isEmpty(alignmentString)) {
				alignment = Integer.parseInt(alignmentString);
			}

			// The image is rendered only when all four inputs exist; otherwise imageData stays
			// null, nothing is cached and the request gets a 404.
			if ((!StringFunctions.isEmpty(imageURLStr)) && (!StringFunctions.isEmpty(text)) &&
				(font != null) && (color != null)) {
				imageData = ImageMaker.createImageBytes(imageURLStr, text, font, color, alignment);
			}

			//Cache the image
			addFinishedImage(imageIdentifier, imageData);
		}
		else
		{
System.out.println("ImageMakerServlet.doGet UsingCache");
		}

		if (imageData == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		response.setContentType("image/gif");
		response.setContentLength(imageData.length);
System.out.println("Delievering Data: " + imageData.length);

		OutputStream out = response.getOutputStream();
		out.write(imageData);
		out.flush();
		out.close();
	}

	/**
	 * Returns null on a cache miss.
	 */
	private static byte[] getFinishedImage(ImageIdentifier imageIdentifier)
	{
		byte[] data = null;
		synchronized (finishedImages)
		{
			data = (byte[])finishedImages.get(imageIdentifier);
		}
		return data;
	}

	private static void addFinishedImage(ImageIdentifier imageIdentifier, byte[] data)
	{
		// Null results are not stored, so a failed render is tried again on the next request.
		if (data != null)
		{
			synchronized (finishedImages)
			{
				//the request chooses the key (any locale or alignment text), so the cache stops
				//growing at a fixed size; an image past it is made again for each request
				if (finishedImages.size() < MAX_FINISHED_IMAGES)
					finishedImages.put(imageIdentifier, data);
			}
		}
	}

	/**
	 * Cache key: equals and hashCode both use all five fields and call methods on each one, so
	 * none may be null.
	 */
	class ImageIdentifier
	{
		String stringID;
		String imageID;
		String styleID;
		String localeID;
		String alignmentString;

		public ImageIdentifier(String stringID, String imageID, String styleID, String localeID, String alignmentString)
		{
			this.stringID			= stringID;
			this.imageID			= imageID;
			this.styleID			= styleID;
			this.localeID			= localeID;
			this.alignmentString	= alignmentString;
		}

		public boolean equals(Object object)
		{
			if (!(object instanceof ImageIdentifier))
				return false;

			ImageIdentifier imageIdentifier2 = (ImageIdentifier)object;

			return 	stringID.equals(imageIdentifier2.stringID) &&
					imageID.equals(imageIdentifier2.imageID) &&
					styleID.equals(imageIdentifier2.styleID) &&
					localeID.equals(imageIdentifier2.localeID) &&
					alignmentString.equals(imageIdentifier2.alignmentString);
		}

		public int hashCode()
		{
			return  stringID.hashCode() * 7 +
					imageID.hashCode() * 11 +
					styleID.hashCode() * 13 +
					localeID.hashCode() * 17 +
					alignmentString.hashCode() * 19;
		}
	}


	/**
	 * Loads the "MessageResources" bundle and looks up stringName for the locale; if the encoding
	 * conversion throws, the stack trace is printed and null is returned.
	 */
	public static String getStringFromStruts(String stringName, Locale locale)
	{
		MessageResources msgs = MessageResources.getMessageResources("MessageResources");
		String text = null;

		try{
		// reinterpret the ISO-8859-1 message bytes as UTF-8
		text = new String( (msgs.getMessage(locale, stringName).getBytes("ISO-8859-1")), "UTF-8");
		}catch (UnsupportedEncodingException uee)
		{
			uee.printStackTrace();
		}

		return text;
	}



	/**
	 * Returns the request's preferred locale; doGet uses it when no locale parameter is given.
	 */
	Locale getLocale( HttpServletRequest request ) {
		return request.getLocale();
	}



	/**
	 * Returns null for any ID not in IMAGE_LOOKUP.
	 */
	public String getImageWithoutText(String imageID) {
		return (String) IMAGE_LOOKUP.get(imageID);
	}



    /**
     * Looks up one message in the traditional Chinese locale and discards the result.
     */
    public static void main2( String[] args )
    {
		ImageMakerServlet.getStringFromStruts("img.go", Locale.TRADITIONAL_CHINESE);
		int test = 1;
	}

	/**
	 * Stores a three-byte array under one key, then fetches it with a separate but equal key,
	 * printing both hashes, the equals result and whether the fetch returned null.
	 */
	public void test()
	{
		byte[] myData = {1, 2, 3};
		ImageIdentifier imageIdentifier = new ImageIdentifier("1", "2", "3", "4", "5");
		System.out.println("Hash1: " + imageIdentifier.hashCode());
		addFinishedImage(imageIdentifier, myData);

		ImageIdentifier imageIdentifier2 = new ImageIdentifier("1", "2", "3", "4", "5");
		System.out.println("Hash2: " + imageIdentifier2.hashCode());
		System.out.println("EQUALS: " + imageIdentifier.equals(imageIdentifier2));
		byte[] fetchedData = getFinishedImage(imageIdentifier2);
		System.out.println("IsNULL: " + (fetchedData == null));
	}

	/**
	 * Runs test() on a new instance; an instance is needed because ImageIdentifier is a non-static
	 * inner class.
	 */
	public static void main( String[] args )
	{
		ImageMakerServlet test = new ImageMakerServlet();
		test.test();
	}
}
