/*
 * Runs the portable update behind a progress frame and turns the outcome into one of the RESULT
 * codes. checkForUpdatesAndDownload calls PortableUpdateManager.checkForUpdateAndDownload with
 * this object as the ProgressListener. The downloader's notifyOfMax, notifyOfCurrentProgress and
 * notifyDone calls therefore drive the frame, which appears on the first progress call. If it was
 * shown, the method waits for the frame to report done, then reads whether the user cancelled.
 * executeUpdate runs the prepared script afterwards.
 */
package lorlelin.webTop.client.autoUpdate;

import javax.swing.SwingUtilities;

import lorlelin.util.ThreadUtil;

public class UpdateChecker implements ProgressListener
{
  public static final int RESULT_NO_UPDATE_NEEDED = 1;
  public static final int RESULT_UPDATE_DONE = 2;
  public static final int RESULT_ABORT = 3;
  
  public static final int UPDATE_MAXIMUM_RETRY_COUNT = 3;
  
  UpdateProgressFrame updateProgressFrame;

  PortableUpdateManager versionUpdateManager;
  
  int max = 18 * 1024 * 1024;
  boolean isShowingUpdateProgress = false;
  
  public UpdateChecker()
  {
    updateProgressFrame = new UpdateProgressFrame();
    versionUpdateManager = PortableUpdateManager.getSingleton();
  }
  
  public int checkForUpdatesAndDownload()
  {
    int retryCounter = 0;
    // retry while the update reports failure
    for( retryCounter = 0 ; retryCounter < UPDATE_MAXIMUM_RETRY_COUNT; retryCounter++ )
    { 
      boolean downloadSucceeded = false;
      
      try
      {
        //run the non-interactive pre-check and updates 
        downloadSucceeded = versionUpdateManager.checkForUpdateAndDownload(this);
        if( downloadSucceeded )
        {
          break;
        }
      }
      catch( Exception e )
      {
        //show interactive error message.
        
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
          break;
        }
        catch( Exception e1 )
        {
          e1.printStackTrace();
          break;
        }
      }
    }
    
    //a retry count of MAX implies every attempt failed
    if( retryCounter == UPDATE_MAXIMUM_RETRY_COUNT )
    {
      return UpdateChecker.RESULT_ABORT;
    }
    
    // wait until the progress frame reports completion
    while( isShowingUpdateProgress )
    {
      boolean done = updateProgressFrame.isDone();
      if( done ) break;
      ThreadUtil.snore(100);
    }
    
    
    if( isShowingUpdateProgress )
    {
      if( updateProgressFrame.isNoUpdatesNeeded() )
      {
        //no updates performed
        System.out.println("No Updates Needed");
        return UpdateChecker.RESULT_NO_UPDATE_NEEDED;
      }
      else
      {
        //updates performed
        if( updateProgressFrame.isCancelled() )
        {
          System.out.println("Close the registration");
          return UpdateChecker.RESULT_ABORT;
        }
        else
        {
          System.out.println("restart the JVM and go on");
          return UpdateChecker.RESULT_UPDATE_DONE;
        }
      }
    }
    else
    {
System.out.println("No Updates Needed");
      //no updates performed
      return UpdateChecker.RESULT_NO_UPDATE_NEEDED;
    }
    
  }
  
  public void executeUpdate()
  {
    versionUpdateManager.executeUpdateScript();
  }
  
  public void notifyOfCurrentProgress(int currentProgress)
  {
    if (!isShowingUpdateProgress)
    {
      isShowingUpdateProgress = true;
      updateProgressFrame.show();
    }
    
    updateProgressFrame.setStatus(1);
    // The long cast keeps bytes * 100 from overflowing; 25 MiB * 100 exceeds the int range. With
    // max at 18 MiB, a count of 9 MiB gives 50.
    updateProgressFrame.setProgress((int) ((long) currentProgress * 100 / max));
    
  }

  public void notifyDone()
{

  // max is positive after a download's notifyOfMax with the total size, giving status 3; -1 gives
  // status 2.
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
