/*
 * Sends a fixed number of payloads over one channel from its own thread, which the constructor
 * starts. Each payload is dataSize bytes, all set to a one-byte counter, and each send is followed
 * by a sleep of interval milliseconds. The first exception or error is logged and ends the thread.
 */
package lorlelin.communication.oasis.ztest.outlet;

import lorlelin.communication.oasis.client.a.OasisChannel;

public class OutletWriter
    implements Runnable
{
    private OasisChannel outlet = null;
    private int testNumber = 0;
    private int dataSize = 8;
    private int interval = 1000;
    
    private boolean debugFlagPrint = false;

    public OutletWriter(OasisChannel outletL,
            int testNumberL,
            int dataSizeL, int intervalL,
            boolean debugFlagPrintL)
    {
        this.outlet = outletL;
        this.testNumber = testNumberL;
        this.dataSize = dataSizeL;
        this.interval = intervalL;
        this.debugFlagPrint = debugFlagPrintL;
        
        new Thread(this).start();
    }
    
    /**
     * Every byte equals num, so a receiver can read the sequence from any position; sizeL 0 gives
     * an empty array and a negative size throws, which run() catches and stops on.
     */
    private byte[] makeData(byte num, int sizeL)
    {
        byte[] data = new byte[sizeL];
        
        for (int i = 0; i < data.length; i++)
        {
            data[i] = num;
        }
                
        return data;
    }
    
    public void run()
    {
        byte num = 0;
        
        for (int i = 0; i < testNumber; i++)
        {
            try
            {
                if (this.debugFlagPrint == true)
                {
                    System.out.println("      <- Send Data" +
                            ", (send) node:" + outlet.getDestinationNodeID() +
                            ", appID:" + outlet.getApplicationID() +
                            ", data:" + num +
                            ", size:" + dataSize);
                }
                outlet.send(this.makeData(num, dataSize));
                if (this.debugFlagPrint == true)
                {
                    System.out.println("      <- Send Data" +
                            ", (done) node:" + outlet.getDestinationNodeID() +
                            ", appID:" + outlet.getApplicationID() +
                            ", data:" + num +
                            ", size:" + dataSize);
                }
                // byte arithmetic wraps, so after 127 the next payload carries -128 and the
                // counter cycles every 256 sends.
                num++;
                
                // The sleep follows the send, so the first payload goes out at once and each gap
                // is the send time plus interval.
                Thread.sleep(interval);
            }
            catch (Throwable e)
            {
                System.out.println("Error in OutletWriter Run: " +
                        outlet.getDestinationNodeID() + " : " +
                        outlet.getApplicationID() + " : " + e);
                e.printStackTrace();
                
                // No retry: one failed send ends all remaining sends.
                break;
            }
        }
    }
}
