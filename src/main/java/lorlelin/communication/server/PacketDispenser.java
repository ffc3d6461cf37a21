package lorlelin.communication.server;

/**
 * The PacketDispenser buffers DataTransmissionUnits and hands them to the
 * PacketDispenserListener through processDataTransmissionUnit.
 */
public class PacketDispenser extends lorlelin.util.objectdispenser.ObjectDispenser implements
		lorlelin.util.objectdispenser.ObjectDispenserListener {
	/** maximum number of bytes pending distribution before new data is refused */
	private int TOTAL_MAXIMUM_BUFFERRD_PACKET_SIZE = 500000;
	private int TOTAL_MAXIMUM_FLUSH_SIZE = 40000;
	private int dataSizePendingDistribution = 0;
	private int unflushedDataSize = 0;
	private PacketDispenserListener packetDispenserListener = null;

	/**
	 * PacketDispenser constructor
	 */
	public PacketDispenser(PacketDispenserListener packetDispenserListener,
			boolean isLocalConnectionServer, String threadPoolName) {
		super(threadPoolName);

		if (isLocalConnectionServer) {
			// A local connection server may buffer up to 800000 bytes instead of 500000.
			this.TOTAL_MAXIMUM_BUFFERRD_PACKET_SIZE = 800000;
		}
		this.packetDispenserListener = packetDispenserListener;

		// Registers itself so that dispensed objects arrive in getObject.
		this.addListener(this);
	}

	/**
	 * PacketDispenser void getObject(Object object) implementation
	 */
	public void getObject(Object object) {
		DataTransmissionUnit dataTransmissionUnit = (DataTransmissionUnit) object;

		// This must run before decrementDataBuffer. The last-unit test compares the pending total
		// with this unit's size, which only matches while the unit is still counted.
		boolean isFlush = isFlush(dataTransmissionUnit);

		// consume the data which has been dispensed here
		decrementDataBuffer(dataTransmissionUnit.getTotalSize());

		packetDispenserListener.processDataTransmissionUnit(dataTransmissionUnit, isFlush);
	}

	private synchronized void decrementDataBuffer(int byteCount) {
		dataSizePendingDistribution -= byteCount;
	}

	private synchronized boolean isFlush(DataTransmissionUnit newTransUnit) {
		int newPacketSize = newTransUnit.getTotalSize();

		unflushedDataSize += newPacketSize;

		// With 15000-byte units, the third brings the total to 45000, returns true and resets the
		// count to 0.
		if (unflushedDataSize > TOTAL_MAXIMUM_FLUSH_SIZE) {
			unflushedDataSize = 0;
			return true;
		}

		// Pending equal to this unit's size means nothing else is queued, so the batch ends here.
		if (dataSizePendingDistribution == newPacketSize) {
			unflushedDataSize = 0;
			return true;
		}

		return false;
	}

	/**
	 * Adds data to the dispenser; returns false if too much data is pending.
	 */
	public boolean addData(DataTransmissionUnit transUnit) {
		return addData(transUnit, false);
	}

	/**
	 * Adds data to the dispenser; returns false if too much data is pending, unless the addition
	 * is forced.
	 */
	public synchronized boolean addData(DataTransmissionUnit transUnit, boolean forceAddition) {
		// The limit is checked before adding, so pending can exceed it. For example, 499000
		// pending plus a 20000-byte unit gives 519000. Forced additions skip the check.
		if ((!forceAddition) && (dataSizePendingDistribution > TOTAL_MAXIMUM_BUFFERRD_PACKET_SIZE)) {
			System.out.println("PacketDispenser.addData excess data dataBufferCounter: "
					+ dataSizePendingDistribution + " objectCount: " + getObjectCount());
			return false;
		}

		dataSizePendingDistribution += transUnit.getTotalSize();

		super.addObject(transUnit);

		return true;
	}
}
