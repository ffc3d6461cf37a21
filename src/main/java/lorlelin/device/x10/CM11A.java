package lorlelin.device.x10;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import lorlelin.util.ThreadUtil;

/**
 * Drives the controller over a serial link and mirrors unit state from both the commands sent and
 * the reports received. sendCommand and receiveStatus share this object's lock, so the polling
 * thread never reads in the middle of a handshake.
 */
public class CM11A
	implements Runnable, X10Controller, X10StatusSource {

	private int[][] deviceStatus;
	private int[][] brightnessLevel;
	private int[] lastAddressForHouse;

	public CM11A() {
		initializeStatusArrays();
	}
	public synchronized boolean sendCommand(int house, int device, int x10Command) {
		return sendCommand(
			house,
			device,
			x10Command,
			-1);
	}

	/**
	 * @param x10Command The command to send (one of the X10Controller COMMAND_ constants).
	 */
	public synchronized boolean sendCommand(
		int house,
		int device,
		int x10Command,
		int commandParameter) {

			// The address byte packs the house in the high nibble and the unit in the low, both
			// through houseCodes: house 0, device 1 gives 6*16 + 0xe = 0x6E. Each command is an
			// address handshake followed by a function handshake, and state is recorded only after
			// both succeed. Commands not listed here send nothing and still return true.
			int adjust;
			switch (x10Command) {
				case X10Controller.COMMAND_OFF :
					if (!handshakeTransmission(
						HEADER_CODE_ADDRESS,
						(houseCodes[house] * 16) + houseCodes[device]))
						return false;
					if (!handshakeTransmission(
						HEADER_CODE_FUNCTION,
						(houseCodes[house] * 16) + FUNCTION_CODE_OFF))
						return false;
					recordOffEvent(house, device);
					break;
				case X10Controller.COMMAND_ON :
					if (!handshakeTransmission(
						HEADER_CODE_ADDRESS,
						(houseCodes[house] * 16) + houseCodes[device]))
						return false;
					if (!handshakeTransmission(
						HEADER_CODE_FUNCTION,
						(houseCodes[house] * 16) + FUNCTION_CODE_ON))
						return false;
					recordOnEvent(house, device);
					break;
				case X10Controller.COMMAND_DIMMER :
					adjust = commandParameter;
					if (!handshakeTransmission(
						HEADER_CODE_ADDRESS,
						(houseCodes[house] * 16) + houseCodes[device]))
						return false;
					// The step count rides in the header above its low three bits: 16 steps gives
					// 0x06 + 16*8 = 0x86.
					if (!handshakeTransmission(
						HEADER_CODE_FUNCTION + (adjust * 8),
						(houseCodes[house] * 16) + FUNCTION_CODE_DIMMER))
						return false;
					// Steps are scaled to the 0-210 scale with integer division: 16 steps records
					// 16*210/22 = 152.
					recordDimmerEvent(house, device, ((adjust * MAX_BRIGHTNESS) / MAX_BRIGHTNESS_CM11A));
					break;
				case X10Controller.COMMAND_BRIGHTER :
					adjust = commandParameter;
					// These literals equal HEADER_CODE_ADDRESS, HEADER_CODE_FUNCTION and
					// FUNCTION_CODE_BRIGHTER.
					if (!handshakeTransmission(
						0x04,
						(houseCodes[house] * 16) + houseCodes[device]))
						return false;
					if (!handshakeTransmission(
						0x06 + (adjust * 8),
						(houseCodes[house] * 16) + 0x05))
						return false;
					recordBrighterEvent(house, device, ((adjust * MAX_BRIGHTNESS) / MAX_BRIGHTNESS_CM11A));
					break;
			}
			return true;
	}

	/**
	 * Retries up to maxTries times, draining any pending status report between tries. Zero or
	 * fewer tries sends nothing and returns false.
	 */
	private boolean handshakeTransmission(int function1, int function2, int maxTries) {
		for (int i = 0; i < maxTries; ++i) {
			boolean result = handshakeTransmission(function1, function2);
			if (result)
				return true;
			receiveStatus(); // consume any status requests
		}
		return false;
	}
	/**
	 * One handshake: two bytes go out, their 8-bit sum comes back, OK is sent, and the ready byte
	 * is expected. A mismatch, an end-of-stream -1 or an IOException all return false.
	 */
	private boolean handshakeTransmission(int function1, int function2) {
		try {
			// send two bytes of function codes
			outputStream.write(function1);
			outputStream.write(function2);
			// read the checksum back
			int checksumValueRead = inputStream.read();
			// The sum wraps at 8 bits: 0xB6 + 0x64 = 0x11A, which is checked as 0x1A.
			int properChecksum = (function1 + function2) & 0xff;
			// if checksum does not match, return false
			if (checksumValueRead != properChecksum)
				return false;
			// send OK result on
			outputStream.write(OUTPUT_CODE_OK);
			// read the CM11A-ready result
			int dataReadyToTransmitCharacter = inputStream.read();
			if (dataReadyToTransmitCharacter != INPUT_CODE_READY)
				return false;
			// we are now guaranteed to be in a good state.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private String portName = null;
	public void setPortName(String portName) {
		this.portName = portName;
	}
	public String getPortName() {
		return portName;
	}

	private SerialPort serialPort = null;
	private OutputStream outputStream = null;
	private BufferedInputStream inputStream = null;
	/**
	 * The streams are set up before the drain below and before the polling thread starts, since
	 * both read them. Returns false if the port cannot be opened or configured.
	 */
	public boolean open() {
		try {
			CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(
			portName);
			serialPort = (SerialPort) identifier.open("Lorlelin", 1234);
			if (serialPort == null)
				return false;
			outputStream = serialPort.getOutputStream();
			inputStream = new BufferedInputStream(serialPort.getInputStream());
			serialPort.notifyOnDataAvailable(true);
			serialPort.setSerialPortParams(
				4800,
				SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE);
			
				
		} catch (Exception e) {
			System.out.println("Exception in opening port: "+e);
			return false;
		}

		// XXX Also, consider turning off all lights at this point
		// XXX since the protocol does not keep track of lights that
		// are not controlled after this interface is opened.
		ThreadUtil.snore(2000);
		// At this point, there might be a bunch of device information sitting
		// in the input buffer (unreported events that occurred while the power
		// was off).  do a big read to consume them now.
		receiveStatus();
		// Now, that the buffer has been emptied,
		// we can get off with the business of
		// keeping the buffer empty :-)
		startRunning();
		return true;
	}

	public void close() {
		// The polling thread is stopped and waited for before the stream and port are closed.
		stopRunning(true);
		if (outputStream != null)
			try {
				outputStream.close();
			} catch (Exception e) {
				;
			}
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}

	/**
	 * Indexed by house and by unit number alike, 0-15.
	 */
	private static final byte[] houseCodes = {
		0x6,
		0xe,
		0x2,
		0xa,
		0x1,
		0x9,
		0x5,
		0xd,
		0x7,
		0xf,
		0x3,
		0xb,
		0x0,
		0x8,
		0x4,
		0xc };

	/**
	 * This is the inverse of houseCodes: inverseHouseCodes[houseCodes[n]] == n for every n, so
	 * received nibbles map back to 0-15 indexes.
	 */
	private static final byte[] inverseHouseCodes = {
		0xc,
		0x4,
		0x2,
		0xa,
		0xe,
		0x6,
		0x0,
		0x8,
		0xd,
		0x5,
		0x3,
		0xb,
		0xf,
		0x7,
		0x1,
		0x9 };

	boolean abortRunning;
	boolean isRunning = false;
	Thread runningThread = null;
	/**
	 * Does nothing if the thread is already running. isRunning is set by the new thread itself,
	 * not here.
	 */
	public boolean startRunning() {
		if (isRunning)
			return true;
		abortRunning = false;
		runningThread = new Thread(this);
		runningThread.start();
		return true;
	}

	/**
	 * With wait, this blocks in 100 ms steps until run() exits, which can take one polling pass
	 * plus its one-second sleep.
	 */
	public void stopRunning(boolean wait) {
		abortRunning = true;
		if (!wait)
			return;

		while (isRunning) {
			ThreadUtil.snore(100);
		}
	}

	/**
	 * Polls once a second so reports do not pile up in the input buffer.
	 */
	public void run() {
		isRunning = true;
		while (true) {
			if (abortRunning)
				break;
			receiveStatus();
			ThreadUtil.snore(1000);
		}
		isRunning = false;
	}

	/**
	 * Returns false without blocking when nothing is buffered. A first byte other than the
	 * data-waiting code is read and dropped.
	 */
	private synchronized boolean receiveStatus() {
		try {
			if (inputStream.available() <= 0) {
					return false;
			}

			int firstByte = inputStream.read();
			// first byte must be the data waiting indicator
			if (firstByte == INPUT_CODE_DATA_WAITING) {
				int size;
				// tell interface to send data as soon as we're ready
				// until it is finally ready.
				do {
					// The controller may answer with the data-waiting code again; only a different
					// byte is taken as the length.
					outputStream.write(OUTPUT_CODE_START_RECEIVING);
					size = inputStream.read();
					if (size != INPUT_CODE_DATA_WAITING)
						break;
				} while (true);

				// The length counts the mask byte plus the data bytes that follow it.
				byte[] rawRead = new byte[size];
				// we know the size we want, read the whole damn thing
				int actualSizeRead = 0;
				while (actualSizeRead < size) {
					int n = inputStream.read(rawRead, actualSizeRead, size - actualSizeRead);
					if (n < 0)
						break;
					actualSizeRead += n;
				}
				// first byte is a bit mask telling which of the following bytes are functions
				int isFunction = rawRead[0];
				int functionMask = 1;
				int[] currentAddress = new int[8];
				int currentAddressIndex = 0;
				// Bit k of the mask describes rawRead[k+1]: with mask 0x02, rawRead[1] is an
				// address and rawRead[2] is a function.
				for (int i = 1; i < actualSizeRead; ++i, functionMask *= 2) {
					int currentByte = unsignedByteToInt(rawRead[i]);
					if ((isFunction & functionMask ) != 0) {
						// The high nibble is the house and the low nibble is the function code.
						int functionHouse = inverseHouseCodes[currentByte >> 4];
						int function = (rawRead[i] & 0xf);
						int brightness;
						switch (function) {
							case FUNCTION_CODE_ALL_UNITS_OFF :
							case FUNCTION_CODE_ALL_LIGHTS_OFF :
		           	// Both off codes mark all 16 units of the house off.
		           	for (int j = 0; j < 16; ++j) {
		               	recordOffEvent(functionHouse, j);
		            }
								break;
							case FUNCTION_CODE_ALL_LIGHTS_ON :
		           	for (int j = 0; j < 16; ++j) {
		               	recordOnEvent(functionHouse, j);
		            }
								break;
							case FUNCTION_CODE_ON :
							case FUNCTION_CODE_OFF :
							case FUNCTION_CODE_DIMMER :
							case FUNCTION_CODE_BRIGHTER :
								// fix up if there was a command without an address specified.
								if (currentAddressIndex == 0 && 
										lastAddressForHouse[functionHouse] != -1) {
									// A function with no address in this report reuses the last
									// address seen for its house in an earlier report.
									currentAddressIndex = 1;
									currentAddress[0] = lastAddressForHouse[functionHouse];
								}
								// Dim and brighten reports carry one more byte after
								// the function, the amount. It is added or subtracted
								// directly, without the step scaling used when
								// sending.
								brightness = 0;
								if (function == FUNCTION_CODE_DIMMER || function == FUNCTION_CODE_BRIGHTER) {
									++i;
									functionMask *= 2;
									brightness = unsignedByteToInt(rawRead[i]);
								}
								// we have a command, apply it to all the addresses if present	
								for (int j = 0; j < currentAddressIndex; ++j) {
			 						// for each address,
			 						// convert address and record it.
									int currentCommandAddress = currentAddress[j];
									int deviceHouse = inverseHouseCodes[(currentCommandAddress) >> 4];
									int device = inverseHouseCodes[(currentCommandAddress) & 0xf];
									// This is remembered even when the address belongs to another
									// house; addresses of other houses are then skipped.
									lastAddressForHouse[deviceHouse] = currentCommandAddress;
                  if (functionHouse != deviceHouse)
                  	continue;
									switch (function) {
										case FUNCTION_CODE_ON :
											// unit just turned on
											recordOnEvent(deviceHouse, device);
											break;
										case FUNCTION_CODE_OFF :
											// unit just turned off
											recordOffEvent(deviceHouse, device);
											break;
										case FUNCTION_CODE_DIMMER :
											// unit just got dimmed
											recordDimmerEvent(deviceHouse, device, brightness);
											break;
										case FUNCTION_CODE_BRIGHTER :
											// unit just got brightened
											recordBrighterEvent(deviceHouse, device, brightness);
											break;
									}
								}
								break;
						}
						// after a function set the address index to zero
						// to denote that we must start with a new "set" addresses
						currentAddressIndex = 0;
					} else {
						// address
						if (currentAddressIndex == 8) {
							// At most 8 addresses are kept; any later ones overwrite the eighth
							// slot.
							currentAddressIndex = 7;
						}
						currentAddress[currentAddressIndex] = currentByte;
						currentAddressIndex = currentAddressIndex + 1;
					}
				}
			} else {
				// first byte is not the data waiting indicator, nothing to receive
				return false;
			}

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * A unit that is already on keeps its current level; otherwise it is set to full brightness.
	 */
	private void recordOnEvent(int houseCode, int device) {
		if (deviceStatus[houseCode][device] != X10StatusSource.DEVICE_STATUS_ON) {
			// unit just turned on
			brightnessLevel[houseCode][device] = MAX_BRIGHTNESS;
		}
		deviceStatus[houseCode][device] = X10StatusSource.DEVICE_STATUS_ON;
	}
	private void recordOffEvent(int houseCode, int device) {
		deviceStatus[houseCode][device] = X10StatusSource.DEVICE_STATUS_OFF;
		brightnessLevel[houseCode][device] = 0;
	}
	/**
	 * A unit not known to be on is taken as on at full brightness before dimming: dimming by 152
	 * from off leaves 210 - 152 = 58. The result is clamped at 0.
	 */
	private void recordDimmerEvent(int houseCode, int device, int brightness) {
		if (deviceStatus[houseCode][device] != X10StatusSource.DEVICE_STATUS_ON) {
			// unit just turned on
			brightnessLevel[houseCode][device] = MAX_BRIGHTNESS;
		}
		deviceStatus[houseCode][device] = X10StatusSource.DEVICE_STATUS_ON;
		brightnessLevel[houseCode][device] = brightnessLevel[houseCode][device] - brightness;
		if (brightnessLevel[houseCode][device] < 0) {
			brightnessLevel[houseCode][device] = 0;
		}
	}

	/**
	 * The result is clamped at MAX_BRIGHTNESS.
	 */
	private void recordBrighterEvent(int houseCode, int device, int brightness) {
		if (deviceStatus[houseCode][device] != X10StatusSource.DEVICE_STATUS_ON) {
			// unit just turned on
			brightnessLevel[houseCode][device] = MAX_BRIGHTNESS;
		}
		deviceStatus[houseCode][device] = X10StatusSource.DEVICE_STATUS_ON;
		brightnessLevel[houseCode][device] = brightnessLevel[houseCode][device] + brightness;
		if (brightnessLevel[houseCode][device] > MAX_BRIGHTNESS) {
			brightnessLevel[houseCode][device] = MAX_BRIGHTNESS;
		}
	}

	/**
	 * Every unit starts UNKNOWN with brightness -1, and each house starts with no last address
	 * (-1).
	 */
	private void initializeStatusArrays() {
		deviceStatus = new int[16][16];
		brightnessLevel = new int[16][16];
		lastAddressForHouse = new int[16];
		for (int i = 0; i < 16; ++i) {
			lastAddressForHouse[i] = -1;
			for (int j = 0; j < 16; ++j) {
				deviceStatus[i][j] = X10StatusSource.DEVICE_STATUS_UNKNOWN;
				brightnessLevel[i][j] = X10StatusSource.DEVICE_STATUS_UNKNOWN;
			}
		}
	}

	public int getDeviceStatus(int houseCode, int device) {
		return deviceStatus[houseCode][device];
	}

	public int getBrightnessLevel(int houseCode, int device) {
		return brightnessLevel[houseCode][device];
	}
	public int getMaximumBrightnessLevel(int houseCode, int device) {
		return MAX_BRIGHTNESS;
	}

	/**
	 * For a unit still at its initial -1 level, this is slightly below zero.
	 */
	public float getBrightnessFraction(int houseCode, int device) {
		return (float) brightnessLevel[houseCode][device] / (float) MAX_BRIGHTNESS;
	}
	public void displayStatusReport() {
		System.out.println("Status Report Starting");
		for (int i = 0; i < 16; ++i) {
			for (int j = 0; j < 16; ++j) {
				int status = getDeviceStatus(i, j);
				if (status != X10StatusSource.DEVICE_STATUS_UNKNOWN) {
					// Unknown units are skipped. The percentage truncates, so 58/210 prints 27.
					int percentage = (int) (100.0f * getBrightnessFraction(i, j));
					System.out.println("  " + i + ":" + j + " has status: " + status + " with brightness percent: " + percentage);
				}
			}
		}
		System.out.println("Status Report Done");
	}

	/**
	 * Maps Java's signed byte to 0-255: -1 gives 255, and -128 gives 128.
	 */
	public static int unsignedByteToInt(byte b) {
		if (b < 0) {
			return 256 + b;
		}
		return b;
	}
	/**
	 * Manual run: house 0 unit 1 is turned on, then off, then dimmed 16 steps, then off, with
	 * state printed between steps.
	 */
	public static void main(String args[]) {
		CM11A controller = new CM11A();
		X10Controller x10 = controller;
		x10.setPortName("COM1");
		x10.open();
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_ON);
		ThreadUtil.snore(3000);
		controller.displayStatusReport();
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_OFF);
		controller.displayStatusReport();
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_DIMMER, 16);
		controller.displayStatusReport();
		ThreadUtil.snore(3000);
		x10.sendCommand(X10Controller.HOUSE_CODE_A, 1, X10Controller.COMMAND_OFF);
		x10.close();
	}
	
	private static final int FUNCTION_CODE_ON = 0x2;
	private static final int FUNCTION_CODE_OFF = 0x3;
	private static final int FUNCTION_CODE_DIMMER = 0x4;
	private static final int FUNCTION_CODE_BRIGHTER = 0x5;
	private static final int FUNCTION_CODE_ALL_LIGHTS_OFF = 0x6;
	private static final int FUNCTION_CODE_ALL_UNITS_OFF = 0x0;
	private static final int FUNCTION_CODE_ALL_LIGHTS_ON = 0x1;
	private static final int FUNCTION_CODE_EXTENDED = 0x7;
	private static final int INPUT_CODE_DATA_WAITING = 0x5a;
	private static final int OUTPUT_CODE_START_RECEIVING = 0xc3;
	private static final int OUTPUT_CODE_OK = 0x0;
	private static final int INPUT_CODE_READY = 0x55;
	private static final int HEADER_CODE_ADDRESS = 0x04;
	private static final int HEADER_CODE_FUNCTION = 0x06;

	// internal brightness scale
	private static final int MAX_BRIGHTNESS = 210;
	// CM11A dim step scale, used to convert steps to the internal scale
	private static final int MAX_BRIGHTNESS_CM11A = 22;


	}
