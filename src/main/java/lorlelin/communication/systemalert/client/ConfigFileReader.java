package lorlelin.communication.systemalert.client;

import java.util.Date;
import java.util.Vector;

import lorlelin.communication.systemalert.a.NotifierInfo;
import lorlelin.communication.systemalert.a.NotifierManager;
import lorlelin.communication.systemalert.a.SmtpInfo;
import lorlelin.communication.systemalert.client.a.TriggerInfo;
import lorlelin.communication.systemalert.client.a.TriggerWorkerManager;
import lorlelin.util.configurationFile.ConfigurationFile;
import lorlelin.util.Signaler;

/**
 * Reads the configFileName in a timely manner. The config file is sent to
 * trigger manager and notifier manager for actualization.
 */
public class ConfigFileReader
    implements Runnable
{
    /**
     * Minimum interval between reads in milliseconds, 10000 being 10 seconds, counted from the end
     * of the previous read.
     */
    private static final int READ_PERIOD = 10000;

    private String configFileName = null;

    // Signals this program run.
    private Signaler signaler = null;

    // Determines whether this program should continue running.
    private boolean keepRunning = false;

    private TriggerWorkerManager trigerManager = null;

    private NotifierManager notifierManager = null;

    /**
     * The constructor.
     * <p>
     * It instantiates the Signaler and also starts a thread for reading
     * the configFileName.
     * </p>
     * 
     * @param configFileNameL
     *            Configuration file name
     */
    public ConfigFileReader(String configFileNameL,
        TriggerWorkerManager trigerManager, NotifierManager notifierManager)
    {
        // With a null name no fields are set and no thread starts. terminate() still works because
        // signaler stays null.
        if (configFileNameL == null)
        {
            return;
        }

        configFileName = configFileNameL;
        this.trigerManager = trigerManager;
        this.notifierManager = notifierManager;

        signaler = new Signaler();
        keepRunning = true;

        // Started last so the thread only sees fully set fields.
        new Thread(this).start();
    }
    
    /**
     * Sets all the local variables for ending all the threads in this
     * class.
     */
    public void terminate()
    {
        // Set this flag for ending the thread.
        keepRunning = false;
        
        // It needs three signal calling.
        if (signaler != null)
        {
            // keepRunning is cleared first, so a woken waitForSignal returns to a loop test that
            // ends the thread.
            signaler.signal();
            signaler.signal();
            signaler.signal();
        }
    }

    /**
     * Reads all the config parameters.
     */
    private void readConfigFile()
    {
        // Both managers are called on every pass, even when reading failed. If opening the file
        // throws, notifierInfos stays null and the notifier manager drops all infos, and the
        // trigger period falls back to 5000.
        System.out.println("Read Configuration File...10: " +
            (new Date(System.currentTimeMillis())));

        // initialize these parameters for updating
        Vector triggerInfos = null;
        Vector notifierInfos = null;
        SmtpInfo smtpInfo = null;
        // 0 - log file path, 1 - log file name.
        String[] emailLogFileInfo = new String[]{null, null};
        // Used when TRIGGER_PERIOD is missing or the file cannot be read.
        int triggerPeriod = 5000;

        // reading the config file
        try
        {
            ConfigurationFile configFile = new ConfigurationFile(configFileName);
            
            triggerPeriod = configFile.getIntValue("TRIGGER_PERIOD", 5000);
            
            triggerInfos = readTriggerConfigFile(configFile);
            
            notifierInfos = readNotifierConfigFile(configFile);
            
            smtpInfo = readSMTPInfoConfigFile(configFile);
            
            emailLogFileInfo = readEmailLogFileInfo(configFile);
            
            configFile.close();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        trigerManager.receiveTriggerInfoUpdate(triggerInfos, triggerPeriod);

        notifierManager.receiveNotifierInfoUpdate(notifierInfos, smtpInfo,
            emailLogFileInfo[0], emailLogFileInfo[1]);

        System.out.println("Read Configuration File...20: Done");
    }

    /**
     * Reads email log file path and file name.
     * @return email log file information
     */
    private String[] readEmailLogFileInfo(
        ConfigurationFile configFile)
    {
        try
        {
            // the two email log parameters
            String path = configFile.getStringValue(
                "EMAIL_LOG_PATH", "");
            String filename = configFile.getStringValue(
                "EMAIL_LOG_FILENAME", "");

            // Both values are required. If either is empty, the pair {null, null} is returned.
            if (path.equalsIgnoreCase("") ||
                filename.equalsIgnoreCase(""))
            {
                // do nothing
            }
            else
            {
                // if ok, return the path and file name.
                return new String[]{path, filename};
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return new String[]{null, null};
    }

    /**
     * Reads SMTP server info.
     * @param configFile - configuration instance
     * @return SmtpInfo instance
     */
    private SmtpInfo readSMTPInfoConfigFile(
        ConfigurationFile configFile)
    {
        try
        {
            // the three SMTP parameters
            int isEnable = configFile.getIntValue(
                "SMTP_ENABLE", 0);
            String smtpServer = configFile.getStringValue(
                "SMTP_SERVER", "");
            int smtpPort = configFile.getIntValue(
                "SMTP_PORT", 25);

            // SMTP is enabled only when SMTP_ENABLE is exactly 1. The port defaults to 25.
            return new SmtpInfo(isEnable==1, smtpServer, smtpPort);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // Null on failure. This null is still passed to every email sender.
        return null;
    }

    /**
     * Reads the notifier info files.
     * @param configFile - configuration instance
     * @return notifier info file
     */
    private Vector readNotifierConfigFile(
        ConfigurationFile configFile)
    {
        Vector notifierInfos = new Vector();

        try
        {
            // the number of the notifier parameters
            int itemNumber = configFile.getIntValue("NOTIFIER_NUMBER", 0);

            // the two notifier parameters
            // now the only one that is implemented is email.
            int type = -1;
            String destination = "";

            // Keys are numbered from 1 while i starts at 0: i = 0 reads NOTIFIER1_TYPE and
            // NOTIFIER1_DESTINATION. An exception part way through returns the entries read so
            // far.
            for (int i = 0; i < itemNumber; i++)
            {
                // the two notifier parameters
                type = configFile.getIntValue(
                    "NOTIFIER" + (i+1) + "_TYPE", -1);
                destination = configFile.getStringValue(
                    "NOTIFIER" + (i+1) + "_DESTINATION", "");

                // Only -1 and an empty destination are rejected. Any other type number is
                // accepted, even one with no sender.
                if (type == -1 || destination.equalsIgnoreCase(""))
                {
                    // error
                    // do nothing
                }
                else
                {
                    // if ok, create the notifier objects.
                    notifierInfos.addElement(
                        new NotifierInfo(type, destination));
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return notifierInfos;
    }

    /**
     * Reads trigger infos.
     * @param configFile - configuration instance
     * @return trigger info instance list
     */
    private Vector readTriggerConfigFile(
        ConfigurationFile configFile)
    {
        Vector triggerInfos = new Vector();

        try
        {
            // the number of the trigger parameters
            int itemNumber = configFile.getIntValue("TRIGGER_NUMBER", 0);
            
            // the three trigger parameters
            String url = "";
            String agentAddress = "";
            int agentPort = -1;

            // Keys are one-based, but TriggerInfo gets the zero-based i, so TRIGGER1_URL produces
            // index 0. Skipped entries leave gaps in the indexes.
            for (int i = 0; i < itemNumber; i++)
            {
                // the three trigger parameters
                url = configFile.getStringValue(
                    "TRIGGER" + (i+1) + "_URL", "");
                agentAddress = configFile.getStringValue(
                    "TRIGGER" + (i+1) + "_AGENT_ADDRESS", "");
                agentPort = configFile.getIntValue(
                    "TRIGGER" + (i+1) + "_AGENT_PORT", -1);

                if (url.equalsIgnoreCase("") ||
                    agentAddress.equalsIgnoreCase("") ||
                    agentPort == -1)
                {
                    // error
                    // do nothing
                }
                else
                {
                    // if ok, create the trigger objects.
                    triggerInfos.addElement(
                        new TriggerInfo(url, agentAddress, agentPort, i));
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return triggerInfos;
    }

    /**
     * The main content of this class.
     * 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        // Starting at 0 makes the first pass read at once.
        long lastReadTime = 0;
        long waitTime = 0;

        while (keepRunning)
        {
            try
            {
                // The interval must exceed READ_PERIOD. Because lastReadTime is set after the
                // read, the time the read takes is not counted.
                if ((System.currentTimeMillis() - lastReadTime) > READ_PERIOD)
                {
                    readConfigFile();
                    // update the time for the last read.
                    lastReadTime = System.currentTimeMillis();
                }
                else
                {
                    // calculate the wait duration.
                    waitTime = (lastReadTime + READ_PERIOD) -
                        System.currentTimeMillis();

                    // A signal only cuts the wait short. If keepRunning is still true, the loop
                    // recomputes the remaining time and waits again, so a signal does not force a
                    // read.
                    if (waitTime > 0)
                    {
                        signaler.waitForSignal(waitTime);
                    }                    
                }
            }
            catch (Throwable e)
            {
                // A throw from readConfigFile leaves lastReadTime unchanged, so the next pass
                // tries to read again without waiting.
                e.printStackTrace();
            }
        }
    }    
}
