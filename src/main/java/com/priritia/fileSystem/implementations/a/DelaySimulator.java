package com.priritia.fileSystem.implementations.a;

import java.util.List;

/**
 * An implementation of  FileSystemInterface that intercepts various
 * file events and applies an automatic artificial delay so they can be
 * queued up for an amount of time until their delay has elapsed.
 * <p>
 * To use it, pass in the FileSystemInterface to decorate during construction.
 * </p>
 * Introducing this decorator on top of an existing FileSystemInterface
 * causes sent fileActions to be intercepted and queued up for transit in the
 * time frame determined by the delay calculator.
 * <p>
 * Received fileActions traveling upwards through the hierarchy are then
 * treated the same way.  Received fileActions are queued up inside the delay object
 * until the transit time has elapsed.  Then they are passed on to its listeners.
 * </p>
 */
public class DelaySimulator extends com.priritia.fileSystem.FileSystemDecorator {
    
    private DelayCalculator delayCalculator = null;
    /**
     * Shared singleton, so lists from every DelaySimulator go through one queue and one worker
     * thread.
     */
    private FileActionQueueManager queueManager = FileActionQueueManager.getInstance();
    
    /**
     * Construct a delaySimulator with an implementation of FileSystemInterface and the
     * default LAN environment.
     * @param fileSystem
     */
    public DelaySimulator(com.priritia.fileSystem.FileSystemInterface fileSystem) {
        super(fileSystem);
        // Delays for both directions come from this calculator; setNetworkEnv changes its
        // environment later.
        this.delayCalculator = new DelayCalculator(NetworkEnvFactory.getDefaultLanEnv());
    }
    
    /**
     * Construct a DelaySimulator based on an 
     * implementation of FileSystemInterface and an artificial
     * network environment.
     * @param fileSystem
     * @param networkEnv
     */
    public DelaySimulator(com.priritia.fileSystem.FileSystemInterface fileSystem, NetworkEnvironment networkEnv) {
        super(fileSystem);
        this.delayCalculator = new DelayCalculator(networkEnv);
    }

    /**
     * Queues the sent fileActions with the delay calculated by the delay
     * calculator in the current environment.
     */
    public void sendFileActions(List fileActions) {
        // calculate the delay in the sending direction.
        long delayMs = this.delayCalculator.getDelayRequestListMs(
            fileActions);

        // add it to the queue manager.
        queueManager.addRequestList(this, fileActions, delayMs);
    }

    /**
     * Sends received fileActions up the chute with a delay calculated based on the
     * calculator.
     */
    public void receiveFileActions(List fileActions) {
        // calculate the delay in the receiving direction.
        long delayMs = this.delayCalculator.getDelayResponseListMs(
            fileActions);

        // add it to the queue manager.
        queueManager.addResponseList(this, fileActions, delayMs);
    }
    
    /**
     * Performs the actual parent send operation after a delay.
     * @param fileActions
     */
    void sendToLowerLevel(List fileActions) {
        // Runs on the queue manager's worker after the delay; calling super skips this class's own
        // queuing, which would otherwise delay the list again without end.
        super.sendFileActions(fileActions);
    }
    
    /**
     * Performs the actual parent receive operation after a delay.
     * @param fileActions
     */
    void sendToUpperLevel(List fileActions) {
        // Same as sendToLowerLevel, upward: super passes the list on to listeners without another
        // delay.
        super.receiveFileActions(fileActions);
    }

    /**
     * Sets the network environment (artificial) so that the amount of delay
     * can be pre-determined.  This artificial environment depicts 
     * characteristics of a network that is useful for test cases.
     */
    public void setNetworkEnv(NetworkEnvironment networkEnv) {
        // Only delays computed after this call change; lists already queued keep their wake-up
        // times.
        this.delayCalculator.setNetworkEnv(networkEnv);
    }
}
