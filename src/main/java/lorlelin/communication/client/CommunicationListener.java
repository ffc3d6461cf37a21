package lorlelin.communication.client;

/**
 * This interface is the listener (observer) that listens to communication events and execute any
 * commands that the communication layer received from the server.
 */
public interface CommunicationListener
{

    /**Command received from the server*/
    public boolean executeCommand(Instruction command);
    
    /**Communication event passed from the communication layer*/
    public void communicationEvent(int id1, int id2, int id3, int id4);
}
