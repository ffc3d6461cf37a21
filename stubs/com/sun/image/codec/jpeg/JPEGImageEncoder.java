/* Replacement of the JDK's former JPEG image encoder (com.sun.image.codec.jpeg, gone since JDK 9). */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Replacement of the JDK's former JPEG image encoder, for the chart library that calls it.
 */
public interface JPEGImageEncoder
{
	void encode(BufferedImage image) throws IOException;
}
