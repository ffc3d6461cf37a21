package com.priritia.util.performance;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.helpers.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 
 * StopWatch is utility for timing the elapsed time between two points in 
 * execution, and optionally writing this time to a file.
 * 
 * Sample Usage:
 * 
 * //start the stopwatch
 * stopWatch.begin();
 * 
 * 
 * //stop the stopwatch
 * stopWatch.end();
 * 
 * long time = stopWatch.getElapsedTime();
 * 
 *
 */
public class StopWatch 
{	
    /**
     * Determine whether performance logging is enabled.
     */
	private static boolean ENABLE_PERFORMANCE_LOGGING = ResourceUtilities.getResourceBoolean("priritia4","ENABLE_PERFORMANCE_LOGGING", false);
	
	// logger for errors
	private static Logger log = LoggerFactory.getLogger(StopWatch.class);  
	
	/**
	 * the number of lines cached before they are written out to the log 
	 * file.
	 */
	private static int MAX_WRITE = ResourceUtilities.getResourceInt("priritia4","PERFORMANCE_LOGGIN_MAX_WRITE", 100);

	/**
	 * Number of StopWatch_ files kept in the log directory after each flush.
	 */
	private static int MAX_STOPWATCH_FILE_COUNT = ResourceUtilities.getResourceInt("priritia4","MAX_STOPWATCH_FILE_COUNT", 5);
	
	// randomize the write threshold to somewhere between MAX_WRITE and 
	// twice MAX_WRITE.
	static {
		// Math.random() is in [0, 1), so with the default of 100 the threshold lands between 100
		// and 199.
		MAX_WRITE = (int)(MAX_WRITE * (1 + Math.random()));
	}
	
	// start time format, to the second
	private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

	private Date startTime;
	private long startTimeNano = 0L;
	private long stopTimeNano = 0L;
	private long elapsedTime = 0L;
	private boolean running = false;
	private String prefix = "";
	private boolean withArgument; 
	
	public static List  performanceSummary = new ArrayList();
	/**
	 * The initial capacity is MAX_WRITE characters, not lines, and the buffer grows as needed.
	 * This object is also the lock for both cacheBuffer and writeCount.
	 */
	public static StringBuffer cacheBuffer = new StringBuffer(MAX_WRITE);
	public static int writeCount = 0;
	
	public static boolean isNas = false;
	
	private static String nasLogLocation = ResourceUtilities.getResourceString("priritia4",
            "NAS_STOPWATCH_LOG_LOCATION", "/shares/Public/");	
	
	private String extraProperties;
	
	/**
	 * 
	 * constructs a StopWatch instance.
	 * 
	 * @param prefix
	 */
	public StopWatch(String prefix)
	{
	    // prefix might be null
		if(prefix != null)
			this.prefix = prefix.trim();
	}
	
    /**
     * Sets whether stopwatches work or not.
     * 
     * @param enable whether stopwatches work or not.
     */
    public static void setEnableStopWatch( boolean enable )
    {
    	ENABLE_PERFORMANCE_LOGGING = enable;
    }
    
    /**
     * Gets the state that controls stopwatch behavior.
     * 
     * @return the state that controls stopwatch behavior.
     */
    public static boolean getEnableStopWatch()
    {
    	return ENABLE_PERFORMANCE_LOGGING;
    }
    
    /**
     * This method must be called before 'end' methods are called. Note that
     * the begin method may take optional arguments controlling the starting
     * time reported by the counter.
     */
    public void begin()
    {
        if( ENABLE_PERFORMANCE_LOGGING )
        {
            // withArgument pairs begin() with end() and end(String). An end of the other kind is
            // ignored, and the watch keeps running.
            withArgument = false;
            
            startTime = new Date();
            
            startTimeNano = Utils.nanoTime();
            // Reset so that getElapsedTime recomputes after the next stop instead of returning the
            // last run's value.
            elapsedTime = 0L;
    		running = true;
        }
    	
    }
    
    /**
     * This method must be called before 'end' methods are called. Note that
     * the begin method may take optional arguments controlling the starting
     * time reported by the counter.
     */
    public void begin(long nano)
    {
        if( ENABLE_PERFORMANCE_LOGGING )
        {
            withArgument = true;
                    
            startTime = new Date();
            
            // nano must come from the same clock as the value later passed to end(long), such as
            // Utils.nanoTime().
            startTimeNano = nano;
    		running = true;		
    		elapsedTime = 0L;
        }

    }
    
    /**
     * This method must be called before 'end' methods are called. Note that
     * the begin method may take optional arguments controlling the starting
     * time reported by the counter.
     */    
    public void begin(long startMillisecond, long nano)
    {
    	if( ENABLE_PERFORMANCE_LOGGING )
        {
            withArgument = true;
            
            // startMillisecond only sets the start time written to the log. The duration comes
            // from the nano values.
            startTime = new Date(startMillisecond);
            
            startTimeNano = nano;
    		running = true;
            elapsedTime = 0L;
        }

    }
    
    public void end()
    {
    	if( ENABLE_PERFORMANCE_LOGGING )
        {
	        if(withArgument )
	        	return;
	        
	        doEnd(Utils.nanoTime());
	        
        }
    	
        
    }
    
    public void end( String extra )
    {
    	// Stored on the instance even when this end is ignored, so a later end on the same watch
    	// writes it again.
    	extraProperties = extra;
    	end();
    }

    public void end(long nano)
    {
    	if( ENABLE_PERFORMANCE_LOGGING )
        {
	        if(!withArgument)
	        	return;
	        
	        doEnd(nano);
        }
        
    }
    
    public void end( long nano, String extra )
    {
    	extraProperties = extra;
    	end( nano );
    }
    
    private void doEnd(long nano)
    { //try catch all the exceptions, don't wanna stop the application because of bugs in StopWatch
    	try{
    		stopTimeNano = nano;
    		// running must be false before getElapsedTime so that it caches stop minus start
    		// rather than a live reading. The line built below reads that cached elapsedTime.
    		running = false;
    		long time = getElapsedTime();
    		
    		// print it if the elapsed time is more than 500ms
    		if( time > 500L )
    		{
    			String finalMessage = prefix + " -- " + " : " + time;
    			System.out.println(">> END_" + finalMessage);
    		}
    		
    		// Write the tooling information to file
    		if(prefix == null || prefix.length() == 0)
    			return;
    		
    		// startTime stays null if no begin ran while logging was enabled. In that case the
    		// current time stands in.
    		if(startTime == null)
    			startTime = new Date();
    		
    		// Line format: prefix, start time (MM-dd HH:mm:ss), elapsed ms, extra. Extra is empty
    		// when none was given.
    		String line = new StringBuffer(this.prefix)
    		      .append(",")
    		      .append(getStartTime())
    		      .append(",")
    		      .append(elapsedTime)
    		      .append(",")
    		      .append(extraProperties == null ? "" : extraProperties).toString();
         
			writeToCacheOrFile(line);
			
    	}catch(Exception e){}
            
    }
    
    /**
     * get the elapsed time, based on latest time measurement.  
     * 
     * @return the elapsed time in milliseconds.
     */
    public long getElapsedTime()
    {
    	long tElapsedTime = 0;
    	if(running == true)
    	{
    		// The conversion truncates: 1,999,999 ns gives 1 ms.
    		tElapsedTime = TimeUnit.MILLISECONDS.convert(Utils.nanoTime() - startTimeNano, 
    														TimeUnit.NANOSECONDS);
    	}
    	else
    	{    		
    		// 0 marks "not yet computed", so a run under 1 ms is recomputed on each call. The
    		// result is the same each time, since both nano values are fixed.
    		if(elapsedTime == 0L)
    		{//initialization: In case the getElapsedTime is called more than once
    			elapsedTime = TimeUnit.MILLISECONDS.convert(stopTimeNano - startTimeNano, 
							TimeUnit.NANOSECONDS);
    		}
    		
    		tElapsedTime = elapsedTime;
    	}
    	
    	return tElapsedTime;
    }
    
    /**
     * get the elapsed time, based on latest time measurement.  
     * 
     * @return the elapsed time in seconds.
     */    
	public long getElapsedTimeSecs()
	{
		// Truncates: 1999 ms gives 1 s.
		return TimeUnit.SECONDS.convert(getElapsedTime(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Gets the date in yyyy-MM-dd format.
	 * 
	 * @return the date in yyyy-MM-dd format.
	 */
    public static String getDate() {
        // A new formatter is built per call. The date picks the file name, so records flushed
        // after midnight go to the next day's file.
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
        return simple.format(new java.util.Date());
    }    
    
    public String getStartTime()
    {
    	synchronized (simpleTimeFormat)
    	{
    		return simpleTimeFormat.format(startTime);
    	}
    }
    
    /**
     * Caches the given line and writes the cache to the output file once
     * the write threshold has been reached.
     * 
     * @param line the line to write.
     */
    public static void writeToCacheOrFile(String line){
    	writeToCacheOrFile(line, false);
    }
    public static void writeToCacheOrFile(String line, boolean force){
    	
        if( !ENABLE_PERFORMANCE_LOGGING ){
            return;
        }
        
        // A forced call with a null line flushes whatever is buffered. A forced empty line is
        // still appended as a blank line.
        if(! force && (line == null || line.length() == 0 ))
        	return;
        
    	String record = null;
        synchronized(cacheBuffer){
			if(line != null){
				cacheBuffer.append(line).append('\n');
				writeCount++;
			}
			// The comparison is strictly greater, so with a threshold of 100 the flush happens on
			// the 101st line.
			if ((writeCount > MAX_WRITE) || force) {
				try {
					record = cacheBuffer.toString();
					cacheBuffer.delete(0, cacheBuffer.length());
					writeCount = 0;
				} catch (Exception e) {
					log.error("", e);
				}
			}
        }
        // The buffer is swapped out under the lock, and file I/O runs outside it on a worker, so
        // callers never wait on the disk.
        if(record == null) return;

        final String fileInfo = record;
        // the file is written on a worker thread
        WorkDistributor.getWorkDistributorSingleton().doWork(2, new Runnable() 
        {
			public void run() {
				try {
					flushToFile(fileInfo);
				} catch (IOException e) {
					log.warn("", e);
                    
                    // The failed chunk is put back to go out with a later flush. It counts as a
                    // single line toward the threshold.
                    synchronized (cacheBuffer)
                    {
                        cacheBuffer.append(fileInfo).append('\n');
                        writeCount++;
                    }          					
				}
			}
		});        
    }
    
    /**
     * Synchronized so that worker threads in this JVM write one at a time. The enable check is
     * repeated because logging may have been turned off after the record was queued, in which case
     * the record is dropped.
     */
    private static synchronized void flushToFile(String info) throws IOException
    {            
        if( !ENABLE_PERFORMANCE_LOGGING )
        {
            return;
        }
        if(isNas)
        {
        	flushToNasFile(info);
        	// roll over the files on NAS if needed
        	rolloverLog(nasLogLocation);
         
        }
        else
        {
        	flushToWinFile(info);
        	// roll over the files on Win side if needed
        	rolloverLog(System.getProperty("user.dir"));
         
        }
        
    }
    
    private static void flushToWinFile(String info) throws IOException
    {
        RandomAccessFile rndFile = null;
        FileLock fileLock = null;
        String fileName = "StopWatch_" + getDate() + ".log";
        fileName = System.getProperty("user.dir") + File.separator + fileName;
        File file = null;
        try {
            file = new File(fileName);
            if (!file.exists()) {
                // Only the first time to create a new file
                file.createNewFile();
            }
            
            // writing to a random access file with read/write; the 'd' 
            // makes content writes synchronous.
            rndFile = new RandomAccessFile(file, "rwd");
            try {
                // A FileLock guards against other processes writing the same file. If locking
                // fails, the write goes ahead unlocked.
                fileLock = rndFile.getChannel().lock();
            }
            catch (Exception ex) {
                log.warn("", ex);
            }

            
            // A null first line means the file is empty, so the header goes at position 0.
            // Otherwise the write appends at the end.
            if (null == rndFile.readLine()) {
                rndFile.writeBytes("Action, Time, Duration(ms)\n");
            } else {
                rndFile.seek(rndFile.length());
            }

            // writeBytes keeps only the low byte of each char, so text outside ISO-8859-1 is
            // altered.
            rndFile.writeBytes(info);
            
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            
            if (rndFile != null) {
                try {
                    rndFile.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }
    
    private static void flushToNasFile(String info) throws IOException
    {
        // nasLogLocation is joined without a separator, so it must end with one.
        String fileName = nasLogLocation + "StopWatch_" + getDate()
            + ".log";
        BufferedWriter writer = null;
        try {
        	boolean isNewFile = false;
            File file = new File(fileName);
            if (!file.exists())
            {
                try
                {
                	 file.createNewFile();
                     isNewFile = true;
                } catch (Exception e)
                {
                    log.warn("NAS create file error: locationis :" + nasLogLocation + e);
                    String oldPath = nasLogLocation;
                    try
                    {
                        // The fallback stays in nasLogLocation for later flushes. It is restored
                        // only if the fallback also fails, and then this record is dropped without
                        // an exception, so it is never re-queued.
                        nasLogLocation = "/shares/internal/PUBLIC/";
                        fileName = nasLogLocation + "StopWatch_" + getDate() + ".log";
                        file = new File(fileName);
                        if (!file.exists())
                        {
                        	file.createNewFile();
                            isNewFile = true;
                        }
                    } catch (Exception ex)
                    {
                        log.warn("can't found log path :" + nasLogLocation + ex);
                        nasLogLocation = oldPath;
                        return;
                    }
                }
            }

            // Opened in append mode. The header is written only when this call created the file.
            writer = new BufferedWriter(new FileWriter(file,true));
            if(isNewFile)
            	writer.write("Action, Time, Duration(ms)\n");
            writer.write(info);
        } finally
        {

            if (writer != null)
            {
                try
                {
                    writer.close();
                } catch (IOException e)
                {
                    log.error("", e);
                }
            }
        }
    }
    // roll over the Stopwatch files if there are more than MAX_STOPWATCH_FILE_COUNT files
    private static void rolloverLog(String dirName)
    {
        try
        {
            if (dirName == null || dirName.length() == 0)
            {
                return;
            }
            File dir= new File( dirName );
            if( !dir.isDirectory() )
                return;
            File[] files = dir.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        // Any name starting with StopWatch_ counts, whatever day it belongs to.
                        if (name.startsWith("StopWatch_"))
                        {
                            return true;
                        } else
                        {
                            return false;
                        }
                    }
                });
            if (files.length > MAX_STOPWATCH_FILE_COUNT)
            {
                // Names carry the date as yyyy-MM-dd, so sorting by name puts the oldest first.
                Arrays.sort(files);
                // For example, 7 matching files with the default of 5 removes the first 2 in
                // name order. A failed delete is ignored.
                int removeCount = files.length - MAX_STOPWATCH_FILE_COUNT;
                for (int i = 0; i < removeCount; i++)
                {
                	log.info("delete file:" + files[i].getName());
                    files[i].delete();
                }
            }
        } catch (Exception e)
        {
            log.warn("rolloverLog on NAS side error:" + e);
        }
    }

	public static boolean isNas() {
		return isNas;
	}

	public static void setNas(boolean isNas) {
		StopWatch.isNas = isNas;
	}
	
	/**
	 * Runs only the rollover, against the configured NAS location.
	 */
	public static void main(String args[])
	{
		rolloverLog(nasLogLocation);
	}	
	
}
