package lorlelin.webTop.device.fastDesktop.a;

import lorlelin.service.b.Message;
import lorlelin.webTop.device.fastDesktop.ClipboardSynchronizer;

/**
 * The desktop device's side of the shared clipboard: the device owns its own clipboard, and its
 * updates go to the viewers with the desktop's messages (99840 to 99856), so nothing is sent here.
 */
public class DeviceClipboardSynchronizer extends ClipboardSynchronizer
{
    public DeviceClipboardSynchronizer()
    {
        isClient = false;
    }

    public Message makeServiceCall(Message msg)
    {
        return null;
    }

    public boolean sendUpdateMessage(Message msg)
    {
        return true;
    }

    public boolean isOwner()
    {
        return true;
    }

    public boolean isValidToTakeGlobalOwnership()
    {
        return true;
    }
}
