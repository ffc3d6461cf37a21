package lorlelin.communication.perfmon;

import java.util.Date;
import java.util.Vector;

/**
 * A sample takes three steps: getSystemStatistics picks one log row, genCounters turns that row
 * into counter objects, and cleanup trims old log files.
 */
public interface PerfmonProvider {

	/**
	 * @param dt the requested time stamp
	 * @param cfg the perfmon configuration
	 * @return the vector of system statistics for the provided time stamp
	 */
	public Vector getSystemStatistics(Date dt, PerfmonConfig cfg);
	
	/**
	 * @param dt the sample date
	 * @param id the id stored with each counter
	 * @param cfg the perfmon configuration
	 * @param stats the statistics row to read the values from
	 * @return Vector of Counters to the perfmon caller
	 */
	public Vector genCounters( Date dt, 
							   int id,
							   PerfmonConfig cfg,
							   Vector stats );
	
	/**
	 * removes old files used to hold performance data
	 */
	public void cleanup(PerfmonConfig cfg);	
	
}
