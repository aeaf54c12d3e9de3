package com.jaltatia.mgmt.trust.data;

/**
 * A signer certificate: a trusted entry of a service's trust store.
 */
public class SignerCertData
{
    /** the entry alias */
    private String m_Alias;

    /** the Base64 DER certificate */
    private String m_SignerCertBase64Text;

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
     * Obtains the Base64 DER certificate.
     *
     * @return the Base64 DER certificate
     */
    public String getSignerCertBase64Text()
    {
        return m_SignerCertBase64Text;
    }

    /**
     * Sets the Base64 DER certificate.
     *
     * @param a_SignerCertBase64Text the Base64 DER certificate
     */
    public void setSignerCertBase64Text(final String a_SignerCertBase64Text)
    {
        m_SignerCertBase64Text = a_SignerCertBase64Text;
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
