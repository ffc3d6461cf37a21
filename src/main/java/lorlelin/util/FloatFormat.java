/*
 * Formats a float with dp decimal places, rounding to the nearest last digit; the sign is handled
 * apart so the digits come from a non-negative value.
 */
package lorlelin.util;

public class FloatFormat {
	public static String floatToString(float x,int dp) {
		boolean neg = false;
		
		if (x < 0) {
			neg = true;
			x = -x;			
		}
		
		int factor = (int) Math.pow(10,dp);

		// For x=3.14159 and dp=2: factor 100, xi=314, xidp=14, integer part 3, giving "3.14".
		int xi = Math.round(x*factor);
		int xidp = xi % factor;
		xi /= factor;
		
		String result = (neg) ? "-" : "";
		result += String.valueOf(xi);
		if (dp == 0) {
			return result;
		}
		
		result += ".";
		// Adding factor keeps leading zeros: xidp 7 with dp 2 gives "107", then "07".
		String decimalString = String.valueOf(xidp+factor);
		decimalString = decimalString.substring(1,1+dp);
		result += decimalString;
		return result;
	}
}
