/*
 * Drains one channel on a background thread started by the constructor, calling receive with a
 * bounded wait in a loop. When debug printing is on, it logs each result with how long the call
 * took. Any exception or error clears the running flag and ends the loop. isKeepRunning is public
 * so an owner can poll it to learn that the channel has failed.
 */
package lorlelin.communication.oasis.ztest.outlet;

import lorlelin.communication.oasis.client.a.OasisChannel;

public class OutletReader
    implements Runnable
{
    private OasisChannel outlet = null;
    
    private boolean keepRunning = false;
    
    private boolean debugFlagPrint = false;

    public OutletReader(OasisChannel outletL, boolean debugFlagPrintL)
    {
        this.outlet = outletL;
        this.debugFlagPrint = debugFlagPrintL;
        this.keepRunning = true;
        
        new Thread(this).start();
    }
    
    public synchronized boolean isKeepRunning()
    {
        return this.keepRunning;
    }
    
    private synchronized void setKeepRunning(boolean valueL)
    {
        this.keepRunning = valueL;
    }
    
    public void run()
    {
        byte[] data = null;
        
        long tim = System.currentTimeMillis();
        
        while (this.isKeepRunning() == true)
        {
            try
            {
                tim = System.currentTimeMillis();
                // A null result is only logged as NULL and does not stop the loop; only a thrown
                // exception or error does.
                data = outlet.receive(8000);
                if (data != null)
                {
                    if (this.debugFlagPrint == true)
                    {
                        // Shows only the last byte of the payload; OutletWriter fills every byte
                        // with its counter, so for its chunks this is the sequence value.
                        System.out.println("      -> Receive Data" +
                                ", node:" + outlet.getDestinationNodeID() +
                                ", appID:" + outlet.getApplicationID() +
                                ", data:" + data[data.length - 1] +
                                ", size:" + data.length +
                                ", tim:" + (System.currentTimeMillis() - tim));
                    }
                }
                else
                {
                    if (this.debugFlagPrint == true)
                    {
                        System.out.println("      -> Receive Data" +
                                ", node:" + outlet.getDestinationNodeID() +
                                ", appID:" + outlet.getApplicationID() +
                                ", data: NULL" +
                                ", tim:" + (System.currentTimeMillis() - tim));
                    }
                }
            }
            catch (Throwable e)
            {
                // Clearing the flag here is the only way the loop ends, and it is what
                // OutletTestNode1 and OutletTestNode2 watch for before closing the channel.
                this.setKeepRunning(false);
                System.out.println("Error in OutletReader Run: " +
                        outlet.getDestinationNodeID() + " : " +
                        outlet.getApplicationID() + " : " + e);
                e.printStackTrace();
            }
        }
    }
}
