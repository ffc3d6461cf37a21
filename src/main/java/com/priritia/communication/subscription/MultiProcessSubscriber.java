/*
 * Load-test launcher that starts a given number of separate JVMs running TestSubscriber against
 * one publisher name. run builds one command line per subscriber and submits each to a fixed
 * thread pool, pausing ten seconds between launches. Each pool task runs its child process through
 * commons-exec with a one-hour watchdog and blocks until the child ends. main guards against a
 * second instance, starts run on its own thread, then reads console input to decide how to end.
 */
package com.priritia.communication.subscription;

import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class MultiProcessSubscriber implements Runnable {
	private String cmd = null;

	private String publisherName;

	private int subscriberCount;

	/**
	 * the shell process may ignore sigterm, when cancelling, it's better to add
	 * a ProcessDestroyer.
	 */
	private final ProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

	/**
	 * use thread pool to avoid too many new Threads
	 */
	private final ExecutorService pool;

	/**
	 * Holds one Future per submitted command. run fills it, and main reads it through getFutures.
	 */
	private List futures = new ArrayList();

	static boolean stopSubscription = false;

	public MultiProcessSubscriber(String publisherName, int subscriberCount) {
		String javaHome = System.getProperty("java.home");
		String classpath = System.getProperty("java.class.path");
		// The command uses a Windows-style java.exe path under java.home, a 4 MB heap and the
		// current classpath. Publisher and subscriber names are appended in run.
		cmd = new StringBuffer().append('"').append(javaHome).append("\\bin\\java.exe\" -Xms4m -Xmx4m").append(" -classpath \"").append(
				classpath)
				.append("\" com.priritia.communication.subscription.TestSubscriber").toString();
		/**
		 * each sub-process blocks a pool thread, so the pool size must be
		 * greater than subscriberCount.
		 */
		this.pool = Executors.newFixedThreadPool(subscriberCount + 5);
		this.publisherName = publisherName;
		this.subscriberCount = subscriberCount;
	}

	public void run() {
		String subscriber = "Subscriber-";

		/**
		 * In Format : <command> <publisher> <subscriber>
		 */
		try {
			UUID uuid = new UUID();
			// With subscriberCount 5, the last child is submitted 40 seconds after the first, and
			// run returns after 50 seconds because it also sleeps after the last submit.
			for (int i = 0; i < subscriberCount; i++) {
				StringBuffer command = new StringBuffer();
				command.append(cmd).append(' ');

				command.append(publisherName).append(' ');

				command.append(subscriber).append(uuid.getUUID()).append(' ');

				// 60 * 60 * 1000 = 3,600,000 ms. The watchdog kills any child that runs longer
				// than this.
				SubscriptionCommand task = new SubscriptionCommand(command.toString(), 60 * 60 * 1000);

				futures.add(pool.submit(task));
				// An interrupt during this sleep ends the loop, so no further subscribers are
				// launched.
				Thread.sleep(10000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public int getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(int subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	private class SubscriptionCommand implements Callable {

		/**
		 * command : the java command line running TestSubscriber
		 * 
		 * timeout : execution timeout
		 */
		private final String command;

		private final long timeout;

		public SubscriptionCommand(String cmd, long timeOut) {
			this.command = cmd;
			this.timeout = timeOut;
		}

		/**
		 * calling shell command
		 */
		public Object call() throws Exception {
			/**
			 * parse the shell command to CommandLine
			 */
			CommandLine commandLine = CommandLine.parse(command);

			/**
			 * add timeout watchDog
			 */
			ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);

			DefaultExecutor executor = new DefaultExecutor();

			executor.setWatchdog(watchdog);

			/**
			 * hook ProcessDestroyer for every command-line process, user may
			 * send ctrl+c/break to down the JVM
			 */
			executor.setProcessDestroyer(processDestroyer);

			// Blocks this pool thread until the child exits or the watchdog stops it. commons-exec
			// throws an ExecuteException for an exit value it considers a failure, so in that case
			// the Future holds the exception rather than false.
			int exitValue = executor.execute(commandLine);

			return !executor.isFailure(exitValue);
		}

	}

	private static String readInput() {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String content = null;
		try {
			content = br.readLine();
		} catch (IOException ioe) {
			System.out.println("IO error trying to read");
			// A read error ends the whole JVM with status 1.
			System.exit(1);
		}
		return content;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("invalid parameter\n" + "command publisher subscriberCount");
			return;
		}
		try {
			/**
			 * Just for prevent two or more the MultiProcessSubscriber running
			 * at same time.
			 */
			new ServerSocket(10000);
			// The ServerSocket above is never closed, so port 10000 stays bound for the life of
			// the process. A second copy fails at that line with an IOException, prints it and
			// exits.
			MultiProcessSubscriber multiProcessSubscriber = new MultiProcessSubscriber(args[0], Integer
					.parseInt(args[1]));
			Thread thread = new Thread(multiProcessSubscriber);
			thread.start();
			// End of input or "x" leaves the loop and cancels every task. "s" exits from inside
			// the loop instead.
			for (String input; (input = readInput()) != null && !"x".equals(input);) {
				/**
				 * x : exit immediately(directly cancel all the sub-process)
				 */
				if ("s".equalsIgnoreCase(input)) {
					/**
					 * s : stop subscription, wait 15 seconds and exit without cancelling
					 */
					stopSubscription = true;
					try {
						Thread.sleep(15000);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// System.exit runs the shutdown hook of the shared ProcessDestroyer, so
					// children still registered with it are destroyed on this path too.
					System.exit(0);
				}
			}

			for (Iterator it = multiProcessSubscriber.getFutures().iterator(); it.hasNext();) {
				Future future = (Future) it.next();
				// cancel(true) interrupts pool threads running a command and drops commands not
				// yet started. The System.exit that follows triggers the destroyer's shutdown
				// hook.
				future.cancel(true);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Also reached after an argument parse error or a socket error.
		System.exit(0);
	}

	public List getFutures() {
		return futures;
	}
}
