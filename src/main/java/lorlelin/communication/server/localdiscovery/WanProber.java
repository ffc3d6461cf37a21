/*
 * Runs a one-shot background probe that tries to set up a direct channel to a peer as an
 * alternative route. On its own thread it first asks the peer, through the lab client, for a sync
 * time held in the shared LocalConnectionInfo. It then opens an OasisChannel to the peer's node
 * and runs a throughput test over it, compared against a WanPathTester measurement. If the channel
 * is fast enough, it stops the LAN prober, builds a peer-to-peer connection on the channel and
 * notifies the static listener. Each phase polls checkExitProbeProcess, so a stop request, a
 * LAN-capable result or an existing P2P link ends the probe early, and comparing node IDs decides
 * which side responds and which requests.
 */
package lorlelin.communication.server.localdiscovery;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.server.ServerLocal;
import lorlelin.util.Signaler;

public class WanProber implements Runnable
{
	/**
	 * Lab client used to send the sync requests and to name the server; its userID also goes into
	 * the peer-to-peer client.
	 */
	private p labClient = null;
	/**
	 * Shared per-peer state: the destination node ID, sync time, outlet and established client are
	 * read and written through it.
	 */
	private LocalConnectionInfo localInfo = null;
	private LanProber proberLAN = null;
	
	/**
	 * Signalled by stop(); the probe thread itself learns of a stop by polling isStop.
	 */
	private Signaler signaler = null;
	/**
	 * Set by start(); it stays 0 until the first start.
	 */
	private long startTime = 0;
	
	/**
	 * Written only through the synchronized setters or inside synchronized start(), so the probe
	 * thread sees a stop set from another thread.
	 */
	private boolean isStop = false;
	private boolean isRunning = false;
	
    private static final int OUTLET_APPLICATION_ID = 8000;
    /**
     * Milliseconds allowed for the outlet channel to be created.
     */
    private static final int TIMEOUT_OUTLET_CONNECTION_CREATION = 120000;
    /**
     * Upper bound, in milliseconds, for syncProbeTiming to wait for a destination sync time.
     */
    private static final int TIME_OUT_SYNC_PROBE_TIME = 60000;
    
    /**
     * Public and non-final, so other code may change the port used by later outlet channels.
     */
    public static int OASIS_PORT = 3478;
    
    /**
     * Number of measured rounds the requester runs before it averages the results.
     */
    private static final int CONNECTION_TEST_RUN_NUM = 5;
    //time between executions
    private static final int CONNECTION_TEST_DATA_PERIOD = 2000; //in milliseconds
    /**
     * Packets sent by each side per round; with the size below, a round moves 3 x 2000 x 2 = 12000
     * bytes in total.
     */
    public static final int CONNECTION_TEST_DATA_NUM = 3;
    public static final int CONNECTION_TEST_DATA_SIZE = 2000; //in bytes
    /**
     * Receive timeout in milliseconds for each read on the outlet during the test; it is also
     * passed to the WanPathTester run.
     */
    private static final int CONNECTION_TEST_REC_TIMEOUT = 60000;
    
    /**
     * Rate, in the units the printouts label kb/s (bytes per millisecond), that the channel's
     * average must exceed; a single round below 80% of it, which is 4, aborts the test at once.
     */
    public static int MIN_PERFORMANCE_LIMIT = 5; //in kbps
    /**
     * Percentage the channel's average rate must reach relative to the WanPathTester rate, so 105
     * requires the channel to be at least 5% faster.
     */
    public static int P2P_VS_GLOBAL_CS_PERFORMANCE_RATIO_MIN_LIMIT = 105;
    
    /**
     * Set once the sync stage succeeds and exposed through isProbeProceed.
     */
    private boolean isProbeProceed = false;
    
    /**
     * Static, so one listener serves all probe instances; informP2PLabClient does nothing while it
     * is null.
     */
    public static ProberWANListener proberWANListener = null;
    
    public synchronized boolean isProbeProceed()
    {
        return this.isProbeProceed;
    } //end isProbeProceed method
    
    public synchronized void setProbeProceed(boolean probeProceed)
    {
        this.isProbeProceed = probeProceed;
    } //end setProbeProceed method
    
    public synchronized boolean isRunning()
    {
        return this.isRunning;
    } //end isRunning method
    
    private synchronized void setRunning(boolean running)
    {
        this.isRunning = running;
    } //end setRunning method
    
    private synchronized void setStop(boolean stop)
    {
    	this.isStop = stop;
    } //end setStop method
    
    private synchronized boolean isStop()
    {
    	return this.isStop;
    } //end isStop method
    
	public WanProber(p labClientL, LocalConnectionInfo localInfoL, LanProber proberLANL)
	{		
		labClient = labClientL;
		localInfo = localInfoL;
		proberLAN = proberLANL;
		signaler = new Signaler();
	} //end Constructor
	
	/**
	 * Does nothing while a probe thread is running. The fields are written directly because this
	 * method already holds the same lock as the setters.
	 */
	public synchronized void start()
	{
	    if(this.isRunning)
	        return;
	    
		startTime = System.currentTimeMillis();
		isStop = false;
		isRunning = true;
		
		try
        {
            // The thread executes run(), which clears isRunning when the probe ends.
            new Thread(this, "ProberWAN").start();
        }
        catch(Throwable t)
        {
            // Lets a later start() try again if the thread could not be created.
            isRunning = false;
        }
	} //end start method
	
	//timeElapsed since Start
	public synchronized long getTimeElapsedSinceStart()
	{
		// Measured from the last start(); before any start, startTime is 0, so this returns the
		// current epoch time.
		return (System.currentTimeMillis() - startTime);
	} //end getTimeElapsedSinceStart
	
	/**
	 * The probe thread notices the flag at its next checkExitProbeProcess call. Blocking waits in
	 * progress, such as an outlet receive, finish first.
	 */
	public void stop()
	{
		setStop(true);
		signaler.signal();
	} //end stop method
	
	/**
	 * Any Throwable from the probe is logged rather than rethrown, so isRunning is cleared on
	 * every way out.
	 */
	public void run()
	{
	    try
	    {
	        this.probeProcess();
	    }
	    catch(Throwable t)
	    {
	        System.out.println("Error in ProberWAN: " + t);
	    }
        this.setRunning(false);
	} //end run method
    
    private void probeProcess()
    {
        // Clears any earlier sync time so the wait below needs a fresh one.
        this.localInfo.setOutletDestinationSyncTime(-1);
        
        // Blocks for up to TIME_OUT_SYNC_PROBE_TIME. It returns early if a sync time arrives, P2P
        // is already up or the probe must exit.
        this.syncProbeTiming();
        
        System.out.println("ProberWAN.probeProcess DestSyncTime: " + this.localInfo.getOutletDestinationSyncTime());
        
        lorlelin.communication.oasis.client.a.OasisChannel outlet = null;
        
        try
        {
            // A sync time still at -1 means no sync time arrived in time; outlet is null here, so
            // finishProbeProcess only resets the sync time.
            if(this.checkExitProbeProcess() || this.localInfo.getOutletDestinationSyncTime() == -1)
            {
                this.finishProbeProcess(outlet);
                return;
            }
            
            // Marks that the sync stage succeeded and the channel work begins.
            this.setProbeProceed(true);
            
        	// Connects to the peer's node through the lab client's server; this may take up to
        	// TIMEOUT_OUTLET_CONNECTION_CREATION.
        	outlet = new lorlelin.communication.oasis.client.a.OasisChannel(localInfo.getOutletDestNodeID(), 
                            OUTLET_APPLICATION_ID, this.labClient.getServerName(), OASIS_PORT, 
                            TIMEOUT_OUTLET_CONNECTION_CREATION);
        	System.out.println("ProberWAN.probeProcess Outlet Constructed");
        	
        	//performance test
        	if(!this.testOutletConnection(outlet))
        	{
        	    // A failed or interrupted test closes the channel and abandons the probe.
        	    this.finishProbeProcess(outlet);
        	    return;
        	}
    			
        	// Stops the LAN probe only after the channel has passed the test; until then, a
        	// LAN-capable result can still end this probe.
        	this.proberLAN.stop();
        	
        	System.out.println("ProberWAN.probeProcess Connection Attempt");
            //connection establishment attempt
    		if(this.establishLocalConnection(outlet))
    		{
                System.out.println("ProberWAN.probeProcess Connection Success");   		    
    			// Passing null leaves the channel to establishLocalConnection, which on success
    			// either stored it in localInfo or already closed it.
    			this.finishProbeProcess(null);
    			this.informP2PLabClient();
    			return;
    		}
        }
        catch(Throwable e) 
        { 
            System.out.println("ProberWAN.probeProcess " + e); 
        }
        
        // Reached after a failed connection attempt or an exception. It closes the channel, which
        // is still null if its construction threw.
        this.finishProbeProcess(outlet);
    } //end probeProcess method
    
    /**
     * Notifies the static listener about up to two clients: the local lab client from
     * LocalCanAuthManager and the peer-to-peer client that the requester side stored in localInfo.
     */
    private void informP2PLabClient()
    {
        if(WanProber.proberWANListener == null)
            return;
        
        p labClient = lorlelin.communication.server.LocalCanAuthManager.get().getLocalLabClient();
        if(labClient != null)
        {
            if(labClient.groupUsersRegistry.isGroupUserAvailable(this.localInfo.getUserID()))
            {
                //proceed
            }
            WanProber.proberWANListener.informP2PLabClient(labClient);
        }
        
        labClient = this.localInfo.getEstablishedP2PLabClient();
        if(labClient != null)
        {
            WanProber.proberWANListener.informP2PLabClient(labClient);
        }
    } //end informP2PLabClient
    
    /**
     * Exit test polled throughout the probe. It is true after stop(), when the LAN prober reports
     * LAN capability, or when a P2P link to this peer already exists.
     */
    private boolean checkExitProbeProcess()
    {
        if(this.isStop())
            return true;
        
        if(this.proberLAN.isLANCapable())
    		return true;
    	
    	if(ProbeWorker.isP2PEstablished(this.localInfo))
    		return true;
        
        return false;
    } //end checkExitProbeProcess method
    
    /**
     * Runs the outlet performance test; the node with the larger ID acts as
     * the test server, the other one as the test client.
     */
    private boolean testOutletConnection(lorlelin.communication.oasis.client.a.OasisChannel outlet)
    {
        // Checked before the role decision so that no tester is built for a probe that is already
        // over.
        if(this.checkExitProbeProcess())
            return false;
        
        boolean status = false;
        WanPathTester proberWANGlobalCSP2PTester = null;
        try
        {
            // This node answers as test server when the peer's ID is larger and requests
            // otherwise, so with distinct IDs the two peers take opposite roles.
            if(this.localInfo.getOutletDestNodeID() > lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID())
            {
                //testing performance (on responder side)
                proberWANGlobalCSP2PTester = new WanPathTester(this.labClient, 
                        this.localInfo.getUserID(), 
                        CONNECTION_TEST_DATA_NUM, 
                        CONNECTION_TEST_DATA_PERIOD, 
                        true);
                
                // On this side the tester is only reset, inside the responder loop; the timed
                // measurement runs on the requester.
                status = this.testOutletConnectionServer(outlet, proberWANGlobalCSP2PTester);
            }
            else
            {
                //testing performance (on requester side)
               
                proberWANGlobalCSP2PTester = new WanPathTester(this.labClient, 
                        this.localInfo.getUserID(), 
                        CONNECTION_TEST_DATA_NUM, 
                        CONNECTION_TEST_DATA_PERIOD, 
                        false);
                
                status = this.testOutletConnectionClient(outlet, proberWANGlobalCSP2PTester);
            }
        }
        catch(Throwable e) { }
        
        // Cleanup runs whatever the outcome. It releases this peer's entry in the test registry
        // and the tester; a null tester left by a failed constructor is absorbed by the catch.
        try{ ProberWANTestRegistry.remove(this.localInfo); }catch(Throwable e) { }
        try{ proberWANGlobalCSP2PTester.terminate(); }catch(Throwable e) { }
        
        // A stop or LAN result that arrived during the test overrides a successful status.
        if(this.checkExitProbeProcess())
            return false;
        
        return status;
    } //end testOutletConnection method
    
    /**
     * Responder loop: it serves commands until the requester reports success or failure. It
     * answers requests, sends its own test data and acknowledges the requester's packets. Any
     * unexpected command, timeout or mismatch lands in the catch, which sends TEST_FAIL and
     * returns false.
     */
    private boolean testOutletConnectionServer(lorlelin.communication.oasis.client.a.OasisChannel outlet, 
            WanPathTester proberWANGlobalCSP2PTester)    
    {
        try
        {
            byte[] data = CommandCodec.getTestData(CONNECTION_TEST_DATA_SIZE);
            
            int command[] = null;
            
            // Stays -1 until the first data header fixes the packet count; later headers must
            // carry the same count.
            int clientTotalTestData = -1;
            int clientExpectedTestDataNumber = 0;
            int clientDatasize = 0;
            byte[] receiveddata = null;
            
            boolean confirmedAllClientTestData = false;
            
            while(true)
            {
                // Blocks for up to CONNECTION_TEST_REC_TIMEOUT; a timeout surfaces as an exception
                // and fails the test.
                command = CommandCodec.decodeCommand(outlet.receive(CONNECTION_TEST_REC_TIMEOUT));
                if(command[0] == CommandCodec.COMMAND_TEST_REQUEST) //test request
                {
                    if(this.checkExitProbeProcess())
                        throw new Exception("Test Command Error SSS12 ");
                    
                    // A new request starts a new round. The expected index restarts at 0, so the
                    // requester must deliver the whole round again before success is accepted.
                    confirmedAllClientTestData = false;
                    clientExpectedTestDataNumber = 0;
                    
                    // If this peer cannot be added to the registry, the requester is told to wait
                    // and ask again.
                    if(ProberWANTestRegistry.add(localInfo))
                    {
                        //able to execute
                        //execute only once
                        proberWANGlobalCSP2PTester.resetExecuteTest(); 
                        
                        outlet.send(CommandCodec.encodeTestResponseOK());
                        
                        // Sends the responder's share of a round: for indices 0 to 2, a header
                        // with count, index and length, followed by the payload.
                        for(int i=0; i<CONNECTION_TEST_DATA_NUM; i++)
                        {
                            //OK, proceed, send data
                            outlet.send(CommandCodec.encodeTestDataOverhead(CONNECTION_TEST_DATA_NUM, i, data.length));
                            outlet.send(data);
                        }
                         
                        continue;
                    }
                    
                    System.out.println("testOutletConnectionServer 21: wait...");
                    //no, but wait for possible later permission, inform client
                    
                    outlet.send(CommandCodec.encodeTestResponseWait());
                    continue;
                }
                else if(command[0] == CommandCodec.COMMAND_TEST_REQUEST_WAIT) //test request wait
                {
                    System.out.println("client side request waiting to obtain permission...");
                    continue;
                }
                else if(command[0] == CommandCodec.COMMAND_TEST_DATA) //test data overhead
                {
                    if(clientTotalTestData == -1)
                        clientTotalTestData = command[1];
                    
                    if(clientTotalTestData != command[1])
                        throw new Exception("Test Command Error SSS");
                    
                    // Packets must arrive in order: with a count of 3, indices 0, 1 and 2 are
                    // accepted in turn and anything else aborts.
                    if(clientExpectedTestDataNumber != command[2])
                        throw new Exception("Test Command Error SSS");
                    
                    clientDatasize = command[3];
                    
                    // The payload arrives as a separate message after its header, and its length
                    // must match the header's size field.
                    receiveddata = outlet.receive(CONNECTION_TEST_REC_TIMEOUT);
                    
                    if(receiveddata.length != clientDatasize)
                        throw new Exception("Test Command Error SSS");
                    
                    //test data valid, OK
                    System.out.println("testOutletConnectionServer 22: got data " + clientDatasize);
                    
                    // Echoes the count, index and size, which the requester checks against its own
                    // constants.
                    outlet.send(CommandCodec.encodeTestDataServerGot(clientTotalTestData, 
                            clientExpectedTestDataNumber, 
                            clientDatasize));
                    
                    clientExpectedTestDataNumber++;
                    // With 3 packets, the flag is set once index 2 has been acknowledged.
                    if(clientExpectedTestDataNumber >= clientTotalTestData)
                    {
                        confirmedAllClientTestData = true;
                    }
                    continue;
                }
                else if(command[0] == CommandCodec.COMMAND_TEST_SUCCESS) //test success
                {
                    // Success is accepted only after the current round's packets have all been
                    // received and no exit condition holds; otherwise it is treated as a protocol
                    // error.
                    if(confirmedAllClientTestData && !this.checkExitProbeProcess())
                    {
                        System.out.println("testOutletConnectionServer 50: " + confirmedAllClientTestData);
                        //it means end of test, provide test end success
                        outlet.send(CommandCodec.encodeTestSuccessResponse());
                        
                        return true;
                    }
                    throw new Exception("Test Command Error SSS15 ");
                }
                else if(command[0] == CommandCodec.COMMAND_TEST_FAIL) //test fail
                {
                    System.out.println("testOutletConnectionServer 60");
                    return false;
                }
                
                // Any command code not handled above is a protocol error.
                throw new Exception("Test Command Error SSS");
            }
        }
        catch(Throwable e)
        {  
            System.out.println("Error in testOutletConnectionServer " + e); 
            e.printStackTrace();
        } 
        
        System.out.println("testOutletConnectionServer 80: ");
        // Best effort: tells the requester to stop, ignoring send errors because the channel may
        // already be broken.
        try{outlet.send(CommandCodec.encodeTestFail());} catch(Throwable t) {}
        
        return false;
    } //end testOutletConnectionServer
    
    /**
     * Requester side: it runs CONNECTION_TEST_RUN_NUM rounds, each timing three packets sent and
     * received over the channel, then a WanPathTester run, and compares the averages. It returns
     * true only if the channel meets both limits and the responder confirms success; other
     * outcomes send TEST_FAIL and return false.
     */
    private boolean testOutletConnectionClient(lorlelin.communication.oasis.client.a.OasisChannel outlet, 
            WanPathTester proberWANGlobalCSP2PTester)
    {
        try
        {
            byte[] data = CommandCodec.getTestData(CONNECTION_TEST_DATA_SIZE);
            
            long testStartTime = 0;
            int elaped = 0;
            
            ProberWANTestData testData = new ProberWANTestData();
            
            int command[] = null;
            
            for(int testRun=0; testRun<CONNECTION_TEST_RUN_NUM; testRun++)
            {
                //test run
                //TEST_REQUEST
                
                while(!ProberWANTestRegistry.add(localInfo) && !this.checkExitProbeProcess())
                {
                    // Tells the responder that this side is still waiting for a registry entry,
                    // then sleeps up to 8 s in 1 s steps, leaving early on an exit condition.
                    outlet.send(CommandCodec.encodeTestRequestWait());
                    //wait some time
                    for(int i=0; i<8; i++)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception e) { }
                        if(this.checkExitProbeProcess())
                            break;
                    }
                }
                
                // Repeats the request until the responder answers OK. A WAIT answer means the
                // responder could not add its own entry, so the request is sent again after about
                // 8 s.
                while(ProberWANTestRegistry.add(localInfo) && !this.checkExitProbeProcess())
                {
                    outlet.send(CommandCodec.encodeTestRequest());
                    //wait
                    command = CommandCodec.decodeCommand(outlet.receive(CONNECTION_TEST_REC_TIMEOUT));
                    if(command[0] == CommandCodec.COMMAND_TEST_RESPONSE_OK) //test response OK
                    {
                        //server executes test
                        break;
                    }
                    else if(command[0] == CommandCodec.COMMAND_TEST_RESPONSE_WAIT) //test response wait
                    {
                        //wait some time
                    }
                    else
                    {
                        throw new Exception("Test Command Error #@#@: " + command[0]);
                    }
                    
                    for(int i=0; i<8; i++)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(Exception e) { }
                        if(this.checkExitProbeProcess())
                            break;
                    }
                }
                
                // Both loops above can also end on an exit condition; this turns that case into a
                // failure before any data is sent.
                if(this.checkExitProbeProcess())
                    throw new Exception("Test Command Error #@#@a ");
                
                //start test
                long sendDataStartTime = 0;
                
                // The round time covers sending three packets and receiving the responder's three
                // packets plus three acknowledgements.
                testStartTime = System.currentTimeMillis();
                for(int i=0; i<CONNECTION_TEST_DATA_NUM; i++)
                {
                    //OK, proceed, send data
                    sendDataStartTime = System.currentTimeMillis();
                    
                    outlet.send(CommandCodec.encodeTestDataOverhead(CONNECTION_TEST_DATA_NUM, i, data.length));
                    outlet.send(data);
                    // Per-packet send time, recorded separately from the whole-round time.
                    elaped = (int)(System.currentTimeMillis() - sendDataStartTime);
                    
                    testData.addSendDataTime(elaped);
                }
                
                int serverTotalTestData = -1;
                int serverExpectedTestDataNumber = 0;
                int serverDatasize = 0;
                int clientTotalTestData = -1;
                int clientExpectedTestDataNumber = 0;
                byte[] receiveddata = null;
                
                boolean confirmedAllServerTestData = false;
                boolean confirmedAllClientTestData = false;
                
                // Responder data and acknowledgements may interleave in any order, so one loop
                // handles both until both counters reach the packet count.
                do
                {
                    command = CommandCodec.decodeCommand(outlet.receive(CONNECTION_TEST_REC_TIMEOUT));
                    
                    if(command[0] == CommandCodec.COMMAND_TEST_DATA) //test data overhead
                    {
                        //data from server
                        if(serverTotalTestData == -1)
                            serverTotalTestData = command[1];
                        
                        if(serverTotalTestData != command[1])
                            throw new Exception("Test Command Error #@#@");
                        
                        if(serverExpectedTestDataNumber != command[2])
                            throw new Exception("Test Command Error #@#@");
                        
                        serverDatasize = command[3];
                        
                        receiveddata = outlet.receive(CONNECTION_TEST_REC_TIMEOUT);
                        
                        if(receiveddata.length != serverDatasize)
                            throw new Exception("Test Command Error #@#@");
                        
                        //test data valid, OK
                        serverExpectedTestDataNumber++;
                        System.out.println("testOutletConnectionClient 41: got data " + serverDatasize);
                        
                        if(serverExpectedTestDataNumber >= serverTotalTestData)
                        {
                            confirmedAllServerTestData = true;
                        }
                    }
                    else if(command[0] == CommandCodec.COMMAND_TEST_DATA_SERVER_GOT) //server confirms received data
                    {
                        // Acknowledgements must echo this side's constants and arrive in index
                        // order.
                        clientTotalTestData = command[1];
                        
                        if(clientTotalTestData != CONNECTION_TEST_DATA_NUM)
                            throw new Exception("Test Command Error #@#@");
                        
                        if(clientExpectedTestDataNumber != command[2])
                            throw new Exception("Test Command Error #@#@");
                        
                        if(CONNECTION_TEST_DATA_SIZE != command[3])
                            throw new Exception("Test Command Error #@#@");
                        
                        clientExpectedTestDataNumber++;
                        
                        if(clientExpectedTestDataNumber >= clientTotalTestData)
                        {
                            confirmedAllClientTestData = true;
                        }
                    }
                    else if(command[0] == CommandCodec.COMMAND_TEST_FAIL) //test fail
                    {
                        //server fail, exit
                        return false;
                    }
                    else
                    {
                        throw new Exception("Test Command Error #@#@");
                    }
                }
                while(!confirmedAllServerTestData || !confirmedAllClientTestData);
                
                //test done, compute
                
                elaped = (int)(System.currentTimeMillis() - testStartTime);
                
                // The rate is bytes per millisecond: 12000 bytes in 1500 ms prints 8, labelled
                // kb/s. An elapsed time of 0 yields Infinity from the double division, not an
                // exception.
                System.out.println("testOutletConnectionClient 55: Test Done: " + testRun + 
                        " -> " + elaped + " : " + 
                        ((int)(1.0 * CONNECTION_TEST_DATA_SIZE * CONNECTION_TEST_DATA_NUM * 2/elaped)) +" kb/s");
                //add test to report
                testData.addTestTime(elaped);
                // A single slow round fails the whole test: a rate below 5 * 0.8 = 4 means, for
                // example, 12000 bytes taking more than 3000 ms.
                if(1.0 * CONNECTION_TEST_DATA_SIZE * CONNECTION_TEST_DATA_NUM * 2/elaped < (MIN_PERFORMANCE_LIMIT * 0.8))
                {
                    throw new Exception("Reach low performance limit per test");
                }
                
                // The comparison path is measured once per round, right after the channel round,
                // with the same receive timeout.
                proberWANGlobalCSP2PTester.resetExecuteTest(); 
                long globalCSTestTime = proberWANGlobalCSP2PTester.doTest(CONNECTION_TEST_REC_TIMEOUT);
                
                System.out.println("testOutletConnectionClient 56: Test Done (G-CS): " + testRun + 
                        " -> " + globalCSTestTime + " : " + 
                        ((int)(1.0 * CONNECTION_TEST_DATA_SIZE * CONNECTION_TEST_DATA_NUM * 2/globalCSTestTime)) +" kb/s");
                // A -1 from doTest aborts the whole test.
                if(globalCSTestTime == -1)
                {
                    throw new Exception("Error in global cs test");
                }
                testData.addGlobalCSTestTime((int)globalCSTestTime);
                
                //wait some time
                Thread.sleep(CONNECTION_TEST_DATA_PERIOD);
            }
            
            // A stop or LAN result during the last round's pause still fails the test.
            if(this.checkExitProbeProcess())
                throw new Exception("Test Command Error #@#@b ");
            
            //print report
            int dataBytes = CONNECTION_TEST_DATA_SIZE * CONNECTION_TEST_DATA_NUM * 2;
            // The two calls differ only in the flag; the result obtained with true is used as the
            // WanPathTester rate.
            double aveDataRate = testData.getAverageDataRate(dataBytes, false);
            double aveDataRateGlobalCS = testData.getAverageDataRate(dataBytes, true);
            // Percent of the comparison rate: 12 against 10 gives 120 and passes the limit of 105,
            // while equal rates give 100 and fail.
            int performanceRatio = (int)((aveDataRate/aveDataRateGlobalCS)*100);
            
            testData.print();
            System.out.println("testOutletConnectionClient 60, dataBytes             : " + dataBytes + " bytes");
            System.out.println("testOutletConnectionClient 61, aveDataRate           : " + ((int)aveDataRate) + " kb/s");
            System.out.println("testOutletConnectionClient 62, minDataRate           : " + MIN_PERFORMANCE_LIMIT + " kb/s");
            System.out.println("testOutletConnectionClient 63, aveDataRate (globalCS): " + 
                    ((int)aveDataRateGlobalCS) + " kb/s");
            System.out.println("testOutletConnectionClient 64, perfRatio             : " + 
                    performanceRatio + " %");
            System.out.println("testOutletConnectionClient 62, perfRationMinLimit    : " + 
                    P2P_VS_GLOBAL_CS_PERFORMANCE_RATIO_MIN_LIMIT + " %");
            
            // Both limits must hold; if either fails, control falls through to the TEST_FAIL path
            // below.
            if((aveDataRate > MIN_PERFORMANCE_LIMIT))
            {
                if(performanceRatio >= P2P_VS_GLOBAL_CS_PERFORMANCE_RATIO_MIN_LIMIT)
                {
                    // The responder accepts this only if it has received all packets of the
                    // current round.
                    outlet.send(CommandCodec.encodeTestSuccess());

                    //wait for confirmation from server
                    command = CommandCodec.decodeCommand(outlet.receive(CONNECTION_TEST_REC_TIMEOUT));
                    System.out.println("testOutletConnectionClient 62: " + CommandCodec.commandToStr(command));
                    
                    // Any other reply falls through to the failure path.
                    if(command[0] == CommandCodec.COMMAND_TEST_SUCCESS_RESPONSE) //test success response
                    {
                        //finally test success
                        return true;
                    }
                }
            }
        }
        catch(Throwable e)
        {  
            System.out.println("Error in testOutletConnectionClient: " + e); 
            e.printStackTrace();
        } 
        
        System.out.println("testOutletConnectionClient 80");
        // The responder loop returns false on TEST_FAIL, so it ends instead of waiting out its
        // receive timeout.
        try{outlet.send(CommandCodec.encodeTestFail());} catch(Throwable t) {}
        
        return false;
    } //end testOutletConnectionClient
    
    /**
     * Resets the sync time so a later probe must sync again, then closes the given channel if
     * there is one; a null argument leaves the channel open.
     */
    private void finishProbeProcess(lorlelin.communication.oasis.client.a.OasisChannel outletToClose)
    {
        this.localInfo.setOutletDestinationSyncTime(-1);
        
        try{if(outletToClose != null) outletToClose.close();} catch(Throwable e) {}
    } //end finishProbeProcess
    
    /**
     * Turns the tested channel into a peer-to-peer link, using the node-ID rule to choose the
     * role. On success the channel is kept and stored in localInfo, or closed when an equivalent
     * connection already exists. On failure or exception it is closed and false is returned.
     */
    private boolean establishLocalConnection(lorlelin.communication.oasis.client.a.OasisChannel outlet)
    {
        if(this.checkExitProbeProcess())
            return false;
        
        p p2plabclient = null;
        try
        {
            
            // Same comparison as in testOutletConnection, so the test server also waits here as
            // the connection responder.
            if(this.localInfo.getOutletDestNodeID() > lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID())
            {
                //server responder
                //wait for outlet connection
                
                new lorlelin.communication.server.ConnectionHandler(outlet, true);
                
                // WAIT FOR CONNECTION (max 60s...)
                
                for(int i=0; i<60; i++)
                {
                    System.out.println("establishLocalConnection p2p (WAN-OASIS) *** ServerSide: " + 
                        lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID());
                    
                    Thread.sleep(1000);
                    
                    // A stop or a closed channel ends the wait early and leads to the close and
                    // false below.
                    if(this.isStop() || outlet.isClosed())
                        break;
                    
                    // Polled once per second for up to 60 s; the channel is stored in localInfo
                    // only once the P2P link is reported.
                    if(ProbeWorker.isP2PEstablished(this.localInfo))
                    {
                        this.localInfo.setOutlet(outlet);
                        
                        return true;
                    }
                }
            }
            else
            {
                //client requester
                //make connection
                
                p2plabclient = new p(
                    lorlelin.communication.server.LocalCanAuthManager.get().getSecurityServerURL(),
                    outlet,
                    this.labClient.userID, 
                	12345,
                    ServerLocal.makeNegative(this.localInfo.getDefaultLocalCanID()), 
                    this.localInfo.getDefaultLocalAuthCode(), 
                    this.localInfo.getDefaultLocalKeyID());
                
                // The client is built on the tested channel with the lab client's userID and the
                // default credentials from localInfo, and it is switched to peer-to-peer mode
                // before any check or start.
                p2plabclient.setPeerToPeerMode(true);
                
                // If the device registry already holds an equivalent connection, the new channel
                // is closed and the attempt still counts as success.
                if(lorlelin.service.device.DeviceRegistry.getDeviceRegistry().isConnectionExist(p2plabclient))
                {
                    outlet.close();
                    return true;
                }
                
                p2plabclient.startCommunication();
                
                // Up to 60 one-second polls; communicationStatus must become true and the P2P link
                // must then be reported before this returns success.
                for(int i=0; i<60; i++)
                {
                    System.out.println("establishLocalConnection p2p (WAN-OASIS) *** ClientSide: " + 
                            i + " : " + p2plabclient.userID + " : " + p2plabclient.commStatus + " : " + 
                            lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID());
                    
                    Thread.sleep(1000);
                    
                    if(this.isStop() || outlet.isClosed())
                        break;
                    
                    if(p2plabclient.communicationStatus())
                    {
                        // The client is registered as a secondary connection and stored in
                        // localInfo as soon as it communicates, even before the P2P check below
                        // passes.
                        lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection(p2plabclient); 
                        this.localInfo.setEstablishedP2PLabClient(p2plabclient);
                        
                        if(ProbeWorker.isP2PEstablished(this.localInfo))
                        {
                            this.localInfo.setOutlet(outlet);
                            return true;
                        }
                    }
                }
                
                // When the wait runs out, the client is terminated; the channel is closed below.
                try{if(p2plabclient != null) p2plabclient.terminate();} catch(Throwable e) {}
            }
        }
        catch(Throwable e)
        {  
        	System.out.println("Error in establishLocalConnection (WAN) 321: " + e); 
        	e.printStackTrace();
        } 
        
        //finally
        outlet.close();
        return false;
    } //end establishLocalConnection
    
	/**
	 * Asks the peer, through the lab client, for a sync time and waits until localInfo holds one,
	 * P2P is up, an exit condition holds or 60 s pass. The sync-process flag in localInfo stays
	 * true for that whole period.
	 */
	private void syncProbeTiming()
	{
	    this.localInfo.setOutletSyncProcessStatus(true);
	    
		long now = System.currentTimeMillis();
        DataPacket datapacket = null;
        int i=0;
    	while(!this.checkExitProbeProcess() && 
    		    (System.currentTimeMillis()- now < TIME_OUT_SYNC_PROBE_TIME))
    	{
    		try
    		{
    			// Leaves as soon as localInfo reports a sync time other than -1 or an established
    			// P2P link.
    			if(ProbeWorker.isP2PEstablished(this.localInfo) || this.localInfo.getOutletDestinationSyncTime() != -1)
    				break;
    			
    			// wyslac do serwera LAN komunikat prosbe o synchro czasu T1
    			if(i%20 == 0 && this.labClient.communicationStatus())
    			{
    				// The request packet is built once and reused. With 300 ms sleeps, a request
    				// goes out about every 6 s while the lab client is communicating, roughly 10
    				// times in the 60 s window.
    				if(datapacket == null)
    					datapacket = this.createSyncProbeTimingRequestDataPacket();
    				try{this.labClient.sendDataPacket(datapacket);} 
    					catch(Throwable e) { System.out.println("Error in syncProbeTiming ()()()!: " + e);}
    			}
    			i++;
    			
    			Thread.sleep(300);
    		}
    		catch(Throwable t) { t.printStackTrace(); }
    	}
    	
        // Cleared on every way out of the loop, because exceptions inside it are caught per
        // iteration.
        this.localInfo.setOutletSyncProcessStatus(false);
	} //end syncProbeTiming method
    
	/**
	 * Builds the sync request from localInfo's user ID and the lab client's userID, carrying this
	 * node's source node ID as a long; it returns null if building fails.
	 */
	private DataPacket createSyncProbeTimingRequestDataPacket()
	{
		try
		{
			DataPacket datapacket = new DataPacket(this.localInfo.getUserID(), this.labClient.userID);
			CommunicationClient.addLong(datapacket, 829035961, 20, 
                    lorlelin.communication.oasis.client.a.OasisChannel.getSourceNodeID());
			
			return datapacket;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	} //end createSyncProbeTimingRequestDataPacket method
	
}
