/*
 * Paints Swing menus in the SVStyle look with three background states. Armed or selected menus,
 * and enabled menus under the mouse, get a flat selection colour with white text. All other opaque
 * menus get the menu-bar gradient with the style's menu text colour. installDefaults swaps in the
 * style's selection colour, and the UI installs its own mouse handler, an inner class that sets
 * and clears the hover flag that paintBackground reads.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class SVStyleBasicMenuUI extends BasicMenuUI
{

  /**
   * Same as createUI method of the ancestor class
   */
  public static ComponentUI createUI(JComponent x)
  {
    return new SVStyleBasicMenuUI();
  }

  protected void installDefaults()
  {
    super.installDefaults();

    // Assigned after super.installDefaults, which loads selectionBackground from the look-and-feel
    // defaults, so the style's colour replaces it.
    selectionBackground = SVStyle.getColor(SVStyle.
                                           COLOR_35_MENU_SELECTION_BACKGROUND);
  }

  protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
  {
    ButtonModel model = menuItem.getModel();
    Color oldColor = g.getColor();
    int menuWidth = menuItem.getWidth();
    int menuHeight = menuItem.getHeight();

    Graphics2D g2D = (Graphics2D)g;

    if (menuItem.isOpaque())
    {
      if (model.isArmed() ||
          (
          menuItem instanceof JMenu && model.isSelected()
          )
          )
      {
      g.setColor(selectionBackground);
      g.fillRect(0, 0, menuWidth, menuHeight);

      menuItem.setForeground(Color.white);

      }
      else if (isMouseOver && model.isEnabled())
      {
        g.setColor(selectionBackground);
        g.fillRect(0, 0, menuWidth, menuHeight);

        menuItem.setForeground(Color.white);
      }
      else
      {
        // Top-to-bottom gradient over the full menu height; the setColor that restores oldColor
        // afterwards also resets the paint.
        GradientPaint gp = new GradientPaint(new Point(0,0),SVStyle.getColor(SVStyle.COLOR_35_MENUBAR_BACKGROUND_TOP),new Point(0,menuHeight),SVStyle.getColor(SVStyle.COLOR_35_MENUBAR_BACKGROUND_BOTTOM));
        g2D.setPaint(gp);
        g2D.fill(new Rectangle(0,0,menuWidth,menuHeight));
        menuItem.setForeground(SVStyle.getColor(SVStyle.COLOR_35_MENU_TEXT));
        
      }
      g.setColor(oldColor);
    }
  }

  protected MouseInputListener createMouseInputListener(JComponent c)
  {
    // The base class installs whatever this returns, so hover tracking comes from the handler
    // below.
    return new SVMouseInputHandler();
  }

  protected class SVMouseInputHandler extends BasicMenuUI.MouseInputHandler
  {
        protected SVMouseInputHandler(){
          super();
        }

        public void mouseEntered(MouseEvent e) {
            super.mouseEntered(e);
            // Set after the base entry handling has run; it writes the outer UI's field, which
            // paintBackground reads.
            isMouseOver = true;
        }

        public void mouseExited(MouseEvent e) {
            // Once cleared, paintBackground falls back to the gradient unless the menu is armed or
            // selected.
            isMouseOver = false;
        }

  }

  /**
   * Per instance, false until the pointer first enters, and written only by SVMouseInputHandler.
   */
  boolean isMouseOver = false;
}
