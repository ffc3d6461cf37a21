package lorlelin.util.compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import lorlelin.util.Base64;
import lorlelin.util.compression.a.GifEncoder;
import lorlelin.util.compression.b.JpegEncoder;

import org.junit.Test;

/**
 * The round trips of lorlelin.util's codecs: the diagnostic console's compressed text, the
 * disk-sharing segment compression, and the GIF and JPEG encoders behind the image servlets and
 * the desktop viewer.
 */
public class ImageAndTextCompressionTest {

    @Test
    public void compressedTextAndSegmentsComeBack() throws Exception {
        String xml = "<MessageBean><sender>console é</sender><text>" + "status ok; status ok; status ok"
                + "</text></MessageBean>";
        String encoded = Base64.compressAndEncode(xml);
        assertTrue(encoded.matches("[A-Za-z0-9+/=]+"));
        assertEquals(xml, Base64.decodeAndDecompress(encoded));
        try {
            Base64.decodeAndDecompress("bm90IGNvbXByZXNzZWQ=");
            fail("plain text decoded");
        } catch (IllegalArgumentException expected) {
        }

        byte[] segment = new byte[31250];
        for (int i = 0; i < segment.length; i++) {
            segment[i] = (byte) (i % 7);
        }
        byte[] compressed = ZlibCompression.compress(segment);
        assertTrue(compressed.length < segment.length / 5);
        assertArrayEquals(segment, ZlibCompression.decompress(compressed));
    }

    @Test
    public void gifKeepsTheLimitedColorsAndTransparency() throws Exception {
        int w = 20, h = 10;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % w < 10) ? 0xFFF0F0F0 : 0xFF203040;
        }
        pixels[0] = 0;
        byte[] gif = GifEncoder.encodeAsGif(pixels, w, h, true);
        assertNotNull(gif);
        assertEquals("GIF8", new String(gif, 0, 4, "US-ASCII"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        // limitColorCount keeps the top nibble of each channel; its near-white becomes opaque white
        assertEquals(0xFFFFFFFF, image.getRGB(5, 5));
        assertEquals(0x203040, image.getRGB(15, 5) & 0xFFFFFF);
        assertEquals(0, image.getRGB(0, 0) >>> 24);
    }

    @Test
    public void jpegHasTheSizeAndRoughColorAndQualityMatters() throws Exception {
        int w = 64, h = 48;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((i % w) * 4) << 16 | ((i / w) * 5) << 8 | 0x80;
        }
        JpegEncoder encoder = new JpegEncoder(w, h);
        assertTrue(encoder.jpegEncodeRGBData(pixels, 0.9f));
        byte[] good = encoder.getJPEGByteData();
        assertEquals(good.length, encoder.getJPEGByteCount());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(good));
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        int rgb = image.getRGB(32, 24);
        assertTrue(Math.abs(((rgb >> 16) & 0xFF) - 128) < 12);
        assertTrue(Math.abs(((rgb >> 8) & 0xFF) - 120) < 12);

        encoder.jpegEncodeRGBData(pixels, 0.05f);
        assertTrue(encoder.getJPEGByteCount() < good.length);
    }
}
