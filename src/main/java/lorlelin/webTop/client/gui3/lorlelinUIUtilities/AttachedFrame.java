/*
 * Keeps this frame docked against one side of a parent frame, spanning the parent's matching edge.
 * setParent registers this frame as a window and component listener on the parent, and the
 * constructor adds it as a listener on itself. Parent moves, resizes, showing and de-iconifying,
 * and this frame's own resizes, all call setAttachedLocation, which recomputes the bounds from the
 * parent's current location and size.
 */
package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class AttachedFrame extends JFrame implements ComponentListener, WindowListener {

    public static final int NORTH = 1;
    public static final int SOUTH = 2;
    public static final int EAST = 3;
    public static final int WEST = 4;

    private int direction;
    private Frame parent;

    /**
     * Caps the width used for EAST and WEST placement only; NORTH and SOUTH always take the
     * parent's width.
     */
    public int maximumWidth = 10000;

    public AttachedFrame(Frame parent, int direction) {
	super();
	setParent(parent);
	this.direction = direction;
	addComponentListener(this);
    }

    /**
     * Passing the current parent returns early so the listeners are not added twice; null detaches
     * from the old parent without attaching anywhere.
     */
    public void setParent(Frame newParent) {
	if (newParent == parent) {
	    return;
	}
	if (parent != null) {
	    parent.removeWindowListener(this);
	    parent.removeComponentListener(this);
	}
	parent = newParent;
	if (newParent != null) {
	    newParent.addWindowListener(this);
	    newParent.addComponentListener(this);
	}
    }

    public void setAttachedLocation() {
	if (parent == null) {
	    return;
	}

	// No placement while the parent is iconified or hidden; the deiconify and shown handlers place
	// the frame once the parent is back.
	if (parent.getState() == ICONIFIED) {
	    return;
	} else if (!parent.isVisible()) {
	    return;
	}

	Point parentLocation = parent.getLocation();
	Dimension parentSize = parent.getSize();
	Dimension size = getSize();

	if (size.width > maximumWidth) {
	    size.width = maximumWidth;
	}

	// Example for WEST: parent at (300,50) sized 400x300 with own width 150 gives location
	// (150,50) and size 150x300. Any other direction value leaves the bounds unchanged.
	switch (direction) {
	case NORTH:
	    setLocation(parentLocation.x, parentLocation.y - size.height);
	    setSize(parentSize.width, size.height);
	    break;
	case SOUTH:
	    setLocation(parentLocation.x, parentLocation.y + parentSize.height);
	    setSize(parentSize.width, size.height);
	    break;
	case EAST:
	    setLocation(parentLocation.x + parentSize.width, parentLocation.y);
	    setSize(size.width, parentSize.height);
	    break;
	case WEST:
	    setLocation(parentLocation.x - size.width, parentLocation.y);
	    setSize(size.width, parentSize.height);
	    break;
	}
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
	if (e.getSource() == parent) {
	    // parent has just opened
	    // move to it
	    setAttachedLocation();
	}
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void componentResized(ComponentEvent e) {
	if (e.getSource() == parent) {
	    // we need to move to follow the parent
	    setAttachedLocation();
	}
	// Re-running placement after this frame's own resize resets the edge that follows the parent,
	// such as the height for EAST.
	if (e.getSource() == this) {
	    setAttachedLocation();
	}
    }

    public void componentMoved(ComponentEvent e) {
	if (e.getSource() == parent) {
	    // we need to move to follow the parent
	    setAttachedLocation();
	}
	if (e.getSource() == this) {
	}
    }

    public void componentShown(ComponentEvent e) {
	if (e.getSource() == parent) {
	    // Parent has just opened
	    // move to it
	    setAttachedLocation();
	}
    }

    public void componentHidden(ComponentEvent e) {
    }

}
