package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The client's string table: ids answer from the shipped bundle through StringTable, and tokens
 * in a string are replaced.
 */
public class StringTableResourceBundleTest {

	/** The table reloads for the style's locale, as the client programs do at their start. */
	static void reload(Locale locale) {
		SVStyle.setLocale(locale);
		SVStyle.setupFonts();
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
	}

	@After
	public void backToTheShippedBundle() {
		reload(Locale.ENGLISH);
	}

	@Test
	public void idAnswersWithItsTokensReplaced() {
		// a locale whose bundle (a test resource) holds a text with tokens
		reload(new Locale("xx"));

		assertEquals("Bob shares with Ann, and Bob again",
				StringTable.getStringWithTokenReplace(StringTable.STRING_GRANT_EMAIL_HEADER, "FIRSTNAME", "Bob", "PERSON", "Ann"));
		// a key the locale's bundle lacks comes from the shipped one
		assertEquals("OK", StringTable.getString(StringTable.STRING_OK).getString());
	}

	@Test
	public void replaceUsingStringIdNeedsATokenPair() {
		assertEquals("", StringTable.getStringWithReplaceUsingStringID(StringTable.STRING_OK, "x"));
		assertEquals("a-b-a", StringTable.getStringWithTokenReplace("%%X%%-%%Y%%-%%X%%",
				new String[] {"X", "Y"}, new String[] {"a", "b"}));
	}
}
