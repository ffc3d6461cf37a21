package lorlelin.service.internal.engine;

/**
 * Holds o entries only; the getters cast and fail on any other type.
 */
public class ReceiveRegister extends ServiceRegister {
    public ReceiveRegister() {
    }

    public o getReceiveRegistree(long callerID,
                                                             int registreeID) {
        return (o) super.get(callerID, registreeID);
    }

    public o getReceiveRegistree() {
        return (o) super.get();
    }

}
