package lorlelin.webTop.comm;

import java.io.Serializable;

/**
 * A key made of a subscriber ID and a subscriber internal ID.
 */
public class SubscriberKey implements Serializable {
	/**
	 * A fixed UID keeps serialized keys readable while the fields stay the same.
	 */
	static final long serialVersionUID = 3394226409145092746L;

	public long subscriberID;
	public long subsriberInternalID;

	public SubscriberKey(long subID, long subIntID) {
		subscriberID = subID;
		subsriberInternalID = subIntID;
	}
}
