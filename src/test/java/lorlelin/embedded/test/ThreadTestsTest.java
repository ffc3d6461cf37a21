package lorlelin.embedded.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The thread checks that the embedded test Manager runs (the piece ThreadTests.2 merged in).
 */
public class ThreadTestsTest {

    @Test
    public void threadChecksPassAndReport() throws Throwable {
        EmbeddedTest[] tests = new ThreadTests().getTests();
        assertEquals(3, tests.length);
        String[] summaries = new String[tests.length];
        for (int i = 0; i < tests.length; i++) {
            tests[i].initTest();
            assertTrue(tests[i].getName(), tests[i].doTest());
            summaries[i] = tests[i].getResultSummary();
        }
        assertEquals("ok 10", summaries[0]);
        assertEquals("Threads created = 20", summaries[1]);
        assertTrue(summaries[2], summaries[2].matches("mean=\\d+ms, stddev=\\d+ms"));
    }
}
