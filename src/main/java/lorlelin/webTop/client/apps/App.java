package lorlelin.webTop.client.apps;

/**
 * Implementations are registered through AppRegistry.setTopLevelClass. getApplicationType must
 * return an AppRegistry APPLICATION_TYPE_ constant for the type checks to match.
 */
public interface App
{
	
	/** 
	 * Return the Security Server URL 
	 * This method should have a native (application specific) implementation.  If 
	 * cannot get a native value then it should just return an empty string (i.e. "")
	 * 
	 * @return The security server URL.  
	 */
	public abstract String getSecurityServerURL(); 
	
	/** 
	 * Should we exit the application.
	 * 
	 * @return The exit pending state.  
	 */ 
	public abstract boolean isExitPending();
	
	
	/** Return an int representing the application types.  These values are
	 * defined in the AppRegistry class.  
	 * 
	 * @return int representing the application types.
	 */ 
	public abstract int getApplicationType();
	
	
	/**
	 * AppRegistry.getAlliance calls this only until it has cached a value.
	 */
	public String getInitialAlliance();
	

	
	
	
}
