package lorlelin.webTop.client;

/**
 * Notified when the authentication state changes.
 */
public interface AuthenticationListener
{
	/**
	 * The new state is passed in, so a listener need not query it.
	 */
	public void authenticationInfoChanged(boolean authenticated);
}
