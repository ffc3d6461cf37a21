package lorlelin.communication.oasis.client.connection.tunnel;

import java.util.Random;

public class RandomPort
{
    /**
     * Pick a port from startingPort (inclusive) to startingPort + portRange (exclusive)
     */
    public static int pickPortNumberInRange (int startingPort, int portRange)
    {
	// The bounds are widened to long so that startingPort + portRange cannot overflow int. For
	// example, (3288, 900) gives 3288 to 4187.
	long range = portRange;
	long lower_port = startingPort;
	long upper_port = lower_port + range;

	// Before proceeding, check that upper limit is greater than lower limit
	if (lower_port >= upper_port) {
	    throw new IllegalArgumentException (new StringBuffer().append("Lower limit (").append(lower_port).append(") must be lower than Upper limit (").append(upper_port).append(")").toString());
	}

	//
	// use a Random object for creating random values
	//
	Random generator = new Random();

	//
	// generator.nextDouble() returns a double value between 0 and 1
	// casting this value to a long puts it in the range 0 (inclusive)
	// to range (exclusive)
	//
	long fraction = (long)(range * generator.nextDouble());

	//
	// adding the fraction to the lower port will put portNum in the
	// range between the lower limit (inclusive) and the upper limit
	// (exclusive)
	//
	long portNum = fraction + lower_port;

	System.out.println(new StringBuffer ().append("[RandomPort] pickPortNumberInRange() = ").append(portNum).append(", ").append(lower_port).append("<= range <").append(upper_port).toString());

	return (int)portNum;
    }

    /** 
     * for debugging purpose
     */
    public static void main(String[] args)
    {
	for (int i = 0; i < 25; i ++) {
	    System.out.println(new StringBuffer().append("Random Test = ").append(pickPortNumberInRange(3288, 900)).toString());
	}
    }
}
