/*
 * Extends App with desktop UI operations: opening devices, URLs and help, browsing local drives,
 * starting or restarting the UI, and logout. AppRegistry.getTheAppUser returns the registered App
 * only when it implements this interface.
 */
package lorlelin.webTop.client.apps;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;

import java.awt.Frame;
import java.awt.Window;

public abstract interface UserApp  extends App
{

	public abstract void openDevice(ClientDeviceItem device);
	
	public abstract Frame getTopLevelFrame(); 

	public abstract Window getTopLevelWindow();
	
	public abstract void openURL(String url, boolean topFlag);
	
	public abstract void openHelp();
	
	public abstract void startUI();
	
	public abstract void restartUI();
	
	public abstract String getMarketingURL();

	public void openMyComputer(boolean doExplore);

	public void doLogout(boolean keepLocalData, boolean startupLoginWindow);

	
}
