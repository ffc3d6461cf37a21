package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads the application's string bundles from the class path.
 */
public class ResourceBundleLoader {

	/**
	 * @param baseName the bundle's base name, such as strings.ApplicationStrings.LorlelinStrings
	 * @param locale the locale to look up (null, before the style has set one: the default
	 *        locale); the base bundle answers when none fits
	 */
	public static ResourceBundle getBundle(String baseName, Locale locale)
	{
		if (locale == null)
		{
			locale = Locale.getDefault();
		}
		return ResourceBundle.getBundle(baseName, locale, ResourceBundleLoader.class.getClassLoader());
	}
}
