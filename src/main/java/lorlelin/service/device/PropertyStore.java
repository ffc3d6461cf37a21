/*
 * Keeps device property values by name, updated in two steps: preparePropertyUpdate stages
 * incoming DeviceProperty values, then commitPropertyUpdate merges them into the committed store
 * or cancelPropertyUpdate drops them. The typed getters read only committed values. A name is
 * matched ignoring case, both in the getters and during the merge. Staged values stay invisible to
 * readers until commit is called.
 */
package lorlelin.service.device;

import java.util.Vector;

public class PropertyStore {

    /**
     * Parallel lists: the value for names[i] is values[i], so both are appended together and a
     * replace touches only values, keeping their sizes equal.
     */
    private Vector names = new Vector(10, 10);
    private Vector values = new Vector(10, 10);

    /**
     * Staging lists filled by preparePropertyUpdate; tempNames[i] pairs with tempValues[i] until
     * commit or cancel empties both.
     */
    private Vector tempNames = new Vector(10, 10);
    private Vector tempValues = new Vector(10, 10);

    /**
     * Every typed getter takes the same path: case-insensitive lookup, then an exact wrapper-type
     * check with no widening, so a value staged as type 3 (Integer) and read with getPropertyLong
     * throws "Incorrect property type".
     */
    public boolean getPropertyBoolean(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        // Reads the committed list only, so a value that is staged but not yet committed throws
        // "Property not found" if its name was never committed.
        Object o = values.elementAt(index);

        if (!(o instanceof Boolean)) {
            throw new Exception("Incorrect property type");
        }

        return ((Boolean)o).booleanValue();
    }

    /**
     * Succeeds only for a value staged with type code 1.
     */
    public byte getPropertyByte(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Byte)) {
            throw new Exception("Incorrect property type");
        }

        return ((Byte)o).byteValue();
    }

    /**
     * Succeeds only for a value staged with type code 2.
     */
    public short getPropertyShort(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Short)) {
            throw new Exception("Incorrect property type");
        }

        return ((Short)o).shortValue();
    }

    public int getPropertyInt(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Integer)) {
            throw new Exception("Incorrect property type");
        }

        return ((Integer)o).intValue();
    }

    /**
     * Succeeds only for type code 4; type 3 values are Integers and fail the check.
     */
    public long getPropertyLong(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Long)) {
            throw new Exception("Incorrect property type");
        }

        return ((Long)o).longValue();
    }

    public float getPropertyFloat(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Float)) {
            throw new Exception("Incorrect property type");
        }

        return ((Float)o).floatValue();
    }

    /**
     * Succeeds only for type code 9; type 8 values are Floats and fail the check.
     */
    public double getPropertyDouble(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof Double)) {
            throw new Exception("Incorrect property type");
        }

        return ((Double)o).doubleValue();
    }

    /**
     * Succeeds only for type code 10; array values, including String arrays from type 26, fail the
     * instanceof check.
     */
    public String getPropertyString(String name)
             throws Exception {
        int index = getPropertyIndex(name);

        if (index == -1) {
            throw new Exception("Property not found");
        }

        Object o = values.elementAt(index);

        if (!(o instanceof String)) {
            throw new Exception("Incorrect property type");
        }

        return (String)o;
    }

    /**
     * Returns the first case-insensitive match. Commit replaces the value of a name already
     * stored, so each name is held once.
     */
    private int getPropertyIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            String elementName = (String)names.elementAt(i);
            // The name must be non-null or equalsIgnoreCase throws NullPointerException; a null
            // stored name never matches. The scan is linear in the number of committed names.
            if (name.equalsIgnoreCase(elementName)) {
                return i;
            }
        }

        return -1;
    }

    public void preparePropertyUpdate(DeviceProperty[] updatedProperties) {
        // Entries are appended to whatever is already staged, so several prepare calls before one
        // commit accumulate.
        for (int i = 0; i < updatedProperties.length; i++) {
            DeviceProperty propertyUpdate = updatedProperties[i];
            int type = propertyUpdate.getType();
            // value type codes: scalars 0-10, arrays 16-26
            switch (type) {
                case 0:
                    tempValues.addElement(new Boolean(propertyUpdate.getBooleanValue()));
                    break;
                case 1:
                    tempValues.addElement(new Byte(propertyUpdate.getByteValue()));
                    break;
                case 2:
                    tempValues.addElement(new Short(propertyUpdate.getShortValue()));
                    break;
                case 3:
                    tempValues.addElement(new Integer(propertyUpdate.getIntValue()));
                    break;
                case 4:
                    tempValues.addElement(new Long(propertyUpdate.getLongValue()));
                    break;
                case 8:
                    tempValues.addElement(new Float(propertyUpdate.getFloatValue()));
                    break;
                case 9:
                    tempValues.addElement(new Double(propertyUpdate.getDoubleValue()));
                    break;
                case 10:
                    // A null string value makes new String throw NullPointerException before
                    // anything is added, ending the loop with earlier entries of this call still
                    // staged and both lists still aligned.
                    tempValues.addElement(new String(propertyUpdate.getStringValue()));
                    break;
                case 16:
                    // Array values are staged as the array objects returned by the getter, not
                    // wrapped.
                    tempValues.addElement(propertyUpdate.getBooleanArrayValue());
                    break;
                case 17:
                    tempValues.addElement(propertyUpdate.getByteArrayValue());
                    break;
                case 18:
                    tempValues.addElement(propertyUpdate.getShortArrayValue());
                    break;
                case 19:
                    tempValues.addElement(propertyUpdate.getIntArrayValue());
                    break;
                case 20:
                    tempValues.addElement(propertyUpdate.getLongArrayValue());
                    break;
                case 24:
                    tempValues.addElement(propertyUpdate.getFloatArrayValue());
                    break;
                case 25:
                    tempValues.addElement(propertyUpdate.getDoubleArrayValue());
                    break;
                case 26:
                    tempValues.addElement(propertyUpdate.getStringArrayValue());
                    break;
                default:
                    continue;
            }

            // Appended only after a value was staged, which keeps the pairing by index; the same
            // name twice in one update is staged twice.
            tempNames.addElement(propertyUpdate.getName());
        }
    }

    /**
     * Staged entries replace committed entries of the same name or are appended in their staging
     * order, then the staging area is emptied for the
     * next update.
     */
    public void commitPropertyUpdate() {
        // Worked example: committed Speed=1, staged SPEED=2, Mode=3, mode=4 gives Speed=2 with the
        // original spelling kept, and Mode appended as 3 then replaced by 4.
        for (int i = 0; i < tempNames.size(); i++) {
            Object name = tempNames.elementAt(i);
            Object value = tempValues.elementAt(i);
            // Searches the committed names, including any appended earlier in this same loop,
            // which is how a later duplicate overwrites an earlier one.
            int index = getPropertyIndex((String)name);
            if (index == -1) {
                names.addElement(name);
                values.addElement(value);
            } else {
                values.setElementAt(value, index);
            }
        }

        tempNames.removeAllElements();
        tempValues.removeAllElements();
    }

    /**
     * Discards everything staged since the last commit or cancel; committed values are left as
     * they were.
     */
    public void cancelPropertyUpdate() {
        tempNames.removeAllElements();
        tempValues.removeAllElements();
    }
}
