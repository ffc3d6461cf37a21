package lorlelin.util.compression.a.a;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an AWT image as a GIF, through the Java platform's GIF writer (javax.imageio), which
 * builds the palette of an image of up to 256 colors and keeps transparent pixels transparent.
 */
public class GifWriter {

	private final Image image;

	private final OutputStream out;

	public GifWriter(Image image, OutputStream out) {
		this.image = image;
		this.out = out;
	}

	public void encode() throws IOException {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels()) {
				throw new IOException("image pixels not available");
			}
		} catch (InterruptedException e) {
			throw new IOException("interrupted while reading the image");
		}
		int width = grabber.getWidth();
		int height = grabber.getHeight();
		BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		argb.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
		if (!ImageIO.write(argb, "gif", out)) {
			throw new IOException("no GIF writer");
		}
	}
}
