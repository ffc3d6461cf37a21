package lorlelin.service.device.translator;

import java.util.Vector;

/**
 * Holds TranslatorAgent objects, with at most one agent per device ID. Lookups scan the list
 * linearly.
 */
public class AgentRegister
{
	private Vector register = null;
	private Translator translator = null;
	
	/**
	 * Initializes the AgentRegister
	 */
	public void init(Translator newTranslator)
	{
		translator = newTranslator;
		register = new Vector(5,5);
	}
	
	/**Terminates the AgentRegister */
	public void terminate()
	{
		// Agents are only dropped from the list; nothing is sent to them.
		register.removeAllElements();
	}
	
	/**
	 * Adds the specified agent to the AgentRegister
	 * 
	 * @param agent
	 */
	public synchronized void addAgent(TranslatorAgent agent)
	{
		// An agent whose device ID is already registered is silently ignored, so the first agent
		// added for a device stays.
		if (getAgentIndex(agent.getDeviceID()) == -1)
		{
			try
			{
				register.addElement(agent);
			}
			catch (Exception e)
			{
				System.out.println("Error in adding agent: " + e);
			}	
		}
	}
	
	/** 
	 * Returns the index of agent with specified deviceID 
	 * otherwise returns -1 
	 */
	private synchronized int getAgentIndex(long deviceID)
	{
		TranslatorAgent agent = null;
		for (int i=0; i < register.size(); i++)
		{
			agent = (TranslatorAgent)register.elementAt(i);
			if (agent.getDeviceID() == deviceID)
				return i;
		}
		return -1;
	}

	/**
	 * Removes the agent with specified deviceID from the 
	 * AgentRegister.
	 * @param deviceID
	 */
	public synchronized void removeAgent(long deviceID)
	{
		int index = getAgentIndex(deviceID);
		if (index != -1)
			register.removeElementAt(index);
	}
	
	/**
	 * Gets the agent count in this AgentRegister
	 * @return
	 */
	public synchronized int getAgentCount()
	{
		return register.size();
	}	

	/**
	 * Gets the agent for the specified deviceID, otherwise
	 * null is returned.
	 * 
	 * @param deviceID
	 * @return
	 */
	public synchronized TranslatorAgent getAgent(long deviceID)
	{
		for (int i=0; i < register.size(); i++)
		{
			TranslatorAgent agent = (TranslatorAgent)register.elementAt(i);
			if (agent.deviceID == deviceID)
				return agent;
		}
		return null;
	}

	/**
	 * Gets the agent at the specified index of the AgentRegister
	 * 
	 * @param index
	 * @return TranslatorAgent
	 */
	public synchronized TranslatorAgent getAgentAt(int index)
	{
		// An index out of range returns null instead of throwing. A caller that iterates by count
		// while another thread removes agents gets null rather than an exception.
		if (index < register.size() && index >= 0)
			return (TranslatorAgent)register.elementAt(index);
		return null;
	}
		
}
