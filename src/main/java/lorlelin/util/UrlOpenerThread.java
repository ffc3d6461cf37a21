/*
 * Runs one operation on its own thread, which the constructor starts. The run switch acts only on
 * OPERATION_OPEN_URL_ON_TOP, passing the parameter, with cmd metacharacters escaped, to the
 * Windows command "cmd /c start".
 */
package lorlelin.util;

import java.io.IOException;

public class UrlOpenerThread extends Thread {

	public static final int OPERATION_OPEN_URL = 0;
	public static final int OPERATION_OPEN_URL_ON_TOP = 1;

	private int operation;
	private String parameter1;
	
	public UrlOpenerThread(int operationIn, String parameter1In) {
		operation = operationIn;
		parameter1 = parameter1In;
		
		// The fields are assigned before start(), so run sees them.
		start();		
	}
	
	public void run() {
		switch (operation) {
			case OPERATION_OPEN_URL_ON_TOP:
				String urlToRun = "cmd /c start " + escapeShellCharacters(parameter1);
				
				try {
					// Runtime.exec(String) splits the command at whitespace into separate
					// arguments.
					Runtime.getRuntime().exec(urlToRun);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
		}
	}
	
	private static String escapeShellCharacters(String value) {
		StringBuffer result = new StringBuffer(value.length() + 16);
		for (int i=0;i<value.length();i++) {
			char ch = value.charAt(i);
			// Each listed character gets a caret first, so "a&b" becomes "a^&b".
			if ("^&|<>()%!\"".indexOf(ch) != -1) {
				result.append('^');
			}
			result.append(ch);
		}
		return result.toString();
	}
}
