/*
 * Peer of OutletTestNode1: node 200, with listening ports tried from 4000. It keeps a channel to
 * node 100 on application 8881, with a logging reader and a writer sending 5123-byte chunks every
 * 2000 ms. Once per second it closes and nulls the channel if its reader has stopped, so the next
 * pass rebuilds the channel, reader and writer. main sets the debug flag, starting port and node
 * ID, then the server host from args[0], before starting the thread.
 */
package lorlelin.communication.oasis.ztest.outlet;

public class OutletTestNode2
    implements Runnable
{
    //
    // constants
    //
    public final static int APPLICATION_ID1 = 8881;
    public final static int APPLICATION_ID2 = 8882;
    
     public final static long SOURCE_NODE_ID = 200;

    /**
     * Copied into ConnectionManagerImpl by main before initialize is called.
     */
    public final static int STARTING_TRIAL_LISTENING_PORT = 4000;
    
    public static String OASIS_SERVER = "127.0.0.1";
    public final static int OASIS_PORT = 3478;
    
    public OutletTestNode2()
    {
        new Thread(this).start();
    }
    
    public void run()
    {
        lorlelin.communication.oasis.client.a.OasisChannel outlet1 = null;
        OutletReader reader1 = null;
        lorlelin.communication.oasis.client.a.OasisChannel outlet2 = null;
        OutletReader reader2 = null;
        
        for (int i = 0; i < 1000000000; i++)
        {
            try
            {
                // setup round
                if (outlet1 == null)
                {
                    System.out.println("Node 10");
                    outlet1 = new lorlelin.communication.oasis.client.a.OasisChannel(
                            100, APPLICATION_ID1, OASIS_SERVER, OASIS_PORT, 60000);
                    reader1 = new OutletReader(outlet1, true);
                    // The chunk size differs between the two nodes (5123 here, 8123 there), so the
                    // size in each reader log line shows which side sent the chunk.
                    new OutletWriter(outlet1, 100000000, 5123, 2000, false);
                }
                
                // A stopped reader means a receive threw; closing and nulling makes the next
                // one-second pass build new objects.
                if (reader1.isKeepRunning() == false)
                {
                    // reader1's source is dead, let's close outlet1 then
                    outlet1.close();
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
    }
    
    
    public static void main(String[] args)
    {
        lorlelin.communication.oasis.client.transmission.send.DataSender.debugFlagSend = true;
        
        lorlelin.communication.oasis.client.connection.ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
        
        lorlelin.communication.oasis.client.a.OasisChannel.initialize(SOURCE_NODE_ID);
        
        OASIS_SERVER = args[0];
        new OutletTestNode2();
    }
}
