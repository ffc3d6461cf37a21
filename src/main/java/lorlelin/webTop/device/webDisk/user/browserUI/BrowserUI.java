package lorlelin.webTop.device.webDisk.user.browserUI;

/**
 * Has no fields, constructors or methods; instances carry no state.
 */
public class BrowserUI
{
} // end class BrowserUI
