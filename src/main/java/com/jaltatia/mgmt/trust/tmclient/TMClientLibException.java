package com.jaltatia.mgmt.trust.tmclient;

/**
 * Thrown when a trust service request cannot be made or its reply reports a failure.
 */
public class TMClientLibException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param a_Message the message
     */
    public TMClientLibException(final String a_Message)
    {
        super(a_Message);
    }

    /**
     * Constructor
     *
     * @param a_Message the message
     * @param a_Cause the cause
     */
    public TMClientLibException(final String a_Message, final Throwable a_Cause)
    {
        super(a_Message, a_Cause);
    }
}
