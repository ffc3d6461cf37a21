package com.priritia.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;

public class StringUtil {
	/**
	 * max loops when the value is a collection or map
	 * 
	 */
	private static final int MAX_LOOPS = 10;
	/**
	 * Letter used by the next randomString call. It is shared by all callers and advances on every
	 * call.
	 */
	private static char fillChar = 'a';

	/**
	 * string is null or empty
	 * 
	 * @param str
	 * @return true if string is null or empty
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only counts as empty, e.g. "  " gives true.
		if ((null == str) || (0 == str.trim().length())) {
			return true;
		}
		return false;
	}

	/**
	 * string1 equals string2
	 * 
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static boolean isEquals(String str1, String str2) {
		return StringUtils.equals(str1, str2);
	}

	/**
	 * convert Object to string
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj) {
		// obj must not be null. Only fields declared by obj's own class are printed, not inherited
		// ones.
		return toString(obj, new Class[] { obj.getClass() });
	}

	/**
	 * convert Object to string
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj, Class[] types) {
		StringBuffer sb = new StringBuffer();
		Class classObj = obj.getClass();
		String className = classObj.getName();
		int pos = className.lastIndexOf('.');
		// Output looks like "Foo{count=3;name=x;}". A nested class keeps its "Outer$Inner" form.
		sb.append(className.substring(pos + 1)).append('{');
		for (int i = 0; i < types.length; i++) {
			Field[] fields = types[i].getDeclaredFields();
			for (int c = 0; c < fields.length; c++) {
				try {
					Field field = fields[c];
					if (field == null)
						continue;
					boolean accessibleFlag = field.isAccessible();
					try {
						// Opens private fields for reading. The finally restores the old flag, and
						// it also runs on the static-field continue.
						field.setAccessible(true);
						if (Modifier.isStatic(field.getModifiers())) {
							// static fields skip
							continue;
						}
						Class fieldClass = field.getType();
						// isAssignableFrom runs from the listed class to the field type. It
						// therefore matches fields declared as one of these types or as a
						// subtype such as Integer or List.
						if (fieldClass.isPrimitive()
								|| Number.class.isAssignableFrom(fieldClass)
								|| String.class.isAssignableFrom(fieldClass)
								|| Date.class.isAssignableFrom(fieldClass)
								|| Collection.class.isAssignableFrom(fieldClass)
								|| Map.class.isAssignableFrom(fieldClass)
								|| Boolean.class.isAssignableFrom(fieldClass)) {
							Object value = field.get(obj);
							sb.append(field.getName()).append('=');
							if (value == null) {
								sb.append("null");
							} else if (obj.equals(value)) {
								sb.append("[SELF]");
							} else if (value instanceof Collection) {
								// is collection
								Collection c2 = (Collection) value;
								int loop = 0;
								sb.append('[');
								// hasNext is tested before ++loop, so loop only counts while an
								// element remains. At most MAX_LOOPS - 1 = 9 elements print. A
								// 9-element collection prints in full with no "...", while a
								// 10-element one prints 9 elements and then "...".
								for (java.util.Iterator iter = c2.iterator(); iter
										.hasNext()
										&& (++loop < MAX_LOOPS);) {
									if (loop > 1) {
										sb.append(',');
									}
									Object objt = iter.next();
									sb.append(objt);
								}
								if (loop >= MAX_LOOPS) {
									sb.append("...");
								}
								sb.append(']');
							} else if (value instanceof Map) {
								// is map
								Map m = (Map) value;
								int loop = 0;
								sb.append('[');
								for (java.util.Iterator iter = m.entrySet()
										.iterator(); iter.hasNext()
										&& (++loop < MAX_LOOPS);) {
									if (loop > 1) {
										sb.append(',');
									}
									Map.Entry me = (Entry) iter.next();
									Object pk = me.getKey();
									Object pv = me.getValue();
									sb.append(pk).append('=').append(pv);
								}
								if (loop >= MAX_LOOPS) {
									sb.append("...");
								}
								sb.append(']');
							} else {
								// other objs
								sb.append(value);
							}
							sb.append(';');
						}
					} catch (IllegalArgumentException ex) {
					} catch (IllegalAccessException ex) {
					} finally {
						field.setAccessible(accessibleFlag);
					}
				} catch (SecurityException e) {
				}
			}
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * convert Object to string
	 * 
	 * @param col
	 * @return
	 */
	public static String toString(Collection col) {
		// null in gives null out, and an empty collection gives "". Unlike the field form, no
		// brackets are added.
		if (col == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int loop = 0;
		for (java.util.Iterator iter = col.iterator(); iter.hasNext()
				&& (++loop < MAX_LOOPS);) {
			if (loop > 1) {
				sb.append(',');
			}
			Object objt = iter.next();
			sb.append(objt);
		}
		if (loop >= MAX_LOOPS) {
			sb.append("...");
		}
		return sb.toString();
	}

	/**
	 * convert Object to string
	 * 
	 * @param map
	 * @return
	 */
	public static String toString(Map map) {
		if (map == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int loop = 0;
		for (java.util.Iterator iter = map.entrySet().iterator(); iter.hasNext()
				&& (++loop < MAX_LOOPS);) {
			if (loop > 1) {
				sb.append(',');
			}
			Map.Entry me = (Entry) iter.next();
			Object pk = me.getKey();
			Object pv = me.getValue();
			sb.append(pk).append('=').append(pv);
		}
		if (loop >= MAX_LOOPS) {
			sb.append("...");
		}
		return sb.toString();
	}

	/**
	 * convert string to int
	 * 
	 * @param source
	 *            source string
	 * @param defaultValue
	 *            this value will be returned if can't convert to int
	 * @return int value
	 */
	public static int toInt(String source, int defaultValue) {
		try {
			// A null source or text with spaces such as " 7" also throws NumberFormatException and
			// gives defaultValue.
			return Integer.parseInt(source);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * convert string to long
	 * 
	 * @param source
	 *            source string
	 * @param defaultValue
	 *            this value will be returned if can't convert to long
	 * @return long value
	 */
	public static long toLong(String source, long defaultValue) {
		try {
			return Long.parseLong(source);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String deleteStartWith(String source, char sepatator) {
		return deleteStartWith(source, String.valueOf(sepatator));
	}

	public static String deleteStartWith(String source, String sepatator) {
		String target = source;
		if (!isEmpty(target)) {
			if (target.equals(sepatator)) {
				return "";
			}
			// Strips every repeated leading copy: "//a/b" with "/" gives "a/b". A null or blank
			// source is returned unchanged.
			while (target.startsWith(sepatator)) {
				target = target.substring(sepatator.length());
			}
		}
		return target;
	}

	public static String deleteEndWith(String source, char sepatator) {
		return deleteEndWith(source, String.valueOf(sepatator));
	}

	public static String deleteEndWith(String source, String sepatator) {
		String target = source;
		if (!isEmpty(target)) {
			if (target.equals(sepatator)) {
				return "";
			}
			// Strips every repeated trailing copy: "a//" with "/" gives "a".
			while (target.endsWith(sepatator)) {
				target = target.substring(0, (target.length() - sepatator
						.length()));
			}
		}
		return target;
	}

	/**
	 * binary data to hex string
	 * 
	 * @param bytes
	 * @return
	 */
	public static String byteToHex(byte[] bytes) {
		StringBuffer results = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// & 0xff turns a negative byte into 0..255, e.g. (byte)-1 gives "ff". Single digits
			// get a leading 0.
			String hs = Integer.toHexString(bytes[i] & 0xff);
			if (hs.length() == 1) {
				results.append("0");
			}
			// Every byte, including the last, is followed by a space: {0x0A, (byte)0xFF} gives "0A
			// FF ".
			results.append(hs).append(" ");
		}
		return results.toString().toUpperCase();
	}

	public static String replaceAll(String strSource, char cOld, char cNew) {
		if (cOld == cNew) {
			return strSource;
		}
		StringBuffer result = new StringBuffer(strSource);
		int iSize = result.length();
		for (int i = 0; i < iSize; ++i) {
			if (result.charAt(i) == cOld) {
				result.setCharAt(i, cNew);
			}
		}
		return result.toString();
	}

	/**
	 * Create a random string, max length <b>length</b>.
	 * 
	 * @param length
	 * @return
	 */
	public static String randomString(int length) {
		// Rounding over 0..length means both 0 and length itself occur; with length 10 and a
		// random value of 0.96 the result is 10. Every character is the same letter.
		int strLength = Math.round((float) (Math.random() * length));
		byte bStr[] = new byte[strLength];
		java.util.Arrays.fill(bStr, (byte) fillChar);
		// Cycles through a..z over successive calls.
		fillChar++;
		if (fillChar > 'z') {
			fillChar = 'a';
		}
		return new String(bStr);
	}

	/**
	 * Get simple name of a class, without package, such as <br>
	 * "java.lang.String" will be converted to "String"
	 * 
	 * @param clazz
	 * @return
	 */
	public static String getSimpleClassName(Class clazz) {
		String name = clazz.getName();
		// When the name has no dot, pos is -1 and the whole name is kept. Arrays keep their JVM
		// names, so String[] gives "String;" and int[] gives "[I".
		int pos = name.lastIndexOf('.');
		return name.substring(pos + 1);
	}

	public static void main(String[] args)  {
		System.out.println("String[]: "
				+ StringUtil.getSimpleClassName(args.getClass()));
		System.out.println("int[]: "
				+ StringUtil.getSimpleClassName((new int[5]).getClass()));
		System.out.println("Integer: "
				+ StringUtil.getSimpleClassName(Integer.class));
		System.out.println("StringUtil: "
				+ StringUtil.getSimpleClassName(StringUtil.class));
		// Times 100 sleeps of 10 ms, so the result is about one second or more.
		StopWatch sw = new StopWatch();
		sw.start();
		for (int i = 0; i < 100; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		sw.stop();
		System.out.println(sw);

	}

}
