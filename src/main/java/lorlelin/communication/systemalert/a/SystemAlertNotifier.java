/*
 * Collects TriggerAlert batches, drops an event that repeats the code and description of the
 * latest one for the same trigger and event type within a per-severity window, and mails grouped
 * summaries to all registered destinations. Two lists are guarded by the object lock: alertEvents
 * holds accepted events not yet mailed, and latestAlertEvents holds the newest event per trigger
 * and type. Adding an event or a destination starts a single worker thread. The worker wakes every
 * ten seconds, mails, removes what was sent, and exits when nothing new remains.
 */
package lorlelin.communication.systemalert.a;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import lorlelin.communication.server.SmtpMessage;
import lorlelin.communication.systemalert.client.a.TriggerAlert;
import lorlelin.util.logmessage.LogFileWriter;
import lorlelin.util.logmessage.LogMessage;

public class SystemAlertNotifier extends BaseAlertNotifier implements Runnable
{

	/**
	 * Pause before each worker pass, 10,000 ms.
	 */
	private static final int NOTIFY_WAIT_TIME = 1000 * 10;
	
	/**
	 * Duplicate windows in ms. Acknowledgment codes get 8 hours, warning codes get 3 hours, and
	 * every other code gets 1 hour.
	 */
	private final static int MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_ERROR
	    = 1000 * 60 * 60;
	private final static int MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_WARNING
	    = 1000 * 60 * 60 * 3;
	private final static int MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_ACKNOWLEGMENT
	    = 1000 * 60 * 60 * 8;

	public static final String FROM_ADDRESS = "customercare@alerts.example";

	/**
	 * keepRunning is cleared only by terminate and stops new workers from starting. isRunning
	 * keeps a second worker from starting while one is flagged active.
	 */
	private boolean keepRunning = false;
	private boolean isRunning = false;
	
	/**
	 * Accepted events awaiting mail. They leave this list only after a send reports success.
	 */
	private Vector alertEvents = null;
	/**
	 * At most one entry per trigger info and event type pair. A newer accepted event replaces the
	 * older one whatever their timestamps.
	 */
	private Vector latestAlertEvents = null;
	private SmtpInfo smtpInfo = null;
	
	private LogMessage log = null;
	private String logPath = null;
	private String logFileName = null;
	
	
	public SystemAlertNotifier()
	{
		// Type 1 goes to the base, which also creates the dispenser and registers this object.
		super(1);
		
		alertEvents = new Vector();
		latestAlertEvents = new Vector();
		keepRunning = true;
	}
	
	public void terminate()
	{
		super.terminate();
		
		// A worker that is already running keeps looping until a pass finds no destinations or
		// nothing new.
		keepRunning = false;
		setMessageLogFile(null, null);
	}
	
	public void addNotifierInfo(NotifierInfo info)
	{
		super.addNotifierInfo(info);
		
		// Events queued while no destinations existed are kept, so starting the worker here lets
		// them be mailed.
		startNotifierThread();
	}
	
	public void alert(TriggerAlert[] eventClientExt)
	{
		addAlertEvent(eventClientExt);
	}
	
	/**
	 * A null path or name closes the current log. Otherwise a new writer opens only when the path
	 * or name differs, ignoring case, from the current pair, so repeating the same call keeps the
	 * open log.
	 */
	public synchronized void setMessageLogFile(String path, String filename)
	{
		if(path == null || filename == null)
		{
			logPath = null;
			logFileName = null;
			
			if(log != null)
			{
				log.terminate();
				log = null;
			}
			return;
		}
		
		if(logPath == null || logFileName == null ||
		   false == logPath.equalsIgnoreCase(path) ||
		   false == logFileName.equalsIgnoreCase(filename))
		{
			if(log != null)
				log.terminate();
			
			logPath = path;
			logFileName = filename;
			log = new LogMessage(10000, 100, new LogFileWriter(logPath, logFileName));
		}
	}
	
	private synchronized LogMessage getMessageLogFile()
	{
		return log;
	}
	
	public synchronized void setSmtpInfo(SmtpInfo smtpInfo)
	{
		this.smtpInfo = smtpInfo;
	}
	
	private synchronized SmtpInfo getSmtpInfo()
	{
		return smtpInfo;
	}
	
	/**
	 * Removes from alertEvents the entries whose hashCode equals that of an event in the mailed
	 * group. Matching uses hash values, not equals.
	 */
	private synchronized void removeAlertEvent(Vector alertEventsLocal)
	{
		TriggerAlert eventClientExt = null;
		for(int i=0; i<alertEventsLocal.size(); i++)
		{
			eventClientExt = (TriggerAlert)alertEventsLocal.elementAt(i);
			for(int j=0; j<alertEvents.size(); j++)
			{
				if(alertEvents.elementAt(j).hashCode() == eventClientExt.hashCode())
				{
					alertEvents.removeElementAt(j);
				}
			}
		}
	}
	
	/**
	 * Works all-or-nothing per batch. If even one event is not an ignorable duplicate, every event
	 * in the array is added, duplicates included. An empty array adds nothing.
	 */
	private void addAlertEvent(TriggerAlert[] alertEventClientExt)
	{
		boolean isAddMessage = false;
		
		for(int i=0; i<alertEventClientExt.length; i++)
		{
			if(false == isEventIgnorableDuplicate(alertEventClientExt[i]))
			{
				isAddMessage = true;
				break;
			}
		}
		
		if(isAddMessage)
		{
			for(int i=0; i<alertEventClientExt.length; i++)
			{
				addAlertEventInternal(alertEventClientExt[i]);
			}
		}
	}
	
	/**
	 * Returns true only when four things hold: a latest event exists for this trigger and event
	 * type, the code is equal, the description is equal ignoring case, and the time gap is within
	 * the window. Example: a warning repeated after 2 hours is ignored (2 h ≤ 3 h), but one
	 * repeated after 4 hours is kept.
	 */
	private boolean isEventIgnorableDuplicate(TriggerAlert alertEventClientExt)
	{
		TriggerAlert theLatestEvent = getTheLatestEvent(alertEventClientExt.getTriggerInfo(),
			alertEventClientExt.getEventType());
		
		if(theLatestEvent == null)
		{
			writeMessage(" (*)(*)(*)(*)(*)(*) add message: no latest events: " + 
				alertEventClientExt.getTriggerInfo().getUrl() + " : " +
				alertEventClientExt.getEventCode() + " : " +
				alertEventClientExt.getDescription(), getMessageLogFile());
			
			return false;
		}
		
		if(theLatestEvent.getEventCode() == alertEventClientExt.getEventCode() &&
		   theLatestEvent.getDescription().equalsIgnoreCase(alertEventClientExt.getDescription()) )
		{
			int eventCode = alertEventClientExt.getEventCode();
			
			long minWaitTimeForDuplication = 0;
			
			if(TriggerAlert.isEventCodeAcknowlegment(eventCode))
				minWaitTimeForDuplication = MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_ACKNOWLEGMENT;
			else if(TriggerAlert.isEventCodeWarning(eventCode))
				minWaitTimeForDuplication = MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_WARNING;
			else
				minWaitTimeForDuplication = MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_ERROR;
			
			
			// The test is strictly greater, so a gap exactly equal to the window still counts as a
			// duplicate.
			if(alertEventClientExt.getTimeStamp() - theLatestEvent.getTimeStamp() >
				minWaitTimeForDuplication)
			{
				writeMessage(" (*)(*)(*)(*)(*)(*) add message: timeout :" + 
					alertEventClientExt.getTriggerInfo().getUrl() + " : " +
					alertEventClientExt.getEventCode() + " : " + 
					alertEventClientExt.getDescription(), getMessageLogFile());
				
				return false;
			}
			
			return true;
		}
		else
		{
			writeMessage(" (*)(*)(*)(*)(*)(*) add message: code differences: " + 
				alertEventClientExt.getTriggerInfo().getUrl() + " : " +
				alertEventClientExt.getEventCode() + " : " +
				alertEventClientExt.getDescription(), getMessageLogFile());
		}
		
		return false;
	}
	
	private synchronized void addAlertEventInternal(TriggerAlert alertEventClientExt)
	{
		// The event is recorded as latest before pruning. Pruning measures age from the event's
		// own timestamp, so an event already older than the cutoff is pruned at once.
		updateTheLatestAlertEvent(alertEventClientExt);
		
		removeOldLatestAlertEvent();
		
		alertEvents.addElement(alertEventClientExt);
		
		startNotifierThread();
	}
	
	private synchronized void removeOldLatestAlertEvent()
	{
		long now = System.currentTimeMillis();
		
		TriggerAlert latestEvent = null;
		
		for(int i=0; i<latestAlertEvents.size(); i++)
		{
			latestEvent = (TriggerAlert)latestAlertEvents.elementAt(i);
			
			// The cutoff is 8.5 hours, the 8-hour acknowledgment window plus 30 minutes, which
			// outlasts all three windows. Pruning also removes that trigger from the groups
			// notifyProcess builds.
			if(now - latestEvent.getTimeStamp() > (MINIMUM_INTERVAL_BETWEEN_DUPLICATE_EVENT_CODE_FOR_ACKNOWLEGMENT + 1000 * 60 * 30))
			{
			    System.out.println("removeOldLatestAlertEvent *&*&*&*&*&*&*&*&: " + i);
			    latestAlertEvents.removeElementAt(i);
			    
			    // Revisits the slot that the removal shifted down.
			    i--;
			}
		}
	}
	
	/**
	 * Overwrites the first entry whose trigger info matches by TriggerInfo.compare and whose event
	 * type is equal, otherwise appends. This keeps one entry per pair.
	 */
	private synchronized void updateTheLatestAlertEvent(TriggerAlert event)
	{
		TriggerAlert latestEvent = null;
		
		for(int i=0; i<latestAlertEvents.size(); i++)
		{
			latestEvent = (TriggerAlert)latestAlertEvents.elementAt(i);
			
			if(lorlelin.communication.systemalert.client.a.TriggerInfo.compare(latestEvent.getTriggerInfo(), event.getTriggerInfo()) &&
			   latestEvent.getEventType() == event.getEventType() )
			{
				latestAlertEvents.setElementAt(event, i);
				return;
			}
		}
		
		latestAlertEvents.addElement(event);
	}
	
	private synchronized TriggerAlert getTheLatestEvent(lorlelin.communication.systemalert.client.a.TriggerInfo triggerInfo, int eventType)
	{
		TriggerAlert latestEventClientExt = null;
		
		for(int i=0; i<latestAlertEvents.size(); i++)
		{
			latestEventClientExt = (TriggerAlert)latestAlertEvents.elementAt(i);
			
			if(lorlelin.communication.systemalert.client.a.TriggerInfo.compare(latestEventClientExt.getTriggerInfo(), triggerInfo) &&
			   latestEventClientExt.getEventType() == eventType )
			{
				return latestEventClientExt;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects distinct trigger infos using TriggerInfo.compare and sorts them with
	 * Collections.sort, which needs TriggerInfo to be Comparable. This order sets the order of
	 * groups in the email.
	 */
	private synchronized lorlelin.communication.systemalert.client.a.TriggerInfo[] getTriggerInfosFromTheLatestAlertEvents()
	{
		Vector result = new Vector();
		
		lorlelin.communication.systemalert.client.a.TriggerInfo info = null;
		boolean isExist = false;
		
		for(int i=0; i<latestAlertEvents.size(); i++)
		{
			info = ((TriggerAlert)latestAlertEvents.elementAt(i)).getTriggerInfo();
			
			isExist = false;
			for(int j=0; j<result.size(); j++)
			{
				if(lorlelin.communication.systemalert.client.a.TriggerInfo.compare(info,
				   (lorlelin.communication.systemalert.client.a.TriggerInfo)result.elementAt(j)) )
				{
					isExist = true;
					break;
				}
			}
			
			if(isExist == false)
			    result.addElement(info);
		}
		
		Collections.sort(result);
		
		lorlelin.communication.systemalert.client.a.TriggerInfo[] infos =
		    new lorlelin.communication.systemalert.client.a.TriggerInfo[result.size()];
		
		for(int i=0; i<infos.length; i++)
		    infos[i] = (lorlelin.communication.systemalert.client.a.TriggerInfo)result.elementAt(i);
		
		return infos;
	}
	
	/**
	 * Returns the unsent events for one trigger, in arrival order.
	 */
	private synchronized Vector getAlertEvents(lorlelin.communication.systemalert.client.a.TriggerInfo info)
	{
		Vector result = new Vector();
		
		TriggerAlert eventClientExt = null;
		
		for(int j=0; j<alertEvents.size(); j++)
		{
			eventClientExt = (TriggerAlert)alertEvents.
			    elementAt(j);
			
			if(lorlelin.communication.systemalert.client.a.TriggerInfo.compare(eventClientExt.getTriggerInfo(), info))
			    result.addElement(eventClientExt);
		}
		
		return result;
	}
	
	/**
	 * Returns the latest events for one trigger, at most one per event type.
	 */
	private synchronized Vector getLatestAlertEvents(lorlelin.communication.systemalert.client.a.TriggerInfo info)
	{
		Vector result = new Vector();
		
		TriggerAlert eventClientExt = null;
		
		for(int j=0; j<latestAlertEvents.size(); j++)
		{
			eventClientExt = (TriggerAlert)latestAlertEvents.
			    elementAt(j);
			
			if(lorlelin.communication.systemalert.client.a.TriggerInfo.compare(eventClientExt.getTriggerInfo(), info))
			    result.addElement(eventClientExt);
		}
		
		return result;
	}
	
	private synchronized void startNotifierThread()
	{
		// After terminate, nothing new starts.
		if( ! keepRunning) return;
		
		if(isRunning)
			return;
		
		// The flag is set here under the lock, before the thread runs, so two quick calls cannot
		// start two workers.
		isRunning = true;
		
		new Thread(this).start();
	}
	
	private synchronized void setRunning(boolean running)
	{
		isRunning = running;
	}
	
	/**
	 * Each pass builds one group per known trigger. A trigger with unsent events adds all of them.
	 * A trigger with none adds its latest events only if VerifierUtil finds an error or warning
	 * among them, so ongoing problems are reported again alongside new ones. The loop exits when
	 * there are no destinations, no known triggers or no unsent events.
	 */
	private void notifyProcess()
	{
		Vector eventsCollection = new Vector();
		Vector events = null;
		NotifierInfo[] notifierInfos = null;
		lorlelin.communication.systemalert.client.a.TriggerInfo[] triggerInfos = null;
		boolean isNewMessagePresent = false;
		
		while(true)
		{
			try
			{
				Thread.currentThread().sleep(NOTIFY_WAIT_TIME);
				
				notifierInfos = getNotifierInfos();
				
				if(notifierInfos.length == 0)
					break; // no notifier
				
				triggerInfos = getTriggerInfosFromTheLatestAlertEvents();
				
				if(triggerInfos.length == 0)
					break; // no mesages
				
				eventsCollection.removeAllElements();
				isNewMessagePresent = false;
				
				for(int i=0; i<triggerInfos.length; i++)
				{
					events = getAlertEvents(triggerInfos[i]);
					
					if(events.size() > 0)
					{
						isNewMessagePresent = true;
						
						eventsCollection.addElement(events);
					}
					else
					{
						events = getLatestAlertEvents(triggerInfos[i]);
						
						if(events.size() > 0)
						{
							if(lorlelin.communication.systemalert.server.verifier.VerifierUtil.isErrorExist(events) ||
							   lorlelin.communication.systemalert.server.verifier.VerifierUtil.isWarningExist(events))
								eventsCollection.addElement(events);
						}
					}
				}
				
				// Without any unsent event the pass sends nothing and the worker exits, even if
				// errors still stand.
				if(isNewMessagePresent == false)
					eventsCollection.removeAllElements();
				
				if(eventsCollection.size() <= 0)
				    break; // no new messages
				
				// When the send fails, the events stay in alertEvents and are retried on the next
				// pass, ten seconds later.
				if(doEmailNotification(eventsCollection, notifierInfos))
				{
					for(int i=0; i<eventsCollection.size(); i++)
							removeAlertEvent((Vector)eventsCollection.elementAt(i));
				}
			}
			catch(Throwable e)
			{
				// The loop goes on after any Throwable. The sleep at the top keeps a repeating
				// failure from looping without pause.
				e.printStackTrace();
			}
		}
	}
	
	/*
	10. Read and test email (SMTP) notification config. If email notification is disable, skip to 20.
	10b. Send email.
	20. DONE
	*/
	private boolean doEmailNotification(Vector eventsCollection,
	    NotifierInfo[] notiferDestinations)
	{
		String alertColorCode = getOverallSystemAlertColorCode(eventsCollection);
		String subjectMessage = "Lorlelin Server Alert System, Code: " + alertColorCode;
		String emailMessage = makeEmailMessage(alertColorCode, eventsCollection);
	    
		SmtpInfo smtpInfo = getSmtpInfo();
		
		LogMessage log = getMessageLogFile();
		
		if(log != null)
		{
			log.addMessage("");
			log.addMessage("");
			log.addMessageWithTimeStamp("Email Log.");
		}
		
		writeMessage("", log);
		writeMessage("DO EMAIL 10 --------------->", log);
		writeMessage("Subject: "+subjectMessage, log);
		writeMessage(emailMessage, log);
		
		NotifierInfo notiferDestination = null;
		writeMessage("--------------------------------------------------------------------", log);
		for(int i=0; i<notiferDestinations.length; i++)
		{
			notiferDestination = notiferDestinations[i];
			writeMessage("destination " + (i + 1) + ": " + notiferDestination.getDestination(), log);
		}
		writeMessage("IsEmailEnable : " + (smtpInfo != null ? (smtpInfo.isEnable() + "") : "NULL"), log);
		writeMessage("SmtpServer    : " + (smtpInfo != null ? (smtpInfo.getStmpServer() + "") : "NULL"), log);
		writeMessage("SmtpPort      : " + (smtpInfo != null ? (smtpInfo.getSmtpPort() + "") : "NULL"), log);
		writeMessage("--------------------------------------------------------------------", log);
		
		// With no SmtpInfo, or a disabled one, status stays true. The caller then treats the batch
		// as delivered and discards it from alertEvents.
		boolean status = true;
		if(smtpInfo != null && smtpInfo.isEnable())
		{
			// One message is addressed to all destinations at once.
			String[] toAddresss = new String[notiferDestinations.length];
			
			for(int i=0; i<toAddresss.length; i++)
				toAddresss[i] = notiferDestinations[i].getDestination();
			
			status = sendEmail(toAddresss,
				FROM_ADDRESS,
				subjectMessage,
				emailMessage,
				smtpInfo.getStmpServer(),
				smtpInfo.getSmtpPort());
		}
		
		writeMessage("DO EMAIL 20 ---------------> (DONE): " + status, log);
		return status;
	}
	
	/**
	 * Echoes to standard output and, when a log is open, to the log file.
	 */
	private void writeMessage(String message, LogMessage log)
	{
		System.out.println(message);
		
		if(log != null)
			log.addMessage(message);
	}
	
	/**
	 * Wraps the text in pre tags because sendEmail marks the body as text/html. Each group is
	 * headed by the URL and agent of its first event, then one entry per event. Groups are never
	 * empty, since notifyProcess adds only non-empty ones. Any exception returns an empty string.
	 */
	private String makeEmailMessage(String alertColorCode, Vector eventsCollection)
	{
		String result = "";
		TriggerAlert eventClientExt = null;
		Vector events = null;
	    
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(bout);
			
			writer.println("<pre>");
			
			writeSummaryMesssage(alertColorCode, writer);
			
			writer.println("");
			writer.println(" Alert Messages:");
			for(int i=0; i<eventsCollection.size(); i++)
			{
				events = (Vector)eventsCollection.elementAt(i);
				eventClientExt = (TriggerAlert)events.elementAt(0);
				
				writer.println(" - URL: " + eventClientExt.getTriggerInfo().getUrl() +
				    ", Agent: " + eventClientExt.getTriggerInfo().getAgentAddress() +
				    ":" + eventClientExt.getTriggerInfo().getAgentPort());
				
				for(int j=0; j<events.size(); j++)
				{
					eventClientExt = (TriggerAlert)events.elementAt(j);
					
					writer.println("     - " + new Date(eventClientExt.getTimeStamp()) +
					    ", Code: " + eventClientExt.getEventCode() + "  " + getServerAddonMessage(eventClientExt));
					writer.println("       Desc: " + eventClientExt.getDescription());
				}
				
				writer.println("");
			}
			
			writer.println("</pre>");
			
			writer.flush();
			result = bout.toString();
			
			writer.close();
			bout.close();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Only event type 0 gets a tag. Error codes give RED, warning codes give YELLOW, and all other
	 * codes give GREEN.
	 */
	private String getServerAddonMessage(lorlelin.communication.systemalert.b.AlertEvent event)
	{
		if(event.getEventType() != 0)
			return "";
		
		if(lorlelin.communication.systemalert.b.AlertEvent.isEventCodeError(event.getEventCode()))
			return "* System - RED *";
		if(lorlelin.communication.systemalert.b.AlertEvent.isEventCodeWarning(event.getEventCode()))
			return "* System - YELLOW *";
		else
			return "* System - GREEN *";
	}
	
	/**
	 * Judges each group by its last-positioned type-0 event only. Code 3000 keeps the system OK,
	 * any other code makes the result at least YELLOW, and an error code makes it RED. Groups
	 * without a type-0 event don't count. Example: last type-0 codes of 3000 and a warning give
	 * YELLOW.
	 */
	private String getOverallSystemAlertColorCode(Vector eventsCollection)
	{
		Vector events = null;
		
		boolean isAllSystemOk = true;
		boolean isError = false;
		
		TriggerAlert alertEventClientExt = null;
		for(int i=0; i<eventsCollection.size(); i++)
		{
			events = (Vector)eventsCollection.elementAt(i);
			
			for(int j=events.size()-1; j>=0; j--)
			{
				alertEventClientExt = (TriggerAlert)events.elementAt(j);
				
				if(alertEventClientExt.getEventType() != 0)
					continue;
				
				if(alertEventClientExt.getEventCode() != 3000)
				{
					isAllSystemOk = false;
					
					if(lorlelin.communication.systemalert.b.AlertEvent.isEventCodeError(alertEventClientExt.getEventCode()))
						isError = true;
				}
				
				break;
			}
		}
		
		if(isAllSystemOk)
			return "GREEN";
		
		if( ! isError)
			return "YELLOW";
		
		return "RED";
	}
	
	/**
	 * An unrecognised code prints only the two rule lines.
	 */
	private void writeSummaryMesssage(String alertColorCode, PrintWriter writer)
	{
		writer.println(" ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		if(alertColorCode.equals("GREEN"))
			writer.println("  *** All Servers are OK  ---> System Alert: GREEN");
		if(alertColorCode.equals("YELLOW"))
			writer.println("  *** Warning exist in some server(s) ---> System Alert: YELLOW");
		if(alertColorCode.equals("RED"))
			writer.println("  *** Error exist in server(s) ---> System Alert: RED");
		writer.println(" ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
	}
	
	public void run()
	{
		System.out.println("NotifierThread start start...");
		setRunning(true);
		
		notifyProcess();
		
		// Clearing the flag after the loop lets the next added event or destination start a fresh
		// worker.
		setRunning(false);
		System.out.println("NotifierThread is done.");
	}

	/**
	 * Sends one message to every recipient and returns true only if sendMessage and close both
	 * complete. Any Throwable is printed, the client is closed with close errors ignored, and
	 * false is returned.
	 */
	public static boolean sendEmail(String toAddress[], String fromAddress, String emailSubject, String emailBody, String smtpServer, int smtpPort)
	{
	    SmtpMessage smtpClient = null;
	    try
		{
	    	smtpClient = new SmtpMessage(smtpServer, smtpPort, null);
	    	
	    	smtpClient.from(fromAddress);
	    	for(int i=0; i<toAddress.length; i++)
	    	    smtpClient.to(toAddress[i]);
	    	
	    	PrintWriter emailData = smtpClient.getOutputStream();
	    	
	    	emailData.println("Content-Type: text/html");
	    	emailData.println("Subject: " + emailSubject);
	    	// The blank line ends the header block. Without it the body would be read as headers.
	    	emailData.println();
	    	emailData.write(emailBody);
	    	
	    	smtpClient.sendMessage();
	    	smtpClient.close();
	    	
	    	return true;
		}
	    catch(Throwable e)
		{
	    	System.out.println("Email error: " + e);
	    	e.printStackTrace();
	    	
	    	if(smtpClient != null)
	    	{
	    		try
	    		{
	    			smtpClient.close();
	    		}
	    		catch(Throwable ce)
	    		{
	    		}
	    	}
		}
	    
	    return false;
	}
}
