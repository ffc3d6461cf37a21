/*
 * Starts as many idle threads as the first argument gives, each sleeping 2 s in an endless loop,
 * and prints a line as each starts.
 */
package lorlelin.util.testing;

public class ThreadTestCount implements Runnable {
    public ThreadTestCount() {
        // These threads are not daemons, so the process keeps running after main's 30 s wait ends.
        new Thread(this,"TestTestCount").start();
    }
    public void run() {
        int i=0;
        while (true) {
            try {
                i++;
                Thread.sleep(2000);
            } catch (Throwable t) {
                
            }
        }
    }
    
    public static void main(String args[]) {
        int num = new Integer(args[0]).intValue();
        ThreadTestCount tests[] = new ThreadTestCount[num];
        for (int i = 0 ; i < num; i++) {
            tests[i] = new ThreadTestCount();
            System.out.println("run: "+i);
        }
        try {
            Thread.sleep(30000);
        } catch (Throwable t) {
            
        }
    }
}
