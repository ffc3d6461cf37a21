package lorlelin.webTop.client.gui.panel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The BusyFrame implements the window that is shown while connecting.
 * It will show "connecting to".
 */
public class BusyFrame extends JFrame implements WindowListener {
  /**
   * The main panel contained in this frame.
   */
  private SVRoundedGradientImagePanel mainPanel;
  /**
   * The layout manager used with {@link BusyFrame#mainPanel}.
   */
  private GridBagLayout mainPanelLayout;

  /**
   * Initializes the BusyFrame with the default "connecting" title and message.
   * This frame will be shown until end() is called.
   */
  public BusyFrame() {

    System.out.println("Initializing Busy Frame");
    final StringBuffer titleBuf = new StringBuffer();
    titleBuf.append(UIStrings.getString(UIStrings.STRING_BUSY_FRAME_CONNECTING).toString());

    final StringBuffer textBuf = new StringBuffer();
    textBuf.append(UIStrings.getString(UIStrings.STRING_BUSY_FRAME_CONNECTING_TO_DEVICE_ELLIPSIS).toString());
    textBuf.append("    "); // add space so that the characters at the end of busy frame aren't cut off

    init(titleBuf.toString(), textBuf.toString());
    System.out.println("Done initializing busy frame");
  }

  /**
   * Busy frames can only be created on the AWT thread. This method is a
   * safe way to create a busy frame from another thread.
   *
   * @param deviceName The title of the frame
   * @param dialedNumber The message shown in the frame
   * @return A BusyFrame from the event thread, or null if creating it failed.
   */
  public static BusyFrame createBusyFrameSafely(final String deviceName, final String dialedNumber) {
    // Arguments and the result pass through static fields so the runner can read them on the event
    // thread. The method returns the frame the runner stored, or null if runOnEventThread throws.
    titleTemp = deviceName;
    messageTemp = dialedNumber;
    final Runnable runner = new Runnable() {
      public void run() {
        result = new BusyFrame(BusyFrame.titleTemp, BusyFrame.messageTemp);
      }
    };

    try {
      ThreadUtil.runOnEventThread(runner);
    } catch (final Exception e) {
      return null;
    }

    return result;
  }

  private static String titleTemp;
  private static String messageTemp;
  private static BusyFrame result;

  /**
   * Initializes and shows the BusyFrame with the given title and message.
   *
   * @param deviceName The title of the frame
   * @param dialedNumber The message shown in the frame
   */
  public BusyFrame(final String deviceName, final String dialedNumber) {
    init(deviceName, dialedNumber);
  }

  private void setupMainPanel(final String dialedNumber) {
    //
    // set up the big panel
    //
    mainPanelLayout = new GridBagLayout();
    mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
    mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
    mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

    //
    // set up the message label
    //
    final SVStyleLabel labelDeviceName =
        new SVStyleLabel(new SVNonConstantString(dialedNumber), SVStyle.FONT_CONNECTING, 0, SVStyle.COLOR_35_TAB_SELECTED_TEXT);
    //
    // set up the animation image
    //

    final ImageIcon connectingImageIcon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_CONNECTING_ANIMATION);
    final JLabel animationLabel = new JLabel(connectingImageIcon);

    //
    // assemble the master panel
    //
    mainPanel.add(labelDeviceName);
    mainPanel.add(animationLabel);

    // The label row has weighty 0 and the animation row 100, so all extra height goes to the
    // animation. Both stretch across the full width with 10-pixel insets.
    mainPanelLayout.setConstraints(labelDeviceName, new GridBagConstraints(
        0, 0, 1, 1, 100, 0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    mainPanelLayout.setConstraints(animationLabel, new GridBagConstraints(
        0, 1, 1, 1, 100, 100,
        GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

    setContentPane(mainPanel);
  }

  private void init(final String deviceName, final String dialedNumber) {
    setTitle(deviceName);
    setIconImage(SVStyle.getApplicationIcon());

    setupMainPanel(dialedNumber);
    this.setResizable(false);
    // Packing after the contents and the resizable flag are set sizes the frame to its final
    // layout. The placement below runs after pack, once the size is known.
    pack();

    //
    // center it
    //
    ComponentStyles.centerFrame(this);

    // The frame is shown as soon as it is built, so callers get it already visible and call end()
    // to remove it.
    show();
    addWindowListener(this);
  }

  public void end() {
    // This is the only place here that disposes the frame; the window listener methods are all
    // empty.
    dispose();
  }

  public void windowClosing(final java.awt.event.WindowEvent e) {
  }

  public void windowOpened(final java.awt.event.WindowEvent e) {
  }

  public void windowClosed(final java.awt.event.WindowEvent e) {
  }

  public void windowIconified(final java.awt.event.WindowEvent e) {
  }

  public void windowDeiconified(final java.awt.event.WindowEvent e) {
  }

  public void windowActivated(final java.awt.event.WindowEvent e) {
  }

  public void windowDeactivated(final java.awt.event.WindowEvent e) {
  }

  public static void main(final String[] args) {
    // DefaultApp.init() runs before the frame is built. Here the frame is created on the main thread
    // rather than through createBusyFrameSafely.
    DefaultApp.init();
    new BusyFrame();
  }
}
