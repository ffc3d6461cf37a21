/*
 * Callbacks a TransmissionWorker uses to send an assembled message with a timeout and to report
 * finished or failed processes.
 */
package lorlelin.webTop.device.disksharing.util;

import lorlelin.service.b.Message;

public abstract interface TransmissionWorkerListener
{
  public abstract Message sendDiskDataUpdateFromTransmissionWorker(Message message, long timeout);

  public abstract void tranmissionProcessReceivedSuccessfully(TransmissionProcess transmissionProcess);

  public abstract void tranmissionProcessReceivedError(TransmissionProcess transmissionProcess);
}
