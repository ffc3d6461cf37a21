/*
 * Encodes and decodes small command messages as big-endian ints: a command code, a parameter
 * count, then that many int parameters. Each public encode helper fixes one command constant, and
 * only the two test-data commands carry parameters. The decoder returns the command and its
 * parameters in a single array, with the command at index 0. The class also builds a repeatable
 * byte pattern for test payloads and a readable dump of a decoded command.
 */
package lorlelin.communication.server.localdiscovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommandCodec {

	public static final int COMMAND_TEST_REQUEST = 10123010;
	public static final int COMMAND_TEST_REQUEST_WAIT = 10123011;
	public static final int COMMAND_TEST_RESPONSE_OK = 10123012;
	public static final int COMMAND_TEST_RESPONSE_WAIT = 10123013;
	public static final int COMMAND_TEST_RESPONSE_ERROR = 10123014;
	public static final int COMMAND_TEST_DATA = 10123020;
	public static final int COMMAND_TEST_DATA_SERVER_GOT = 10123030;
	public static final int COMMAND_TEST_FAIL = 10123040;
	public static final int COMMAND_TEST_SUCCESS = 10123050;
	public static final int COMMAND_TEST_SUCCESS_RESPONSE = 10123060;
	
	public static byte[] encodeTestRequest() throws Exception {
		return encodeCommand(COMMAND_TEST_REQUEST);
	}
	
	public static byte[] encodeTestRequestWait() throws Exception {
		return encodeCommand(COMMAND_TEST_REQUEST_WAIT);
	}

	public static byte[] encodeTestResponseOK() throws Exception {
		return encodeCommand(COMMAND_TEST_RESPONSE_OK);
	}

	public static byte[] encodeTestResponseWait() throws Exception {
		return encodeCommand(COMMAND_TEST_RESPONSE_WAIT);
	}

	public static byte[] encodeTestResponseError() throws Exception {
		return encodeCommand(COMMAND_TEST_RESPONSE_ERROR);
	}

	/**
	 * Parameters are written in the order total test number, test number, data size, so after
	 * decoding they sit at indices 1, 2 and 3.
	 */
	public static byte[] encodeTestDataOverhead(int totalTestNumber, int testNumber, int dataSize) throws Exception {
		return encodeCommand(COMMAND_TEST_DATA, new int[] 	{totalTestNumber, testNumber, dataSize} 	);
	}

	public static byte[] encodeTestDataServerGot(int totalTestNumber, int testNumber, int dataSize) throws Exception {
		return encodeCommand(COMMAND_TEST_DATA_SERVER_GOT, new int[] 	{totalTestNumber, testNumber, dataSize} 	);
	}
	
	public static byte[] encodeTestSuccess() throws Exception {
		return encodeCommand(COMMAND_TEST_SUCCESS);
	}

	public static byte[] encodeTestSuccessResponse() throws Exception {
		return encodeCommand(COMMAND_TEST_SUCCESS_RESPONSE);
	}

	public static byte[] encodeTestFail() throws Exception {
		return encodeCommand(COMMAND_TEST_FAIL);
	}
	
	private static byte[] encodeCommand(int command) throws Exception {
		return encodeCommand(command, null);
	}
	
	private static byte[] encodeCommand(int command, int[] params) throws Exception {

		int paramsLength = 0;
		if (params != null) {
			paramsLength = params.length;
		}
		
		// Capacity is two header ints plus one int per parameter; for example, 3 parameters give 8
		// + 12 = 20 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(8 + 4 * paramsLength);
		DataOutputStream dout = new DataOutputStream(out);

		dout.writeInt(command);
		// The count is written even when it is zero, so a command without parameters is exactly 8
		// bytes.
		dout.writeInt(paramsLength);
		for (int i = 0; i < paramsLength; i++) {
			dout.writeInt(params[i]);
		}
		
		byte[] result = out.toByteArray();
		dout.close();
		out.close();
		return result;
	}
	
	public static int[] decodeCommand(byte[] message) throws Exception {
		
		ByteArrayInputStream in = new ByteArrayInputStream(message);
		DataInputStream din = new DataInputStream(in);

		int command = din.readInt();
		int paramsLength = din.readInt();
		// Bounds the count by the bytes left after the header. For a 20-byte message, 12 bytes
		// remain, so counts 0 to 3 pass and a count of 4 throws. A message shorter than 8 bytes
		// fails earlier, in readInt, with an EOFException.
		if (paramsLength < 0 || paramsLength > in.available() / 4) {
			din.close();
			in.close();
			throw new IOException("Invalid parameter count: " + paramsLength);
		}
		// Slot 0 holds the command and slots 1..n hold the parameters. For example, a test-data
		// message with 5, 2, 1024 decodes to {10123020, 5, 2, 1024}.
		int[] result = new int[1 + paramsLength];
		result[0] = command;
		for (int i = 1; i < result.length; i++) {
			result[i] = din.readInt();
		}
		din.close();
		in.close();
		return result;
	}
	
	public static byte[] getTestData(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < data.length; i++){
			// The byte cast wraps, so the pattern repeats every 256 bytes; index 200 stores -56
			// and index 256 stores 0.
			data[i] = (byte)i;
		}
		return data;
	}
	
	/**
	 * For example, {10123010} gives "COMM : 10123010". An empty array gives just "COMM".
	 */
	public static String commandToStr(int[] command) {
		String result = "COMM";
		for (int i = 0; i < command.length; i++) {
			result += " : " + command[i];
		}
		
		return result;
	}
}
