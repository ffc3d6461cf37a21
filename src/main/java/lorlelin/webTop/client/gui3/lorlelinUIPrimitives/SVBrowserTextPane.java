/*
 * Text pane that paints with antialiasing and reports one of two custom image cursors in place of
 * its own. getCursor turns the standard hand cursor into a custom hand image and any other cursor
 * into a custom left pointer. Both cursors are built lazily by the private getCursor. The pane
 * also listens to its own property changes.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class SVBrowserTextPane extends JTextPane implements
		PropertyChangeListener {

	public SVBrowserTextPane() {
		super();
		addPropertyChangeListener(this);
	}

	/**
	 * The private getCursor builds this cursor and stores it in the field on first use. Its null
	 * check makes every later call reuse the same cursor.
	 */
	private Cursor handCursor = getCursor(ImageUtilities.IMAGE_CURSOR_HAND_POINTER);

	private Cursor leftPointerCursor = getCursor(ImageUtilities.IMAGE_CURSOR_LEFT_POINTER);

	protected void paintComponent(Graphics g) {
		Graphics2D g2D = (Graphics2D) g;
		// The previous antialiasing hint is saved and restored after painting, so the Graphics
		// comes back unchanged for that hint.
		Object antialiasingPreviousState = g2D
				.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antialiasingPreviousState);
	}

	
	/**
	 * cursorType picks which cached cursor to return; any other id returns the superclass's
	 * current cursor. Both custom cursors use image point (16, 1) as hot spot.
	 */
	private Cursor getCursor(int cursorType) {
		ImageIcon textcursor = ImageUtilities
				.getImageIcon(cursorType);
		Cursor cursor = super.getCursor();
		boolean onInputMode = true;
		if (cursor.getName().equals("Default Cursor"))
			onInputMode = false;
		if (cursorType == ImageUtilities.IMAGE_CURSOR_HAND_POINTER) {
			if (handCursor == null)
				handCursor = Toolkit.getDefaultToolkit()
						.createCustomCursor(textcursor.getImage(),
								new Point(16, 1), "lorlelin_hand");
			cursor = handCursor;
		} else if (cursorType == ImageUtilities.IMAGE_CURSOR_LEFT_POINTER) {
			if (leftPointerCursor == null)
				leftPointerCursor = Toolkit.getDefaultToolkit()
						.createCustomCursor(textcursor.getImage(),
								new Point(16, 1), "lorlelin_left_pointer");
			cursor = leftPointerCursor;
		}
		return cursor;
	}
	
	
	public Cursor getCursor() {
		Cursor cursor = super.getCursor();
		if (cursor.getType() == Cursor.HAND_CURSOR){
			cursor = getCursor(ImageUtilities.IMAGE_CURSOR_HAND_POINTER);
		}
		else{
			cursor = getCursor(ImageUtilities.IMAGE_CURSOR_LEFT_POINTER);
		}
			
		return cursor;
	}
	
	 public void propertyChange(PropertyChangeEvent evt) {
	        if (evt.getPropertyName().equals("page")) {
	    
	        }
	 }
}
