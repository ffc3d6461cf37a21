/*
 * Applet whose init starts a background thread that waits three seconds, prints the browser window
 * object, then runs a JavaScript alert in the page through JSObject.
 */
package lorlelin.webTop.client.gui3;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class MikeApplet 
extends Applet
{
  public void init()
  {
    Thread t = new Thread() {
      public void run() {
	try {
	  Thread.sleep(3000);
	  
	  System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	  // Inside the anonymous Thread, this is the thread itself; MikeApplet.this names the applet.
	  System.out.println("This Applet:" + this);
	  System.out.println("This JSObject:" + JSObject.getWindow(MikeApplet.this));


	  JSObject.getWindow(MikeApplet.this).eval("alert('BLAH!');");

	  System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	  System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
	} catch (InterruptedException e) {
	  e.printStackTrace();
	}
      }
    };

    t.start();
  }//init
}//MikeApplet
