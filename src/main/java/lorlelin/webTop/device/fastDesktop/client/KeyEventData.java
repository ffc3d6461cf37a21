/*
 * Holds one key press or release with its code and creation time, and turns it into a
 * communication Message carrying KEY_CODE and a MESSAGE_ID set to the key-down or key-up id
 * according to isDown.
 */
package lorlelin.webTop.device.fastDesktop.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

public class KeyEventData {
  int code;
  boolean isDown;
  long timestamp;
  /**
   * Never set in this class; it stays false unless other code changes it.
   */
  public boolean isReadyNow = false;


  public KeyEventData(int code, boolean isDown) {
    this.code = code;
    this.isDown = isDown;
    timestamp = System.currentTimeMillis();
  }


  public boolean getIsDown() {
    return isDown;
  }


  public int getCode() {
    return code;
  }


  public long getTimestamp() {
    return timestamp;
  }


  public Message createInputMessage() {
    int messageID = getIsDown()? FastDesktopConstants.MESSAGE_ID_KEY_DOWN : FastDesktopConstants.MESSAGE_ID_KEY_UP;

    Message message = CommunicationFactory.getSingleton().createMessage();

    message.addAttribute( "MESSAGE_ID", messageID );
    message.addAttribute( "KEY_CODE", code );

    return message;
  }
}
