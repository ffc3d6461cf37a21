/*
 * Shows error messages about failed file operations in Swing dialogs. displayFailMessage starts a
 * daemon thread running a new instance, whose run builds an HTML message from localized strings
 * and the filename and shows it in an option pane dialog. showMessageOnTop instead builds its own
 * frame around an option pane; a DialogCloser disposes that frame when the pane changes a
 * property, and for user apps the frame is kept above other windows. Both paths wrap a read-only
 * HTML text pane in a rounded gradient panel.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;

public class StatusMessenger implements Runnable{

	private String filename = "NULL";
	private byte actionCode = -1;
	
	/**
	 * Stores the values that popMessage reads later, when run is called on the messenger thread.
	 */
	public StatusMessenger(String filename, byte actionCode) {
		this.filename = filename;
		this.actionCode = actionCode;
	}
	
	/** displays a failure message box for a file in a background thread
	 * @param filename - the name of the affected file
	 * @param actionCode - the failure code; only 101 and 102 show a message
	 */
	public static void displayFailMessage(String filename, byte actionCode) {
		if(filename == null)
			return;
		// Any other action code is ignored and no thread is started.
		switch(actionCode) {
			case 101:
			case 102: {
				Thread thread = new Thread(new StatusMessenger(filename, actionCode));
				// A daemon thread, so an open dialog does not keep the JVM alive when other
				// threads finish.
				thread.setDaemon(true);
				thread.start();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Joins lines with <BR>: the first localized line, a second line only for the with-backup
	 * code, a blank line, the indented filename followed by two breaks, and then a closing line
	 * chosen by the code. For example, the no-backup code gives message 1, a blank line, the
	 * filename and message 4.
	 */
	private void popMessage() {
		String message = new StringBuffer().append(UIStrings.getString(UIStrings.STRING_STATUS_MESSENGER_MESSAGE_1).toString()).append("<BR>").toString();
		if(actionCode == UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP)
			message = new StringBuffer().append(message).append(UIStrings.getString(UIStrings.STRING_STATUS_MESSENGER_MESSAGE_2).toString()).append("<BR>").toString();
		message = new StringBuffer().append(message).append("<BR>").toString();
		message = new StringBuffer().append(message).append("     ").append(filename).append("<BR><BR>").toString();
		if(actionCode == UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP)
			message = new StringBuffer().append(message).append(UIStrings.getString(UIStrings.STRING_STATUS_MESSENGER_MESSAGE_3).toString()).append("<BR>").toString();
		if(actionCode == UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP)
			message = new StringBuffer().append(message).append(UIStrings.getString(UIStrings.STRING_STATUS_MESSENGER_MESSAGE_4).toString()).append("<BR>").toString();
		System.out.println(message);
		SVStyle.internationalizeText(message, true, false, SVStyle.FONT_BUTTON_STANDARD);
		// getMessagePanel converts the HTML for display, so the dialog shows a styled,
		// non-editable pane.
		JPanel messagePanel = getMessagePanel(null, message);
		SVOptionPane.showMessageDialog(null, messagePanel, "Error", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Puts the message in a transparent, read-only HTML text pane in the center of a rounded
	 * gradient panel.
	 */
	public JPanel getMessagePanel(String title, String message) 
	{
		SVHTMLTextPane textPane = new SVHTMLTextPane();
		textPane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		textPane.setText(SVStyle.internationalizeText(message, true, false, SVStyle.FONT_DIALOG_STANDARD));
		textPane.setOpaque(false);
		textPane.setEditable(false);
		textPane.setCursor(null);
		textPane.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		
		SVRoundedGradientImagePanel mainPanel = new SVRoundedGradientImagePanel(new BorderLayout());
		mainPanel.setOpaque(false);
		mainPanel.add(textPane, BorderLayout.CENTER);

		return mainPanel;
	}
	
	/**
	 * Unlike getMessagePanel, this puts a gradient on the panel and shows it in a frame of its
	 * own, titled with title.
	 */
	public void showMessageOnTop(String title, String message) {
		SVHTMLTextPane textPane = new SVHTMLTextPane();
		textPane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		textPane.setText(SVStyle.internationalizeText(message, true, false, SVStyle.FONT_DIALOG_STANDARD));
		textPane.setOpaque(false);
		textPane.setEditable(false);
		textPane.setCursor(null);
		textPane.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		
		SVRoundedGradientImagePanel mainPanel = new SVRoundedGradientImagePanel(new BorderLayout());
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		textPane.addHierarchyListener(new HierarchyListener() {

			public void hierarchyChanged(HierarchyEvent e) {
				// Once the text pane is showing, its top-level ancestor is set visible.
				if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
					SVHTMLTextPane textPane = (SVHTMLTextPane)e.getComponent();
					Container cont = textPane.getTopLevelAncestor();
					cont.setVisible(true);
				}
			}

		});

		JOptionPane errorPane = new JOptionPane(mainPanel);
		mainPanel.add(textPane,BorderLayout.CENTER);
		// create a frame to contain the option pane
		JFrame frame = new JFrame(title);
		frame.getContentPane().add(errorPane);
		// pack sets the frame's size before centerFrame positions it, so centering uses the packed
		// size.
		frame.pack();
		frame.setIconImage(SVStyle.getApplicationIcon());
		ComponentStyles.centerFrame(frame);
		// the frame disposes itself when the option pane changes a property
		new DialogCloser(frame, errorPane);
		// put the frame into the front and always show the frame on top
		if (AppRegistry.isUserApp()) {
			// The native always-on-top call is given the JVM's boot library path and is made only
			// for user apps.
			WindowsUtil.setAlwaysOnTop(frame, System.getProperty("sun.boot.library.path"), true);
		}
		frame.show();
	}

	/**
	 * Disposes the frame on the first property change of the watched component, such as the option
	 * pane's value being set when a button is pressed. It removes itself as a listener first, so
	 * it acts only once.
	 */
	class DialogCloser implements PropertyChangeListener {

		private JComponent comp = null;
		private JFrame frame = null;

		public DialogCloser(JFrame frame, JComponent comp) {
			this.comp = comp;
			this.frame = frame;
			comp.addPropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			comp.removePropertyChangeListener(this);
			frame.dispose();
		}

	}

	/**
	 * Runs on the daemon thread that displayFailMessage starts, so the dialog is shown off the
	 * caller's thread.
	 */
	public void run() {
		popMessage();		
	}
}
