/*
 * Polls a UserAppCommunicator singleton for the version status. When an update is needed, it asks
 * the communicator to download, shows the reported percent in an UpdateProgressFrame, then has it
 * create the update script. checkForUpdatesAndDownload drives the flow and calls this object's own
 * ProgressListener methods. notifyOfMax must run before any progress update, because
 * notifyOfCurrentProgress scales by max, and notifyDone picks the final status from max. A
 * communications or IPC error status opens a network problem dialog, and choosing cancel there
 * cancels the progress frame.
 */
package lorlelin.webTop.client.autoUpdate;

import java.io.FileOutputStream;

import javax.swing.SwingUtilities;

import lorlelin.util.ThreadUtil;

public class AppCommunicatorUpdateChecker implements ProgressListener
{

  public static final int VERSION_STATUS_IPC_ERROR = -2;
  public static final int VERSION_STATUS_COMMUNICATIONS_ERROR = -1;
  public static final int VERSION_STATUS_CURRENT = 1;
  public static final int VERSION_STATUS_UPDATE_NEEDED = 2;

  public static final int VERSION_UPDATE_PERCENT_DONE = 101;

  public static final int RESULT_NO_UPDATE_NEEDED = 1;
  public static final int RESULT_UPDATE_DONE = 2;
  public static final int RESULT_ABORT = 3;


  UpdateProgressFrame updateProgressFrame;

  /**
   * Scale of 18 MiB until notifyOfMax replaces it; this flow sets 100 before any progress and -1
   * when no update is needed.
   */
  int max = 18 * 1024 * 1024;
  boolean isShowingUpdateProgress = false;

  public AppCommunicatorUpdateChecker()
  {
    updateProgressFrame = new UpdateProgressFrame();
  }

  public int checkForUpdatesAndDownload()
  {
    lorlelin.webTop.client.apps.main.UserAppCommunicator userAppCommunicator= lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton();

    // Only the CURRENT and UPDATE_NEEDED statuses leave this loop; after an error dialog, or on
    // any other status, the status is asked for again.
    while (true)
    {
      int versionStatus = userAppCommunicator.getVersionStatus();

      if (versionStatus == VERSION_STATUS_COMMUNICATIONS_ERROR)
      {
        showNetworkErrorOnSwingThread();
      }
      if (versionStatus == VERSION_STATUS_IPC_ERROR)
      {
        showNetworkErrorOnSwingThread();
      }
      if (versionStatus == VERSION_STATUS_CURRENT)
      {
        notifyOfMax(-1);
        notifyDone();
        return RESULT_NO_UPDATE_NEEDED;
      }
      if (versionStatus == VERSION_STATUS_UPDATE_NEEDED)
        break;
    }
    userAppCommunicator.beginDownload();

    notifyOfMax(100);
    int percent = 0;
    // The communicator reports a percent, so the loop ends once it reports 100 or more; each
    // reading is shown and then followed by a 300 ms pause.
    while( percent < 100 )
    {
      percent = userAppCommunicator.getUpdateProgressPercent();
      notifyOfCurrentProgress(percent);
      ThreadUtil.snore(300);
    }

    userAppCommunicator.creatUpdateScript();
    ThreadUtil.snore(1000);
    notifyDone();
    return RESULT_UPDATE_DONE;
  }


  private void showNetworkErrorOnSwingThread()
  {
    try
    {
      SwingUtilities.invokeAndWait( new Runnable()
      {
        public void run()
        {
          int result = lorlelin.webTop.client.gui3.registrationWizard.NetworkProblemDialog.getDialogResultForRegistrationFirewall();
          //handle the cancel action
          if( result == 1 )
          {
            updateProgressFrame.doCancelWithoutConfirmation();
          }
        }
      });
    }
    catch( Exception e1 )
    {
      e1.printStackTrace();
    }
  }


  public static void writeRestartMarker()
  {
    try
    {
      // The path is relative, so the marker lands in the process's working directory; any failure
      // here is ignored.
      FileOutputStream fos = new FileOutputStream("RestartMarker.txt");
      String contents = "Restart Pending";
      fos.write(contents.getBytes());
      fos.close();
    }
    catch (Exception e)
    {
    }
  }

  public static void launchPririTiaUpdateHelper()
  {
    lorlelin.util.j.CommandRunner.runFromCurrentDirectory("cmd.exe /c start PriritiaUpdateHelper.exe");
  }

  public void notifyOfCurrentProgress(int currentProgress)
  {
    if (!isShowingUpdateProgress)
    {
      isShowingUpdateProgress = true;
      updateProgressFrame.show();
    }

    updateProgressFrame.setStatus(1);
    // With max at 100 the value passes through unchanged, e.g. 42 * 100 / 100 = 42.
    updateProgressFrame.setProgress(currentProgress * 100 / max);

  }

  public void notifyDone()
  {

    // max is -1 after the no-update path, giving status 2; after a download it is 100, giving
    // status 3.
    if (max > 0)
    {
      updateProgressFrame.setStatus(3);
    }
    else
    {
      updateProgressFrame.setStatus(2);
    }

  }

  public void notifyOfMax(int maximum)
  {
    max = maximum;
  }
}
