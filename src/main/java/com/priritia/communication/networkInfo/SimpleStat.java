/*
 * Accumulates a count, a sum and a sum of squares of successful samples, plus a failure count.
 * Mean and standard deviation come from these without storing the samples, and getDisplayStr
 * formats them with the unit suffix.
 */
package com.priritia.communication.networkInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Simple statistics utility class.
 */
public class SimpleStat {

	private static final NumberFormat format = new DecimalFormat("#.##");
	private int validCount;
	private int failureCount;
	private double sum;
	private double sum2;
	private String units;
	
	public SimpleStat(String units) {
		this.units = units;
		reset();
	}

	public void reset() {
		validCount=0;
		failureCount=0;
		sum=0;
		sum2=0;
	}
	
	public void addFailure() {
		failureCount++;
	}	
	
	public void addValue(double value) {
		validCount++;
		sum+=value;
		sum2+=value*value;
	}
	
	/**
	 * Returns average so far.
	 */
	public double getAverage() {
		return sum/validCount;
	}
	
	/**
	 * Returns Standard deviation so far.
	 */
	public double getStdev() {
		int c = validCount; 
		// Population deviation as the square root of the mean of squares minus the squared mean.
		// Samples 2 and 4 give sum 6 and sum2 20, so 20/2 - 36/4 = 1.
		return Math.sqrt((sum2/c)-(sum*sum)/(c*c));
	}
	
	/**
	 * Returns a concise display string.
	 */
	public String getDisplayStr() {
		int c=validCount; 
		int totalCount=validCount+failureCount;
		String countStr = c+" out of "+totalCount;
		if (totalCount==0) {
			return "no data";
		} 
		// With only failures, e.g. "0 out of 3", just the counts are shown, since the average
		// would be 0/0.
		if (c==0) {
			return countStr;
		}
		return getFormattedStr(getAverage())+units+" (+- "+getFormattedStr(getStdev())+units+") in "+countStr;
	}

	private static String getFormattedStr(double value) {
		return format.format(value);
	}

}
