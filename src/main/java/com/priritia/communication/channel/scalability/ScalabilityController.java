/*
 * Runs a console that steers scalability clients over multicast on PORT and
 * ScalabilityMain.TEST_GROUP. The constructor wraps a MulticastController and registers listener
 * methods and help text for five commands. main prints a banner and the help, then starts the
 * controller. When arguments are given, it sends them as one command and exits.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.Controller;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.console.MulticastController;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;

/**
 * <p>Title: ScalabilityController</p>
 * <p>Description: Control the scalability client running status,
 *                 support multicast to all of client.</p>
 */
public class ScalabilityController {

	private static transient Logger log = LoggerFactory.getLogger(ScalabilityController.class);

	public static final int PORT = 6121;
	
	private Controller controller;
	
	public ScalabilityController() throws IOException {
		
		controller = new MulticastController(PORT, ScalabilityMain.TEST_GROUP);
		
		MethodConsoleListener listener = new MethodConsoleListener() {
			
			private boolean started = false;
			
			public void start(String line) {
				System.out.println("Start all client ramp up.");
				started = true;
			}
			
			public void qstart(String line) {
				System.out.println("Quick start all client ramp up.");
				started = true;
			}
			
			public void shutdown(String line) {
				System.out.println("Stop all client ramp down.");
				// The command is multicast five times, so a client may receive shutdown more than
				// once and must tolerate the repeats.
				for(int i = 0; i < 5; i++) {
					controller.send("shutdown");
				}
				started = false;
			}
			
			// Sends a single shutdown, closes the controller, and then ends the JVM.
			public void quit(String line) {
				System.out.println("Good bye.");
				controller.send("shutdown");
				controller.close();
				System.exit(0);
			}
			
			public void help(String line) {
				System.out.println(controller.getCmdInfo());
			}
		};
		controller.getConsole().addListener(listener);
		controller.addCmdInfo("start", "Start all client ramp up");
		controller.addCmdInfo("qstart", "Quick start all client ramp up");
		controller.addCmdInfo("shutdown", "Ramp down and Stop all client");
		controller.addCmdInfo("quit", "Quit controller");
		controller.addCmdInfo("help", "Show command help info");
	}
	
	public void sendCmd(String cmd) {
		controller.send(cmd);
	}
	
	public void startWork() {
		controller.startWork();
	}
	
	public String getCmdInfo() {
		return controller.getCmdInfo();
	}

	public static void main(String[] args) {
		try {
			System.out.println("|----------------------------------------------|");
			System.out.println("|        Priritia4 Scalability Controller        |");
			System.out.println("|----------------------------------------------|");
			
			System.out.println();
			System.out.println();
			
			ScalabilityController controller = new ScalabilityController();
			System.out.println(controller.getCmdInfo());
			controller.startWork();
			
			// Arguments are joined with a trailing space and sent once; for example, {"shutdown"}
			// becomes "shutdown ". The 500 ms sleep lets the send go out before System.exit.
			if (args != null && args.length > 0) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					buffer.append(args[i]).append(" ");
				}
				controller.sendCmd(buffer.toString());
				WorkDistributor.sleep(500L);
				System.exit(0);
			}
			
		} catch (IOException e) {
			log.error("", e);
		}
	}
}
