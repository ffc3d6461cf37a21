/*
 * Debug entry point whose main prints a confirmation line, then the value that getMonitoredCanId
 * returns from ManageDiagAgent's shared instance.
 */
package lorlelin.util.classLoaderDebug;

import lorlelin.communication.server.manage.ManageDiagAgent;

public class ServerDebug3 {
    
    public static void main(String args[]) {
        System.out.println("ServerDebug3.main IT WORKS!!!");
    
        System.out.println("ServerDebug3.main monitoredCanId = "+ManageDiagAgent.getInstance().getMonitoredCanId());
    }
}
