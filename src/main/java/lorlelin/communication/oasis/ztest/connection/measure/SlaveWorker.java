/*
 * Runs one slave side of a measured transfer test on its own thread, which starts as soon as the
 * object is constructed. For each configured test round it keeps sending an init control packet
 * until setTestInit(true) is called from outside. It then sends the configured number of data
 * chunks. Last, it keeps sending an end packet carrying the slave's received count and average
 * interval until setTestEnd(true) is called. terminate() clears the shared running flag, which
 * every wait loop and the send loop check, so the thread stops at its next check.
 */
package lorlelin.communication.oasis.ztest.connection.measure;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

public class SlaveWorker implements Runnable
{
	
	private Connection connection = null;
	private TestParameter testParameter = null;
	
	/**
	 * Handshake flags written from other threads through the public setters and polled by the wait
	 * loops; all access goes through synchronized methods so the polling thread sees each update.
	 */
	private boolean isTestInit = false;
	private boolean isTestEnd = false;
	
	private Slave slave = null;
	
    //
    // for control
    //
    private boolean keepRunning = false;
	
	public SlaveWorker(Connection connectionL, TestParameter testParameterL, Slave slaveL)
	{
	    this.connection = connectionL;
	    this.testParameter = testParameterL;
	    this.slave = slaveL;
	    
	    // The fields and the flag are set before the thread starts, so run() sees them, and the
	    // test begins without any further call.
	    setKeepRunning(true);
	    new Thread(this).start();
	}
    
    public void terminate()
    {
        this.setKeepRunning(false);
    }
    
    private synchronized boolean isKeepRunning()
    {
        return this.keepRunning;
    }
    
    private synchronized void setKeepRunning(boolean valueL)
    {
        this.keepRunning = valueL;
    }
	
	private synchronized boolean isTestInit()
    {
        return isTestInit;
    }

    public synchronized void setTestInit(boolean testInit)
    {
        this.isTestInit = testInit;
    }

    private synchronized boolean isTestEnd()
    {
        return isTestEnd;
    }

    public synchronized void setTestEnd(boolean testEnd)
    {
        this.isTestEnd = testEnd;
    }

    
    
	private void waitForTestInit(Connection connectionL)
	    throws Exception
    {
	    // keep sending the init packet until the init signal arrives
	    byte[] commInitSlave = (new CommPacket(5)).toByteArray();
	    
	    // Cleared first so a true left over from an earlier round cannot end this wait before the
	    // new init signal arrives.
	    this.setTestInit(false);
	    // The init packet is resent about every 300 ms (100 plus 200 ms of sleep) until the flag
	    // flips; if terminate() is called the method returns and run() notices the cleared flag in
	    // its send loop.
	    while (this.isKeepRunning() == true)
	    {
	        Thread.sleep(100);
	        connectionL.send(new DataChunk(commInitSlave, -1));
	        Thread.sleep(200);
	        
	        if (this.isTestInit() == true)
	        {
	            // got the signal, test can start
	            return;
	        }
	    }
    }
	
	private void waitForTestEnd(Connection connectionL)
	    throws Exception
    {
	    CommPacket commPacket = new CommPacket(7);
	    // The end packet's figures are read once, before the loop, from the slave's buffers, so
	    // every resend carries the same values.
	    commPacket.packetReceivedNum = slave.getDataBuf().size();
	    commPacket.packetIntervalAve = Slave.evalAveTime(slave.getTimeBuf());
	    
	    byte[] commEndSlave = commPacket.toByteArray();
	    
	    // Reset for the same reason as in waitForTestInit; here the packet is resent every 200 ms
	    // until setTestEnd(true) arrives.
	    this.setTestEnd(false);
	    while (this.isKeepRunning() == true)
	    {
	        connectionL.send(new DataChunk(commEndSlave, -1));
	        Thread.sleep(200);
	        
	        if (this.isTestEnd() == true)
	        {
	            // got the signal, test is over
	            return;
	        }
	    }
    }

    public void run()
	{
	    try
	    {
	        // Each round is init handshake, data burst, one second pause, end handshake; any
	        // exception or error ends all remaining rounds and falls through to the final print.
	        for (int i = 0; i < this.testParameter.getTestNum(); i++)
	        {
    	        System.out.println("Slave Worker 10: -m" + testParameter.getMode() +
    	                " -t" + testParameter.getTestNum() +
    	                " -s" + testParameter.getPacketSize() +
    	                " -n" + testParameter.getPacketNum() +
    	                " -i" + testParameter.getPacketInterval() +
    	                " -r" + testParameter.getPacketSizeReturn());
    	        
                this.waitForTestInit(connection);
                System.out.println("Slave Worker 20");
    	        
    	        for (int k = 0; k < testParameter.getPacketNum(); k++)
                {
                    if (this.isKeepRunning() == false)
                    {
                        System.out.println("Slave Worker 25");
                        return;
                    }
                    
                    if (testParameter.getPacketInterval() > 0)
                    {
                        Thread.sleep(testParameter.getPacketInterval());
                    }
                    
                    // data packet
                    connection.send(new DataChunk(Master.makeDataContent(testParameter.getPacketSize()), k));
                }
    	        
    	        System.out.println("Slave Worker 30");
    	        // The pause comes before the end packet is built, so its counts are read from the
    	        // slave's buffers only after this wait.
    	        Thread.sleep(1000);
    	        this.waitForTestEnd(connection);
	        }
	    }
	    catch (Throwable e)
	    {
	    }
	    System.out.println("Slave Worker 40");
	}

}
