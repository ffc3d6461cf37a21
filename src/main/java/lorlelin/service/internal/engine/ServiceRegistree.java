package lorlelin.service.internal.engine;

/**
 * callerID and registreeID keep their MIN_VALUE sentinels until init. The isCalled flag here is
 * independent of CallRegistree.isCalled().
 */
public class ServiceRegistree {

    private long callerID = Long.MIN_VALUE;
    private int registreeID = Integer.MIN_VALUE;

    // whether this registree has been called
    private boolean isCalled = false;


    public ServiceRegistree() {

    }

    public void init(long callerIDL, int registreeIDL) {
        callerID = callerIDL;
        registreeID = registreeIDL;
    }

    /**
     * Marks whether this registree has been called
     * @param status boolean
     */
    public void setIsCalled(boolean status) {
        isCalled = status;
    }

    /**
     * Tells whether this registree has been called
     * @return boolean
     */
    public boolean getIsCalled() {
        return isCalled;
    }

    public long getCallerID() {
        return callerID;
    }

    public int getRegistreeID() {
        return registreeID;
    }


}
