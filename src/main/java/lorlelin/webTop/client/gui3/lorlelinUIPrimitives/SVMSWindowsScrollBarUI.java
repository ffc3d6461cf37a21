/*
 * Windows look-and-feel scroll bar UI that makes its arrow buttons non-opaque after the parent
 * creates them, so what lies behind them shows through. Both preferred-size methods return a fixed
 * 17 by 17 for any scroll bar, while preferredLayoutSize defers to the parent.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import com.sun.java.swing.plaf.windows.WindowsScrollBarUI;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * WindowsScrollBarUI enhancement, with transparent buttons.
 */
public class SVMSWindowsScrollBarUI
	extends WindowsScrollBarUI
{



	protected JButton createIncreaseButton(int orientation)
	{
		JButton button = super.createIncreaseButton(orientation);
		button.setOpaque(false);
		return button;
	}

	protected JButton createDecreaseButton(int orientation)
	{
		JButton button = super.createDecreaseButton(orientation);
		button.setOpaque(false);
		return button;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(17, 17);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		return new Dimension(17, 17);
	}

	public Dimension preferredLayoutSize(Container scrollbarContainer)
	{
		return super.preferredLayoutSize(scrollbarContainer);
	}


	public void uninstallUI(JComponent c)
	{
		int t=1;
	}
}
