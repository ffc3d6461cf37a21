package lorlelin.webTop.device.disksharing.diskClient.driveMounting;

/**
 * This interface holds together all the config parameters that a client (the disk manager) has
 * to supply, to identify a particular mountpoint request that has been made.
 *
 */
public interface DriveMountSpecifier
{
    public static final int STATUS_OLD = 1;
    public static final int STATUS_NEW = 2;
    public static final int STATUS_UNCHANGED = 3;
    /**
     * Char zero lies outside 'A'-'Z', so the manager returns it to mean that no letter was found,
     * and getIndex maps it to -1.
     */
    public static final char NO_DRIVE_LETTER = 0;


    /**
     * @return true if this mountpoint is associated with a drive-letter.
     */
    public boolean isMountDesired();

    /**
     * @return  a unique string representing the mountpoint.
     */
    public String getIdentifierStr();

    /**
     * @return the name of the mountpoint for displays purposes.
     */
    public String getDisplayName();

    /**
     * The SMB url for the mountpoint when activated by a client.
     */
    public String getSMBPath();

    /**
     * @return true if this drive should be considered healthy.
     */
    public boolean isHealthy();

}
