package lorlelin.util.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;

/**
 * The monitors (release monitor, failover worker) run their loop on a WorkThread and restart it when
 * its listener hears of an exception.
 */
public class WorkThreadTest {

    public static class Target {
        public String work(String what) {
            return "done " + what;
        }

        public void fail() {
            throw new IllegalStateException("monitor failed");
        }
    }

    private static GenericEvent runAndListen(WorkThread thread) throws InterruptedException {
        final List events = new ArrayList();
        thread.addThreadListener(new GenericEventListener() {
            public void eventGenerated(GenericEvent event) {
                events.add(event);
            }
        });
        thread.start();
        thread.join(5000);
        assertEquals(1, events.size());
        return (GenericEvent) events.get(0);
    }

    @Test
    public void listenerHearsTheResultOrTheFailure() throws Exception {
        GenericEvent finished = runAndListen(new WorkThread(new Target(), "work", new Object[] { "x" }));
        assertEquals("FinishedEvent", finished.getAttribute(WorkThread.EVENTTYPE));
        assertEquals("done x", finished.getAttribute(WorkThread.RETURNEDOBJECT));
        assertNull(finished.getAttribute(WorkThread.INNERTHROWABLE));

        GenericEvent failed = runAndListen(new WorkThread(new Target(), "fail"));
        assertEquals("ExceptionEvent", failed.getAttribute("EventType"));
        Throwable inner = (Throwable) failed.getAttribute("Inner Throwable");
        assertEquals("monitor failed", inner.getMessage());
    }

    @Test(timeout = 10000)
    public void aRepeatRunnerStillStopsWhenItsRunOutlastsTheStopTimeout() throws Exception {
        RepeatRunner runner = new RepeatRunner() {
            public void subrun() {
                long end = System.currentTimeMillis() + 300;
                while (System.currentTimeMillis() < end) {
                    // busy, so the stop's interrupt does not cut the run short
                }
            }
        };
        runner.startRunning(true);
        Thread.sleep(100);
        assertFalse(runner.stopRunning(50));
        Thread.sleep(1000);
        assertFalse(runner.getIsRunning());
    }
}
