/*
 * Paints Swing menu item backgrounds in the SVStyle look. An armed item, or a selected menu, gets
 * a top-to-bottom highlight gradient with white text. Any other opaque item gets a flat fill in
 * its own background colour with the style's menu text colour. The static createUI factory gives
 * each component a fresh instance, and the base class calls paintBackground while painting the
 * item.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class SVStyleBasicMenuItemUI extends BasicMenuItemUI
{
  /**
   * Same as createUI method of the ancestor class
   */
  public static ComponentUI createUI(JComponent x)
  {
    return new SVStyleBasicMenuItemUI();
  }


  /**
   * Turns off border painting for the menu item.
   */
  protected void installDefaults()
  {
    super.installDefaults();

    menuItem.setBorderPainted(false);
  }

  protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
  {
    ButtonModel model = menuItem.getModel();
    Color oldColor = g.getColor();
    int menuWidth = menuItem.getWidth();
    int menuHeight = menuItem.getHeight();

    // The gradient spans the item's full height from y 0, so the top and bottom highlight colours
    // land on the item's top and bottom edges whatever its size.
    GradientPaint gp = new GradientPaint(0.0f, 0.0f,
                                         SVStyle.getColor(
                                             SVStyle.
                                             COLOR_LIST_SELECTION_HILIGHT_TOP),
                                         0.0f,
                                         menuHeight,
                                         SVStyle.getColor(SVStyle.
        COLOR_LIST_SELECTION_HILIGHT_BOTTOM));

    Graphics2D g2D = (Graphics2D)g;

    // Non-opaque items get no background and keep their current foreground.
    if (menuItem.isOpaque())
    {
      if (model.isArmed() ||
          (
          menuItem instanceof JMenu && model.isSelected()
          )
          )
      {
          g2D.setPaint(gp);
          g2D.fill(new Rectangle(0, 0, menuWidth, menuHeight));

          // The foreground is stored on the item itself, so the text colour chosen here stays in
          // effect until the next background pass changes it.
          menuItem.setForeground(Color.white);
      }
      else
      {
        g.setColor(menuItem.getBackground());
        g.fillRect(0, 0, menuWidth, menuHeight);

        menuItem.setForeground(SVStyle.getColor(SVStyle.COLOR_35_MENU_TEXT));
      }
      // setColor also replaces the Graphics2D paint, so restoring the old colour drops the
      // gradient before later painting.
      g.setColor(oldColor);
    }


  }
}
