package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;

/**
 * Basic interface that is implemented by all action requests and
 * responses.
 *
 */
public abstract interface PririTiaFileAction {
	
	/**
	 * Indicates a action response to a message that was never sent with a specific ID or 
	 * an notification from the server to the client that something changed.
	 */
	public static final int ACTIONID_RESPONSE_UNSOLICITED = 0;
	
	/**
	 * Should return true for all action requests that may be
	 * transmitted without being encrypted. This is the best
	 * place to decide to return true.
	 * @return true if like files with extensions
	 * {"aac","aif","aiff","avi","flac","m4a",
	 * "m4p","mkv","mov","mp3","mp4","mpeg","mpg",
	 * "mts","ogg","tp","ts","wav","wma","wmv"}
	 */
	public boolean allowUnsecuredTransmission();
	
	/**
	 * Should return true for all action requests that change a file system.
	 * @return true if it is possible for this action request to change a
	 * file system, false otherwise
	 */
	public boolean updatesFileSystem();
	
	/**
	 * @return The file associated with this action and hence
	 * 		   the file system root path, this actions', #fileIdentifier is
	 *		   relative to
	 */
	public FileIdentifier getFile();
	
	/**
	 * Sets the file identifier (and hence root path) that
	 * this action operates on
	 * @param file the file to operate on
	 */
	public void setFile(FileIdentifier file);
		
	/**
	 * @return the ID of this action. The ID is set when this action is sent.
	 * The action ID of this action will be the same as the one received in
	 * the response.
	 */
	public int getActionID();
	
	
	/**
	 * 
	 * @return The type of this action, ie. a type value of this
	 * 		   action as an integer value
	 */
	
	public int getFileActionType(); 
}
