/*
 * Collects disk-size answers from several file-info responses into one reply. A caller registers
 * the expected action IDs with addActionID, and each arriving response passed to sumDiskSize adds
 * its free and total sizes and removes its ID. isAllFilled turns true when no IDs remain, after
 * which prepareForSend writes the totals into the name-value map. For example, two answers with
 * diskFreeSize 100 and 250 leave sharedFreeSize at 350. The totals and the pending IDs also travel
 * in the packed form.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.StringUtil;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * @conent
 *         - diskFreeSize
 *         - diskTotalSize
 */
public class GetDiskInfoResponse extends GetFileInfoResponse implements Packable {

	public static final int fileActionType = FileActionType.GETDISKINFORESPONSE_TYPE;

	/**
	 * Action IDs still waiting for an answer; duplicates are allowed, and each removal takes out
	 * only one occurrence.
	 */
	private List actionIDList = new ArrayList();

	// aggregated data sizes
	private long sharedFreeSize = 0;
	private long sharedTotalSize = 0;
	private int sharedBlocksPerUnit = 0;
	private int sharedSizePerBlock = 0;

	public GetDiskInfoResponse() {
	}

	public GetDiskInfoResponse(FileIdentifier file, int actionID, Hashtable nameValuePairs, int result,
			Exception e) {
		super(file, actionID, nameValuePairs, result, e);
	}

	public GetDiskInfoResponse(FileIdentifier file, int actionID, Hashtable nameValuePairs, int result) {
		super(file, actionID, nameValuePairs, result);
	}

	public GetDiskInfoResponse(GetFileInfoResponse fileInfoResponse, int actionId) {
		super(fileInfoResponse, actionId);
	}

	public GetDiskInfoResponse(GetFileInfoResponse fileInfoResponse) {
		super(fileInfoResponse);
	}

	public int getFileActionType() {
		return GetDiskInfoResponse.fileActionType;
	}

	public void addActionID(int actionID) {
		// Boxing matters here: removeActionID passes an Integer so that List.remove(Object) is
		// chosen and drops the matching value. A plain int would call remove(int) and delete by
		// position instead.
		actionIDList.add(new Integer(actionID));
	}

	public boolean hasActionID(int actionID) {
		return actionIDList.contains(new Integer(actionID));
	}

	public void removeActionID(int actionID) {
		actionIDList.remove(new Integer(actionID));
	}

	/**
	 * True as soon as the pending list is empty, which includes a fresh instance with no IDs
	 * registered.
	 */
	public boolean isAllFilled() {
		return actionIDList.size() == 0;
	}

	public void sumDiskSize(GetFileInfoResponse response) {
		// Free and total sizes are summed, while the block values below are overwritten, so the
		// last response that carries them wins. Empty values are skipped, and 0 is passed as the
		// fallback for parsing.
		if (!StringUtil.isEmpty(response.getValue("diskFreeSize")))
			sharedFreeSize += StringUtil.toLong(response.getValue("diskFreeSize"), 0L);

		if (!StringUtil.isEmpty(response.getValue("diskTotalSize")))
			sharedTotalSize += StringUtil.toLong(response.getValue("diskTotalSize"), 0L);

		if (!StringUtil.isEmpty(response.getValue("diskBlocksPerUnit")))
			sharedBlocksPerUnit = StringUtil.toInt(response.getValue("diskBlocksPerUnit"), 0);

		if (!StringUtil.isEmpty(response.getValue("diskSizePerBlock")))
			sharedSizePerBlock = StringUtil.toInt(response.getValue("diskSizePerBlock"), 0);

		// The ID is removed even if the response carried none of the four values; an ID that was
		// never registered leaves the list unchanged.
		removeActionID(response.getActionID());
	}

	/**
	 * Must run after the last sumDiskSize call, because the map receives a snapshot of the totals
	 * as strings and is not updated by later sums.
	 */
	public void prepareForSend() {
		final Map nameValuePairs = getNameValuePairs();
		nameValuePairs.put("diskFreeSize", String.valueOf(sharedFreeSize));
		nameValuePairs.put("diskTotalSize", String.valueOf(sharedTotalSize));
		nameValuePairs.put("diskBlocksPerUnit", String.valueOf(sharedBlocksPerUnit));
		nameValuePairs.put("diskSizePerBlock", String.valueOf(sharedSizePerBlock));
	}

	/**
	 * After the inherited fields come the two long sizes, the two int block values, then the
	 * pending-ID count and each ID; getFrom reads them in this order.
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);

		packed.addLong(sharedFreeSize);
		packed.addLong(sharedTotalSize);

		packed.addInt(sharedBlocksPerUnit);
		packed.addInt(sharedSizePerBlock);

		packed.addInt(actionIDList.size());
		for (int i = 0; i < actionIDList.size(); i++) {
			packed.addInt(((Integer) actionIDList.get(i)).intValue());
		}
	}

	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);

		sharedFreeSize = packed.getLong();
		sharedTotalSize = packed.getLong();

		sharedBlocksPerUnit = packed.getInt();
		sharedSizePerBlock = packed.getInt();

		// Read IDs are appended to whatever the list already holds rather than replacing it.
		final int len = packed.getInt();
		for (int i = 0; i < len; i++) {
			actionIDList.add(new Integer(packed.getInt()));
		}
	}
}
