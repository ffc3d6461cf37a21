/*
 * Keeps one process-wide thread pool name, where any non-null name turns pool mode on and a later
 * different name replaces it.
 */
package lorlelin.communication.client;

public class ThreadPoolSettings {

	private static String threadPoolName = null;
	
	

	public static void setPool(String poolName) {
		// A null name is ignored, so pool mode can't be switched off here.
		if (poolName == null) return;
		
		if (threadPoolName == null) {
			threadPoolName = poolName;
			
		} else {
			if (threadPoolName.equals(poolName)) return;
			
			threadPoolName = poolName; //new pool
		}
		
	}
	
	public static String getName() {
		return threadPoolName;
	}
	
	public static boolean isEnabled() {
			return (threadPoolName != null);
	}
}
