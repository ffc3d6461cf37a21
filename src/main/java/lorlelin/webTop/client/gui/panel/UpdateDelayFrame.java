package lorlelin.webTop.client.gui.panel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTableResourceBundle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;

/**
 * The update-delay frame: an update is ready, and the user says in how many minutes it may be
 * installed (0: now). The device service waits for the answer (in milliseconds) and asks again
 * when the delay has passed.
 */
public class UpdateDelayFrame extends JFrame implements ActionListener, WindowListener {

  private static final int MINUTES_MAX = 24 * 60;
  private static final int MINUTES_STEP = 5;

  private JSpinner minutesSpinner;
  private SVStyleButton okButton;
  private volatile boolean isClosed = false;
  private volatile int resultingDelay = 0;

  public UpdateDelayFrame() {
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          setupGUI();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      isClosed = true;
    }
  }

  private void setupGUI() {
    setIconImage(SVStyle.getApplicationIcon());
    setTitle(StringTable.getString(StringTable.STRING_UPDATE_PROGRESS_TITLE).toString());
    JPanel mainPanel = new JPanel(new BorderLayout(8, 8));
    mainPanel.add(new SVStyleLabel(StringTableResourceBundle.STRING_UPDATE_TRANSITION_BODY, SVStyle.FONT_BLURB_STANDARD), BorderLayout.CENTER);
    JPanel choicePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    minutesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, MINUTES_MAX, MINUTES_STEP));
    okButton = new SVStyleButton(StringTable.STRING_OK, SVStyle.FONT_BUTTON_STANDARD);
    okButton.addActionListener(this);
    choicePanel.add(minutesSpinner);
    choicePanel.add(okButton);
    mainPanel.add(choicePanel, BorderLayout.SOUTH);
    setContentPane(mainPanel);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    pack();
    ComponentStyles.centerFrame(this);
    setAlwaysOnTop(true);
    setVisible(true);
  }

  /**
   * Blocks the calling thread (not the event thread) until the user has answered.
   */
  public void waitForFrameToClose() {
    while (!isClosed) {
      ThreadUtil.snore(200);
    }
  }

  /**
   * The chosen delay in milliseconds; 0 installs the update now.
   */
  public int getResultingDelay() {
    return resultingDelay;
  }

  private void close() {
    resultingDelay = ((Number)minutesSpinner.getValue()).intValue() * 60 * 1000;
    isClosed = true;
    dispose();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      close();
    }
  }

  public void windowClosing(WindowEvent e) {
    close();
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }
}
