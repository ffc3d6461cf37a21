/*
 * Test node with ID 100 that keeps one channel to node 200 on application 8881 alive. A reader
 * logs every received chunk, and a writer sends 8123-byte chunks every 2000 ms. The run loop
 * checks once per second; when the reader has stopped after an error, the channel is closed and
 * set to null, so the next pass builds a fresh channel, reader and writer. main sets the static
 * debug and port settings and the node ID, and takes the server host from the first argument
 * before the thread starts.
 */
package lorlelin.communication.oasis.ztest.outlet;

public class OutletTestNode1
    implements Runnable
{
    //
    // constants
    //
    public final static int APPLICATION_ID1 = 8881;
    public final static int APPLICATION_ID2 = 8882;
    
    public final static long SOURCE_NODE_ID = 100;
    
    public final static int STARTING_TRIAL_LISTENING_PORT = 3000;
    
    /**
     * Not final because main overwrites it from args[0] before the thread that reads it is
     * started.
     */
    public static String OASIS_SERVER = "127.0.0.1";
    public final static int OASIS_PORT = 3478;
    
	public OutletTestNode1()
	{
	    new Thread(this).start();
	}
	
	public void run()
	{
	    lorlelin.communication.oasis.client.a.OasisChannel outlet1 = null;
        OutletReader reader1 = null;
        lorlelin.communication.oasis.client.a.OasisChannel outlet2 = null;
        OutletReader reader2 = null;
        
        // About a billion one-second passes, so in practice the loop keeps the channel up for the
        // life of the process.
        for (int i = 0; i < 1000000000; i++)
        {
            try
            {
                // setup round
                if (outlet1 == null)
                {
                    System.out.println("Node 10");
                    outlet1 = new lorlelin.communication.oasis.client.a.OasisChannel(
                            200, APPLICATION_ID1, OASIS_SERVER, OASIS_PORT, 60000);
                    // The reader starts its own thread; its keep-running flag is the only failure
                    // signal this loop watches.
                    reader1 = new OutletReader(outlet1, true);
                    // Not kept in a variable; its own thread ends when its count is used up or a
                    // send throws.
                    new OutletWriter(outlet1, 100000000, 8123, 2000, false);
                }
                
                if (reader1.isKeepRunning() == false)
                {
                    // reader1's source is dead, let's close outlet1 then
                    outlet1.close();
                    // Setting null is what makes the next pass rebuild the channel, reader and
                    // writer.
                    outlet1 = null;
                }
            }
            catch (Throwable e)
            {
                System.out.println("Error in OutletTestNode Run: " + e);
                e.printStackTrace();
            }
            
            try
            {
                Thread.sleep(1000);
            }
            catch (Throwable e)
            {
            }
        }
        
        try
        {
            Thread.sleep(10000);
        }
        catch (Throwable e)
        {
        }
        
        System.out.println("Node 30: close conneciton !!!!!!!!!!!!!!!!");
        outlet1.close();
        
        try
        {
            Thread.sleep(10000);
        }
        catch (Throwable e)
        {
        }
        System.out.println("Node 40: close conneciton !!!!!!!!!!!!!!!!");
        outlet2.close();
	}
	
	
	public static void main(String[] args)
	{
	    lorlelin.communication.oasis.client.transmission.send.DataSender.debugFlagSend = true;
	    
	    lorlelin.communication.oasis.client.connection.ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
	    
	    lorlelin.communication.oasis.client.a.OasisChannel.initialize(SOURCE_NODE_ID);
	    
	    // Read after initialize but before the constructor starts the thread, so the first channel
	    // uses this host; with no argument this line throws and no node starts.
	    OASIS_SERVER = args[0];
	    new OutletTestNode1();
	}
	

}
