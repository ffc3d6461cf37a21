/*
 * Common contract for the X10 controllers: a caller sets the port name, opens, sends commands,
 * then closes. House indices 0 to 15 select entries in each implementation's code tables, and
 * commandParameter carries the step count for BRIGHTER and DIMMER.
 */
package lorlelin.device.x10;

public interface X10Controller {

	public void setPortName(String portName);
	public String getPortName();

	public abstract boolean open();
	public abstract void close();

	public static final int COMMAND_OFF = 0;
	public static final int COMMAND_ON = 1;
	public static final int COMMAND_ALL_OFF = 2;
	public static final int COMMAND_ALL_ON = 3;
	public static final int COMMAND_BRIGHTER = 4;
	public static final int COMMAND_DIMMER = 5;

	/**
	 * CM11A and CM17A both implement this form by passing -1 as the parameter.
	 */
	public abstract boolean sendCommand(int house, int device, int x10Command);
	public abstract boolean sendCommand(int house, int device, int x10Command, int commandParameter);

	public static final int HOUSE_CODE_A = 0;
	public static final int HOUSE_CODE_B = 1;
	public static final int HOUSE_CODE_C = 2;
	public static final int HOUSE_CODE_D = 3;
	public static final int HOUSE_CODE_E = 4;
	public static final int HOUSE_CODE_F = 5;
	public static final int HOUSE_CODE_G = 6;
	public static final int HOUSE_CODE_H = 7;
	public static final int HOUSE_CODE_I = 8;
	public static final int HOUSE_CODE_J = 9;
	public static final int HOUSE_CODE_K = 10;
	public static final int HOUSE_CODE_L = 11;
	public static final int HOUSE_CODE_M = 12;
	public static final int HOUSE_CODE_N = 13;
	public static final int HOUSE_CODE_O = 14;
	public static final int HOUSE_CODE_P = 15;

}
