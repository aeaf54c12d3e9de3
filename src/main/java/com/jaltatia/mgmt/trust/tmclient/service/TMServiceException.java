package com.jaltatia.mgmt.trust.tmclient.service;

/**
 * Thrown when a service's settings cannot be read or its credentials do not match.
 */
public class TMServiceException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param a_Message the message
     */
    public TMServiceException(final String a_Message)
    {
        super(a_Message);
    }
}
