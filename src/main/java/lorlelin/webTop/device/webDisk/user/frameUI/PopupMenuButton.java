/*
 * A styled button that, when pressed, drops a popup of mutually exclusive check-box options
 * directly below itself and remembers which option is chosen. setMenuOptions must run first. It
 * builds the items in one ButtonGroup, checks the initial choice and registers the button as its
 * own mouse listener. Each press builds a fresh JPopupMenu from those items. Choosing one stores
 * its index and sends a new ActionEvent to every action listener of the button, carrying the index
 * as the id and "menuSelect" as the command.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckboxMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class PopupMenuButton extends SVStyleButton implements ActionListener, MouseListener {

    private int selectedItemIndex = 0;
    private JCheckBoxMenuItem[] menuItems;

    public PopupMenuButton(SVStringID textID, int fontID, int iconID) {
        super(textID, fontID, iconID);
    }

    public PopupMenuButton(SVStringID textID, SVStringID tooltipID, int fontID, int iconID) {
        super(textID, tooltipID, fontID, iconID);
    }

    /**
     * Keeps a repeated setMenuOptions call from adding this button as a mouse listener again,
     * which would make mousePressed run twice for one press.
     */
    boolean isMouseListenerSet = false;

    public void setMenuOptions(SVStringID[] menuOptions, int selectedIndex) {
        if (!isMouseListenerSet) {
            addMouseListener(this);
        }
        isMouseListenerSet = true;

        ButtonGroup group = new ButtonGroup();
        // Replaces any earlier items with a new set, so a later call fully swaps the options.
        menuItems = new SVStyleCheckboxMenuItem[menuOptions.length];
        for (int i = 0; i < menuOptions.length; i++) {
            menuItems[i] = new SVStyleCheckboxMenuItem(menuOptions[i], SVStyle.FONT_BUTTON_STANDARD, null, null);
            group.add(menuItems[i]);
        }
        // selectedIndex must be a valid index, for example 0 to 2 for three options, or this
        // throws ArrayIndexOutOfBoundsException; an empty options array always throws here.
        menuItems[selectedIndex].setSelected(true);
        setSelectedItemIndex(selectedIndex);
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        // Only stores the index and leaves the check marks unchanged; the next mouse press syncs
        // the checked item to this value.
        this.selectedItemIndex = selectedItemIndex;
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        Object source = e.getSource();
        for (int i = 0;
                i < menuItems.length;
                i++) {
            JCheckBoxMenuItem menuItem = menuItems[ i];
            // Identity comparison against the item array decides which option fired; events from
            // any other source are ignored.
            if (source == menuItem) {
                setSelectedItemIndex(i);
                // The event id carries the chosen index, so picking the third option sends id 2 to
                // listeners.
                ActionEvent actionEvent = new ActionEvent(this, i, "menuSelect");
                ActionListener[] listeners = getActionListeners();
                for (int j = 0;
                        j < listeners.length;
                        j++) {
                    ActionListener listener = listeners[ j];
                    listener.actionPerformed(actionEvent);
                }
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Opens on press rather than click. The same item objects are reused, and adding one to the
     * new menu moves it out of any earlier menu, because a Swing component has only one parent.
     */
    public void mousePressed(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        for (int i = 0;
                i < menuItems.length;
                i++) {
            JCheckBoxMenuItem menuItem = menuItems[ i];
            popupMenu.add(menuItem);
            // avoid registering this listener more than once per item
            menuItem.removeActionListener(this);
            menuItem.addActionListener(this);
        }
        // Re-checks the stored choice, which may have been changed through setSelectedItemIndex
        // since the last popup.
        menuItems[ selectedItemIndex].setSelected(true);
        // Placed at x 0 and y equal to the button height, so the menu opens flush under the
        // button's lower edge.
        popupMenu.show(this, 0, getHeight());
    }
}
