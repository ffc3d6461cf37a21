package lorlelin.communication.oasis.util;

import java.util.Random;

public class RandomPort
{

	  /**
	   * Pick a random port between startingPort (inclusive) and
	   * startingPort + portRange (exclusive) using the default pseudo-random
	   * generator.
	   *
	   * @param  startingPort  lower limit of the port range
	   * @param  portRange number of ports in the range
	   * @return randomly picked port from within the range
	   */

	  public static int pickPortNumberInRange(int startingPort, int portRange)
	  {
			// Values are widened to long so startingPort + portRange cannot overflow int before
			// the range check. A zero or negative range throws.
			long range = portRange;  
			long lower_port = startingPort;
			long upper_port = lower_port + range;
		 
		    if(lower_port >= upper_port) {
		      throw new IllegalArgumentException("Lower limit (" + lower_port + ") " +
		        "must be lower than Upper limit (" + upper_port + ")");
		    }

		    // nextDouble lies in [0, 1), so the truncated fraction is 0 to range - 1. For example,
		    // (3288, 900) yields 3288 to 4187.
		    long fraction = (long)(range * (new Random().nextDouble()));
		    long portNum = fraction + lower_port;

		    System.out.println("[RandomPort] pickPortNumberInRange() = " + portNum + ", " + lower_port + "<= range <" + upper_port); // For debugging

		    return (int)portNum;
	  }
	  
	  public static void main(String[] args) {
		  for (int i=0; i<25; i++) {
			  System.out.println("Random Test = " + pickPortNumberInRange(3288,900));
		  }
	  }
	  
}
