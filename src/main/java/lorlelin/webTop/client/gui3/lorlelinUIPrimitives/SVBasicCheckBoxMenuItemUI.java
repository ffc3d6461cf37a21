package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The check box menu item look SVStyle installs by name ("CheckBoxMenuItemUI"): the menu item look
 * of SVStyleBasicMenuItemUI, with the check box menu item's own property prefix.
 */
public class SVBasicCheckBoxMenuItemUI extends SVStyleBasicMenuItemUI
{
  public static ComponentUI createUI(JComponent x)
  {
    return new SVBasicCheckBoxMenuItemUI();
  }

  protected String getPropertyPrefix()
  {
    return "CheckBoxMenuItem";
  }
}
