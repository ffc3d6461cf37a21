package lorlelin.util.compression.b;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The JPEG compressor behind JpegEncoder, done by the Java platform's JPEG writer (javax.imageio).
 */
public class JpegCompressor {

	public JpegCompressor() {
	}

	/**
	 * Writes the pixels as a JPEG image.
	 *
	 * @param rgb the pixels, row by row from the top left, each 0xRRGGBB (the top byte ignored)
	 * @param width the image width
	 * @param height the image height
	 * @param quality 0 (smallest) to 100 (best)
	 * @param out where the JPEG data goes
	 * @return false if the image could not be written
	 */
	public boolean Compress(int[] rgb, int width, int height, int quality, OutputStream out) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, rgb, 0, width);
		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext()) {
			return false;
		}
		ImageWriter writer = (ImageWriter) writers.next();
		try {
			ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
			writer.setOutput(imageOut);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			writer.write(null, new IIOImage(image, null, null), param);
			imageOut.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}
}
