package lorlelin.webTop.client.gui.panel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.ClientPropertyFile;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVPicturePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStringKeys;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * The intro frame the user application shows at start while the user has not chosen to hide it:
 * the welcome picture and the tray picture, a check box that hides it from then on, and the
 * button that closes it and goes on to the log-in.
 */
public class IntroFrame extends JFrame implements ActionListener, WindowListener {

  private SVStyleCheckBox hideIntroCheckBox;
  private SVStyleButton okButton;

  public static IntroFrame createAndShow() {
    IntroFrame frame = new IntroFrame();
    frame.setVisible(true);
    return frame;
  }

  public IntroFrame() {
    setIconImage(SVStyle.getApplicationIcon());
    setTitle(StringTable.getString(UIStringKeys.STRING_APPLICATION_TITLE).toString());
    SVPicturePanel mainPanel = new SVPicturePanel(new BorderLayout(), ImageUtilities.IMAGE_PICTURE_WELCOME_BACKDROP, SwingConstants.CENTER);
    mainPanel.add(new SVPicturePanel(new BorderLayout(), ImageUtilities.IMAGE_PICTURE_WELCOME_TRAY, SwingConstants.CENTER), BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setOpaque(false);
    hideIntroCheckBox = new SVStyleCheckBox(UIStringKeys.STRING_DONT_SHOW_MESSAGE_AGAIN, SVStyle.FONT_BUTTON_STANDARD, false);
    okButton = new SVStyleButton(StringTable.STRING_OK, SVStyle.FONT_BUTTON_STANDARD);
    okButton.addActionListener(this);
    buttonPanel.add(hideIntroCheckBox);
    buttonPanel.add(okButton);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    setContentPane(mainPanel);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    setSize(480, 360);
    ComponentStyles.centerFrame(this);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      close();
      if (!AuthenticationInfo.getIsAuthenticated()) {
        MainUserApp.getSingleton().doLogin();
      }
    }
  }

  private void close() {
    if (hideIntroCheckBox.isSelected()) {
      ClientPropertyFile userProperties = MainUserApp.getSingleton().getUserProperties();
      userProperties.setHideIntroScreen(true);
      userProperties.commitToFile();
    }
    dispose();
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
