package lorlelin.webTop.client.gui;

import lorlelin.ui.support.TrayIcon;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * This class manages the native library for the tray icon. It is a singleton since there can
 * be only one tray icon.
 * <p>There are actually two states of the tray icon. Their interaction is as follows:
 * <ul>
 * <li>The first state is whether the icon is to be enabled, disabled or still starting up.
 * The following methods set this state:
 * <ul>
 * <li> {@link #setEnabled(boolean)}
 * <li> {@link #setTrayIconStateWhenEnabled(int)}
 * </ul>
 * <li> The second state refers to whether there is a user who is logged in.
 * The following method modifies this state:
 * <ul>
 * <li> {@link #setLoggedIn(boolean)}
 * </ul>
 * </ul>
 * In either event, the appropriate icon and menu items are set. When the icon is disabled,
 * the associated library is closed so as to free up resources.
 */
public class WebtopTrayIcon{
  /**
   * There is no icon in the system tray.
   */
  private static int STATE_CLOSED = 1;

  /**
   * No user is logged in; login and stop are offered, manage and logout are disabled.
   */
  private static int STATE_LOGGED_OUT = 3;

  /**
   * A user is logged in; manage, logout and stop are offered, login is disabled.
   */
  private static int STATE_LOGGED_IN = 4;

  /**
   * Waiting for the user to start the application; the menu offers only the start and about items.
   */
  public static int STATE_WAITING_FOR_USER_ACTION_TRIGGER = 5;

  /**
   * The application is initializing; an initializing message is shown and double-click does nothing.
   */
  public static int STATE_INITIALIZING = 2;

  /**
   * Make no explicit state choice. When this state is set through {@link #setTrayIconStateWhenEnabled(int)},
   * the icon picks LOGGED_IN or LOGGED_OUT depending on whether a user is logged in.
   */
  public static int STATE_NORMAL = 6;

  private static WebtopTrayIcon webtopTrayIcon;

  private TrayIcon trayIcon;

  /**
   * Menu item for logging in. It is disabled while logged in.
   */
  public static final int MENU_ID_LOGIN = 10;

  /**
   * Menu item for logging out. It is disabled while not logged in.
   */
  public static final int MENU_ID_LOGOUT = 11;

  /**
   * Menu item for managing. It is disabled while not
   * logged in.
   */
  public static final int MENU_ID_MANAGE = 12;

  /**
   * Menu item for stopping the application.
   */
  public static final int MENU_ID_STOP = 13;

  /**
   * The separator between the manage item and the stop item.
   */
  public static final int MENU_ID_STOP_SEPARATOR = 50;

  /**
   * The start menu item shown while waiting for the user action trigger.
   */
  public static final int MENU_ID_USER_ACTION_TRIGGER = 18;

  /**
   * The about menu item shown while waiting for the user action trigger.
   */
  public static final int MENU_ID_USER_ACTION_ABOUT = 19;

  /**
   * Menu item id for details.
   */
  public static final int MENU_ID_DETAILS = 20;

  /**
   * Gets the singleton instance of this class. If there is not one already, a new one is created and the library loaded.
   * @return A reference to the single instance.
   */
  public synchronized static WebtopTrayIcon getSingleton(){
    // The library is loaded only when the singleton is first created. Later calls reuse both.
    if(webtopTrayIcon == null){
      webtopTrayIcon = new WebtopTrayIcon();
      TrayIcon.loadLibrary();
    }
    return webtopTrayIcon;
  }

  private WebtopTrayIcon(){
    trayIcon = TrayIcon.getTrayIcon();
  }

  public static void setTrayIconListener(lorlelin.ui.support.TrayIconListener listener){
    getSingleton().trayIcon.setTrayIconListener(listener);
  }

  /**
   * Whether the tray icon is to be shown. When false, the icon is removed and the library closed.
   */
  private static boolean isEnabled = false;

  private static boolean isLoggedIn = false;

  public static boolean isLoggedIn(){
    return isLoggedIn;
  }

  public static void setLoggedIn(boolean isLoggedIn)
  {
    WebtopTrayIcon.isLoggedIn = isLoggedIn;
    WebtopTrayIcon.updateTrayIconState();
  }

  public static boolean isEnabled(){
    return isEnabled;
  }

  public static void setEnabled(boolean isEnabled)
  {
    WebtopTrayIcon.isEnabled = isEnabled;
    WebtopTrayIcon.updateTrayIconState();
  }

  /**
   * The icon is refreshed from three inputs: the enabled flag, the requested state and the login
   * flag. Every setter must call this after changing its input.
   */
  private static void updateTrayIconState()
  {
    if(isEnabled){
      int state = stateWhenEnabled;
      if (state == STATE_NORMAL)
      {
          // In this case we basically ignore the "neutral" icon state parameter and
          // select the state based on whether we are logged in or not.
          //
          state = (isLoggedIn() ? STATE_LOGGED_IN : STATE_LOGGED_OUT);
      }
      getSingleton().setTrayIconInstanceState(state);
    }
    else{
      getSingleton().setTrayIconInstanceState(STATE_CLOSED);
    }
  }

  /**
   * Until setTrayIconStateWhenEnabled is called, enabling resolves to STATE_CLOSED, so no icon is
   * shown.
   */
  private static int stateWhenEnabled = STATE_CLOSED;

  /**
   * Set the state of the tray icon when it is enabled. This function must be called once before a tray
   * is shown.
   * @param newState
   */
  public static void setTrayIconStateWhenEnabled(int newState){
    stateWhenEnabled = newState;
    updateTrayIconState();
  }

  public static int getTrayIconStateWhenEnabled(){
    return stateWhenEnabled;
  }


  /**
   * The current state of the tray icon.
   */
  private int currentState = STATE_CLOSED;

  private int getTrayIconInstanceState(){
    return currentState;
  }

  /**
   * Moves the native icon to newState. Setting the current state again does nothing, so calling
   * this repeatedly is harmless.
   */
  private void setTrayIconInstanceState(int newState){
    if(newState == currentState) return; //bail out if no change
    // Closing removes the icon and closes the library. Any later state reopens it.
    if(newState == STATE_CLOSED){
        webtopTrayIcon.stopTrayIcon();
        currentState = STATE_CLOSED;
        return;
    }
    // The library is reopened only when coming from STATE_CLOSED, because closing shuts it.
    if(currentState == STATE_CLOSED){
      TrayIcon.openLibrary();
    }

    // These are the states where there is a login/logout menu item.
    //
    boolean currentLogInOrOut = ((currentState == STATE_LOGGED_IN) || (currentState == STATE_LOGGED_OUT));
    boolean newLogInOrOut = ((newState == STATE_LOGGED_IN) || (newState == STATE_LOGGED_OUT));
    boolean alreadyGoodMenuItems = currentLogInOrOut && newLogInOrOut; // Don't clobber menu items
    																//in states that share menu items.

    // We need to start over if we are changing menu states but not if we are
    // switching between states that share the same menu items.
    //
    boolean isRemovalNeeded = (currentState != STATE_CLOSED) && ! alreadyGoodMenuItems;

    if(isRemovalNeeded){
      trayIcon.removeAllMenuItems();
      trayIcon.removeIcon();
    }

    if(newState == STATE_INITIALIZING){
      	trayIcon.addIcon(UIStrings.getString(UIStrings.STRING_INITIALIZING).toString());
      	TrayIcon.setIsInitializing(true);
      	// -1 means a double-click triggers no menu item while initializing.
      	trayIcon.setDoubleClickMenuItem(-1);
    }

    if(newState == STATE_WAITING_FOR_USER_ACTION_TRIGGER){
        trayIcon.addIcon("PririTia: view your webcam anywhere");
        trayIcon.appendMenuItem("Start PririTia", MENU_ID_USER_ACTION_TRIGGER);
        trayIcon.appendMenuItem("About PririTia", MENU_ID_USER_ACTION_ABOUT);
        TrayIcon.setIsInitializing(false);
        trayIcon.enableMenuItem(true, MENU_ID_USER_ACTION_TRIGGER);
        trayIcon.enableMenuItem(true, MENU_ID_USER_ACTION_ABOUT);
        trayIcon.setDoubleClickMenuItem(MENU_ID_USER_ACTION_TRIGGER);
    }

    // Determine whether the normal logged in or out mode must take place,
    // and whether it was already set correctly to do that.
    //
    if(newLogInOrOut){
        // Menu items are built only when entering the login states from another state. Appending
        // them again would duplicate the entries.
        if(! alreadyGoodMenuItems){
          trayIcon.addIcon(UIStrings.getString(UIStrings.STRING_APPLICATION_TITLE).toString());
          trayIcon.appendMenuItem(UIStrings.getString(UIStrings.STRING_TRAY_ICON_MENU_LOGIN).toString(), MENU_ID_LOGIN);
          trayIcon.appendMenuItem(UIStrings.getString(UIStrings.STRING_TRAY_ICON_MENU_LOGOUT).toString(), MENU_ID_LOGOUT);
          trayIcon.appendMenuItem(UIStrings.getString(UIStrings.STRING_TRAY_ICON_MENU_MANAGE).toString(), MENU_ID_MANAGE);
          trayIcon.appendMenuSeparator(MENU_ID_STOP_SEPARATOR);
          trayIcon.appendMenuItem(UIStrings.getString(UIStrings.STRING_TRAY_ICON_MENU_STOP).toString(), MENU_ID_STOP);
        }
        TrayIcon.setIsInitializing(false);
        boolean isLoggedIn = (newState == STATE_LOGGED_IN);
        // Login is enabled only while logged out. Manage and logout are enabled only while logged
        // in.
        trayIcon.enableMenuItem(! isLoggedIn, MENU_ID_LOGIN);
        trayIcon.enableMenuItem(isLoggedIn, MENU_ID_MANAGE);
        trayIcon.enableMenuItem(isLoggedIn, MENU_ID_LOGOUT);
        if(isLoggedIn){
          trayIcon.setDoubleClickMenuItem(MENU_ID_MANAGE);
        }
        else{
          trayIcon.setDoubleClickMenuItem(MENU_ID_LOGIN);
        }
    }

    // The state is recorded last, because the checks above must compare against the previous
    // state.
    currentState = newState;
  }

  private void stopTrayIcon(){
    TrayIcon.getTrayIcon().removeIcon();
    TrayIcon.closeLibrary();
  }
}
