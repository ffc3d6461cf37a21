/*
 * Issues ints from a shared instance, created lazily, that starts at a random point, counts up by
 * one and drops to 0 once past Integer.MAX_VALUE - 1000.
 */
package lorlelin.communication.databasecentral.a;

public class SequenceGenerator {

    private int seq;
    private static SequenceGenerator instance = null;

    
    public SequenceGenerator() {
        seq = (int)  (Math.random()* (Integer.MAX_VALUE - 1000));

    }

    public static int next() {
        if (instance == null) {
            instance = new SequenceGenerator();
        }
        return instance.increment();
    }

    private synchronized int increment() {
        seq++;
        // Worked example: seq at MAX-1000 increments to MAX-999, fails the bound, and 0 is
        // returned.
        if (seq > (Integer.MAX_VALUE - 1000)) {
            seq = 0;
        }
        return seq;
    }

}
