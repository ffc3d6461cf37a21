/*
 * Debug entry point whose main prints 4200, the result of getMagicNumberTest(100) on
 * DebugManager's singleton, which multiplies 42 by 100.
 */
package lorlelin.util.classLoaderDebug;

public class ServerDebug2 {

    public static void main(String args[]) {

        System.out.println("ServerDebug1.main IT WORKS AGAIN222!!!"+DebugManager.getSingleton().getMagicNumberTest(100));
    }

    
}
