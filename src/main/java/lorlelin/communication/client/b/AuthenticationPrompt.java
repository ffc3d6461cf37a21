/*
 * Shows a Swing window asking for a proxy username and password, with a checkbox to save them, and
 * lets a non-GUI thread block until the user answers. The constructor builds a three-column grid
 * and registers the frame itself as action, key and window listener. getResponse then shows the
 * frame and polls isDone, which onOK and onCancel set before disposing the window. Callers read
 * getUsername, getPassword and getDoSave only after getResponse returns, because onOK fills them
 * just before the flag changes.
 */
package lorlelin.communication.client.b;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class AuthenticationPrompt extends JFrame implements ActionListener, KeyListener, WindowListener {



  /**
   * Stays null unless OK or Enter is used, and getResponse relies on that to tell an answer from a
   * cancel.
   */
  private String username = null;

  private String password = null;

  private boolean doSave = false;

  /**
   * Completion flag polled by getResponse and set by both onOK and onCancel, so closing the window
   * also releases the waiting caller.
   */
  private boolean isDone = false;


  private JTextField usernameField;

  private JPasswordField passwordField;

  private SVStyleButton okButton;

  private SVStyleButton cancelButton;

  private SVStyleCheckBox saveAuthentication;


  public AuthenticationPrompt() {
    super();
    setIconImage(SVStyle.getApplicationIcon());
    setTitle(UIStrings.getString(UIStrings.STRING_AUTHENTICATION_PROMPT_TITLE).toString());
    Container contents = getContentPane();
    GridBagLayout layout = new GridBagLayout();
    contents.setLayout(layout);
    GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
    // Row counter: post-increment advances only after the last component on a row, so each label
    // and its field share one row.
    int indexY = 0;
    SVStyleLabel labelMessage = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_LOGIN, UIStrings.STRING_AUTHENTICATION_PROMPT_PROXY_LOGIN, SVStyle.FONT_BLURB_STANDARD, 2);
    // The message spans all three columns of row 0.
    GridBagUtil.addComponent(labelMessage, contents, gbc, 0, indexY++, 3, 1);
    SVStyleLabel usernameLabel = new SVStyleLabel(UIStrings.STRING_AUTHENTICATION_PROMPT_ENTER_USERNAME, SVStyle.FONT_BUTTON_STANDARD);
    GridBagUtil.addComponent(usernameLabel, contents, gbc, 0, indexY, 1, 1);
    usernameField = new JTextField();
    usernameField.setColumns(30);
    GridBagUtil.addComponent(usernameField, contents, gbc, 1, indexY++, 2, 1);
    SVStyleLabel passwordLabel = new SVStyleLabel(UIStrings.STRING_AUTHENTICATION_PROMPT_ENTER_PASSWORD, SVStyle.FONT_BUTTON_STANDARD);
    GridBagUtil.addComponent(passwordLabel, contents, gbc, 0, indexY, 1, 1);
    passwordField = new JPasswordField();
    passwordField.setColumns(30);
    passwordField.setEchoChar('*');
    GridBagUtil.addComponent(passwordField, contents, gbc, 1, indexY++, 2, 1);
    saveAuthentication = new SVStyleCheckBox(UIStrings.STRING_AUTHENTICATION_PROMPT_SAVE_USERNAME_AND_PASSWORD, SVStyle.FONT_BUTTON_STANDARD, true);
    GridBagUtil.addComponent(saveAuthentication, contents, gbc, 0, indexY++, 3, 1);
    cancelButton = new SVStyleButton(UIStrings.STRING_CANCEL, SVStyle.FONT_BUTTON_STANDARD);
    okButton = new SVStyleButton(UIStrings.STRING_OK, SVStyle.FONT_BUTTON_STANDARD);
    // Switching fill to vertical keeps the two buttons at their natural width, and the east anchor
    // pushes them right on the last row.
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.EAST;
    GridBagUtil.addComponent(okButton, contents, gbc, 1, indexY, 1, 1);
    GridBagUtil.addComponent(cancelButton, contents, gbc, 2, indexY++, 1, 1);
    GridBagUtil.setColumnMinWidth(contents,1,40);
    // Column 1 takes all extra horizontal space when the frame grows.
    GridBagUtil.setColumnWeight(contents, 1, 1.0);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    // Only the two fields and the OK button get the key listener, so Enter submits from those
    // components but not while Cancel has focus.
    usernameField.addKeyListener(this);
    passwordField.addKeyListener(this);
    okButton.addKeyListener(this);
    addWindowListener(this);
    pack();
    ComponentStyles.centerFrame(this);
  }


  /**
   * Blocks the calling thread and checks isDone every 100 ms through ThreadUtil.snore. It must not
   * run on the Swing event thread, or the button and key events that set the flag could never be
   * dispatched. Returns true only after OK, because username is then non-null even when the field
   * is empty (getText gives "").
   */
  public boolean getResponse() {
    show();
    while (!isDone) {
      ThreadUtil.snore(100);
    }
    return (username != null);
  }


  public boolean getDoSave() {
    return doSave;
  }


  public String getUsername() {
    return username;
  }


  public String getPassword() {
    return password;
  }


  /**
   * The frame listens to both buttons, so the event source decides which handler runs.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      onOK();
    }
    if (e.getSource() == cancelButton) {
      onCancel();
    }
  }


  private void onCancel() {
    isDone = true;
    dispose();
  }


  /**
   * Fills username, password and doSave before setting isDone, which is the order the waiting
   * caller depends on.
   */
  private void onOK() {
    username = usernameField.getText();
    password = new String(passwordField.getPassword());
    doSave = saveAuthentication.isSelected();
    isDone = true;
    dispose();
  }


  public void windowOpened(WindowEvent e) {
  }


  public void windowIconified(WindowEvent e) {
  }


  public void windowDeiconified(WindowEvent e) {
  }


  public void windowActivated(WindowEvent e) {
  }


  public void windowDeactivated(WindowEvent e) {
  }


  public void windowClosed(WindowEvent e) {
  }


  /**
   * Closing the window counts as a cancel: username stays null, so getResponse returns false.
   */
  public void windowClosing(WindowEvent e) {
    onCancel();
  }


  public void keyPressed(KeyEvent e) {
  }


  public void keyReleased(KeyEvent e) {
  }


  /**
   * Enter arrives as either a line feed or a carriage return, and both submit just like the OK
   * button.
   */
  public void keyTyped(KeyEvent e) {
    if ((e.getKeyChar() == '\n') || (e.getKeyChar() == '\r')) {
      onOK();
    }
  }


}
