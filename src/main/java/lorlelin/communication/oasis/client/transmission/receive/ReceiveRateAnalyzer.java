package lorlelin.communication.oasis.client.transmission.receive;

// Analyze receiving rate
// 1) Get number of received segments
// 2) Get time intervals 
// 
// Calculate average receiving period

public class ReceiveRateAnalyzer {

    public static final int MIN_PERIOD = 50;
    public static final int MAX_PERIOD = 2500;

    // margin time to evaluate receiving period
    // (average receiving period had better set a little bit longer than actual receiving time)
    public static final int MARGIN = 300;

    // calculation internal
    public static final int EVAL_INTERNAL = 8000;
    

    private long lastEvaluation = 0; // last evaluation time
    private int counter = 0;    // number of received segment
    /**
     * Starts at MAX_PERIOD and is reported unchanged until EVAL_INTERNAL ms have passed since the
     * last reset.
     */
    private int avePeriod = MAX_PERIOD;              // current average period
        
    public ReceiveRateAnalyzer()
    {
   		reset();
    }

    private synchronized void reset()    
    {   	
        counter = 0;
        lastEvaluation = System.currentTimeMillis();
    }

    
    // Counting the number of received segments 
    // return the corresponding average receiving period
    public synchronized int receiveSegment()
    {
        counter++;
        return calculateAvePeriod();
    }
    

    // Get correct average receiving period
    public synchronized int calculateAvePeriod()
    {
        // re-calculate at a specific period
    	if (System.currentTimeMillis() - lastEvaluation < EVAL_INTERNAL)
    		return avePeriod;
        // calculate average receiving period
        if (counter > 0)    
    	{
    		// Example: 8000 ms over 20 segments gives 400 + 300 = 700 ms. A single segment gives
    		// at least 8300, clamped to 2500. With no segments the period falls back to
    		// MAX_PERIOD. Both paths restart the count.
    		avePeriod = (int)((System.currentTimeMillis() - lastEvaluation) / counter) + MARGIN;
    		if (avePeriod < MIN_PERIOD)
    			avePeriod = MIN_PERIOD;
            else if (avePeriod > MAX_PERIOD)
                avePeriod = MAX_PERIOD;
    	}
    	else
    		avePeriod = MAX_PERIOD;    				
    	
    	// reset this receive rate analyzer
        reset(); 
        return avePeriod;
    }

    public static void main(String[] args)
    {
    	ReceiveRateAnalyzer r = new ReceiveRateAnalyzer();
    	for (int i = 0; i < 1000; i++)
    	{
    		System.out.println("avePeriod *: " + r.receiveSegment());
    		try {
    			Thread.sleep(512);
    		} catch (Exception e) {}
    	}
    }
}
