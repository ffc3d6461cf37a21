/*
 * Reads typed configuration values from named resource bundles, with a shared in-memory override
 * map consulted first. Each getter loads its bundle through getResourceBundle, which caches
 * bundles by name, then looks the key up in propertiesMap and only falls back to the bundle when
 * the key is absent there. Lookup and conversion failures inside a getter yield the caller's
 * default, but a bundle that cannot be found throws from getResourceBundle before the try block is
 * reached. getProperties copies a whole bundle into a Properties object, and getResourceURL finds
 * a classpath resource through two class loaders.
 */
package com.priritia.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * 资源获取.<br>
 * 通过读取资源文件，得到指定的变量值.
 */
public class ResourceUtilities {
	/**
	 * Default returned by the two-argument getResourceString, so a missing string shows up visibly
	 * in output instead of as null.
	 */
	public static final String RESOURCENOTFOUND = "[RESOURCE NOT FOUND]";
	/**
	 * Cache of loaded bundles keyed by bundle name; entries are never removed, so each bundle is
	 * loaded once for the life of this class.
	 */
	private static final Map resourcesMap = new HashMap();
	/**
	 * Override values keyed by resource name alone, so one entry shadows that key in every bundle;
	 * values must already have the getter's type, e.g. an Integer for getResourceInt.
	 */
	private static Map propertiesMap = new HashMap();

	public static void setPropertiesMap(Map map) {
		// Replaces the reference without copying, so later changes made through the caller's map
		// are seen by all getters.
		propertiesMap = map;
	}

	public static Map getPropertiesMap(){
		return propertiesMap;
	}

	/**
	 * 根据资源名称，获取资源包对象.<br>
	 * 如果内存中没取到指定的资源包对象，将重新装载指定的资源包.
	 * @param resourcePackageName
	 *            String
	 * @return ResourceBundle
	 */
	public static ResourceBundle getResourceBundle(String resourcePackageName) {
		ResourceBundle resources;
		// Checking and loading under one lock keeps two threads from both loading and storing the
		// same bundle; if getBundle throws, nothing is cached and the next call tries again.
		synchronized (resourcesMap) {
			if (resourcesMap.containsKey(resourcePackageName)) {
				resources = (ResourceBundle) resourcesMap
						.get(resourcePackageName);
			} else {
				resources = ResourceBundle.getBundle(resourcePackageName);
				resourcesMap.put(resourcePackageName, resources);
			}
		}
		return resources;
	}

	/**
	 * 获得字符串资源.
	 * @param resourceName
	 *            String
	 * @param defaultValue
	 *            String
	 * @return String
	 */
	public static String getResourceString(String resourcePackageName,
			String resourceName, String defaultValue) {
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		String resourceStr;
		try {
			// A non-String override makes the cast throw ClassCastException, a RuntimeException,
			// so the default is returned; a key missing from the bundle lands there too as
			// MissingResourceException.
			if (propertiesMap.containsKey(resourceName)) {
				resourceStr = (String) propertiesMap.get(resourceName);
			} else {
				resourceStr = resources.getString(resourceName);
			}
		} catch (RuntimeException ex) {
			resourceStr = defaultValue;
		}

		return resourceStr;
	}

	/**
	 * 获得字符串资源.
	 * @param resourceName
	 *            String
	 * @return String
	 */
	public static String getResourceString(String resourcePackageName,
			String resourceName) {
		return getResourceString(resourcePackageName, resourceName,
				RESOURCENOTFOUND);
	}

	/**
	 * 获得整型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @param defaultValue
	 *            int
	 * @return int
	 */
	public static int getResourceInt(String resourcePackageName,
			String resourceName, int defaultValue) {
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		int resourceInt;
		try {
			if (propertiesMap.containsKey(resourceName)) {
				resourceInt = ((Integer) propertiesMap.get(resourceName))
						.intValue();
			} else {
				// A value such as "12" parses to 12, while "12.5" or "abc" throws
				// NumberFormatException and the default is returned.
				resourceInt = Integer.parseInt(resources
						.getString(resourceName));
			}
		} catch (Exception ex) {
			resourceInt = defaultValue;
		}

		return resourceInt;
	}

	/**
	 * 获得双精度资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @param defaultValue
	 *            double
	 * @return double
	 */
	public static double getResourceDouble(String resourcePackageName,
			String resourceName, double defaultValue) {
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		double resourceDouble;
		try {
			if (propertiesMap.containsKey(resourceName)) {
				resourceDouble = ((Double) propertiesMap.get(resourceName))
						.doubleValue();
			} else {
				resourceDouble = Double.parseDouble(resources
						.getString(resourceName));
			}
		} catch (Exception ex) {
			resourceDouble = defaultValue;
		}

		return resourceDouble;
	}

	/**
	 * 获得整型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @return int 返回0的时候可能是资源未找到也可能是资源为0，建议使用getResourceInt(String
	 *         resourcePackageName, String resourceName, int defaultValue)方法
	 */
	public static int getResourceInt(String resourcePackageName,
			String resourceName) {
		return getResourceInt(resourcePackageName, resourceName, 0);
	}

	/**
	 * 获得长整型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @param defaultValue
	 *            long
	 * @return long
	 */
	public static long getResourceLong(String resourcePackageName,
			String resourceName, long defaultValue) {
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		long resourceInt;
		try {
			if (propertiesMap.containsKey(resourceName)) {
				resourceInt = ((Integer) propertiesMap.get(resourceName))
						.intValue();
			} else {
				resourceInt = Long.parseLong(resources
						.getString(resourceName));
			}
		} catch (Exception ex) {
			resourceInt = defaultValue;
		}

		return resourceInt;
	}

	/**
	 * 获得长整型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @return long
	 */
	public static long getResourceLong(String resourcePackageName,
			String resourceName) {
		return getResourceLong(resourcePackageName, resourceName, 0L);
	}

	/**
	 * 获得布尔型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @param defaultValue
	 *            boolean
	 * @return boolean
	 */
	public static boolean getResourceBoolean(String resourcePackageName,
			String resourceName, boolean defaultValue) {
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		Boolean ret;
		try {
			if (propertiesMap.containsKey(resourceName)) {
				ret = (Boolean) propertiesMap.get(resourceName);
			} else {
				// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
				// yield false rather than the default.
				ret = Boolean.valueOf(resources.getString(resourceName));
			}
		} catch (Exception ex) {
			ret = new Boolean(defaultValue);
		}

		return ret.booleanValue();
	}

	/**
	 * 获得布尔型资源.
	 * @param resourcePackageName
	 *            String
	 * @param resourceName
	 *            String
	 * @return boolean
	 */
	public static boolean getResourceBoolean(String resourcePackageName,
			String resourceName) {
		return getResourceBoolean(resourcePackageName, resourceName, false);
	}

	/**
	 * 获得指定资源包的资源.
	 * @param resourcePackageName
	 *            String
	 * @return Properties
	 */
	public static Properties getProperties(String resourcePackageName) {
		Properties properties = new Properties();
		ResourceBundle resources = getResourceBundle(resourcePackageName);
		if (resources != null) {
			// getKeys also lists keys inherited from parent bundles, and getObject searches those
			// parents, so the result is the merged view of the lookup chain.
			Enumeration keys = resources.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Object value = resources.getObject(key);
				properties.put(key, value);
			}
		}

		return properties;
	}

	/**
	 * 获取指定路径的资源相关的URL
	 */
	public static URL getResourceURL(String relativePath) {
		URL resourceURL = null;
		// 先从加载本工具类的ClassLoader获取
		ClassLoader currentClassLoader = ResourceUtilities.class
				.getClassLoader();
		// Returns null when neither loader finds the path; paths are relative to the classpath
		// root, as ClassLoader.getResource expects.
		resourceURL = currentClassLoader.getResource(relativePath);
		if (resourceURL == null) {
			// 尝试SystemClassLoader
			resourceURL = ClassLoader.getSystemResource(relativePath);
		}
		return resourceURL;
	}
}
