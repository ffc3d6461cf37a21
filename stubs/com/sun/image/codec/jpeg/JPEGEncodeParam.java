/* Replacement of the JPEG encoding settings of the JDK's former JPEG codec (gone since JDK 9). */
package com.sun.image.codec.jpeg;

/**
 * Replacement of the JPEG encoding settings of the JDK's former JPEG codec (gone since JDK 9),
 * which the chart library's JPEG encoder (jCharts, the perfmon graphs) still calls: the quality.
 */
public interface JPEGEncodeParam
{
	/** quality from 0 to 1; forceBaseline is not used (the JDK's JPEG writer writes baseline). */
	void setQuality(float quality, boolean forceBaseline);
}
