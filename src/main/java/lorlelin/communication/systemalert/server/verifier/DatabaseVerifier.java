/*
 * Checks database access through Tester.perform and turns the outcome into a single AlertEvent. A
 * true result gives 3101, while a false result or any thrown Throwable gives 1100. The event type
 * passed to init is only stored and reported back, so that VerifierUtil can compare it.
 */
package lorlelin.communication.systemalert.server.verifier;

import lorlelin.communication.test.dbtest.Tester;

public class DatabaseVerifier implements Verifier
{
    /**
     * Holds -1 until init runs; verify never reads it.
     */
    private int eventType = -1;

    /**
     * init
     *
     * @param eventType int
     */
    public void init(int eventType)
    {
       this.eventType = eventType;
    }

    /**
     * getEventType
     *
     * @return int
     */
    public int getEventType()
    {
       return this.eventType;
    }

    /**
     * terminate
     */
    public void terminate()
    {

    }

    /**
     * verify
     *
     * @return AlertEvent
     */
    public lorlelin.communication.systemalert.b.AlertEvent verify()
    {
        try
        {
            boolean result = Tester.perform();

            if(result)
            {
                return new lorlelin.communication.systemalert.b.AlertEvent(3101,
                                                    System.currentTimeMillis(), "Database access is OK.");
            }
            else
            {
                return new lorlelin.communication.systemalert.b.AlertEvent(1100,
                                                    System.currentTimeMillis(), "Database access is NOT OK.");
            }
        }
        catch(Throwable t)
        {
            // Catching Throwable turns Errors as well as exceptions into the 1100 event, with the
            // throwable's text added to the message.
            return new lorlelin.communication.systemalert.b.AlertEvent(1100,
                                                System.currentTimeMillis(), "Database access is NOT OK: " + t);
        }
    }

    public static void main(String args[])
    {
        DatabaseVerifier v = new DatabaseVerifier();

        System.out.println("v.:" + v.verify().getDescription());
    }
}
