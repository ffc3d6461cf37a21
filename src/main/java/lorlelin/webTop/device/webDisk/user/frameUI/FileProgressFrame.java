/*
 * Shows one file's transfer progress as a small undecorated-style frame holding a single label
 * with the file name and a percentage. The constructor builds and shows the frame from the
 * file-info response, and callers then report byte counts through setProgress and finish with
 * close.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class FileProgressFrame
extends JFrame
implements FileProgressDisplay
{
  long size;
  /**
   * Starts at 1000 so the label built in the constructor, and the frame that pack() sizes around
   * it, is measured with a four-digit percent before it is reset to 0.
   */
  int progressPercent = 1000;
  GetFileInfoResponse getFileInfoResponse;
  SVStyleLabel label = null;

  public FileProgressFrame(GetFileInfoResponse getFileInfoResponse)
  {
    setIconImage(SVStyle.getApplicationIcon());
    setResizable(false);
    this.getFileInfoResponse = getFileInfoResponse;
    size = getFileInfoResponse.getLongValue("size");
    label = new SVStyleLabel(
        new SVNonConstantString(getProgressStr()),
        SVStyle.FONT_BUTTON_BOLD);
    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    getContentPane().add(label);
    setTitle(FileProgressMonitor.rawLoadingStr);
    pack();
    ComponentStyles.centerFrame(this);
    show();
    setProgress(getFileInfoResponse, 0);
  } // end constructor

  /**
   * Pads so the percent lands near a fixed column. For a name "a.txt" (5 chars) and "42" (2
   * chars), padLength is 50-5-2=43, giving 5+5+43+2+4=59 characters; a negative padLength adds no
   * padding.
   */
  private String getProgressStr()
  {
    final int minimumLength = 50;
    final String nameStr = getFileInfoResponse.getFile().getName();
    final String percentStr = Integer.toString(progressPercent);
    int padLength = minimumLength - nameStr.length() - percentStr.length();
    final StringBuffer result = new StringBuffer(minimumLength + 10);
    result.append(nameStr);
    result.append("     ");
    for(int i=0; i<padLength; i++)
      result.append(' ');
    result.append(percentStr);
    result.append("%   ");
    return result.toString();
  }

  /**
   * The identifier is ignored because this frame tracks one file. Example: 512 of 2048 bytes gives
   * (100*512)/2048=25; a size of 0 leaves 0%.
   */
  public void setProgress(Object identifier, long byteCount)
  {
    progressPercent = 0;
    if(size != 0)
      progressPercent = (int)((100 * byteCount)/size);

    label.setText(getProgressStr()); // need to keep this reasonably fixed length
    // Clears the label area to the frame background and repaints it immediately instead of waiting
    // for a queued repaint.
    Graphics g = label.getGraphics();
    g.setColor(getBackground());
    g.fillRect(0, 0, label.getWidth(), label.getHeight());
    label.update(g);
  }

  public void close()
  {
    dispose();
  }

  /**
   * Offers no cancel control, so it never reports cancellation.
   */
  public boolean isCanceled()
  {
    return false;
  }

} // end class FileProgressFrame
