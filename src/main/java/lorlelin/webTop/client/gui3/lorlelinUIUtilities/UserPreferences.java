/*
 * Keeps the client's user preferences in one java.util.Properties set, loaded from a file in the
 * user directory when the shared instance is first built and written back by some setters. Values
 * are stored as strings under keys taken from SVStringID constants; typed getters parse them and,
 * when a key is absent, fall back to the defaults table. Window bounds are encoded as
 * "x:..y:..w:..h:..", locales as three underscore-separated fields, and per-item flags as
 * "key[index]". The setters with a saveProperties argument write the file (setBoolean only when
 * that argument is true), while the two-argument setters change memory only.
 * transitionUserProperties moves an old file out of the install directory and must run before the
 * first getUserPreferencesSingleton call for that file to be loaded.
 */
package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import lorlelin.webTop.client.gui3.GuiConstants;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;

public class UserPreferences
{
	final static public int NOT_FOUND = -1;
	
	final static public SVStringID NAME_DONT_BUG_ME = new SVStringID("DONT_BUG_ME");
	/**
	 * Indexes paired with NAME_DONT_BUG_ME through getIndexedBoolean, which reads the key
	 * NAME_DONT_BUG_ME.toString() + "[2]" for index 2 and falls back to the DONT_BUG_ME default of
	 * false. setIndexedBoolean takes a String name, so a writer must pass the decimal text of the
	 * index, e.g. "2", to reach the same key.
	 */
	final static public int INDEX_DONT_BUG_ME_USER_ALREADY_SHARED_WITH					= 1;
	final static public int INDEX_DONT_BUG_ME_NO_MORE_DRIVE_LETTERS						= 2;
	final static public int INDEX_DONT_BUG_ME_NOT_STOPPING_TRANSFER_PROGRESS			= 3;
	final static public int INDEX_DONT_BUG_ME_SUCCESSFUL_SHARE							= 4;
	// the following is an ID to signal that we will not be asked to be notified for each resource shared to us
	final static public int INDEX_DONT_BUG_ME_RECEIVED_SHARE							= 5;
	final static public int INDEX_DONT_BUG_ME_OPENING_RESOURCE							= 6;
	final static public int INDEX_DONT_BUG_ME_CLIPBOARD_NOT_SUPPORTED					= 7;

	/**
	 * Keys for the stored values; each getter and setter calls toString() on the ID to form the
	 * property key. Window-bound keys hold the rectangle format parsed by getRectangle. Keys with
	 * no row in the defaults table, such as NAME_SHARING_ITEM_SELECTION, fall back to an empty
	 * string.
	 */
	final static public SVStringID NAME_HIDE_WDNAS_PREMIUM_UPSELL_MESSAGE				= new SVStringID("HIDE_WDNAS_PREMIUM_UPSELL_MESSAGE");
	final static public SVStringID NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL			= new SVStringID("HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL");
	final static public SVStringID NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED			= new SVStringID("HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED");
	final static public SVStringID NAME_TRANSFER_STATUS_DETAILS_JFRAME					= new SVStringID("TRANSFER_STATUS_DETAILS_JFRAME");
	final static public SVStringID NAME_DEVICE_PICKER_DIALOG							= new SVStringID("DEVICE_PICKER_DIALOG");
	final static public SVStringID NAME_SHARE_PERMISSIONS_DIALOG 						= new SVStringID("SHARE_PERMISSIONS_DIALOG");
	final static public SVStringID NAME_SHARE_NEW_PERMISSIONS_DIALOG 					= new SVStringID("SHARE_NEW_PERMISSIONS_DIALOG");
	final static public SVStringID NAME_NAS_INPUT_DIALOG								= new SVStringID("NAS_INPUT_DIALOG");
	final static public SVStringID NAME_PERSONALIZED_MESSAGE_DIALOG						= new SVStringID("PERSONALIZED_MESSAGE_DIALOG");
	final static public SVStringID NAME_COMPUTER_REMOVER_DIALOG							= new SVStringID("COMPUTER_REMOVER_DIALOG");
	final static public SVStringID NAME_WEB_DISK_FRAME 									= new SVStringID("WEB_DISK_FRAME");
	final static public SVStringID NAME_PORTABLE_APP_FRAME					        	= new SVStringID("PORTABLE_APP_FRAME");	
	final static public SVStringID NAME_HOME_FRAME 										= new SVStringID("HOME_FRAME");
	final static public SVStringID NAME_HOME_FRAME_CURRENT_TAB							= new SVStringID("HOMEFRAME_CURRENT_TAB");
	final static public SVStringID NAME_SHARING_ITEM_EXPANSION							= new SVStringID("SHARING_ITEM_EXPANSION");
	final static public SVStringID NAME_SHARING_ITEM_SELECTION							= new SVStringID("SHARING_ITEM_SELECTION");
	final static public SVStringID NAME_THEIR_STUFF_ITEM_SELECTION						= new SVStringID("THEIR_STUFF_ITEM_SELECTION");
	final static public SVStringID NAME_MY_STUFF_ITEM_SELECTION							= new SVStringID("MY_STUFF_ITEM_SELECTION");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_SHORTCUTS 					= new SVStringID("HOMEFRAME_MENU_SHOW_SHORTCUTS");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_MY_COMPUTER 				= new SVStringID("HOMEFRAME_MENU_SHOW_MY_COMPUTER");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_EXPLORE_MY_COMPUTER 		= new SVStringID("HOMEFRAME_MENU_SHOW_EXPLORE_MY_COMPUTER");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_SECURITY_MANAGER 			= new SVStringID("HOMEFRAME_MENU_SHOW_SECURITY_MANAGER");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_BACKUP 						= new SVStringID("HOMEFRAME_MENU_SHOW_BACKUP");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_WHO_AM_I 					= new SVStringID("HOMEFRAME_MENU_SHOW_WHO_AM_I");
	final static public SVStringID NAME_HOMEFRAME_MENU_SHOW_LANGUAGE_PICKER 			= new SVStringID("HOMEFRAME_MENU_SHOW_LANGUAGE_PICKER");
	final static public SVStringID NAME_SHOW_SECURITY_MONITOR 							= new SVStringID("SHOW_SECURITY_MONITOR");
	final static public SVStringID NAME_SECURITY_MONITOR_DIALOG							= new SVStringID("SECURITY_MONITOR_DIALOG");
	final static public SVStringID NAME_NOTE_POPUP_DIALOG								= new SVStringID("NOTE_POPUP_DIALOG");
	final static public SVStringID NAME_NOTE_MANAGER_DIALOG								= new SVStringID("NOTE_MANAGER_DIALOG");
	final static public SVStringID NAME_INVITE_USER_DIALOG								= new SVStringID("INVITE_USER_DIALOG");
	final static public SVStringID NAME_VIDEO_CLIENT_DIALOG								= new SVStringID("VIDEO_CLIENT_DIALOG");
	final static public SVStringID NAME_SELECT_FOLDER_DIALOG							= new SVStringID("SELECT_FOLDER_DIALOG");
	final static public SVStringID NAME_WHO_AM_I_DIALOG									= new SVStringID("WHO_AM_I_DIALOG");
	final static public SVStringID NAME_DEVICE_SCAN_DIALOG								= new SVStringID("DEVICE_SCAN_DIALOG");
	final static public SVStringID NAME_SELECT_USER_DIALOG								= new SVStringID("SELECT_USER_DIALOG");
	final static public SVStringID NAME_PREFERED_LOCALE									= new SVStringID("PREFERED_LOCALE");


	final static public SVStringID NAME_PREFERENCES_FRAME_LOGOFF_AT_SCREENSAVER			= new SVStringID("PREFERENCES_FRAME_LOGOFF_AT_SCREENSAVER");
	final static public SVStringID NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING 			= new SVStringID("PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING");
	final static public SVStringID NAME_PREFERENCES_FRAME_SHOW_FILE_TRANSFER_NOTIFICATION = new SVStringID("PREFERENCES_FRAME_SHOW_FILE_TRANSFER_NOTIFICATION");
	
	

	
	/**
	 * Rows of {key, default value} scanned by lookupDefault whenever a key is missing from the
	 * loaded properties. Rectangle defaults must keep the exact "x:<x>y:<y>w:<w>h:<h>" layout, and
	 * numeric defaults must parse as integers, because getRectangle and getInt parse them
	 * directly. An empty locale default makes getLocale use the system default locale.
	 */
	public static String[][] defaults = 
	{
		{NAME_DONT_BUG_ME.toString(), Boolean.FALSE.toString()},
		{NAME_HIDE_WDNAS_PREMIUM_UPSELL_MESSAGE.toString(), Boolean.FALSE.toString()},
		{NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL.toString(), Boolean.FALSE.toString()},
		{NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED.toString(), Boolean.FALSE.toString()},
		{NAME_TRANSFER_STATUS_DETAILS_JFRAME.toString(), "x:-1y:-1w:400h:300"},
		{NAME_DEVICE_PICKER_DIALOG.toString(), "x:-1y:-1w:300h:200"},
		{NAME_SHARE_PERMISSIONS_DIALOG.toString(), "x:-1y:-1w:315h:300"},
		{NAME_SHARE_NEW_PERMISSIONS_DIALOG.toString(), "x:-1y:-1w:315h:300"},
		{NAME_NAS_INPUT_DIALOG.toString(), "x:-1y:-1w:300h:200"},
		{NAME_PERSONALIZED_MESSAGE_DIALOG.toString(), "x:-1y:-1w:400h:200"},
		{NAME_COMPUTER_REMOVER_DIALOG.toString(), "x:-1y:-1w:300h:200"},
		{NAME_WEB_DISK_FRAME.toString(), "x:-1y:-1w:382h:460"},
		{NAME_PORTABLE_APP_FRAME.toString(), "x:-1y:-1w:750h:500"},		
		{NAME_HOME_FRAME.toString(), "x:-1y:-1w:865h:530"},
		{NAME_HOME_FRAME_CURRENT_TAB.toString(), Integer.toString(0)},
		{NAME_HOMEFRAME_MENU_SHOW_SHORTCUTS.toString(), Boolean.TRUE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_MY_COMPUTER.toString(), Boolean.FALSE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_EXPLORE_MY_COMPUTER.toString(), Boolean.FALSE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_SECURITY_MANAGER.toString(), Boolean.FALSE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_BACKUP.toString(), Boolean.TRUE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_WHO_AM_I.toString(), Boolean.TRUE.toString()},
		{NAME_HOMEFRAME_MENU_SHOW_LANGUAGE_PICKER.toString(), Boolean.TRUE.toString()},
		{NAME_SHOW_SECURITY_MONITOR.toString(), Boolean.FALSE.toString()},
		{NAME_SHARING_ITEM_EXPANSION.toString(), Boolean.TRUE.toString()},
		{NAME_SECURITY_MONITOR_DIALOG.toString(), "x:-1y:-1w:250h:300"},
		{NAME_NOTE_POPUP_DIALOG.toString(), "x:-1y:-1w:0h:0"},
		{NAME_NOTE_MANAGER_DIALOG.toString(), "x:-1y:-1w:460h:350"},
		{NAME_INVITE_USER_DIALOG.toString(), "x:-1y:-1w:400h:280"},
		{NAME_VIDEO_CLIENT_DIALOG.toString(), "x:-1y:-1w:450h:400"},
		{NAME_SELECT_FOLDER_DIALOG.toString(), "x:-1y:-1w:350h:300"},
		{NAME_WHO_AM_I_DIALOG.toString(), "x:-1y:-1w:400h:400"},
		{NAME_DEVICE_SCAN_DIALOG.toString(), "x:-1y:-1w:300h:250"},
		{NAME_SELECT_USER_DIALOG.toString(), "x:-1y:-1w:300h:400"},
		{NAME_PREFERED_LOCALE.toString(), ""},
		{NAME_PREFERENCES_FRAME_LOGOFF_AT_SCREENSAVER.toString(), Boolean.FALSE.toString()},
		{NAME_PREFERENCES_FRAME_ALLOW_SHARE_WITH_OTHERS_TREE_FOLDING.toString(), Boolean.TRUE.toString()}	,
		{NAME_PREFERENCES_FRAME_SHOW_FILE_TRANSFER_NOTIFICATION.toString(), Boolean.TRUE.toString()}					
	};

	/**
	 * Filled in lazily by getUserPreferencesSingleton and shared by every caller that goes through
	 * it.
	 */
	static public UserPreferences userPreferences;
	/**
	 * Holds every value as a string. Setters change only this in-memory set until saveProperties
	 * writes the whole set to the file.
	 */
	private Properties properties;

	public static void main(String[] args)
	{
		// Building the singleton loads the file, so saving it straight away rewrites the file with
		// the same entries in Properties.store format under the localized header.
		UserPreferences up = getUserPreferencesSingleton();
		up.saveProperties();
	}

	/**
	 * Lazily creates the shared UserPreferences the first time it is invoked,
	 * which loads the saved properties before any of the Frames need them.
	 */
	static public synchronized UserPreferences getUserPreferencesSingleton()
	{
		// The method is synchronized, so concurrent first calls build one instance. Instances made
		// directly with the public constructor hold a separate Properties set, and whichever saves
		// last writes its whole set to the file.
		if ( userPreferences == null)
			userPreferences = new UserPreferences();
			
		return userPreferences;
	}
	
	public UserPreferences()
	{
		properties = new Properties();
		// A missing file leaves properties empty, so every getter then answers from the defaults
		// table.
		loadProperties();
	}
	
	/**
	 * Returns the full-qualified filename of the PririTiaProperties. file
	 */
	private static String getUserPropertiesFullFileName()
	{
		final String result =
			new StringBuffer()		.append(lorlelin.webTop.client.apps.AppRegistry.getUserDirectoryStr())
									.append(File.separatorChar)
									.append("PririTiaProperties.prp").toString();
		return result;
	}
	
	/**
	 * Returns the old full-qualified filename of the PririTiaProperties. file
	 */
	private static String getDeprecatedUserPropertiesFullFileName()
	{
		// Same file name as getUserPropertiesFullFileName; only the base directory differs, taken
		// from AppRegistry's install directory instead of the user directory.
		final String result =
			new StringBuffer()		.append(lorlelin.webTop.client.apps.AppRegistry.getInstallDirectoryStr())
									.append(File.separatorChar)
									.append("PririTiaProperties.prp").toString();
		return result;
	}
	
	/**
	 * Renames (MOVES) the PririTiaProperties.prp if it exists in the old location.  We need to do this because properties are
	 * no longer going in the installation directory.
	 */
	public static void transitionUserProperties() 
	{
		File fileOld = new File (getDeprecatedUserPropertiesFullFileName());
		
		// Nothing happens when no file exists at the install-directory path.
		if ( ! fileOld.exists() )
		{
			return;
		}
		
		//now we know it exists, try to transition it.
		File fileNew = new File (getUserPropertiesFullFileName());
		// The constructor only ever reads the user-directory path, so this move has to happen
		// before the singleton is first built for the old preferences to be loaded.
		fileOld.renameTo(fileNew);
	}
	
	private void saveProperties()
	{
		try
		{
			// Opening the stream creates or truncates the file, so the entire Properties set is
			// rewritten each time, not just the changed key.
			FileOutputStream fos = 	new FileOutputStream( getUserPropertiesFullFileName() );
			try
			{
				// The header text comes from UIStrings and is written as a comment line at the top
				// of the file by Properties.store.
				properties.store( fos, UIStrings.getString( UIStrings.STRING_PROPERTIES_FILE_HEADER).getString() );
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					// Closing in finally releases the file handle even when store throws.
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (FileNotFoundException e)
		{
			// A missing directory or an unwritable path lands here; the message is printed only
			// when AppRegistry reports a user app, and the in-memory values stay unchanged either
			// way.
			if( lorlelin.webTop.client.apps.AppRegistry.isUserApp() )
			{
				System.out.println( new StringBuffer().append( "Tried to save properties, but " )
													  .append( getUserPropertiesFullFileName() )
													  .append( " doesn't exist.").toString() );
			}
		}
	}
	
	private void loadProperties()
	{
		try
		{
			java.io.FileInputStream fis = 
				new java.io.FileInputStream( getUserPropertiesFullFileName() );
				
				try
				{
					// Properties.load adds the file's entries to the empty set built in the
					// constructor; a read error partway through keeps whatever entries were read
					// before it.
					properties.load( fis );
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
		} 
		catch (FileNotFoundException e)
		{
			System.out.println( "User has no properties file.");
		}
	}
	
	/**
	 * Scans every row, so when several rows match, the last one wins. Returns an empty string when
	 * no row matches, which each getter then treats in its own way.
	 */
	private String lookupDefault(String key)
	{
		String val = "";
		for ( int i = 0; i < defaults.length; ++i )
		{
			if ( defaults[i][0] == key )
			{
				val = defaults[i][1];
			}
		}
		return val;
	}
		
	/**
	 * Parses a rectangle stored in the format "x:<x>y:<y>w:<width>h:<height>".
	 */	
	public Rectangle getRectangle( SVStringID rectangleID)
	{
		// Example with the default "x:-1y:-1w:400h:300": "x:" is at 0, so xStart is 2 and xEnd is
		// 4, giving "-1"; yStart is 6 and yEnd is 8, giving "-1"; wStart is 10 and wEnd is 13,
		// giving "400"; hStart is 15, giving "300" through the end of the string.
		String rectangleValues = properties.getProperty( rectangleID.toString(), lookupDefault(rectangleID.toString()));
		final int xStart = rectangleValues.indexOf( "x:")+2;
		final int yStart = rectangleValues.indexOf( "y:")+2;
		final int wStart = rectangleValues.indexOf( "w:")+2;
		final int hStart = rectangleValues.indexOf( "h:")+2;
		
		final int xEnd = rectangleValues.indexOf( "y:");
		final int yEnd = rectangleValues.indexOf( "w:");
		final int wEnd = rectangleValues.indexOf( "h:");
		
		// The height runs to the end of the string, so nothing may follow it. A value lacking any
		// marker, including an empty default, makes substring or parseInt throw.
		return new Rectangle(	Integer.parseInt( rectangleValues.substring(  xStart,	xEnd ) ),
				Integer.parseInt( rectangleValues.substring(  yStart,	yEnd ) ),
				Integer.parseInt( rectangleValues.substring(  wStart,	wEnd ) ),
				Integer.parseInt( rectangleValues.substring(  hStart ) ) );
	}

	public void setRectangle( SVStringID rectangleID, Rectangle frameBounds, boolean saveProperties)
	{
		setRectangle( rectangleID,frameBounds );
		// Stores the bounds and then writes the whole properties file.
		saveProperties();
	}
	
	public void setRectangle( SVStringID rectangleID, Rectangle frameBounds)
	{
		// Writes fields in the order x, y, w, h with no separators, the exact layout getRectangle
		// expects. A Rectangle(10, 20, 300, 200) becomes "x:10y:20w:300h:200".
		String str = 	new StringBuffer()	.append( "x:" )
													.append( frameBounds.x )
													.append( "y:")
													.append( frameBounds.y)
													.append( "w:")
													.append( frameBounds.width)
													.append("h:")
													.append( frameBounds.height)
													.toString();
		
		properties.setProperty( rectangleID.toString(), str );
	}
	
	public int getInt( SVStringID intID )
	{
		String intStr = properties.getProperty(intID.toString(), lookupDefault(intID.toString()));
		// An empty value, which is what lookupDefault returns for a key with no default row, is
		// reported as -1. Any other non-numeric text makes parseInt throw NumberFormatException.
		if ( intStr.length() == 0 )
		{
			return -1;
		}
		return Integer.parseInt( intStr );
	}
	
	public void setInt( SVStringID intID, int newValue, boolean saveProperties )
	{
		setInt( intID, newValue );
		saveProperties();
	}
	
	public void setInt( SVStringID intID, int newValue )
	{
		properties.setProperty( intID.toString(), Integer.toString(newValue) );
	}

	public float getFloat( SVStringID floatID )
	{
		String floatStr = properties.getProperty(floatID.toString(), lookupDefault(floatID.toString()));
		// An empty or non-numeric value, including a key with no default row, makes parseFloat
		// throw NumberFormatException.
		return Float.parseFloat( floatStr );
	}

	public void setFloat( SVStringID floatID, float newValue, boolean saveProperties )
	{
		setFloat( floatID, newValue );
		saveProperties();
	}
	
	public void setFloat( SVStringID floatID, float newValue )
	{
		properties.setProperty( floatID.toString(), Float.toString(newValue) );
	}

	public long getLong( SVStringID longID )
	{
		String longStr = properties.getProperty(longID.toString(), lookupDefault( longID.toString() ) );

		// Empty text gives -1, matching getInt; a value too large for a long makes parseLong
		// throw.
		if ( longStr == null || longStr.length() == 0 )
		{
			return -1;
		}
		return Long.parseLong( longStr );
	}
	
	public void setLong( SVStringID longID, long newValue, boolean saveProperties )
	{
		setLong( longID, newValue );
		saveProperties();
	}
	
	public void setLong( SVStringID longID, long newValue )
	{
		properties.setProperty( longID.toString(), Long.toString(newValue) );
	}

	public String getString(SVStringID stringID)
	{
		// Returns the stored text, or the default row's value, or an empty string when neither
		// exists.
		return properties.getProperty( stringID.toString(), lookupDefault(stringID.toString() ) );
	}

	public void setString(SVStringID stringID, String newValue, boolean saveProperties)
	{
		setString(stringID, newValue );
		saveProperties();
	}

	public void setString( SVStringID stringID, String newValue)
	{
		properties.setProperty(stringID.toString(), newValue);
	}


	public Locale getLocale(SVStringID stringID)
	{
		System.out.println("Getting Locale in UserPreferences...");
		Locale locale = null;
		// The value must be either empty or in the fixed-width form that stringToLocale reads.
		String localeString =  properties.getProperty( stringID.toString(), lookupDefault(stringID.toString() ) );
		
		// Locale Strings will be saved with the format: "en_00_MY"
				
		if ( localeString.equals("") ) {
			// An empty value, the default for NAME_PREFERED_LOCALE, follows the JVM's default
			// locale.
			locale = Locale.getDefault();
		}
		else {
			locale = stringToLocale(localeString);
		}
		
		// dirty hack to avoid misinterpretation of LOCALE_TRADITIONAL_CHINESE_HK
		if (locale.getCountry().equals(GuiConstants.LOCALE_TRADITIONAL_CHINESE_HK.getCountry())) {
			System.out.println("Locale was: " + GuiConstants.LOCALE_TRADITIONAL_CHINESE_HK.getDisplayName() + " changed to:" + Locale.TRADITIONAL_CHINESE);
			locale = Locale.TRADITIONAL_CHINESE;
		}
		
		
		return locale;
	}

	public void setLocale(SVStringID stringID, Locale newValue, boolean saveProperties)
	{
		setLocale(stringID, newValue );
		// Stores the encoded locale and then writes the whole properties file.
		saveProperties();
	}

	/**
	 * Saves the given Locale in properties 
	 */	
	public void setLocale( SVStringID stringID, Locale newValue)
	{
		// Locale Strings get saved with the format: "en_00_MY"	
		
		String localeString = "";
		
		// "00" stands in for each empty field so the three fields keep fixed positions.
		// Locale("en", "US") becomes "en_US_00", and Locale.ENGLISH becomes "en_00_00".
		if (newValue.getLanguage().equals("")) {
			localeString += "00";
		}
		else {
			localeString += newValue.getLanguage();
		}
		localeString += "_";

		if (newValue.getCountry().equals("")) {
			localeString += "00";
		}
		else {
			localeString += newValue.getCountry();
		}
		localeString += "_";

		if (newValue.getVariant().equals("")) {
			localeString += "00";
		}
		else {
			localeString += newValue.getVariant();
		}
		
		properties.setProperty(stringID.toString(), localeString );
	}
	
	/**
	 * Converts the incoming String into
	 * the appropriate Locale object
	 */	
	public static Locale stringToLocale( String localeString )
	{
		String language, country, variant;
		
		language = "";
		country = "";
		variant = "";
		
		// Each field is read as exactly two characters at offsets 0, 3 and 6, so the string must
		// be at least eight characters long or substring throws. "en_US_00" yields Locale("en",
		// "US", "").
		if ( localeString.substring(0,2).equals("00") ) {
			language = "";
		}
		else {
			language = localeString.substring(0,2);
		}
		
		if ( localeString.substring(3,5).equals("00") ) {
			country = "";
		}
		else {
			country = localeString.substring(3,5);
		}
		if ( localeString.substring(6,8).equals("00") ) {
			variant = "";
		}
		else {
			variant = localeString.substring(6,8);
		}
		
		return new Locale(language,country,variant);
	}

	
	/**
	 *  An indexed boolean is stored under the key "<booleanID>[<index>]",
	 *  e.g. NAME_DONT_BUG_ME[1]; when unset, the default of booleanID is used.
	 */	
	public boolean getIndexedBoolean( SVStringID booleanID, int index)
	{
		// Both the stored value and the fallback go through Boolean.valueOf, which yields true
		// only for "true" in any case; anything else, including an empty default, reads as false.
		String boolStr = properties.getProperty(booleanID.toString()+'['+Integer.toString(index)+']', lookupDefault( booleanID.toString() ) );
		return Boolean.valueOf( boolStr).booleanValue();
	}
	
	/**
	 *  An indexed boolean is stored under the key "<booleanID>[<index>]",
	 *  e.g. NAME_DONT_BUG_ME[1]; when unset, the default of booleanID is used.
	 */	
	public boolean getIndexedBoolean( SVStringID booleanID, long index)
	{
		
		// Same key form as the int overload, so index 2 and index 2L read the same property.
		String boolStr = properties.getProperty(booleanID.toString()+'['+Long.toString(index)+']', lookupDefault( booleanID.toString() ) );
		return Boolean.valueOf( boolStr).booleanValue();
	}
	
	public boolean getBoolean( SVStringID booleanID )
	{
		String boolStr = properties.getProperty(booleanID.toString(), lookupDefault( booleanID.toString() ));
		return Boolean.valueOf( boolStr).booleanValue();
	}
	
	/**
	 *  An indexed boolean is stored under the key "<booleanID>[<name>]".
	 */	
	public void setIndexedBoolean( SVStringID booleanID, String name, boolean newValue, boolean saveProperties )
	{
		// The name is placed between brackets as given, so the key matches getIndexedBoolean only
		// when name is the decimal text of the index.
		setBoolean( booleanID.toString()+'['+name+']', newValue, saveProperties  );
	}

	public void setBoolean(String booleanID, boolean newValue, boolean saveProperties)
	{
		setBoolean( booleanID, newValue );
		// Unlike the other saving setters, this one writes the file only when the flag is true.
		if ( saveProperties )
		{
			saveProperties();
		}
	}
	
	/**
	 *  An indexed boolean is stored under the key "<booleanID>[<name>]".
	 */	
	public void setIndexedBoolean( SVStringID booleanID, String name, boolean newValue)
	{
		setBoolean( booleanID.toString()+'['+name+']', newValue  );
	}

	public void setBoolean(String booleanID, boolean newValue)
	{
		// Boolean.toString stores "true" or "false", which the boolean getters read back through
		// Boolean.valueOf.
		properties.setProperty( booleanID, Boolean.toString(newValue) );
	}
}
