/*
 * Runs a native address translator through AddressTranslator and watches it with a loopback check.
 * A NatServer tester listens on one port while this class, as a RepeatRunner, connects to a
 * virtual address and port, sends a code byte and then probe bytes, and records whether the
 * expected reply comes back. The singleton, the tester and the started flags are static and
 * shared. startTranslator starts the native translation, then the tester, then the client checks,
 * and stopTranslator undoes these in reverse order. If checks fail for about five minutes, or the
 * adaptor hash changes mid-retry, subrun restarts the native translation.
 */
package lorlelin.webTop.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lorlelin.nativeCode.AddressTranslator;
import lorlelin.util.ThreadUtil;
import lorlelin.util.Log;
import lorlelin.util.thread.RepeatRunner;
import lorlelin.webTop.client.b.NatServer;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;

// Starts the native packet-level address translator and periodically verifies it
// by connecting through the virtual address; the translator is restarted on repeated failure.
public class NetworkAddressTranslator extends RepeatRunner
{

	/**
	 * Written once as the first byte on each newly created client socket, before any probe bytes.
	 */
	public static int CODE_NAT = 'A';
	public static int CODE_SIGNAL = 'B';

	boolean isVerbose = false;
	private final static String virtualIpAddress = "100.100.100.200";
	private final static int virtualPort = 1640;
	private final static int verifySocketInterval = 1 * 1000;
	private final static int clientReadTimeout = 1 * 1000;
	private final static int failureRetryInterval = 1 * 1000;
	private final static int waitAfterTranslatorRestart = 2 * 1000;
	/**
	 * Sets the attempt count within one subrun: (5 * 60) * (1000 / 1000) = 300 attempts, each
	 * followed by a 1000 ms pause, so roughly five minutes of failures before a restart.
	 */
	private final static int failuresBeforeRestart = (5 * 60) * (1000 / failureRetryInterval);

	private static NetworkAddressTranslator singleton = null;
	private static NatServer socketServerTester = null;

	/**
	 * The client thread writes this after every attempt, and getIsHealthy reads it. It stays false
	 * until a probe succeeds.
	 */
	private boolean isHealthy = false;
	/**
	 * Static, but set through the instance in subrun. It becomes true once any attempt finishes,
	 * whether that attempt passed or failed.
	 */
	private static boolean isInitialized = false;

	private Socket clientSocket = null;
	private OutputStream clientOut;
	private InputStream clientIn;

	private int lastHash;
	private static boolean isServerStarted;
	private static boolean isStarted;

	static {
		// Loads the native library when the class is initialised, before any AddressTranslator
		// call below can run.
		AddressTranslator.loadLibrary();
		isServerStarted = false;
		isStarted = false;
	}

	//-----------------------------------------------------------------------------------
	public static boolean getIsHealthy()
	{
		// Goes through getSingleton. After stopTranslator has cleared the singleton, this builds a
		// fresh instance and tester whose flag reads false.
		return NetworkAddressTranslator.getSingleton().isHealthy;
	}

	//-----------------------------------------------------------------------------------
	public static boolean isHealthyOnThisNode()
	{
		return lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().isNATHealthy(true);
	}

	//-----------------------------------------------------------------------------------
	public static synchronized void startServer()
	{
		// only start it up once
		if (NetworkAddressTranslator.isServerStarted) {
			// isServerStarted is reset by stopTranslator, so the serving socket is opened once per
			// start at most.
			return;
		}

		// Called for its side effect: the constructor creates socketServerTester, so without this
		// the next line could find the tester still null.
		NetworkAddressTranslator.getSingleton();
		NetworkAddressTranslator.socketServerTester.initializeServingSocket();
		NetworkAddressTranslator.socketServerTester.startRunning(true);
		NetworkAddressTranslator.isServerStarted = true;
	}

	//-----------------------------------------------------------------------------------
	public static synchronized void startTranslator()
	{

		NetworkAddressTranslator.getSingleton();

		// start listening for network traffic
		Log.log("DISKMOUNT", "NetworkAddressTranslator:startTranslator()  NAT: Starting");

		// An open failure here is only logged. The server and client checks still start, and the
		// client's restart path later retries the native start.
		NetworkAddressTranslator.startPacketTranslationThroughJNI();

		NetworkAddressTranslator.startServer();

		// client tries to contact the server and checks the response;
		// if the socket can not be established the translator is restarted
		NetworkAddressTranslator.singleton.startRunning(true);
		// stopTranslator returns at once while this is false.
		NetworkAddressTranslator.isStarted = true;
	}

	//-----------------------------------------------------------------------------------
	public static void stopTranslator()
	{
		try {
			// just return if already stopped.
			if (!NetworkAddressTranslator.isStarted) {
				return;
			}

			if (NetworkAddressTranslator.singleton == null) {
				return;
			}

			Log.log("DISKMOUNT", "NetworkAddressTranslator:stopTranslator()  NAT: Stopping Process Beginning");
			// The client is stopped first, then the tester server, then the native translation.
			NetworkAddressTranslator.singleton.stopRunning(verifySocketInterval);
			Log.log("DISKMOUNT", "NetworkAddressTranslator:stopTranslator()  NAT: Client Stopped");
			NetworkAddressTranslator.socketServerTester.stopRunning(verifySocketInterval);
			NetworkAddressTranslator.socketServerTester.closeServingSocket();
			// Cleared so that a later startServer opens the serving socket again.
			NetworkAddressTranslator.isServerStarted = false;

			Log.log("DISKMOUNT", "NetworkAddressTranslator:stopTranslator()  NAT: Server Stopped");
			NetworkAddressTranslator.stopPacketTranslationThroughJNI();
			Log.log("DISKMOUNT", "NetworkAddressTranslator:stopTranslator()  NAT: JNI Packet Level NAT Stopped");

			// Dropping the singleton makes the next getSingleton construct a new instance and a
			// new NatServer.
			NetworkAddressTranslator.singleton = null;
			Log.log("DISKMOUNT", "NetworkAddressTranslator:stopTranslator()  NAT: Stopping Process Finished");
			// If an earlier step throws, this line is skipped and isStarted stays true, so a later
			// call runs the whole stop sequence again.
			NetworkAddressTranslator.isStarted = false;
		}
		catch (Throwable t) {
			System.out.println("NetworkAddressTranslator: stopTranslator: exception thrown while closing");
			t.printStackTrace();
		}
	}

	//-----------------------------------------------------------------------------------
	public static boolean isDriverHealthy()
	{
		// see if we can open the driver
		boolean isSuccessfullyOpened = AddressTranslator.open();
		// This method is only a probe. On success the driver is closed again, and on failure
		// nothing is left open.
		if (!isSuccessfullyOpened) {
			return false;
		}

		// if we were successful close the driver
		AddressTranslator.close();

		return true;
	}

	//-----------------------------------------------------------------------------------
	private static void startPacketTranslationThroughJNI()
	{
		// jni method to start packet translation
		boolean isSuccessfullyOpened = AddressTranslator.open();
		Log.log("DISKMOUNT", "NetworkAddressTranslator:startPacketTranslationThroughJNI(), isSuccessfullyOpened=" + isSuccessfullyOpened);

		if (!isSuccessfullyOpened) {
			return;
		}

		// add rules for incoming SMB communication
		AddressTranslator.addSMBTranslations();

		// kick off the translation
		boolean isTranslatorStarted = AddressTranslator.startTranslator();
		// The start result is only logged; a failed start shows up later through the client
		// checks.
		Log.log("DISKMOUNT", "NetworkAddressTranslator:startPacketTranslationThroughJNI(), isTranslatorStarted=" + isTranslatorStarted);

	}

	//-----------------------------------------------------------------------------------
	public static void showDriverErrorMessage()
	{
		SVOptionPane.showMessageDialog(
				null,
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_BODY,
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NETWORK_ADDRESS_TRANSLATOR_DRIVER_CANT_TITLE,
				0
		);

		System.out.println("========================================================================");
		System.out.println("NetworkAddressTranslator.showDriverErrorMessage: NAT DRIVER ERROR");
		System.out.println("========================================================================");
	}

	//-----------------------------------------------------------------------------------
	private synchronized static void stopPacketTranslationThroughJNI()
	{

			// Stops translation before closing the driver. This method shares the class lock with
			// startServer, startTranslator and getSingleton.
			AddressTranslator.stopTranslator();
			AddressTranslator.close();
	}

	//-----------------------------------------------------------------------------------
	public static synchronized NetworkAddressTranslator getSingleton()
	{
		if (NetworkAddressTranslator.singleton == null)
		{
			NetworkAddressTranslator.singleton = new NetworkAddressTranslator();
		}
		return NetworkAddressTranslator.singleton;
	}

	//-----------------------------------------------------------------------------------
	public static boolean isInitialized()
	{
		return NetworkAddressTranslator.isInitialized;
	}

	//-----------------------------------------------------------------------------------
	private NetworkAddressTranslator()
	{
		// The tester listens on 1641, one above the virtual port 1640 that the client dials. Its
		// read timeout is four check intervals, 4000 ms.
		int realLocalPort = 1640 + 1;
		int serverReadTimeout = verifySocketInterval * 4; //give plenty of time just in case the server side slows down
		setThreadName("NetworkAddressTranslator: client");
		NetworkAddressTranslator.socketServerTester = new NatServer(realLocalPort, serverReadTimeout);
		setSubrunRepeatInterval(verifySocketInterval);
	}

	//-----------------------------------------------------------------------------------
	public void closeClientSocket()
	{
		if (this.clientSocket == null) {
			return;
		}
		try {
			this.clientSocket.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The field is cleared even if close threw, so the next attempt opens a new socket.
		this.clientSocket = null;
	}

	//-----------------------------------------------------------------------------------
	// run as a client to simulate a web app trying to reach a TCP port
	public void subrun()
	{
		// Refreshed on every subrun, so only an adaptor change during this run's retries cuts the
		// loop short.
		this.lastHash = AddressTranslator.getAdaptorHashCode();

		for (int i = 0; i < failuresBeforeRestart; i++) {
			// Checked before each attempt, so stopRunning can end a long retry loop.
			if (this.getIsExitPending()) {
				closeClientSocket();
				return;
			}
			try {
				if (this.clientSocket == null) {
					Log.log("DISKMOUNT", "NetworkAddressTranslator:subrun(), NAT Client: Creating new socket" +
									" virtualIpAddress = [" + NetworkAddressTranslator.virtualIpAddress + "]" +
									" virtualPort = [" + NetworkAddressTranslator.virtualPort + "]" +
									" clientReadTimeout = [" + clientReadTimeout + "]"
					);
					lorlelin.webTop.client.b.SocketCreator socketCreator = new lorlelin.webTop.client.b.SocketCreator();
					this.clientSocket = socketCreator.getSocket(NetworkAddressTranslator.virtualIpAddress, NetworkAddressTranslator.virtualPort, clientReadTimeout);
					// A null socket is treated as a connect timeout. It becomes an IOException so
					// it takes the same failure path as a broken stream.
					if (clientSocket == null) {
						throw new IOException("Timeout in creating socket");
					}
					// Makes the one-byte read in simpleClientData give up after 1000 ms with an
					// IOException instead of blocking.
					clientSocket.setSoTimeout(clientReadTimeout);
					this.clientOut = this.clientSocket.getOutputStream();
					this.clientIn = this.clientSocket.getInputStream();
					clientOut.write(NetworkAddressTranslator.CODE_NAT);
				}

				if (this.isVerbose)
				{
					System.out.println("NAT Client: Communicating over socket");
				}
				// An already open socket is reused across attempts and across subruns.
				boolean success = simpleClientData(clientIn, clientOut);
				this.isHealthy = success;
				this.isInitialized = true;
				// A false result from a wrong reply byte leaves the socket open, but the attempt
				// still counts toward the 300.
				if (success) {
					// On success the socket stays open for the next subrun, and the restart below
					// is skipped.
					return;
				}
			}
			catch (IOException e) {
				// Any I/O error, including a read timeout, marks the node unhealthy and closes the
				// socket so the next attempt reconnects.
				this.isHealthy = false;
				this.isInitialized = true;
				System.out.println("NAT Client: Failed Communication " + e);
				closeClientSocket();
			}

			// See if adaptor settings have changed; if so, abort the retry loop and restart.
			int newHash = AddressTranslator.getAdaptorHashCode();
			System.out.println("NAT Client: Failure Number " + i + " (max=" + failuresBeforeRestart + ") hash=" + newHash);
			// A changed hash breaks out at once, skipping the remaining attempts and going
			// straight to the restart.
			if (newHash != this.lastHash) {
				System.out.println("NAT Client: Aborting retry loop due to new adaptor settings detected");
				this.lastHash = newHash;
				break;
			}

			ThreadUtil.snore(failureRetryInterval);
		}

		// Reached only after all 300 attempts fail or the adaptor hash changes.
		System.out.println("NAT Client: RESTARTING ADDRESS TRANSLATOR DUE TO FAILED RECEIPT");
		NetworkAddressTranslator.stopPacketTranslationThroughJNI();
		ThreadUtil.snore(100);
		NetworkAddressTranslator.startPacketTranslationThroughJNI();
		// Holds the client thread for 2000 ms after the restart before this subrun returns.
		ThreadUtil.snore(waitAfterTranslatorRestart);
	}

	//-----------------------------------------------------------------------------------
	// do a rudimentary check to make sure the server is up and connecting
	boolean simpleClientData(InputStream in, OutputStream out) throws IOException
	{
		out.write('*');
		// End of stream returns -1, which is not the expected byte and so counts as a failure.
		int result = in.read();
		return (result == 0x54); // 'T'
	}

	//-----------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// Standalone entry point that only runs the driver open/close probe and prints the result.
		boolean x = NetworkAddressTranslator.isDriverHealthy();
		System.out.println("Health: " + x);
	}
}
