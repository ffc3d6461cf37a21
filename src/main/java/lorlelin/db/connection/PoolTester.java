/*
 * Load-tests the connection pool: each PoolTester runs on its own thread, takes a connection from
 * ConnectionPools, runs one count query, keeps the connection for a set time and then returns it.
 * doDBTests starts batches of such threads at fixed intervals, main mixes batches with pauses and
 * pool reports, and the static good and bad counters, shared by all threads, total the outcomes.
 */
package lorlelin.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

import lorlelin.db.util.CommonDBMethods;

/*
 * PoolTester: Test the db connection pool.
 */
public class PoolTester
	implements Runnable	
{
	/**
	 * Milliseconds the thread keeps its connection after the query.
	 */
	int duration;

	/**
	 * Shared by all instances.
	 */
	static int counter;
	static int goodCount;
	static int badCount;

	public PoolTester( ) {
	} //end constructor

	public void run() {
		try {
			Connection conn = ConnectionPools.getConnection( );
			// A null connection yields -1, which is counted as bad.
			int count = conn == null ? -1 :
					CommonDBMethods.getInt("Select count(*) from userlist", conn);
			if ( count == -1 )
				++badCount;
			else ++goodCount;
			// Holds the connection for duration ms to keep it busy while other threads ask for
			// connections.
			snore( duration); 
			if ( conn != null ) ConnectionPools.closeConnection( conn );
		} catch (SQLException sqlex) {
			System.out.println("SQL Exception");
		}
	} //end run()

	public void doDBTest( int durationL) {
		this.duration = durationL;
		Thread thread = new Thread( this);
		thread.start( );
	} //end doDBTest()

	public static void doDBTests( int count, int separation,
				int duration) {
		for ( int i=0 ; i<count ; ++i ) {
			// The first thread starts at once and the rest follow separation ms apart, so 8
			// threads at 300 ms span 2,100 ms.
			if ( i != 0 ) snore( separation);
			PoolTester test = new PoolTester( );
			test.doDBTest(duration);
		} //end for
	} //end doDBTests()

	private static void snore( int ms) {
			try {
        		Thread.currentThread();
				Thread.sleep(ms);
			} catch (Exception e) {}
	} //end snore()

	public static void main(String[] argv) {
		doDBTests( 8, 300, 1000);
		snore(200);
		// Each report runs while threads may still hold connections, so the figures show the pool
		// in use.
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		ReapingConnectionPool.staticReport( );
		snore(2000);
		ReapingConnectionPool.staticReport( );
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(200);
		ReapingConnectionPool.staticReport( );
		// Fifty rounds of 11 threads, followed by pauses that grow from 0 to 1,350 ms and then
		// start over every ten rounds.
		for ( int n=0 ; n<50 ; ++n ) {
			doDBTests( 11, 250, 1000);
			snore( 150*(n%10));
			ReapingConnectionPool.staticReport( );
		} //end for
		doDBTests( 8, 300, 1000);
		snore(200);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(2000);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(200);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(2000);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(200);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(2000);
		ReapingConnectionPool.staticReport( );
		doDBTests( 8, 300, 1000);
		snore(5000);
		ReapingConnectionPool.staticReport( );
		snore(5000);
		ReapingConnectionPool.staticReport( );
		snore(5000);
		ReapingConnectionPool.staticReport( );
		snore(5000);
		ReapingConnectionPool.staticReport( );
		snore(5000);
		ReapingConnectionPool.staticReport( );
		snore(5000);
		ReapingConnectionPool.staticReport( );
        // Stops the reaper of the last created pool so the program can end.
        ReapingConnectionPool.lastInstance.stopReaper( );
		// Totals are read right after the last pause, without waiting for the test threads to
		// finish.
		System.out.println("Good: " + goodCount+
					"   Bad: " + badCount);
	} //end main()

} //end class PoolTester
