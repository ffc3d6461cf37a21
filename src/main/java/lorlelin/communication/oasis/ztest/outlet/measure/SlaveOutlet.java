/*
 * Serves as the slave side of the MasterOutlet throughput test from its own thread, registered as
 * node 1238012 and connecting to node 1238011 on MasterOutlet's application ID. The thread loops
 * forever: it retries opening a channel every 3 seconds and then reads one packet. If that packet
 * is an init command with parameters, it either counts incoming data and answers each complete
 * round with an end packet (mode 5), or sends the data rounds and waits for the master's end reply
 * after each one (mode 6). After a test ends or fails it closes the channel and starts again.
 * evalAveTime is a standalone helper that averages the gaps in a list of timestamps.
 */
package lorlelin.communication.oasis.ztest.outlet.measure;

import java.util.Vector;

import lorlelin.communication.oasis.client.a.OasisChannel;
import lorlelin.communication.oasis.ztest.connection.measure.CommPacket;
import lorlelin.communication.oasis.ztest.connection.measure.TestParameter;

public class SlaveOutlet
    implements Runnable
{
    public final static long SOURCE_NODE_ID = 1238012;
    
    //
    // basic component
    //
    private String serverHost = null;
    
    private OasisChannel outlet = null;
    
    
    public SlaveOutlet(String serverHostL)
    {
        //
        // basic component
        //
        this.serverHost = serverHostL;
        
        // Called before the thread starts, so every channel opened by run() is created after
        // initialization.
        OasisChannel.initialize(SOURCE_NODE_ID);
        
        new Thread(this).start();
    }
    
    private boolean establishConnection()
    {
        try
        {
            // The target node and application ID match MasterOutlet, which registers as 1238011
            // and opens its channel to this node's 1238012.
            OasisChannel outletL = new OasisChannel(1238011, MasterOutlet.APPLICATION_ID, serverHost, 3478, 60000);
            if (outletL == null)
            {
                return false;
            }
            
            this.outlet = outletL;
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    public void run()
    {
        CommPacket commPacket = null;
        // Built once and reused for every round and every connection.
        byte[] commEnd = (new CommPacket(3)).toByteArray();
        TestParameter testParameter = null;
        byte[] data = null;
        
        for (;;)
        {
            // Retries every 3 seconds until a channel is created; each failed attempt prints its
            // stack trace.
            while (this.establishConnection() == false)
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (Throwable e)
                {
                }
            }
            
            try
            {
                // we are connected !!!!
                
                //
                // let's do the real stuff now
                //
                commPacket = CommPacket.toCommPacket(outlet.receive());
                if (commPacket != null
                    && commPacket.getCommand() == 1
                    && commPacket.testParameter != null)
                {
                    testParameter = commPacket.testParameter;
                    
                    // master sends, slave receives
                    if (testParameter.getMode() == 5)
                    {
                        int packetNum = 0;
                        int packetNumMax = testParameter.getPacketNum();
                        // This loop never ends normally; only an exception from receive or send
                        // leaves it, so the mode 6 check below is reached only when the mode is
                        // not 5.
                        while (true)
                        {
                            data = outlet.receive();
                            if (CommPacket.toCommPacket(data) == null)
                            {
                                // Same rule as the master's mode 6: only packets that toCommPacket
                                // does not parse and whose length equals the configured size count
                                // toward the round.
                                if (data.length == testParameter.getPacketSize())
                                {
                                    packetNum++;
                                    
                                    System.out.println("Slave Outlet 10, got data: " + data.length + " : " + packetNum);
                                    
                                    if (packetNum == testParameter.getPacketNum())
                                    {
                                        // we are done with the current trial
                                        System.out.println("Slave Outlet 20, test done: " + packetNum);
                                        
                                        packetNum = 0;       // reset
                                        
                                        // The end packet is what the master's mode 5 loop waits
                                        // for before printing its timing for the round.
                                        outlet.send(commEnd);
                                    }
                                }
                            }
                        }
                    }
                    
                    
                    // slave sends, master receives
                    if (testParameter.getMode() == 6)
                    {
                        for (int o = 0; o < testParameter.getTestNum(); o++)
                        {
                            System.out.println("SlaveOutlet: do Test 10: " + (o + 1) + "/" + testParameter.getTestNum());
                            
                            for (int i = 0; i < testParameter.getPacketNum(); i++)
                            {
                                if (testParameter.getPacketInterval() > 0)
                                {
                                    Thread.sleep(testParameter.getPacketInterval());
                                }
                                
                                data = MasterOutlet.makeDataContent(testParameter.getPacketSize());
                                outlet.send(data);
                            }
                            
                            System.out.println("SlaveOutlet: do Test 20");
                            // Blocks until the master answers; the master sends its end packet
                            // only after counting all packets of the round, so the two sides stay
                            // in step round by round.
                            if (CommPacket.toCommPacket(outlet.receive()).getCommand() == 3)
                            {
                              System.out.println("SlaveOutlet: do Test 30");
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
                    
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            
            //
            // test is over or failed, let's close the connection
            //
            this.outlet.close();
        }
    }
    
    public static float evalAveTime(Vector timeBuf)
    {
        // Fewer than 20 timestamps returns -1 so callers can tell there was too little data.
        if (timeBuf.size() < 20)
        {
            // too small packets
            return -1;
        }
        
        long value1 = 0;
        long value2 = 0;
        long total = 0;
        int entryNum = 0;
        
        // Skips the first and last five entries; the loop adds the gaps between entries 5 and
        // size-5, so the sum telescopes to their difference. Example: 30 timestamps give 20 gaps,
        // and the result is (t[25] - t[5]) / 20.
        for (int i = 5; i < timeBuf.size() - 5; i++)
        {
            value1 = ((Long) timeBuf.elementAt(i)).longValue();
            value2 = ((Long) timeBuf.elementAt(i + 1)).longValue();
            
            total += (value2 - value1);
            entryNum++;
        }
        
        return (float) (total * 1.0 / entryNum);
    }
    
    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            // OASIS server
            String serverHost = null;
            
            // The only argument used is the server host; any further arguments are ignored.
            serverHost = args[0];
            new SlaveOutlet(serverHost);
        }
        else
        {
            System.out.println("---> Missing argument");
        }
    }
}
