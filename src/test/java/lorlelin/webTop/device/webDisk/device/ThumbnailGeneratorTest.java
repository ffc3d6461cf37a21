package lorlelin.webTop.device.webDisk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The web disk's thumbnails (the image scaling transcoder asks for them): a wide JPEG photo is read
 * subsampled, fitted to the thumbnail's width and centred between white bands, and the thumbnail
 * comes back as JPEG data.
 */
public class ThumbnailGeneratorTest {

    @Test
    public void aWidePhotoIsFittedBetweenWhiteBandsAsJpeg() throws Exception {
        BufferedImage photo = new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics g = photo.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 1600, 800);
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(photo, "jpeg", file);

        byte[] data = ThumbnailGenerator.getThumbnailData(100, 100, file.getPath());

        assertNotNull(data);
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(data));
        assertEquals(100, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
        // 200x100 after subsampling by 8: drawn 100x50 from y = 25
        assertTrue(isWhite(thumbnail.getRGB(50, 10)));
        assertTrue(isRed(thumbnail.getRGB(50, 50)));
        assertTrue(isWhite(thumbnail.getRGB(50, 90)));
    }

    private static boolean isWhite(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() > 230 && c.getGreen() > 230 && c.getBlue() > 230;
    }

    private static boolean isRed(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
    }
}
