/*
 * Holds the tracking rules in a lazily created single instance, built once from
 * blackListedFileExtensions2 with each rule marked blacklisted. getTrackingRule finds the first
 * rule whose extension ends the filename. isSecondGenerationSharedFileAllowed asks every rule's
 * marker whether a file already carries a shared mark, refusing the file if any does.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking.rule;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import lorlelin.util.g.LoggingFlags;

public class RuleManager {
	//We need synchronized version
	private Vector rules = null;
	
	private static RuleManager ruleManager = null;
	public static RuleManager get() {
		if (ruleManager == null) ruleManager = new RuleManager();
		return ruleManager;
	}
	private RuleManager () {
		init();
	}
	
	public static final String[] blackListedFileExtensions2 = new String[]{
	};

	private void init () {
		Rule rule = null;

		rules = new Vector(8,8);
		for (int i = 0; i < blackListedFileExtensions2.length; i++) {
			String blackListedFileExtension = blackListedFileExtensions2[i];
			
			rule = new Rule(blackListedFileExtension);
			rule.setBlacklisted(true);
			rules.addElement(rule);
		}
	}
	
	/**
	 * Rules are tried in the order they were added, so with overlapping extensions the first one
	 * wins; null means no rule applies.
	 */
	public synchronized Rule getTrackingRule(String filename) {
		if (filename == null) {
			return null;
		} else {
			Rule rule = null;
			
			for (int i = 0; i < rules.size(); i++) {
				rule = (Rule)rules.elementAt(i);
				if (rule.isRuleApplied(filename)) {
					return rule;
				}
			}
			return null;
		}
	}
	
	public boolean isSecondGenerationSharedFileAllowed(String path, String filename) {
		return isSecondGenerationSharedFileAllowed (new File (path, filename));
	}
	
	public boolean isSecondGenerationSharedFileAllowed(File file) {
		// A copy of the list is taken under the lock so the file reads below run without holding
		// it.
		Rule[] rule = this.getRules();
		if (rule.length == 0) {
			return true;
		}
		
		RandomAccessFile src = null;
		try {
			boolean result;
			src = new RandomAccessFile (file, "r");
			
			for (int i = 0; i < rule.length; i++) {
				try {
					result = rule[i].getMarker().isSharedMarkPresent (src);
					if (result) {
						if (LoggingFlags.isLoggingFileSystem()) {
							System.out.println("isSecondGenerationSharedFileAllowed (FALSE): "
								+rule[i].getFileExtention());	
						}
						return false;
					}
				} catch (Throwable ex) {
					// A failing marker is logged and skipped so the remaining rules are still
					// checked.
					System.out.println("Error in detecting isSharedMarkPresent: "+rule[i].getFileExtention());
					ex.printStackTrace();
				}
			}
		} catch (Throwable ex) {
			// If the file cannot be opened, the error is printed and the method still returns
			// true.
			System.out.println("RuleManager.isSecondGenerationSharedFileAllowed "+ex);
		} finally {
			if (src != null) {
				try {
					src.close();
				} catch (Throwable ex) {
				}
			}
		}
		
		if (LoggingFlags.isLoggingFileSystem()) {
			System.out.println("isSecondGenerationSharedFileAllowed (TRUE) <+++");	
		}
		
		return true;
	}
	
	private synchronized Rule[] getRules() {
		Rule[] result = new Rule[rules.size()];
		for (int i = 0; i < rules.size(); i++) {
			result[i] = (Rule)rules.elementAt(i);
		}
		
		return result;
	}
	
	public static final int GENERAL_LIMIT_ACCESS_SHARER = 3;
}
