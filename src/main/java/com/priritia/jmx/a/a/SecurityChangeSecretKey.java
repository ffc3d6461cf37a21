package com.priritia.jmx.a.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.SecurityAgent;

/**
 * Client-side MBean (registered by ClientJmx) that has the security agent generate a new secret
 * key for a participant.
 */
public class SecurityChangeSecretKey implements SecurityChangeSecretKeyMBean
{
    public String changeSecretKey(String participantName)
    {
        try
        {
            SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
            securityAgent.generateSecretKey(new ParticipantId(participantName), true);
            return "The secret key of " + participantName + " is changed.";
        } catch (Exception e)
        {
            return "Changing the secret key of " + participantName + " failed: " + e;
        }
    }
}
