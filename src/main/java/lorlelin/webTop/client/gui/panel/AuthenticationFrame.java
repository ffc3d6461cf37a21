package lorlelin.webTop.client.gui.panel;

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
import javax.swing.SwingUtilities;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.DialogEmailAuthenticationFailed;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTableResourceBundle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * The log-in frame: asks for the username and password, checks them with doAuthentication (the
 * subclass says against what), remembers them on success and tells its callback ({@link AuthenticationCallback}) how
 * the log-in ended. Only one log-in frame is open at a time.
 */
public abstract class AuthenticationFrame extends JFrame implements ActionListener, KeyListener, WindowListener {

  private static AuthenticationFrame currentAuthenticationFrame = null;

  private AuthenticationCallback callback;
  private String defaultUsername = null;
  private boolean isDone = false;
  private boolean isBusy = false;

  private JTextField usernameField;
  private JPasswordField passwordField;
  private SVStyleCheckBox saveAuthentication;
  private SVStyleButton okButton;
  private SVStyleButton cancelButton;

  /**
   * Checks the username and password; true when they are accepted. Runs outside the event thread.
   */
  protected abstract boolean doAuthentication(String username, String password);

  public static AuthenticationFrame getCurrentAuthenticationFrame() {
    return currentAuthenticationFrame;
  }

  public void setDefaultUsername(String username) {
    defaultUsername = username;
    if (usernameField != null) {
      usernameField.setText(username);
    }
  }

  /**
   * Builds and shows the frame; must run on the event thread.
   */
  public void showGUI(AuthenticationCallback callbackIn) {
    callback = callbackIn;
    setIconImage(SVStyle.getApplicationIcon());
    setTitle(StringTable.getString(StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_TITLE).toString());
    Container contents = getContentPane();
    contents.setLayout(new GridBagLayout());
    GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
    int indexY = 0;
    SVStyleLabel labelMessage = new SVStyleLabel(ImageUtilities.IMAGE_ICON_LOGIN, StringTable.STRING_LOGIN_DIALOG_BLURB, SVStyle.FONT_BLURB_STANDARD, 2);
    GridBagUtil.addComponent(labelMessage, contents, gbc, 0, indexY++, 3, 1);
    GridBagUtil.addComponent(new SVStyleLabel(StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_ENTER_USERNAME, SVStyle.FONT_BUTTON_STANDARD), contents, gbc, 0, indexY, 1, 1);
    usernameField = new JTextField(30);
    if (defaultUsername != null) {
      usernameField.setText(defaultUsername);
    }
    GridBagUtil.addComponent(usernameField, contents, gbc, 1, indexY++, 2, 1);
    GridBagUtil.addComponent(new SVStyleLabel(StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_ENTER_PASSWORD, SVStyle.FONT_BUTTON_STANDARD), contents, gbc, 0, indexY, 1, 1);
    passwordField = new JPasswordField(30);
    passwordField.setEchoChar('*');
    GridBagUtil.addComponent(passwordField, contents, gbc, 1, indexY++, 2, 1);
    saveAuthentication = new SVStyleCheckBox(StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_SAVE_USERNAME_AND_PASSWORD, SVStyle.FONT_BUTTON_STANDARD, false);
    GridBagUtil.addComponent(saveAuthentication, contents, gbc, 0, indexY++, 3, 1);
    okButton = new SVStyleButton(StringTable.STRING_OK, SVStyle.FONT_BUTTON_STANDARD);
    cancelButton = new SVStyleButton(StringTable.STRING_CANCEL, SVStyle.FONT_BUTTON_STANDARD);
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.EAST;
    GridBagUtil.addComponent(okButton, contents, gbc, 1, indexY, 1, 1);
    GridBagUtil.addComponent(cancelButton, contents, gbc, 2, indexY++, 1, 1);
    GridBagUtil.setColumnWeight(contents, 1, 1.0);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    usernameField.addKeyListener(this);
    passwordField.addKeyListener(this);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);
    pack();
    ComponentStyles.centerFrame(this);
    currentAuthenticationFrame = this;
    setVisible(true);
    if (defaultUsername != null) {
      passwordField.requestFocus();
    }
  }

  /**
   * Blocks the calling thread (not the event thread) until the frame has closed.
   */
  public void waitForResult() {
    while (!isDone) {
      ThreadUtil.snore(100);
    }
  }

  /**
   * Tells the user that the account's e-mail address is not verified yet and offers to send the
   * verification mail again.
   */
  public static void doEmailVerificationWarning(String username, String password) {
    DialogEmailAuthenticationFailed.doDialog(null, StringTableResourceBundle.STRING_AUTHENTICATION_GUI_NONVERIFIED_EMAIL_WARNING, username, password);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      onOK();
    } else if (e.getSource() == cancelButton) {
      onCancel();
    }
  }

  private void onOK() {
    if (isBusy || isDone) {
      return;
    }
    final String username = usernameField.getText().trim();
    final String password = new String(passwordField.getPassword());
    final boolean doSave = saveAuthentication.isSelected();
    if (username.length() == 0) {
      SVOptionPane.showMessageDialog(this, StringTableResourceBundle.STRING_NULL_USERNAME, StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_TITLE, 0);
      return;
    }
    isBusy = true;
    okButton.setEnabled(false);
    Thread authThread = new Thread("Authentication") {
      public void run() {
        final boolean isAuthenticated = doAuthentication(username, password);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (isAuthenticated && !isDone) {
              AuthenticationInfo.setDefaultInfo(username, password, AuthenticationInfo.getAuthenticatedUserItemID(), doSave);
            }
            authenticationFinished(isAuthenticated);
          }
        });
      }
    };
    authThread.start();
  }

  private void authenticationFinished(boolean isAuthenticated) {
    if (isDone) {
      return;
    }
    isBusy = false;
    okButton.setEnabled(true);
    if (isAuthenticated) {
      close(true);
      return;
    }
    passwordField.setText("");
    if (AuthenticationInfo.getAuthenticationErrorCode() == AuthenticationInfo.AUTH_ERROR_CANNOT_CONTACT_SERVER) {
      SVOptionPane.showMessageDialog(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_FAILED, StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_TITLE, 0);
      if (callback != null) {
        callback.authenticationNotAllowed();
      }
    } else {
      SVOptionPane.showMessageDialog(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_WRONG, StringTableResourceBundle.STRING_AUTHENTICATION_PROMPT_TITLE, 0);
      if (callback != null) {
        callback.authenticationAttemptedButFailed();
      }
    }
  }

  private void onCancel() {
    if (!isDone) {
      close(false);
    }
  }

  private void close(boolean isSuccessful) {
    isDone = true;
    if (currentAuthenticationFrame == this) {
      currentAuthenticationFrame = null;
    }
    dispose();
    if (callback != null) {
      callback.authenticationDone(isSuccessful);
    }
  }

  public void windowClosing(WindowEvent e) {
    onCancel();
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

  public void keyTyped(KeyEvent e) {
    if ((e.getKeyChar() == '\n') || (e.getKeyChar() == '\r')) {
      onOK();
    }
  }

  public void keyPressed(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }
}
