/*
 * Two static helpers for file names: one checks a name against the extensions blacklisted in
 * RuleManager, and the other rewrites path separators to the local platform's.
 */
package lorlelin.webTop.device;

import java.io.File;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.RuleManager;

public class FileNameUtil
{
	
	
	/**
	 * Case-insensitive; blocked when the last occurrence of a listed extension, dot included,
	 * ends the name. Null input throws.
	 */
	public static boolean isFileBlockedForNonOwner(String fileStr)
	{
		fileStr= fileStr.toLowerCase();
		int fileLen= fileStr.length();
		
		String[] extensions= RuleManager.blackListedFileExtensions2;
		for(int i=0; i<extensions.length; i++)
		{
			String extensionStr= "." + extensions[i].toLowerCase();
			int extensionLen= extensionStr.length();
			
			int foundIndex= fileStr.lastIndexOf(extensionStr);
			if(foundIndex == -1) continue;
			
			if(foundIndex == fileLen - extensionLen) return true;
		}
		
		return false;
	}
	
	private static char fileSeparator = File.separatorChar;
	
	/**
	 * Where the platform separator is '/', the other one is '\', and vice versa; on such a system,
	 * formatFileName turns "a\b" into "a/b".
	 */
	private static char wrongFileSeparator = fileSeparator == '/' ?  '\\' : '/';

	public static String formatFileName(String x)
	{
		x= StringFunctions.replaceAll(x, wrongFileSeparator, fileSeparator);
		return x;
	}
}
