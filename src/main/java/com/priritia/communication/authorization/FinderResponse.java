/*
 * Serializable reply pairing a response code with the list of data objects a find returned, set
 * and read through plain accessors.
 */
package com.priritia.communication.authorization;

import java.io.Serializable;
import java.util.List;

public class FinderResponse implements Serializable
{
	private static final long serialVersionUID = 9148136454739213354L;
	private int responseCode;
	/**
	 * Stored and returned as given, with no copy; it stays null until set.
	 */
	private List returnDataObjects;

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public List getReturnDataObjects()
	{
		return returnDataObjects;
	}

	public void setReturnDataObjects(List returnDataObjects)
	{
		this.returnDataObjects = returnDataObjects;
	}
}
