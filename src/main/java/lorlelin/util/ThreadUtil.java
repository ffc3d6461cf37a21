/*
 * Pauses the current thread, turns stack traces into text and runs code on the Swing event thread.
 * getCallingFunction picks one frame out of the trace from getStackTrace using
 * StringFunctions.getRowString. runOnEventThread uses isEventThread to choose between a direct
 * call and a blocking hand-off.
 */
package lorlelin.util;

import javax.swing.SwingUtilities;

public class ThreadUtil {
/** return true if we snored ok. false if interrupted.*/
public static boolean snore(int snore_ms)
{
    try
    {
        // Any exception, including an interruption, makes the method return false instead of
        // propagating.
        Thread thread = Thread.currentThread();
    	    thread.sleep(snore_ms);
    }
    catch(Exception e){return false;}
    	return true;
}
/** return true if we snored ok. false if interrupted.*/
public static boolean snore(long delay_ms)
{
    try
    {
        Thread thread = Thread.currentThread();
    	    thread.sleep(delay_ms);    	    
    }
    catch(Exception e){return false;}
    return true;
}
public static void main(String[] args) {
	System.out.println("hello world");	
}
public static String getCallingFunction()
{
String callingFunction = "";
String fullStackTrace = getStackTrace();
// Row 0 is the "java.lang.Exception" header and rows 1 and 2 are getStackTrace and this method.
// Row 3 is this method's caller, so row 4 is the frame of whatever called that caller.
// getRowString yields null when the trace is shorter than that.
callingFunction = StringFunctions.getRowString(fullStackTrace, 4);

return callingFunction;	
}

//------------------------------------------------------------
public static String getStackTrace(Exception e)
{
	java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(1024);
    java.io.PrintWriter pw = new java.io.PrintWriter(bos);

    e.printStackTrace(pw);
    pw.flush();
    return new String(bos.toByteArray());	
}
public static String getStackTrace(Throwable t)
{
	java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(1024);
    java.io.PrintWriter pw = new java.io.PrintWriter(bos);

    t.printStackTrace(pw);
    pw.flush();
    return new String(bos.toByteArray());	
}
//------------------------------------------------------------
public static String getStackTrace()
{
	String trace = "";	
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	java.io.PrintStream outStream = new java.io.PrintStream(out);
    try
    {
        // Throwing and catching a fresh exception records the current call stack without any real
        // error.
        throw new Exception();
    }
    catch(Exception e)
    {
    	    e.printStackTrace(outStream);
        try
        {
            outStream.flush();
            trace = out.toString();
            outStream.close();
        }
        catch(Exception ex)
        {
        		System.out.println("ThreadUtil.getStackTrace failed with exception " + ex);
            ex.printStackTrace();
        }

        return trace;
    }
}
//------------------------------------------------------------
public static boolean isEventThread ()
{
String currentThreadName = Thread.currentThread().getName();
System.out.println("current thread name: >" + currentThreadName + "<");
return currentThreadName.startsWith("AWT-EventQueue-");
}
public static void runOnEventThread (Runnable runnable)
{
// invokeAndWait throws an Error when called from the event thread itself, so that case runs the
// task directly.
if (isEventThread())
	{
	    runnable.run();	
	}	
	else
	{
		try
		{
			SwingUtilities.invokeAndWait(runnable);	
		}
		catch (Exception e)
		{
			e.printStackTrace();	
	    }
	}
}//------------------------------------------------------------
}
