/*
 * Asks the user whether to send a named file. It reports the answer by setting isSendCancelled,
 * doSendWholeDirectory and doSendRecursively on the FileList it was given. The dialog is modal, so
 * a caller that shows it is blocked until dispose, after which those fields hold the choice.
 */
package lorlelin.util.io;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class SendFileConfirmDialog extends Dialog implements ActionListener {

  Panel panel1 = new Panel();
  Button cancelButton = new Button();
  Checkbox checkbox1 = new Checkbox();
  Checkbox checkbox2 = new Checkbox();
  Label label1 = new Label();
  Label label2 = new Label();
  Button sendButton = new Button();
  
  private FileList fileList;

  public SendFileConfirmDialog(FileList fileList,Frame frame, String fileName) {
    super(frame, "Send File Confirmation", true);
    this.fileList=fileList;
    // Lets processWindowEvent receive window events without registering a listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
      // Set after jbInit, because jbInit writes a placeholder into the same label.
      label2.setText(fileName);
      add(panel1);
      cancelButton.addActionListener(this);
      sendButton.addActionListener(this);
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }


  public void actionPerformed(ActionEvent e) {
    if (e.getSource()==cancelButton)
      cancel();
    
    if (e.getSource()==sendButton) {
      // Cleared explicitly so that a value left from an earlier cancel does not persist.
      fileList.isSendCancelled=false;
      // checkbox1 maps to the whole-directory flag and checkbox2 to recursion, matching their
      // labels.
      fileList.doSendWholeDirectory=checkbox1.getState();
      fileList.doSendRecursively=checkbox2.getState();
      dispose();
    }  
  }

  void jbInit() throws Exception {
    // There is no layout manager, so every component is placed by the fixed bounds below.
    panel1.setLayout(null);
    panel1.setSize(400, 300);
    cancelButton.setBounds(new Rectangle(22, 229, 127, 42));
    cancelButton.setName("CancelButton");
    cancelButton.setLabel("Cancel");
    checkbox1.setBounds(new Rectangle(75, 115, 225, 25));
    checkbox1.setLabel("Send ALL files in this directory");
    checkbox2.setBounds(new Rectangle(102, 152, 224, 26));
    checkbox2.setLabel("Send files in ALL subdirectories");
    label1.setBounds(new Rectangle(30, 16, 335, 43));
    label1.setFont(new Font("Dialog", 0, 16));
    label1.setText("Do you want to send this file?");
    label2.setBounds(new Rectangle(27, 54, 368, 29));
    label2.setName("fileNameText");
    label2.setText("<name of file>");
    sendButton.setBounds(new Rectangle(235, 229, 127, 42));
    sendButton.setName("SendButton");
    sendButton.setLabel("Send");
    panel1.add(cancelButton, null);
    panel1.add(label1, null);
    panel1.add(label2, null);
    panel1.add(checkbox1, null);
    panel1.add(checkbox2, null);
    panel1.add(sendButton, null);
  }

  // Closing the window counts as cancelling the send
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }
    // The event is still passed to the superclass after cancel has disposed the dialog.
    super.processWindowEvent(e);
  }

  void cancel() {
    fileList.isSendCancelled=true;
    dispose();
  }
  
}
