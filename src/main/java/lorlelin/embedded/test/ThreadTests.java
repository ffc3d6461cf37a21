/*
 * Benchmarks thread creation and scheduling with worker threads that report back to the test
 * thread. MultiThreadTest polls a counter that each CountingRunnable bumps. ThreadCountTest and
 * ThreadPriorityTest start ThreadWorker instances, then loop on a SignalWaiter that each worker
 * signals after recording its end time. ThreadWorker state goes through synchronized accessors, so
 * the test thread sees the workers' updates.
 */
package lorlelin.embedded.test;

import java.util.Vector;

public class ThreadTests {
		public EmbeddedTest[] getTests() {
		    return new EmbeddedTest[] {
              new MultiThreadTest(),
              new ThreadCountTest(),
              new ThreadPriorityTest()
		    };
		}

	    class MultiThreadTest extends EmbeddedTest {
            public String getName() {
                return "Multi Thread";
            }
	        /**
	         * volatile lets the polling loop in doTest see increments that other threads make
	         * under doneEvent's lock.
	         */
	        volatile int doneCount = 0;
	        public synchronized void doneEvent() {
	            doneCount++;
	        }
			public boolean doTest() throws Throwable {

				int count = 10;
				for (int i = 0; i < count; i++) {
					Thread thread = new Thread(new CountingRunnable(this));
					thread.start();
				}
				// Each of the 10 threads sleeps 100 ms before reporting, so this loop, checking
				// every 10 ms, ends no sooner than about 100 ms.
				while (doneCount < count) {
					Thread.sleep(10);
				}
			    result = "ok " + count;
				return true;
			}
		}
		
		class CountingRunnable implements Runnable {
		    MultiThreadTest listener;
		    public CountingRunnable(MultiThreadTest listener) {
		        this.listener = listener;
		    }
			public void run() {
			    try {
					Thread.sleep(100L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				listener.doneEvent();
			}
		}

   public class ThreadCountTest extends EmbeddedTest{
      private SignalWaiter signaler;

      public ThreadCountTest(){
         signaler = new SignalWaiter();
      }

      public String getName(){
         return "Thread Count Test";
      }

      public boolean doTest() throws Throwable {
         Vector workers = new Vector(64, 64);
         ThreadWorker worker=null;
         int i=0;
         try{
            for(;;){
               // Sleep time 2000 makes each worker pause 2 s per count. Init time -1 gives a
               // negative wait, so the worker starts at once and runs until told to stop.
               worker = new ThreadWorker(i, 2000, -1, signaler);

               workers.addElement(worker);
               new Thread(worker).start();
               i++;
               if (i==20) break;
            }
         } catch(Throwable t){}

         try{ Thread.sleep(3000); } catch(Throwable t){}

         result = "Threads created = "+i;

         for(int j=0;j<workers.size();j++){
            worker = (ThreadWorker) workers.elementAt(j);
            worker.setKeepRunning(false);
         }

         boolean isDone = true;
         for(;;){
            isDone = true;
            for(int j=0;j<workers.size();j++){
               worker = (ThreadWorker) workers.elementAt(j);
               if (worker.getEndTime()==0){
                  isDone = false;
               }
            }
            if (isDone) break;
            // A worker stops only after its current 2 s sleep ends, so this rechecks the end times
            // after each signal or after about 2 s.
            signaler.waitForSignal(2000L);
         }
         return true;
      }
   }

   public class ThreadPriorityTest extends EmbeddedTest{
      private SignalWaiter signaler;

      public ThreadPriorityTest(){
         signaler = new SignalWaiter();
      }

      public String getName(){
         return "Thread Priority Test";
      }

      public boolean doTest() throws Throwable {
         // Every worker sleeps until this shared instant, 3 s ahead, so all start counting
         // together and elapsed times share one origin.
         long testInitTime = System.currentTimeMillis() + 3000L;
         int count = 20;
         int i;

         ThreadWorker[] workers = new ThreadWorker[count];
         for(i=0;i<count;i++){
            workers[i] = new ThreadWorker(i, -1, testInitTime, signaler);
            new Thread(workers[i]).start();
         }

         boolean isDone = true;
         for(;;){
            isDone = true;
            for(i=0;i<count;i++){
               if (workers[i].isKeepRunning()){
                  isDone = false;
                  break;
               }
            }
            if (isDone) break;
            signaler.waitForSignal(2000L);
         }

         // calculate mean and standard deviation
         long sum1=0;
         long sum2=0;

         for(i=0;i<count;i++){
            long elapsed = workers[i].getEndTime() - testInitTime;
            sum1 = sum1 + elapsed;
            sum2 = sum2 + elapsed*elapsed;
         }
         long mean = sum1/count;
         // Population standard deviation from running sums, in whole milliseconds. Elapsed times
         // 100 and 300 give sum1 400 and sum2 100000, so the mean is 200 and sqrt((100000 -
         // 160000/2) / 2) = 100.
         long stddev = (long) Math.sqrt((sum2 - sum1*sum1/count)/count);

         result = "mean="+mean+"ms, stddev="+stddev +"ms";

         return true;
      }
   }

   public class ThreadWorker implements Runnable{
      private int id = 0;
      private static final int TEST_NUM = 2000000;
      private int sleepTime = -1;
      private boolean keepRunning = true;
      private long startTime = 0;
      private long endTime = 0;
      private long initTime = -1;
      private SignalWaiter manager = null;

      /**
       * A sleepTimeL above zero adds a sleep after each count. An initTimeL in the future delays
       * the start until that time. A non-null managerL is signalled when the worker ends.
       */
      public ThreadWorker(int id, int sleepTimeL, long initTimeL, SignalWaiter managerL){
         this.id = id;
         sleepTime = sleepTimeL;
         initTime = initTimeL;
         manager = managerL;
      }

      public synchronized void setKeepRunning(boolean keepRunning) {
         this.keepRunning = keepRunning;
      }
      public synchronized boolean isKeepRunning() {
         return keepRunning;
      }

      public synchronized long getStartTime() {
         return startTime;
      }

      private synchronized void setStartTime(long startTime) {
         this.startTime = startTime;
      }

      private synchronized void setEndTime(long endTime) {
         this.endTime = endTime;
      }

      public synchronized long getEndTime() {
         return endTime;
      }

      public void run(){
         long waitTime = initTime - System.currentTimeMillis();
         if (waitTime>0){
            try{ Thread.sleep(waitTime); } catch(Exception e){ e.printStackTrace(); }
         }

         long num = 0L;
         this.setStartTime(System.currentTimeMillis());
         while (isKeepRunning()){
            num++;
            // Reaching TEST_NUM, 2,000,000 counts, ends the loop by itself; otherwise another
            // thread must call setKeepRunning(false).
            if (num>=TEST_NUM){
               this.setKeepRunning(false);
            }
            if (sleepTime>0){
               try{ Thread.sleep(sleepTime); } catch(Exception e){ e.printStackTrace(); }
            }
         }
         // The end time is stored before signalling, so a thread woken by the signal sees a
         // non-zero end time.
         this.setEndTime(System.currentTimeMillis());
         if (manager != null){
            manager.signal();
         }
      }
   }
}
