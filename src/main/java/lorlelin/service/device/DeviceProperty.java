/*
 * Describes one named, typed property value tied to a service ID, with a getter for each
 * primitive, String and array type.
 */
package lorlelin.service.device;

public interface DeviceProperty {

    public static final int SHARED_PROPERTY_SERVICE_ID = -1;

    public long getAssociatedServiceID();
    
    public String getName();

    /**
     * PropertyStore reads this code to choose which getter holds the value: 0-4 and 8-10 for
     * single values, 16-20 and 24-26 for arrays, and any other code is skipped.
     */
    public int getType();
    
    public boolean getBooleanValue();
    public boolean[] getBooleanArrayValue();

    public byte getByteValue();
    public byte[] getByteArrayValue();

    public short getShortValue();
    public short[] getShortArrayValue();

    public int getIntValue();
    public int[] getIntArrayValue();
    
    public long getLongValue();
    public long[] getLongArrayValue();

    public float getFloatValue();
    public float[] getFloatArrayValue();
    
    public double getDoubleValue();
    public double[] getDoubleArrayValue();

    public String getStringValue();
    public String[] getStringArrayValue();
}
