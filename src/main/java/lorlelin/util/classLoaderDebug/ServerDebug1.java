/*
 * Debug entry point whose static main only prints a confirmation line.
 */
package lorlelin.util.classLoaderDebug;

public class ServerDebug1 {
    
    
    public static void main(String args[]) {
        
        System.out.println("ServerDebug1.main IT WORKS!!!");
    }
}
