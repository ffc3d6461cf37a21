/*
 * Holds the data of one table cell: a state made of bit flags, an optional icon id, text, a
 * tooltip, and a link back to its DeviceListRow. The flags are powers of two, with STATE_NORMAL as
 * 0 for none set. Each set method adds or subtracts its flag only when the bit is absent or
 * present, so repeated calls never change another bit. The renderer matches getState against
 * single constants, so combined states take its default branch.
 */
package lorlelin.webTop.client.gui3.g;

public class UserEntry
{
	public static final int NO_ICON = -1;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_OFFLINE = 2;
	public static final int STATE_PENDING = 4;
	public static final int STATE_FAILED_MOUNT = 8;
	public static final int STATE_UNAVAILABLE_UNTIL_UPGRADE = 16;
	/**
	 * Sum of flags, for example OFFLINE plus PENDING gives 6. UNAVAILABLE_UNTIL_UPGRADE has no
	 * setter and is set only through a constructor or update.
	 */
	private int state;
	private int iconID;
	private String text;
	private String toolTip;
	/**
	 * Public and read directly by the renderer and the selection model for its enabled flag.
	 */
	public DeviceListRow rowIBelongTo;
	
	public UserEntry(final DeviceListRow newRowIBelongTo, final String newToolTip, final int newState)
	{
		rowIBelongTo = newRowIBelongTo;
		state = newState;
		iconID = NO_ICON;
		text = "";
		toolTip = newToolTip;
	}
	
	/**
	 * An icon entry, whose text starts empty.
	 */
	public UserEntry(final DeviceListRow newRowIBelongTo, final int newIconID, final String newToolTip, final int newState)
	{
		rowIBelongTo = newRowIBelongTo;
		state = newState;
		iconID = newIconID;
		text = "";
		toolTip = newToolTip;
	}
	
	public UserEntry(final DeviceListRow newRowIBelongTo, final String newText, final String newToolTip, final int newState)
	{
		rowIBelongTo = newRowIBelongTo;
		state = newState;
		iconID = NO_ICON;
		text = newText;
		toolTip = newToolTip;
	}


	/**
	 * Replaces the whole state rather than merging flags, and leaves the icon and the row
	 * unchanged.
	 */
	public void update(final String newText, String newToolTip, final int newState)
	{
		state = newState;
		text = newText;
		toolTip = newToolTip;
	}
	
	public void update(String newToolTip, final int newState)
	{
		state = newState;
		toolTip = newToolTip;
	}
	
	public int getIconID()
	{
		return iconID;
	}
	
	public String getText()
	{
		return text;
	}

	public int getState()
	{
		return state;
	}

	public boolean isOnline()
	{
		// Only the offline bit counts, so a connecting entry (state 1) still reports online.
		return ((state & STATE_OFFLINE) == 0);
	}
	
	public boolean isPending()
	{
		return ((state & STATE_PENDING) == STATE_PENDING);
	}
	
	public boolean isConnecting()
	{
		return ((state & STATE_CONNECTING) == STATE_CONNECTING);
	}
	
	public boolean isFailedMount()
	{
		return ((state & STATE_FAILED_MOUNT) == STATE_FAILED_MOUNT);
	}
	
	public String getToolTip()
	{
		return toolTip;
	}
	
	public void setOffline(boolean offline)
	{
		if (offline)
		{
			// The guard keeps the addition from carrying into the next bit. Without it, state 2
			// plus 2 would become 4, which reads as pending.
			if ((state & STATE_OFFLINE) == 0)
			{
				state += STATE_OFFLINE;
			}
		}
		else
		{
			if ((state & STATE_OFFLINE) == STATE_OFFLINE)
			{
				state -= STATE_OFFLINE;
			}
		}
	}
	
	public void setConnecting(boolean connecting)
	{
		if (connecting)
		{
			if ((state & STATE_CONNECTING) == 0)
			{
				state += STATE_CONNECTING;
			}
		}
		else
		{
			if ((state & STATE_CONNECTING) == STATE_CONNECTING)
			{
				state -= STATE_CONNECTING;
			}
		}
	}
	
	public void setPending(boolean pending)
	{
		if (pending)
		{
			if ((state & STATE_PENDING) == 0)
			{
				state += STATE_PENDING;
			}
		}
		else
		{
			if ((state & STATE_PENDING) == STATE_PENDING)
			{
				state -= STATE_PENDING;
			}
		}
	}
	
	public void setFailedMount(boolean failed)
	{
		if (failed)
		{
			if ((state & STATE_FAILED_MOUNT) == 0)
			{
				state += STATE_FAILED_MOUNT;
			}
		}
		else
		{
			if ((state & STATE_FAILED_MOUNT) == STATE_FAILED_MOUNT)
			{
				state -= STATE_FAILED_MOUNT;
			}
		}
	}
}
