/*
 * Decides when another probe may run by keeping the outcomes of the last ten finished probes and
 * backing off by two interval sequences, one for runs of failures and one for runs of successes. A
 * caller asks allowProbe, then brackets the probe with probeBegin and probeEnd(result); probeEnd
 * files the finished ProbeData into the history that allowProbe reads. LAN and WAN successes count
 * as the same kind of result for back-off, and every other code is stored as a failure. If nothing
 * has finished for longer than resetTriggerTimeLimit, the history is cleared and probing is
 * allowed at once.
 */
package lorlelin.communication.server.localdiscovery;

import java.util.Vector;

import lorlelin.communication.oasis.client.transmission.IntervalSequence;
import lorlelin.util.CurrentTime;

public class ProbeWorkerAnalyzer {
	
    public static final int RESULT_SUCCESS_VIA_LAN            = 1001;
    public static final int RESULT_SUCCESS_VIA_WAN            = 2001;
    public static final int RESULT_FAIL                       = 3001;

    private static final int MAX_HISTORICAL_DATA                = 10;
	
    private Vector historicalData = null;
    private ProbeData currentData = null;
    private IntervalSequence waittimeBetweenFail    = null;
    private IntervalSequence waittimeBetweenSuccess = null;
    private int resetTriggerTimeLimit = 0;
    public String name = "";
    
    /**
     * Time of the last wait-status print in allowProbe; starting at 0 makes the first call print.
     */
    private long lastPrint = 0;
    public static final int PRINT_PERIOD = 3 * 60 * 1000;
	
    public ProbeWorkerAnalyzer(int[] waittimeBetweenFailP, int[] waittimeBetweenSuccessP) {
		waittimeBetweenFail = new IntervalSequence(waittimeBetweenFailP);
		waittimeBetweenSuccess = new IntervalSequence(waittimeBetweenSuccessP);
		historicalData = new Vector(10, 10);
		
		// The reset limit is 120% of the final entry of each array, taking the larger. With the
		// main test values {1000, 3000, 6000} and {8000, 10000, 12000} it is max(7200, 14400) =
		// 14400. Both arrays must be non-empty, or reading the last element throws.
		int limit1 = (int) (1.2 * waittimeBetweenFailP[waittimeBetweenFailP.length - 1]);
		int limit2 = (int) (1.2 * waittimeBetweenSuccessP[waittimeBetweenSuccessP.length - 1]);
		if (limit1 > limit2) {
			resetTriggerTimeLimit = limit1;
		}
		else {
			resetTriggerTimeLimit = limit2;
		}
		System.out.println("resetTriggerTimeLimit: " + resetTriggerTimeLimit);
    }

    /**
     * A ProbeData that has not ended (end time -1) is reused, and setBeginTime keeps only the
     * first begin. Calling probeBegin twice before probeEnd therefore keeps the earlier start
     * time.
     */
    public synchronized void probeBegin() {
		if (currentData == null) {
	    	currentData = new ProbeData();
		}
		else if (currentData.getEndTime() != -1) {
		    currentData = new ProbeData();
		}
	
		currentData.setBeginTime();
    }
	
    /**
     * Ignored when no probe was begun or the current one has already ended, so a repeated probeEnd
     * cannot file the same probe twice. Any result other than the two success codes is stored as
     * RESULT_FAIL, and the oldest entries beyond MAX_HISTORICAL_DATA are dropped.
     */
    public synchronized void probeEnd(int result) {
		if (currentData == null) {
		    return;
		}
	
		if (currentData.getEndTime() != -1) {
		    return;
		}
	
		currentData.setEndTime();
		
        if (result == ProbeWorkerAnalyzer.RESULT_SUCCESS_VIA_LAN 
            || result == ProbeWorkerAnalyzer.RESULT_SUCCESS_VIA_WAN) {
		    currentData.setResult(result);
		}
		else {
		    currentData.setResult(ProbeWorkerAnalyzer.RESULT_FAIL);
		}
		
		historicalData.addElement(currentData);
	    while (historicalData.size() > MAX_HISTORICAL_DATA) {
	    	historicalData.removeElementAt(0);
	    }
    }

    /**
     * Returns true without waiting when there is no history, no probe has begun, or the current
     * probe has not ended.
     */
    public synchronized boolean allowProbe() {
		if (historicalData.size() == 0) {
		    return true;
		}
		
		if (currentData == null) {
		    return true;
		}
		
		if (currentData.getEndTime() == -1) {
		    return true;
		}
		
		// With the history emptied, later calls also return true at the first check until a new
		// probe ends.
		if (CurrentTime.get() - currentData.getEndTime() > resetTriggerTimeLimit) {
		    // Reset Historical data, force to probe
			
		    historicalData.removeAllElements();
		    return true;
		}
		
		// Count how many earlier probes in a row had the same kind of result (fail / success) as the last one
		int sameResultCount = 0;
		int result = -1;
		ProbeData lastData = (ProbeData) historicalData.lastElement();
		int lastResult = lastData.getResult();
		// Walks back from the second-last entry, counting how many entries directly before the
		// last one have the same kind of result. For example, the history F, S, F, F, F gives a
		// count of 2, stopping at the S.
		for (int i=historicalData.size()-2; i>=0; i--) {
		    result = ((ProbeData)historicalData.elementAt(i)).getResult();
		    if ( lastResult == RESULT_FAIL ) {
				if ( result != RESULT_FAIL) {
				    break;
				}
				else {
				    sameResultCount++;
				}
		    }
		    else {
				if ( result == RESULT_FAIL) {
				    break;
				}
				else {
				    sameResultCount++;
				}
		    }
		}
		
		IntervalSequence waittime = null;
		if ( lastResult == RESULT_FAIL) {
		    waittime = waittimeBetweenFail;
		}
		else {
		    waittime = waittimeBetweenSuccess;
		}
		
		// The chosen sequence is reset and advanced once per counted result on every call, so the
		// wait used depends only on the current run length, not on earlier calls.
		waittime.resetIndex();
        for (int i = 0; i < sameResultCount; i++) {
            waittime.next();
        }
		
		if (CurrentTime.get() - lastPrint > PRINT_PERIOD) {
		    lastPrint = CurrentTime.get();
		    System.out.println(" >o>o> WaitTime: " + (CurrentTime.get() - lastData.getEndTime()) + 
				       "/" + waittime.get() + "  " + name);
		}
		
		// Allows a probe only once strictly more than the selected wait has passed since the last
		// probe ended.
		if (CurrentTime.get() - lastData.getEndTime() > waittime.get()) {
		    return true;
		}
		else {
		    return false;
		}
    }

    public synchronized void print() {
		ProbeData probeData = null;
		System.out.println("    (*) ProbeData: " + historicalData.size());
		for (int i=0; i<historicalData.size(); i++) {
		    probeData = (ProbeData) historicalData.elementAt(i);
		    System.out.println("    (*) " + i + ", rsl:" + probeData.getResult() + ", pt:" + 
				       probeData.getProbeTime() + ", et:" + probeData.getEndTime() ); 	
		}
    }

    /**
     * Holds one probe's begin time, end time and result. ND (-1) marks a field not yet set, and
     * each setter writes only once, so later calls keep the first value.
     */
    private class ProbeData {
	
	private static final int ND = -1;
	
	private long beginTime = ND;
        private long endTime   = ND;
        private int  result    = ND;
	
        private void setBeginTime() {
	  	if (beginTime == ND) {
		    beginTime = CurrentTime.get();
		}
        }
	
        /**
         * Ending a probe that never began also stamps the begin time from an adjacent clock read,
         * so its probe time is near 0.
         */
        private void setEndTime() {
	  if (beginTime == ND) {
	      beginTime = CurrentTime.get();
	  }
	  if (endTime == ND) {
	      endTime = CurrentTime.get();
	  }
	  
        }
	
        public long getEndTime() {
	    return endTime;
	}
	
        /**
         * Returns ND until both times are set; the difference is cast to int.
         */
        private int getProbeTime() {
	    if (beginTime == ND) {
		return ND;
	    }
	    if (endTime == ND) {
		return ND;
	    }	    
	    return (int) (endTime - beginTime);
        } 
	
        private void setResult(int newResult) {
	  	if (result == ND) {
		    result = newResult;
		}
        }
	
        private int getResult() {
	  	return result;
        }
    } // End of class ProbeData

    /**
     * Endless demo. Each outer pass fixes one result, LAN success on odd passes and failure on
     * even ones, and tries 100 probes 500 ms apart through allowProbe, probeBegin and probeEnd.
     */
    public static void main(String args[]) {

	ProbeWorkerAnalyzer pwa = new ProbeWorkerAnalyzer(new int[] {1000, 3000, 6000}, new int[] {8000, 10000, 12000});
	int cc = 0;
	int result = -1;
	while (true) {
	    cc++;
	    if (cc % 2 == 0) {
		result = ProbeWorkerAnalyzer.RESULT_FAIL;
	    }
	    else {
		result = ProbeWorkerAnalyzer.RESULT_SUCCESS_VIA_LAN;
	    }

	    for (int i=0; i<100; i++) {
		System.out.println("");
		if (pwa.allowProbe()) {
		    System.out.println("    *** Allow: " + CurrentTime.get() + " i: " + i);
		    pwa.print();
		    pwa.probeBegin();
		    pwa.probeEnd(result);
		    System.out.println("    *** result: " + result);
		}
		else {
		    System.out.println("Not Allow i: " + i);
		}
		try {
		    Thread.sleep(500);
		} catch (Throwable e) {
		}
	    }
	}
    }
}
