/*
 * Builds one row of a device table as a Vector of three UserEntry cells: tooltip, small device
 * icon, and a text cell holding the owner name, device name and status suffix. A numeric state is
 * read from the DeviceStateManager singleton for the "their stuff" tab. That state drives the
 * enabled flag, the status text and each cell's look. The constructor creates the cells once, and
 * refreshStatus rereads the state and updates those same cells in place. doDetermineState is a
 * static routine that derives a state code from connection, grant, mount and upgrade checks.
 */
package lorlelin.webTop.client.gui3.g;

import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;

import java.util.Vector;

import lorlelin.webTop.client.gui3.DeviceStateManager;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.DiskNameTracker;

public class DeviceListRow extends Vector {
	
	public static final int COLUMN_TYPE_NONE = -1;
	public static final int COLUMN_TYPE_PRIORITY = 0;
	public static final int COLUMN_TYPE_DEVICE_TYPE = 1;
	public static final int COLUMN_TYPE_DEVICE_NAME = 2;

	public static final int UNDEFINED = -1;
	
	private int deviceType;
	private boolean selected;
	private DeviceItem deviceItem;
	public boolean enabled;
	private int state;
	/**
	 * Static counter shared by every row ever built, so odd/even parity alternates across rows in
	 * creation order, not per table.
	 */
	private static int delta = 0;
	
	private UserEntry cellTip;
	private UserEntry cellIcon;
	private UserEntry cellText;
	private boolean isOddItem = false;
	
	public DeviceListRow(DeviceItem newDeviceItem) {
		
		deviceItem = newDeviceItem;
		
		deviceType = deviceItem.getType().intValue();
		
		selected = false;
		
		delta++;
		// Fixed at construction; refreshStatus never recomputes it, so a row keeps its parity for
		// life.
		isOddItem = delta % 2 == 1;
		
		// Must run before getText, which reads the state field to pick the status suffix.
		state = determineState();
		enabled = isEnabled(state);

		String tooltip = getTooltip();
		String text = getText();

		cellTip = new UserEntry(this, tooltip, state);
		cellIcon = new UserEntry(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getSmallDeviceIconID(deviceItem), tooltip, state);	
		cellText = new UserEntry(this, text, tooltip, state);
		
		// Cell order sets the element index: tooltip cell at 0, icon at 1, text at 2.
		addElement(cellTip);
		addElement(cellIcon);
		addElement(cellText);
	}
	
	private String getTooltip() {
		
		String TOKEN_PERMISSIONS = "PERMISSIONS";
		String permissionStr = GrantItemUtil.getTransmitPermissionDescription(GrantItemUtil.findGrantForRootUser(deviceItem));
		
		String tooltip = "<HTML>"+UIStrings.getStringWithTokenReplace(UIStrings.STRING_PERMISSIONS_FOR, "DEVICE", deviceItem.getName(), TOKEN_PERMISSIONS, permissionStr);
		
		// Odd rows get a trailing space before the closing tag, so consecutive rows with the same
		// device name and permissions still have differing tooltip strings.
		if (isOddItem)
			tooltip += " ";
		
		tooltip += "</HTML>";
		
		return tooltip;
	}
	
	private String getText() {
		
		String fullUserName = UserItemUtil.getFullName(deviceItem.getNode().getOwner());
		
		String statusStr = getStatusStr(state);
		
		return fullUserName + " - " + deviceItem.getName() + statusStr;
	}
	
	/**
	 * Reuses the three existing cell objects rather than replacing them, so anything holding
	 * references to this row's elements sees the update.
	 */
	public void refreshStatus() {
		
		state = determineState();
		enabled = isEnabled(state);
		
		String tooltip = getTooltip();
		String text = getText();
		
		cellTip.update(tooltip, state);
		cellIcon.update(tooltip, state);	
		cellText.update(text, tooltip, state);
	}
	
	/**
	 * State 0 returns the OK string with no leading space or parentheses; 1, 2, 4 and 8 return "
	 * (status)"; 16 and any unknown code return an empty string.
	 */
	public static String getStatusStr(int state) {
		
		switch (state) {
		
		case (0): {
			
			return UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_OK).toString();
		}
		case (1): {
			
			return " ("+UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_CONNECTING).toString()+")";
		}
		case (4): {
			
			return " ("+UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_PENDING).toString()+")";
		}
		case (2): {
			
			return " ("+UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_OFFLINE).toString()+")";
		}
		case (16): {
			
			return "";
		}
		case (8): {
			
			return " ("+UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_FAILED_MOUNT).toString()+")";
		}
		default: {
			
			return "";
		}
		}
	}
	
	/**
	 * Codes 0, 4 and 16 are enabled; 1, 2, 8 and any unknown code are disabled.
	 */
	public static boolean isEnabled(int state) {

		switch (state) {
		
		case (0): {
			
			return true;
		}
		case (1): {
			
			return false;
		}
		case (4): {
			
			return true;
		}
		case (2): {
			
			return false;
		}
		case (16): {
			
			return true;
		}
		case (8): {
			
			return false;
		}
		default: {
			
			return false;
		}
		}		
	}

	public int getState() {
		
		return state;
	}

	/**
	 * This locks only this row. The state comes from the DeviceStateManager singleton, not from doDetermineState.
	 */
	private synchronized int determineState() {
		
		return DeviceStateManager.getSingleton().getDeviceState(deviceItem, DeviceStateManager.TAB_TYPE_THEIRSTUFF);
	}
	public static int doDetermineState(DeviceItem deviceItem) {
		
		boolean isOnline = DeviceItemUtil.isConnected(deviceItem);
		
		// With no grant for the root user, every check is skipped and the result stays 0.
		int state = 0;
		
		GrantItem grant = GrantItemUtil.findGrantForRootUser(deviceItem);
		
		if (grant != null) {
			
			boolean isAccepted = grant.isAccepted();
			
			if (isOnline) {
				
				// The mount-status path is taken only for a user app with device type 14 or 11;
				// other online devices stay 0 unless an upgrade is needed.
				if ((lorlelin.webTop.client.apps.AppRegistry.isUserApp())
					&& ((deviceItem.getType().intValue() == 14) || (deviceItem.getType().intValue() == 11))) {
					
					if (NodeUtil.isNodeLocal(deviceItem.getNode())) {
						
						// Assume that, if it is local, it is not a disabled, on-LAN NAS/Disk, so set state to 'good'.
						state = 0;
					}
					else if (NodeUtil.isPririTiaDisabledNasOnLAN(deviceItem.getNode())) {
						
						state = 0;
					}
					else {
						
						// Mount status 5 maps to 8, 2 to 0, 1 and 3 to 2, and 4 to 1; any other
						// value leaves state at 0.
						int mountStatus = DiskNameTracker.getDiskNameTracker().getMountStatus(deviceItem);
						
						switch (mountStatus) {
							
							case (5): {
								
								state = 8;
								
								break;
							}
							case (2): {
								
								state = 0;
								
								break;
							}
							case (1): {
								
								state = 2;
								
								break;
							}
							case (3): {
								
								state = 2;
								
								break;
							}
							case (4): {
								
								state = 1;
								
								break;
							}
						}
					}
				}
				else {
					
					if (DeviceItemUtil.isUpgradeNeededNow(deviceItem)) {
						
						state = 16;
					}
				}
			}
			else {
				
				state = 2;
			}
			
			// Later checks override earlier ones, so priority is upgrade (16), then not accepted
			// (4), then the online or offline result. For example, an offline device with an
			// unaccepted grant and no pending upgrade goes 2, then 4.
			if (!isAccepted)
				state = 4;
			
			// Override whatever above with the highest level status...
			if (DeviceItemUtil.isUpgradeNeededNow(deviceItem))
				state = 16;
		}
		
		return state;
	}
	
	public void setSelected(boolean newSelectionState) {
		
		selected = newSelectionState;
	}
	
	public boolean isSelected() {
	
		return selected;
	}
	
	/**
	 * Joins owner name and device name with no separator, unlike getText, which puts " - " between
	 * them.
	 */
	public String getNameString() {
		
		return UserItemUtil.getFullName(deviceItem.getNode().getOwner()) + deviceItem.getName();
	}
	
	public String getSharedByString() {
		
		return UserItemUtil.getFullName(deviceItem.getNode().getOwner());
	}

	public int getDeviceType() {
		
		return deviceType;
	}
	
	public int getPriority() {
		
		return deviceItem.getPriorityAttribute();
	}

	public DeviceItem getAssociatedDeviceItem() {
		
		return deviceItem;
	}
}
