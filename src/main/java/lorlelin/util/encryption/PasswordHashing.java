/*
 * Turns strings into lowercase hexadecimal digests, using SHA-256 without a salt, or SHA-1 or
 * SHA-256 with a salt appended to the input. Every hashing method builds the input bytes, runs
 * them through a MessageDigest and hands the digest to getHexStr; each returns null only if the
 * requested algorithm is unavailable. arePasswordsEqual uses the same SHA-1 salting as
 * hash(String, int), so two passwords compare equal exactly when those hashes would match.
 */
package lorlelin.util.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PasswordHashing {


    public final static String SHA_256 = "SHA-256";

    public final static String SHA_1 = "SHA-1";

    


    public static String hash(String orig) {
        MessageDigest md;


        try {
            md = java.security.MessageDigest.getInstance(SHA_256);
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // on machines with different defaults.
            byte[] msg = orig.getBytes();
            md.update(msg);
            byte[] aMessageDigest = md.digest();
            return getHexStr(aMessageDigest);
        }

        catch (NoSuchAlgorithmException e) {
           
        }

        return null;

    }


    public static String hash(String orig, String username) {
    	
    	// Uppercasing makes the salt case-insensitive: usernames "bob" and "Bob" give the same
    	// digest for the same password.
    	String salt = username.toUpperCase();
    	byte[] key = new StringBuffer().append(orig).append(salt).toString().getBytes();
   
    	MessageDigest md;


        try {
            md = java.security.MessageDigest.getInstance(SHA_1);
            md.update(key);
            byte[] aMessageDigest = md.digest();
            return getHexStr(aMessageDigest);
        }

        catch (NoSuchAlgorithmException e) {
           
        }

        return null;

    }
    
    public static String hash(String orig, int userItemID) {
    	
    	// The id is appended in decimal; for example, "pw" with id 42 is hashed as "pw42".
    	String salt = Integer.toString(userItemID);
    	byte[] key = new StringBuffer().append(orig).append(salt).toString().getBytes();
   
    	MessageDigest md;


        try {
            md = java.security.MessageDigest.getInstance(SHA_1);
            md.update(key);
            byte[] aMessageDigest = md.digest();
            return getHexStr(aMessageDigest);
        }

        catch (NoSuchAlgorithmException e) {
           
        }

        return null;

    }
    
    /**
     * Uses the same salting as hash(String, int) but with SHA-256, which gives 64 hex characters
     * instead of 40.
     */
    public static String hash256(String orig, int userItemId) {
    	return hashChooseCipher(new StringBuffer().append(orig).append(Integer.toString(userItemId)).toString(), SHA_256);
    }
    
	public static String hashChooseCipher(String orig, String cipher) {

		byte[] key = orig.getBytes();

		MessageDigest md;

		try {
			// The algorithm name is passed straight to MessageDigest, so an unknown name leads to
			// the null return.
			md = java.security.MessageDigest.getInstance(cipher);
			md.update(key);
			byte[] aMessageDigest = md.digest();
			return getHexStr(aMessageDigest);
		}

		catch (NoSuchAlgorithmException e) {

		}

		return null;

	}  
    


    public static String getHexStr(byte[] data) {

        int length = data.length;
        StringBuffer result = new StringBuffer(length * 2);

        for (int i = 0; i < length; i++) {
            int val = data[i];
            // Bytes are signed, so adding 256 maps -1 to 255, which becomes "ff"; a single digit
            // gets a leading zero, so 10 gives "a" and then "0a".
            if (val < 0)
                val += 256;
            String s = Integer.toHexString(val);
            if (s.length() == 1)
                s = new StringBuffer().append("0").append(s).toString();
            result.append(s);
        }

        return result.toString();

    }
    
    
    public static boolean arePasswordsEqual(String password1, String password2, int userItemID) 
    {
        // Stays false if SHA-1 is unavailable, so a missing algorithm reads as a mismatch.
        boolean retVal = false;
		String salt = Integer.toString(userItemID);
		byte[] key1 = new StringBuffer().append(password1).append(salt).toString().getBytes();
		byte[] key2 = new StringBuffer().append(password2).append(salt).toString().getBytes();
   
    	MessageDigest md;


        try 
        {
            md = java.security.MessageDigest.getInstance(SHA_1);
            md.update(key1);
            byte[] output1 = md.digest();
            
            md = java.security.MessageDigest.getInstance(SHA_1);
            md.update(key2);
            byte[] output2 = md.digest();
            
            retVal = Arrays.equals(output1, output2);
        }

        catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
        }

        return retVal;
        
        
    }

    public static void main(String[] args) throws Exception {

        String original = "myPassword";
        String hashed = hash(original);

        System.out.println("Original: " + original);

        System.out.println("Hashed  : " + hashed + " length = " +  hashed.length());

    }

}
