/*
 * Shows a one-item popup menu below a component as soon as it is constructed. Choosing that item
 * opens an information dialog that displays the stored explanation text.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SVWhyDisabledContextMenu implements ActionListener
{
    private Component parent; 
    private String reasonForDisabling;
    private JPopupMenu popupMenu;
    private SVStyleMenuItem whyMenuItem;

    SVWhyDisabledContextMenu(Component parentIn, String reasonForDisablingIn)
    {
      parent = parentIn;
      reasonForDisabling = reasonForDisablingIn;
      popupMenu = new JPopupMenu();	
      whyMenuItem = new SVStyleMenuItem(UIStrings.STRING_WHY_DISABLED_WHY_MENU_ITEM, SVStyle.FONT_BUTTON_STANDARD);
      whyMenuItem.addActionListener(this);
      popupMenu.add(whyMenuItem);
      // The popup opens 10 pixels in from the component's left edge, just below its bottom edge.
      popupMenu.show(parent, 10, parent.getHeight() );
    }

    public void actionPerformed(ActionEvent e)
    {
      if(e.getSource() == whyMenuItem){
	// The explanation is passed through internationalizeText with the same flags that the style
	// buttons' setText uses for text not starting with <HTML>.
	SVOptionPane.showMessageDialog( parent, new SVNonConstantString(SVStyle.internationalizeText( reasonForDisabling, true, false )), UIStrings.STRING_WHY_DISABLED_MESSAGE_TITLE, JOptionPane.INFORMATION_MESSAGE );
      }
    }
}
