/*
 * Base for pipe discovery handlers that keeps a list of discovery listeners and tells them about
 * discovered pipes. Adding and removing listeners lock the list itself. fireDiscovery hands the
 * notification to the WorkDistributor singleton, so listeners are called on a worker thread rather
 * than the caller's. Subclasses supply getPipeType and startDiscoveryHandling, and they receive
 * the port and local routing agent id through the protected fields.
 */
package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PipeDiscoveryHandlerImpl implements PipeDiscoveryHandler
{
  protected static Logger log =
                        LoggerFactory.getLogger(PipeDiscoveryHandlerImpl.class);

  /**
   * Read once when the class loads, so later changes to the logger level do not affect it.
   */
  protected static final boolean DEBUG = log.isDebugEnabled();

  protected List listenerList;
  
  protected int port;
  
  protected RoutingAgentId localRoutingAgentId;

  
/**
 * Create a new instance of {@link PipeDiscoveryHandlerImpl} 
 */
  public PipeDiscoveryHandlerImpl()
  {
    listenerList = new ArrayList();
  }
  
  
	/**
	 * Create a new instance of {@link PipeDiscoveryHandlerImpl} 
	 * 
	 * @param localRoutingAgentId
	 * @param port
	 */
	  public PipeDiscoveryHandlerImpl(RoutingAgentId localRoutingAgentId, int port)
	  {
	    // Chained so listenerList is created before the other fields are set; port stays 0 under
	    // the other two constructors.
	    this();
	    this.port = port;
	    this.localRoutingAgentId = localRoutingAgentId;
	  }
  

	
	/**
	 * Create a new instance of {@link PipeDiscoveryHandlerImpl} 
	 * 
	 * @param localRoutingAgentId
	 */
	  public PipeDiscoveryHandlerImpl(RoutingAgentId localRoutingAgentId)
	  {
	    this();
	    this.localRoutingAgentId = localRoutingAgentId;
	  }
	  
  
  public void addDiscoveryListener(DiscoveryListener discoveryEventListener)
  {
    synchronized (listenerList)
    {
      listenerList.add(discoveryEventListener);
    }
  }

  
  
  public void removeDiscoveryListener(DiscoveryListener discoveryEventListener)
  {
    synchronized (listenerList)
    {
      listenerList.remove(discoveryEventListener);
    }
  }
  
  

  /**
   * Notifies all listeners of the discovered pipe on a worker thread.
   *
   * @param pipe
   */
  public void fireDiscovery(final Pipe pipe)
  {
    Runnable handler = new Runnable()
    {
      public void run()
      {
        List listeners;
        synchronized (listenerList)
        {
          // Copied under the lock so listeners run without holding it and can add or remove
          // listeners without disturbing this iteration.
          listeners = new ArrayList(listenerList);
        }
        for (Iterator it = listeners.iterator(); it.hasNext(); )
        {
          DiscoveryListener listener = (DiscoveryListener) (it.next());

          // Each listener gets its own event, typed TYPE_PIPE_DISCOVERY_HANDLER by the constructor
          // used, with this handler as its source.
          DiscoveryEvent event = new DiscoveryEvent(pipe.getRemoteRoutingAgentId(), pipe, PipeDiscoveryHandlerImpl.this);

          listener.handleDiscovery(event);
        }
      }
    };

    WorkDistributor workDistr = WorkDistributor.getWorkDistributorSingleton();
    workDistr.doWork(1, handler);

  }


}
