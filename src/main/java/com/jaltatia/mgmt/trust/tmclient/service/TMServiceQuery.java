package com.jaltatia.mgmt.trust.tmclient.service;

import java.util.Properties;

/**
 * The key store and trust store settings of one service, as its CRD entry gives them. The store
 * passwords are handed out only for the service's credentials.
 */
public class TMServiceQuery
{
    /** the service name */
    private final String m_Service;

    /** the service CRD */
    private final Properties m_CRD;

    /**
     * Constructor
     *
     * @param a_Service the service name
     * @param a_CRD the service CRD
     */
    TMServiceQuery(final String a_Service, final Properties a_CRD)
    {
        m_Service = a_Service;
        m_CRD = a_CRD;
    }

    /**
     * Obtains the key store file.
     *
     * @return the key store path
     */
    public String getKeyStorePath()
    {
        return get("keyStore");
    }

    /**
     * Obtains the key store type.
     *
     * @return the key store type
     */
    public String getKeyStoreType()
    {
        return get("keyStoreType");
    }

    /**
     * Obtains the trust store file.
     *
     * @return the trust store path
     */
    public String getTrustStorePath()
    {
        return get("trustStore");
    }

    /**
     * Obtains the trust store type.
     *
     * @return the trust store type
     */
    public String getTrustStoreType()
    {
        return get("trustStoreType");
    }

    /**
     * Obtains the service's user.
     *
     * @return the user
     */
    public String getDefaultAuthUser()
    {
        return get("authUser");
    }

    /**
     * Obtains the service's passkey.
     *
     * @return the passkey
     */
    public String getDefaultAuthPasskey()
    {
        return get("authPasskey");
    }

    /**
     * Obtains the key store password.
     *
     * @param a_User the user
     * @param a_Passkey the user's passkey
     * @return the password
     * @exception TMServiceException
     *                if the credentials are not the service's
     */
    public String getKeyStorePassword(final String a_User, final String a_Passkey)
        throws TMServiceException
    {
        authenticate(a_User, a_Passkey);
        return get("keyStorePassword");
    }

    /**
     * Obtains the trust store password.
     *
     * @param a_User the user
     * @param a_Passkey the user's passkey
     * @return the password
     * @exception TMServiceException
     *                if the credentials are not the service's
     */
    public String getTrustStorePassword(final String a_User, final String a_Passkey)
        throws TMServiceException
    {
        authenticate(a_User, a_Passkey);
        return get("trustStorePassword");
    }

    private void authenticate(final String a_User, final String a_Passkey)
        throws TMServiceException
    {
        if ((a_User == null) || !a_User.equals(getDefaultAuthUser()) || (a_Passkey == null)
            || !a_Passkey.equals(getDefaultAuthPasskey()))
        {
            throw new TMServiceException("Invalid credentials for service " + m_Service);
        }
    }

    private String get(final String a_Key)
    {
        return m_CRD.getProperty(m_Service + "." + a_Key);
    }
}
