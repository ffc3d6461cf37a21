/*
 * Gives typed access to the client's settings on top of PropertyFile. The username and the
 * marketing and security server URLs are plain strings. The password, user item ID and check code
 * go through the base class's encrypted getters and setters. The hide-intro flag is stored as the
 * integer 1 or 0. Most getters pass a default value on to the base class lookup.
 */
package lorlelin.webTop.client;

import java.io.File;
import java.io.InputStream;

import lorlelin.util.PropertyFile;

/** 
 * A property file used by the client JAR
 */
public class ClientPropertyFile extends PropertyFile
{

	/**
	 * These are the key names as written in the file. The password, item ID and check code entries
	 * hold encrypted values, not plain ones.
	 */
	public static final String PROPERTY_KEY_USERNAME 		 = "username";
	public static final String PROPERTY_KEY_PASSWORD 		 = "encryptedPassword";
	public static final String PROPERTY_KEY_USER_ITEM_ID	 = "encryptedUserItemID";
	public static final String PROPERTY_KEY_CHECK_CODE 		 = "encryptedCheckCode";
	public static final String PROPERTY_KEY_HIDE_INTRO_SCREEN = "doHideIntroScreen";

//--------------------------------------------------------------------------------------------------
	public ClientPropertyFile(String fileName)  throws Exception
	{
		super(fileName);
	}

//--------------------------------------------------------------------------------------------------
	public ClientPropertyFile(InputStream fileInputStream)
	{
		super(fileInputStream);
	}
	
	public ClientPropertyFile(File file){
		super(file);
	}

//--------------------------------------------------------------------------------------------------
	public String getInitialAlliance()
	{
        // Reads from the shared WebtopProperties, passing "A1", and does not read from this file.
        return WebtopProperties.getWebtopProperties().getAlliance("A1");
	}
//--------------------------------------------------------------------------------------------------
	public String getSecurityServerURL()
	{
		// Falls back to the built-in URL when ssUrl is not set.
		return getStringValue("ssUrl", "https://www.vendor.example/");
	}
//--------------------------------------------------------------------------------------------------
	public String getMarketingURL()
	{
		return getStringValue("mktUrl", "");
	}

	public boolean getHideIntroScreen()
	{
		// Any nonzero stored integer counts as true, so 2 reads as true and only 0 reads as false.
		return getIntValue("doHideIntroScreen", 0) != 0 ? true : false;
	}

	public void setHideIntroScreen(boolean doHideIntroScreen)
	{
		// Uses the same key string as PROPERTY_KEY_HIDE_INTRO_SCREEN and writes 1 or 0, so
		// getHideIntroScreen reads the value back.
		setIntValue("doHideIntroScreen", doHideIntroScreen ? 1 : 0);
	}

//--------------------------------------------------------------------------------------------------
	public String getUsername(String defaultValue)
	{
		return getStringValue(PROPERTY_KEY_USERNAME, defaultValue);
	}

//--------------------------------------------------------------------------------------------------
	public String getPassword(String defaultValue)
	{
		// setPassword stores this encrypted, so it is decrypted on the way out.
		return getDecryptedStringValue(PROPERTY_KEY_PASSWORD, defaultValue);
	}
	
	public int getUserItemID(int defaultValue){
		return getDecryptedIntValue(PROPERTY_KEY_USER_ITEM_ID, defaultValue);
	}
	
	public int getCheckCode(int defaultValue){
		return getDecryptedIntValue(PROPERTY_KEY_CHECK_CODE, defaultValue);
	}
	
//--------------------------------------------------------------------------------------------------
	public void setUsername(String value)
	{
		setStringValue(PROPERTY_KEY_USERNAME, value);
	}

//--------------------------------------------------------------------------------------------------
	public void setPassword(String value)
	{
		setEncryptedStringValue(PROPERTY_KEY_PASSWORD, value);
	}

	public void setUserItemID(int value){
		setEncryptedIntValue(PROPERTY_KEY_USER_ITEM_ID, value);
	}
	
	public void setCheckCode(int value){
		setEncryptedIntValue(PROPERTY_KEY_CHECK_CODE, value);
	}

}
