/*
 * Serializable wrapper around one query object of any type; that object must itself be
 * serializable.
 */
package com.priritia.communication.authorization;

import java.io.Serializable;

public class FinderRequest implements Serializable
{
	private static final long serialVersionUID = 1691148600408516286L;
	private Object queryObject;

	public Object getQueryObject()
	{
		return queryObject;
	}

	public void setQueryObject(Object queryObject)
	{
		this.queryObject = queryObject;
	}

}
