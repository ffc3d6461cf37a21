/*
 * Callback contract for verifying and executing instructions and for receiving communication
 * events carrying four ints.
 */
package lorlelin.communication.client;

public interface InstructionListener
  {
    public boolean verifyInstruction(Instruction inst);
    
    public boolean executeInstruction(Instruction inst);

    public void communicationEvent(int id, int value_a, int value_b,
        int value_c);
  }
