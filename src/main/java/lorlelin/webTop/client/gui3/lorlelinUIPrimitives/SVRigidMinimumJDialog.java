package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

/**
 * The dialog twin of SVRigidMinimumJFrame: no smaller than its minimum size, and it remembers its
 * size and position in the user preferences under its name.
 */
public class SVRigidMinimumJDialog extends JDialog
{
	private Dimension minimumSize;
	private SVStringID sizeAndPositionName;
	private boolean rememberSizeAndPosition = true;

	public SVRigidMinimumJDialog(Frame owner, String title, boolean modal, Dimension minimumSizeIn,
			SVStringID sizeAndPositionNameIn)
	{
		super(owner, title, modal);
		setup(minimumSizeIn, sizeAndPositionNameIn);
	}

	public SVRigidMinimumJDialog(Dialog owner, String title, boolean modal, Dimension minimumSizeIn,
			SVStringID sizeAndPositionNameIn)
	{
		super(owner, title, modal);
		setup(minimumSizeIn, sizeAndPositionNameIn);
	}

	private void setup(Dimension minimumSizeIn, SVStringID sizeAndPositionNameIn)
	{
		minimumSize = minimumSizeIn;
		sizeAndPositionName = sizeAndPositionNameIn;
		setMinimumSize(minimumSizeIn);
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) { SVRigidMinimumJFrame.enforceMinimum(SVRigidMinimumJDialog.this, minimumSize); store(); }
			public void componentMoved(ComponentEvent e) { store(); }
		});
	}

	public void setRememberSizeAndPosition(boolean remember)
	{
		rememberSizeAndPosition = remember;
	}

	/** Packs, keeps the minimum size, and puts the dialog where it was last (if remembered) */
	public void pack2()
	{
		pack();
		SVRigidMinimumJFrame.enforceMinimum(this, minimumSize);
		if (rememberSizeAndPosition)
		{
			SVRigidMinimumJFrame.restoreBounds(this, sizeAndPositionName);
		}
	}

	public void setVisible(boolean visible)
	{
		if (visible && !isVisible() && rememberSizeAndPosition)
		{
			SVRigidMinimumJFrame.restoreBounds(this, sizeAndPositionName);
		}
		super.setVisible(visible);
	}

	private void store()
	{
		if (rememberSizeAndPosition && isShowing())
		{
			SVRigidMinimumJFrame.storeBounds(this, sizeAndPositionName);
		}
	}
}
