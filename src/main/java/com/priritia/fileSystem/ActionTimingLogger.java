/*
 * Collects timestamped messages for each file action ID and, when a caller asks for it, writes one
 * debug report that shows each message's delay from that action's first message. Messages for an
 * ID build up in nonLoggedInfo until a logMessage call with doLog true reports them and discards
 * them. All public entry points are synchronized on the class, so the shared map and the start
 * time are changed under one lock.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ActionTimingLogger
{
	private static final Logger log = LoggerFactory.getLogger(ActionTimingLogger.class);
	/**
	 * Read once when the class loads, so later changes to the logger's level do not turn report
	 * output on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();


	// <initActionID+, List<LoggingInfo>
	private static Map nonLoggedInfo = new Hashtable(20);

	private final static boolean ENABLE_LOGGING = true;

	private static long sharedStartTime        = 0L;

	public synchronized static void logMessage(List fal, String description)
	{
		logMessage(fal, description, false);
	}

	/**
	 * Each action in the list is recorded separately, so with doLog true every distinct action ID
	 * in the list gets its own report.
	 */
	public synchronized static void logMessage(List fal, String description, boolean doLog)
	{
		for(int i = 0; i < fal.size(); i++)
		{
			PririTiaFileAction mfa = (PririTiaFileAction) fal.get(i);
			logMessage(mfa, description, doLog);
		}
	}

	public synchronized static void logMessage(PririTiaFileAction fa, String description)
	{
		logMessage(fa, description, false);
	}

	public synchronized static void logMessage(PririTiaFileAction mfa, String description, boolean doLog)
	{
		if(!ENABLE_LOGGING)
			return;

		// Set by the first message ever recorded and never reset; every report header measures
		// from this instant.
		if(sharedStartTime == 0L)
			sharedStartTime = System.currentTimeMillis();
		Integer key = new Integer(mfa.getActionID());

		List messList = (List)nonLoggedInfo.get(key);

		if(messList == null)
		{
		   messList = new ArrayList(20);
		   nonLoggedInfo.put(key, messList);
		}

		messList.add(new LoggingInfo(mfa, description));

		if(doLog)
		{
			doReport(key.intValue(), messList);
			nonLoggedInfo.remove(key);
		}
	}

	private static void doReport(int status, List messList)
	{
		// Example: messages at 1000 and 1250 ms print dt 0 and dt 250, and the header time is 1000
		// minus sharedStartTime. The list is not empty here because the caller has just added to
		// it.
		long initTime = ((LoggingInfo)(messList.get(0))).timestamp;

		StringBuffer buf = new StringBuffer(2000);
		buf.append("Timing flow for actionID: ");
		buf.append(status);
		buf.append(" time: ");
		buf.append(initTime - sharedStartTime);
		buf.append("\r\n");

		for(int i = 0; i < messList.size(); i++)
		{
			ActionTimingLogger.LoggingInfo li = (ActionTimingLogger.LoggingInfo) messList.get(i);

			buf.append("   dt: ");
			int delta = (int)(li.timestamp - initTime);
			buf.append(delta);
			buf.append(' ');

			buf.append(li.description);
			buf.append("\r\n");
		}
		if(DEBUG)
		{
			log.debug(buf.toString());
		}
	}


	private static class LoggingInfo
	{
	   public long timestamp;
	   public String description;

	   public LoggingInfo(PririTiaFileAction fa, String description)
	   {
		  this.description = description + fa.toString();
		  this.timestamp = System.currentTimeMillis();
	   }
	}

}
