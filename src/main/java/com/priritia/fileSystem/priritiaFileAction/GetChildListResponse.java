/*
 * Response holding the children of a directory as a list of GetFileInfoResponse entries, plus the
 * base response fields. Two copy constructors make deep copies, and one of them replaces the
 * action ID on the response and on every entry. The packed form is the base fields, then the entry
 * count, then each entry's own packed form; getFrom rebuilds the entries in that order.
 */
package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetChildListResponse extends AbstractResponse implements Packable {
	private static final long serialVersionUID = 7932621989267594779L;

	/**
	 * Raw list whose elements are cast to GetFileInfoResponse wherever they are read, so any other
	 * element type causes a ClassCastException in the copy constructors, toString and addTo.
	 */
	private List pririTiaFileList;

	public static final int fileActionType = FileActionType.GETCHILDLISTRESPONSE_TYPE;

	public GetChildListResponse(FileIdentifier file, int actionID, List pririTiaFileList, int result) {
		super(file, actionID, result);
		this.pririTiaFileList = pririTiaFileList;
	}

	public GetChildListResponse(FileIdentifier file, int actionID, List pririTiaFileList, int result,
		Exception e) {
		super(file, actionID, result, e);
		this.pririTiaFileList = pririTiaFileList;
	}

	public GetChildListResponse() {
		super(null, 0, 0, null);
		this.pririTiaFileList = null;
	}

	/**
	 * Deep copy: the file identifier and every entry are copied through their own copy
	 * constructors. A null list in the source becomes an empty list here.
	 */
	public GetChildListResponse(GetChildListResponse resp) {
		super(new FileIdentifier(resp.getFile()), resp.getActionID(), resp.getResult());

		pririTiaFileList = new ArrayList();
		// Copy the list
		if (resp.pririTiaFileList != null) {
			Iterator iter = resp.pririTiaFileList.iterator();
			while (iter.hasNext()) {
				GetFileInfoResponse infoResp = (GetFileInfoResponse) iter.next();
				pririTiaFileList.add(new GetFileInfoResponse(infoResp));
			}
		}
	}

	/**
	 * Same deep copy as above, except that actionId replaces the source's action ID both on this
	 * response and on every copied entry, via the entry copy constructor that takes an ID.
	 */
	public GetChildListResponse(GetChildListResponse resp, int actionId) {
		super(new FileIdentifier(resp.getFile()), actionId, resp.getResult());
		
		pririTiaFileList = new ArrayList();
		// Copy the list, assigning the given action id to every entry
		if (resp.pririTiaFileList != null) {
			Iterator iter = resp.pririTiaFileList.iterator();
			while (iter.hasNext()) {
				GetFileInfoResponse infoResp = (GetFileInfoResponse) iter.next();
				pririTiaFileList.add(new GetFileInfoResponse(infoResp,actionId));
			}
		}
	}


	public List getPririTiaFileList() {
		return pririTiaFileList;
	}

	public boolean allowUnsecuredTransmission() {
		return false;
	}

	public boolean updatesFileSystem() {
		return false;
	}

	/**
	 * Lists each child as its zero-based index and path name on its own line, for example "   0.
	 * name"; a null list prints a single "NULL children" line instead.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer(100);
		result.append(super.toString());
		result.append("\r\n");

		List children = getPririTiaFileList();
		if (children == null) {
			result.append("   ");
			result.append("NULL children");
			result.append("\r\n");
		} else {
			for (int j = 0; j < children.size(); j++) {
				GetFileInfoResponse fileInfoResponse = (GetFileInfoResponse) children.get(j);

				String name = fileInfoResponse.getFile().getPathName();
				result.append("   ");
				result.append(j);
				result.append(". ");
				result.append(name);
				result.append("\r\n");
			}
		}
		return result.toString();
	}

	public int getFileActionType() {
		return GetChildListResponse.fileActionType;
	}
	
	/**
	 * Writes a count of 0 for a null list, so an instance that is packed and then unpacked comes
	 * back with an empty list instead of null.
	 */
	public void addTo(PackedClass packed) {
		super.addTo(packed);
		
		if (pririTiaFileList == null) {
			packed.addInt(0);
			return;
		}
		packed.addInt(pririTiaFileList.size());
		Iterator iter = pririTiaFileList.iterator();
		while ( iter.hasNext() ) {
			GetFileInfoResponse fileInfoResponse = (GetFileInfoResponse)iter.next();
			fileInfoResponse.addTo(packed);
		}
	}
	
	public void getFrom(PackedClass packed) throws IOException {
		super.getFrom(packed);
		int count = packed.getInt();
		pririTiaFileList = new ArrayList();
		for (int i=0; i<count; i++) {
			// Each entry starts out with this response's file, action ID and result from the base
			// fields, and its own getFrom then reads the entry's packed data.
			GetFileInfoResponse fileInfoResponse = new GetFileInfoResponse(file, actionIDLocal, result);
			fileInfoResponse.getFrom(packed);
			pririTiaFileList.add(fileInfoResponse);
		}		
	}
}
