/*
 * Stores transcoded images as files, one per key, under a cache directory, each named by the key's
 * getCacheFileName. The constructor fixes the directory and the free-space limit through
 * initialize. putData writes bytes only while free space on that disk stays above the limit, and
 * getData reads them back and updates the file's access time. Invalid keys, names and I/O failures
 * surface as PririTiaException, while a missing file on read gives null.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileUtils;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import lorlelin.webTop.device.disksharing.diskDevice.DiskSizeInfo;

/**
 * 基于文件方式的转码缓存处理类
 * 
 */
class TranscodingSimpleFileCache implements TranscodingCache {

	private static transient Logger LOG = LoggerFactory.getLogger(TranscodingSimpleFileCache.class);

	/** 磁盘剩余空间百分比的下限 */
	private static final int DISK_LIMIT = 5;

	/**
	 * Percent of free disk space at or below which putData refuses writes.
	 */
	private int freeDiskLimit = DISK_LIMIT;

	private static final String CACHE_PATH = "/CacheVolume/transcodingcache";

	private String transcodingCacheDirectoryPath = null;

	/**
	 * 
	 * 构造函数
	 * 
	 */
	TranscodingSimpleFileCache() {

		// initialize logs and swallows its failures, so the object is built even when the
		// directory could not be created; reads then find no file and writes fail.
		initialize();

	}

	public Object getData(TranscodingCacheKey key) throws PririTiaException {
		if (key == null) {
			throw new PririTiaException("Transcoding cache key is null!");
		}
		String cacheFileName = key.getCacheFileName();

		if (StringUtil.isEmpty(cacheFileName)) {
			throw new PririTiaException("Transcoding cache file name is null!");
		}

		FileInputStream idFile = null;
		try {

			File cacheFile = new File(transcodingCacheDirectoryPath + File.separator + cacheFileName);
			// A cache miss is logged and returns null rather than throwing.
			if (!cacheFile.exists()) {
				LOG.error("getData: cacheFile not exists!" + transcodingCacheDirectoryPath + File.separator + cacheFileName);
				return null;
			}
			idFile = new FileInputStream(cacheFile);
			int len = idFile.available();
			byte[] image = new byte[len];
			idFile.read(image);

			if (image != null) {
				// A successful read sets the file's access time to now, marking it as recently
				// used.
				com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.NativeFileHelper.getNativeFileUtilityImplementation()
						.setFileAccessTime(cacheFile.getPath(), new Date());
			}
			return image;

		} catch (Exception e) {
			LOG.error("Get transcoding cache data failed," + e.getMessage());
			throw new PririTiaException("Get transcoding cache data failed!", e);
		} finally {
			try {
				if (idFile != null) {
					idFile.close();
				}
			} catch (IOException e) {
				LOG.error("Get transcoding cache data failed," + e.getMessage());
				throw new PririTiaException("Get transcoding cache data failed!", e);
			}
		}

	}

	public void putData(TranscodingCacheKey key, Object data) throws PririTiaException {

		if (key == null || data == null) {
			throw new PririTiaException("Transcoding cache key or data is null!");
		}

		String CacheFileName = key.getCacheFileName();
		if (StringUtil.isEmpty(CacheFileName)) {
			throw new PririTiaException("Transcoding cache file name is null!");
		}

		// The free-space check runs before the file is opened, so a full disk leaves any existing
		// entry untouched.
		if (isReachMaxDiskLimit()) {
			throw new PririTiaException("Transcoding cache data reached limit!");
		}

		FileOutputStream OFile = null;
		try {
			File file = new File(transcodingCacheDirectoryPath + File.separator + CacheFileName);

			if (!file.exists()) {
				file.createNewFile();
			}

			OFile = new FileOutputStream(file);
			// Data must be a byte[]; any other type fails the cast and is reported as
			// PririTiaException. An existing file is overwritten from the start.
			OFile.write((byte[]) data);

		} catch (Exception e) {
			LOG.error("Put transcoding cache data failed," + e.getMessage());
			throw new PririTiaException("Put transcoding cache data failed!", e);
		} finally {
			try {
				if (OFile != null) {
					OFile.close();
				}
			} catch (IOException e) {
				LOG.error("Put transcoding cache data failed," + e.getMessage());
				throw new PririTiaException("Put transcoding cache data failed!", e);
			}
		}

	}

	/**
	 * 初始化 <br>
	 * 
	 */
	private void initialize() {
		try {
			LOG.info("transcoding file cache initialize start.");

			String current_path = "";

			String osname = System.getProperty("os.name");

			boolean IsWindows = (osname.toUpperCase().indexOf("Win".toUpperCase()) != -1 ? true : false);

			if (IsWindows) {

				current_path = System.getProperty("user.dir");
			}

			// Only on Windows, found by a case-insensitive "WIN" in os.name, is the cache placed
			// under user.dir; elsewhere the path is the separator followed by CACHE_PATH, rooted
			// at the file system root.
			transcodingCacheDirectoryPath = current_path + File.separator + CACHE_PATH;
			// freeDiskLimit is read from the "priritia4" resource and defaults to 5 percent.
			freeDiskLimit = ResourceUtilities.getResourceInt("priritia4", "freeDiskLimit", DISK_LIMIT);
			File file = new File(transcodingCacheDirectoryPath);
			if (!file.exists()) {
				// A failed mkdirs throws into the catch below, where it is only logged.
				boolean isDirCreatedSuccess = file.mkdirs();
				if (!isDirCreatedSuccess) {
					throw new Exception("mkdirs failed");
				}
			}
			LOG.info("Transcoding file cache initialize finished.");
		} catch (Exception e) {
			LOG.error("Transcoding file cache initialize failed!", e);
		}
	}

	/**
	 * <p>
	 * 判断磁盘剩余空间是否已低于限额
	 * </p>
	 * 
	 * @return 是否达到限额
	 * 
	 */
	private boolean isReachMaxDiskLimit() {

		DiskSizeInfo diskSizeInfo = PririTiaFileUtils.getSingleton().getDiskSizeInfo(
				transcodingCacheDirectoryPath);

		if (diskSizeInfo != null) {
			// Integer division truncates: 49 free of 1000 total gives 4900/1000 = 4, at or below
			// the default 5, so writes stop; 60 of 1000 gives 6 and writes go on.
			long freePercent = (diskSizeInfo.freeBytes * 100L) / diskSizeInfo.totalBytes;

			return (freePercent <= freeDiskLimit) ? true : false;
		} else {
			// Without size information the limit counts as not reached and writes proceed.
			return false;
		}
	}

}
