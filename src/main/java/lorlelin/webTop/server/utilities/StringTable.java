/*
 * Loads one properties-backed resource bundle per supported language, once, when the class
 * initializes, and returns strings from them by key. getResourceBundle maps a Locale to one of the
 * preloaded bundles by its language. The two getString overloads look the key up either in that
 * bundle or in the default one.
 */
package lorlelin.webTop.server.utilities;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class StringTable {
	/**
	 * Static initializers run in text order, so creating this instance first runs the constructor,
	 * which fills the bundle fields below. Those fields must keep having no initializer, because
	 * one placed after this line would run later and overwrite the loaded bundle.
	 */
	public static StringTable stringTableResourceBundles = new StringTable();
	public static final String DEFAULT_LOCALE = "en_us";
	public static final String DE_LOCALE = "de";
	public static final String EN_LOCALE = "en";
	public static final String ES_LOCALE = "es";
	public static final String FR_LOCALE = "fr";
	public static final String IT_LOCALE = "it";
	public static final String JA_LOCALE = "ja";
	public static final String KO_LOCALE = "ko";
	public static final String NL_LOCALE = "nl";
	public static final String RU_LOCALE = "ru";
	public static final String PT_LOCALE = "pt";
	public static final String ZH_CN_LOCALE = "zh_cn";
	public static final String ZH_TW_LOCALE = "zh_tw";

	// assigned by the constructor of stringTableResourceBundles
	private static ResourceBundle resourceBundle;
	private static ResourceBundle resourceBundle_de;
	private static ResourceBundle resourceBundle_en;
	private static ResourceBundle resourceBundle_es;
	private static ResourceBundle resourceBundle_fr;
	private static ResourceBundle resourceBundle_it;
	private static ResourceBundle resourceBundle_ja;
	private static ResourceBundle resourceBundle_ko;
	private static ResourceBundle resourceBundle_nl;
	private static ResourceBundle resourceBundle_ru;
	private static ResourceBundle resourceBundle_pt;
	private static ResourceBundle resourceBundle_zh_cn;
	private static ResourceBundle resourceBundle_zh_tw;
	
	/**
	 * Each value equals its own field name, so it can be passed straight to getString as a key.
	 */
	public static String NOTIFY_UNVERIFIED_USERS = "NOTIFY_UNVERIFIED_USERS";
	public static String PERMISSION_ADDED_MESSAGE_PERSONAL = "PERMISSION_ADDED_MESSAGE_PERSONAL";
	public static String PERMISSION_REVOKED_MESSAGE = "PERMISSION_REVOKED_MESSAGE";

	/**
	 * getBundle throws MissingResourceException when the base bundle cannot be found, which here
	 * fails class initialization and with it every later use of StringTable.
	 */
	private StringTable() {
		// Without a locale argument, getBundle uses the JVM default locale at initialization time,
		// so the content of the fallback bundle depends on that setting.
		resourceBundle = PropertyResourceBundle
				.getBundle("propertyFiles.Strings.ANSI.ANSIStrings");
		resourceBundle_de = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.GERMAN);
		resourceBundle_en = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.ENGLISH);
		resourceBundle_es = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", new Locale("es","",""));
		resourceBundle_fr = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.FRENCH);
		resourceBundle_it = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.ITALIAN);
		resourceBundle_ja = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.JAPANESE);
		resourceBundle_ko = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", Locale.KOREAN);
		resourceBundle_nl = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", new Locale("nl","",""));
		resourceBundle_ru = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", new Locale("ru","",""));
		resourceBundle_pt = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings", new Locale("pt","",""));
		resourceBundle_zh_cn = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings",
				Locale.SIMPLIFIED_CHINESE);
		resourceBundle_zh_tw = PropertyResourceBundle.getBundle(
				"propertyFiles.Strings.ANSI.ANSIStrings",
				Locale.TRADITIONAL_CHINESE);
	}

	/**
	 * getObject throws MissingResourceException when the key is absent from the chosen bundle and
	 * its parents. Property bundles hold only strings, so the cast holds.
	 */
	public static String getString(String key, Locale locale) {
		ResourceBundle bundle = getResourceBundle(locale);
		return (String) bundle.getObject(key);
	}

	public static String getString(String key) {
		ResourceBundle bundle = resourceBundle;
		return (String) bundle.getObject(key);
	}

	/**
	 * Only the language decides, compared ignoring case, so "de_CH" gets the German bundle; the
	 * country matters only for Chinese. A language not listed, such as "tr", falls back to the
	 * default bundle, and a null locale throws at getLanguage().
	 */
	public static ResourceBundle getResourceBundle(Locale locale) {
		String language = locale.getLanguage();
		if (language.equalsIgnoreCase("de")) {
			return resourceBundle_de;
		} else if (language.equalsIgnoreCase("en")) {
			return resourceBundle_en;
		} else if (language.equalsIgnoreCase("es")) {
			return resourceBundle_es;
		} else if (language.equalsIgnoreCase("fr")) {
			return resourceBundle_fr;
		} else if (language.equalsIgnoreCase("it")) {
			return resourceBundle_it;
		} else if (language.equalsIgnoreCase("ja")) {
			return resourceBundle_ja;
		} else if (language.equalsIgnoreCase("ko")) {
			return resourceBundle_ko;
		} else if (language.equalsIgnoreCase("nl")) {
			return resourceBundle_nl;
		} else if (language.equalsIgnoreCase("ru")) {
			return resourceBundle_ru;
		} else if (language.equalsIgnoreCase("pt")) {
			return resourceBundle_pt;
		} else if(language.equalsIgnoreCase("zh")) {
			// Only country "cn", in any case, picks simplified Chinese; "zh_HK", "zh_TW" and a
			// bare "zh" all get the traditional bundle.
			if(locale.getCountry().equalsIgnoreCase("cn")) {
				return resourceBundle_zh_cn;
			} else {
				return resourceBundle_zh_tw;
			}
		} else {
			return resourceBundle;
		}
	}

}
