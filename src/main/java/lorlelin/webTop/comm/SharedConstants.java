/*
 * Integer result codes shared by open, close, subscription and status replies, each group in its
 * own range of ten: 1 and 10 to 12 for open, 20 to 21 for close, 30 to 32 for subscription and 40
 * to 42 for status. main is a standalone array demo that uses none of them.
 */
package lorlelin.webTop.comm;

public class SharedConstants {

    // OPEN RESULT CODES
    public static final int CODE_OPEN_SUCCESS = 1;
    public static final int CODE_OPEN_ERROR_DEVICE_NOT_FOUND = 10;
    public static final int CODE_OPEN_ERROR_DEVICE_BUSY = 11;
    public static final int CODE_OPEN_ERROR_BAD_DEVICE_STATE = 12;
    
    // CLOSE RESULT CODES
    public static final int CODE_CLOSE_SUCCESS = 20;
    public static final int CODE_CLOSE_ERROR_DEVICE_BUSY = 21;
    
    // SUBSCRIPTION RESULT CODES
    public static final int CODE_SUBSCRIPTION_OK = 30;
    public static final int CODE_SUBSCRIPTION_NOT_OK = 31;
    public static final int CODE_SUBSCRIPTION_CLOSED = 32;
    
    // Status result code
    public static final int CODE_STATUS_DEFAULT = 40;
    public static final int CODE_STATUS_OK = 41;
    public static final int CODE_STATUS_NOT_AVAILABLE = 42;
    
    public static void main(String[] args) {
        
        int[][] n = new int[3][2];
        n[0][0] = 1;
        n[1][0] = 2;
        n[2][0] = 3;
        n[0][1] = 4;
        n[1][1] = 5;
        n[2][1] = 6;
        
        // n.length counts rows, so this prints 3, not 6.
        System.out.println("Hello ther: " + n.length);
        
        for (int i=0; i<n.length; i++) {
            int[] ints = n[i];
            for (int j=0; j<ints.length; j++) {
                int anInt = ints[j];
                // Rows print in order, for example 0:0 is 1, 0:1 is 4 and 1:0 is 2.
                System.out.println("lll: " + i + ":" + j + " : " + anInt);
            }
        }
    }
}
