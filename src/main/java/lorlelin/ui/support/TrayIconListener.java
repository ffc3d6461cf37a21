/*
 * Callbacks for tray mouse clicks and menu item selections.
 */
package lorlelin.ui.support;

public interface TrayIconListener {
	public void onMouseLeft();

	public void onMouseRight();

	public void onMouseDoubleLeft();

	public void onMouseDoubleRight();

	public void onMenuItemSelect(int menuItemId);
}
