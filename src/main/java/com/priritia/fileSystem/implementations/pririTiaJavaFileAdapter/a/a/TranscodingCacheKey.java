/*
 * Identifies a transcoded image by file path, modification time and a normalised parameter string,
 * and derives the name of its cache file from them. The constructor replaces wd_photo_type
 * requests and 96 by 96 requests with the matching string, which is loaded once from the ini file
 * through MiocrawlerIniAnalyzer. With the same path and time, requests that resolve to the same
 * string therefore give equal keys. equals and hashCode use the resolved string, and
 * getCacheFileName hashes path and resolved string together.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.TranscodingUtils;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.md5.MD5Generator;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 转码缓存Key。
 * 
 *
 */
public class TranscodingCacheKey {

	/** 文件路径 */
	private String path = null;

	/** 转码参数 */
	private String transcodingParams = null;

	/** 文件最近修改日期 */
	private long dateModified = 0;
	private static transient Logger LOG = LoggerFactory.getLogger(TranscodingCacheKey.class);

	public static final int THUMBNAIL_SIZE = 96;

	/**
	 * Loaded on first need and shared by all keys; once analyze has run it keeps that result, even
	 * an empty map, and the file is not read again.
	 */
	private static Map wdPhotosKeyMap = null;

	/**
	 * 构造函数
	 * 
	 * @param path
	 *            文件路径
	 * @param transcodingParams
	 *            转码参数
	 * @param dateModified
	 *            文件最近修改日期
	 */
	public TranscodingCacheKey(String path, String transcodingParams, long dateModified) {

		this.path = path;
		this.dateModified = dateModified;

		int width = 0;
		int height = 0;
		// If the parameters cannot be parsed, the exception is ignored and width and height stay
		// 0, so the thumbnail branch is not taken.
		try {
			Map paramMap = TranscodingUtils.getTranscodingParamMap(transcodingParams);
			width = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingTranscodingHelper.getWidth(paramMap);

			height = com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.c.ImageScalingTranscodingHelper.getHeight(paramMap);
		} catch (Exception e) {
		}
		if (StringUtils.contains(transcodingParams, "wd_photo_type")) {

			// For "wd_photo_type=tn96s1" the text after the last '=' is "tn96s1"; a name with no
			// entry in the map resolves to an empty string.
			int index = transcodingParams.lastIndexOf("=");

			String temp = transcodingParams.substring(index + 1).trim();
			initWdPhtosKeyMap();
			if (wdPhotosKeyMap == null) {
				this.transcodingParams = "";
			} else {
				Object mapped = wdPhotosKeyMap.get(temp);
				this.transcodingParams = mapped == null ? null : mapped.toString();
				if (this.transcodingParams == null) {
					this.transcodingParams = "";
				}
			}
		} else if (width == THUMBNAIL_SIZE && height == THUMBNAIL_SIZE) {
			// A 96 by 96 request uses the tn96s1 string and keeps the original parameters when the
			// map lacks that entry.
			initWdPhtosKeyMap();
			if (wdPhotosKeyMap == null) {
				this.transcodingParams = transcodingParams;
			} else {
				Object mapped = wdPhotosKeyMap.get("tn96s1");
				this.transcodingParams = mapped == null ? null : mapped.toString();
				if (this.transcodingParams == null) {
					this.transcodingParams = transcodingParams;
				}
			}
		} else {
			this.transcodingParams = transcodingParams;
		}

	}

	/**
	 * 首次使用时从miocrawler.ini加载转码参数映射
	 */
	private synchronized void initWdPhtosKeyMap() {
		if (wdPhotosKeyMap == null) {
			wdPhotosKeyMap = MiocrawlerIniAnalyzer.analyze();
		}
	}

	public String getTranscodingParams() {
		return transcodingParams;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The long time is folded to an int by XOR of its high and low halves; the fields are the
		// ones compared in equals.
		result = prime * result + (int) (dateModified ^ (dateModified >>> 32));
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result
				+ ((transcodingParams == null) ? 0 : transcodingParams.hashCode());
		return result;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TranscodingCacheKey other = (TranscodingCacheKey) obj;
		if (dateModified != other.dateModified)
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (transcodingParams == null) {
			if (other.transcodingParams != null)
				return false;
		} else if (!transcodingParams.equals(other.transcodingParams))
			return false;
		return true;
	}

	/**
	 * 返回缓存文件的名称
	 * 
	 * @return 缓存文件的名称
	 */
	public String getCacheFileName() {
		LOG.debug("The transcoding params is = " + transcodingParams);
		try {
			// On Windows backslashes become '/', so the hash input uses one separator style; the
			// string is encoded with the platform default charset.
			String path = StringUtils.replace(this.path.trim(), File.separator, String
					.valueOf('/'));
			LOG.debug("Computing the MD5 for = " + path.trim() + " "
					+ transcodingParams.trim());
			byte[] hash = MD5Generator.getHash((path.trim() + " " + transcodingParams
					.trim()).getBytes());
			// The suffix is the time in whole seconds as hex, e.g. 1000000 ms gives 3E8, so times
			// within one second share a file name though equals tells them apart. The lowercase
			// jpg extension is added after upper-casing.
			String name = bytesToHexString(hash) + "." + Long.toHexString(dateModified /1000);
			LOG.debug("Computed the MD5 as " + name);

			StringBuffer sb = new StringBuffer();
			sb.append(name.toUpperCase()).append(".").append(
					"jpg");
			return sb.toString();

		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * bytes[]转换为hexString
	 * 
	 * @param b
	 *            需要转换的字节数组
	 * @return hex格式字符串
	 */
	private String bytesToHexString(byte[] b) {
		StringBuffer result = new StringBuffer();
		String hex = null;
		for (int i = 0; i < b.length; i++) {
			// The 0xFF mask stops sign extension: byte -1 gives "ff" rather than "ffffffff", and
			// 10 gives "a", padded to "0A".
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			result.append(hex.toUpperCase());
		}
		return result.toString();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getCacheFileName();
	}
}
