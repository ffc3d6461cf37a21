/*
 * Callback for a drive letter, its specifier and an int state.
 */
package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

public interface DriveMountListener
{
    public void notifyState(char driveLetter, DriveMountSpecifier specifier, int state);
}
