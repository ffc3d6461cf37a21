/*
 * Development entry point that starts the application straight from the working directory, without
 * downloading anything.
 */
package lorlelin.webTop.client.apps.applet;

import java.applet.Applet;
import java.io.File;

public class AppletDebug extends Applet
{
	public void init()
	{
	}
	public void start()
	{
		try 
		{
			// Calls PririTiaApplet's static launch directly, passing a storage directory of "."
			// plus the platform separator.
			PririTiaApplet.launch("."+File.separatorChar, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
