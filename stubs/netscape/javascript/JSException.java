/* Stand-in for the browser plug-in's JSException (netscape.javascript), beside the JSObject stand-in. */
package netscape.javascript;

/**
 * Stand-in for the browser plug-in's JSException, beside the JSObject stand-in.
 */
public class JSException extends RuntimeException
{
	public JSException()
	{
	}

	public JSException(String message)
	{
		super(message);
	}
}
