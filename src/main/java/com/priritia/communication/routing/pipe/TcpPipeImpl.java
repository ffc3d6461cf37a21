/*
 * Carries framed messages over a pair of byte streams: each frame is one type byte, a four-byte
 * size from Converter, then the payload. Outgoing messages are encoded into SendData and queued,
 * and an atomic flag keeps at most one drain worker writing frames in queue order. The constructor
 * starts a background reader that loops over incoming frames and passes decoded messages to the
 * superclass. Every exit path from reading or a write failure ends in close, which runs its
 * shutdown steps only once.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.Converter;
import com.priritia.util.concurrent.SimpleBlockingQueue;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.PackedClass;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TCP pipe that writes framed messages (type byte, 4-byte size, payload)
 * through a buffered output stream and reads them in a background work.
 */
public abstract class TcpPipeImpl extends PipeImpl {

	private static final long serialVersionUID = 1L;

	private static transient Logger log = LoggerFactory
			.getLogger(TcpPipeImpl.class);

	private final static long QUEUE_TIMEOUT = 10000;

	private transient InputStream inputStream;

	private transient OutputStream outputStream;

	/**
	 * The dataInputStream wrap inputStream for readData
	 */
	private transient DataInputStream dataInputStream;

	/**
	 * Whether a send work is currently running
	 */
	private transient AtomicBoolean needSend;

	private transient BlockingQueue sendBufferQueue;

	public TcpPipeImpl(final OutputStream outputStream,
			final InputStream inputStream) {
		super();
		this.needSend = new AtomicBoolean(false);
		this.sendBufferQueue = new SimpleBlockingQueue();
		this.inputStream = inputStream;
		// Buffering lets the type, size and payload writes of one frame go out together at the
		// flush in doSendData.
		this.outputStream = new BufferedOutputStream(outputStream);
		this.dataInputStream = new DataInputStream(this.inputStream);
		// Called from the constructor, so an overriding subclass init runs before that subclass's
		// own field initializers.
		init();
	}

	/**
	 * Starts the background work that reads incoming data from the pipe.
	 */
	protected void init() {
		// start new work
		Runnable work = new Runnable() {
			public void run() {
				try {
					readData();
				} catch (Exception e) {
					// readData already closes the pipe in its finally block, so this catch only
					// logs.
					log.error(e);
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, work);
	}

	/**
	 * just start a send work to do doSendMessage.
	 */
	private void startSendWork() {
		// Only the caller that flips the flag from false to true schedules a drain worker, so
		// frames are written by one thread at a time.
		if (this.needSend.compareAndSet(false, true)) {
			// start new work
			Runnable work = new Runnable() {
				public void run() {
					try {
						doSendMessage();
					} catch (Exception e) {
						log.error(e);
					}
				}
			};
			// A null result means no work was started, so the flag is cleared and the next send
			// can try again; queued data stays in the queue until then.
			if (WorkDistributor.getWorkDistributorSingleton().doWork(2, work) == null) {
				this.needSend.set(false);
			}
		}
	}

	protected void doSendMessage(final Message message) {
		try {
			SendData data = null;
			int systemMessageType = SystemMessageManager
					.getSystemMessageType(message);
			// Keep-alives use a compact 9-byte payload: byte 0 is 1 for a request or 0 otherwise,
			// and bytes 1 to 8 hold the timestamp.
			if (SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE == systemMessageType) {
				boolean isRequest = message.getBooleanAttribute("KeepAliveRequest");
				long timestamp = message.getLongAttribute("KeepAliveTimestamp");
				byte[] buffer = new byte[9];
				buffer[0] = isRequest ? (byte) 1 : (byte) 0;
				System.arraycopy(Converter.toBytes(timestamp), 0, buffer, 1, 8);
				data = new SendData((byte) 3, buffer);
			} else {
				PackedClass packedClass = new PackedClass(message);
				data = new SendData((byte) 1, packedClass.getByteArray());
			}

			// Enqueue before starting the worker so the worker is guaranteed to find this frame;
			// an interrupted put drops the message without logging.
			this.sendBufferQueue.put(data);
			startSendWork();
		} catch (InterruptedException e) {
			//do nothing
		} catch (Exception e) {
			log.error(getDescription(), e);
		}
	}

	protected void doSendMessage() {
		try {
			while (!this.isClosed.get()) {
				final SendData data = (SendData) this.sendBufferQueue
						.poll();
				if (data == null) {
					return;
				} else {
					doSendData(data);
				}
			}
		} finally {
			this.needSend.set(false);
			// Re-checking covers a sender that enqueued after poll returned null but while the
			// flag was still true, whose own startSendWork call then did nothing.
			if (!this.isClosed.get() && !this.sendBufferQueue.isEmpty()) {
				startSendWork();
			}
		}
	}

	protected void doSendData(final SendData data) {
		try {
			final int size = data.buffer.length;

			super.updateSendStartTime();

			outputStream.write(data.messageType);
			outputStream.write(Converter.toBytes(size));
			outputStream.write(data.buffer);
			outputStream.flush();

			// Counts the 5 header bytes as well, e.g. a 100-byte payload records 105.
			super.updateSendStat(size + 1 + 4);
		} catch (final IOException e) {
			log.error(getDescription(), e);
			// Any write failure closes the pipe, and the drain loop then stops because isClosed is
			// set.
			close();
		} catch (final Exception e) {
			log.error(getDescription(), e);
			close();
		}
	}

	public void close() {
		// The flag makes close idempotent; streams are closed before listeners are notified.
		if (isClosed.compareAndSet(false, true)) {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error(getDescription(), e);
			}
			try {
				outputStream.close();
			} catch (IOException e) {
				log.error(getDescription(), e);
			}
			CommunicationUtility.debugTrace(getDescription() 
					+ " is closed! == will notify listener,Rid:" + remoteRoutingAgentId, getClass());
			super.notifyPipeClosedToListener();
			CommunicationUtility.debugTrace(getDescription() 
					+ " is closed! == end", getClass());
			log.info(getDescription() + " is closed!");
		}else{
			CommunicationUtility.debugTrace(getDescription() 
					+ " already closed! There has not close again.", getClass());
		}
	}

	protected void readData() {
		try {
			int type;
			int size;
			byte[] sizeBuffer = new byte[4];
			while (!isClosed.get()) {
				super.updateReceiveStartTime();
				try {
					type = inputStream.read();
					// End of stream at a frame boundary means the peer closed cleanly; the finally
					// block still calls close.
					if (type == -1) {
						// peer closed
						return;
					}
					// A stream ending inside the header throws EOFException, which the IOException
					// handler below turns into a return and close.
					dataInputStream.readFully(sizeBuffer);
					size = Converter.toInt(sizeBuffer);
					// A negative length can only come from corrupt framing, so the pipe is closed
					// rather than guessing where the next frame starts.
					if (size < 0) {
						log.info("read a type: " + type + ", size: " + size
								+ ". pipe: " + getDescription());
						close();
						return;
					}
					switch (type) {
					// Decoded the same way as type 1 but with verbose logging. An IOException from
					// readPayload is also caught here, so it is logged and the loop tries the next
					// frame.
					case 0:
						try {
							final byte[] buffer = readPayload(size);
							PackedClass pc = new PackedClass(buffer);
							MessageImpl message = (MessageImpl) pc.unpack();

							log.info("read a type: " + type + ", size: " + size
									+ ". pipe: " + getDescription() + "\n,msg:"
									+ message.debug());
							log.info("\nFile Action:"
									+ message.debugFileAction());
							// Receive statistics count only the payload size, unlike the send
							// side, which adds the 5 header bytes.
							super.updateReceiveStat(size);
							super.readData(message);
						} catch (Exception e) {
							log.warn(getDescription(), e);
						}

						break;
					case 1:
						try {
							final byte[] buffer = readPayload(size);
							PackedClass pc = new PackedClass(buffer);
							MessageImpl message = (MessageImpl) pc.unpack();
							super.updateReceiveStat(size);
							super.readData(message);
						} catch (Exception e) {
							log.warn(getDescription(), e);
						}

						break;					
					case 2:
						inputStream.skip(size);
						break;
					case 3: // for keep alive
						// Any size other than the 9-byte layout written by doSendMessage is
						// discarded.
						if (size != 9) {
							log.info("read an error keep live message! size: "
									+ size + ". pipe: " + getDescription());
							inputStream.skip(size);
						} else {
							MessageImpl message = (MessageImpl) CommunicationFactory
							.getSingleton().createMessage();
							message.addAttribute("SystemMessage", 3);
							boolean isRequest = dataInputStream.readByte() == (byte) 1;
							String key = isRequest ? "KeepAliveRequest"
									: "KeepAliveResponse";
							message.addAttribute(key, true);
							byte[] timestamp_arry = new byte[8];
							dataInputStream.readFully(timestamp_arry);
							long timestamp = Converter.toLong(timestamp_arry);
							message.addAttribute("KeepAliveTimestamp",
									timestamp);
							// Source and destination are filled from this pipe's endpoints because
							// the compact frame carries neither.
							CommunicationUtility.setSourceRoutingAgent(message,
									this.getRemoteRoutingAgentId());
							CommunicationUtility.setDestinationRoutingAgent(
									message, this.getLocalRoutingAgentId());
							super.updateReceiveStat(size);
							super.readData(message);
						}
						break;
					default:
						log.info("read a type: " + type + ", size: " + size
								+ ". pipe: " + getDescription());
						// After break the loop condition sees isClosed and exits.
						close();
						break;
					}
				} catch (final IOException e) {
					log.warn(getDescription(), e);
					return;
				}

			}

		} finally {
			close();
		}
	}

	private byte[] readPayload(final int size) throws IOException {
		final int chunk = 8192;
		// Sizes up to 8192 are read into one exact array, and size 0 yields an empty array.
		if (size <= chunk) {
			final byte[] buffer = new byte[size];
			dataInputStream.readFully(buffer);
			return buffer;
		}
		// Larger payloads are read in chunks, so memory grows with data actually received; e.g.
		// 20000 bytes arrive as 8192, 8192 and 3616.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		final byte[] part = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			final int n = Math.min(remaining, chunk);
			dataInputStream.readFully(part, 0, n);
			out.write(part, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Holds one queued frame's type byte and payload until the drain worker writes it.
	 */
	private class SendData {

		final byte messageType;

		final byte[] buffer;

		public SendData(byte messageType, final byte[] buffer) {
			super();
			this.messageType = messageType;
			this.buffer = buffer;
		}

	}
}
