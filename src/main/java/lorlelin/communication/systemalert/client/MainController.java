/*
 * Wires up the alert system. init makes sure the thread pool exists, then creates the
 * NotifierManager before the TriggerWorkerManager that is handed it, and creates the
 * ConfigFileReader last, because its constructor starts a thread that rereads the file every ten
 * seconds and pushes updates into both managers. terminate shuts the components down in turn.
 */
package lorlelin.communication.systemalert.client;

import lorlelin.communication.systemalert.a.NotifierManager;
import lorlelin.communication.systemalert.client.a.TriggerWorkerManager;
import lorlelin.util.threadpool.ThreadPoolManager;

/**
 * Starts this entire system.
 */
public class MainController
{
    /**
     * ConfigFileReader opens this file afresh on each pass, so edits take effect without a
     * restart.
     */
    private static final String CONFIG_FILE_NAME = "SystemAlertProperties.txt";

    private TriggerWorkerManager triggerManager = null;

    private NotifierManager notifierManager = null;

    private ConfigFileReader configFileReader = null;
    
    public void init()
    {
        // The notifiers hand their alerts on through this pool; nothing else creates it here.
        if (!ThreadPoolManager.isPoolExist("GENERAL_SERVICE_THREAD_POOL_M100"))
        {
            try
            {
                ThreadPoolManager.createPool("GENERAL_SERVICE_THREAD_POOL_M100", 1, 10);
            } catch (Exception e) {}
        }

        // create notifier manger
        notifierManager = new NotifierManager();
        
        // create trigger manager
        triggerManager = new TriggerWorkerManager(notifierManager);
        
        // create it and it will automatically notify other objects
        configFileReader = new ConfigFileReader(CONFIG_FILE_NAME,
            triggerManager, notifierManager);
    }
    
    public void terminate()
    {
        // Each component gets its own try, so a failure in one does not keep the later ones from
        // being stopped.
        try
        {
            if (triggerManager!=null) triggerManager.terminate();
        } catch (Throwable e) {}
        
        try
        {
            if (notifierManager!=null) notifierManager.terminate();
        } catch (Throwable e) {}
        
        try
        {
            if (configFileReader!=null) configFileReader.terminate();
        } catch (Throwable e) {}
    }

    public static void main(String[] args)
    {
        MainController controller = new MainController();
        // main returns after init; the reader's thread is non-daemon and keeps the process alive.
        controller.init();
    }
}
