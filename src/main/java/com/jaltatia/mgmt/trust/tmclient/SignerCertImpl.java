/*
 * Turns Base64 DER text into an X.509 certificate and keeps it with store details that are set
 * separately; getX509CertData returns null until setSignerCertData succeeds.
 */
package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * A signer certificate read from its Base64 DER text.
 */
public class SignerCertImpl
    implements SignerCert
{
    /** the certificate */
    private X509Certificate m_Certificate;

    /** the details of the store that holds it */
    private TMStoreDetails m_StoreDetails;

    /** {@inheritDoc} */
    @Override
    public boolean setSignerCertData(final SignerCertData a_Data)
    {
        try
        {
            // The MIME decoder skips line breaks and other non-Base64 characters, so line-wrapped
            // text decodes too.
            m_Certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(a_Data.getSignerCertBase64Text())));
            return true;
        }
        catch (final Exception e)
        {
            // Any failure, including null data, null text or bad Base64, returns false and keeps
            // the certificate from any earlier successful call.
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public X509Certificate getX509CertData()
    {
        return m_Certificate;
    }

    /** {@inheritDoc} */
    @Override
    public TMStoreDetails getStoreDetails()
    {
        return m_StoreDetails;
    }

    /** {@inheritDoc} */
    @Override
    public void setStoreDetails(final TMStoreDetails a_StoreDetails)
    {
        m_StoreDetails = a_StoreDetails;
    }
}
