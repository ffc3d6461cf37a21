/*
 * Closes a connection off the caller's thread: the constructor queues itself on a named thread
 * pool, whose run calls the handler's internal termination and swallows any failure.
 */
package lorlelin.communication.server.nio;

import lorlelin.util.threadpool.ThreadBuffer;

public class ConnectionCloser implements Runnable
{
	private ConnectionHandler handlerNIO = null;
	public ConnectionCloser(ConnectionHandler handlerNIOL, String threadPoolName)
	{
		this.handlerNIO = handlerNIOL;
		// Nothing is scheduled when either argument is null.
		if (this.handlerNIO != null && threadPoolName != null)
		{
    		ThreadBuffer.get().execute(threadPoolName, this);
		}
	}
    public void run()
    {
        closeConnection(this.handlerNIO);
    }
    private void closeConnection(ConnectionHandler handlerNIO)
    {
    	try
    	{
    		((ConnectionHandlerNIO)handlerNIO).terminateDueInternalDetection();
    	}catch(Throwable t)
    	{
    	}
    }

}
