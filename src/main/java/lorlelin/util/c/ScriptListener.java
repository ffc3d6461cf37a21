/*
 * Callback interface through which ScriptRunner sends SCPI statements, messages, errors and the
 * four numbered events to the host.
 */
package lorlelin.util.c;

public interface ScriptListener
{
	public final int EVENT_START_EXECUTION = 0;
	public final int EVENT_END_EXECUTION   = 1;
	public final int EVENT_ERROR_STATEMENT = 2;
	public final int EVENT_TIMEOUT		   = 3;

	public	void runStatement(String cmd);

	
	public	void displayMessage(String cmd);

	
	public void displayError(String text);

	public void scriptEvent(int event);
}
