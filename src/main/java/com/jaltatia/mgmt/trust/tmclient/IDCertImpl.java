/*
 * Parses an identity certificate by reusing a signer certificate: setCertData wraps the text in a
 * SignerCertData for it, and the store details come from it.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;

/**
 * An identity certificate read from its Base64 DER text.
 */
public class IDCertImpl
    implements IDCert
{
    /** the certificate */
    private final SignerCert m_IDCert = new SignerCertImpl();

    /** {@inheritDoc} */
    @Override
    public boolean setCertData(final String a_Base64Text)
    {
        final SignerCertData data = new SignerCertData();
        data.setSignerCertBase64Text(a_Base64Text);
        return m_IDCert.setSignerCertData(data);
    }

    /** {@inheritDoc} */
    @Override
    public SignerCert getIDCert()
    {
        return m_IDCert;
    }

    /** {@inheritDoc} */
    @Override
    public TMStoreDetails getStoreDetails()
    {
        // Null until a caller sets details on the certificate from getIDCert(), since setCertData
        // leaves them alone.
        return m_IDCert.getStoreDetails();
    }
}
