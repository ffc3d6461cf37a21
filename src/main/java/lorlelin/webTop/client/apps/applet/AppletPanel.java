/*
 * Contract for a panel that is set up with a DeviceOpener, reacts to connection changes and
 * exposes its JPanel.
 */
package lorlelin.webTop.client.apps.applet;

import javax.swing.JPanel;

public interface AppletPanel {
	public void initialize(DeviceOpener deviceOpener);
	public void onConnectionStatusChanged(boolean isConnected);
	public void updateDisplayedData();
	public JPanel getJPanel();
}
