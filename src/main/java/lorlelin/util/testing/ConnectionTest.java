/*
 * Load test that runs a single-column query through CommonDBMethods.getString from 50 threads, 700
 * ms apart per thread, for about 10 seconds, then prints per-thread timings.
 */
package lorlelin.util.testing;

import lorlelin.db.util.CommonDBMethods;

public class ConnectionTest implements ActionTest {
    public void doActionTest() {
        String queryString = "SELECT NAME FROM HeartBeat";
        
        CommonDBMethods.getString(queryString, "no username found");
    }
    
    public static void main(String[] args) {
        ActionTimer.beginTest(50,700,"lorlelin.util.testing.ConnectionTest");
        ActionTimer.snore(10000);
        ActionTimer.endTest();
    }
}
