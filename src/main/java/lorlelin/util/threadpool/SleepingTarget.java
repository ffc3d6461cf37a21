/*
 * Test Runnable that prints a start line, sleeps its configured milliseconds, then prints a done
 * line, each tagged with its id and run count.
 */
package lorlelin.util.threadpool;

public class SleepingTarget implements Runnable {
	
	private int id = -1;
	private int sleep = 0;
	private long n = 0;
	
	public SleepingTarget(int id, int sleep) {
		this.id = id;
		this.sleep = sleep;
	}
		

	public void run() {
		n++;
			System.out.println("             *** Target run...10 ( start ) n: " + n + ", id:" + id + " ***");
			// An interruption or any other exception just ends the sleep early.
			try { Thread.sleep(sleep); } catch (Exception e) {}
			System.out.println("             *** Target run...20 ( done  ) n: " + n + ", id:" + id + " ***");
		}

}
