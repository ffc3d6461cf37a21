package lorlelin.communication.systemalert.a;

/**
 * A notifier target: a type constant and a destination. Two infos count as the same when compare()
 * returns true.
 */
public class NotifierInfo {
    public static final int TYPE_EMAIL = 1;

    public static final int TYPE_PAGER = 2;

    private int type = -1;

    private String destination = "";

    public NotifierInfo(int type, String destination) {
        this.type = type;
        this.destination = destination;
    }

    /**
     * Checks whether the type is email or not.
     * 
     * @return true if it is email; otherwise, return false.
     */
    public boolean isTypeEmail() {
        if (type == TYPE_EMAIL) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gets the constant type.
     * 
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Checks whether the type is pager or not.
     * 
     * @return true if it is pager; otherwise, return false.
     */
    public boolean isTypePager() {
        if (type == TYPE_PAGER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the destination, such as email address or pager number
     */
    public String getDestination() {
        return destination;
    }

    /**
     * Compare two NotifierInfos.
     * 
     * @param info1
     *            NotifierInfo 1
     * @param info2
     *            NotifierInfo 2
     * @return true if all the elements are equal, false otherwise.
     */
    public static boolean compare(NotifierInfo info1, NotifierInfo info2) {
        // Destination is compared ignoring case and type exactly, so (1, "Ops@Host") equals (1,
        // "ops@host") but not (2, "ops@host"). A null destination, or a null argument, throws
        // NullPointerException.
        if (info1.getDestination().equalsIgnoreCase(info2.getDestination())) {
            if (info1.getType() == info2.getType()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
