package lorlelin.webTop.comm;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.p;

/**
 * Test helper: the processes a service test needs on loopback. "server PORT" runs a connection
 * server as Server.start() builds it (internal server manager, GlobalConnectionServer), without
 * the database look-up of its name and port. "device PORT CONNECTION DEVICE" runs a node whose
 * DeviceRegistry holds one DemoDevice. "generator PORT CONNECTION INTERNAL DEVICE" runs a node whose
 * DeviceCommManager holds one SignalGenerator.
 */
public class ServiceTestNodes {

	public static final int CAN_ID = 100001;
	public static final int GROUP_ID = 1102222;

	private final List processes = new ArrayList();

	public static void main(String[] args) throws Exception {
		clearSecurityFlags();
		int port = Integer.parseInt(args[1]);
		if (args[0].equals("server")) {
			startConnectionServer(port);
		} else if (args[0].equals("device")) {
			p labClient = connect(port, Integer.parseInt(args[2]));
			lorlelin.service.device.DeviceRegistry.start();
			lorlelin.service.device.DeviceRegistry.getDeviceRegistry().setLabClient(labClient);
			lorlelin.service.examples.DemoDevice device = new lorlelin.service.examples.DemoDevice();
			device.setDeviceID(Long.parseLong(args[3]));
			lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addDevice(device);
		} else if (args[0].equals("generator")) {
			useLoopbackClientProperties();
			p labClient = connect(port, Integer.parseInt(args[2]));
			lorlelin.webTop.comm.CommManager.getCommManager().setPrimaryConnection(labClient);
			lorlelin.webTop.comm.CommManager.getCommManager().setDeviceID(Long.parseLong(args[3]));
			lorlelin.webTop.comm.CommManager.getDeviceCommManager().registerDevice(
					new lorlelin.webTop.comm.example.SignalGenerator(), Long.parseLong(args[4]), "ParamString");
		}
		System.out.println("NODE READY");
		// the parent ends this process; this is a guard against an orphan
		Thread.sleep(300000);
		System.exit(0);
	}

	/** No authentication, encryption, custom ASM or webtop internal server on loopback. */
	public static void clearSecurityFlags() {
		CommunicationChannel.JAGA = false;
		CommunicationChannel.AMAN = false;
		CommunicationChannel.RAIH = false;
		CommunicationChannel.AMBIL = false;
	}

	/**
	 * The client programs' properties, which the comm layer reads (the comm examples install them
	 * through DefaultApp.init, which also needs a display), with the same flags as the server, so
	 * that the local connection server that CommManager starts does not turn them on again.
	 */
	public static void useLoopbackClientProperties() {
		lorlelin.webTop.client.PropertyInterface properties = lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
		String[] flags = { "JAGA", "AMAN", "RAIH", "AMBIL" };
		for (int i = 0; i < flags.length; i++)
			properties.setIntValue(flags[i], 0);
		lorlelin.webTop.client.PropertyInterfaceHolder.setPropertyInterface(properties);
	}

	public static p connect(int port, int connectionID) {
		lorlelin.communication.client.WriteProcessThreadPool.start();
		p labClient = new p("http://127.0.0.1/", "127.0.0.1", port, connectionID, GROUP_ID, CAN_ID, 1, 1, null);
		labClient.startCommunication();
		return labClient;
	}

	static void startConnectionServer(int port) throws Exception {
		lorlelin.communication.server.Server server = new lorlelin.communication.server.Server();
		setField(server, "securityServerURL", "http://127.0.0.1/");
		setField(server, "serverPort", new Integer(port));
		setField(null, "server", server);
		lorlelin.communication.client.ThreadPoolSettings.setPool("GENERAL_SERVICE_THREAD_POOL_M100");
		lorlelin.communication.internalserver.InternalServerManager.getInternalServerManager();
		lorlelin.communication.server.GlobalConnectionServer connectionServer = new lorlelin.communication.server.GlobalConnectionServer();
		if (!connectionServer.init("127.0.0.1", 1, port))
			throw new Exception("connection server did not start on port " + port);
		connectionServer.startServer();
	}

	private static void setField(Object server, String name, Object value) throws Exception {
		Field field = lorlelin.communication.server.Server.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(server, value);
	}

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts this class in a child JVM and waits until it reports ready. */
	public void start(String[] args) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(ServiceTestNodes.class.getName());
		for (int i = 0; i < args.length; i++) command.add(args[i]);
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		File log = File.createTempFile("service-test-" + args[0], ".log");
		builder.redirectOutput(log);
		Process process = builder.start();
		processes.add(process);
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (new String(java.nio.file.Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("NODE READY"))
				return;
			if (!process.isAlive())
				break;
			Thread.sleep(200);
		}
		throw new Exception(args[0] + " did not start; see " + log);
	}

	public void stopAll() {
		for (int i = 0; i < processes.size(); i++)
			((Process) processes.get(i)).destroyForcibly();
		processes.clear();
	}
}
