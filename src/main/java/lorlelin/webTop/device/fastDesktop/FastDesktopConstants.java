/*
 * Defines the integer message and service identifiers exchanged between a remote-desktop client
 * and a device, plus lock-key codes, debug flags and the ordered control levels. Identifiers are
 * grouped by direction and service; a service ID equals its request or notify message ID, and the
 * matching response or acknowledgement is that value plus one. Both sides must agree on these
 * exact values, so changing any of them breaks compatibility with the other side.
 */
package lorlelin.webTop.device.fastDesktop;

public class FastDesktopConstants
{
   /**
    * These are compile-time false constants, so logging guarded by them costs nothing at run time
    * until a flag is set true and the code is recompiled.
    */
   public final static boolean VERBOSE_TRANSMISSION = false;
    public final static boolean VERBOSE_CLIPBOARD = false;

   /**
    * The lock-key codes match the values of the same names in java.awt.event.KeyEvent.
    */
   public static final int VK_CAPS_LOCK = 20;

   /**
    * Scroll Lock key
    */
   public static final int VK_SCROLL_LOCK = 145;

   /**
    * Num Lock key
    */
   public static final int VK_NUM_LOCK = 144;

   // Client to device

   // Mouse buttons
   public static final int MESSAGE_ID_MOUSE_LEFT_DOWN    = 98688;
   /**
    * Each button's up code is its down code plus four, leaving 98691 unassigned.
    */
   public static final int MESSAGE_ID_MOUSE_MIDDLE_DOWN = 98689;
   public static final int MESSAGE_ID_MOUSE_RIGHT_DOWN   = 98690;
   public static final int MESSAGE_ID_MOUSE_LEFT_UP      = 98692;
   public static final int MESSAGE_ID_MOUSE_MIDDLE_UP   = 98693;
   public static final int MESSAGE_ID_MOUSE_RIGHT_UP     = 98694;
   public static final int MESSAGE_ID_MOUSE_SCROLL       = 98695;
   public static final int MESSAGE_ID_MOUSE_MOVE         = 98696;

   // Keyboard buttons
   public static final int MESSAGE_ID_KEY_DOWN           = 98704;
   public static final int MESSAGE_ID_KEY_UP             = 98705;
   public static final int MESSAGE_ID_KEY_DOWNUP             = 98706;

   public static final int MESSAGE_ID_REQUEST_CTLALTDEL      = 99079;
   public static final int MESSAGE_ID_RESPOND_CTLALTDEL      = 99080;


   //
   // device to client
   //

   // screen update
   public static final int MESSAGE_ID_SUBSCRIPTION_MATCH = 98816;
   public static final int MESSAGE_ID_SUBSCRIPTION_CREATION = 98817;

   // subscription request / response
   public static final int MESSAGE_ID_START_SUBSCRIPTION_REQUEST = 0x00000001;
   /**
    * Subscription start and stop use 1 and 2, far below all the other identifiers.
    */
   public static final int MESSAGE_ID_STOP_SUBSCRIPTION_REQUEST = 0x00000002;

   // Set color quality service
   public static final int SERVICE_ID_SET_COLOR_QUALITY                  = 99584;
   /**
    * For example, the color-quality service 99584 is requested with 99584 and answered with 99585;
    * the services below follow the same pattern.
    */
   public static final int MESSAGE_ID_REQUEST_SET_COLOR_QUALITY          = 99584;
   public static final int MESSAGE_ID_RESPOND_SET_COLOR_QUALITY          = 99585;

   // Set controller
   public static final int SERVICE_ID_SET_CONTROLLER                     = 99586;
   public static final int MESSAGE_ID_REQUEST_SET_CONTROLLER             = 99586;
   public static final int MESSAGE_ID_RESPOND_SET_CONTROLLER             = 99587;

   // Status update
   public static final int SERVICE_ID_STATUS_UPDATE                      = 99588;
   public static final int MESSAGE_ID_NOTIFY_STATUS_UPDATE               = 99588;
   public static final int MESSAGE_ID_ACK_STATUS_UPDATE                  = 99589;

   // Graphics update
   public static final int SERVICE_ID_GRAPHICS_UPDATE                    = 99590;
   public static final int MESSAGE_ID_GRAPHICS_UPDATE             = 99590;
   public static final int MESSAGE_ID_ACK_GRAPHICS_UPDATE                = 99591;

   // Raise pending restart flag
   public static final int SERVICE_ID_RAISE_PENDING_RESTART_FLAG         = 99592;
   public static final int MESSAGE_ID_REQUEST_RAISE_PENDING_RESTART_FLAG = 99592;
   public static final int MESSAGE_ID_RESPOND_RAISE_PENDING_RESTART_FLAG = 99593;

   // User info
   public static final int MESSAGE_ID_USER_INFO                          = 99594;

    // Clipboard sync not supported
    public static final int MESSAGE_ID_CLIPBOARD_SYNC_NOT_SUPPORTED        = 99600;

   // Clipboard support
   public static final int MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_DEVICE = 99840;
   public static final int MESSAGE_ID_NOTIFY_CLIPBOARD_OWNER_IS_CLIENT   = 99841;
   public static final int SERVICE_ID_CLIPBOARD_CONTENTS                 = 99842;
   public static final int MESSAGE_ID_REQUEST_CLIPBOARD_CONTENTS         = 99842;
   public static final int MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_STRING = 99846;
   public static final int MESSAGE_ID_RESPONSE_CLIPBOARD_CONTENTS_FILES  = 99847;
   public static final int MESSAGE_ID_NOTIFY_CONTROLLING_USER            = 99848;
   public static final int MESSAGE_ID_REQUEST_CLIPBOARD_CHUNK            = 99856;
   /**
    * Chunk request and response break the plus-one pattern: the response, 99850, is lower than the
    * request, 99856.
    */
   public static final int MESSAGE_ID_RESPONSE_CLIPBOARD_CHUNK           = 99850;

   /**
    * This and the next identifier sit among the service identifiers above, between 99594 and
    * 99600, rather than in the clipboard block.
    */
   public static final int MESSAGE_ID_CHOPPED_GRAPHICS_UPDATE             = 99596;

    public static final int MESSAGE_ID_CONFIRM_RECEIVED_DATA              = 99598;

   //************************************
   // CONTROL LEVEL STATES
   //************************************
   public static final int CONTROL_LEVEL_NONE    = 0;
   /**
    * Levels run from 0 for none to 3 for full; SubscriberInfo maps permissions onto them strongest
    * first and defaults to CONTROL_LEVEL_FULL.
    */
   public static final int CONTROL_LEVEL_VIEW    = 1;
   public static final int CONTROL_LEVEL_MOVE    = 2;
   public static final int CONTROL_LEVEL_FULL    = 3;
}
