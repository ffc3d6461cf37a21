/*
 * Builds and reads space-separated key=value strings describing an image scaling job.
 * generateTranscodingString checks its inputs and writes width, height, color and format, adding
 * quality, canvas, fit, meta data and orientation pairs only for the square sizes 96 and 480.
 * getDefaultTranscode writes the same fixed strings for those two sizes. The get methods each read
 * one value from a map of String keys to String values, fall back to defaults when a key is absent
 * or empty, and turn every parse or range failure into PririTiaException. validateTranscodingKeys
 * and validateOutputFormat check against two static lists filled once in the static block.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.TranscodingUtils;
import com.priritia.util.CollectionUtil;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageScalingTranscodingHelper {
	public static final float DEFAULT_QUALITY = 0.8f;
	
	/**
	 * Lowercase output format names; validateOutputFormat lowercases its input before comparing,
	 * so "JPG" and "Png" are accepted too.
	 */
	public static final String TRANSCODING_FORMAT_IMAGE_JPG = "jpg";
	public static final String TRANSCODING_FORMAT_IMAGE_JPEG = "jpeg";
	public static final String TRANSCODING_FORMAT_IMAGE_GIF = "gif";
	public static final String TRANSCODING_FORMAT_IMAGE_PNG = "png";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(
			ImageScalingTranscodingHelper.class);

	/**
	 * Keys as they appear left of '=' in a transcoding string and in the maps read by the get
	 * methods; matching is case-sensitive because lookups use Map.containsKey and List.contains.
	 */
	private static final String TRANSCODING_KEY_WIDTH = "width";
	private static final String TRANSCODING_KEY_HEIGHT = "height";
	private static final String TRANSCODING_KEY_COLOR = "color";
	private static final String TRANSCODING_KEY_FORMAT = "format";
	private static final String TRANSCODING_KEY_QUALITY = "quality";
	private static final String TRANSCODING_KEY_CANVAS_WIDTH = "canvas_width";
	private static final String TRANSCODING_KEY_CANVAS_HEIGHT = "canvas_height";
	private static final String TRANSCODING_KEY_FIT = "fit";
	private static final String TRANSCODING_KEY_META_DATA = "meta_data";
	private static final String TRANSCODING_KEY_AUTO_ORIENT = "auto_orient";

	/**
	 * Values written for the fit and meta_data keys: FIT_MINIMUM with MD_NO_META_DATA goes with
	 * the 96 size, FIT_MAXIMUM with MD_NO_THUMBNAIL with the 480 size.
	 */
	private static final String TRANSCODING_FORMAT_FIT_MINIMUM = "FIT_MINIMUM";
	private static final String TRANSCODING_FORMAT_FIT_MAXIMUM = "FIT_MAXIMUM";
	private static final String TRANSCODING_FORMAT_FIT_EXACT = "FIT_EXACT";
	private static final String TRANSCODING_FORMAT_MD_NO_META_DATA = "MD_NO_META_DATA";
	private static final String TRANSCODING_FORMAT_MD_NO_THUMBNAIL = "MD_NO_THUMBNAIL";

	/**
	 * Returned by getWidth and getHeight when the map has no usable entry, so an empty map yields
	 * a 32 by 32 job.
	 */
	private static final int DEFAULT_VALUE_WIDTH = 32;
	private static final int DEFAULT_VALUE_HEIGHT = 32;
	/**
	 * Bare hex form, as generateTranscodingString needs for Integer.parseInt with radix 16; it is
	 * also the color written by getDefaultTranscode.
	 */
	private static final String DEFAULT_VALUE_COLORSTRING = "000000";
	private static final String DEFAULT_VALUE_COLOR = "0x000000";
	private static final String DEFAULT_VALUE_FORMAT = TRANSCODING_FORMAT_IMAGE_JPG;
	/**
	 * Kept as text so it can be appended verbatim as "0.80"; getQuality parses it to 0.8f when
	 * quality is missing.
	 */
	private static final String DEFAULT_VALUE_QUALITY = "0.80";
	private static final boolean DEFAULT_VALUE_AUTO_ORIENT = true;
	
	/**
	 * The two square sizes that get extra settings in generateTranscodingString and
	 * getDefaultTranscode; any other size gets only the base pairs.
	 */
	public static final int TRANSCODE_I480S1_VALUE = 480;
	public static final int TRANSCODE_TN96S1_VALUE = 96;
	
	/**
	 * Written after "type=" by getDefaultTranscode; generateTranscodingString writes the same
	 * literal text directly.
	 */
	public static final String DEFAULT_VALUE_TYPE = "imageScaling";

	/**
	 * Every key validateTranscodingKeys accepts, including "type" and "wd_photo_type", which no
	 * get method here reads; getTranscodingKeys hands out this list itself.
	 */
	private static List paramsList = new ArrayList();

	/**
	 * Lowercase names checked by validateOutputFormat, filled in the static block before any
	 * method of the class can run.
	 */
	private static List supportedOutputFormatList = new ArrayList();
	
	static {
		paramsList.add("type");
        paramsList.add("wd_photo_type");
		paramsList.add(TRANSCODING_KEY_WIDTH);
		paramsList.add(TRANSCODING_KEY_HEIGHT);
		paramsList.add(TRANSCODING_KEY_COLOR);
		paramsList.add(TRANSCODING_KEY_FORMAT);
		paramsList.add(TRANSCODING_KEY_QUALITY);
		paramsList.add(TRANSCODING_KEY_CANVAS_WIDTH);
		paramsList.add(TRANSCODING_KEY_CANVAS_HEIGHT);
		paramsList.add(TRANSCODING_KEY_META_DATA);
		paramsList.add(TRANSCODING_KEY_FIT);
		paramsList.add(TRANSCODING_KEY_AUTO_ORIENT);

		supportedOutputFormatList.add(TRANSCODING_FORMAT_IMAGE_JPG);
		supportedOutputFormatList.add(TRANSCODING_FORMAT_IMAGE_JPEG);
		supportedOutputFormatList.add(TRANSCODING_FORMAT_IMAGE_GIF);
		supportedOutputFormatList.add(TRANSCODING_FORMAT_IMAGE_PNG);
	}

	/**
	 * @param width
	 *            width of image
	 * @param height
	 *            height of image
	 * @throws PririTiaException
	 */
	public static String generateTranscodingString(int width, int height)
			throws PririTiaException {
		// Delegates with color 000000, format jpg and quality 0.80, so (96, 96) returns
		// "type=imageScaling width=96 height=96 color=000000 format=jpg quality=0.80
		// canvas_width=96 canvas_height=96 fit=FIT_MINIMUM meta_data=MD_NO_META_DATA
		// auto_orient=true " with a trailing space, the same text as getDefaultTranscode(96).
		return generateTranscodingString(width, height, DEFAULT_VALUE_COLORSTRING,
				DEFAULT_VALUE_FORMAT, DEFAULT_VALUE_QUALITY);
	}

	/**
	 * @param width
	 *            width of image
	 * @param height
	 *            height of image
	 * @param colorStr
	 *            color to fill the image scaled, use a hex int
	 * @param format
	 *            format of output image
	 * @param qualityStr
	 *            quality of the output image, should between 0 to 1
	 */
	public static String generateTranscodingString(int width, int height,
			String colorStr, String format, String qualityStr) throws PririTiaException {
		// Each pair is followed by one space, so the result always ends with a space.
		StringBuffer transcodingString = new StringBuffer();
		transcodingString.append("type=imageScaling");
		transcodingString.append(" ");
		int color = 0;
		float quality = 0;
		try {
		    // The color must be bare hex such as "FF0000". A "0x" prefix makes parseInt throw,
		    // which is turned into PririTiaException.
		    color = Integer.parseInt(colorStr, 16);
		    // Parsing happens before any range check, so text like "abc" fails here with the same
		    // message as an out-of-range value.
		    quality = Float.parseFloat(qualityStr);
		} catch (NumberFormatException e1) {
		    throw new PririTiaException("Generate TranscodingString, input parameters incorrect.");
		}
		// Width and height must be positive, and quality must lie in 0..1 inclusive. Color
		// validity is decided by TranscodingUtils.isValidateColor.
		if (width <= 0 
		        || height <= 0 
		        || !TranscodingUtils.isValidateColor(color)
				|| StringUtil.isEmpty(format)
				|| quality < 0 || quality > 1) {
			throw new PririTiaException("Generate TranscodingString, input parameters incorrect.");
		}
		// Reached only with a non-empty format, because the isEmpty check above throws first, so
		// validateOutputFormat never gets null from here; "PNG" passes since the check lowercases.
		if (!validateOutputFormat(format)) {
			throw new PririTiaException("Generate TranscodingString, input parameters's format incorrect.");
		}
		
		// Any exception while appending is wrapped in PririTiaException.
		try {
			transcodingString.append(TRANSCODING_KEY_WIDTH);
			transcodingString.append("=");
			transcodingString.append(width);
			transcodingString.append(" ");
			transcodingString.append(TRANSCODING_KEY_HEIGHT);
			transcodingString.append("=");
			transcodingString.append(height);
			transcodingString.append(" ");
			transcodingString.append(TRANSCODING_KEY_COLOR);
			transcodingString.append("=");
			// Writes colorStr as given rather than the parsed int, so "ff0000" keeps that exact
			// text.
			transcodingString.append(colorStr);
			transcodingString.append(" ");
			transcodingString.append(TRANSCODING_KEY_FORMAT);
			transcodingString.append("=");
			transcodingString.append(format);
			transcodingString.append(" ");
			// 96 by 96 adds the caller's quality text plus canvas size, minimum fit, no meta data
			// and auto orientation; a non-square call such as 96 by 48 falls through both branches
			// and gets no quality pair at all.
			if(width == TRANSCODE_TN96S1_VALUE && width == height) {
				transcodingString.append(TRANSCODING_KEY_QUALITY).append("=")
					.append(qualityStr).append(" ");
				transcodingString.append(TRANSCODING_KEY_CANVAS_WIDTH).append("=")
					.append(width).append(" ");
				transcodingString.append(TRANSCODING_KEY_CANVAS_HEIGHT).append("=")
					.append(height).append(" ");
				transcodingString.append(TRANSCODING_KEY_FIT).append("=")
					.append(TRANSCODING_FORMAT_FIT_MINIMUM).append(" ");
				transcodingString.append(TRANSCODING_KEY_META_DATA).append("=")
					.append(TRANSCODING_FORMAT_MD_NO_META_DATA).append(" ");
				transcodingString.append(TRANSCODING_KEY_AUTO_ORIENT).append("=")
					.append(DEFAULT_VALUE_AUTO_ORIENT).append(" ");
			} else if(width == TRANSCODE_I480S1_VALUE && width == height){
				transcodingString.append(TRANSCODING_KEY_QUALITY).append("=")
					.append("0.85").append(" ");
				transcodingString.append(TRANSCODING_KEY_FIT).append("=")
					.append(TRANSCODING_FORMAT_FIT_MAXIMUM).append(" ");
				transcodingString.append(TRANSCODING_KEY_META_DATA).append("=")
					.append(TRANSCODING_FORMAT_MD_NO_THUMBNAIL).append(" ");
				transcodingString.append(TRANSCODING_KEY_AUTO_ORIENT).append("=")
					.append(DEFAULT_VALUE_AUTO_ORIENT).append(" ");
			}
		} catch (Exception e2) {
			throw new PririTiaException(e2);
		}
		return transcodingString.toString();
	}

	/**
	 * Returns the shared static list itself, so any change a caller makes alters what
	 * validateTranscodingKeys accepts.
	 */
	public static List getTranscodingKeys() {
		return paramsList;
	}
	
	/**
	 * return the default transcodingString of thumbNail or imageScaling 
	 */
	public static String getDefaultTranscode(int transcode) {
	    // For 96 and 480 the result equals generateTranscodingString(n, n) with default color,
	    // format and quality; any other value yields only "type=imageScaling ".
	    StringBuffer transcoding = new StringBuffer();
	    // type
	    transcoding.append("type=");
	    transcoding.append(DEFAULT_VALUE_TYPE).append(" ");
	    if (transcode == TRANSCODE_TN96S1_VALUE) {
	        // width 
	        transcoding.append(TRANSCODING_KEY_WIDTH).append("=").append(transcode).append(" ");
	        // height
	        transcoding.append(TRANSCODING_KEY_HEIGHT).append("=").append(transcode).append(" ");
	        // color
	        transcoding.append(TRANSCODING_KEY_COLOR).append("=").append(
	                DEFAULT_VALUE_COLORSTRING).append(" ");
	        // format
	        transcoding.append(TRANSCODING_KEY_FORMAT).append("=").append(
	                DEFAULT_VALUE_FORMAT).append(" ");
	        // quality
	        transcoding.append(TRANSCODING_KEY_QUALITY).append("=").append(
	                DEFAULT_VALUE_QUALITY).append(" ");
	        // canvas_width
	        transcoding.append(TRANSCODING_KEY_CANVAS_WIDTH).append("=").append(
	                transcode).append(" ");
	        // canvas_height
	        transcoding.append(TRANSCODING_KEY_CANVAS_HEIGHT).append("=").append(
	                transcode).append(" ");
	        // fit
	        transcoding.append(TRANSCODING_KEY_FIT).append("=").append(
	                TRANSCODING_FORMAT_FIT_MINIMUM).append(" ");
	        // meta_data
	        transcoding.append(TRANSCODING_KEY_META_DATA).append("=").append(
	                TRANSCODING_FORMAT_MD_NO_META_DATA).append(" ");
	        // auto_orient
	        transcoding.append(TRANSCODING_KEY_AUTO_ORIENT).append("=").append(
	                DEFAULT_VALUE_AUTO_ORIENT).append(" ");
	    } else if (transcode == TRANSCODE_I480S1_VALUE) {
	        // width 
	        transcoding.append(TRANSCODING_KEY_WIDTH).append("=").append(transcode).append(" ");
	        // height
	        transcoding.append(TRANSCODING_KEY_HEIGHT).append("=").append(transcode).append(" ");
	        // color
	        transcoding.append(TRANSCODING_KEY_COLOR).append("=").append(
	                DEFAULT_VALUE_COLORSTRING).append(" ");
	        // format
	        transcoding.append(TRANSCODING_KEY_FORMAT).append("=").append(
	                DEFAULT_VALUE_FORMAT).append(" ");
	        // quality
	        transcoding.append(TRANSCODING_KEY_QUALITY).append("=").append(
	                "0.85").append(" ");
	        // fit
	        transcoding.append(TRANSCODING_KEY_FIT).append("=").append(
	                TRANSCODING_FORMAT_FIT_MAXIMUM).append(" ");
	        // meta_data
	        transcoding.append(TRANSCODING_KEY_META_DATA).append("=").append(
	                TRANSCODING_FORMAT_MD_NO_THUMBNAIL).append(" ");
	        // auto_orient
	        transcoding.append(TRANSCODING_KEY_AUTO_ORIENT).append("=").append(
	                DEFAULT_VALUE_AUTO_ORIENT).append(" ");
	    }
	    return transcoding.toString();
	}

	public static boolean validateTranscodingKeys(Map transcodingParamMap) throws PririTiaException {
		// An empty map passes; the map must not be null, and each key is cast to String, so a
		// non-String key throws ClassCastException.
		Iterator itr = transcodingParamMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			// Stops at the first key outside paramsList; comparison is exact, so "Width" is
			// rejected.
			if (!getTranscodingKeys().contains(key)) {
				return false;
			}
		}
		return true;
	}

	public static int getWidth(Map map) throws PririTiaException {
		try {
		    // An absent key, a null value and an empty string all give the default; "0" or "-5"
		    // fail the check below, and "12.5" or "abc" fail parseInt, all surfacing with the same
		    // message through the catch.
		    String valueString = getValue(TRANSCODING_KEY_WIDTH, map);
			if (StringUtil.isEmpty(valueString)) {
				return DEFAULT_VALUE_WIDTH;
			} else {
			    int valueInt = Integer.parseInt(valueString);
			    if (valueInt <= 0) {
			        throw new PririTiaException("Failed, Please check TranscodingString width is correct.");
			    }
			    return valueInt;
			}
		} catch (Exception e) {
			throw new PririTiaException("Failed, Please check TranscodingString width is correct.");
		}
	}

	public static int getHeight(Map map) throws PririTiaException {
		try {
		    // Same rules as getWidth, with default 32 and its own message.
		    String valueString = getValue(TRANSCODING_KEY_HEIGHT, map);
			if (StringUtil.isEmpty(valueString)) {
				return DEFAULT_VALUE_HEIGHT;
			} else {
			    int valueInt = Integer.parseInt(valueString);
			    if (valueInt <= 0) {
			        throw new PririTiaException("Failed, Please check TranscodingString height is correct.");
			    }
			    return valueInt;
			}
		} catch (Exception e) {
			throw new PririTiaException("Failed, Please check TranscodingString height is correct.");
		}
	}

	/**
	 * The default uses the "0x"-prefixed form, unlike DEFAULT_VALUE_COLORSTRING used when
	 * generating. Any failure in TranscodingUtils.toHexInt is rewrapped.
	 */
	public static int getColor(Map map) throws PririTiaException {
		try {
			String valueString = getValue(TRANSCODING_KEY_COLOR, map);
			if (StringUtil.isEmpty(valueString)) {
				return TranscodingUtils.toHexInt(DEFAULT_VALUE_COLOR);
			} else {
				// Any text toHexInt rejects, and a non-String map value, end in the catch below.
				return TranscodingUtils.toHexInt(valueString);
			}
		} catch (Exception e) {
			throw new PririTiaException("Failed, Please check TranscodingString color is correct.");
		}
	}

	/**
	 * The format is lowercased before checking, and gif and png are accepted as well. Because the
	 * catch below swallows the inner PririTiaException, callers always see the "format is correct"
	 * message.
	 */
	public static String getFormat(Map map) throws PririTiaException {
		try {
		    String valueString = getValue(TRANSCODING_KEY_FORMAT, map);
			// An empty value gives "jpg"; "PNG" is returned as "png", while "bmp" fails
			// validateOutputFormat.
			if (StringUtil.isEmpty(valueString)) {
				valueString = DEFAULT_VALUE_FORMAT;
			} else {
			    valueString = valueString.toLowerCase();
			}
			if (!validateOutputFormat(valueString)) {
			    throw new PririTiaException("Failed, Please check TranscodingString format must be jpg or jpeg.");
			}
			return valueString;
		} catch (Exception e) {
			throw new PririTiaException("Failed, Please check TranscodingString format is correct.");
		}
	}

	public static float getQuality(Map map) throws PririTiaException {
		try {
			String valueString = getValue(TRANSCODING_KEY_QUALITY, map);
			// A missing value gives 0.8f; "0" and "1" are accepted because the range is inclusive,
			// while "1.5" fails.
			if (StringUtil.isEmpty(valueString)) {
				return Float.parseFloat(DEFAULT_VALUE_QUALITY);
			} else {
			    float quality = Float.parseFloat(valueString);
			    if (quality < 0 || quality > 1) {
			        throw new PririTiaException("Failed, Please check TranscodingString quality is correct.");
			    }
			    return quality;
			}
		} catch (Exception e) {
			throw new PririTiaException("Failed, Please check TranscodingString quality is correct.");
		}
	}

	/**
	 * Returns null for a null map or an absent key, which the get methods treat as empty and
	 * replace with defaults; a present key mapped to a non-String value throws ClassCastException,
	 * which their catch blocks rewrap.
	 */
	private static String getValue(String key, Map map) {
		if (map != null && map.containsKey(key)) {
			return (String) map.get(key);
		}
		return null;
	}

	/**
	 * The caller must pass non-null text; it is lowercased before lookup, so "JPEG" matches.
	 */
	private static boolean validateOutputFormat(String format) {
		if(CollectionUtil.isEmpty(supportedOutputFormatList)) {
			return false;
		}
		if(supportedOutputFormatList.contains(format.toLowerCase())) {
			return true;
		}
		return false;
	}
}
