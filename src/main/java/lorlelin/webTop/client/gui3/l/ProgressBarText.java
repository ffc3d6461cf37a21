/*
 * Builds the text shown inside a Swing progress bar from a percentage and an elapsed time in
 * milliseconds, optionally adding an estimated time remaining. updateFileProgress derives the
 * estimate from elapsed time and percent and formats it with getRoundedDurationString. It keeps
 * the previous percent, time and estimate in fields, so calls with unchanged percent count the
 * earlier estimate down instead of recomputing it. Updates from every instance share one static
 * lock.
 */
package lorlelin.webTop.client.gui3.l;

import java.text.DecimalFormat;

import javax.swing.JProgressBar;

/**
 * A class to add text to a JProgressBar
 */
public class ProgressBarText {
  
  private JProgressBar progressBar;
  
  /**
   * Values from the previous updateFileProgress call, used to count down the estimate while
   * progress stays the same.
   */
  double lastProgressVal;
  double lastDuration;
  double lastTimeRemaining;
  
  private boolean includePercent;
  private boolean includeTimeRemaining;
  
  public ProgressBarText(JProgressBar progressBar, boolean includePercent, boolean includeTimeRemaining) {
    this.progressBar = progressBar;
    this.includePercent = includePercent;
    this.includeTimeRemaining = includeTimeRemaining;
    if (includePercent || includeTimeRemaining) {
      progressBar.setStringPainted(true);
    }
  }
  
  public static Object synchObject = new Object();
  
  /**
   * Example: 30000 ms elapsed at 25% gives 30000*100/25 - 30000 = 90000 ms remaining, which is
   * shown as "1:30".
   */
  public void updateFileProgress(long duration, double progressVal) {
    synchronized (synchObject) {
      String progressStr = "";
      if (includePercent) {
        progressStr = Integer.toString((int)progressVal) + "%";
      }
      
      if (includeTimeRemaining && progressVal > 0) {
        
        double timeRemaining;
        // Same progress as last time and under 10 s later: count down the previous estimate
        if(progressVal == lastProgressVal && duration - lastDuration < 10000)
          timeRemaining = lastTimeRemaining-(duration - lastDuration);
        else
          timeRemaining = ((float)duration*100/progressVal - duration);
 
        if(progressStr.length() > 0)
          progressStr += "   ";
        if(timeRemaining<0)
          timeRemaining = 0;
        progressStr = progressStr + getRoundedDurationString((long)timeRemaining);
        
        lastTimeRemaining = timeRemaining;
        
      }
      progressBar.setString(progressStr);
      // A zero or negative percentage leaves the bar's value unchanged but still replaces its
      // text.
      if(progressVal>0)
          progressBar.setValue((int)progressVal);
      lastProgressVal = progressVal;
      lastDuration = duration;
    }
  }
  
  /**
   * Truncates to whole seconds and shows hours only when nonzero; for example, 3725000 ms gives
   * "1:02:05".
   */
  public static String getDurationString(long duration) {
    duration /= 1000;
    int seconds = (int)(duration % 60);
    duration /= 60;
    int minutes = (int)(duration % 60);
    duration /= 60;
    int hours = (int)duration;
    DecimalFormat format = new DecimalFormat("00");
    if (hours > 0) {
      return "" + hours + ":" + format.format(minutes) + ":" + format.format(seconds);
    }
    return "" + minutes + ":" + format.format(seconds);
  }
  
  public static String getRoundedDurationString(long duration) {
    int roundingFactor = 10;
    duration /= 1000;
    // Below one minute the value is rounded up to 5 s steps, otherwise to 10 s steps; for example,
    // 42300 ms becomes 42 s, then 45 s, shown as "0:45".
    if(duration<60)
    	roundingFactor = 5;
    // Round up to the next multiple of roundingFactor seconds
    duration = ((duration + roundingFactor -1)/roundingFactor) * roundingFactor;
    int seconds = (int)(duration % 60);
    duration /= 60;
    int minutes = (int)(duration % 60);
    duration /= 60;
    int hours = (int)duration;
    DecimalFormat format = new DecimalFormat("00");
    if (hours > 0) {
      return "" + hours + ":" + format.format(minutes) + ":" + format.format(seconds);
    }
    return "" + minutes + ":" + format.format(seconds);
  }
  
}
