package com.jaltatia.mgmt.trust.notification;

/**
 * Tells that a service's key store or trust store has been changed.
 */
public class TrustServiceEvent
{
    /**
     * The store that was changed.
     */
    public enum Type
    {
        /** the key store: an identity certificate and its key */
        KEY_PAIR,
        /** the trust store: the signer certificates */
        TRUST_STORE
    }

    /** the store that was changed */
    private final Type m_Type;

    /** the service whose store was changed */
    private final String m_Service;

    /**
     * Constructor
     *
     * @param a_Type the store that was changed
     * @param a_Service the service whose store was changed
     */
    public TrustServiceEvent(final Type a_Type, final String a_Service)
    {
        m_Type = a_Type;
        m_Service = a_Service;
    }

    /**
     * Obtains the store that was changed.
     *
     * @return the event type
     */
    public Type getType()
    {
        return m_Type;
    }

    /**
     * Obtains the service whose store was changed.
     *
     * @return the service name
     */
    public String getService()
    {
        return m_Service;
    }
}
