/*
 * Plays the image files of a directory one by one in a frame with start/stop, previous, next and
 * done buttons. The constructor loads the filtered child list, shows the current entry and starts
 * playing; a player thread then advances through setCurrentIndex every four seconds until a stop
 * is pending. Each change of index queues a ThumbnailFetcher for the following entry on the
 * TimerScheduler, and setCurrentIndex waits while its target is still listed in
 * thumbnailsCurrentlyBeingFetched. currentIndex and the play flags are shared between the Swing
 * event thread and the player thread.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SlideShowFrame extends JFrame
  implements ActionListener, Runnable
{

  private SynchronizedFileSystem synchronizedFileSystem;
  /**
   * Only children for which ThumbnailUtil.isNoThumbnailNeeded is false, in the order getChildren
   * returned them.
   */
  private List childGetFileInfoResponses;

  /** Set while the first play starts, so the first image stays for a full period. */
  private boolean isStartingUp = false;

  int currentIndex = 0;

  private boolean isPlaying = false;

  public static final String TITLE_STR =
          new SVNonConstantString(UIStrings.STRING_SLIDE_SHOW).toString();
  /**
   * The image is requested at 440 by 440, and the player waits 4000 ms between advances.
   */
  private static final int resX = 440;
  private static final int resY = 440;
  private static final int delay = 4000;


  private static List getImages(
      FileIdentifier parentInfo,
      SynchronizedFileSystem synchronizedFileSystem)
  throws Exception
  {
    List allChildren = synchronizedFileSystem.getChildren(parentInfo);
    List result = new ArrayList(allChildren.size());
    for (int i = 0; i < allChildren.size(); i++) {
      GetFileInfoResponse child =
        (GetFileInfoResponse) allChildren.get(i);
      if (!ThumbnailUtil.isNoThumbnailNeeded(child)) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * indexOf compares with equals on the response objects; a starting image not found among the
   * children falls back to index 0.
   */
  private static int getChildIndex(
      FileIdentifier parentInfo,
      SynchronizedFileSystem synchronizedFileSystem,
      GetFileInfoResponse startingImageInfo)
  throws Exception
  {
    List childImages =
      getImages(parentInfo, synchronizedFileSystem);

    int result = childImages.indexOf(startingImageInfo);
    if(result < 0)
    {
      result = 0;
    }
    return result;
  }

  public SlideShowFrame(FileIdentifier parentInfo,
                        SynchronizedFileSystem synchronizedFileSystem)
  throws Exception
  {
    this(parentInfo, synchronizedFileSystem, 0);
  }

  public SlideShowFrame(
      FileIdentifier parentInfo,
      SynchronizedFileSystem synchronizedFileSystem,
      GetFileInfoResponse startingImage)
  throws Exception
  {
    // The child list is fetched here for the index and fetched again by the main constructor.
    this(parentInfo, synchronizedFileSystem,
      getChildIndex(parentInfo, synchronizedFileSystem, startingImage));
  }

  public SlideShowFrame(
      FileIdentifier parentInfo,
      SynchronizedFileSystem synchronizedFileSystem,
      int startingIndex)
  throws Exception
  {
    super(TITLE_STR);
    this.synchronizedFileSystem = synchronizedFileSystem;
    this.childGetFileInfoResponses =
      getImages (parentInfo, synchronizedFileSystem);
    this.currentIndex = startingIndex;

    Container contents = getContentPane();

    // With no image children, or a startingIndex outside the list, getCurrentChild throws and the
    // frame is not built.
    Image image = ThumbnailUtil.getThumbnailImage
      (getCurrentChild(), synchronizedFileSystem, resX, resY);
    // Queues the following entry at once so the first advance can find it already fetched.
    new ThumbnailFetcher
        (getNextAnticipatedWebDiskFileInfo());

    mainImageLabel = new JLabel(new ImageIcon(image));
    mainImageLabel.setBorder(BorderFactory.createLineBorder(Color.black, 1));


    startStopButton = new SVStyleButton
      (UIStrings.STRING_SLIDE_SHOW_START, SVStyle.FONT_BUTTON_STANDARD);
    previousButton = new SVStyleButton
      (UIStrings.STRING_SLIDE_SHOW_PREVIOUS, SVStyle.FONT_BUTTON_STANDARD);
    nextButton = new SVStyleButton
      (UIStrings.STRING_SLIDE_SHOW_NEXT, SVStyle.FONT_BUTTON_STANDARD);
    closeButton = new SVStyleButton
      (UIStrings.STRING_SLIDE_SHOW_DONE, SVStyle.FONT_BUTTON_STANDARD);

    startStopButton.addActionListener(this);
    previousButton.addActionListener(this);
    nextButton.addActionListener(this);
    closeButton.addActionListener(this);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(startStopButton);
    buttonPanel.add(previousButton);
    buttonPanel.add(nextButton);
    buttonPanel.add(closeButton);


    contents.setLayout(new BorderLayout());
    contents.add(mainImageLabel, BorderLayout.CENTER);
    contents.add(buttonPanel, BorderLayout.SOUTH);
    this.pack();
    ComponentStyles.centerFrame(this);
    this.show();
    // Set after the frame is shown and before doPlay starts the thread, so run sees it and waits a
    // full period before the first advance.
    isStartingUp = true;
    doPlay(true);
  }

  private GetFileInfoResponse getCurrentChild()
  {
    return (GetFileInfoResponse)
      childGetFileInfoResponses.get(currentIndex);
  }

  private boolean isStopPending = false;
  private volatile Thread playerThread;
  /**
   * Stopping only raises isStopPending; the thread notices it after its current sleep. Starting
   * creates a new thread and replaces playerThread, so an old thread still sleeping leaves its
   * loop through the identity check even though isStopPending was reset to false.
   */
  private void doPlay(boolean play)
  {
    if(isPlaying == play)
    {
      return; // nothing to do.
    }
    if(play)
    {
      // start the player thread, it runs until a stop is pending
      isStopPending = false;
      playerThread = new Thread(this, "Slide Show Thread");
      playerThread.start();
    } else
      isStopPending = true;

    isPlaying = play;
    if(isPlaying)
      this.startStopButton.setText(
          new SVNonConstantString(UIStrings.STRING_SLIDE_SHOW_STOP).toString());
    else
      this.startStopButton.setText(
          new SVNonConstantString(UIStrings.STRING_SLIDE_SHOW_START).toString());
  }

  /**
   * The method called when the player thread is first run.
   * This method starts the loop that runs until isStopPending becomes true.
   * If isStopPending is true then the method returns, ending this thread.
   */
  public void run()
  {
    if(isStartingUp)
    { // on the first start, wait one period before advancing.
      isStartingUp = false;
      ThreadUtil.snore(delay);
    }
    // The identity check ends any earlier player thread once doPlay has started a newer one.
    while (!isStopPending && Thread.currentThread() == playerThread)
    {
      setCurrentIndex(currentIndex + 1);
      ThreadUtil.snore(delay); // stop for a preset number of seconds
      // A frame hidden by the window close button stops the player instead of advancing unseen.
      if(!isVisible())
        doPlay(false);
    } // end while
  } // end run

  /**
   * Wraps around at both ends. Example with 5 images: index 5 becomes 0 and index -1 becomes 4. It
   * runs on the player thread or the event thread, polling every 50 ms while the target entry is
   * still being fetched.
   */
  private void setCurrentIndex(int newIndex)
  {
    int childCount = childGetFileInfoResponses.size();
    if(newIndex < 0)
      newIndex = childCount-1;
    if(newIndex >= childCount)
      newIndex = 0;
    currentIndex = newIndex;
    GetFileInfoResponse newChild = getCurrentChild();
    // foreground execution for child, update the image
    while(thumbnailsCurrentlyBeingFetched.indexOf(newChild) != -1)
    { // do not run until any pending thumbnail is read.
      ThreadUtil.snore(50);
    }
    Image image = ThumbnailUtil.getThumbnailImage
      (getCurrentChild(), synchronizedFileSystem, resX, resY);
    mainImageLabel.setIcon(new ImageIcon(image));
    // Replaces the CURRENT and TOTAL tokens with the one-based position and the child count, e.g.
    // 3 and 5.
    String pageInfoStr =
      UIStrings.getStringWithTokenReplace(UIStrings.STRING_SLIDE_SHOW_PAGE_INFO,
          "CURRENT", Integer.toString(currentIndex+1),
          "TOTAL", Integer.toString(childCount));
    this.setTitle(TITLE_STR + " " + pageInfoStr);
    mainImageLabel.repaint();
    // start the job for the next thumbnail.
    new ThumbnailFetcher(getNextAnticipatedWebDiskFileInfo());
  }


  /**
   * A Vector because the fetcher jobs remove entries from another thread while setCurrentIndex
   * polls it.
   */
  private Vector thumbnailsCurrentlyBeingFetched = new Vector(5);
  /**
   * After the last entry this wraps to index 0, matching the wrap in setCurrentIndex.
   */
  private GetFileInfoResponse getNextAnticipatedWebDiskFileInfo()
  {
    int index = currentIndex + 1;
    if(index >= childGetFileInfoResponses.size())
      index = 0;
    return (GetFileInfoResponse)
      childGetFileInfoResponses.get(index);
  }

  /**
  * Register a timer job that will pull the thumbnail into cache
  * for a particular web disk child.
  */
  class ThumbnailFetcher implements Runnable {
    private GetFileInfoResponse info;

    ThumbnailFetcher(GetFileInfoResponse info) {
      this.info = info;
      // Added before the job is scheduled, so setCurrentIndex treats the entry as pending even
      // before the job starts.
      thumbnailsCurrentlyBeingFetched.addElement(info);
      lorlelin.util.thread.TimerScheduler fileEventManager =
              lorlelin.util.thread.TimerScheduler.getSingleton();
      fileEventManager.addTimerJob(this);
    }

    public void run() {
      ThumbnailUtil.getThumbnailImage
        (info, synchronizedFileSystem, resX, resY);
      // Removing the entry releases any setCurrentIndex loop waiting on it.
      thumbnailsCurrentlyBeingFetched.removeElement(info);
    }
  } // end ThumbnailFetcher

// Identify all the components needed.

  JLabel mainImageLabel;
  SVStyleButton startStopButton;
  SVStyleButton previousButton;
  SVStyleButton nextButton;
  SVStyleButton closeButton;


  /**
   * Next and Previous stop playing before stepping so the player thread does not advance again
   * right after. Done stops the player before disposing the frame.
   */
  public void actionPerformed(ActionEvent e) {
    if(e.getSource() == nextButton) {
      doPlay(false);
      setCurrentIndex(currentIndex+1);
    }
    if(e.getSource() == previousButton) {
      doPlay(false);
      setCurrentIndex(currentIndex-1);
    }
    if(e.getSource() == startStopButton) {
      doPlay(!isPlaying);
    }
    if(e.getSource() == closeButton) {
      doPlay(false);
      this.dispose();
    }
  }
}
