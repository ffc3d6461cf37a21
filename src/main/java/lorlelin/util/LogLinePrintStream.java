/*
 * PrintStream that puts Log's time and thread prefix before each println(String); every other
 * print method passes through unchanged.
 */
package lorlelin.util;

import java.io.OutputStream;
import java.io.PrintStream;

public class LogLinePrintStream extends PrintStream {
	public LogLinePrintStream(OutputStream out) {
		super(out);		
	}
	
	public void println(String x) {
		super.println(Log.getLogLinePrefix()+x);
	}
}
