/* Stand-in for the browser plug-in's JSObject (netscape.javascript): the page's window is the applet host's context. */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

/**
 * Stand-in for the browser plug-in's JSObject (JDK 17's jdk.jsobject module no longer has
 * getWindow): the page's window is the applet's context when the host that runs the applet gives
 * one that is also a JSObject. Run with --limit-modules java.se so this class is the one loaded.
 */
public abstract class JSObject
{
	protected JSObject()
	{
	}

	public abstract Object call(String methodName, Object[] args) throws JSException;

	public abstract Object eval(String s) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract void setMember(String name, Object value) throws JSException;

	public abstract void removeMember(String name) throws JSException;

	public abstract Object getSlot(int index) throws JSException;

	public abstract void setSlot(int index, Object value) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException
	{
		AppletContext context = applet.getAppletContext();
		if (context instanceof JSObject)
			return (JSObject)context;
		throw new JSException("The applet's host has no JavaScript window");
	}
}
