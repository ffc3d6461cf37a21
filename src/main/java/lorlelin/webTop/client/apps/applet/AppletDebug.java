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
			j.launch("."+File.separatorChar, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
