/*
 * Lets a receiving side ask for its transmission to be closed without knowing the concrete
 * transmission type.
 */
package lorlelin.communication.oasis.client.transmission;

public interface TransmissionCloser {
  public void closeTransmission();
}
