/*
 * Pairs a queued service with the receiver device IDs it targets.
 */
package lorlelin.service.internal.a.a;

import lorlelin.service.b.Service;

public class ServiceToCall
{
    public Service service;
    public long[] receiveIDs;
    
    public ServiceToCall()
    {
    }    
}
