/*
 * Keeps a synchronized list of transmission IDs in which each ID appears at most once. Adding an
 * ID already present does nothing, and receiving an acknowledgement removes the matching ID if it
 * is there.
 */
package lorlelin.communication.databasecentral.a.a;

import java.util.Vector;

public class AcknowledgementTracker
{
	
	private Vector transmissionIDs = null;
	
	public AcknowledgementTracker()
	{
		transmissionIDs = new Vector();
	}//end constructor
	
	public void receiveAcknowlegment(int transmisionID)
	{
		removeTransmissionID(transmisionID);
	}//end receiveAcknowlegment(.)
	
	
	/**
	 * Scans the list in order and removes only the first match before returning. An ID that is not
	 * present leaves the list unchanged. The method is synchronized so the scan cannot interleave
	 * with an add.
	 */
	private synchronized void removeTransmissionID(int transmisionID)
	{
		for(int i = 0; i <transmissionIDs.size(); i++)
		{
			if(((Integer)transmissionIDs.elementAt(i)).intValue() == transmisionID)
			{
				transmissionIDs.removeElementAt(i);
				return;
			}
		}
		
	}//end removeTransmissionID(.)
	
	
	/**
	 * Because of the duplicate check, the vector never holds the same ID twice.
	 */
	private synchronized void addTransmissionID(int transmisionID)
	{
		for(int i = 0; i <transmissionIDs.size(); i++)
		{
			if(((Integer)transmissionIDs.elementAt(i)).intValue() == transmisionID)
				return;

		}
		
		transmissionIDs.addElement(new Integer(transmisionID));
	}//end addTransmissionID(.)
	
	
	
	
}
