/*
 * Sends X10 commands through a serial port by toggling its RTS and DTR control lines one bit at a
 * time, not by writing data bytes. The constructor times a busy-wait loop first. open claims the
 * port and sets both lines to their idle high state. sendCommand turns a house and device into two
 * bytes, sendRawCommand frames them with a header and footer, and sendByte clocks each byte out
 * most significant bit first. Nothing is read back, so a true result only means the port was open.
 */
package lorlelin.device.x10;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import lorlelin.util.ThreadUtil;

public class CM17A implements X10Controller {

	private String portName = null;
	public void setPortName(String portName) {
		this.portName = portName;
	}
	public String getPortName() {
		return portName;
	}
	
	public CM17A() {
		calibrate();
	}

	private SerialPort serialPort = null;
	public boolean open() {
		System.out.println("Attempting to open port: "+portName);
		try {
			CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(
				portName);
			serialPort = (SerialPort) identifier.open("Lorlelin", 1234);
			System.out.println("Success="+(serialPort != null));
		} catch (Exception e) {
			System.out.println("Exception in opening port: "+e);
			return false;
		}
		// Puts both lines high before the first bit, so the first line change made by sendOne or
		// sendZero starts from idle.
		sendWait();
		ThreadUtil.snore(500);
		return (serialPort != null);
	}

	public void close() {
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}

	public synchronized boolean sendCommand(int house, int device, int command) {
		return sendCommand(house, device, command, -1);
	}
	
	public synchronized boolean sendCommand(int house, int device, int command, int commandParameter) {
		// Without a successful open there are no lines to toggle. Otherwise the method returns
		// true for any command, including ones the switch ignores.
		if (serialPort == null) return false;
	
		int byte0;
		int byte1;

		switch (command) {
			case X10Controller.COMMAND_OFF :
			case X10Controller.COMMAND_ON :
				byte0 = houseCodes[house];
				// Devices 8 to 15 reuse the eight deviceCodes entries and are told apart by adding
				// 4 to the house byte; for example, device 9 uses deviceCodes[1] and
				// houseCodes[house] + 4.
				if (device >= 8) byte0+=4;
				byte1 = deviceCodes[device&7];
				if (command == X10Controller.COMMAND_OFF)
					byte1 |= CODE_OFF;
				sendRawCommand(byte0, byte1);
				break;
			case X10Controller.COMMAND_BRIGHTER :
			case X10Controller.COMMAND_DIMMER :
				// turn the unit on first
				sendCommand(house, device, X10Controller.COMMAND_ON, -1);
				byte0 = houseCodes[house];
				byte1 = (command == X10Controller.COMMAND_DIMMER ? CODE_DIMMER : CODE_BRIGHTER);
				{
					// at this point, command has parameter = number of steps to dim
					int steps = commandParameter;
					// Each step is a full framed transmission followed by a one-second sleep, so 5
					// steps take over five seconds. The three-argument overload passes -1, so with
					// it only the ON is sent.
					for (int i = 0; i < steps; ++i) {
						sendRawCommand(byte0, byte1);
					}
				}
				break;
			default :
				break;
		}
		return true;
	}

	private void sendRawCommand(int byte0, int byte1) {
		sendByte(HEADER_BYTE1);
		sendByte(HEADER_BYTE2);
		sendByte(byte0);
		sendByte(byte1);
		sendByte(FOOTER_BYTE);
		ThreadUtil.snore(1000);
	}

	/**
	 * Every bit is followed by an idle state, each held for one bit delay.
	 */
	private void sendByte(int theByte) {
		for (int i = 0; i < 8; ++i) {
			if (( (theByte >> ( 7-i)) &1) != 0)
				sendOne();
			else
				sendZero();
			sendWait();
		}
	}

	private void sendWait() {
		waitForBitDelay();
		serialPort.setRTS(RTS_HIGH);
		serialPort.setDTR(DTR_HIGH);
	}

	private void sendOne() {
		waitForBitDelay();
		serialPort.setRTS(RTS_HIGH);
		serialPort.setDTR(DTR_LOW);
	}

	/**
	 * Raises DTR before dropping RTS, so when coming from idle the two lines are not low at the
	 * same time; sendOne does the same in the other order.
	 */
	private void sendZero() {
		waitForBitDelay();
		serialPort.setDTR(DTR_HIGH);
		serialPort.setRTS(RTS_LOW);
	}

	private static final boolean DTR_HIGH = true;
	private static final boolean DTR_LOW = false;
	private static final boolean RTS_HIGH = true;
	private static final boolean RTS_LOW = false;

	private void waitForBitDelay() {
		// busy-wait, timed by the calibrate method called on startup
		snoreMicroSeconds(1000);
	}

	private long cyclesPer100MicroSeconds = -1;
	private void snoreMicroSeconds(int microSeconds) {
		// relies on calibrate having been called on startup
		long max = (microSeconds * cyclesPer100MicroSeconds) / 100;
		for (long i = max; i >= 0; --i)
			;
		return;
	}

	private static final byte[] deviceCodes = {
		(byte) 0x00,
		(byte) 0x10,
		(byte) 0x08,
		(byte) 0x18,
		(byte) 0x40,
		(byte) 0x50,
		(byte) 0x48,
		(byte) 0x58 };

	private static final byte highDevice = (byte) 0x04;
	private static final byte[] houseCodes = {
		(byte) 0x60,
		(byte) 0x70,
		(byte) 0x40,
		(byte) 0x50,
		(byte) 0x80,
		(byte) 0x90,
		(byte) 0xa0,
		(byte) 0xb0,
		(byte) 0xe0,
		(byte) 0xf0,
		(byte) 0xc0,
		(byte) 0xd0,
		(byte) 0x00,
		(byte) 0x10,
		(byte) 0x20,
		(byte) 0x30 };

	static final int HEADER_BYTE1 = 0xd5;
	static final int HEADER_BYTE2 = 0xaa;
	static final int FOOTER_BYTE = 0xad;
	static final int CODE_OFF = 0x20;
	static final int CODE_DIMMER = 0x98;
	static final int CODE_BRIGHTER = 0x88;

	/**
	 * Starts at 1000 iterations and multiplies by ten until one pass takes over 100 ms, which also
	 * keeps the divisor above zero. For example, 10,000,000 iterations in 125 ms give 80,000 per
	 * millisecond and 8,000 per 100 microseconds, so a 1000-microsecond wait runs 80,000 empty
	 * iterations.
	 */
	private void calibrate() {
		long functionIterations = 1000;
		long cycles = 0;
		long desiredDelayMilliSeconds = 100;
		do {
			long startTime = System.currentTimeMillis();
			for (long i = functionIterations; i >= 0; --i)
				;
			cycles = System.currentTimeMillis() - startTime;
			if (cycles > desiredDelayMilliSeconds)
				break;
			// not big enough, try bigger.
			functionIterations = functionIterations * 10;
		} while (true);
		int cyclesPerMilli = (int) (functionIterations / cycles);
		cyclesPer100MicroSeconds = (cyclesPerMilli / 10);
		System.out.println("CyclesPer100Microseconds="+cyclesPer100MicroSeconds);
	}

	public static void main(String args[]) {
		CM17A controller = new CM17A();
		X10Controller x10 = controller;
		x10.setPortName("COM1");
		x10.open();
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_ON);
		ThreadUtil.snore(3000);
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_OFF);
		x10.close();
	}
}
