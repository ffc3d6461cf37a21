/* Replacement of the JDK's former JPEG codec com.sun.image.codec.jpeg (gone since JDK 9), written by javax.imageio. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Replacement of the JDK's former JPEG codec (com.sun.image.codec.jpeg, gone since JDK 9), with the
 * members the chart library's JPEG encoder (jCharts' JPEGEncoder13, the perfmon graphs) calls: the
 * image is written by the JDK's javax.imageio JPEG writer at the quality set.
 */
public class JPEGCodec
{
	static class Param implements JPEGEncodeParam
	{
		float quality = 0.75f;

		public void setQuality(float quality, boolean forceBaseline)
		{
			this.quality = quality;
		}
	}

	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
	{
		return new Param();
	}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out, final JPEGEncodeParam param)
	{
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException
			{
				ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionQuality(((Param) param).quality);
				ImageOutputStream stream = ImageIO.createImageOutputStream(out);
				try {
					writer.setOutput(stream);
					writer.write(null, new IIOImage(image, null, null), writeParam);
				} finally {
					stream.close();
					writer.dispose();
				}
			}
		};
	}
}
