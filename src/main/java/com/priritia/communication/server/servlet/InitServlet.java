/*
 * Starts the server side when the servlet container initializes this servlet, and shuts it down
 * when the servlet is destroyed. init always marks the process as a central server, then branches
 * on the EnableCentralServer resource flag. When the flag is set, it creates and starts a
 * ConnectionServer that destroy later closes. Otherwise it schedules two repeating jobs on the
 * shared WorkDistributor: a daily database cleanup and a cache clear every CACHE_TIMEOUT. In that
 * second branch connectionServer stays null, so destroy only logs.
 */
package com.priritia.communication.server.servlet;

import com.priritia.communication.server.ConnectionServer;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class InitServlet extends HttpServlet {
	private static final long serialVersionUID = -2640319418514837720L;
	private static Logger log = LoggerFactory.getLogger(InitServlet.class);    
	/**
	 * Read once at class load. A value that does not match HH:mm:ss makes init fall back to a
	 * one-hour delay.
	 */
	private static final String CLEAN_DATABASE_TIME = ResourceUtilities.
			getResourceString("priritia4", "CleanDatabaseTime", "01:00:00");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * 1000*60*60*24 = 86,400,000, computed in int without overflow before widening to long.
	 */
	private static final long MILLISECOND_IN_DAY = 1000 * 60 * 60 * 24;
	private static final long PERRIOD = MILLISECOND_IN_DAY;
	private ConnectionServer connectionServer = null;
    
    /** 
     * <p>As the servlet is closing, make sure the server is stopped.</p>
     */
    public void destroy() {
        if (connectionServer!=null) {
            connectionServer.close();
        }
        log.info("======================= Priritia4 Server Stopped =======================");
    }    
    
    public void init(ServletConfig config) throws ServletException {
        // Runs before the branch, so the flag is set even when no ConnectionServer is started.
        InternalCommunicationFactory.setCentralServer(true);
        boolean startCentralServer = ResourceUtilities.getResourceBoolean("priritia4", "EnableCentralServer", false); 

        if ( startCentralServer ) {
            try {
                connectionServer = new ConnectionServer();
                connectionServer.start();
            } catch ( Exception e ) {
                log.error("", e);
                // Wrapping the failure makes the container treat this servlet as failed to
                // initialize.
                throw new ServletException(e);
            }
        } else {
        		Date time = null;
        		try {
        			time = dateFormat.parse(CLEAN_DATABASE_TIME);
        		} catch ( ParseException e ) {
        			// fall back to one hour
        			time = new Date(MILLISECOND_IN_DAY/24);
        		}
        		// The parsed time's millisecond value modulo one day, made non-negative, becomes
        		// the delay. It is counted from this call, not from midnight, and the job then
        		// repeats every 86,400,000 ms.
        		long initialDelay = Math.abs(time.getTime() % PERRIOD);
        		Runnable clearDbWork = new Runnable() {
					public void run() {
					    // Each job catches and logs its own exceptions, so a failed run is
					    // reported without an exception leaving the Runnable.
					    try {
					        CentralserverServiceImpl.getCentralserverServiceSingleton().cleanDatabase();
					    } catch ( Exception e ) {
					    	log.error("", e);
						}
					}
				};
				WorkDistributor.getWorkDistributorSingleton()
						.doWorkAtFixedRate(1, clearDbWork, initialDelay, PERRIOD);
				
				Runnable clearCacheWork = new Runnable() {
					public void run() {
					    try {
					        CentralserverServiceImpl.getCentralserverServiceSingleton().clearCache();
					    } catch ( Exception e ) {
					    	log.error("", e);
						}
					}
				};
				// The cache job waits one CACHE_TIMEOUT before its first run and then repeats at
				// that same interval.
				WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, clearCacheWork, 
						CentralserverServiceImpl.CACHE_TIMEOUT, CentralserverServiceImpl.CACHE_TIMEOUT);

        }
 
        log.info("======================= Priritia4 Server Inited =======================");
    }

 
    
}
