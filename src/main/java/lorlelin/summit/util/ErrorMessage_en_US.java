/*
 * Supplies the US English texts that ErrorMessage.getMessage looks up by code, as a
 * ListResourceBundle keyed by the decimal code strings. ResourceBundle.getBundle finds the class
 * by the base name plus the en_US suffix, calls getContents and builds its lookup table from the
 * returned rows.
 */
package lorlelin.summit.util;

import java.util.ListResourceBundle;

/**
 * getBundle instantiates this class by name. It must therefore keep exactly this name, stay public
 * and keep its implicit public no-argument constructor.
 */
public class ErrorMessage_en_US extends ListResourceBundle
{
	/**
	 * Each row returned is a two-element array, a String key followed by its message;
	 * ListResourceBundle reads them in that order.
	 */
	public Object[][] getContents()
	{
		return contents;
	}

	/**
	 * Rows go into a lookup map, so their order doesn't matter; that is why 303, 206 and 204 can
	 * sit among the 300s. Every code declared in ErrorMessage has a row here. Several codes map to
	 * a single space or an empty string, so callers get blank text for them instead of an
	 * exception. Some texts contain HTML <p> tags, so they are meant for HTML output. The 204 text
	 * is assembled when this class initialises, so it embeds the minimum password length that
	 * ServerConfig returns at that moment.
	 */
	static final Object[][] contents = 
	{
		{ "100",							// ERROR_CODE_NO_ERROR
			" " },
		{ "101",							// ERROR_CODE_DB
			"An error has occurred.  The database was not able to obtain the required information.  Please retry." },
		{ "102",							// ERROR_CODE_EMPTY_FIELD
			"An error has occurred.  You must enter both a username and a password." },
		{ "103",							// ERROR_CODE_INCORRECT_LOGIN
			"An error has occurred.  Either the username or the password were incorrect." },
		{ "104",							// ERROR_CODE_EXPIRED_SESSION
			" " },
		{ "105",							// ERROR_CODE_INVALID_SESSION
			" " },
		{ "106",							// ERROR_CODE_PASSWORD_SENT
			"Your password has been sent to your email address.<p>" },
		{ "107",							// ERROR_CODE_USERNAME_NOT_FOUND
			"That username could not be found<p>" },
		{ "108",							// ERROR_CODE_DENY_AGREEMENT
			"Since you did not accept the agreement, the account creation process has been cancelled.<p>" },
		{ "109",							// ERROR_CODE_CREATE_ACCOUNT
			"Your account has been created succesfully.<p>" },
		{ "110",							// ERROR_CODE_PASSWORD_EMAILED
			"Your password has now been sent." },
		{ "111",							// ERROR_CODE_HACK_ATTEMPT
			"The system encountered an unexpected problem which has been logged.<p>System administrators have been contacted to investigate the cause of this.<p>If you have reached this in error, please try again." },
		
		{ "201",							// ERROR_CODE_EMPTY_USERNAME_A
			"An error has occurred.  You must enter a username." },
		{ "202",							// ERROR_CODE_PASSWORD_EMPTY
			"An error has occurred.  You must enter a password." },
		{ "203",							// ERROR_CODE_PASSWORD_EMPTY_CONFIRM
			"An error has occurred.  The confirmation of your password was empty." },
		
		{ "205",							// ERROR_CODE_PASSWORD_LONG
			"An error has occurred.  The password was longer than the maximum length of 12 characters." },
		
		{ "207",							// ERROR_CODE_USERNAME_TAKEN_A
			"The username you entered has already been taken. Please choose a different username." },
		{ "208",							// ERROR_CODE_SPACES_IN_USERNAME_A
			"The username you entered contains spaces. Please choose a different username without spaces." },
		{ "209",							// ERROR_CODE_SHORT_USERNAME_A
			"The username you entered is too short. Please choose a longer username." },
		{ "210",							// ERROR_CODE_LONG_USERNAME_A
			"The username you entered is too long. Please choose a shorter username." },
		{ "211",							// ERROR_CODE_UPDATE_DATA_A
			"" },
		{ "212",							// ERROR_CODE_EMPTY_FIRSTNAME_A
			"An error has occurred.  You must enter your first name." },
		{ "213",							// ERROR_CODE_EMPTY_LASTNAME_A
			"An error has occurred.  You must enter your last name." },
		{ "214",							// ERROR_CODE_EMPTY_EMAIL_A
			"An error has occurred.  You must enter your email address." },
			
		{ "301",							// ERROR_CODE_DB_C
			"Internal Database Error. Please try again." },
		{ "302",							// ERROR_CODE_EMPTY_FIELD_C
			"An error has occurred.  You must enter text on all three rows." },
		{ "303",							// ERROR_CODE_PASSWORD_WRONG_OLD
			"An error has occurred.  Your old password was entered incorrectly." },
		{ "206",							// ERROR_CODE_PASSWORD_WRONG_CONFIRM
			"An error has occurred.  Your confirmation did not match your new password." },
		{ "204",							// ERROR_CODE_PASSWORD_SHORT
			"An error has occurred.  Your password must be at least " + ServerConfig.getMinimumPasswordLength() + " characters long." },
		{ "307",							// ERROR_CODE_PASSWORD_NUMBERS
			"An error has occurred.  Your password must include at least one numeral." },
		{ "308",							// ERROR_CODE_PASSWORD_TOO_SIMPLE
			"An error has occurred.  Your password is too simple." },

		{ "400",							// MESSAGE_CODE_NO_USERS_CONNECTED
			"- No users are currently connected -" },
			
		{ "501",							// ERROR_CODE_EMPTY_FIELD_P
			"An error has occurred. You must fill in all required fields." },
		{ "502",							// ERROR_CODE_INCORRECT_LOGIN_P
			"An error has occurred.  Either the class code or the password were incorrect." },
		{ "503",							// ERROR_CODE_AUTH_ERROR_P
			" " },
		
		{ "601",							// ERROR_CODE_EMPTY_FIELD_N
			"An error has occurred.  You must enter both a class code and a password." },
		{ "602",							// ERROR_CODE_INCORRECT_LOGIN_N
			"An error has occurred.  Either the class code or the password were incorrect." },
		{ "603",							// ERROR_CODE_AUTH_ERROR_N
			"An error has occurred.  Authorization fails. " },
		{ "604",							// ERROR_CODE_INCORRECT_AUTH
			"An error has occurred.  The authorization code was incorrect. " },
				
		{ "700",							// ERROR_CODE_CANT_SCHEDULE
			"Unable to complete schedule due to schedule conflicts or required authorization. " },
		
	};

}
