/*
 * A modal yes/no dialog that lists the absolute paths of the files about to be reported and lets
 * the user type a message to send with them. Everything is built and shown from the constructor,
 * and because the dialog is modal the constructor returns only after it is disposed. The caller
 * then reads getIsApproved and getMessage, as Reporter.doReport does. Pressing No or closing the
 * window leaves approval false; only Yes sets it true.
 */
package lorlelin.util.reporter;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * This is the go/nogo gui for the reporter page. 
 */
public class ReporterApprovalGui extends JDialog implements ActionListener, WindowListener {

  /**
   * Stays false unless Yes is pressed, so any other way of closing the dialog counts as a refusal.
   */
  private boolean isApproved = false;
  SVStyleButton buttonNo;
  SVStyleButton buttonYes;
  JTextArea editMessage;

  /**
   * Expects a non-null array with non-null elements; a null element would throw
   * NullPointerException when its path is read.
   */
  private static String[] getFullPaths(File[] files) {
    String[] filenames = new String[files.length];
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      filenames[i] = file.getAbsolutePath();
    }
    return filenames;
  }
  
  public boolean getIsApproved() {
    return isApproved;
  }
  public String getMessage() {
   return editMessage.getText();
  }

  public ReporterApprovalGui(JDialog owner, File[] files) {
    // Passing true makes the dialog modal, so the show() call in init blocks this constructor
    // until the user answers.
    super(owner, true);
    init(files);
  }
  public ReporterApprovalGui(JFrame owner, File[] files) {
    super(owner, true);
    init(files);
  }


  public void init(File[] files) {
    String[] filenames = getFullPaths(files);
    setTitle(UIStrings.getString(UIStrings.STRING_REPORTER_APPROVAL_GUI_TITLE).toString());
    SVStyleLabel                listTitle   = new SVStyleLabel(UIStrings.STRING_REPORTER_APPROVAL_GUI_LIST_TITLE, SVStyle.FONT_BUTTON_STANDARD);
    JList list = new JList(filenames);
    buttonYes = new SVStyleButton(UIStrings.STRING_YES, SVStyle.FONT_BUTTON_STANDARD);
    buttonNo = new SVStyleButton(UIStrings.STRING_NO, SVStyle.FONT_BUTTON_STANDARD);
    editMessage = new JTextArea(4, 60);
    SVStyleLabel               labelInfo        = new SVStyleLabel(UIStrings.STRING_REPORTER_APPROVAL_GUI_INFO, SVStyle.FONT_BUTTON_STANDARD);
    SVStyleLabel                labelApproval   = new SVStyleLabel(UIStrings.STRING_REPORTER_APPROVAL_GUI_APPROVAL, SVStyle.FONT_BUTTON_STANDARD);
    SVStyleLabel labelEditTitle = new SVStyleLabel(UIStrings.STRING_REPORTER_APPROVAL_GUI_EDIT_TITLE, SVStyle.FONT_BUTTON_STANDARD);
    
    Container contents = getContentPane();
    contents.setLayout(new GridBagLayout());
    GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();

    // indexY moves down one row after each full-width component; Yes and No share the last row, so
    // only the No call advances it.
    int indexY = 0;
    GridBagUtil.addComponent(listTitle, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(list, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(labelInfo, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(labelEditTitle, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(editMessage, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(labelApproval, contents, gbc, 0, indexY++, 2, 1);
    GridBagUtil.addComponent(buttonYes, contents, gbc, 0, indexY, 1, 1, 13, 3);
    GridBagUtil.addComponent(buttonNo, contents, gbc, 1, indexY++, 1, 1, 13, 3);
    GridBagUtil.setColumnWeight(contents, 0, 1.0);
    buttonNo.addActionListener(this);
    buttonYes.addActionListener(this);
    addWindowListener(this); 
    pack();
    // show() runs last, after every listener is attached and pack() has sized the window to its
    // components, since for a modal dialog it does not return until dispose.
    show();
  }
  public void windowClosing(WindowEvent e) {
    // Closing from the window frame is treated the same as pressing No.
    isApproved = false;
    dispose();
  }
  public void windowActivated(WindowEvent e) {}

  public void windowClosed(WindowEvent e) {}

  public void windowDeactivated(WindowEvent e) {}

  public void windowDeiconified(WindowEvent e) {}

  public void windowIconified(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == buttonNo) {
      isApproved = false;
      dispose();
    }
    if (e.getSource() == buttonYes) {
      isApproved = true;
      dispose();
    }
  }
  
  public static void main(String[] args) {
    JFrame owner = new JFrame();
    File file = new File("logFile.txt");
    File[] files = new File[1];
    files[0] = file;
    ReporterApprovalGui reporterApprovalGui = new ReporterApprovalGui(owner, files);
    // Reached only after the dialog has closed; the typed text is still readable from the text
    // area after dispose.
    System.out.println("String: " + reporterApprovalGui.getMessage());
  }
}
