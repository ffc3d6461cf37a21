package lorlelin.communication.systemalert.a;

import java.util.Vector;

import lorlelin.communication.systemalert.client.a.TriggerAlert;

/**
 * Holds the notifier infos from the latest config update and at most one sender per notifier type.
 * Each update is applied as a diff: only infos that were added or dropped are passed on to the
 * matching sender. Every alert goes to all senders.
 */
public class NotifierManager
implements lorlelin.communication.systemalert.client.a.TriggerResultListener
{
    private Vector notifierInfos = null;

    private Vector senders = null;

    public NotifierManager()
    {
        notifierInfos = new Vector();
        senders = new Vector();
    }
    
    /**
     * Each sender is terminated on its own, so one failure does not skip the rest. The sender list
     * and the recorded infos are left in place.
     */
    public void terminate()
    {
        BaseAlertNotifier[] sendersL = getSenders();

        for (int i = 0; i < sendersL.length; i++)
        {
            try
            {
                sendersL[i].terminate();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the notifier infos.
     * <p>It is automatically called by the ConfigFileReader.</p>
     * <p>If notifierInfosL is null, all the notifier infos are removed.</p>
     * @param notifierInfosL - notifier info Vector
     * @param smtpInfo - SMTP server info for the email senders
     * @param emailLogPath - email log file path
     * @param emailLogFilename - email log file name
     */
    public void receiveNotifierInfoUpdate(Vector notifierInfosL,
        SmtpInfo smtpInfo, String emailLogPath, String emailLogFilename)
    {
        // A null list clears everything at once. An empty Vector gives the same result through the
        // diff below, removing each recorded info one by one.
        if (notifierInfosL == null)
        {
            // If there is no notifier info, then remove all notifier infos.
            removeAllNotifierInfos();
            informSendersToRemoveAllNotifierInfo();
            return;
        }

        // Adding must run before getSenders(). It may create the sender for a new type, and that
        // sender has to be in the snapshot to receive its infos.
        Vector infosL = null;

        // This routine will also add new sender.
        infosL = findNotifierInfoToAdd(notifierInfosL);
        
        // Get the sender list.
        BaseAlertNotifier[] sendersL = getSenders();
        for (int i = 0; i < sendersL.length; i++)
        {
            // SMTP and log settings are pushed to every email sender on each update, even when no
            // info changed, and smtpInfo may be null here. The cast holds because addSenders only
            // creates EmailSender for TYPE_EMAIL.
            if (sendersL[i].getType() == NotifierInfo.TYPE_EMAIL)
            {
                ((SystemAlertNotifier)sendersL[i]).setMessageLogFile(
                    emailLogPath, emailLogFilename);
                ((SystemAlertNotifier)sendersL[i]).setSmtpInfo(smtpInfo);
            }
        }
        
        // Add these new notifier infos to corresponding sender.
        if (infosL.size() > 0)
        {
            for (int i = 0; i < infosL.size(); i++)
            {
                informSendersToAddOrRemoveNotiferInfo(true, sendersL,
                    (NotifierInfo)infosL.elementAt(i));
            }
        }

        // The vector "infosL" will be reused.
        infosL = findNotifierInfoToRemove(notifierInfosL);
        
        // Remove these notifier infos from corresponding sender.
        if (infosL.size() > 0)
        {
            // Removal uses the same snapshot as adding. Senders themselves are never removed, only
            // their infos.
            for (int i = 0; i < infosL.size(); i++)
            {
                informSendersToAddOrRemoveNotiferInfo(false, sendersL,
                    (NotifierInfo)infosL.elementAt(i));
            }
        }
    }

    /**
     * Informs all the senders to remove all the NotifierInfo.
     */
    private void informSendersToRemoveAllNotifierInfo()
    {
        BaseAlertNotifier[] sendersL = getSenders();

        for (int i = 0; i < sendersL.length; i++)
        {
            try
            {
                sendersL[i].removeALLNotifierInfo();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Informs the senders to add or remove the NotifierInfo.
     * <p>Only the senders of the same type as the NotifierInfo are informed.</p>
     * @param isToAdd - if it is to add the notifier info; otherwise, remove it.
     * @param sendersL - sender list
     * @param info - notifier info
     */
    private void informSendersToAddOrRemoveNotiferInfo(boolean isToAdd,
        BaseAlertNotifier[] sendersL, NotifierInfo info)
    {
        // Only senders whose type matches the info are called. An exception from one sender is
        // printed and the remaining senders are still informed.
        for (int j = 0; j < sendersL.length; j++)
        {
            try
            {
                if (sendersL[j].getType() == info.getType())
                {
                    if (isToAdd)
                    {
                        sendersL[j].addNotifierInfo(info);
                    }
                    else
                    {
                        sendersL[j].removeNotifierInfo(info);
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Gets currently this NotifierManager's sender list.
     * @return this NotifierManager's sender list
     */
    private synchronized BaseAlertNotifier[] getSenders()
    {
        // Copies under the lock so callers can loop and call senders without holding it, while
        // updates change the Vector.
        BaseAlertNotifier[] result = new BaseAlertNotifier[senders.size()];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = (BaseAlertNotifier)senders.elementAt(i);
        }

        return result;
    }

    /**
     * Creates the sender based on the type.
     * <p>If new type of sender is added in this system, then you have to
     * add the internalStatement.</p>
     * <p>If there is already a same type of sender, do nothing.</p>
     * @param info - Notifier info
     */
    private synchronized void addSenders(NotifierInfo info)
    {
        // Keeps at most one sender per type. A pager info creates no sender, so pager infos are
        // recorded but reach no sender.
        BaseAlertNotifier sender = null;
        boolean isExist = false;

        isExist = false;
        for (int i = 0; i < senders.size(); i++)
        {
            sender = (BaseAlertNotifier)senders.elementAt(i);
            if (sender.getType() == info.getType())
            {
                isExist = true;
                break;
            }
        }

        if (!isExist)
        {
            if (info.isTypeEmail())
            {
                // add sender
                senders.addElement(new SystemAlertNotifier());
            }
            else if (info.isTypePager())
            {
                // no pager sender is created
            }

            // add additional internalStatement here if new sender is added.
        }
    }

    /**
     * Removes all the NotifierInfos.
     */
    private synchronized void removeAllNotifierInfos()
    {
        notifierInfos.removeAllElements();
    }

    /**
     * Finds the NotifierInfo to add and sender to be derived from.
     * @param notifierInfosL - notifier infos
     * @return a list of notifier infos to be added
     */
    private synchronized Vector findNotifierInfoToAdd(Vector notifierInfosL)
    {
        // Equality is NotifierInfo.compare: same type, destination ignoring case. Each new info is
        // recorded at once, so a duplicate later in the same input matches it and is added only
        // once. An entry that throws, such as a non-NotifierInfo element, is skipped.
        NotifierInfo info = null;
        NotifierInfo infoLocal = null;
        boolean isExist = false;
        Vector result = new Vector();

        for (int i = 0; i < notifierInfosL.size(); i++)
        {
            try
            {
                infoLocal = (NotifierInfo)notifierInfosL.elementAt(i);
                isExist = false;
                for (int j = 0; j < notifierInfos.size(); j++)
                {
                    info = (NotifierInfo)notifierInfos.elementAt(j);
                    if (NotifierInfo.compare(info, infoLocal))
                    {
                        isExist = true;
                        break;
                    }
                }

                // if it is not exists, then add it.
                if (!isExist)
                {
                    addSenders(infoLocal);
                    result.addElement(infoLocal);
                    notifierInfos.addElement(infoLocal);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    /**
     * Finds the NotifierInfo to remove.
     * @param notifierInfosL - notifier infos
     * @return a list of notifier infos to be removed
     */
    private synchronized Vector findNotifierInfoToRemove(Vector notifierInfosL)
    {
        // Removes unmatched infos from notifierInfos in place and returns them, so after both
        // finds the recorded list matches the input.
        NotifierInfo info = null;
        NotifierInfo infoLocal = null;
        boolean isExist = false;
        Vector result = new Vector();

        for (int i = 0; i < notifierInfos.size(); i++)
        {
            try
            {
                info = (NotifierInfo)notifierInfos.elementAt(i);
                isExist = false;
                for (int j = 0; j < notifierInfosL.size(); j++)
                {
                    infoLocal = (NotifierInfo)notifierInfosL.elementAt(j);
                    if (NotifierInfo.compare(info, infoLocal))
                    {
                        isExist = true;
                        break;
                    }
                }

                // if it is not exists in the vector of NotifierInfo
                // parameters, then remove it.
                if (!isExist)
                {
                    result.addElement(notifierInfos.elementAt(i));
                    notifierInfos.removeElementAt(i);
                    // Steps back because removeElementAt shifts the next element into index i.
                    // Without it that element would be skipped.
                    i--;
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Dispenses an alert event.
     * @param alertEventClientExt - the trigger info and alert event objects
     */
    public void alert(TriggerAlert[] alertEventClientExt)
    {
        // There is no catch here, so an exception from one sender reaches the caller and the later
        // senders in the array are not called.
        BaseAlertNotifier[] senders = getSenders();

        for (int i = 0; i < senders.length; i++)
        {
            senders[i].dispenseEvent(alertEventClientExt);
        }
    }
}
