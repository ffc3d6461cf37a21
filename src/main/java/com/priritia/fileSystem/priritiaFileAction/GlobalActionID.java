package com.priritia.fileSystem.priritiaFileAction;

/**
 * This class manages giving out a file action IDs. It has a single thread safe method
 * to manage this account which is {@link #createNewID()}.
 * See actionID in {@link PririTiaFileAction} for a description of what
 * a action ID is.
 * 
 *
 */
public final class GlobalActionID 
{
	private static final GlobalActionID globalID = new GlobalActionID();
	
	private int actionID = 0;
	
	/**
	 * Don't want someone else creating their own singleton
	 */
	private GlobalActionID()
	{
		super();
	}
	
	/**
	 * Thread safe method to get unique action IDs for this viewpoint. It stores in
	 * the variable actionID the value of the next action ID. Whenever actionID
	 * reaches Integer.MAX_VALUE it starts again with "1"
	 * @return the action ID. This is always greater than PririTiaFileAction#ACTIONID_RESPONSE_UNSOLICITED.
	 */
	public synchronized int createNewID()
	{
		// When the counter reaches Integer.MAX_VALUE it restarts at ACTIONID_RESPONSE_UNSOLICITED
		// (0), so the next ID is 1. IDs are therefore always above 0, and the first call returns
		// 1.
		if(actionID == Integer.MAX_VALUE)
			actionID = PririTiaFileAction.ACTIONID_RESPONSE_UNSOLICITED;
		return ++actionID;
	}
	
	
	/**
	 * Package-private, so only classes in this package can draw IDs.
	 */
	static GlobalActionID getInstance()
	{
		return globalID;
	}
	
}
