package com.priritia.jmx.a.a;

/**
 * The management interface of SecurityChangeSecretKey: replaces a participant's secret key.
 */
public interface SecurityChangeSecretKeyMBean
{
    /**
     * Generates a new secret key for the named participant in place of the one in use, and
     * returns a short report.
     */
    public String changeSecretKey(String participantName);
}
