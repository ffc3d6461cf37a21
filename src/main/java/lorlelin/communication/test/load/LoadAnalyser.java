/*
 * Every ten seconds, a background thread started by the constructor drains the result records of
 * each load node and reports totals for that interval. Each record counts as one send: error
 * records only raise the error count, while the rest feed the minimum, maximum and average send
 * rate. Each report line goes both to standard output and to a central log with a timestamp.
 */
package lorlelin.communication.test.load;

import lorlelin.util.logmessage.CentralLog;

public class LoadAnalyser implements Runnable {

	private LoadNode[] nodes = null;
	
	private boolean keepRunning = false;
	
	private String configFile = "";
	
	private static final int PERIOD = 10000;	// ms
	
	private static final String LOG_NAME = "laodTesting";
	
	public LoadAnalyser(LoadNode[] nodeList, String configFileName) {
		nodes = nodeList;
		configFile = configFileName;
		keepRunning = true;
		// The constructor returns at once, and sampling continues on its own thread from here on.
		new Thread(this).start();
	}
	
	public void run() {
		while (keepRunning) {
			try {
				// Sleeping before analysing means the first report appears one full period after
				// start.
				Thread.sleep(PERIOD);
				analyse();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	private void analyse() {
		LoadNode node = null;
		NodeData[] nodeDatas = null;
		NodeData nodeData = null;
		
		int sendNum = 0;
		double sendRate = 0;
		double sendRateMin = Long.MAX_VALUE;
		double sendRateMax = Long.MIN_VALUE;
		double sendRateCum = 0;
		double sendRateAve = 0;
		
		int errorNum = 0;
		
		int nodesWithNoData = 0;
		
		for (int i = 0; i < nodes.length; i++) {
			node = nodes[i];
			// collectNodeData clears the node's registry, so each record appears in only one
			// report.
			nodeDatas = node.collectNodeData();
			// A null result means no new records, and such a node counts as without data only when
			// it is not mid-send, so a slow round is not taken for an idle node.
			if (nodeDatas != null) {
				for (int j = 0; j < nodeDatas.length; j++) {
					nodeData = nodeDatas[j];
					
					sendNum++;
					if (nodeData.isError())
						errorNum++;
					else {
						sendRate = nodeData.getSendRate();
						if (sendRate < sendRateMin) sendRateMin = sendRate;
						if (sendRate > sendRateMax) sendRateMax = sendRate;
						sendRateCum += sendRate;
					}
				}
			} else if (!node.isInSendingProcess()) nodesWithNoData++;
		}
		
		int sendNumGood = sendNum - errorNum;
		// Clamping the divisor to 1 gives an average of 0 when nothing succeeded; for example,
		// rates 2.0 and 4.0 plus one error give sendNum 3, errorNum 1 and 6.0 / 2 = 3.0.
		if (sendNumGood <= 0) sendNumGood = 1;
		sendRateAve = sendRateCum / sendNumGood;
		
		// Trace
		trace("-------------------------------------()");
		trace("configFile      : " + configFile);
		trace("nodesNum        : " + nodes.length);
		trace("nodesWithNoData : " + nodesWithNoData);
		trace("sendNum         : " + sendNum);
		trace("errorNum        : " + errorNum);
		trace("sendRateMin     : " + (float) sendRateMin);
		trace("sendRateMax     : " + (float) sendRateMax);
		trace("sendRateAve     : " + (float) sendRateAve);
	}
	
	private void trace(String message) {
		System.out.println(message);
		CentralLog.get(LOG_NAME).addMessageWithTimeStamp(message);
	}

}
