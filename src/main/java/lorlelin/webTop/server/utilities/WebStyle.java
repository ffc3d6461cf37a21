/*
 * Chooses locale-dependent font names and builds fixed tables of fourteen fonts and fourteen
 * colors, which callers address by style ID; it also offers color conversion and a locale file
 * suffix. All state sits in public static fields. getFont(imageID, locale, styleID) stores the
 * locale, then setupFonts asks getFontNameForLocale for the names (a call that also sets
 * buttonFontName) and rebuilds fonts, while getColor(String) rebuilds colors. The int-indexed
 * getFont, getColor and getColorAsHexString read those arrays directly, so setupFonts or
 * setupColors must have run first, and every setup call replaces the arrays that all callers
 * share.
 */
package lorlelin.webTop.server.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.Locale;

import lorlelin.webTop.client.gui3.GuiConstants;

public class WebStyle {
	static public final String TITLE_SM_IMAGE_ID = "1";
	static public final String BUTTON_LG_IMAGE_ID = "2";
	static public final String BUTTON_SM_IMAGE_ID = "3";
	static public final String LEFT_NAV_HEADER_IMAGE_ID = "4";
	static public final String TITLE_LG_IMAGE_ID = "5";
	static public final String BUTTON_LG2_IMAGE_ID = "6";
	static public final String BUTTON_XLG2_IMAGE_ID = "7";
	static public final Color WB_ORANGE = new java.awt.Color(0xF2, 0xA6, 0x1D);
	static public final Color WB_LIGHT_BEIGE = new java.awt.Color(0xFF, 0xFF,
			0xFF);
	static public final Color WB_BLUE = new java.awt.Color(0xF2, 0xA6, 0x1D);
	static public java.util.Locale locale = null;
	static public String fontName = "";
	static public String buttonFontName = "";
	static public java.awt.Font[] fonts = null;
	static public java.awt.Color[] colors = null;
	static public String helpCSSStyle = null;
	/**
	 * Must stay declared above the FONT_ constants, because static initializers run in text order:
	 * this gives FONT_TITLE 0, FONT_BUTTON 1, FONT_LEFT_NAV_HEADER 2 and FONT_TITLE_2 3.
	 */
	private static int fontCounter = 0;

	/**
	 * Starts from the default pair and then overrides both names by language, using exact equals,
	 * which works because Locale stores languages in lower case and countries in upper case.
	 * Chinese with country TW or HK gets MingLiU, CN gets SimSun, and any other Chinese country
	 * keeps the default. Japanese, Korean and the language of GuiConstants.LOCALE_RUSSIAN each set
	 * both names. A null locale throws in the first println.
	 */
	public static String getFontNameForLocale(String imageID,
			java.util.Locale locale) {
		System.out.println("***getFontNameForLocale() locale: " + locale
				+ " laguage: " + locale.getLanguage());
		System.out.println("***JA laguage: "
				+ java.util.Locale.JAPANESE.getLanguage());
		System.out.println("***KO laguage: "
				+ java.util.Locale.KOREAN.getLanguage());

		String country = locale.getCountry();
		String language = locale.getLanguage();
		// default is english
		fontName = "HelveticaNeue LT 33 ThinEx";
		buttonFontName = "Arial";

		if (language.equals(Locale.CHINESE.getLanguage())) {
			System.out.println("***Locale.TRADITIONAL_CHINESE.getCountry(): "
					+ Locale.TRADITIONAL_CHINESE.getCountry());
			if (country.equals(Locale.TRADITIONAL_CHINESE.getCountry())
					|| country.equals("HK")) {
				fontName = "MingLiU";
				buttonFontName = fontName;
			} else if (country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
				fontName = "SimSun";
				buttonFontName = fontName;
			}

			System.out.println("***fontName: " + fontName);
		}

		if (language.equals(java.util.Locale.JAPANESE.getLanguage())) {

			fontName = "MS Gothic";
			buttonFontName = fontName;
		}

		if (language.equals(java.util.Locale.KOREAN.getLanguage())) {

			fontName = "Gulim";
			buttonFontName = fontName;
		}

		if (language.equals(GuiConstants.LOCALE_RUSSIAN.getLanguage())) {

			fontName = "Arial";
			buttonFontName = fontName;
		}

		System.out.println("***fontName: " + fontName);
		return fontName;
	}

	/**
	 * The string styleID is 1-based: "2" reads fonts[1], the bold 12-point button font. A
	 * non-number throws NumberFormatException, and anything outside "1" to "14" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static java.awt.Font getFont(String imageID, java.util.Locale locale,
			String styleID) {
		setLocale(locale);
		setupFonts(imageID);
		return getFont(imageID, fonts[java.lang.Integer.parseInt(styleID) - 1]);
	}

	public static java.awt.Font getFont(String imageID, java.awt.Font font) {
		return new Font(font.getFontName(), font.getStyle(), font.getSize());

	}

	/**
	 * getFontNameForLocale must run before the array is built, because it also sets
	 * buttonFontName, which only entry 1 uses; every other entry is plain fontName at its own
	 * size.
	 */
	public static void setupFonts(String imageID) {
		fontName = getFontNameForLocale(imageID, getLocale());
		System.out.println("***buttonFontName: " + buttonFontName);
		// indexed by styleID - 1
		fonts = new java.awt.Font[] { new java.awt.Font(fontName,
				java.awt.Font.PLAIN, 48),
				new java.awt.Font(buttonFontName, java.awt.Font.BOLD, 12),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 28),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 42),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 34),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 30),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 40),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 24),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 26),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 23),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 37),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 20),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 27),
				new java.awt.Font(fontName, java.awt.Font.PLAIN, 22)

		};

		System.out.println("***fonts[1]: " + fonts[1]);
	}

	/**
	 * Rebuilds the color table on each call and then maps the 1-based ID to its index, so "1"
	 * gives colors[0], WB_ORANGE.
	 */
	public static java.awt.Color getColor(String styleID) {
		setupColors();
		return colors[java.lang.Integer.parseInt(styleID) - 1];
	}

	public static void setupColors() {
		// indexed by styleID - 1
		colors = new java.awt.Color[] {
				WB_ORANGE,
				java.awt.Color.white,
				WB_LIGHT_BEIGE,
				WB_ORANGE,
				WB_ORANGE,
				WB_ORANGE,
				WB_ORANGE,
				WB_LIGHT_BEIGE,
				WB_LIGHT_BEIGE,
				WB_LIGHT_BEIGE,
				WB_ORANGE,
				WB_LIGHT_BEIGE,
				WB_ORANGE,
				WB_ORANGE

		};
	}

	/**
	 * Takes a 0-based index and needs colors already built. getRGB packs alpha into the top byte,
	 * which is 0xFF for these opaque colors, so the hex string has eight digits and substring(2,
	 * 8) drops the alpha: WB_ORANGE gives "fff2a61d" and then "f2a61d".
	 */
	public static String getColorAsHexString(int colorIndex) {
		return java.lang.Integer.toHexString(getColor(colorIndex).getRGB())
				.substring(2, 8);
	}

	public static java.awt.Color getColor(int styleIndex) {
		return colors[styleIndex];
	}

	/**
	 * Turns the hue half a circle while keeping saturation and brightness, and the modulo wraps
	 * values past 1: hue 0.1 becomes 0.6, and hue 0.7 becomes 0.2. The result is opaque whatever
	 * the input alpha.
	 */
	public static java.awt.Color getComplementaryColor(java.awt.Color colorIn) {

		float[] hsbColors = java.awt.Color.RGBtoHSB(colorIn.getRed(), colorIn
				.getGreen(), colorIn.getBlue(), null);
		return new java.awt.Color(java.awt.Color.HSBtoRGB(
				(float) ((hsbColors[0] + 0.5) % 1.0), hsbColors[1],
				hsbColors[2]));
	}

	/**
	 * Returns the language code of the stored locale when it is one of the listed languages, and
	 * "en" for any other language. For Chinese the country is added: TW gives "zh_tw", CN gives
	 * "zh_cn", and any other Chinese country keeps "en". setLocale must have run first, since a
	 * null locale throws on the first getLanguage().
	 */
	public static String getLocaleResourceExtensionString() {
		String localeResourceExtensionString = java.util.Locale.ENGLISH
				.getLanguage();
		if (getLocale().getLanguage().equals(
				java.util.Locale.ENGLISH.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.ENGLISH
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.GERMAN.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.GERMAN
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				GuiConstants.LOCALE_SPANISH.getLanguage())) {
			localeResourceExtensionString = GuiConstants.LOCALE_SPANISH
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.FRENCH.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.FRENCH
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.ITALIAN.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.ITALIAN
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.JAPANESE.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.JAPANESE
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.KOREAN.getLanguage())) {
			localeResourceExtensionString = java.util.Locale.KOREAN
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				GuiConstants.LOCALE_DUTCH.getLanguage())) {
			localeResourceExtensionString = GuiConstants.LOCALE_DUTCH
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				GuiConstants.LOCALE_TURKISH.getLanguage())) {
			localeResourceExtensionString = GuiConstants.LOCALE_TURKISH
					.getLanguage();
		} else if (getLocale().getLanguage().equals(
				java.util.Locale.CHINESE.getLanguage())) {
			if (getLocale().getCountry().equals(
					java.util.Locale.TRADITIONAL_CHINESE.getCountry()))
				localeResourceExtensionString = java.util.Locale.TRADITIONAL_CHINESE
						.toString().toLowerCase();
			else if (getLocale().getCountry().equals(
					java.util.Locale.SIMPLIFIED_CHINESE.getCountry()))
				localeResourceExtensionString = java.util.Locale.SIMPLIFIED_CHINESE
						.toString().toLowerCase();
		}
		return localeResourceExtensionString;
	}

	public static void setLocale(java.util.Locale theLocale) {
		locale = theLocale;
	}

	public static java.util.Locale getLocale() {
		return locale;
	}

	public static java.awt.Font getFont(int fontIndex) {
		return fonts[fontIndex];
	}

	public static Image getApplicationIcon() {
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_APPLICATION)
				.getImage();
	}

	/**
	 * These 0-based indices match getFont(int) and getColor(int), unlike the 1-based style ID
	 * strings, so FONT_BUTTON (1) reaches the same bold 12-point font as styleID "2".
	 */
	public static final int FONT_TITLE = fontCounter++;
	public static final int FONT_BUTTON = fontCounter++;
	public static final int FONT_LEFT_NAV_HEADER = fontCounter++;
	public static final int FONT_TITLE_2 = fontCounter++;

	private static int colorCounter = 0;

	/**
	 * colorCounter is declared just above for the same text-order reason, which gives COLOR_TITLE
	 * 0 through COLOR_TITLE_2 3.
	 */
	public static final int COLOR_TITLE = colorCounter++;
	public static final int COLOR_BUTTON = colorCounter++;
	public static final int COLOR_LEFT_NAV_HEADER = colorCounter++;
	public static final int COLOR_TITLE_2 = colorCounter++;

	/**
	 * Prints every Swing UIManager default to standard output as key = value.
	 */
	public static void main(String[] args) {
		java.util.Hashtable properties = javax.swing.UIManager.getDefaults();
		java.util.Enumeration e = properties.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();
			Object value = properties.get(key);
			System.out.println(key + " = " + value);
		}

		// get a list of available Fonts
		java.awt.GraphicsEnvironment ge = java.awt.GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		ge.getAvailableFontFamilyNames();

	}
}
