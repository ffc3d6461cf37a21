/*
 * Loads a base image from a URL, draws one line of text over it in a given font, color and
 * alignment, reduces its colors and encodes it as GIF bytes. createImageBytes runs the steps in
 * order: getLoadedImage waits up to one second for the picture, drawText paints onto an ARGB
 * buffer, the pixels are passed to GifEncoder.limitColorCount, and the private
 * getImageBytes(Image) runs the GIF writer. The public getImageBytes adds a static table keyed by
 * a sum of the inputs' hash codes; with alwaysReload true every call still rebuilds the bytes and
 * overwrites that entry.
 */
package lorlelin.webTop.server.webPage.imageMaker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JPanel;

import lorlelin.util.compression.a.GifEncoder;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

/**
 * This class is used primarily for on-the-fly generation of images.  At the moment it only allows overlaying text.
*/
public class ImageMaker {

	/**
	 * Alignment codes read by drawText; any value other than these three falls into the default
	 * branch and is centered.
	 */
	public static final int LEFT_ALIGNED   = 0;
	public static final int CENTER_ALIGNED = 1;
	public static final int RIGHT_ALIGNED  = 2;

	/**
	 * Gap in pixels from the left edge, used only for LEFT_ALIGNED.
	 */
	public static final int DEFAULT_MARGIN = 4;

	/**
	 * Shared by all callers; Hashtable methods are synchronized, so concurrent get and put calls
	 * do not corrupt it.
	 */
	private static Hashtable hashtable = new Hashtable(100);
	
	private static final boolean alwaysReload = true;

	// Methods

	/**
	 * This method takes the inputs and returns the cached image data if it exists.  Otherwise it creates a new image
	 * using the other static methods.
	*/
	public static byte [] getImageBytes(String imageURLStr, String text, Font font, Color color, int alignment) {
		byte [] data;

		// The key is the plain sum of the four hash codes plus the alignment code, so
		// CENTER_ALIGNED adds 1 and the order of the parts does not change the key.
		int hashcode = imageURLStr.hashCode() + text.hashCode() + font.hashCode() + color.hashCode() + alignment;

		data = (byte []) 
			hashtable.get(new Integer(hashcode));
		// alwaysReload is a constant true, so this branch is always taken and the cached branch
		// below is never reached by the code here.
		if ((data == null) || alwaysReload) {
			System.out.println("ImageMaker: getImageBytes: creating new image data");
			data = createImageBytes(imageURLStr, text, font, color, alignment);
			hashtable.put(new Integer(hashcode), data);
		} else {
			System.out.println("ImageMaker: getImageBytes: using cache image data");
		}

		return data;
	}


	/**
	 * This method creates the GIF byte array for an image using the passed parameters
	*/
	public static byte [] createImageBytes(String imageURLStr, String text, Font font, Color color, int alignment) {

		// If the image has not loaded within the wait, getWidth and getHeight return -1 and the
		// BufferedImage constructor below throws for the non-positive size.
		Image   image       = getLoadedImage(imageURLStr); //retrieve image from image URL
		Image   bufferImage = null;
		int     width       = image.getWidth(null);		//get image width
		int     height      = image.getHeight(null);	//get image height
		byte [] result      = null;

		System.out.println("Got size: " +width + ", " + height);

		// ARGB keeps the alpha of the base image, so its transparent areas stay transparent under
		// the text.
		bufferImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bufferGraphics = (Graphics2D) ((BufferedImage)bufferImage).getGraphics();
		bufferGraphics.drawImage(image,  0, 0, width, height, null);

		drawText( bufferGraphics, width, height, font, text, color, alignment );

		// getRGB fills the array row by row with scan width equal to the image width, so pixel (x,
		// y) sits at y*width+x; a 103x23 button gives 2369 ints.
		int [] data = new int[width*height];
		((BufferedImage)bufferImage).getRGB(0, 0, width, height, data, 0, width);
		GifEncoder.limitColorCount(data, width * height, true);
		// The same array backs the MemoryImageSource, so whatever limitColorCount changed in it is
		// what the encoder reads.
		bufferImage = Toolkit.getDefaultToolkit().createImage( new MemoryImageSource( width, height, data, 0, width ));

		System.out.println("BufferImage" + (bufferImage != null));

		result = getImageBytes(bufferImage);
System.out.println("Delivering Data222: " + result.length);

		// The graphics context is released only after encoding; the encoder works on the rebuilt
		// image, not on bufferImage's graphics.
		bufferGraphics.dispose();

		return result;
	}

	// Private Methods
	private static Image getLoadedImage(String imageURLStr) {

System.out.println("***ImageMaker.getLoadedImage()***");

		// Get the image from the server
	
		URL		   	imageURL  = null;
		// One budget in milliseconds shared by the polling loop and the later waitForImage call.
		int           timeout   = 1000;
		long          startTime = System.currentTimeMillis();

		// get the image URL.
	
		try {
			// A malformed string is printed and leaves imageURL null, which is still handed to
			// getImage below.
			imageURL = new URL(imageURLStr);
System.out.println("***got imageURL***" + imageURL.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}

		Image image = Toolkit.getDefaultToolkit().getImage(imageURL);
System.out.println("***after getDefaultToolkit().getImage(imageURL)***" + (image != null));

		// Toolkit images load in the background and getWidth returns -1 until the size is known,
		// so this polls every 10 ms until a width appears or 1000 ms have passed.
		while (image.getWidth(null) < 0 && ((System.currentTimeMillis() - startTime) < timeout))
		{
			try { Thread.sleep(10); } catch (Exception ee) {}
		}
System.out.println("***after getDefaultToolkit().got width" + image.getWidth(null));
		// The panel only serves as the component argument that ImageUtilities.waitForImage takes.
		JPanel p = new JPanel(); // component used while waiting for the image to load

		// Only the unused part of the budget is passed on; if polling took 300 ms, the wait gets
		// 700 ms.
		ImageUtilities.waitForImage( image, p, (timeout - (int) (System.currentTimeMillis() - startTime)));

		System.out.println("Image obtained after " + (System.currentTimeMillis() - startTime) + " milliseconds");

System.out.println("***Before returning image in getLoadedImage()***");
		return image;
	}

	private static void drawText( Graphics2D g, int width, int height, Font font,
	                       String text, Color color, int alignment ) {

		// Antialiasing smooths the glyph edges; the blended edge pixels are part of what
		// limitColorCount later receives.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setFont(font);

		FontMetrics fontMetrics = g.getFontMetrics();

		// the string width;
		int strWidth = fontMetrics.stringWidth(text);

		// the above string, when using the baseline setting of GC, will draw above the baseline ONLY.
		int strAsc   = fontMetrics.getAscent();
		int strDesc  = fontMetrics.getDescent();

		// For a 103-pixel image and text 63 pixels wide: left gives 4, right gives 103-63=40,
		// centered gives (103-63)/2=20.
		int x = -1;
		switch (alignment) {
			case LEFT_ALIGNED:
				x = DEFAULT_MARGIN;
				break;
			case RIGHT_ALIGNED:
				x = width - strWidth;
				break;
			case CENTER_ALIGNED:
			default:
				x = (width - strWidth) / 2;
				break;
		}

		// Text wider than the image gives a negative x, for example (103-120)/2=-8; it is clamped
		// to 0 so the text starts at the left edge and the overflow is cut off at the right.
		if (x < 0) x = 0;

		// the baseline point seems to be using the LL corner of the bounding rectangle
		int y = (height + strAsc - strDesc)/2; //write the text towards the center of the "button"
		// y is the baseline that centers the ascent-plus-descent box: height 23, ascent 14,
		// descent 4 gives (23+14-4)/2=16; the clamps keep it within rows 0 to height-1.
		if (y < 0) y = 0;
		if (y >= height) y = height - 1;

		g.setColor(color);

		g.drawString(text, x, y);
	}
	
	/**
	 * This method converts a java Image into GIF bytes
	*/
	private static byte [] getImageBytes(Image image) {

		try {
			// Only an initial capacity; the ByteArrayOutputStream grows as the encoder writes.
			int ba_sz = 16384;		// byte array size.  for now.
			System.out.println("Encoding start111");
			ByteArrayOutputStream out = new ByteArrayOutputStream(ba_sz);
	
			lorlelin.util.compression.a.a.GifWriter gifEncoder = null;

System.out.println("Encoding start222");
			// If the writer cannot be built, the error is printed and gifEncoder stays null; the
			// encode call then throws, the outer catch prints it, and the method returns null.
			try {
				gifEncoder = new lorlelin.util.compression.a.a.GifWriter(image, out);
			} catch (Throwable t) {
				System.out.println("ERORR: " + t);
			}
System.out.println("Encoding start333");

			gifEncoder.encode();
System.out.println("Encoding Finsish");

			out.flush();
			out.close();
			// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
			// close.
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This utility method is used to create a testing file (c:\test.gif) to make sure that image creation
	 * is working correctly
	*/
	private static boolean writeTestFile(byte [] data) {
		try {
			// Writes to a fixed path and returns false on any exception.
			FileOutputStream fos = new FileOutputStream("c:\\test.gif");
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
		} catch(Exception e) {
	   		e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls the cached entry twice with identical arguments, so both calls compute the same key
	 * and the second result replaces the first in the table.
	 */
	public static void main( String args[] ) {
		
		String URL = "http://images.example/test-transparent.gif";
		String text = "Testing 1 2 3";
		Font font  = new Font( "Pristina", Font.PLAIN, 24 );
		byte [] data = ImageMaker.getImageBytes(URL, text, font, Color.red, CENTER_ALIGNED);
		data = ImageMaker.getImageBytes(URL, text, font, Color.red, CENTER_ALIGNED);
		writeTestFile(data);
	}

}
