/*
 * Callback that LoginStatus calls from its polling thread with the new and previous usernames.
 */
package lorlelin.util.i;

public interface LoginStatusListener
{
	public void loginStatusChanged(String newUsername, String oldUsername);
}
