/*
 * Sends one email through InvitationSystem on a background thread, letting at most
 * maxParallelThreads sends run at once. A class-wide counter guarded by the EmailSender.class lock
 * tracks running sends. sendOnSeparateThread blocks the caller, polling with ThreadUtil.snore(10),
 * until a slot is free, and takes the slot before starting the thread. The thread gives the slot
 * back when it finishes.
 */
package lorlelin.webTop.server.message;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;

public class EmailSender
{
	public static final int maxParallelThreads = 50;
	private static volatile int activeSenderCount = 0;
	private String toStr;
	private String fromStr;
	private String fromFirstname;
	private String fromLastname;
	private String subjectStr;
	private String messageStr;
	private String locale;

	public EmailSender (String toStr, String fromStr, String fromFirstname, String fromLastname, String subjectStr, String messageStr, String locale)
	{
		this.toStr = toStr;
		this.fromStr = fromStr;
		this.fromFirstname = fromFirstname;
		this.fromLastname = fromLastname;
		this.subjectStr = subjectStr;
		this.messageStr = messageStr;
		this.locale = locale;
	}

	public void sendOnSeparateThread()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					send();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				// The decrement follows the catch-all for Throwable, so a failed send still frees
				// its slot.
				synchronized (EmailSender.class) { activeSenderCount--; }
			}
		};

		// The check and the increment share one lock, so two callers cannot both take the last
		// free slot.
		while (true)
		{
			synchronized (EmailSender.class)
			{
				if (activeSenderCount < maxParallelThreads)
				{
					activeSenderCount++;
					break;
				}
			}
			ThreadUtil.snore(10);
		}

		thread.start();		// start the thread.
	}

	private void send()
	{
		InvitationSystem.sendEmail(toStr, fromStr, InvitationSystem.getName(fromFirstname, fromLastname), subjectStr, messageStr, locale);
	}
}
