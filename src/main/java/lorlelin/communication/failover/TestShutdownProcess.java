/*
 * Runs a control server on localhost port 3333 that ends the JVM when a client sends KILL, plus a
 * client side that sends that command. The constructor builds a WorkThread around the monitor
 * method, with this object as its listener. main picks a mode from args[0]: loop prints a
 * timestamp every second, test starts the monitor thread and then loops, and kill connects to the
 * port and sends KILL. eventGenerated logs any event's attributes and stack trace.
 */
package lorlelin.communication.failover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;

/**
 * Listens for kill command to perform a System.exit().
 */
public class TestShutdownProcess implements GenericEventListener {
	
	private static Log log = LogFactory.getLog(TestShutdownProcess.class);
	
	private static final int LAUNCHERPORT = 3333;
	private static final String KILLCOMMAND = "KILL";
	private static final String STATUSCOMMAND = "STATUS";
	
	/**
	 * Thread built in init to run monitor; only test starts it.
	 */
	private WorkThread monitorThread;

	/**
	 * Constructor for TestShutProcess.
	 */
	public TestShutdownProcess() throws WrappedException {
		init();
	}
	
	/**
	 * Initialize this application.
	 * @throws WrappedException if an error is detected.
	 */
	public void init() throws WrappedException {
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
	}
	
	public void monitor() {
		try {
			boolean killServer = false;
			// Binding to the localhost address with a backlog of 50 limits connections to the same
			// machine, and the loop below serves clients one at a time.
			ServerSocket serverSocket = new ServerSocket(LAUNCHERPORT, 50, InetAddress.getByName("localhost"));
			while (!killServer) {
				Socket socket = serverSocket.accept();
				// Each client first gets a two-line banner, flushed at once because the
				// PrintWriter buffers its output.
				PrintWriter pw = new PrintWriter(socket.getOutputStream());
				pw.println("TestShutProcess v1.0");
				pw.println("Waiting for command...");
				pw.flush();
				
				String command;
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				log.info("server socket accepted client socket connection...");
				// Reads one command per line until KILL arrives or the client closes its stream;
				// STATUS is answered with server up, and other commands are only logged.
				while (!killServer && (command = reader.readLine()) != null) {
					log.info("command = " + command);
					if (command.equals(KILLCOMMAND)) {
						log.info("killing server");
						killServer = true;
					}
					else if (command.equals(STATUSCOMMAND)) {
						log.info("server detected status request");
						pw.println("server up");
						pw.flush();
					}
				}
				log.info("killServer = " + killServer);
				// If the client disconnected without sending KILL, the outer loop accepts the next
				// client; after KILL, the loop ends.
				socket.close();
			}
			// Exit status 0 ends the whole JVM, including a loop running on another thread.
			System.exit(0);
		}
		catch (IOException e) {
			// An I/O error, such as the port already being bound, is logged and the method returns
			// without exiting.
			log.error(e);
		}
	}
	
	private void loop() {
		try {
			while (true) {
				// Prints a timestamp once a second until the thread is interrupted.
				System.out.println("[" + new Date().toString() + "] looping...");
				Thread.sleep(1000);
			}
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	private void test() {
		monitorThread.start();
		try {
			// The monitor runs on its own thread while this thread stays in loop; the new
			// instance's constructor builds another thread that is never started.
			TestShutdownProcess process = new TestShutdownProcess();
			process.loop();
		}
		catch (WrappedException we) {
			log.error(we);
		}
	}
	
	private void kill() {
		try {
			// Sends one KILL line to a monitor on this machine and closes the socket at once; no
			// reply is read.
			Socket clientSocket = new Socket("localhost", LAUNCHERPORT);
			PrintWriter pw = new PrintWriter(clientSocket.getOutputStream());
			pw.println("KILL");
			pw.flush();
			clientSocket.close();
		}
		catch (UnknownHostException e) {
			log.error(e);
		}
		catch (IOException e) {
			log.error(e);
		}
	}

	public void eventGenerated(GenericEvent event) {
		log.error("TestShutProcess detected an error while monitoring, attributesMap = \n" + event.getAttributesMap());
		Throwable t = (Throwable) event.getAttribute("Inner Throwable");
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		t.printStackTrace(printWriter);
		log.error("TestShutProcess providing error stack trace\n" + stringWriter.toString());
	}
	
	public static void main(String[] args) {
		try {
			// args[0] picks the mode; any other value does nothing beyond building the instance.
			String param = args[0];
			TestShutdownProcess tsp = new TestShutdownProcess();
			if (param.equals("loop"))
				tsp.loop();
			else if (param.equals("test"))
				tsp.test();
			else if (param.equals("kill"))
				tsp.kill();
		}
		catch (WrappedException e) {
			log.error(e);
		}
	}
}
