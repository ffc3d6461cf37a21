package lorlelin.webTop.client.gui3.b;

/**
 * Actions that can be carried out on the home frame.
 */

public interface HomeFrameActions {
	public void openSecurityMonitor();
	public void updateToolbarButtons();
	
	public void doLogout();
	public void doMinimize();
	/**
	 * Tabs are addressed by number; which numbers are valid is up to the implementer.
	 */
	public void setSelectedTab(int tabNumber); 
	public void updateTab(int tabNumber); 
}
