/*
 * Records one tracked file for one owner: its hash, its name, optional device and file IDs, and a
 * list of TrackingUsage records for the user-and-node pairs it was granted to. TrackingManager
 * creates these entries, finds them by IDs or by hash, and asks them for browse or access
 * decisions. Both decisions pass the Rule an array copy of the usages, and only an allowed access
 * can add a usage. The rule is transient, so a deserialized entry has a null rule until
 * TrackingManager.reapplyRule sets it. The hash, name, IDs and usages are serialized.
 */
package lorlelin.webTop.device.disksharing.util.drm.tracking;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.util.drm.HashCalculation;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.Rule;

public class TrackingSource implements Serializable
{
	static final long serialVersionUID = 7316888618747752867L;

	private long ownerUserID = Long.MIN_VALUE;
	/**
	 * Long.MIN_VALUE means not yet bound to a device file. The four-argument constructor leaves
	 * both IDs at this value, and setFileInfo sets them later.
	 */
	private long deviceID = Long.MIN_VALUE;
	private long fileID = Long.MIN_VALUE;
	private byte[] hash = null;
	private String filename = null;

	private transient Rule rule = null;
	/**
	 * Holds TrackingUsage objects, at most one per user-and-node pair, because isAccessAllow adds
	 * only pairs it has not seen before.
	 */
	private Vector trackingUsages = null;

	/**
	 * Used when only a file's hash is known; the usage list starts empty and grows in steps of 5.
	 */
	public TrackingSource(long ownerUserID, byte[] hash, String filename, Rule rule)
	{
		this.ownerUserID = ownerUserID;
		this.hash = hash;
		this.filename = filename;
		this.rule = rule;
		trackingUsages = new Vector(5, 5);
	}

	public TrackingSource(long ownerUserID, long deviceID, long fileID, byte[] hash, String filename, Rule rule)
	{
		this.ownerUserID = ownerUserID;
		this.deviceID = deviceID;
		this.fileID = fileID;
		this.hash = hash;
		this.filename = filename;
		this.rule = rule;
		trackingUsages = new Vector(5, 5);
	}

	/**
	 * Binds an entry that was found by hash to the caller's device and file, so TrackingManager's
	 * ID-only lookup finds it afterwards.
	 */
	public synchronized void setFileInfo(long deviceID, long fileID)
	{
		this.deviceID = deviceID;
		this.fileID = fileID;
	}

	public synchronized long getOwnerUserID()
	{
		return ownerUserID;
	}

	public synchronized long getDeviceID()
	{
		return deviceID;
	}

	public synchronized long getFileID()
	{
		return fileID;
	}

	public String getFilename()
	{
		return filename;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public synchronized Rule getRule()
	{
		return rule;
	}

	public synchronized void setRule(Rule rule)
	{
		this.rule = rule;
	}

	/**
	 * Delegates to HashCalculation.compare, so a null on either side counts as a mismatch.
	 */
	public boolean compareHash(byte[] hashToCompare)
	{
		return HashCalculation.compare(hash, hashToCompare);
	}

	/**
	 * Checks for browse permissions.
	 */
	public synchronized boolean isBrowseAllow(long accessorUserID, long accessorNodeID)
	{
		TrackingUsage[] usages = new TrackingUsage[trackingUsages.size()];
		for (int i = 0; i < trackingUsages.size(); i++)
		{
			usages[i] = (TrackingUsage) trackingUsages.elementAt(i);
		}
		// This decision adds no usage, whatever the rule returns.
		boolean b = rule.isAllow(ownerUserID, accessorUserID, accessorNodeID, usages);
		print(b);
		return b;
	}

	/**
	 * Checks for access permissions and records the accessor's usage when allowed.
	 */
	public synchronized boolean isAccessAllow(long accessorUserID, long accessorNodeID)
	{
		TrackingUsage[] usages = new TrackingUsage[trackingUsages.size()];
		for (int i = 0; i < trackingUsages.size(); i++)
		{
			usages[i] = (TrackingUsage) trackingUsages.elementAt(i);
		}
		// On a grant, a usage is added only when no existing usage matches both user and node.
		// Repeat grants return true and leave the list unchanged. User 7 on node 3 and then on
		// node 4 gives two usages, and node 3 again still gives two.
		if (rule.isAllow(ownerUserID, accessorUserID, accessorNodeID, usages))
		{
			// qualifies, so record information
			TrackingUsage trackingUsage = null;
			for (int i = 0; i < trackingUsages.size(); i++)
			{
				trackingUsage = (TrackingUsage) trackingUsages.elementAt(i);
				if (trackingUsage.getAccesorUserID() == accessorUserID &&
					trackingUsage.getAccessorNodeID() == accessorNodeID)
				{
					print(true);
					return true;
				}
			}

			// this user information is not found, so add information
			TrackingUsage u = new TrackingUsage(accessorUserID, accessorNodeID);
			// Stamps the first grant for this pair in milliseconds; later grants to the same pair
			// do not update it.
			u.setLastDateChecked(System.currentTimeMillis());
			trackingUsages.addElement(u);
			print(true);
			return true;
		}
		else
		{
			print(false);
			return false;
		}
	}

	/**
	 * Prints the full state after every decision. It reads the rule's extension, so it needs the
	 * rule to be set, just as the decisions do.
	 */
	public synchronized void print(boolean status)
	{
		System.out.println("TrackingSource (status): " + status);
		System.out.println("TrackingSource (ownerUserID): " + ownerUserID);
		System.out.println("TrackingSource (deviceID): " + deviceID);
		System.out.println("TrackingSource (fileID): " + fileID);
		System.out.println("TrackingSource (hash): " + HashCalculation.toString(hash));
		System.out.println("TrackingSource (rule): " + rule.getFileExtention());
		System.out.println("TrackingSource (usages): " + trackingUsages.size());
		TrackingUsage trackingUsage = null;
		for (int i = 0; i < trackingUsages.size(); i++)
		{
			trackingUsage = (TrackingUsage) trackingUsages.elementAt(i);
			System.out.println("TrackingSource (usage) " + (i + 1) + ": " + trackingUsage.getAccesorUserID() + " : " + trackingUsage.getAccessorNodeID() + " : " + new Date(trackingUsage.getLastDateChecked()));
		}
	}
}
