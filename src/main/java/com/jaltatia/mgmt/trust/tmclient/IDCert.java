package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMStoreDetails;

/**
 * An identity certificate with the store that holds it.
 */
public interface IDCert
{
    /**
     * Reads the certificate from its Base64 DER text.
     *
     * @param a_Base64Text the certificate text
     * @return false if the text holds no certificate
     */
    boolean setCertData(String a_Base64Text);

    /**
     * Obtains the identity certificate.
     *
     * @return the certificate
     */
    SignerCert getIDCert();

    /**
     * Obtains the details of the store that holds the certificate.
     *
     * @return the store details
     */
    TMStoreDetails getStoreDetails();
}
