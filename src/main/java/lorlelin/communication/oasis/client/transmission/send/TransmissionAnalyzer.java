/*
 * Tracks measured transmission times and holds a window size for how many segments may await
 * acknowledgement. Samples arrive through addData and are gathered in batches of 32; a full batch
 * is reduced to a weighted average and compared with the previous batch's average, which sets or
 * clears a pending-increase flag. getMaxUnacknowledgedSendingSegmentNumbers reports the window and
 * consumes that flag, and retransmissionMode lowers the window at most once per 8000 ms. A gap of
 * more than 8000 ms between samples discards a partial batch. All state changes are synchronized
 * on the analyzer.
 */
package lorlelin.communication.oasis.client.transmission.send;

public class TransmissionAnalyzer {

	
	private static final int MAX_TIME_STAMP_DIFF = 8000; // maximaler Abstand in ms zwischen zwei Messwerten
	
	
	/**
	 * Current batch of 32 samples in ms; -1 marks an empty slot.
	 */
	private long[] transmissionTimeData = null;
	
	
	/**
	 * Weight for each batch slot; the weights sum to 1.
	 */
	private float[] coefs = null;
	private int dataIndex = -1;
	private long lastDataTimeStamp = -1;
	
	/**
	 * Average of the previous full batch; -1 until the first batch completes, which only sets it.
	 */
	private double transmisionTimeAverage = -1;

	
	/**
	 * Window size: the number of segments allowed in flight without acknowledgement; starts at 15.
	 */
	private int maxUnacknowledgedSendingSegmentNumbers = 15;
	private long lastRetransmissionModeTrigger = -1;// wird bei jeder wirksamen Herabstufung in "retransmissionMode()" gesetzt

	/**
	 * Set when a batch's average is not 1 ms or more worse than the previous one; consumed by
	 * getMaxUnacknowledgedSendingSegmentNumbers and cleared by retransmissionMode or a worse
	 * batch.
	 */
	private boolean increaseTransmissionWindowFlag = false;
	
	
	public static boolean debugFlagGetMax = false;
	public static boolean debugFlagReTrans = false;
	public static boolean debugFlagEvaluateData = false;
	
	
	public TransmissionAnalyzer() {
		
		this.transmissionTimeData = new long[32];
		
		
		
		this.coefs = calculateCoefficients(this.transmissionTimeData.length);
		
		this.resetData();
	}
	
	
	private float[] calculateCoefficients(int sampleNumber){
		
		float slope = 0f; //Steigung
		float intercept = 1f; //Ordinatenabschnitt
		
		float[] result = new float[sampleNumber];
		
		float sum = 0;
		for(int i=0; i<result.length; i++){
			
			// Linear weights slope × i + intercept, then divided by their sum; with slope 0 and
			// intercept 1, each of the 32 weights is 1/32 = 0.03125, a plain mean. A positive
			// slope would favour later samples, since higher indexes are filled later.
			result[i] = slope * i + intercept;
			sum += result[i];
		}
		
		for(int i=0; i<result.length; i++){
			result[i] /= sum;
		}
		
		return result;
	}
	
	
	
	
	
	/**
	 *  Gibt die maximal Anzahl der Segmente, die parallel gesendet werden können zurück
	 *  oder wie viele Segmente auf euine Bestätigung warten dürfen
	 *  (höchst mögliche Paration)
	 *  
	 */
	public synchronized int getMaxUnacknowledgedSendingSegmentNumbers(int numberOfUnsentSegments, int numberOfSentUnack){
		
		
		if(debugFlagGetMax)		System.out.println("Transmission Analyzer Transmission Analyzer GetMax: unsnt:" + numberOfUnsentSegments
				    + ", sntUnack:" + numberOfSentUnack);
		
		
		//wenn die Anzal der unversendeten Segmente kleiner ist als die größt mögliche Anzahl der Partizion ...
		//wird die größt mögliche Patition zurück gegeben ...
		//d.h es wird niemals nur ein Tel der Segmente auf einmal gesendet wenn es insgesamt weniger Segmente gibt ...
		//als die maxUnacknowledgedSendingSegmentNumbers Nummer
		if(numberOfUnsentSegments < (this.maxUnacknowledgedSendingSegmentNumbers - numberOfSentUnack)){
			
			if(debugFlagGetMax) System.out.println("Transmission Analyzer Transmission Analyzer GetMax (same):" + this.maxUnacknowledgedSendingSegmentNumbers);
			
			return this.maxUnacknowledgedSendingSegmentNumbers;
		}
		

		// The pending-increase flag is consumed here, and the window is held to at most 15.
		if(this.increaseTransmissionWindowFlag == true){
			
			this.increaseTransmissionWindowFlag = false;

			this.maxUnacknowledgedSendingSegmentNumbers = this.maxUnacknowledgedSendingSegmentNumbers + 0;

			if(this.maxUnacknowledgedSendingSegmentNumbers > 15) this.maxUnacknowledgedSendingSegmentNumbers = 15;
			
			if(debugFlagGetMax) System.out.println("Transmission Analyzer Transmission Analyzer GetMax (up):" + this.maxUnacknowledgedSendingSegmentNumbers);
		}
		else{
			if(debugFlagGetMax) System.out.println("Transmission Analyzer Transmission Analyzer GetMax (no increase): " + this.maxUnacknowledgedSendingSegmentNumbers);
		}
		
		return this.maxUnacknowledgedSendingSegmentNumbers;
		
		
	}
	
	
	public synchronized void retransmissionMode(){
		
		
		// Acts at most once per MAX_TIME_STAMP_DIFF; the initial trigger time of -1 lets the first
		// call through. It cancels any pending increase, halves the window, then raises it back to
		// at least 15.
		if(System.currentTimeMillis() - this.lastRetransmissionModeTrigger > MAX_TIME_STAMP_DIFF){
			
			this.lastRetransmissionModeTrigger = System.currentTimeMillis();
			
			this.increaseTransmissionWindowFlag = false;
			
			this.maxUnacknowledgedSendingSegmentNumbers = this.maxUnacknowledgedSendingSegmentNumbers / 2;

			if(this.maxUnacknowledgedSendingSegmentNumbers < 15) this.maxUnacknowledgedSendingSegmentNumbers = 15;
			
			if(debugFlagReTrans) System.out.println("retransmission Mode retransmission Mode........: " + this.maxUnacknowledgedSendingSegmentNumbers);
		}
		else{
			if(debugFlagReTrans) System.out.println("retransmission Mode retransmission Mode........no no no);");
		}
		
	}
	
	
	
	private synchronized void resetData(){
		
		this.dataIndex = 0;
		
		for(int i=0; i< this.transmissionTimeData.length; i++){
			this.transmissionTimeData[i] = -1;
		}
	}
	
	/**
	 * Negative times, such as the -1 that getTransmissionTime returns for a segment missing a
	 * time, are dropped before anything changes.
	 */
	public synchronized void addData(int transmissionTime){
		
		// ungültige (negative) Übertragungszeiten werden ignoriert
		if(transmissionTime < 0) {
			return;
		}
		
		
		
		long now = System.currentTimeMillis(); 
		
		// alte daten wenn zu alt, werden gleich reseted ...
		if(now - this.lastDataTimeStamp > MAX_TIME_STAMP_DIFF){
			this.resetData();
		}
		this.lastDataTimeStamp = now;
		
		
		this.transmissionTimeData[this.dataIndex] = transmissionTime;
		this.dataIndex++;
		
		// At 32 samples the batch is evaluated and cleared, so each average covers 32 consecutive
		// samples, each within 8000 ms of the one before.
		if(this.dataIndex >= this.transmissionTimeData.length){
			
			
			
			this.evaluateTransmission(this.calculateAverage(this.transmissionTimeData, this.coefs));
			
			this.resetData();
		}
		
	}
	
	/**
	 * vergleicht den neuen Durchschnitt mit dem alten und markiert eine Erhöhung
	 * oder senkt die maxUnacknowledgedSendingSegmentNumbers
	 * @param newTransmisionTimeAverage
	 */
	private synchronized void evaluateTransmission(double newTransmisionTimeAverage){
		
		if(newTransmisionTimeAverage < 0) return;
		
		
		// The first batch only sets the baseline.
		if(this.transmisionTimeAverage == -1){
			
			this.transmisionTimeAverage = newTransmisionTimeAverage;
			return;
		}
		
		
		// +1 ms zulassen
		if(newTransmisionTimeAverage < (this.transmisionTimeAverage + 1)){
			
			this.increaseTransmissionWindowFlag = true;
			
			if(debugFlagEvaluateData) System.out.println("DiffTxTimeAve (mark up): " + (newTransmisionTimeAverage - this.transmisionTimeAverage) +
					                    " old: " + this.transmisionTimeAverage +
					                    " new: " + newTransmisionTimeAverage +
					                    " ==> maxUnck: " + this.maxUnacknowledgedSendingSegmentNumbers); 
		}
		else{
			
			// A worse batch cancels any pending increase and holds the window at no less than 15.
			this.increaseTransmissionWindowFlag = false;
			
			this.maxUnacknowledgedSendingSegmentNumbers = this.maxUnacknowledgedSendingSegmentNumbers - 0;

			if(this.maxUnacknowledgedSendingSegmentNumbers < 15) this.maxUnacknowledgedSendingSegmentNumbers = 15;
			
			if(debugFlagEvaluateData) System.out.println("DiffTxTimeAve (exe down): " + (newTransmisionTimeAverage - this.transmisionTimeAverage) +
					                    " old: " + this.transmisionTimeAverage +
					                    " new: " + newTransmisionTimeAverage +
					                    " ==> maxUnck: " + this.maxUnacknowledgedSendingSegmentNumbers); 
		}
		
		
		this.transmisionTimeAverage = newTransmisionTimeAverage;
		
		
	}
	
	
	

	/**
	 * addiert die gewichteten Transmission Dauern der letzten 32 Segmente
	 */
	private double calculateAverage(long[] transmissionTimeData, float[] coefs){
				
		double result = 0;
		
		for(int i=0; i<transmissionTimeData.length; i++){
			// A -1 in any slot means an incomplete batch, reported as -1, which
			// evaluateTransmission ignores.
			if(transmissionTimeData[i] == -1){
				return -1;
			}
			
			if(debugFlagEvaluateData) System.out.println("coef: " + coefs[i] + ", transmissionTimeData: " + transmissionTimeData[i]);
			
			result += coefs[i] * transmissionTimeData[i] ;
		}
		
		if(debugFlagEvaluateData) System.out.println("calculateAverage ave: " + result);
		
		return result;
	}
	
	
	
	
	/**
	 * Demo: random samples of 100 to 4099 ms every 80 ms, with retransmissionMode every 100
	 * samples and a window query every 20.
	 */
	public static void main(String[] xx){
		
		
		
		TransmissionAnalyzer transmissionAnalyzer = new TransmissionAnalyzer();
		
		
		for(int i=0; i<500000; i++){
			
			int r = (int)(4000 * Math.random());
			transmissionAnalyzer.addData(r + 100);
			
			try{
				Thread.sleep(80);
			}
			catch (Exception e) {}
			
			if(i % 100 == 0){
				transmissionAnalyzer.retransmissionMode();
			}
			
			if(i % 20 == 0){
				transmissionAnalyzer.getMaxUnacknowledgedSendingSegmentNumbers(i, 0);
			}
		}
		

	}

}
