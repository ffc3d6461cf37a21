/*
 * Polled by the protocol loops to decide whether to retry after a timeout or give up with an
 * exception.
 */
package lorlelin.communication.databasecentral.a.a;

public interface RunningFlag
{

	public boolean isKeepRunning();
}
