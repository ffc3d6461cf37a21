package lorlelin.communication.perfmon;

import java.util.Date;

/**
 * Base for the perfmon records. It holds the sample time, the connection server id and five
 * generic int slots; a subclass that never sets a slot leaves it at 0.
 */
public abstract class PerfmonRecord {
	
	/**
	 * The Date is stored and returned by reference, so later changes to that object show through
	 * the record.
	 */
	protected Date timestamp;
	protected int connectionServerId;
	protected int data1;
	protected int data2;
	protected int data3;
	protected int data4;
	protected int data5;
	
	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}
	/**
	 * @param time the timestamp to set
	 */
	public void setTimestamp(Date time) {
		timestamp = time;
	}
	/**
	 * @return the connectionServerId
	 */
	public int getConnectionServerId() {
		return connectionServerId;
	}
	/**
	 * @param id the connectionServerId to set
	 */
	public void setConnectionServerId(int id) {
		connectionServerId = id;
	}
	/**
	 * @return the data1
	 */
	public int getData1() {
		return data1;
	}
	/**
	 * @param data the data1 to set
	 */
	public void setData1(int data) {
		data1 = data;
	}
	/**
	 * @return the data2
	 */
	public int getData2() {
		return data2;
	}
	/**
	 * @param data the data2 to set
	 */
	public void setData2(int data) {
		data2 = data;
	}	
	/**
	 * @return the data3
	 */
	public int getData3() {
		return data3;
	}
	/**
	 * @param data the data3 to set
	 */
	public void setData3(int data) {
		data3 = data;
	}
	/**
	 * @return the data4
	 */
	public int getData4() {
		return data4;
	}
	/**
	 * @param data the data4 to set
	 */
	public void setData4(int data) {
		data4 = data;
	}
	/**
	 * @return the data5
	 */
	public int getData5() {
		return data5;
	}
	/**
	 * @param data the data5 to set
	 */
	public void setData5(int data) {
		data5 = data;
	}
	
}
