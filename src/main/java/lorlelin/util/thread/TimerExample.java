/*
 * Submits 100 one-shot jobs to TimerScheduler 10 ms apart. Each job prints its start offset,
 * sleeps 5 s and prints its end. After 10 s, main calls System.exit, which ends any job still
 * running.
 */
package lorlelin.util.thread;

import lorlelin.util.ThreadUtil;

public class TimerExample implements Runnable {
	public TimerExample(int id) {this.id=id;}

	public void run() {
		System.out.println("Starting job: "+id+" at "+(System.currentTimeMillis() - startTime));
		try {Thread.sleep(5000);} catch (InterruptedException ie){}
		System.out.println("Ending   job: "+id);
	}
    int id;
    static long startTime;

	public static void main(String [] args) {
        TimerScheduler.getSingleton();
        int jobCount = 100;
        TimerExample [] jobs = new TimerExample[jobCount];
        for (int i = 0 ; i < jobCount ; i++)
            jobs [i] = new TimerExample(i);
        startTime = System.currentTimeMillis();
		for (int i = 0 ; i < jobCount ; i++) {
			// A negative repeat interval takes the run-once path, so no Future is kept for
			// removal.
			TimerScheduler.getSingleton().addTimerJob(jobs [i],0,-1);
            ThreadUtil.snore(10);
        }

        ThreadUtil.snore(10000);
        System.out.println("Exiting");
        System.exit(1);
	}

}
