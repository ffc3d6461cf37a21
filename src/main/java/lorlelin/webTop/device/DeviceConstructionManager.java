/*
 * Opens devices chosen by the user, each on its own background thread, while a shared busy window
 * stays up as long as its open count is above zero. openDeviceWithGui starts an OpenDeviceTask,
 * which skips a device that is already being opened, shows the busy window, calls openDevice and
 * then lowers the count again. openDevice branches on device type and locality: local folders go
 * straight to the system file browser, and a local desktop is refused. Remote folders must be
 * reached through a mounted drive, while desktop and video devices get their own client windows.
 * Failure paths call stopGui and show a message dialog.
 */
package lorlelin.webTop.device;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;

import java.util.Vector;

import javax.swing.JFrame;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.DiskNameTracker;
import lorlelin.webTop.device.disksharing.diskClient.driveMounting.DriveMountingManager;

public class DeviceConstructionManager
{
	/**
	 * Created lazily by the synchronized getInstance, so all callers share one instance and one
	 * busy window.
	 */
	private static DeviceConstructionManager deviceConstructionManager;

	public synchronized static DeviceConstructionManager getInstance()
	{
		if (deviceConstructionManager == null)
		{
			deviceConstructionManager = new DeviceConstructionManager();
		}
		return deviceConstructionManager;
	}

	private DeviceConstructionManager()
	{
	}

	class OpenDeviceTask implements Runnable
	{
		private ClientDeviceItem clientDeviceItem;

		public OpenDeviceTask(ClientDeviceItem clientDeviceItem)
		{
			this.clientDeviceItem = clientDeviceItem;
			// The constructor starts the thread itself, so creating the task is enough to begin
			// opening.
			Thread thread = new Thread(this);
			thread.start();
		}

		public void run()
		{
			//before opening the device assure that it is not already being opened...
			if (pendingDevicesBeingOpened.indexOf(clientDeviceItem) != -1)
			{
				//the device is already being open so move gui to front
				moveGuiToFront();
				return;
			}
			// Duplicate detection relies on ClientDeviceItem equality through Vector.indexOf; the
			// entry stays until this open finishes, whether or not it succeeds.
			pendingDevicesBeingOpened.addElement(clientDeviceItem);
			
			startGui();

			try
			{
				openDevice(clientDeviceItem, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Runs after every open, successful or not. Failure paths inside openDevice have
			// already called stopGui once, and its clamp keeps the count from going below zero.
			stopGui();
			
			pendingDevicesBeingOpened.removeElement(clientDeviceItem);
		}
	}

	//maintain a vector of devices being opened, so that no device is open multiple times and to allow
	// the gui to readdress the window that is already doing the opening...
	private Vector pendingDevicesBeingOpened = new Vector(2, 2);
	
	private BusyFrame busyFrame;

	public boolean openDeviceWithGui(ClientDeviceItem clientDeviceItem)
	{
		//start a task and open the device if it is not being already open
		new OpenDeviceTask(clientDeviceItem);
		
		return true;
	}
	
	/**
	 * Number of opens in progress; the busy window is wanted while this is above zero.
	 */
	int busyCount= 0;
	
	private synchronized void moveGuiToFront()
	{
		if(busyCount <=0)
			return;
		
		if(busyFrame==null)
			return;
		
		busyFrame.toFront();
	}

	private synchronized void startGui()
	{
		busyCount++;
		
		// Runs later on the event thread, so it checks busyCount again there: if the opens
		// finished before it ran, it closes the frame instead of creating one.
		Runnable r= new Runnable()
		{
			public void run()
			{
				if(busyCount >0)
				{
					if(busyFrame==null)
					{
						busyFrame= new BusyFrame();
					}
				}
				
				if(busyCount==0)
				{
					if(busyFrame!=null)
					{
						busyFrame.end();
						busyFrame=null;
					}
				}
			}
		};
		
		ThreadUtil.runOnEventThread(r);
	}
	
	private synchronized void stopGui()
	{
		busyCount--;
		
		if(busyCount<=0)
		{
			// Keeps the count at zero or above when stopGui is called more often than startGui.
			busyCount=0;
		}
		
		if(busyCount==0)
		{
			if(busyFrame!=null)
			{
				busyFrame.end();
				busyFrame=null;
			}
		}
	}

	private boolean openDevice(ClientDeviceItem clientDeviceItem, String startingPath)
	{
		if (clientDeviceItem == null)
		{
			throw new IllegalArgumentException("Cannot open a null device");
		}
		
		boolean isLocalDevice = NodeUtil.isNodeLocal(clientDeviceItem.getNode());
		// Type codes follow the comments below: 10 desktop, 11 and 14 folders, 12 video, the same
		// codes DeviceAccessControl gates.
		int deviceType = (int) clientDeviceItem.getType().longValue();
		
		//special case local devices: folders (11, 14) are opened directly, the desktop (10) can't be opened
		if (isLocalDevice)
		{
			if (deviceType == 11 || deviceType == 14)
			{
				String locationStr = clientDeviceItem.getLocationStr();
				System.out.println("Opening folder device: " + locationStr);
				openBrowser(locationStr, true);
				return true;
			}
			else if (deviceType == 10)
			{
				// Each refusal or failure lowers the busy count before showing its message and
				// returning false.
				stopGui();
				
				SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
						UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_SELECTED,
						UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
				return false;
			}
		}
		
		//test for local node status:
		boolean isLocalNodeOnline= true;
		if (!isLocalNodeOnline)
		{
			stopGui();

			SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
					.getTopLevelFrame(),
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_NOT_CONNECTED,
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
			return false;
		}
		com.priritia.fileSystem.integration.ParticipantSessions
				.getParticipant(clientDeviceItem);
		boolean isDeviceOnline= true;
		
		if (!isDeviceOnline)
		{
			stopGui();

			SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
					.getTopLevelFrame(),
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_OFFLINE,
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
			return false;
		}
		//now open the object by its type:
		boolean result = false;
		switch (deviceType)
		{
		case 10:
			System.out.println("Opening desktop device");
			result = openDesktopDevice(clientDeviceItem);
			break;
		case 11:
		case 14:
			// Local folders use their stored location, and remote ones use the path of their
			// locally mounted drive; null means no local path is known.
			String str = null;
			if(isLocalDevice)
			{
				//open a folder on the local area network
				str = clientDeviceItem.getLocationStr();
			}
			else
			{
				//open the folder through its locally mounted drive
				str = DiskNameTracker.getDiskNameTracker().getLocalPath(clientDeviceItem);
			}
			
			if(str==null)
			{
				stopGui();
				SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
				UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_FOLDER_UNFINISHED,
				UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
				return false;
			}
			// The first character of the path is taken as the drive letter, e.g. 'Z' for
			// "Z:\share".
			char driveletter = str.charAt(0);
			
			//status 2 means the drive is mounted
			if(DriveMountingManager.getCurrentMountStatus(driveletter)!=DriveMountingManager.MOUNT_STATUS_MOUNTED)
			{
				//the drive is not mounted, show the unfinished message...
				stopGui();
				SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
				UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_FOLDER_UNFINISHED,
				UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
				return false;
			}
			//then the drive is mounted:
			System.out.println("Opening drive device: " + str);
			openBrowser(str, true);
			result = true;
			
			break;
		case 12:
			System.out.println("Opening video device.");
			result = openVideoDevice(clientDeviceItem);
			break;
		default:
			System.out.println("Unknown device type: " + deviceType);
		}
		
		// Reached with false when a desktop or video client fails to start, and for an unknown
		// type, which never sets result.
		if(!result)
		{
			stopGui();
			
			SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser()
					.getTopLevelFrame(),
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_BUSY,
					UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);
		}
		
		return result;
	}
	
	public static void openBrowser(String url, boolean addQuotes)
	{
		String command = null;
		if(addQuotes)
		{
			command = "explorer \"" + url + "\"";
		}
		else
		{
		    command = "explorer " + url;
		}
		try
		{
			// The process is started without waiting for it or reading its output; launch errors
			// are only printed.
			Runtime.getRuntime().exec(command);
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
	}

	/**
	 * Returns the path up to and including its first '/' or '\', whichever comes first; null stays
	 * null, and a path without separators is returned whole. For "share/a\b", slash is 5 and
	 * backslash is 7, giving "share/"; "C:\dir" gives "C:\".
	 */
	public static String getRootPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		int slash = path.indexOf('/');
		int backslash = path.indexOf('\\');
		if (slash == -1 && backslash == -1)
		{
			return path;
		}
		else
		{
			if (slash == -1)
			{
				slash = backslash;
			}
			if (backslash != -1 && backslash < slash)
			{
				slash = backslash;
			}
			return path.substring(0, slash + 1);
		}
	}

	/**
	 * If a frame for this device is already open, it is shown and reused; otherwise a new
	 * ManagementFrame is initialized with the current authentication, and on failure it is removed
	 * from the active list and false is returned.
	 */
	public boolean openDesktopDevice(ClientDeviceItem clientDeviceItem)
	{
		//look to see if the desktop device (for this node) is already open
		// and show it front and return true...
		if (lorlelin.webTop.device.fastDesktop.client.ManagementFrame.showIfAlreadyOpened(clientDeviceItem))
		{
			return true;
		}
		lorlelin.webTop.device.fastDesktop.client.ManagementFrame managementFrame = new lorlelin.webTop.device.fastDesktop.client.ManagementFrame();
		boolean initSuccessFlag = managementFrame.initialize(clientDeviceItem,
				AuthorizationUtil.getAuthentication());
		if (!initSuccessFlag)
		{
			lorlelin.webTop.device.fastDesktop.client.ManagementFrame.removeFromActiveList(managementFrame);
			return false;
		}
		managementFrame.show();
		// Restores the frame from a minimized or maximized state before bringing it to the front.
		managementFrame.setExtendedState(JFrame.NORMAL);
		managementFrame.toFront();
		return true;
	}

	/**
	 * Same pattern as openDesktopDevice but with VideoClient; the window is packed to its
	 * preferred size before it is shown.
	 */
	public boolean openVideoDevice(ClientDeviceItem clientDeviceItem)
	{
		//look to see if the video device is already open and show it front and return true
		if(lorlelin.webTop.device.video.VideoClient.showIfAlreadyOpened(clientDeviceItem))
		{
			return true;
		}
		System.out.println("opening Video Device");
		lorlelin.webTop.device.video.VideoClient videoClient= new lorlelin.webTop.device.video.VideoClient();
		boolean startSuccess= videoClient.initialize(clientDeviceItem, AuthorizationUtil.getAuthentication());
		if(!startSuccess)
		{
			lorlelin.webTop.device.video.VideoClient.removeFromActiveList(videoClient);
			return false;
		}
		videoClient.pack();
		videoClient.show();
		videoClient.toFront();

		return true;
	}

}
