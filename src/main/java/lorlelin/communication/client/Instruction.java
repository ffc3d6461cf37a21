/*
 * Carries one command: user, component, command and data type IDs are held privately, with public
 * fields for each possible payload type that callers fill and read directly. NULL, equal to
 * Integer.MIN_VALUE, marks an unset ID.
 */
package lorlelin.communication.client;

public class Instruction
  {
    public final static int NULL = -2147483648;

    private int componentID;

    private int commandID;

    private int dataTypeID;

    private int userID;

    public boolean boolData;

    public byte byteData;

    public short shortData;

    public int intData;

    public long longData;

    public float floatData;

    public double doubleData;

    public String stringData;

    public boolean[] boolArrayData;

    public byte[] byteArrayData;

    public short[] shortArrayData;

    public int[] intArrayData;

    public long[] longArrayData;

    public float[] floatArrayData;

    public double[] doubleArrayData;

    public String[] stringArrayData;

    public boolean[] boolPairData;

    public int[] intPairData;

    public float[] floatPairData;

    /**
     * The four IDs end up as the arguments; payload fields keep Java defaults until a caller sets
     * them.
     */
    public Instruction(int userID, int componentID, int commandID,
        int dataTypeID)
      {
        this.componentID = NULL;
        this.commandID = NULL;
        this.dataTypeID = NULL;
        this.userID = NULL;

        this.userID = userID;
        this.componentID = componentID;
        this.commandID = commandID;
        this.dataTypeID = dataTypeID;
      }

    /**
     * Only componentID decides this, so an instruction built with componentID NULL counts as empty
     * whatever its other IDs are.
     */
    public boolean isInstructionAvailable()
      {
        if (this.componentID == NULL)
          {
            return false;
          }
        return true;
      }

    /**
     * True only when the argument equals the stored data type ID.
     */
    public boolean isDataTypeAvailable(int dataTypeID)
      {
        if (this.dataTypeID == dataTypeID)
          {
            return true;
          }
        return false;
      }

    public void setUserID(int userID)
      {
        this.userID = userID;
      }

    public int getUserID()
      {
        return this.userID;
      }

    public void setComponentID(int componentID)
      {
        this.componentID = componentID;
      }

    public int getComponentID()
      {
        return this.componentID;
      }

    public void setCommandID(int commandID)
      {
        this.commandID = commandID;
      }

    public int getCommandID()
      {
        return this.commandID;
      }

    public void setDataTypeID(int dataTypeID)
      {
        this.dataTypeID = dataTypeID;
      }

    public int getDataType()
      {
        return this.dataTypeID;
      }
  }
