package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;

/**
 * A frame that cannot be made smaller than its minimum size and that remembers its size and
 * position in the user preferences under its name (x of -1 in the stored bounds: not placed yet,
 * so it is centred).
 */
public class SVRigidMinimumJFrame extends JFrame implements ComponentListener
{
	private Dimension minimumSize;
	private SVStringID sizeAndPositionName;
	private boolean rememberSizeAndPosition = true;

	public SVRigidMinimumJFrame(String title, Dimension minimumSizeIn, SVStringID sizeAndPositionNameIn)
	{
		super(title);
		minimumSize = minimumSizeIn;
		sizeAndPositionName = sizeAndPositionNameIn;
		setMinimumSize(minimumSizeIn);
		addComponentListener(this);
	}

	public void componentResized(ComponentEvent e)
	{
		enforceMinimum(this, minimumSize);
		store();
	}

	public void componentMoved(ComponentEvent e)
	{
		store();
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void setRememberSizeAndPosition(boolean remember)
	{
		rememberSizeAndPosition = remember;
	}

	/** Packs, keeps the minimum size, and puts the frame where it was last (if remembered) */
	public void pack2()
	{
		pack();
		enforceMinimum(this, minimumSize);
		if (rememberSizeAndPosition)
		{
			restoreBounds(this, sizeAndPositionName);
		}
	}

	public void setVisible(boolean visible)
	{
		if (visible && !isVisible() && rememberSizeAndPosition)
		{
			restoreBounds(this, sizeAndPositionName);
		}
		super.setVisible(visible);
	}

	private void store()
	{
		if (rememberSizeAndPosition && isShowing())
		{
			storeBounds(this, sizeAndPositionName);
		}
	}

	static void enforceMinimum(Window window, Dimension minimum)
	{
		Dimension size = window.getSize();
		if (minimum != null && (size.width < minimum.width || size.height < minimum.height))
		{
			window.setSize(Math.max(size.width, minimum.width), Math.max(size.height, minimum.height));
		}
	}

	static void restoreBounds(Window window, SVStringID name)
	{
		Rectangle bounds;
		try
		{
			bounds = UserPreferences.getUserPreferencesSingleton().getRectangle(name);
		}
		catch (RuntimeException e)
		{
			// no stored bounds under this name
			window.setLocationRelativeTo(window.getOwner());
			return;
		}
		Dimension size = window.getSize();
		window.setSize(Math.max(size.width, bounds.width), Math.max(size.height, bounds.height));
		if (bounds.x < 0 || bounds.y < 0)
		{
			window.setLocationRelativeTo(window.getOwner());
		}
		else
		{
			window.setLocation(bounds.x, bounds.y);
		}
	}

	static void storeBounds(Window window, SVStringID name)
	{
		UserPreferences.getUserPreferencesSingleton().setRectangle(name, window.getBounds(), true);
	}
}
