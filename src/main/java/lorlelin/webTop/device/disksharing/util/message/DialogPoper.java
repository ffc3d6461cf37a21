/*
 * Shows a message in a modal Swing dialog on its own daemon thread, after echoing it to standard
 * output, so pop returns at once; a null message shows nothing.
 */
package lorlelin.webTop.device.disksharing.util.message;

import javax.swing.JOptionPane;

public class DialogPoper implements Runnable {

	private String message = "Null Message ...";

	public DialogPoper(String message) {
		this.message = message;
	}

	public static void pop(String msg) {
		if (msg == null)
			return;

		Thread t = new Thread(new DialogPoper(msg));
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		popMessage();
	}

	private void popMessage(){
		System.out.println( "Pop Message:" );
		System.out.println( message );
		JOptionPane.showMessageDialog(null, message);
	}
}
