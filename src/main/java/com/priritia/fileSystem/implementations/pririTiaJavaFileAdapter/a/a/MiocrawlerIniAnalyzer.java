/*
 * Reads the ini file at INI_PATH, relative to the working directory, into one space-separated
 * parameter string per selected section. analyze strips each line with removeComments, opens a
 * section only where isParamsTitle accepts the header, and collects the lines under it.
 * formatParams then keeps just the sections that have a pattern in PARAM_PATTERNS. A missing or
 * unreadable file is logged and gives an empty map, not null.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a.a;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 当图片转码key为 wd_photo_type=tn96s1 模式时， 解析miocrawler.ini文件。
 * 
 *
 */
public class MiocrawlerIniAnalyzer {

	public static final String DEFAULT_FILTER = "filter=default";

	public static final Map PARAM_PATTERNS = new HashMap();
	static {
		// Values go in by index, so lines v0 to v11 give v0 ... v7 v9 v10 v11 v8, moving the ninth
		// line to the end; the two patterns below move the seventh line of ten to the end instead.
		PARAM_PATTERNS.put("tn96s1", new MessageFormat(
				"{0} {1} {2} {3} {4} {5} {6} {7} {9} {10} {11} {8}"));
		PARAM_PATTERNS.put("i480s1", new MessageFormat(
				"{0} {1} {2} {3} {4} {5} {7} {8} {9} {6}"));
		PARAM_PATTERNS.put("i1024s1", new MessageFormat(
				"{0} {1} {2} {3} {4} {5} {7} {8} {9} {6}"));
	}

	private static Logger LOGGER = LoggerFactory
			.getLogger(MiocrawlerIniAnalyzer.class);

	public static final String INI_PATH = "plugin/miocrawler/miocrawler.ini";

	/**
	 * 去除掉文本行的注释部分
	 * 
	 * @param line
	 * @return
	 */
	public static String removeComments(String line) {
		String last = line;
		// Everything from the first '#' is cut, even inside a value; line must not be null, as
		// trim is called on it.
		int index = StringUtils.indexOf(last, '#');
		if (index >= 0) {
			last = StringUtils.substring(last, 0, index);
		}
		return last.trim();
	}

	/**
	 * 判断某个文本是否为参数的标题行
	 * 
	 * @param line
	 * @return
	 */
	public static boolean isParamsTitle(String line) {
		// For "[tn96s1]": the only '[' is at 0, the first ']' is last, the first "s1" is at 5,
		// which is length 8 minus 3, and "[tn96" holds a digit, so it is a title.
		int fIndex = StringUtils.lastIndexOf(line, '[');
		if (fIndex != 0) {
			return false;
		}
		fIndex = StringUtils.indexOf(line, ']');
		if (fIndex != (line.length() - 1)) {
			return false;
		}
		fIndex = StringUtils.indexOf(line, "s1");
		if (fIndex != (line.length() - 3)) {
			return false;
		}
		String body = StringUtils.substring(line, 0, fIndex);
		return StringUtils.containsAny(body, "0123456789");
	}

	/**
	 * 读取并解析miocrawler.ini文件
	 * 
	 * @return
	 */
	public static Map analyze() {
		Map params = new HashMap();
		FileReader fileReader = null;
		BufferedReader bufferReader = null;
		try {
			fileReader = new FileReader(INI_PATH);
			bufferReader = new BufferedReader(fileReader);

			String line = null;

			String key = null;
			List values = null;
			while ((line = bufferReader.readLine()) != null) {
				line = removeComments(line);
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					if (isParamsTitle(line)) {
						System.out.println(line);
						key = line.substring(1, line.length() - 1);
						System.out.println(line);
						values = new ArrayList();
						params.put(key, values);
					} else {
						// Any other bracketed line closes the current section, so the lines under
						// it are skipped.
						key = null;
						values = null;
					}
				} else if (!StringUtils.isEmpty(key) && values != null) {
					// Lines before the first title are skipped; filter=default becomes an empty
					// value, which still fills its slot in the pattern.
					line = StringUtils.replace(line, " ", "");
					if (MiocrawlerIniAnalyzer.DEFAULT_FILTER.equals(line)) {
						line = "";
					}
					values.add(line);
				}

			}
		} catch (FileNotFoundException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (Exception e) {
					// 忽略异常
				}
			}

		}
		params = formatParams(params);
		return params;
	}

	/**
	 * 将读取到的参数按特定的模式转化为字符串
	 * 
	 * @param params
	 * @return
	 */
	private static Map formatParams(Map params) {
		Map result = new HashMap();
		for (Iterator itr = params.keySet().iterator(); itr.hasNext();) {
			Object key = itr.next();
			List values = (List) params.get(key);
			MessageFormat form = (MessageFormat) PARAM_PATTERNS.get(key);
			if (form == null) {
				continue;
			}
			result.put(key, form.format(values.toArray()).trim());
		}
		return result;
	}

}
