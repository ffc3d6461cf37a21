package lorlelin.embedded.test;

public class ThreadTests {
		public g[] getTests() {
		    return new g[] {
              new MultiThreadTest()
		    };
		}

	    class MultiThreadTest extends g {
            public String getName() {
                return "Multi Thread";
            }
	        volatile int doneCount = 0;
	        /**
	         * synchronized keeps concurrent increments from being lost, and volatile lets the
	         * polling loop see each new count.
	         */
	        public synchronized void doneEvent() {
	            doneCount++;
	        }
			public boolean doTest() throws Throwable {

				// Starts 10 threads that each sleep 100 ms and then report. The loop polls every
				// 10 ms until all 10 have reported.
				int count = 10;
				for (int i = 0; i < count; i++) {
					Thread thread = new Thread(new CountingRunnable(this));
					thread.start();
				}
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
}
