package com.jaltatia.mgmt.trust.data;

import java.util.List;

/**
 * The signer certificates of one service's trust store.
 */
public class TSignerStore
{
    /** the store details */
    private TMStoreDetails m_StoreDetails;

    /** the signer certificates */
    private List<SignerCertData> m_SignerCertDataList;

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

    /**
     * Obtains the signer certificates.
     *
     * @return the signer certificates
     */
    public List<SignerCertData> getSignerCertDataList()
    {
        return m_SignerCertDataList;
    }

    /**
     * Sets the signer certificates.
     *
     * @param a_SignerCertDataList the signer certificates
     */
    public void setSignerCertDataList(final List<SignerCertData> a_SignerCertDataList)
    {
        m_SignerCertDataList = a_SignerCertDataList;
    }
}
