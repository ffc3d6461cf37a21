/*
 * Typed view of ServiceRegister that casts its lookups to CallRegistree, so every entry must be a
 * CallRegistree or the cast throws ClassCastException.
 */
package lorlelin.service.internal.engine;

public class CallRegister extends ServiceRegister {

    public CallRegister() {
    }

    public CallRegistree getCallRegistree(long callerID, int registreeID) {
        return (CallRegistree)super.get(callerID, registreeID);
    }

    public CallRegistree getCallRegistree() {
        return (CallRegistree)super.get();
    }

}
