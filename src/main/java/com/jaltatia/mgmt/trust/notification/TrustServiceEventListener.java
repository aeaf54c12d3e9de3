package com.jaltatia.mgmt.trust.notification;

/**
 * Told of each change to a service's key store or trust store.
 */
public interface TrustServiceEventListener
{
    /**
     * Tells of a change to a service's store.
     *
     * @param a_Event the event
     */
    void serviceUpdated(TrustServiceEvent a_Event);
}
