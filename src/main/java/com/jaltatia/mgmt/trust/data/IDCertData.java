package com.jaltatia.mgmt.trust.data;

/**
 * An identity certificate: a key store entry of a service.
 */
public class IDCertData
{
    /** the entry alias */
    private String m_Alias;

    /** the Base64 DER certificate (for addIDCert_PKCS12, a Base64 PKCS#12 file) */
    private String m_IDCertBase64Text;

    /** whether this is the service's default certificate */
    private boolean m_DefaultCert;

    /** the store details */
    private TMStoreDetails m_StoreDetails;

    /**
     * Obtains the entry alias.
     *
     * @return the entry alias
     */
    public String getAlias()
    {
        return m_Alias;
    }

    /**
     * Sets the entry alias.
     *
     * @param a_Alias the entry alias
     */
    public void setAlias(final String a_Alias)
    {
        m_Alias = a_Alias;
    }

    /**
     * Obtains the Base64 DER certificate (for addIDCert_PKCS12, a Base64 PKCS#12 file).
     *
     * @return the Base64 DER certificate (for addIDCert_PKCS12, a Base64 PKCS#12 file)
     */
    public String getIDCertBase64Text()
    {
        return m_IDCertBase64Text;
    }

    /**
     * Sets the Base64 DER certificate (for addIDCert_PKCS12, a Base64 PKCS#12 file).
     *
     * @param a_IDCertBase64Text the Base64 DER certificate (for addIDCert_PKCS12, a Base64 PKCS#12 file)
     */
    public void setIDCertBase64Text(final String a_IDCertBase64Text)
    {
        m_IDCertBase64Text = a_IDCertBase64Text;
    }

    /**
     * Obtains whether this is the service's default certificate.
     *
     * @return whether this is the service's default certificate
     */
    public boolean isDefaultCert()
    {
        return m_DefaultCert;
    }

    /**
     * Sets whether this is the service's default certificate.
     *
     * @param a_DefaultCert whether this is the service's default certificate
     */
    public void setDefaultCert(final boolean a_DefaultCert)
    {
        m_DefaultCert = a_DefaultCert;
    }

    /**
     * Obtains the store details.
     *
     * @return the store details
     */
    public TMStoreDetails getStoreDetails()
    {
        return m_StoreDetails;
    }

    /**
     * Sets the store details.
     *
     * @param a_StoreDetails the store details
     */
    public void setStoreDetails(final TMStoreDetails a_StoreDetails)
    {
        m_StoreDetails = a_StoreDetails;
    }
}
