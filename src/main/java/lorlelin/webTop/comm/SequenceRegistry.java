package lorlelin.webTop.comm;

import java.util.Vector;

/**
 * Maintains sequences per subscriber device and subscriber internal device.
 */
public class SequenceRegistry {
	public static final int SEQUENCE_CODE = 836452130;

	private Vector seqences = null;

	/**
	 * The Vector starts with room for 8 entries and grows by 8.
	 */
	public SequenceRegistry() {
		seqences = new Vector(8, 8);
	}

	/**
	 * Never returns null. An unknown subscriber pair gets a new sequence, which is added and
	 * returned.
	 */
	public synchronized SubscriberSequence getSequence(
			long subscriberDeviceID, long subscriberInternalDeviceID) {
		SubscriberSequence seq = null;

		for (int i = 0; i < seqences.size(); i++) {
			seq = (SubscriberSequence) seqences.elementAt(i);

			// the followings are true if the sequence belongs to the given subscriber
			if (seq.getSubscriberDeviceID() == subscriberDeviceID
					&& seq.getSubscriberInternalDeviceID() ==
						subscriberInternalDeviceID) {
				return seq;
			}
		}

		// otherwise, add a new sequence to the registry and return it
		SubscriberSequence sequence =
			new SubscriberSequence(subscriberDeviceID, subscriberInternalDeviceID);
		seqences.addElement(sequence);
		return sequence;
	}

	/**
	 * The first call for an unknown pair creates its sequence and returns that sequence's first
	 * value.
	 */
	public synchronized int getNextSeq(
			long subscriberDeviceID, long subscriberInternalDeviceID) {
		SubscriberSequence seq = null;

		for (int i = 0; i < seqences.size(); i++) {
			seq = (SubscriberSequence) seqences.elementAt(i);

			// the followings are true if the sequence belongs to the given subscriber
			if (seq.getSubscriberDeviceID() == subscriberDeviceID
					&& seq.getSubscriberInternalDeviceID() ==
						subscriberInternalDeviceID) {
				i = seq.getNextSeq();
				return i;
			}
		}

		// otherwise, add a new sequence to the registry and return its next value
		SubscriberSequence sequence =
			new SubscriberSequence(subscriberDeviceID, subscriberInternalDeviceID);
		seqences.addElement(sequence);
		return sequence.getNextSeq();
	}

	/**
	 * Each pair has at most one entry, because entries are only added after a synchronized lookup
	 * miss. Removing the first match therefore removes it completely.
	 */
	public synchronized void removeSequence(
			long subscriberDeviceID, long subscriberInternalDeviceID) {
		SubscriberSequence seq = null;

		for (int i = 0; i < seqences.size(); i++) {
			seq = (SubscriberSequence) seqences.elementAt(i);

			// the followings are true if the sequence belongs to the given subscriber
			if (seq.getSubscriberDeviceID() == subscriberDeviceID
					&& seq.getSubscriberInternalDeviceID() ==
						subscriberInternalDeviceID) {
				seqences.removeElementAt(i);
				return;
			}
		}
	}
}
