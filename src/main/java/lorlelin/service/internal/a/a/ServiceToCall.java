package lorlelin.service.internal.a.a;

import lorlelin.service.b.g;

/**
 * Pairs one queued service with the device IDs it goes to.
 */
public class ServiceToCall
{
    public g service;
    public long[] receiveIDs;
    
    public ServiceToCall()
    {
    }    
}
