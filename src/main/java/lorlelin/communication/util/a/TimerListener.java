/*
 * Callback contract: implementers receive one untyped Object in TimerEvent.
 */
package lorlelin.communication.util.a;

public interface TimerListener {
	abstract public void TimerEvent(Object o);
}
