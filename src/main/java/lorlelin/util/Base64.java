package lorlelin.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.priritia.util.compression.DeflaterCompression;

/**
 * Text to a compact printable form and back: the UTF-8 bytes are compressed (zlib) and then Base64
 * encoded; the diagnostic console messages travel in this form.
 */
public class Base64 {

	public static String compressAndEncode(String text) {
		byte[] compressed = DeflaterCompression.compress(text.getBytes(StandardCharsets.UTF_8));
		return java.util.Base64.getEncoder().encodeToString(compressed);
	}

	/**
	 * @throws IllegalArgumentException when encoded was not made by compressAndEncode
	 */
	public static String decodeAndDecompress(String encoded) {
		try {
			byte[] compressed = java.util.Base64.getDecoder().decode(encoded);
			return new String(DeflaterCompression.decompress(compressed), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException("not compressed text: " + e.getMessage());
		}
	}
}
