/*
 * Tracks several files belonging to one IO operation in a single progress monitor. A factory
 * method builds the monitor with a message chosen by operation type and registers pieces, whose
 * sizes add up to the bar's maximum in kilobytes. setProgress(identifier, bytes) finds the
 * matching piece, records its byte count and, at most once per refresh period, redraws the note
 * and bar from the sum over all pieces. A timer job nudges the bar forward if nothing has been
 * reported, so the monitor appears even before the first report.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleProgressMonitor;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Status monitor that can keep track of multiple files on the
 * same IO operation.
 * (it takes place of ProgressMonitor)
 *
 */
public class FileProgressMonitor extends SVStyleProgressMonitor
  implements FileProgressDisplay
{

  public static final int TYPE_OPENING = 1;
  public static final int TYPE_SAVING = 2;
  public static final int TYPE_LOADING = 3;

  /**
   * Don't update the UI for any progress monitor faster then this period.
   * In other words, the user does not care if the monitor is updated faster
   * then this period,
   * and keeping this low will save CPU cycles.
   */
  public static final int MINIMUM_REFRESH_PERIOD = 500; // in milliseconds

  /**
   * Starting at 0 means the first report always refreshes, since any current time minus 0 exceeds
   * the period.
   */
  private volatile long lastProgressUpdateTime = 0;
  
  public static String errorStr = SVStyle.internationalizeText
          (UIStrings.getString(UIStrings.STRING_FILE_PROGRESS_MONITOR_ERROR).toString(),
              true, false, SVStyle.FONT_BUTTON_STANDARD);
  public static String openingStr = SVStyle.internationalizeText
          (UIStrings.getString(UIStrings.STRING_FILE_PROGRESS_MONITOR_OPENING).toString(),
              true, false, SVStyle.FONT_BUTTON_STANDARD);
  public static String savingStr = SVStyle.internationalizeText
          (UIStrings.getString(UIStrings.STRING_FILE_PROGRESS_MONITOR_SAVING).toString(),
              true, false, SVStyle.FONT_BUTTON_STANDARD);
  public static String loadingStr= SVStyle.internationalizeText
          (UIStrings.getString(UIStrings.STRING_FILE_PROGRESS_MONITOR_LOADING).toString(),
              true, false, SVStyle.FONT_BUTTON_STANDARD);

  /**
   * Left without the internationalizeText styling; FileProgressFrame uses it as a plain window
   * title.
   */
  public static String rawLoadingStr = UIStrings.getString
          (UIStrings.STRING_FILE_PROGRESS_MONITOR_LOADING).toString();

  private int type;
  /**
   * Holds FileProgressPiece objects, created in the private constructor.
   */
  List pieces;


  /**
   * The piece named in the note: the first one added, then whichever piece last reported progress.
   */
  FileProgressPiece currentPiece;

  /**
   * Sum of all piece sizes in bytes; the bar maximum is this value scaled to kilobytes.
   */
  long totalSize = 0;

  private long getTotalProgress()
  {
    long totalProgress = 0;
    for(int i=0; i<pieces.size(); i++)
    {
      FileProgressPiece piece = (FileProgressPiece)pieces.get(i);
      totalProgress += piece.getCurrentProgress();
    }
    return totalProgress;
  }

  /**
   * Any type other than the three constants yields the error message.
   */
  private static String getFixedMessage(int type)
  {
    switch(type)
    {
    case TYPE_OPENING:
      return openingStr;
    case TYPE_SAVING:
      return savingStr;
    case TYPE_LOADING:
      return loadingStr;
    default:
      return errorStr;
    }
  }

  /**
   * Percent is clamped to 0..100. Example: totalSize 4000 and total progress 1000 give
   * (100*1000)/4000=25; a totalSize of 0 leaves 0.
   */
  private String getDynamicNote()
  {
    int percent = 0;
    if(this.totalSize != 0)
      percent = (int)((100 * getTotalProgress())/this.totalSize);
    if(percent > 100)
      percent = 100;
    if(percent < 0)
      percent = 0;
   StringBuffer result = new StringBuffer(200);
   result.append("<html>"+
     "<table width=200>"+
     "<tr><td align=left>");
   result.append(currentPiece.getName());
   result.append("</td><td align=right>");
   result.append(Integer.toString(percent));
   result.append("%</td></tr></table></html>");
   return result.toString();
  }

  /**
   * Example: adding pieces of 3072 and 2048 bytes makes totalSize 5120 and the maximum 5120>>10=5.
   */
  public void addFileProgressPiece(FileProgressPiece fileProgressPiece)
  {
    pieces.add(fileProgressPiece);
    this.totalSize += fileProgressPiece.getSize();
    this.setMaximum(scaleDown(this.totalSize));
    if(this.currentPiece == null)
      this.currentPiece = fileProgressPiece;
  }


  public static FileProgressMonitor createFileProgressMonitor
    (Component parent, int type, Object identifier, long size, String name)
  {
    return createFileProgressMonitor(parent, type,
            new FileProgressPiece(
                identifier, size, name));
  }

  public static FileProgressMonitor createFileProgressMonitor
    (Component parent, int type,
     FileProgressPiece fileProgressPiece)
  {
    FileProgressMonitor fileProgressMonitor =
            createFileProgressMonitor(parent, type);
    fileProgressMonitor.addFileProgressPiece(fileProgressPiece);
    return fileProgressMonitor;
  }

  public static FileProgressMonitor createFileProgressMonitor
    (Component parent, int type)
  {
    // These UIManager entries change the Swing defaults for the whole application, not only for
    // this monitor.
    UIManager.put
      ("OptionPane.background",
       SVStyle.getColor
        (SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
    UIManager.put
      ("Panel.background",
       SVStyle.getColor
        (SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));

    FileProgressMonitor progressMonitor =
      new FileProgressMonitor
        (parent, getFixedMessage(type), "-", 0, 0);
    progressMonitor.type = type;
    progressMonitor.setMillisToDecideToPopup(1); // Get close to instant
    progressMonitor.setMillisToPopup(100);
    progressMonitor.startDelayedPopupForcer();
    return progressMonitor;
  }

  /** If no progress has been reported yet, advance the bar a little so the monitor pops up. */
  private void startDelayedPopupForcer()
  {
    Runnable runner = new Runnable()
                          { public void run()
                                {
                                  if(getTotalProgress()==0)
                              {
                                      // Example: a 100 KB maximum forces the bar to 100/20=5. The
                                      // int argument selects the inherited single-value
                                      // setProgress, not the per-piece overload.
                                      int forceSize = scaleDown(totalSize) / 20;
                                      setProgress(forceSize);
                                  }
                                }
                          };
    lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(runner,1000L, -1L);
  }

  /**
   * Private, so the factory methods are the only way to build a monitor and set its type.
   */
  private FileProgressMonitor
    (Component parent, Object message, String note, int min, int max)
  {
    super (parent, message, note, min, max);
    pieces = new ArrayList(10);
  }

  /**
   * Only the first piece whose identifier matches is updated; an unmatched identifier changes
   * nothing. Reports arriving within the refresh period are stored in the piece but shown only by
   * a later report.
   */
  public void setProgress(Object identifier, long bytesDone)
  {
    for(int i=0; i<pieces.size(); i++)
    {
      FileProgressPiece piece = (FileProgressPiece)pieces.get(i);
      if(piece.identifierMatches(identifier))
      {
        piece.setCurrentProgress(bytesDone);
        // so the note names the piece currently in progress.
        this.currentPiece = piece;
        long currentTime = System.currentTimeMillis();
        // Example: a report at 1200 ms after one at 1000 ms gives 200, which is not above 500, so
        // the display waits.
        long timeSinceLastUpdate = currentTime - lastProgressUpdateTime;
        if(timeSinceLastUpdate > MINIMUM_REFRESH_PERIOD)
        {
          lastProgressUpdateTime = currentTime;
          this.setNote(this.getDynamicNote());
          this.setProgress(scaleDown(getTotalProgress()));
        } // else don't update till next time.
        return;
      }
    }

  }

  /**
   * Shifting right by 10 divides by 1024 and truncates: 5120 becomes 5 and 1023 becomes 0.
   */
  private static int scaleDown(long val)
  {
    return (int)(val >> 10); // convert to Kilobytes
  }

}
