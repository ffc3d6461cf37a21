package lorlelin.communication.databasecentral.client.b;

/**
 * Callbacks carry no data. Implementations read the current values back through the processor
 * given to setPropertyProcessor.
 */
public interface PropertyListener
{
	public void setPropertyProcessor(PropertyProcessor processor);
	
	public void terminate();
	
	public void modifyDatabaseSetting();
	public void modifyConnectionPoolSetting();	
	
	//Called after the processor has stored the new database setting.
	public void getReadyToSwitch(int maximumTime);
	//Completes a switch prepared by getReadyToSwitch.
	public void performSwitch(int maximumTime);
}
