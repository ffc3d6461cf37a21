package lorlelin.webTop.client.apps.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Host example for the browser applet: does the browser's part and no more. It loads
 * AppletLoader into a window, as a page on the web application would
 * (codebase = the web application's URL), hands it the page's parameters, and is the page's
 * JavaScript window, which only reports the scripts the applet runs.
 * usage: AppletHost codebaseURL [name=value ...]   (e.g. http://localhost:8080/ allOS=1)
 * Run with --limit-modules java.se so the JSObject stand-in is the one loaded.
 */
public class AppletHost extends JSObject implements AppletStub, AppletContext {

	private final URL codeBase;
	private final Map parameters = new HashMap();
	private Applet applet;

	public AppletHost(URL codeBase, Map parameters) {
		this.codeBase = codeBase;
		this.parameters.putAll(parameters);
	}

	public static void main(String[] args) throws Exception {
		Map parameters = new HashMap();
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		AppletHost host = new AppletHost(new URL(args[0]), parameters);
		host.run(new AppletLoader());
	}

	public void run(Applet appletIn) {
		applet = appletIn;
		applet.setStub(this);
		Frame frame = new Frame(getClass().getSimpleName() + " " + codeBase);
		frame.add(applet);
		frame.setSize(640, 480);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}

	// AppletStub
	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return (String)parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("AppletHost: show document " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("AppletHost: status " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return Collections.emptyList().iterator();
	}

	// the page's JavaScript window
	public Object eval(String script) {
		System.out.println("AppletHost: script " + script);
		return null;
	}

	public Object call(String methodName, Object[] args) {
		System.out.println("AppletHost: script call " + methodName);
		return null;
	}

	public Object getMember(String name) {
		return null;
	}

	public void setMember(String name, Object value) {
	}

	public void removeMember(String name) {
	}

	public Object getSlot(int index) {
		return null;
	}

	public void setSlot(int index, Object value) {
	}
}
