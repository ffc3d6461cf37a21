/*
 * Declares a span of time, read as a start time and a width.
 */
package lorlelin.webTop.device.usageSystemClient.internals.a;

public interface TimeSpan
{
	public long getStartTime();
	public long getTimeWidth();
}
