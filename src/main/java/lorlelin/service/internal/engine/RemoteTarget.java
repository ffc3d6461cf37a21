/*
 * Mutable holder for a source connection ID, a remote service engine ID and growable lists of
 * remote device and connection IDs; both scalars start at their type's minimum.
 */
package lorlelin.service.internal.engine;

public class RemoteTarget
{
	public RemoteTarget(){}
	
	public int sourceConnectionID = Integer.MIN_VALUE;
	
	public long remoteServiceEngineID = Long.MIN_VALUE;
	
	public lorlelin.util.b.LongVector remoteDeviceIDs = new lorlelin.util.b.LongVector(2, 2);
	
	public lorlelin.util.b.LongVector remoteConnectionIDs = new lorlelin.util.b.LongVector(2, 2);
}
