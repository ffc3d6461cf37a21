/*
 * Contract for a subsystem check: init sets the event type, and verify reports an AlertEvent.
 */
package lorlelin.communication.systemalert.server.verifier;

public interface Verifier
{
    void init(int eventType);
    int getEventType();
    lorlelin.communication.systemalert.b.AlertEvent verify();
    void terminate();
}
