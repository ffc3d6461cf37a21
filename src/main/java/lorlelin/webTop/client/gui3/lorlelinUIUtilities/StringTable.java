package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;

/**
 * String table: holds the table's singleton and its string ID constants,
 * sets up the localized option pane texts and the font-missing warning,
 * loads strings from the resource bundle, and replaces %%token%%
 * placeholders in them.
 */
public class StringTable {

	// this is a singleton
	public static StringTable stringTableResourceBundleSingleton = new StringTable();
	
	// the resource bundle
	private ResourceBundle resourceBundle;

    // String table indices ordered by screen
    // font not found warning
	public static final SVStringID STRING_FONT_NOT_FOUND_TITLE = new SVStringID("FONT_NOT_FOUND_TITLE");
	public static final SVStringID STRING_FONT_NOT_FOUND_APPLICATION_BODY = new SVStringID("FONT_NOT_FOUND_APPLICATION_BODY");
	public static final SVStringID STRING_FONT_NOT_FOUND_APPLET_BODY = new SVStringID("FONT_NOT_FOUND_APPLET_BODY");

	// standard button names
	public static final SVStringID STRING_OK = new SVStringID("OK");
	public static final SVStringID STRING_CANCEL = new SVStringID("CANCEL");
	public static final SVStringID STRING_YES = new SVStringID("YES");
	public static final SVStringID STRING_NO = new SVStringID("NO");
	
	// find user dialog
	public static final SVStringID STRING_DIALOG_USER_FIND_USERNAME = new SVStringID("DIALOG_USER_FIND_USERNAME");
	public static final SVStringID STRING_DIALOG_USER_FIND_EMAIL = new SVStringID("DIALOG_USER_FIND_EMAIL");
	public static final SVStringID STRING_DIALOG_USER_FIND_FIND_BUTTON = new SVStringID("DIALOG_USER_FIND_FIND_BUTTON");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_NO_SEARCH = new SVStringID("DIALOG_USER_FIND_RESULT_NO_SEARCH");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_SEARCHING = new SVStringID("DIALOG_USER_FIND_RESULT_SEARCHING");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_NOBODY_FOUND = new SVStringID("DIALOG_USER_FIND_RESULT_NOBODY_FOUND");
	public static final SVStringID STRING_DIALOG_USER_FIND_RESULT_FOUND = new SVStringID("DIALOG_USER_FIND_RESULT_FOUND");
	public static final SVStringID STRING_DIALOG_USER_FIND_CANCEL = new SVStringID("DIALOG_USER_FIND_CANCEL");
	public static final SVStringID STRING_DIALOG_USER_FIND_OK = new SVStringID("DIALOG_USER_FIND_OK");
	
	// device editing dialog
	public static final SVStringID STRING_DIALOG_DEVICE_TITLE = new SVStringID("DIALOG_DEVICE_TITLE");
	public static final SVStringID STRING_DIALOG_DEVICE_HEADER = new SVStringID("DIALOG_DEVICE_HEADER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_CAMERA = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_CAMERA");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_DESKTOP = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_TOOLTIP_DESKTOP");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_CAMERA = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_CAMERA");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_ADD_DESKTOP = new SVStringID("DIALOG_DEVICE_BUTTON_ADD_DESKTOP");
	public static final SVStringID STRING_DIALOG_DEVICE_BUTTON_REMOVE_FOLDER = new SVStringID("DIALOG_DEVICE_BUTTON_REMOVE_FOLDER");
	public static final SVStringID STRING_DIALOG_DEVICE_CANCEL = new SVStringID("DIALOG_DEVICE_CANCEL");
	public static final SVStringID STRING_DIALOG_DEVICE_OK = new SVStringID("DIALOG_DEVICE_OK");
	
	// about dialog
	public static final SVStringID STRING_DIALOG_ABOUT_TITLE = new SVStringID("DIALOG_ABOUT_TITLE");
	public static final SVStringID STRING_DIALOG_ABOUT_VERSION = new SVStringID("DIALOG_ABOUT_VERSION");
	public static final SVStringID STRING_DIALOG_ABOUT_COPYRIGHT = new SVStringID("DIALOG_ABOUT_COPYRIGHT");
	public static final SVStringID STRING_DIALOG_ABOUT_LINK = new SVStringID("DIALOG_ABOUT_LINK");
	public static final SVStringID STRING_DIALOG_ABOUT_TRADEMARK_CITATION = new SVStringID("DIALOG_ABOUT_TRADEMARK_CITATION");
	public static final SVStringID STRING_DIALOG_ABOUT_OK = new SVStringID("DIALOG_ABOUT_OK");
	public static final SVStringID STRING_DIALOG_ABOUT_ICS_ENABLED = new SVStringID("DIALOG_ABOUT_ICS_ENABLED");
	public static final SVStringID STRING_DIALOG_ABOUT_FIREWALL_ENABLED = new SVStringID("DIALOG_ABOUT_FIREWALL_ENABLED");
	public static final SVStringID STRING_DIALOG_ABOUT_PORTS_EXIST = new SVStringID("DIALOG_ABOUT_PORTS_EXIST");
	public static final SVStringID STRING_DIALOG_ABOUT_PORTS_OPEN = new SVStringID("DIALOG_ABOUT_PORTS_OPEN");
	
	// notification buttons
	public static final SVStringID STRING_NOTES_OK = new SVStringID("NOTES_OK");
	public static final SVStringID STRING_NOTES_ACCEPT = new SVStringID("NOTES_ACCEPT");
	public static final SVStringID STRING_NOTES_DECLINE = new SVStringID("NOTES_DECLINE");
	public static final SVStringID STRING_NOTES_SKIP = new SVStringID("NOTES_SKIP");
	public static final SVStringID STRING_NOTES_DISMISS = new SVStringID("NOTES_DISMISS");
	
	// context menu, login dialog and online status strings
	public static final SVStringID STRING_CONTEXT_MENU_OPEN = new SVStringID("CONTEXT_MENU_OPEN");
	public static final SVStringID STRING_CONTEXT_MENU_SHARE_WITH = new SVStringID("CONTEXT_MENU_SHARE_WITH");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_ALL = new SVStringID("CONTEXT_MENU_REMOVE_ALL");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_THIS = new SVStringID("CONTEXT_MENU_REMOVE_THIS");
	public static final SVStringID STRING_CONTEXT_MENU_SHOW_PROPERTIES = new SVStringID("CONTEXT_MENU_SHOW_PROPERTIES");
	public static final SVStringID STRING_CONTEXT_MENU_UPGRADE = new SVStringID("CONTEXT_MENU_UPGRADE");
	public static final SVStringID STRING_CONTEXT_MENU_REMOVE_MY_PERMISSIONS = new SVStringID("CONTEXT_MENU_REMOVE_MY_PERMISSIONS");
	public static final SVStringID STRING_CONTEXT_MENU_EDIT_PERMISSION = new SVStringID("CONTEXT_MENU_EDIT_PERMISSION");
    public static final SVStringID STRING_LOGIN_DIALOG_BLURB = new SVStringID("LOGIN_DIALOG_BLURB");
    public static final SVStringID STRING_LOGIN_DIALOG_TOOLTIP = new SVStringID("LOGIN_DIALOG_TOOLTIP");
	public static final SVStringID STRING_ONLINE_TOOLTIP = new SVStringID("ONLINE_TOOLTIP");
	public static final SVStringID STRING_OFFLINE_TOOLTIP = new SVStringID("OFFLINE_TOOLTIP");
	
	// update progress dialog
	public static final SVStringID STRING_UPDATE_PROGRESS_TITLE = new SVStringID("UPDATE_PROGRESS_TITLE");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_CHECKING  = new SVStringID("UPDATE_PROGRESS_STATUS_CHECKING");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_NO_UPDATES = new SVStringID("UPDATE_PROGRESS_STATUS_NO_UPDATES");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_DOWNLOADING = new SVStringID("UPDATE_PROGRESS_STATUS_DOWNLOADING");
	public static final SVStringID STRING_UPDATE_PROGRESS_STATUS_DONE = new SVStringID("UPDATE_PROGRESS_STATUS_DONE");
	
	// share grant e-mail
	public static final SVStringID STRING_GRANT_EMAIL_SUBJECT = new SVStringID("GRANT_EMAIL_SUBJECT");
	public static final SVStringID STRING_GRANT_EMAIL_HEADER = new SVStringID("GRANT_EMAIL_HEADER");
	public static final SVStringID STRING_GRANT_EMAIL_MID_DESKTOP = new SVStringID("GRANT_EMAIL_MID_DESKTOP");
	public static final SVStringID STRING_GRANT_EMAIL_MID_VIDEO = new SVStringID("GRANT_EMAIL_MID_VIDEO");
	public static final SVStringID STRING_GRANT_EMAIL_MID_FOLDER = new SVStringID("GRANT_EMAIL_MID_FOLDER");
	public static final SVStringID STRING_GRANT_EMAIL_FOOTER = new SVStringID("GRANT_EMAIL_FOOTER");

	// View style
	public static final SVStringID STRING_VIEW_STYLE_FOOTNOTE = new SVStringID("VIEW_STYLE_FOOTNOTE");
	public static final SVStringID STRING_VIEW_STYLE_THUMBNAILS = new SVStringID("VIEW_THUMBNAILS");
	public static final SVStringID STRING_VIEW_STYLE_ICONS = new SVStringID("VIEW_ICONS");
	public static final SVStringID STRING_VIEW_STYLE_LIST = new SVStringID("VIEW_LIST");
	
	// slide show view strings
	public static final SVStringID STRING_SLIDE_SHOW = new SVStringID("SLIDE_SHOW");
	public static final SVStringID STRING_SLIDE_SHOW_START = new SVStringID("SLIDE_SHOW_START");
	public static final SVStringID STRING_SLIDE_SHOW_STOP = new SVStringID("SLIDE_SHOW_STOP");
	public static final SVStringID STRING_SLIDE_SHOW_NEXT = new SVStringID("SLIDE_SHOW_NEXT");
	public static final SVStringID STRING_SLIDE_SHOW_PREVIOUS = new SVStringID("SLIDE_SHOW_PREVIOUS");
	public static final SVStringID STRING_SLIDE_SHOW_DONE = new SVStringID("SLIDE_SHOW_DONE");
	public static final SVStringID STRING_SLIDE_SHOW_PAGE_INFO = new SVStringID("SLIDE_SHOW_PAGE_INFO");
	
	// HGC account creation error
	public static final SVStringID STRING_HGC_CREATE_ACCOUNT_ERROR = new SVStringID("HGC_CREATE_ACCOUNT_ERROR");
	
	// share folders wizard
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_1 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_1"); 
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_2 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_2"); 
	public static final SVStringID SHARE_FOLDERS_WIZARD_STEP_3 = new SVStringID("SHARE_FOLDERS_WIZARD_STEP_3");
	public static final SVStringID SHARE_FOLDERS_TITLE = new SVStringID("SHARE_FOLDERS_TITLE"); 
	// share desktop wizard
	public static final SVStringID SHARE_DESKTOP_WIZARD_STEP_1 = new SVStringID("SHARE_DESKTOP_WIZARD_STEP_1");
	public static final SVStringID SHARE_DESKTOP_TITLE = new SVStringID("SHARE_DESKTOP_TITLE");
	
	// error message that can occur when deleting from webdisk
	public static final SVStringID STRING_WEB_DISK_FRAME_ERROR_DELETE = new SVStringID("WEB_DISK_FRAME_ERROR_DELETE");

	// strings for the 2.5 update prompt
	public static final SVStringID STRING_UPDATE_PRIRITIA_2_5 = new SVStringID("UPDATE_PRIRITIA_2_5");
	public static final SVStringID STRING_UPDATE_PRIRITIA_2_5_TITLE = new SVStringID("UPDATE_PRIRITIA_2_5_TITLE");
	
	////////////////////////////////////////////////////////////////////////
	/**
	  * Reload the string table and the localized option pane button texts
	  */
	public static void setupStringTable()
	{
		// A new instance reloads the bundle for the locale SVStyle reports now. This must happen
		// before the UIManager keys below are set, because getString reads through this field.
		stringTableResourceBundleSingleton = new StringTable();
		
		// Swing reads these UIManager keys when it builds option pane buttons. Setting them after
		// the reload gives later dialogs the button text for the current locale.
		UIManager.put("OptionPane.yesButtonText", SVStyle.internationalizeText(getString(STRING_YES).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));
		UIManager.put("OptionPane.noButtonText", SVStyle.internationalizeText(getString(STRING_NO).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

		UIManager.put("OptionPane.cancelButtonText", SVStyle.internationalizeText(getString(STRING_CANCEL).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

		UIManager.put("OptionPane.okButtonText", SVStyle.internationalizeText(getString(STRING_OK).toString(),
				true, true, SVStyle.FONT_BUTTON_STANDARD));

        // A non-null value means the style setup recorded a font it could not find. The table then
        // falls back to English so that the warning below can be shown at all.
        if (SVStyle.fontNotFound != null)
        {        	
        	// keep the missing font's name before the style is set up again
        	String fontErrorMessage = SVStyle.fontNotFound;
        	
        	// Switch to English
    		UserPreferences.getUserPreferencesSingleton().setLocale(UserPreferences.NAME_PREFERED_LOCALE, Locale.ENGLISH, true);

    		// The table is rebuilt only after the style has been set up again, because the
    		// constructor takes its locale from SVStyle.
    		SVStyle.setupStyle();
    		
    		// re-load the string table now with English:
    		stringTableResourceBundleSingleton = new StringTable();
    		// Only the OK text is set again for English, with the English button font, since the
    		// warning below needs only that button. The Yes, No and Cancel texts keep the values
    		// set above.
    		UIManager.put("OptionPane.okButtonText", SVStyle.internationalizeText(getString(STRING_OK).toString(),
    				true, true, SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD, Locale.ENGLISH)));

        	// The user app and the portable case pass a null parent and the application body text.
        	// Every other case centres the dialog on the top-level frame and uses the applet body
        	// text.
        	if (!AppRegistry.isUserApp())
        	{
    			if (AppRegistry.isPortable())
    			{
    				SVOptionPane.showMessageDialog(null,
    				        new SVNonConstantString(
    				        		getStringWithTokenReplace(STRING_FONT_NOT_FOUND_APPLICATION_BODY, "FONT", fontErrorMessage)),
    				        STRING_FONT_NOT_FOUND_TITLE,
    				        2);
    			}
    			else
    			{
    				SVOptionPane.showMessageDialog(AppRegistry.getTheAppUser().getTopLevelFrame(),
    				      		new SVNonConstantString(getStringWithTokenReplace(
    				        		STRING_FONT_NOT_FOUND_APPLET_BODY, "FONT", fontErrorMessage)),
    		        		STRING_FONT_NOT_FOUND_TITLE,
    		        		2);
    			}    			
        	}
        	else
        	{
        		// no frame is passed for the user application
        		SVOptionPane.showMessageDialog(null,
        				new SVNonConstantString(
        						getStringWithTokenReplace(STRING_FONT_NOT_FOUND_APPLICATION_BODY, "FONT", fontErrorMessage)),
        				STRING_FONT_NOT_FOUND_TITLE,
        				2);
        	}
        }
	}
	
	/**
	 * This class makes an instance once for the static field and again each time setupStringTable
	 * runs; StringTableResourceBundle's own singleton is a subclass instance.
	 */
	protected StringTable()
	{
		try
		{
			// The locale is read once, at construction. A later locale change takes effect only
			// when setupStringTable builds a new instance.
			resourceBundle = ResourceBundleLoader.getBundle("strings.ApplicationStrings.LorlelinStrings", SVStyle.getLocale());
		}
		catch (Exception e)
		{
			// The exception is printed and not rethrown, so construction always completes.
			e.printStackTrace();
		}
	}

	/** Retrieve a string from the string table.
	  * @param stringIndex The index of the string to retrieve
	  */
	public static SVNonConstantString getString(SVStringID stringIndex)
	{
		// ResourceBundle.getObject throws MissingResourceException for an unknown key. The cast
		// throws ClassCastException if the entry is not a String. Because the lookup goes through
		// the current singleton, calls made after setupStringTable see the reloaded locale.
		String stringInDefaultLocale = (String) stringTableResourceBundleSingleton.resourceBundle.getObject(stringIndex.getString());
		return new SVNonConstantString(stringInDefaultLocale);
	}
	
	/** Retrieve a string from the string table and replace the first %%...%% with replaceA
	  * @param stringID The index of the string to retrieve
	  * @param replaceA The first replacement string
	  * @returns The specified string with the replacement done, or "" if it has no %%...%%
	  */
	public static String getStringWithReplaceUsingStringID(SVStringID stringID, String replaceA)
	{
		// The result is "" when the looked-up string has no complete %%...%% pair. Callers get an
		// empty string rather than the unchanged text.
		String modifiedString = getStringWithReplace(getString(stringID), new SVNonConstantString(replaceA));
		
		return modifiedString;
	}
	
	/** Private method to replace the first %%...%%
	  * @param basicString The string to modify
	  * @param replaceA The first replacement string
	  * @returns The specified string with the replacement done, or "" if it has no %%...%%
	  */
	private static String getStringWithReplace(SVNonConstantString basicString, SVNonConstantString replaceA)
	{
		// Only the first pair of %% markers is replaced, whatever name sits between them. For
		// example, "Hello %%NAME%%!" with "Bob" gives startIndex 6 and endIndex 12, and the result
		// is "Hello Bob!".
		int startIndex = basicString.getString().indexOf("%%");
		if (startIndex == -1)
		{
			return "";
		}

		// The search starts after the opening pair so that the same %% is not found again. A lone
		// %% with no closing pair gives "", just as no %% at all does.
		int endIndex = basicString.getString().indexOf("%%", startIndex + 2);
		if (endIndex == -1)
		{
			return "";
		}

		// The text before the opening pair, then the replacement, then the text after the closing
		// pair. The replacement is appended as an object, so its toString() supplies the text.
		String modifiedString =
				new StringBuffer().
					append(basicString.getString().substring(0, startIndex)).
					append(replaceA).
					append(basicString.getString().substring(endIndex + 2)).
					toString();
		
		return modifiedString;
	}

	/**
	  * Replace the tokens %%name%% with the replaces in the string retrieved 
	  * from the string table
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA)
	{
		// Each overload packs its name and replacement pairs into two parallel arrays in argument
		// order. That order is the order in which the replacements are applied.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA}, new String[] {replaceA});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB)
	{
		// The pairs are replaced in argument order, first A and then B.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB}, new String[] {replaceA, replaceB});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC)
	{
		// The pairs are replaced in argument order, from A to C.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC}, new String[] {replaceA, replaceB, replaceC});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD)
	{
		// The pairs are replaced in argument order, from A to D.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD}, new String[] {replaceA, replaceB, replaceC, replaceD});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE,
			String tokenF, String replaceF)
	{
		// The pairs are replaced in argument order, from A to F.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE, tokenF}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE, replaceF});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			SVStringID stringID,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE)
	{
		// The pairs are replaced in argument order, from A to E.
		return getStringWithTokenReplace
			(stringID,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE});
	}
	
	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA)
	{
		// This form works on text the caller already holds, with no table lookup.
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA}, new String[] {replaceA});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB}, new String[] {replaceA, replaceB});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC}, new String[] {replaceA, replaceB, replaceC});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC, tokenD}, new String[] {replaceA, replaceB, replaceC, replaceD});
	}

	/**
	  * @see StringTable#getStringWithTokenReplace(SVStringID, String, String)
	  */
	public static String getStringWithTokenReplace(
			String inStr,
			String tokenA, String replaceA, 
			String tokenB, String replaceB,
			String tokenC, String replaceC,
			String tokenD, String replaceD,
			String tokenE, String replaceE)
	{
		return getStringWithTokenReplace
			(inStr,
			 new String[] {tokenA, tokenB, tokenC, tokenD, tokenE}, new String[] {replaceA, replaceB, replaceC, replaceD, replaceE});
	}
	
	/**
	  * Replace the successive %%tokens[i]%% in a string by the strings in replaces
	  * @param stringID The resource containing the string to replace tokens into
	  * @param tokens the array of token names
	  * @param replaces the array of replacements (each associated with the corresponding index token)
	  * @return strings The new string with tokens replaced
	  */
	public static String getStringWithTokenReplace(SVStringID stringID, String[] tokens, String[] replaces)
	{
		// The looked-up text goes through the same replacement as a plain string, with the same
		// rules on the token and replacement arrays.
		String inStr = getString(stringID).getString();
		return getStringWithTokenReplace
		(inStr,
		 tokens, replaces);
	}
	
	/**
	  * Replace the successive %%tokens[i]%% in a string by the strings in replaces
	  * @param inStr The string to replace into
	  * @param tokens the array of token names
	  * @param replaces the array of replacements (each associated with the corresponding index token)
	  * @return strings The new string with tokens replaced
	  */
	public static String getStringWithTokenReplace(String inStr, String[] tokens, String[] replaces)
	{
		// A null inStr throws NullPointerException here. Empty tokens return the text unchanged.
		StringBuffer buffer = new StringBuffer(inStr);

		// The tokens are applied in array order, each on the result of the earlier ones. A
		// replacement that contains a later token's %%name%% is therefore replaced as well.
		// replaces must be at least as long as tokens, or the index throws
		// ArrayIndexOutOfBoundsException. Any extra replacements are ignored.
		for (int i = 0 ; i < tokens.length ; i++)
		{
			String tokenStr = tokens[i];
			String replaceStr = replaces[i];
			
			// Token names are given without markers. For example, "FONT" becomes "%%FONT%%", which
			// is 8 characters long, and that is fullTokenLen.
			String fullTokenStr = new StringBuffer().append("%%").append(tokenStr).append("%%").toString();
			
			int fullTokenLen = fullTokenStr.length();
			int foundIndex;
			
			// Every occurrence is replaced, not only the first. Each pass searches again from the
			// start of the buffer. A null replaceStr throws NullPointerException once its token is
			// found.
			while ((foundIndex = buffer.indexOf(fullTokenStr)) != -1)
			{
				buffer.replace(foundIndex, foundIndex + fullTokenLen, replaceStr);
			}
		}
		
		return buffer.toString();
	}

	/**
	  * Encloses the text in <HTML>..</HTML> tags.
	  * @param text The text we want to put into html
	  * @return outText the enclosed text
	  */
	public static String encloseInHTMLTags(String text)
	{
		StringBuffer outText = new StringBuffer();
		// The text is not escaped. Swing treats label text that begins with <html>, in any case,
		// as HTML, so markup characters inside text are interpreted.
		outText.append("<HTML>").append(text).append("</HTML>");
		return outText.toString();
	}
}
