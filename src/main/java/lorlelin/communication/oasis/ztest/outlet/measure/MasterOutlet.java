/*
 * Drives the master side of a throughput test over a channel to node 1238012, the ID SlaveOutlet
 * registers with. main parses flag-style arguments into a TestParameter, and the constructor
 * initializes node 1238011, opens the channel and runs doTest on the caller's thread. doTest sends
 * one init packet carrying the parameters. In mode 5 it sends the data rounds and times each until
 * the slave's end reply; in mode 6 it receives and counts the slave's data, printing a result and
 * answering with an end packet for each complete round. printResult turns byte counts and elapsed
 * milliseconds into a rate.
 */
package lorlelin.communication.oasis.ztest.outlet.measure;

import lorlelin.communication.oasis.client.a.OasisChannel;
import lorlelin.communication.oasis.ztest.connection.measure.CommPacket;
import lorlelin.communication.oasis.ztest.connection.measure.TestParameter;

public class MasterOutlet
{
    public final static int APPLICATION_ID = 4124;
    public final static long SOURCE_NODE_ID = 1238011;
    
    //
    // basic component
    //
    private String serverHost = null;
    private TestParameter testParameter = null;
    
    private OasisChannel outlet = null;
    
    
    public MasterOutlet(String serverHostL, TestParameter testParameterL)
    {
        this.serverHost = serverHostL;
        this.testParameter = testParameterL;
        
        OasisChannel.initialize(SOURCE_NODE_ID);
        // If the channel cannot be created the constructor returns without testing; otherwise
        // doTest blocks here, and in mode 6 it returns only if an exception ends it.
        if (this.init() == false)
        {
            return;
        }
        this.doTest(testParameterL);
    }
    
    private boolean init()
    {
        try
        {
            OasisChannel outletL = new OasisChannel(1238012, APPLICATION_ID, serverHost, 3478, 60000);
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
    
    public void doTest(TestParameter testParameter)
    {
        // Both control packets are built once and reused; only the init packet carries the test
        // parameters, and it is sent once at the start, not per round.
        CommPacket commInitPacket = new CommPacket(1);  // init command
        commInitPacket.testParameter = testParameter;
        byte[] commInit = commInitPacket.toByteArray();
        
        byte[] commEnd = (new CommPacket(3)).toByteArray(); // end command
        
        long now = 0;
        long bytenum = 0;
        byte[] data = null;
        int packetNum = 0;
        
        try
        {
            outlet.send(commInit);
            
            // master sends, slave receives
            if (testParameter.getMode() == 5)
            {
                for (int o = 0; o < testParameter.getTestNum(); o++)
                {
                    bytenum = 0;
                    // Timing starts before the first interval sleep, so the measured time includes
                    // the sleeps and the wait for the slave's reply.
                    now = System.currentTimeMillis();
                    
                    System.out.println("MasterOutlet: do Test 10: " + (o + 1) + "/" + testParameter.getTestNum());
                    
                    for (int i = 0; i < testParameter.getPacketNum(); i++)
                    {
                        if (testParameter.getPacketInterval() > 0)
                        {
                            Thread.sleep(testParameter.getPacketInterval());
                        }
                        
                        data = MasterOutlet.makeDataContent(testParameter.getPacketSize());
                        outlet.send(data);
                        bytenum += data.length;
                    }
                    
                    System.out.println("MasterOutlet: do Test 20");
                    // we are done, let's wait for the result from Slave
                    if (CommPacket.toCommPacket(outlet.receive()).getCommand() == 3)
                    {
                        this.printResult(bytenum, System.currentTimeMillis() - now);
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
            // slave sends, master receives
            else if (testParameter.getMode() == 6)
            {
                while (true)
                {
                    data = outlet.receive();
                    // now is 0 at the start and after every completed round, so each round is
                    // timed from its first received packet, not from the init send.
                    if (now == 0)
                    {
                        now = System.currentTimeMillis();
                    }
                    // Only packets that toCommPacket does not parse and whose length equals the
                    // configured size are counted; anything else is ignored.
                    if (CommPacket.toCommPacket(data) == null)
                    {
                        if (data.length == testParameter.getPacketSize())
                        {
                            packetNum++;
                            bytenum += data.length;
                            
                            System.out.println("MasterOutlet 10, got data: " + data.length + " : " + packetNum);
                            
                            // Example: with -n100 -s1000, the hundredth matching packet prints
                            // 100000 bytes over the time since the first one, resets the counters
                            // and sends the end packet so the slave starts its next round.
                            if (packetNum == testParameter.getPacketNum())
                            {
                                // we are done with the current trial
                                packetNum = 0;       // reset
                                
                                this.printResult(bytenum, System.currentTimeMillis() - now);
                                bytenum = 0;
                                now = 0;
                                
                                outlet.send(commEnd);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    public static byte[] makeDataContent(int lengthL)
    {
        byte[] dataContent = new byte[lengthL];
        for (int j = 0; j < lengthL; j++)
        {
            // The receivers check only the length, not this filler value; SlaveOutlet also uses
            // this method for its data.
            dataContent[j] = 8;
        }
        
        return dataContent;
    }
    
    private void printResult(long bytenum, long timeElapsed)
    {
        // A round finishing within the same millisecond would divide by zero, so the time is
        // raised to 1.
        if (timeElapsed == 0)
        {
            timeElapsed = 1;
        }
        
        System.out.println("MasterOutlet: got result,  -m" + testParameter.getMode() +
                " -t" +  this.testParameter.getTestNum() +
                " -s" +  this.testParameter.getPacketSize() +
                " -n" +  this.testParameter.getPacketNum() +
                " -i" +  this.testParameter.getPacketInterval()
                );
        System.out.println("   - bytenum     : " + bytenum);
        System.out.println("   - timeElapsed : " + timeElapsed);
        // Bytes per millisecond with integer division: 1 byte/ms is 1000 bytes/s, so the figure
        // approximates kilobytes per second; for example 1000000 bytes in 2000 ms prints 500.
        System.out.println("   - rate (kb/s) : " + (bytenum / timeElapsed));
    }
    
    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            // OASIS server
            String serverHost = null;
            
            // test parameter
            int mode = -1;
            int testNum = -1;
            int packetSize = -1;
            int packetNum = -1;
            int packetInterval = -1;
            int packetSizeReturn = -1;
            
            for (int i = 0; i < args.length; i++)
            {
                String arg = args[i];
                // Each flag carries its value with no space, for example -hlocalhost or -m5;
                // unknown arguments are skipped, and a non-numeric value throws out of main.
                if (arg.startsWith("-h"))
                {
                    serverHost = arg.substring(2);
                }
                else if (arg.startsWith("-m"))
                {
                    mode = (new Integer(arg.substring(2))).intValue();
                }
                else if (arg.startsWith("-t"))
                {
                    testNum = (new Integer(arg.substring(2))).intValue();
                }
                else if (arg.startsWith("-s"))
                {
                    packetSize = (new Integer(arg.substring(2))).intValue();
                }
                else if (arg.startsWith("-n"))
                {
                    packetNum = (new Integer(arg.substring(2))).intValue();
                }
                else if (arg.startsWith("-i"))
                {
                    packetInterval = (new Integer(arg.substring(2))).intValue();
                }
            }
            
            // packetSizeReturn has no flag here and is always passed as -1.
            TestParameter testParameter = new TestParameter(mode, testNum, packetSize, packetNum, packetInterval, packetSizeReturn);
            
            System.out.println("-----------------------------------");
            System.out.println("OasisServer      : " + serverHost);
            System.out.println("Mode             : " + testParameter.getMode());
            System.out.println("TestNum          : " + testParameter.getTestNum());
            System.out.println("PacketSize       : " + testParameter.getPacketSize());
            System.out.println("PacketNum        : " + testParameter.getPacketNum());
            System.out.println("PacketInterval   : " + testParameter.getPacketInterval());
            System.out.println("Trnx unack_min   : 15");
            System.out.println("Trnx unack_max   : 15");
            System.out.println("Trnx unack_inc   : 0");
            System.out.println("Trnx unack_dec   : 0");
            System.out.println("-----------------------------------");
            
            // -1 marks an unset value, so passing -1 explicitly is reported as missing too;
            // packetSizeReturn is not checked.
            if (serverHost != null
                    && mode != -1
                    && testNum != -1
                    && packetSize != -1
                    && packetNum != -1
                    && packetInterval != -1)
            {
                new MasterOutlet(serverHost, testParameter);
            }
            else
            {
                System.out.println("---> Missing parameter(s)");
            }
        }
        else
        {
            System.out.println("---> Missing argument");
        }
    }
}
