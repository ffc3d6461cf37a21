/*
 * Collects three series of integer timings for WAN tests: test times, send data times and global
 * CS test times. It reports the average of each series and a data rate from a byte count and one
 * series' average. Every public instance method is synchronized on the object.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.util.b.IntVector;

public class ProberWANTestData {
	
	private IntVector testTime = null;
	private IntVector sendDataTime = null;	
	private IntVector globalCStestTime = null;
	
	public ProberWANTestData() {
		testTime = new IntVector();
		sendDataTime = new IntVector();
		globalCStestTime = new IntVector();
	}
	
	public synchronized void addTestTime(int time) {
		testTime.add(time);
	}
	
	public synchronized void addSendDataTime(int time) {
		sendDataTime.add(time);
	}
	
	public synchronized void addGlobalCSTestTime(int time) {
		globalCStestTime.add(time);
	}
	
	public synchronized double getAverageTestTime() {
		return getAverage(testTime.getArray());
	}
	
	public synchronized double getAverageSendDataTime() {
		return getAverage(sendDataTime.getArray());
	}
	
	public synchronized double getAverageGlobalCSTestTime() {
		return getAverage(globalCStestTime.getArray());
	}
	
	/**
	 * Returns 0 for a null or empty array, otherwise the mean summed in double. For example, 10,
	 * 15 and 27 give 52 / 3 ≈ 17.33.
	 */
	private double getAverage(int data[]) {
		if (data == null) {
			return 0;
		}
		
		if (data.length == 0) {
			return 0;
		}
		
		double sum = 0;
		for (int i=0; i<data.length; i++) {
			sum += data[i];
		}
		
		return sum / data.length;
	}
	
	/**
	 * Divides dataBytes by the average of either the global CS series or the plain test series.
	 * With no samples, or an average of 0 or below, it returns Integer.MAX_VALUE instead of
	 * dividing. For main's data, 1000000 / 17.33 ≈ 57692.3; the send data series plays no part.
	 */
	public synchronized double getAverageDataRate(int dataBytes, boolean isGlobalCS) {
		double aveTestTime = 0;
		if (isGlobalCS) {
			aveTestTime = getAverageGlobalCSTestTime();
		}
		else {
			aveTestTime = getAverageTestTime();
		}
		
		if (aveTestTime > 0) {
			return dataBytes / aveTestTime;
		}
		else {
			return Integer.MAX_VALUE;
		}
	}
	
	public synchronized void print() {
		System.out.println("  (*) WAN Test Data ()()()()() ");
		System.out.println("  (*) Test Time: " + testTime.size() + " ave: " + getAverageTestTime());
		
		// A null array from getArray is printed as an empty list.
		int data[] = testTime.getArray();
		if (data == null) {
			data = new int[0];
		}
		for (int i=0; i<data.length; i++) {
			System.out.println("  (*)    TT: " + data[i] + " ms");
		}
		
		System.out.println("  (*) Global CS Test Time: " + globalCStestTime.size() + " ave: " + getAverageGlobalCSTestTime());
		data = globalCStestTime.getArray();
		if (data == null) {
			data = new int[0];
		}
		for (int i=0; i<data.length; i++) {
			System.out.println("  (*)    TT (Global CS): " + data[i] + " ms");
		}
	}
	
	public static void main(String args[]) {
		ProberWANTestData d = new ProberWANTestData();
		d.addTestTime(10);
		d.addTestTime(15);
		d.addTestTime(27);
		
		// These send data times are stored, but neither print nor the rate reads them.
		d.addSendDataTime(0);
		d.addSendDataTime(3);
		d.addSendDataTime(5);
		d.addSendDataTime(7);
		d.addSendDataTime(0);
		
		d.print();
		System.out.println("Average data rate: " + d.getAverageDataRate(1000000, false));
	}
}
