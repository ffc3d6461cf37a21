package lorlelin.webTop.device.webDisk.device;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JPanel;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

/**
 * Class generates thumbnails out of images.
 */
public class ThumbnailGenerator {

    /**
     * Shared by every call to getLoadedImageFromFilename and passed to ImageUtilities.waitForImage; the shown
     * code never adds it to a window.
     */
    private static JPanel panel = new JPanel();

    /**
     * This method writes a buffered image as JPEG to an output stream.
     */
    private static void encode(BufferedImage img, OutputStream out)
    {
        try
        {
            ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = encoder.getDefaultWriteParam();
            // Quality runs from 0.0 to 1.0.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(  0.8f);

            javax.imageio.stream.ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
            encoder.setOutput(imageOut);
            encoder.write(null, new IIOImage(img, null, null), param);
            encoder.dispose();
            imageOut.close();
        }
        catch (Exception e)
        {
            // Encoding errors are only printed, so the caller still gets whatever bytes reached
            // the stream, possibly none.
            e.printStackTrace();
        }
    }

    private static ImageReader getReader(String fileName)
    {
        try
        {
            // Get a JPEG Image Reader
            File source = new File( fileName );
            Iterator readers = ImageIO.getImageReadersByFormatName ("jpeg");
            // Throws NoSuchElementException when no JPEG reader is registered; the catch below
            // turns that into null.
            ImageReader reader = (ImageReader)readers.next();
            ImageInputStream iis = ImageIO.createImageInputStream( source );
            // Seek-forward-only is enough because only image 0 is ever read.
            reader.setInput( iis, true );
            return reader;
        }
        catch( Exception e )
        {
            System.out.println( "Thumbnail JPEG Loading Error: '" + fileName + "', " + e );
            // A null reader makes the read below throw, which its own catch also turns into null.
            return null;
        }
    }

    private static BufferedImage getSubsampledBufferedImage(String filename, int subsampleFactor)
    {
        ImageReader reader = null;
        try
        {
            reader = getReader( filename );
            ImageReadParam param = new ImageReadParam();
            // Keeps every subsampleFactor-th pixel in each direction from 0,0, so with 8 a
            // 4000x3000 source reads as 500x375.
            param.setSourceSubsampling( subsampleFactor, subsampleFactor, 0, 0 );
            return reader.read(0, param);
        }
        catch( Exception e )
        {
            System.out.println( "Thumbnail JPEG Loading Error: '" + filename + "', " + e );
            return null;
        }
        finally
        {
            if ( reader != null )
            {
                Object input = reader.getInput();
                reader.dispose();
                if ( input instanceof ImageInputStream )
                {
                    try
                    {
                        ((ImageInputStream) input).close();
                    }
                    catch( Exception ignore )
                    {
                    }
                }
            }
        }
    }

    private static Image getLoadedImageFromFilename( String filename )
    {
        Image image = Toolkit.getDefaultToolkit().getImage( filename );
        ImageUtilities.waitForImage( image, panel );
        return image;
    }

    private static boolean isJPEG( String filename )
    {
        // Matches ".JPG" anywhere in the name, in any case; ".jpeg" names take the full-load path.
        return (filename.toUpperCase().indexOf(".JPG") != -1);
    }

    /**
     * Method generates a thumbnail and returns it as JPEG data.
     *
     * @param thumbnailWidth the width of the thumbnail.
     * @param thumbnailHeight the height of the thumbnail.
     * @param filename the name of the image file.
     * @return the JPEG data of the thumbnail, or null on failure.
     */
    public static byte [] getThumbnailData( int thumbnailWidth, int thumbnailHeight, String filename)
    {
        try
        {
            Image image = null;

            if ( isJPEG( filename ) )
            {
                // we allow to do some scaling at the same time as reading the image so we save memory and time
                // since the size must be much larger than the thumbnail requires
                image = getSubsampledBufferedImage( filename, 8 );
                // Too small after subsampling, e.g. a 120x90 thumbnail from an 800x600 source read
                // as 100x75: reload at full size rather than upscale.
                if ( image == null || image.getWidth( null ) < thumbnailWidth || image.getHeight( null ) < thumbnailHeight )
                {
                    image = null;
                }
            }

            if ( image == null )
            {
                // then try to load it regular; this may introduce some memory issues
                image = getLoadedImageFromFilename( filename );
            }

            if ( image == null )
            {
                return null;
            }

            int imageHeight = image.getHeight(null);
            int imageWidth  = image.getWidth(null);

            BufferedImage bufImage = new BufferedImage( thumbnailWidth, thumbnailHeight, BufferedImage.TYPE_INT_RGB );
            Graphics g = bufImage.getGraphics();
            g.setColor( Color.WHITE );
            g.fillRect( 0, 0, thumbnailWidth, thumbnailHeight );

            // images smaller than the thumbnail are centered without scaling
            boolean isSmallImage = imageWidth < thumbnailWidth && imageHeight < thumbnailHeight;
            if (isSmallImage)
            {
                int extraPixelsX = thumbnailWidth - imageWidth;
                int extraPixelsY = thumbnailHeight - imageHeight;

                g.drawImage( image, extraPixelsX/2, extraPixelsY/2, imageWidth, imageHeight, null );
            }
            else
            {
                // is it a wide image or a tall image
                boolean isWideImage = imageWidth * thumbnailHeight > thumbnailWidth * imageHeight;

                if ( isWideImage )
                {
                    // Wide: full thumbnail width, height kept in ratio, e.g. 100*200/400 = 50,
                    // drawn at y = 25.
                    int iconHeight2    = (thumbnailWidth * imageHeight / imageWidth);
                    int extraPixels     = (thumbnailHeight - iconHeight2);
                    g.drawImage( image, 0, extraPixels/2, thumbnailWidth, iconHeight2, null );
                }
                else
                {
                    // Tall: full thumbnail height, width kept in ratio, centered horizontally.
                    int iconWidth2  = (thumbnailHeight * imageWidth / imageHeight);
                    int extraPixels     = (thumbnailWidth - iconWidth2);

                    g.drawImage( image, extraPixels/2, 0, iconWidth2, thumbnailHeight, null );
                }
            }

            // Starting capacity only; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream( 2048 );
            encode( bufImage, out );
            out.flush();
            byte [] data = out.toByteArray();
            out.close();

            // Releases pixel data cached for the source image.
            image.flush();

            return data;
        }
        catch (Throwable e)
        {
            // Catching Throwable also covers OutOfMemoryError from a full-size load; the caller
            // gets null.
            e.printStackTrace();
        }

        return null;
    }
}
