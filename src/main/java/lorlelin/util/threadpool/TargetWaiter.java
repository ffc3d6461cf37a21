package lorlelin.util.threadpool;

public class TargetWaiter implements Runnable {

	private Runnable runner = null;

	private int delayTime = 0;

	private long startWaitTime = 0;

	// target that periodically checks whether the delay has expired
	private ThreadTarget targetWaiter = null;

	/**
	 * constructor.
	 * 
	 * @param threadPoolName
	 * @param delayTime
	 * @param runner
	 */
	public TargetWaiter(String threadPoolName, int delayTime, Runnable runner) {

		// With a missing pool name or runner, or a delay of zero or less, nothing is scheduled.
		if (threadPoolName == null || runner == null || delayTime <= 0)
			return;

		System.out
				.println("TargetWaiter...........................................create ()");

		this.delayTime = delayTime;
		this.runner = runner;

		startWaitTime = System.currentTimeMillis();

		// Polled through the thread pool; run triggers the runner once delayTime ms have passed.
		targetWaiter = ThreadBuffer.get().execute(threadPoolName, this,
				delayTime + 1);

	}

	/**
	 * run
	 */
	public void run() {
		// wait period expired, stop polling and trigger the runner
		if ((System.currentTimeMillis() - startWaitTime) >= delayTime) {
			// Terminated first so later polls do not trigger the runner again.
			targetWaiter.terminate();

			runner.run();

			System.out
					.println("TargetWaiter...........................................Trigger ()");

		}
	}

}
