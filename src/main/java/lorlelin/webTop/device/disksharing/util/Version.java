/*
 * Holds a single integer constant, currently 2.
 */
package lorlelin.webTop.device.disksharing.util;

public class Version
{

    public static final int VERSION = 2;
}
