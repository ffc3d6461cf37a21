/*
 * Holds one pointer action with its position, scroll amount and creation time. createInputMessage
 * sends actionType as MESSAGE_ID and converts x and y through the given RemoteWindow, so the
 * stored coordinates are the unconverted ones.
 */
package lorlelin.webTop.device.fastDesktop.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;

public class PointerEvent {
  public int actionType;
  public int x;
  public int y;
  public long timestamp;
  public boolean isReadyNow = false;
  public int scroll;


  public PointerEvent( int actionType, int x, int y, int scroll ) {
    this.actionType = actionType;
    this.x = x;
    this.y = y;
    this.scroll = scroll;
    this.timestamp = System.currentTimeMillis();
  }


  public Message createInputMessage(RemoteWindow remoteWindow) {
    Message message = CommunicationFactory.getSingleton().createMessage();

    message.addAttribute( "MESSAGE_ID", actionType );
    message.addAttribute( "POSITION_X", remoteWindow.toDeviceX(x) );
    message.addAttribute( "POSITION_Y", remoteWindow.toDeviceY(y) );
    message.addAttribute("SCROLL", scroll);

    return message;
  }
}
