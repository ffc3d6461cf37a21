package lorlelin.communication.client;

import java.util.Vector;

import lorlelin.util.b.IntVector;

/**
 * This class encapsulates all Mio data.
 * It contains destination ID list, data sizes and data,
 * and the ID of the source of these data.
 */
public class DataPacket {
    // Source ID
    public int sourceID;

    // Store the default initial capacity and capacity increment value of instruction Vector
    private int initialInstructionNum = 16;
    /**
     * These defaults are always overwritten, because every constructor goes through init.
     */
    private int growthInstructionNum = 32;

    // Store the destination IDs
    public IntVector destinationIDList = null;

    // Maximum number of destinations.
    private static final int MAX_DESTINATION_ID_COUNT = 32767 + 1;

    // Initial size of the destination ID list.
    private static final int INITIAL_DESTINATION_ID_SIZE = 2;

    // Maximum number of instructions.
    public static final int MAX_INSTRUCTION_NUMBER = 16384;

    // Store data of this packet
    public Vector data = null;

    // Store data size of this packet
    public Vector dataSizes = null;


    /**
     * Constructor.
     *
     * @param sourceIDL The source ID.
     */
    public DataPacket(int sourceIDL) {
        // Integer.MIN_VALUE tells init to add no destination. Both Vectors start at capacity 1 and
        // grow by 1.
        init(Integer.MIN_VALUE, sourceIDL, 1, 1);
    }


    /**
     * Constructor.
     *
     * @param sourceIDL               The source ID.
     * @param initialInstructionNumL  Initial size of instruction Vector.
     * @param growthInstructionNumL   Growth size of instruction Vector.
     */
    public DataPacket(int sourceIDL, int initialInstructionNumL, int growthInstructionNumL) {
        // Sizes above the maximum fall back to a fixed capacity of the maximum instruction number
        if ((initialInstructionNumL > MAX_INSTRUCTION_NUMBER) || (growthInstructionNumL > MAX_INSTRUCTION_NUMBER)) {
            // If either size exceeds 16384, capacity becomes 16384 with increment 0, and a Vector
            // with increment 0 doubles when full. A negative initial size makes the Vector
            // constructor throw IllegalArgumentException.
            init(Integer.MIN_VALUE, sourceIDL, MAX_INSTRUCTION_NUMBER, 0);
        }
        else {
            init(Integer.MIN_VALUE, sourceIDL, initialInstructionNumL, growthInstructionNumL);
        }
    }


    /**
     * Constructor.
     *
     * @param destinationIDL The destination ID.
     * @param sourceIDL The source ID.
     */
    public DataPacket(int destinationIDL, int sourceIDL) {
        init(destinationIDL, sourceIDL, 1, 1);
    }


    /**
     * Constructor.
     *
     * @param destinationIDL          The destination ID.
     * @param sourceIDL               The source ID.
     * @param initialInstructionNumL  Initial size of instruction Vector.
     * @param growthInstructionNumL   Growth size of instruction Vector.
     */
    public DataPacket(int destinationIDL, int sourceIDL, int initialInstructionNumL, int growthInstructionNumL) {
        // Sizes above the maximum fall back to a fixed capacity of the maximum instruction number
        if ((initialInstructionNumL > MAX_INSTRUCTION_NUMBER) || (growthInstructionNumL > MAX_INSTRUCTION_NUMBER)) {
            init(destinationIDL, sourceIDL, MAX_INSTRUCTION_NUMBER, 0);
        }
        else {
            init(destinationIDL, sourceIDL, initialInstructionNumL, growthInstructionNumL);
        }
    }


    /**
     * INTERNAL USE ONLY.  Initializer is reused for all constructors.
     *   initialize all local variables through this method.
     */
    private void init(int destinationIDL, int sourceIDL, int initialInstructionNumL, int growthInstructionNumL) {
        // Create b array for destination IDs
        destinationIDList = new IntVector(INITIAL_DESTINATION_ID_SIZE);

        // Add the destination ID; Integer.MIN_VALUE means no destination
        if(destinationIDL != Integer.MIN_VALUE){
          // A destination of Integer.MIN_VALUE cannot be set through a constructor; only
          // addDestinationID can add it.
          addDestinationID(destinationIDL);
        }

        // Assign the source ID
        sourceID = sourceIDL;


        // Overwrite default values
        initialInstructionNum = initialInstructionNumL;
        growthInstructionNum = growthInstructionNumL;

        // Create instruction Vector
        data = new Vector(initialInstructionNum, growthInstructionNum);

        // Create dataSizes Vector
        dataSizes = new Vector(initialInstructionNum, growthInstructionNum);
    }


    /**
     * Add destination ID to this DataPacket
     *
     * @param destinationIDL The destination ID.
     * @return boolean Return true if the destination ID is added successfully, Otherwise, return false.
     */
    public boolean addDestinationID(int destinationIDL) {
        // If we reach max destination count
        if ((destinationIDList == null) || (destinationIDList.size() >= MAX_DESTINATION_ID_COUNT)) {
            // Also refuses after close(), because close nulls the list.
            return false;
        }

        // Add this destination IDL to the b
        destinationIDList.addElement(new Integer(destinationIDL));

        return true;
    }


    /**
     * Add instruction to this DataPacket.
     *
     * @param obj The data object to be stored.
     * @param size Data size of this object.
     * @return boolean Return true if the instruction is added successfully, Otherwise, return false.
     */
    public boolean addData(Object obj, int size) {
        // If it is OK to add more instructions
        if (isOKToAdd(size) == true) {
            // Add instruction
            data.addElement(obj);

            // Add data size
            dataSizes.addElement((new Integer(size)));

            // Report success
            return true;
        }
        else {
          // Report failure
          return false;
        }
    }


    /**
     * Check if it is OK to add more instruction
     *
     * @param dataSize Data size of this object.
     * @return boolean Return true if it is OK to add. Otherwise, return false.
     */
    private boolean isOKToAdd(int dataSize) {
        // If something is wrong
        if ((data == null) || (dataSizes == null)) {
            // After close() both Vectors are null, so every add is refused.
            return false;
        }

        // data and dataSizes are added in pairs, so index i of dataSizes is the size of data
        // element i. A source ID of -1 blocks all additions, and dataSize itself is never checked.
        return ((getInstructionNumber() < MAX_INSTRUCTION_NUMBER) && (sourceID != -1));
    }


    /**
     * get number of instructions in this DataPacket
     *
     * @return int Instruction Number
     */
    public int getInstructionNumber() {
        // Returns 0 after close().
        if (data != null) {
            return data.size();
        }
        else {
            return 0;
        }
    }


    /**
     * deallocate resources taken by this DataPacket
     */
    public void close() {
        // Must run at most once: a second call, or printData after it, dereferences the fields
        // nulled below.
        data.removeAllElements();
        dataSizes.removeAllElements();
        destinationIDList.removeAllElements();

        // Once nulled, addData and addDestinationID return false and getInstructionNumber returns
        // 0.
        data = null;
        dataSizes = null;
        destinationIDList = null;
    }


    /**
     * Print current queue values
     */
    public void printData() {
        System.out.println("----------- Data Packet ------------");

        System.out.println("Destination ID");
        System.out.println(destinationIDList.toString());

        System.out.println("Data Size");
        System.out.println(dataSizes.toString());

        System.out.println("Data");
        System.out.println(data.toString());

        System.out.println("DestinationID Count: " + destinationIDList.size());
        System.out.println("Instruction Count: " + data.size());

        System.out.println("----------- Data Packet (END) ------------");
    }


    public static void main(String[] args) {
        // Destination 8888, source 88888889, with no instructions, so the printout shows one
        // destination and an empty data list.
        DataPacket dataPacket = new DataPacket(8888, 88888889);
        dataPacket.printData();
    }
}
