package lorlelin.communication.asm;

import java.util.Vector;

/**
 *  This class is the default application service implementation.
 */
public class ApplicationService {
    // Default Constructor - Nothing to do here
    public ApplicationService() {
    }


   /**
    * Initialize application service.
    */
    public void init() {
        // Runs once, when the manager registers the service; subclasses override it and may call
        // this for the trace.
        System.out.println("%%% Application Service: init");
    }


    /**
     * The default does nothing but trace; subclasses read the instructions and add reply packets
     * to the collector.
     */
    public void service(Vector originalDestinationIDListL, Vector instructions, ResponseCollector response) {
        System.out.println("%%% Application Service: service");
    }
}
