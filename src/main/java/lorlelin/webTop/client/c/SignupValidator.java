/*
 * Static checks for signup and account fields, each returning an int error mask in which every
 * error is one distinct power-of-two constant. A result of 0 means the input passed. Some checks
 * stop at the first failure and set at most one bit, while others add a bit for every failure
 * found. Format rules are delegated to DataFormatCheck, and a true result from it counts as a
 * failure.
 */
package lorlelin.webTop.client.c;

import lorlelin.util.StringFunctions;

/**
 * <p>Title: Webtop Client</p>
 * <p>Description: The operation system client of webtop public Apps.</p>
 */

public class SignupValidator {
    public SignupValidator(){
    }

    /**
     * Each constant is a separate bit, so masks from different checks can be added without
     * clashing; for example, an empty username that also fails the format check gives 1 + 4 = 5.
     * TAKEN, EXISTS, IS_PASSWORD_OK, IS_INVITEE_EMAIL and INCORRECT_OLD are not set by the checks
     * in this class.
     */
    public final static int MESSAGE_USERNAME_EMPTY      = 1;
    public final static int MESSAGE_USERNAME_TAKEN      = 2;
    public final static int MESSAGE_USERNAME_HAS_INVALID_CHARS = 4;
    public final static int MESSAGE_USERNAME_EXCEEDS_MAXLENGTH = 8;
    public final static int MESSAGE_PASSWORD_CONFIRM_ERROR = 16;
    public final static int MESSAGE_PASSWORD_SHORT      = 32;
    public final static int MESSAGE_PASSWORD_HAS_INVALID_CHARS = 64;
    public final static int MESSAGE_PASSWORD_EXCEEDS_MAXLENGTH = 128;
    public final static int MESSAGE_FIRST_EMPTY         = 256;
    public final static int MESSAGE_FIRSTNAME_HAS_INVALID_CHARS = 512;
    public final static int MESSAGE_FIRSTNAME_EXCEEDS_MAXLENGTH = 1024;
    public final static int MESSAGE_LAST_EMPTY          = 2048;
    public final static int MESSAGE_LASTNAME_HAS_INVALID_CHARS = 4096;
    public final static int MESSAGE_LASTNAME_EXCEEDS_MAXLENGTH = 8192;
    public final static int MESSAGE_EMAIL_EMPTY         = 16384;
    public final static int MESSAGE_EMAIL_INVALID       = 32768;
    public final static int MESSAGE_EMAIL_EXISTS        = 65536;
    public final static int MESSAGE_EMAIL_EXCEEDS_MAXLENGTH = 131072;
    public final static int MESSAGE_EMAIL_HAS_INVALID_CHARS = 262144;
    public final static int MESSAGE_EMAIL_CONFIRM_ERROR = 524288;
    public final static int MESSAGE_IS_PASSWORD_OK      = 1048576;
    public final static int MESSAGE_IS_INVITEE_EMAIL    = 2097152;

    public final static int MESSAGE_PASSWORD_INCORRECT_OLD = 4194304;
    public final static int MESSAGE_COMPUTERNAME_EMPTY     = 8388608;
    public final static int MESSAGE_COMPUTERNAME_EXCEEDS_MAXLENGTH = 16777216;
    public final static int MESSAGE_COMPUTERNAME_HAS_INVALID_CHARS = 33554432;
    public final static int MESSAGE_INVALID_HGC_EMAIL = 67108864;


    /** the following checker methods return a nonzero error mask if the input doesn't pass the check */
    public static int hasComputerNameError(String computerName){
        // The checks run in order and return at the first failure, so a 40-character name yields
        // only the length bit and is never format-checked.
        int errorState = 0;

        if (StringFunctions.isEmpty(computerName)) {
            errorState += MESSAGE_COMPUTERNAME_EMPTY;
            return errorState;
        } else if(computerName.length() > 32) {
            errorState += MESSAGE_COMPUTERNAME_EXCEEDS_MAXLENGTH;
            return errorState;
        } else if (lorlelin.util.DataFormatCheck.checkInvalidEntry("CHECK_COMPUTERNAME_FORMAT", computerName)) {
            errorState += MESSAGE_COMPUTERNAME_HAS_INVALID_CHARS;
            return errorState;
        }

        return errorState;
    }
    public static int hasUsernameError(String username) {
        // All three checks run independently, so one name can set several bits. Length over 250 is
        // the limit.
        int errorState = 0;

        if (StringFunctions.isEmpty(username)) {
            errorState += MESSAGE_USERNAME_EMPTY;
        }

        if (lorlelin.util.DataFormatCheck.checkInvalidEntry("CHECK_USERNAME_FORMAT", username)) {
            errorState += MESSAGE_USERNAME_HAS_INVALID_CHARS;
        }

        if (username.length() > 250) {
            errorState += MESSAGE_USERNAME_EXCEEDS_MAXLENGTH;
        }

        return errorState;
    }

    public static int hasPasswordError(String password, String password2) {
        // Only the first failing rule is reported, in this order: shorter than 8, invalid
        // characters, mismatch with the confirmation, longer than 20. A 25-character password that
        // does not match its confirmation therefore gives 16, not 128.
        int errorState = 0;

        if (password.length() < 8) {
            errorState += MESSAGE_PASSWORD_SHORT;
        } else if(lorlelin.util.DataFormatCheck.checkInvalidEntry("CHECK_PASSWORD", password)){
            errorState += MESSAGE_PASSWORD_HAS_INVALID_CHARS;
        } else if(!password.equals(password2)) {
            errorState += MESSAGE_PASSWORD_CONFIRM_ERROR;
        } else if (password.length() > 20) {
            errorState += MESSAGE_PASSWORD_EXCEEDS_MAXLENGTH;
        }

        return errorState;
    }

    public static int hasNameError(String fname1, String lname1) {
        // First and last names are checked separately, each adding at most one bit, so both can
        // appear together. An empty first name plus a valid 40-character last name gives 256 +
        // 8192 = 8448.
        int errorState = 0;

        System.out.println("***hasNameError() firstname: " + fname1 + " last: " +
                           lname1);
        if (fname1.length() == 0) {
            errorState += MESSAGE_FIRST_EMPTY;
            System.out.println("***firstname empty***");
        } else if (lorlelin.util.DataFormatCheck.nameContainsInvalidChars(fname1)) {
            errorState += MESSAGE_FIRSTNAME_HAS_INVALID_CHARS;
            System.out.println("***firstname has invalid chars***");
        } else if (fname1.length() > 32) {
            errorState += MESSAGE_FIRSTNAME_EXCEEDS_MAXLENGTH;
            System.out.println("***firstname too long***");
        }

        if (lname1.length() == 0) {
            errorState += MESSAGE_LAST_EMPTY;
            System.out.println("***lastname empty***");
        } else if (lorlelin.util.DataFormatCheck.nameContainsInvalidChars(lname1)) {
            errorState += MESSAGE_LASTNAME_HAS_INVALID_CHARS;
            System.out.println("***lastname has invalid chars***");
        } else if (lname1.length() > 32) {
            errorState += MESSAGE_LASTNAME_EXCEEDS_MAXLENGTH;
            System.out.println("***lastname too long***");
        }

        return errorState;
    }

    public static int hasEmailError(String email1, String email2, int userItemID, boolean isTestAccount) {
        System.out.println(
                "****SignupForm.hasEmailError userItemID: " + userItemID);

        // At most one bit is set: emptiness, format, length over 250, restricted characters and
        // the confirmation match are tried in that order.
        int errorState = 0;

        if (email1.length() == 0) {
            errorState += MESSAGE_EMAIL_EMPTY;
        } else if (lorlelin.util.DataFormatCheck.checkInvalidEntry("EMAIL", email1)) {
            errorState += MESSAGE_EMAIL_INVALID;
        } else if (email1.length() > 250) {
            errorState += MESSAGE_EMAIL_EXCEEDS_MAXLENGTH;
        } else if (lorlelin.util.DataFormatCheck.emailContainsRestrictedChars(
                email1)) {
            errorState += MESSAGE_EMAIL_HAS_INVALID_CHARS;
        } else if (!email1.equals(email2)) {
            System.out.println("***Emails not matched***");
            errorState += MESSAGE_EMAIL_CONFIRM_ERROR;
        }

        return errorState;
    }
    public static int invalidHGCEmailError(String email1){
    	
    	// The address is lowercased and searched anywhere for either of two fixed domain strings;
    	// only when neither appears is the error bit set.
    	int errorState = 0;
    	if(
     		   (email1.toLowerCase().indexOf("isp-one.example") < 0) &&
     		   (email1.toLowerCase().indexOf("isp-two.example") < 0)
     		  ){
    		    System.out.println("***Email is not partner addresses***");
    	        errorState += MESSAGE_INVALID_HGC_EMAIL;
     	  }
    	return errorState;
    }
}
