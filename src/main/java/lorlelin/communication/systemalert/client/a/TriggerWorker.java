/*
 * Polls one agent's monitoring servlet on its own thread and passes each outcome to a
 * TriggerResultListener. The constructor starts the thread, and run() loops until terminate()
 * clears keepRunning. Each round sends the serialized TriggerInfo to the servlet and tries up to
 * three times. It then turns the returned events, or a single code-1001 alert on failure, into
 * TriggerAlert objects. The shared Signaler wakes the loop early when the period changes or at
 * shutdown.
 */
package lorlelin.communication.systemalert.client.a;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import lorlelin.communication.systemalert.b.AlertEvent;
import lorlelin.communication.systemalert.server.SystemAlertMonitor;
import lorlelin.util.Signaler;

public class TriggerWorker implements Runnable{
	/**
	 * Milliseconds between polling rounds; setTriggerPeriod never stores less than 25.
	 */
	private int triggerPeriod = 5000; // ms
	private TriggerInfo triggerInfo = null;
	private TriggerResultListener triggerResultListener;
	private boolean keepRunning = false;
	private Signaler signaler = null;
	
	public TriggerWorker(TriggerInfo triggerInfo, TriggerResultListener triggerResultListenerL){
		this.triggerInfo = triggerInfo;
		this.triggerResultListener = triggerResultListenerL;
		signaler = new Signaler();
		
		keepRunning = true;
		// The thread starts inside the constructor, so keepRunning must already be true or run()
		// would exit at once.
		new Thread(this).start();
	}
	
	private synchronized int getTriggerPeriod(){
		return triggerPeriod;
	}
	
	public synchronized void setTriggerPeriod(int triggerPeriodL){
		if(triggerPeriod == triggerPeriodL){
			return;
		}
		
		// Clamps small and negative values, e.g. 10 becomes 25, so the loop cannot poll
		// back-to-back.
		if(triggerPeriodL < 25){
			triggerPeriod = 25;
		}else{
			triggerPeriod = triggerPeriodL;
		}
		
		// Wakes a waiting run() so the new period is applied without sitting out the old wait.
		signaler.signal();
	}
	
	public void terminate(){
		setKeepRunning(false);
		// The flag is cleared before signalling, so the woken loop sees it false at its next
		// check.
		signaler.signal();
		signaler.signal();
		signaler.signal();
	}
	
	private synchronized boolean isKeepRunning(){
		return keepRunning;
	}
	
	private synchronized void setKeepRunning(boolean keepRunning){
		this.keepRunning = keepRunning;
	}

	public TriggerInfo getTriggerInfo(){
		return triggerInfo;
	}

	private void triggerProcess(){
		AlertEvent[] events = null;
		
		// Up to three attempts, with an 8 second pause after every failure, the last one included.
		// An unreachable agent therefore takes at least 24 seconds plus the call times before an
		// alert is reported.
		for(int i = 0; i < 3; i++){
			if(i > 0){
				System.out.println(" * Agent: " + triggerInfo.getAgentAddress() + ":" + triggerInfo.getAgentPort() + 
						" => try again: " + (i + 1) + "X");
			}
			
			long now = System.currentTimeMillis();
			events = callServlet(triggerInfo);
			System.out.println(" * Agent: " + triggerInfo.getAgentAddress() + ":" + triggerInfo.getAgentPort() + 
					", Evnt#: " + (events == null ? "NULL" : (events.length + "")) + 
					", Elpsd: " + (System.currentTimeMillis() - now) + 
					", URL:" + triggerInfo.getUrl());

			if(events != null){
				break;
			}else{
				try{
					Thread.sleep(1000 * 8);
				}catch(Exception e){
					
				}
			}
				
		}
		
		
		
		// Only a null result after all attempts becomes the code-1001 alert; a non-null empty
		// array is delivered as an empty batch.
		if(events == null){
			triggerResultListener.alert(new TriggerAlert[]{
					new TriggerAlert(triggerInfo, 1001, System.currentTimeMillis(), 
							"Error in Calling Monitoring Servlet")
			});
		}else{
			TriggerAlert[] result = new TriggerAlert[events.length];
			
			for(int i = 0; i < events.length; i++){
				result[i] = new TriggerAlert(triggerInfo, events[i]);
			}
			
			triggerResultListener.alert(result);
		}
		
	}

	/**
	 * Runs the system ping with a single echo and returns the process exit code, or -1 if the
	 * process cannot be started or the wait is interrupted.
	 */
	public int internetConnectionTest(String url) {

        int status = -1;

        try {  
               Process p = Runtime.getRuntime().exec("ping -n 1 " + url); // for Microsoft Windows  
               status = p.waitFor();

        } catch (InterruptedException ie) {
               System.err.println("Unable to ping " + url);
               
        } catch (Exception e) {
               System.err.println("Unable to reach " + url);
        }
        return status;
  }
	
	/**
	 * Returns null on any failure, connection errors and out-of-range sizes included, because
	 * every Throwable is swallowed; triggerProcess counts null as a failed attempt.
	 */
	private AlertEvent[] callServlet(TriggerInfo triggerInfo) {
		AlertEvent[] result = null;
		
		try {
			URL url = new URL(triggerInfo.getUrl() + "/servlet/" + SystemAlertMonitor.SERVLET_NAME);
		
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout = new ObjectOutputStream(bout);
			oout.writeObject(triggerInfo);
			byte[] requestdata = bout.toByteArray();
			oout.close();
			
			bout.close();
			
			urlConnection.setRequestProperty("Content-type", "text/html");
			// The declared length counts the 4-byte size prefix written before the serialized
			// bytes.
			urlConnection.setRequestProperty("Content-length", "" + (requestdata.length + 4));
			
			OutputStream outStream = urlConnection.getOutputStream();
			//sending data size: 4 bytes
			 DataOutputStream dout = new DataOutputStream(outStream);
			 // The body is a big-endian int length followed by the serialized TriggerInfo, the
			 // format doPost reads.
			 dout.writeInt(requestdata.length);
			 dout.write(requestdata);
			 dout.flush();
			 dout.close();
			 
			outStream.close();

			
			InputStream inStream = urlConnection.getInputStream();
		    DataInputStream inData = new DataInputStream(inStream);
			urlConnection.connect();
			int dataSize = inData.readInt();
			
			// Bounds the allocation; a size of 0 or less, or 8000000 or more, leaves result null.
			if(dataSize > 0 && dataSize < 8000000){
				byte[] data = new byte[dataSize];
				inData.readFully(data);
				
				result = AlertEvent.readArray(data);
			}
						
			inData.close();
			
			inStream.close();

		} catch (Throwable e) {
		}
		
		return result;
	}
	
	public void run(){
		long lastTriggerTime = 0;
		long waitTime = 0;
		
		while(isKeepRunning()){
			try{
				// The first pass always polls because lastTriggerTime starts at 0. The time is
				// taken after triggerProcess returns, so rounds are spaced by the period plus the
				// call time.
				if(System.currentTimeMillis() - lastTriggerTime > getTriggerPeriod()){
					triggerProcess();
					lastTriggerTime = System.currentTimeMillis();
				}else{
					// E.g. last poll at 10000, period 5000, now 12000 gives a 3000 ms wait.
					waitTime = (lastTriggerTime + getTriggerPeriod()) - System.currentTimeMillis();
					
					if(waitTime > 0){
						signaler.waitForSignal(waitTime);
					}
				}
			}catch(Throwable e){
				// Errors are printed and the loop continues, so one failing round does not stop
				// polling.
				e.printStackTrace();
			}
		}
	
		System.out.println("Trigger Worker End: " + "URL:" + triggerInfo.getUrl() + ", Agent:" + triggerInfo.getAgentAddress() + ":" + triggerInfo.getAgentPort());
	}
}
