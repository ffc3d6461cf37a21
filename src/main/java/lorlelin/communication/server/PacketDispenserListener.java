/*
 * Callback that takes each dispensed unit together with a flag that says whether to flush.
 */
package lorlelin.communication.server;

public interface PacketDispenserListener
{
    public void processDataTransmissionUnit(DataTransmissionUnit dataTransmissionUnit, boolean isFlush);
}
