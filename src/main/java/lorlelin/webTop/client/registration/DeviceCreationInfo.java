/*
 * Holds one device's registration fields and moves them over a binary data stream. The stream
 * constructor reads the fields in exactly the order write emits them (an int type, three
 * modified-UTF strings, two booleans), so the two must change together. NodeCreation builds these
 * records and writes a count followed by each record into its node creation request.
 */
package lorlelin.webTop.client.registration;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Contains the information required to register a device (except for the
 * device owner node which must be specified separately).
 */
public class DeviceCreationInfo
{
    public int type;
    public String name;
    public String description;
    public String properties;
    public boolean isAvailableOnline;
    public boolean isShownAsMine;

    /**
     * Construct one of these device creation informations.
     *
     * @param type             The type of the target device (ex: service, drive, desktop)
     * @param name             The short string name of the device, intended for GUIs
     * @param desc             A longer descriptive name of the device
     * @param properties       A string containing XML properties for the
     *                         specific device.
     * @param isAvailableOnLAN True if the device is available online.
     * @param isShownAsMine    True if the device should be shown as belonging to the owner.
     */
    public DeviceCreationInfo(
            int type,
            String name,
            String desc,
            String properties,
            boolean isAvailableOnLAN,
            boolean isShownAsMine)
    {
        this.type = type;
        this.name = name;
        this.description = desc;
        this.properties = properties;
        // The LAN-named parameter feeds isAvailableOnline; only the field value, not the parameter
        // name, reaches the stream.
        this.isAvailableOnline = isAvailableOnLAN;
        this.isShownAsMine = isShownAsMine;
    }

    /**
     * Constructs a device creation info from the data contained  in the stream
     *
     * @param dis The input stream over which to read the data
     * @throws Exception Thown if there is a problem reading the data
     */
    public DeviceCreationInfo(DataInputStream dis)
            throws Exception
    {
        // Any read failure, including a stream that ends early, propagates as an exception, so the
        // caller never receives a half-filled object.
        this.type = dis.readInt();
        this.name = dis.readUTF();
        this.description = dis.readUTF();
        this.properties = dis.readUTF();
        this.isAvailableOnline = dis.readBoolean();
        this.isShownAsMine = dis.readBoolean();
    }

    /**
     * Exports the device creation information over the stream.  This is currently done in binary.
     *
     * @param dos the stream over which to write the creation info
     * @return true on success
     */
    public boolean write(DataOutputStream dos)
    {
        // writeUTF throws on a null string and on a string whose encoded form exceeds 65535 bytes;
        // either case is caught below and reported as false, possibly after earlier fields have
        // already gone into the stream.
        try
        {
            dos.writeInt(type);
            dos.writeUTF(name);
            dos.writeUTF(description);
            dos.writeUTF(properties);
            dos.writeBoolean(isAvailableOnline);
            dos.writeBoolean(isShownAsMine);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
