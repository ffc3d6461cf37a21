package lorlelin.webTop.server.invitationSystem;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 of a string's bytes in a Java encoding, for MIME encoded words.
 */
public class Base64Text {
	public static String getEncodedString(String plain, String javaEncoding) {
		try {
			return Base64.getEncoder().encodeToString(plain.getBytes(javaEncoding));
		} catch (UnsupportedEncodingException ex) {
			return Base64.getEncoder().encodeToString(plain.getBytes());
		}
	}
}
