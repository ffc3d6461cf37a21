/*
 * Implements the listener callbacks by printing a trace line for each one. The two modify
 * callbacks and the first switch step read the current settings back from the processor, so
 * setPropertyProcessor must have supplied it before any of them runs.
 */
package lorlelin.communication.databasecentral.client.b;

import lorlelin.communication.databasecentral.server.ServerConfigReader;

public class PrintingPropertyListener implements PropertyListener
{
	private PropertyProcessor processor = null;
	
	public void setPropertyProcessor(PropertyProcessor p)
	{
		System.out.println("*** PropertyImplementer: setPropertyProcessor");
		this.processor = p;
	}
	
	public void terminate()
	{
		System.out.println("*** PropertyImplementer: terminate");
	}
	
	public void modifyDatabaseSetting()
	{
		System.out.println("*** PropertyImplementer: modifyDatabseSetting");
		ServerConfigReader.printProperties(processor.getDatabaseSetting());		
	}
	
	public void modifyConnectionPoolSetting()
	{
		System.out.println("*** PropertyImplementer: modifyConnectionPoolSetting");
		ServerConfigReader.printProperties(processor.getConnectionPoolSetting());
	}
	
	public void getReadyToSwitch(int maximumTime)
	{
		// The processor stores the new setting before calling this step, so the master printed
		// here is the incoming one.
		System.out.println("*** PropertyImplementer: gerReadyToSwitch (STEP 1): " + processor.getDatabaseSetting().getMaster());
	}
	
	public void performSwitch(int maximumTime)
	{
		System.out.println("*** PropertyImplementer: performSwitch (STEP 2)");
	}
	
}
