/*
 * Runs a repeated round-trip check against a table named testdb. Each check deletes any rows for
 * an id, inserts a row with a counter, updates its message and deletes it again. After every write
 * it takes a fresh pooled connection to confirm the change. The public static perform makes one
 * such check with retries, while main starts several Tester instances, each on its own thread,
 * whose run loop repeats the check forever with a pause between rounds. execute does one
 * write-then-verify step and times each stage; the private perform chains the four steps in order,
 * with cleanup first so no earlier row for the id remains when the insert is checked.
 */
package lorlelin.communication.test.dbtest;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.CommonDBMethods;
import lorlelin.util.logmessage.LogFileWriter;
import lorlelin.util.logmessage.LogMessage;

public class Tester implements Runnable
{
    /**
     * Operation codes passed to execute and getOperationName; the private perform runs them in
     * ascending order, and a code outside 0 to 3 runs no SQL and passes its check.
     */
    public static final int OP_TYPE_CLEAN_UP = 0;
    public static final int OP_TYPE_INSERT = 1;
    public static final int OP_TYPE_UPDATE = 2;
    public static final int OP_TYPE_DELETE = 3;
    
    /**
     * Row id that this instance's thread writes and queries; main gives each instance a different
     * value.
     */
    private int id_m = -1;
    /**
     * Milliseconds that run sleeps after each round, whether the round passed, failed or threw.
     */
    private int period_m = 0;
    /**
     * Milliseconds that execute sleeps before each step and again between the write and its verify
     * read.
     */
    private int sqlwaittime_m = 0;
    private LogMessage log_m = null;
    /**
     * Threshold in milliseconds: a stage timing is printed only when the stage takes at least this
     * long.
     */
    private int minTimeDisplay_m = 1000;
    /**
     * Drawn once when the class loads, in the range 0 to 799,999,999, and used as the id for every
     * call to the public perform in the same JVM.
     */
    private static final int randomID = (int)(Math.random()*800000000);
    
    /**
     * Stores the settings and at once starts a thread that runs this instance; the fields are
     * assigned before start, so the new thread sees them. The thread loops forever, so each
     * construction adds a permanent worker.
     */
    public Tester(
        int id,
        int period,
        int sqlwaittime,
        int minTimeDisplay,
        LogMessage logL
    )
    {
        id_m = id;
        log_m = logL;
        period_m = period;
        sqlwaittime_m = sqlwaittime;
        minTimeDisplay_m = minTimeDisplay;

        new Thread(this).start();
    }
    
    /**
     * Prefixes the message with the id and the current date and always prints it to standard
     * output. It also hands the message to the LogMessage, but only when isWriteToFile is set and
     * log is not null; a null message prints nothing. Callers pass true for failures and false for
     * successes and timings, so only failures reach the file.
     */
    private static void log(
        int id,
        LogMessage log,
        String message,
        boolean isWriteToFile
    )
    {
        if ( message == null )
        {
            return;
        }        
        
        message = 
            new StringBuffer()
                .append(id)
                .append(" : ")
                .append("" + new Date())
                .append(" : ")
                .append(message)
                .toString();
        
        if ( isWriteToFile && log != null )
        {
            log.addMessage(message);
        }
        
        System.out.println(message);
    }
    
    /**
     * Runs the SQL with executeUpdate and returns the affected row count, so it serves the write
     * statements only. The statement is closed on both paths. On failure the original Throwable is
     * rethrown after the close, but if that close itself throws, its exception propagates instead.
     */
    private static int getInt(
        String queryString,
        Connection con        
    )throws Throwable
    {
        Statement stmt = null;
        int result = -1;
        
        try
        {
            stmt = con.createStatement();
            result = stmt.executeUpdate(queryString);
            stmt.close();
            stmt = null;
        }
        catch ( Throwable ex )
        {
            if ( stmt != null )
            {
                stmt.close();
            }
            
            throw ex;
        }
                
        return result;
    }
    
    /**
     * Prints a stage timing to standard output only, never to the log file, and only when elapsed
     * reaches the threshold. With a threshold of 1000, a 1200 ms connection fetch for insert
     * prints "    insert getConn (ms): 1200" after the id and date, while 999 ms prints nothing.
     */
    private static void displayTimedMessage(
        int id,
        long elapsed,
        long minTimeDisplayLint,
        String operationName
    )
    {
        if ( elapsed >= minTimeDisplayLint )
        {
            log(
                id,
                null,
                new StringBuffer()
                .append("    ")
                .append(operationName)
                .append(": ")
                .append(elapsed)
                .toString(),
                false
            );            
        }
    }
    
    /**
     * Maps an operation code to the label used in timing and failure messages; an unknown code
     * gives null, which StringBuffer.append renders as the text null.
     */
    private static String getOperationName(
        int operationType
    )
    {
        switch ( operationType )
        {
            case OP_TYPE_CLEAN_UP:
                return "cleanup";
                
            case OP_TYPE_INSERT:
                return "insert";
                
            case OP_TYPE_UPDATE:
                return "update";
                
            case OP_TYPE_DELETE:
                return "delete";
            
            default:
                return null;
        }
    }
    
    /**
     * Performs one operation as two separate connection round trips: get a pooled connection, run
     * the write, commit and close; sleep; then get a fresh connection, read back the result,
     * close, and compare it with what the write should have produced. Returns false when the
     * read-back value differs. A failure in any database stage is logged to file and rethrown, so
     * a false result and a Throwable are distinct outcomes for callers.
     */
    private static boolean execute(
        int id,
        int cnt,
        int waittime,
        int minTimeDisplay,
        LogMessage log,
        int operationType
    )throws Throwable
    {
        long begin = -1;
        int result = -1;
        String resultStr = "";
        Connection conn = null;
        String opName = getOperationName( operationType );
        
        // Initial pause of waittime ms; an interruption only cuts it short and is ignored.
        try
        {
            Thread.sleep(waittime);
        }
        catch ( Exception e )
        {
        }
        
        // open connection
        try
        {
            // begin is reset before each stage, so each timing covers that stage alone.
            begin = System.currentTimeMillis();
            conn = ConnectionPools.getConnection();
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" getConn (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            // Logged to file with id, cnt and stage name; no connection was obtained, so nothing
            // is closed before the rethrow.
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (getConn) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            throw t;
        }

        // perform operation
        try
        {
            begin = System.currentTimeMillis();
            
            switch ( operationType )
            {
                case OP_TYPE_CLEAN_UP:
                    // Removes every row for this id regardless of cnt, clearing what earlier
                    // rounds or failed attempts left.
                    result =
                        getInt(
                            new StringBuffer()
                            .append("DELETE FROM testdb WHERE id = ")
                            .append(id)
                            .toString(),
                            conn
                        );
                    break;
                    
                case OP_TYPE_INSERT:
                    // With id 42 and cnt 7 this builds INSERT INTO testdb (id,cnt,msg) VALUES
                    // (42,7,'success').
                    result =
                        getInt(
                            new StringBuffer()
                            .append("INSERT INTO testdb (id,cnt,msg) VALUES (")
                            .append(id)
                            .append(",")
                            .append(cnt)
                            .append(",'success')")
                            .toString(),
                            conn
                        );
                    break;
                    
                case OP_TYPE_UPDATE:
                    // Targets only the row inserted by the previous step, matched on both id and
                    // cnt.
                    result =
                        getInt(
                            new StringBuffer()
                            .append("UPDATE testdb SET msg = 'updated message' ")
                            .append("WHERE id = ")
                            .append(id)
                            .append(" AND cnt = ")
                            .append(cnt)
                            .toString(),
                            conn
                        );
                    break;                    
                    
                case OP_TYPE_DELETE:
                    result =
                        getInt(
                            new StringBuffer()
                            .append("DELETE FROM testdb WHERE id = ")
                            .append(id)
                            .append(" AND cnt = ")
                            .append(cnt)
                            .toString(),
                            conn
                        );
                    break;

                default:
                    break;
            }
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" getInt (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (getInt) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            // Before the rethrow, the connection goes to closeConnectionAndCatchExceptions, since
            // the normal close further down is skipped on this path.
            ConnectionPools.closeConnectionAndCatchExceptions( conn );
            throw t;
        }
            
        // commit
        try
        {
            begin = System.currentTimeMillis();
            // The verify step reads through a connection fetched afresh from the pool, so the
            // write is committed here, before this connection is closed, for that read to observe
            // it.
            conn.commit();
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" commit (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (commit) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            ConnectionPools.closeConnectionAndCatchExceptions( conn );
            throw t;
        }
        
        // close connection
        try
        {
            begin = System.currentTimeMillis();
            // Normal return of the connection to the pool; conn is nulled right after, so no later
            // step reuses the closed connection.
            ConnectionPools.closeConnection( conn );
            conn = null;
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" closeConn (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (closeConn) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            // On a failed close, the Throwable is logged and rethrown without another close
            // attempt.
            throw t;
        }
        
        // sleep
        try
        {
            // Second pause, between the committed write and the verify read.
            Thread.sleep(waittime);
        }
        catch ( Exception e )
        {
        }

        // From here every timing and failure message carries the " verify" suffix, for example
        // "insert verify getConn (ms)", so read-back stages can be told apart from write stages.
        opName = new StringBuffer().append(opName).append(" verify").toString();
        
        // get connection
        try
        {
            begin = System.currentTimeMillis();
            conn = ConnectionPools.getConnection();
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" getConn (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (getConn) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            throw t;
        }

        // verify operation
        try
        {
            begin = System.currentTimeMillis();
            
            switch ( operationType )
            {
                case OP_TYPE_CLEAN_UP:                
                    // After cleanup, a count of 0 rows for the id is expected.
                    result =
                        CommonDBMethods.getInt(
                            new StringBuffer()
                            .append("SELECT COUNT(*) FROM testdb WHERE id = ")
                            .append(id)
                            .toString(),
                            -1,
                            conn
                        );
                    break;
                
                case OP_TYPE_INSERT:
                    // Reads cnt by id alone; cleanup has just removed the id's rows, so the row
                    // inserted with this cnt is the one expected here.
                    result =
                        CommonDBMethods.getInt(
                            new StringBuffer()
                            .append("SELECT cnt FROM testdb WHERE id = ")
                            .append(id)
                            .toString(),
                            -1,
                            conn
                        );
                    break;

                case OP_TYPE_UPDATE:                
                    // Reads msg of the row matched on id and cnt; the "error" passed alongside
                    // never equals the expected text.
                    resultStr =
                        CommonDBMethods.getString(
                            new StringBuffer()
                            .append("SELECT msg FROM testdb WHERE id = ")
                            .append(id)
                            .append(" AND cnt = ")
                            .append(cnt)
                            .toString(),
                            "error",
                            conn
                        );
                    break;

                case OP_TYPE_DELETE:                
                    // Counts the rows still matching id and cnt after the delete; 0 is expected.
                    result =
                        CommonDBMethods.getInt(
                            new StringBuffer()
                            .append("SELECT COUNT(*) FROM testdb WHERE id = ")
                            .append(id)
                            .append(" AND cnt = ")
                            .append(cnt)
                            .toString(),
                            -1,
                            conn
                        );
                    break;

                default:
                    break;
            }        
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" getInt (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (getInt) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            // As with the write stage, the connection goes to the quiet close helper before the
            // rethrow, because the normal close below is skipped.
            ConnectionPools.closeConnectionAndCatchExceptions( conn );
            throw t;
        }

        // close connection
        try
        {
            begin = System.currentTimeMillis();
            ConnectionPools.closeConnection( conn );
            conn = null;
            displayTimedMessage(
                id,
                System.currentTimeMillis() - begin,
                minTimeDisplay,
                new StringBuffer()
                .append(opName)
                .append(" closeConn (ms)")
                .toString()
            );
        }
        catch ( Throwable t )
        {
            log(
                id,
                log,
                new StringBuffer()
                .append("id_m: ")
                .append(id)
                .append(" cnt: ")
                .append(cnt)
                .append(" ")
                .append(opName)
                .append(" failed (closeConn) with message: ")
                .append(t.getMessage())
                .toString(),
                true
            );
            throw t;
        }

        // check result
        switch ( operationType )
        {
            // Compares the read-back value with what the write implies. With id 42 and cnt 7,
            // cleanup and delete expect a count of 0, insert expects 7, and update expects the
            // text "updated message". Any mismatch is logged to file and ends the method with
            // false.
            case OP_TYPE_CLEAN_UP:
                if ( result != 0 )
                {
                    log(
                        id,
                        log,
                        new StringBuffer()
                        .append("id_m: ")
                        .append(id)
                        .append(" cnt: ")
                        .append(cnt)
                        .append(" result: ")
                        .append(result)
                        .append(" expected: 0 - ")
                        .append(opName)
                        .toString(),
                        true
                    );
                    return false;
                }
                break;
            
            case OP_TYPE_INSERT:
                if ( result != cnt )
                {
                    log(
                        id,
                        log,
                        new StringBuffer()
                        .append("id_m: ")
                        .append(id)
                        .append(" cnt: ")
                        .append(cnt)
                        .append(" result: ")
                        .append(result)
                        .append(" expected: ")
                        .append(cnt)
                        .append(" - ")
                        .append(opName)
                        .toString(),
                        true
                    );
                    return false;
                }
                break;
            
            case OP_TYPE_UPDATE:
                // resultStr is filled only by the update verify read; for the other codes it keeps
                // its initial empty value and is not compared.
                if ( ! resultStr.equals("updated message") )
                {
                    log(
                        id,
                        log,
                        new StringBuffer()
                        .append("id_m: ")
                        .append(id)
                        .append(" cnt: ")
                        .append(cnt)
                        .append(" resultStr: ")
                        .append(resultStr)
                        .append(" expected: updated message")
                        .append(" - ")
                        .append(opName)
                        .toString(),
                        true
                    );
                    return false;
                }
                break;
            
            case OP_TYPE_DELETE:
                if ( result != 0 )
                {
                    log(
                        id,
                        log,
                        new StringBuffer()
                        .append("id_m: ")
                        .append(id)
                        .append(" cnt: ")
                        .append(cnt)
                        .append(" result: ")
                        .append(result)
                        .append(" expected: 0 - ")
                        .append(opName)
                        .toString(),
                        true
                    );
                    return false;
                }
                break;

            default:
                break;
        }

        // Reached when the value matched, or for an unknown operation code, where nothing was
        // checked.
        return true;
    }

    /**
     * Single-shot check for outside callers. It picks a random cnt, then runs the full sequence
     * under the class-wide randomID with a 10 ms wait, a 1000 ms display threshold and no file
     * log, so failures are only printed. Up to 3 attempts are made, 2 s apart, and only a false
     * result is retried; a Throwable from an attempt leaves the loop at once and reaches the
     * caller.
     */
    public static boolean perform()throws Throwable
    {
        // Range 0 to 799,999,999; a fresh cnt per call gives each call's row its own cnt, even
        // though the id stays the same.
        int cnt = (int)(Math.random()*800000000);

        System.out.println(
		    new StringBuffer()
            .append("Randomized Database Tester ***: ")
            .append(randomID)
            .append(" : ")
            .append(cnt)
            .toString()
        );

        for ( int i = 0; i < 3 ; i++ )
        {
            if ( perform( randomID, cnt, 10, 1000, null ) )
            {
                return true;
            }

            try
            {
                Thread.sleep(2000);
            }
            catch ( Throwable t )
            {
            }
            
           // Printed after every failed attempt, including the last, with i counting from 0.
           System.out.println(
                new StringBuffer()
                .append("Try again perform DB test again: ")
                .append(i)
                .toString()
            );
        }
        
        return false;
    }
    
    /**
     * Runs cleanup, insert, update and delete in that order. && stops at the first step that
     * returns false, and a thrown step skips the rest; the next round's cleanup then clears
     * whatever row for the id was left behind.
     */
    private static boolean perform(
        int id,
        int cnt,
        int sqlwaittime,
        int minTimeDisplay,
        LogMessage log
    )throws Throwable
    {
        if (
            execute(
                id,
                cnt,
                sqlwaittime,
                minTimeDisplay,
                log,
                OP_TYPE_CLEAN_UP
            )
            &&
            execute(
                id,
                cnt,
                sqlwaittime,
                minTimeDisplay,
                log,
                OP_TYPE_INSERT
            )
            &&
            execute(
                id,
                cnt,
                sqlwaittime,
                minTimeDisplay,
                log,
                OP_TYPE_UPDATE
            )
            &&
            execute(
                id,
                cnt,
                sqlwaittime,
                minTimeDisplay,
                log,
                OP_TYPE_DELETE
            )    
        )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Endless loop of rounds in which the counter i is used as cnt, so each round inserts a new
     * cnt for the same id. A pass prints its duration to the console only, while a false result or
     * a Throwable is also written to the log file. i wraps to negative after Integer.MAX_VALUE
     * rounds.
     */
    public void run()
    {
        for ( int i = 0; true; i++ )
        {
            try
            {
                long begin = System.currentTimeMillis();
                if ( perform( id_m, i, sqlwaittime_m, minTimeDisplay_m, log_m ) )
                {
                    long end = System.currentTimeMillis();
                    
                    log(
                        id_m,
                        log_m,
                        new StringBuffer()
                        .append("DB Test Success: ")
                        .append(end-begin)
                        .append(" (ms)")
                        .toString(),
                        false
                    );
                }
                else
                {
                    log(
                        id_m,
                        log_m,
                        "DB Test Fail: No Exception",
                        true
                    );
                }
            }
            catch ( Throwable e )
            {
                log(
                    id_m,
                    log_m,
                    new StringBuffer()
                    .append("DB Test Fail: ")
                    .append(e)
                    .toString(),
                    true
                );
            }
            try
            {
                // Pause of period_m ms between rounds, reached after a pass, a failure or an
                // exception alike.
                Thread.sleep( period_m );
            }
            catch ( Exception e )
            {
            }
        }
    }
    
	/**
	 * Reads four integers from the arguments, in the order tester count, period, SQL wait and
	 * display threshold, but only when exactly four are given; otherwise every default is used. A
	 * non-numeric argument throws NumberFormatException. It then sets up a shared LogMessage,
	 * records the settings and starts the testers. main returns, but their threads are non-daemon
	 * like the main thread that creates them, so they keep the JVM running.
	 */
	public static void main(String[] args) 
    {
        int testernum = 10;
        int period = 1000;
        int sqlwaittime = 1000;
        int minTimeDisplay = 1000;
        
        if ( args != null && args.length == 4 )
        {
            testernum = new Integer( args[0] );
            period = new Integer( args[1] );
            sqlwaittime = new Integer( args[2] );
            minTimeDisplay = new Integer( args[3] );
        }

        // One LogMessage instance is shared by every tester thread started below.
        LogMessage log = new LogMessage(
            20000,
            1000,
            new LogFileWriter(
                "C:/DBTesterLog",
                "dbtestlog.txt",
                1000000,
                10
            )
        );
        
        log.addMessageWithTimeStamp(
            new StringBuffer()
                .append("Start DB Tester: ")
                .append(testernum)
                .append(" : ")
                .append(period)
                .append(" : ")
                .append(sqlwaittime)
                .append(" : ")
                .append(minTimeDisplay)
                .toString()
        );
        
        System.out.println(
            new StringBuffer()
                .append("Start DB Test: ")
                .append(testernum)
                .append(" : ")
                .append(period)
                .append(" : ")
                .append(sqlwaittime)
                .append(" : ")
                .append(minTimeDisplay)
                .toString()
        );

        // Random base in 0 to 999,999 from which the testers get consecutive ids. For example,
        // base 5000 with 10 testers gives ids 5000 to 5009, so no two threads in this run write
        // the same id.
        int startnum = (int)(Math.random()*1000000);

        for ( int i = startnum; i < testernum + startnum ; i++ )
        {
            // The constructor starts the thread itself, so no reference to the new object needs to
            // be kept.
            new Tester(
                i,
                period,
                sqlwaittime,
                minTimeDisplay,
                log
            );
        }
     }
}
