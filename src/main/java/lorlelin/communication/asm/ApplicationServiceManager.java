package lorlelin.communication.asm;

import java.util.Vector;

/**
 *  This class provides Application Service Management.
 *  The role of this class is to instantiate registered application services by class name
 *  and store the application service objects in the service list.
 */
public class ApplicationServiceManager {

    // Storing list of registered Application Services
    private Vector applicationServiceList = null;


    /**
     * Starts with room for 10 services and grows by 5 when full.
     */
    public ApplicationServiceManager() {
        applicationServiceList = new Vector(10,5);
    }


   /**
    * Register an application service.
    *
    * @param       applicationServiceName - the package and name of the registered application service.
    */
    public synchronized void addApplicationServiceModule(String applicationServiceName) throws Exception {
        // If the application service does not exist
        if (!isApplicationServiceAvailable(applicationServiceName)) {
            // Declare local variable to hold application service
            ApplicationService applicationService = null;

            // The name must be a fully qualified class with a public no-argument constructor;
            // loading, instantiation and ClassCastException failures propagate to the caller, and
            // nothing is registered.
            Class classToLoad = Class.forName (applicationServiceName);
            applicationService = (ApplicationService) classToLoad.newInstance ();

            if (applicationService != null) {
                // Initialize application service
                applicationService.init();

                // Add application service to the service list
                applicationServiceList.addElement(applicationService);
            }
            else {
                throw new Exception("Error in registering Application Service.");
            }
        }
    }



   /**
    * Remove an application service.
    *
    * @param       applicationServiceName - the package and name of the registered application service.
    */
    public synchronized void removeApplicationServiceModule(String applicationServiceName) throws Exception {
        // Services are keyed by exact class name, and add never stores a name twice, so at most
        // one element matches; an unknown name does nothing.
        Class asmClass = null;

        // Search through all available application service modules
        for (int x = 0; x < applicationServiceList.size(); x++) {
            // Get application service class
            asmClass = applicationServiceList.elementAt(x).getClass();

            // If the application service name is matched
            if (applicationServiceName.equals(asmClass.getName())) {
                // Remove the application service from the service list
                applicationServiceList.removeElementAt(x);

                // Stop after the removal, since removeElementAt shifts the later elements down.
                break;
            }
        }
    }



   /**
    * Check for application service availability.
    *
    * @param       applicationServiceName - the package and name of the registered application service.
    */
    private boolean isApplicationServiceAvailable(String applicationServiceName) {
        // Private and only called from the synchronized add method, so the list is already locked
        // here.
        Class asmClass = null;

        // Search through all available application service modules
        for (int x = 0; x < applicationServiceList.size(); x++) {
            // Get application service class
            asmClass = applicationServiceList.elementAt(x).getClass();

            // If the application service name is matched
            if (applicationServiceName.equals(asmClass.getName())) {
                return true;
            }
        }

        // Not matched
        return false;
    }



   /**
    * Get application service.
    *
    * @param       applicationServiceName - the package and name of the registered application service.
    */
    public synchronized ApplicationService getApplicationServiceModule(String applicationServiceName) throws Exception {
        // Lookup registers on demand: a missing service is loaded, initialised once, and then
        // found by the second call. If loading throws, the exception propagates and there is no
        // second call. The nested call re-enters the lock this thread already holds.
        ApplicationService applicationService = null;
        Class asmClass = null;

        // Search through all available application service modules
        for (int x = 0; x < applicationServiceList.size(); x++) {
            // Get application service
            applicationService = (ApplicationService)applicationServiceList.elementAt(x);

            // Get application service class
            asmClass = applicationService.getClass();

            // If the application service name is matched
            if (applicationServiceName.equals(asmClass.getName())) {
                // Return found application service
                return applicationService;
            }
        }

        // Not found in the service list, add it to the service list
        addApplicationServiceModule(applicationServiceName);

        // Recursively call this method until the service is found
        return getApplicationServiceModule(applicationServiceName);
    }


    /**
     * Prints each registered class name, then a "---" line marking the end of the list.
     */
    public void printServices() {
        for (int x = 0; x < applicationServiceList.size(); x++) {
            Class asmClass = null;

            asmClass = applicationServiceList.elementAt(x).getClass();
            System.out.println("ASM :: " + asmClass.getName());
        }
        System.out.println("ASM :: ---");
    }




   /**
    * Test ApplicationServiceManager class.
    */
    public static void main(String[] args) {
        ApplicationServiceManager serviceManager = new ApplicationServiceManager();
        ApplicationService applicationService = null;

        try {
            // Getting an unregistered name registers it, so the first listing shows it; after the
            // removal, the second listing shows only the end marker.
            applicationService = serviceManager.getApplicationServiceModule("lorlelin.communication.asm.ApplicationServiceModuleTest");

            serviceManager.printServices();

            serviceManager.removeApplicationServiceModule("lorlelin.communication.asm.ApplicationServiceModuleTest");

            serviceManager.printServices();

        }
        catch (Exception e) {
            System.out.println("Error Hello: " + e);
        }
   }
}
