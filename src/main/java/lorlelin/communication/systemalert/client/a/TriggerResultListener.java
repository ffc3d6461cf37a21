/*
 * Receives the batch of alerts produced by one worker polling round.
 */
package lorlelin.communication.systemalert.client.a;

public interface TriggerResultListener{
	public void alert(TriggerAlert[] trigerAlert);
}
