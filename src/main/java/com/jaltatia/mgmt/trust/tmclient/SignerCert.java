package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;

import java.security.cert.X509Certificate;

/**
 * A signer certificate with the store that holds it.
 */
public interface SignerCert
{
    /**
     * Reads the certificate from its data.
     *
     * @param a_Data the signer certificate data
     * @return false if the data holds no certificate
     */
    boolean setSignerCertData(SignerCertData a_Data);

    /**
     * Obtains the certificate.
     *
     * @return the certificate
     */
    X509Certificate getX509CertData();

    /**
     * Obtains the details of the store that holds the certificate.
     *
     * @return the store details
     */
    TMStoreDetails getStoreDetails();

    /**
     * Sets the details of the store that holds the certificate.
     *
     * @param a_StoreDetails the store details
     */
    void setStoreDetails(TMStoreDetails a_StoreDetails);
}
