/*
 * Holds a user item id and the id-salted SHA-256 hash of a password, computed at construction; the
 * plain password is not kept.
 */
package lorlelin.util.encryption;

public class PasswordHolder
{
	private int m_userItemId;
	private String m_pswdHash;
	public PasswordHolder(int userItemId_p, String password_p)
	{
		m_userItemId = userItemId_p;
		m_pswdHash = PasswordHashing.hash256(password_p, userItemId_p);
	}
	public String getHashPassword()
	{
		return m_pswdHash;
	}
	public int getUserItemId()
	{
		return m_userItemId;
	}
}
