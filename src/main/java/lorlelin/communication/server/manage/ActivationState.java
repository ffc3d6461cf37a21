/*
 * Keeps one process-wide activation flag in static state, false until some caller sets it.
 */
package lorlelin.communication.server.manage;

public class ActivationState {
	private static boolean activated = false;
	
	public static boolean isActivated() {
		return activated;
	}
	public static void setActivated(boolean activated) {
		ActivationState.activated = activated;
	}
}
