package lorlelin.service.internal.engine;

/**
 * Holds o entries only; the getters cast and fail on any other type.
 */
public class ReceiveRegister extends ServiceRegister {
    public ReceiveRegister() {
    }

    public ReceiveRegistree getReceiveRegistree(long callerID,
                                                             int registreeID) {
        return (ReceiveRegistree) super.get(callerID, registreeID);
    }

    public ReceiveRegistree getReceiveRegistree() {
        return (ReceiveRegistree) super.get();
    }

}
