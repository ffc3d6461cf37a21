package lorlelin.webTop.device.disksharing.util;

import lorlelin.service.b.h;

public abstract interface TransmissionWorkerListener
{
  /**
   * Returns the reply to message, which may be null. The worker passes 120000L as timeout.
   */
  public abstract h sendDiskDataUpdateFromTransmissionWorker(h message, long timeout);

  public abstract void tranmissionProcessReceivedSuccessfully(TransmissionProcess transmissionProcess);

  public abstract void tranmissionProcessReceivedError(TransmissionProcess transmissionProcess);
}
