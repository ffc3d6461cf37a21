/* Stand-in for the Windows look and feel's scroll bar UI (only in JDKs on Windows): the basic scroll bar UI. */
package com.sun.java.swing.plaf.windows;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Stand-in for the Windows look and feel's scroll bar UI, which exists only in JDKs on Windows:
 * the basic scroll bar UI, so SVMSWindowsScrollBarUI works on every platform.
 */
public class WindowsScrollBarUI
	extends BasicScrollBarUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new WindowsScrollBarUI();
	}
}
