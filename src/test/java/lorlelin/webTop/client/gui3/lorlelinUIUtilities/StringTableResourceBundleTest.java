package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The joined string table: ids answer from the shipped bundle through every name of the table,
 * and tokens in a string are replaced.
 */
public class StringTableResourceBundleTest {

	@After
	public void backToTheShippedBundle() {
		SVStyle.setLocale(null);
		StringTableResourceBundle.stringTableResourceBundleSingleton = new StringTableResourceBundle();
	}

	@Test
	public void idAnswersWithItsTokensReplaced() {
		// a locale whose bundle (a test resource) holds a text with tokens
		SVStyle.setLocale(new Locale("xx"));
		StringTableResourceBundle.stringTableResourceBundleSingleton = new StringTableResourceBundle();

		assertEquals("Bob shares with Ann, and Bob again",
				d.getStringWithTokenReplace(d.STRING_GRANT_EMAIL_HEADER, "FIRSTNAME", "Bob", "PERSON", "Ann"));
		// a key the locale's bundle lacks comes from the shipped one
		assertEquals("OK", d.getString(d.STRING_OK).getString());
	}

	@Test
	public void everyNameOfTheTableAnswersFromTheShippedBundle() {
		assertEquals("OK", StringTable.getString(StringTable.STRING_OK).getString());
		assertEquals("WIZARD_PANEL_USER_LOGIN_LOGIN", d.getString(d.STRING_WIZARD_PANEL_USER_LOGIN_LOGIN).getString());
		assertEquals("ALL_CAPS_OR", UIStringKeys.getString(UIStringKeys.STRING_ALL_CAPS_OR).getString());
	}

	@Test
	public void replaceUsingStringIdNeedsATokenPair() {
		assertEquals("", StringTableResourceBundle.getStringWithReplaceUsingStringID(StringTableResourceBundle.STRING_OK, "x"));
		assertEquals("a-b-a", StringTableResourceBundle.getStringWithTokenReplace("%%X%%-%%Y%%-%%X%%",
				new String[] {"X", "Y"}, new String[] {"a", "b"}));
	}
}
