package lorlelin.beans.a;

/**
 * The username search form of the user search page: the username to look for.
 */
public class SearchUsernameBean
{
	private String username = "";

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
