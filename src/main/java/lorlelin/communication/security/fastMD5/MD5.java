package lorlelin.communication.security.fastMD5;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest with Update/Final calls, computed by the JDK's MessageDigest.
 */
public class MD5 {
	private MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform is required to supply MD5
			throw new IllegalStateException(e.toString());
		}
	}

	public void Update(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
	}

	/** Returns the 16-byte digest of all updates and starts over. */
	public byte[] Final() {
		return digest.digest();
	}
}
