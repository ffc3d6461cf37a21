/*
 * Holds SMTP settings that cannot change after construction: whether mail is enabled, the server
 * host and the port.
 */
package lorlelin.communication.systemalert.a;

public class SmtpInfo
{

	private boolean isEnable = true;
	private String stmpServer = "";
	private int smtpPort = 25;
	
	public SmtpInfo(boolean isEnable, String stmpServer, int smtpPort)
	{
		this.isEnable = isEnable;
		this.stmpServer = stmpServer;
		this.smtpPort = smtpPort;
	}
	
	public boolean isEnable()
	{
		return isEnable;
	}
	
	public String getStmpServer()
	{
		return stmpServer;
	}
	
	public int getSmtpPort()
	{
		return smtpPort;
	}
}
