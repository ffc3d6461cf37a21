/*
 * Application service that walks a vector of Instruction objects. For those sent to component 1
 * with command 0, it traces the value held in the field that matches the instruction's data type
 * code. Boolean and integer instructions also produce fixed reply DataPackets addressed to the
 * instruction's user ID, which are queued on the shared ResponseCollector for the caller to
 * gather. Any exception while handling one instruction is traced, and the loop moves on to the
 * next one.
 */
package lorlelin.communication.asm;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.CommunicationClient;

/**
 *  This application service traces the data of each instruction by data type
 *  and answers boolean and integer data with test responses.
 */
public class DataTypeReadService extends ApplicationService {
    public DataTypeReadService() {
    }


    /**
     * Only delegates to ApplicationService.init, which prints a startup line.
     */
    public void init() {
        super.init();
    }


    /**
     * The destination ID list argument is not read; replies are addressed from each instruction's
     * own user ID instead.
     */
    public void service(Vector originalDestinationIDListL, Vector instructions, ResponseCollector response) {
        Instruction instruction = null;

        for (int x = 0; x < instructions.size(); x++) {
            instruction = (Instruction)instructions.elementAt(x);

            // Get the component ID and command ID
            int componentID = instruction.getComponentID();
            int commandID = instruction.getCommandID();

            try {
                // Instructions for any other component or command are skipped without any trace.
                if ((componentID == 1) && (commandID == 0)) {
                    // The data type codes are tested by separate if statements rather than an else
                    // chain, but each compares the same code, so at most one branch runs per
                    // instruction.
                    if (instruction.getDataType() == 0) {
                        boolean bool = instruction.boolData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Boolean: " + bool);

                        {
                            // The user ID becomes the packet's destination and -100000 its source
                            // ID; four booleans alternating true and false go into a single
                            // packet.
                            DataPacket dataPacket = new DataPacket(instruction.getUserID(),-100000);
                            CommunicationClient.addBoolean(dataPacket, 1, 0, true);
                            CommunicationClient.addBoolean(dataPacket, 1, 0, false);
                            CommunicationClient.addBoolean(dataPacket, 1, 0, true);
                            CommunicationClient.addBoolean(dataPacket, 1, 0, false);

                            response.addResponse(dataPacket);
                        }
                    }

                    if (instruction.getDataType() == 1) {
                        byte data = instruction.byteData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Byte: " + data);
                    }

                    if (instruction.getDataType() == 2) {
                        short data = instruction.shortData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read short: " + data);
                    }

                    if (instruction.getDataType() == 3) {
                        int i = instruction.intData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Integer: " + i);

                        {
                            // Two packets are built: with an incoming value of 5, the first holds
                            // 1005 three times and the second holds 6005 four times; for values
                            // near Integer.MAX_VALUE the addition wraps around.
                            DataPacket dataPacket = new DataPacket(instruction.getUserID(),-100000);
                            CommunicationClient.addInt(dataPacket, 1, 0, 1000+i);
                            CommunicationClient.addInt(dataPacket, 1, 0, 1000+i);
                            CommunicationClient.addInt(dataPacket, 1, 0, 1000+i);

                            // ResponseCollector silently drops packets once it holds 254, so
                            // either of these adds can be lost if the collector is nearly full.
                            response.addResponse(dataPacket);

                            dataPacket = new DataPacket(instruction.getUserID(),-100000);
                            CommunicationClient.addInt(dataPacket, 1, 0, 6000+i);
                            CommunicationClient.addInt(dataPacket, 1, 0, 6000+i);
                            CommunicationClient.addInt(dataPacket, 1, 0, 6000+i);
                            CommunicationClient.addInt(dataPacket, 1, 0, 6000+i);

                            response.addResponse(dataPacket);
                        }
                    }

                    if (instruction.getDataType() == 4) {
                        long data = instruction.longData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read long: " + data);
                    }

                    if (instruction.getDataType() == 8) {
                        float f = instruction.floatData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Float: " + f);
                    }

                    if (instruction.getDataType() == 9) {
                        double data = instruction.doubleData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read double: " + data);
                    }

                    if (instruction.getDataType() == 17) {
                        byte[] arr = instruction.byteArrayData;
                        // The stream is only used to report the array length through available();
                        // a null array throws here and is handled by the catch below.
                        ByteArrayInputStream arrStream= new ByteArrayInputStream(arr);
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Array of Byte, size: " + arrStream.available());
                    }

                    if (instruction.getDataType() == 10) {
                        String s = instruction.stringData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read String: " + s);
                    }

                    if (instruction.getDataType() == 67) {
                        // Assumes at least two elements; a shorter array raises an index exception
                        // that is caught below.
                        int[] intPair = instruction.intPairData;
                        lorlelin.communication.CommunicationChannel.trace("$$$$$$$$$$$$$$$$$$$$$$ Read Integer Pair: " +
                              intPair[0] + "," + intPair[1]);
                    }
                }
            }
            catch(Exception e) {
                // Catching per instruction keeps one bad instruction from stopping the rest of the
                // batch.
                lorlelin.communication.CommunicationChannel.trace("Error in servicing command:" + e);
            }
        }
    }
}
