/*
 * Static entry points that reach the monitor caller manager through
 * DeviceManager.getDeviceManager() to register a manager listener or list the monitors of a
 * device, and that hand out new MonitorCaller instances as Monitor.
 */
package lorlelin.service.a;

/**
 * MonitorManage: Monitor management
 *  
 */

public class MonitorManager {

	public static void setMonitorManagerListener(
			MonitorManagerListener monitorManagerListener) {
		// The manager is fetched again on each call rather than kept in a field.
		lorlelin.service.internal.a.a.MonitorCallerManager monitorCallerManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager()
				.getMonitorCallerManager();
		monitorCallerManager.setMonitorManagerListener(monitorManagerListener);
	}

	public static Monitor[] getMonitors(long deviceID) {
		lorlelin.service.internal.a.a.MonitorCallerManager monitorCallerManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager()
				.getMonitorCallerManager();
		return monitorCallerManager.getMonitors(deviceID);
	}

	public static Monitor createMonitor() {
		// Each call builds a new object; nothing here registers it with the caller manager.
		return new lorlelin.service.internal.a.a.MonitorCaller();
	}
}
