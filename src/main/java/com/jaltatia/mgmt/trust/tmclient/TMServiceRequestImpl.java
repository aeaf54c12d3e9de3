package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The trust service of this node: performs each operation on the key stores and trust stores of the
 * services that the CRD processor reads. Every reply ends with a footer: 0, or 1 and a description
 * of what failed, in which case nothing was changed.
 */
public class TMServiceRequestImpl
    implements TMServiceRequest
{
    /** the description of the operations this service does not perform */
    private static final String NOT_APPLICABLE = "Operation not applicable";

    /** the signature algorithm of certificate requests and self-signed certificates */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /** the size of new RSA keys */
    private static final int KEY_SIZE = 2048;

    /** the validity of the self-signed certificate a new key holds until its signed one is set */
    private static final long SELF_SIGNED_VALIDITY_DAYS = 365;

    /** the CRD processor */
    private final TMClientCRDProcessor m_Processor;

    /**
     * The work of an operation.
     */
    private interface Operation
    {
        /**
         * Performs the operation.
         *
         * @param a_Request the decoded request
         * @param a_Reply receives the reply objects
         * @exception Exception if the operation fails
         */
        void perform(TMServiceRequestEncoderDecoder a_Request, TMServiceRequestEncoderDecoder a_Reply)
            throws Exception;
    }

    private TMServiceRequestImpl(final TMClientCRDProcessor a_Processor)
    {
        m_Processor = a_Processor;
    }

    /**
     * Creates the trust service of this node.
     *
     * @param a_Processor
     *            the CRD processor, which reads and writes the stores
     * @param a_Listener
     *            the listener, which the processor tells of each change
     * @return the trust service
     */
    public static TMServiceRequestImpl createInstance(final TMClientCRDProcessor a_Processor,
        final TrustServiceEventListener a_Listener)
    {
        return new TMServiceRequestImpl(a_Processor);
    }

    /** {@inheritDoc} */
    @Override
    public String getIDCertList(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> addIDCerts(request, null, reply));
    }

    /** {@inheritDoc} */
    @Override
    public String getSignerCertList(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            for (final String service : getServices(request))
            {
                getSignerCerts(service, null).forEach(reply::encodeObject);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String getTSignerStoreList(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            for (final String service : getServices(request))
            {
                final TSignerStore store = new TSignerStore();
                store.setStoreDetails(getStoreDetails(service));
                store.setSignerCertDataList(getSignerCerts(service, null));
                reply.encodeObject(store);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String getExpiringIdentityCertificates(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> addIDCerts(request, getDate(request), reply));
    }

    /** {@inheritDoc} */
    @Override
    public String getExpiringSignerCertificates(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final Date notAfter = getDate(request);

            for (final String service : getServices(request))
            {
                getSignerCerts(service, notAfter).forEach(reply::encodeObject);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String addSignerCert(final String a_Request)
    {
        return perform(a_Request,
            (request, reply) -> addSignerCert(getRequired(request, SignerCertData.class), false));
    }

    /** {@inheritDoc} */
    @Override
    public String deleteSignerCert(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final SignerCertData data = getRequired(request, SignerCertData.class);
            final String service = getService(data.getStoreDetails());
            final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.TRUST_STORE);

            if ((data.getAlias() == null) || !store.isCertificateEntry(data.getAlias()))
            {
                throw unknownAlias(data.getAlias(), service);
            }

            store.deleteEntry(data.getAlias());
            m_Processor.saveStore(service, TrustServiceEvent.Type.TRUST_STORE, store);
        });
    }

    /** {@inheritDoc} */
    @Override
    public String generateCSRForAdd(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final IDCertData data = getRequired(request, IDCertData.class);
            final String subject = getRequired(request, String.class);
            final String service = getService(data.getStoreDetails());
            final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);

            if ((data.getAlias() == null) || store.containsAlias(data.getAlias()))
            {
                throw new TMClientLibException("Alias " + data.getAlias() + " is missing or already used in service "
                    + service);
            }

            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            final KeyPair keyPair = generator.generateKeyPair();
            final X500Principal name = new X500Principal(subject);
            final ContentSigner signer =
                new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
            final long now = System.currentTimeMillis();
            final X509Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                    new Date(now + TimeUnit.DAYS.toMillis(SELF_SIGNED_VALIDITY_DAYS)), name,
                    keyPair.getPublic()).build(signer));

            store.setKeyEntry(data.getAlias(), keyPair.getPrivate(),
                m_Processor.getStorePassword(service, TrustServiceEvent.Type.KEY_PAIR),
                new Certificate[]{selfSigned});
            m_Processor.saveStore(service, TrustServiceEvent.Type.KEY_PAIR, store);
            reply.encodeObject(toPEM(name, keyPair.getPrivate(), selfSigned));
        });
    }

    /** {@inheritDoc} */
    @Override
    public String addIDCert(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> setIDCert(getRequired(request, IDCertData.class)));
    }

    /** {@inheritDoc} */
    @Override
    public String replaceIDCert(final String a_Request)
    {
        return addIDCert(a_Request);
    }

    /** {@inheritDoc} */
    @Override
    public String generateCSR(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final IDCertData data = getRequired(request, IDCertData.class);
            final String service = getService(data.getStoreDetails());
            final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);
            final Key key = getKey(store, service, data.getAlias());
            final X509Certificate certificate = (X509Certificate)store.getCertificate(data.getAlias());

            reply.encodeObject(toPEM(certificate.getSubjectX500Principal(), (PrivateKey)key, certificate));
        });
    }

    /** {@inheritDoc} */
    @Override
    public String removeIDCert(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final IDCertData data = getRequired(request, IDCertData.class);
            final String service = getService(data.getStoreDetails());
            final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);

            getKey(store, service, data.getAlias());
            store.deleteEntry(data.getAlias());
            m_Processor.saveStore(service, TrustServiceEvent.Type.KEY_PAIR, store);
        });
    }

    /** {@inheritDoc} */
    @Override
    public String makeCertDefault(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final IDCertData data = getRequired(request, IDCertData.class);
            final String service = getService(data.getStoreDetails());

            getKey(m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR), service, data.getAlias());
            m_Processor.setDefaultAlias(service, data.getAlias());
        });
    }

    /** {@inheritDoc} */
    @Override
    public String update(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            for (final Object object : request.getObjects())
            {
                if (object instanceof SignerCertData)
                {
                    addSignerCert((SignerCertData)object, true);
                }
                else if (object instanceof IDCertData)
                {
                    setIDCert((IDCertData)object);
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String addIDCert_PKCS12(final String a_Request)
    {
        return perform(a_Request, (request, reply) -> {
            final IDCertData data = getRequired(request, IDCertData.class);
            final char[] password = getRequired(request, String.class).toCharArray();
            final String service = getService(data.getStoreDetails());
            final KeyStore pkcs12 = KeyStore.getInstance("PKCS12");

            pkcs12.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.getIDCertBase64Text())),
                password);

            for (final String alias : Collections.list(pkcs12.aliases()))
            {
                if (pkcs12.isKeyEntry(alias))
                {
                    final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);
                    store.setKeyEntry(data.getAlias(), pkcs12.getKey(alias, password),
                        m_Processor.getStorePassword(service, TrustServiceEvent.Type.KEY_PAIR),
                        pkcs12.getCertificateChain(alias));
                    m_Processor.saveStore(service, TrustServiceEvent.Type.KEY_PAIR, store);
                    return;
                }
            }

            throw new TMClientLibException("The PKCS#12 file holds no key entry");
        });
    }

    /** {@inheritDoc} */
    @Override
    public String enrollIDCert_Manual(final String a_Request)
    {
        return addIDCert(a_Request);
    }

    /** {@inheritDoc} */
    @Override
    public String genCSRManualEnrollment(final String a_Request)
    {
        return generateCSR(a_Request);
    }

    /** {@inheritDoc} */
    @Override
    public String checkUpdateNeeded(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String deletePendingCSR(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String deletePendingSCEPReq(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String enrollIDCert_SCEP(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String getPendingCSRList(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String getPendingSCEPRequestList(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String poll_PendingSCEPRequests(final String a_Request)
    {
        return notApplicable();
    }

    /** {@inheritDoc} */
    @Override
    public String processCertRequirementDoc(final String a_Request)
    {
        return notApplicable();
    }

    /**
     * Performs an operation on the decoded request and encodes its reply, or the failure.
     *
     * @param a_Request the encoded request
     * @param a_Operation the operation
     * @return the encoded reply
     */
    private synchronized String perform(final String a_Request, final Operation a_Operation)
    {
        final TMServiceRequestEncoderDecoder request = new TMServiceRequestEncoderDecoder();
        final TMServiceRequestEncoderDecoder reply = new TMServiceRequestEncoderDecoder();

        request.buildObjectList(a_Request);

        try
        {
            a_Operation.perform(request, reply);
            return reply.endEncoding();
        }
        catch (final Exception e)
        {
            return new TMServiceRequestEncoderDecoder().endEncoding(1,
                (e.getMessage() == null) ? e.toString() : e.getMessage());
        }
    }

    private static String notApplicable()
    {
        return new TMServiceRequestEncoderDecoder().endEncoding(1, NOT_APPLICABLE);
    }

    /**
     * Adds a signer certificate to its service's trust store.
     *
     * @param a_Data the certificate, its alias and service
     * @param a_KeepExisting true to leave an entry already under the alias as it is
     * @exception Exception if the certificate cannot be added
     */
    private void addSignerCert(final SignerCertData a_Data, final boolean a_KeepExisting)
        throws Exception
    {
        final String service = getService(a_Data.getStoreDetails());
        final SignerCert certificate = new SignerCertImpl();

        if ((a_Data.getAlias() == null) || !certificate.setSignerCertData(a_Data))
        {
            throw new TMClientLibException("Missing alias or unreadable certificate for service " + service);
        }

        final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.TRUST_STORE);

        if (!(a_KeepExisting && store.containsAlias(a_Data.getAlias())))
        {
            store.setCertificateEntry(a_Data.getAlias(), certificate.getX509CertData());
            m_Processor.saveStore(service, TrustServiceEvent.Type.TRUST_STORE, store);
        }
    }

    /**
     * Sets the signed certificate of a key entry, whose key must match it.
     *
     * @param a_Data the certificate, its alias and service
     * @exception Exception if the certificate cannot be set
     */
    private void setIDCert(final IDCertData a_Data)
        throws Exception
    {
        final String service = getService(a_Data.getStoreDetails());
        final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);
        final Key key = getKey(store, service, a_Data.getAlias());
        final IDCert certificate = new IDCertImpl();

        if (!certificate.setCertData(a_Data.getIDCertBase64Text()))
        {
            throw new TMClientLibException("Unreadable certificate for alias " + a_Data.getAlias());
        }

        final X509Certificate signed = certificate.getIDCert().getX509CertData();

        if (!signed.getPublicKey().equals(store.getCertificate(a_Data.getAlias()).getPublicKey()))
        {
            throw new TMClientLibException("The certificate does not match the key of alias " + a_Data.getAlias());
        }

        store.setKeyEntry(a_Data.getAlias(), key,
            m_Processor.getStorePassword(service, TrustServiceEvent.Type.KEY_PAIR), new Certificate[]{signed});
        m_Processor.saveStore(service, TrustServiceEvent.Type.KEY_PAIR, store);
    }

    /**
     * Adds the identity certificates of the requested services to the reply.
     *
     * @param a_Request the request, with an optional TMStoreDetails naming the service
     * @param a_NotAfter only certificates that end before this date, or null for all
     * @param a_Reply the reply
     * @exception Exception if a store cannot be read
     */
    private void addIDCerts(final TMServiceRequestEncoderDecoder a_Request, final Date a_NotAfter,
        final TMServiceRequestEncoderDecoder a_Reply)
        throws Exception
    {
        for (final String service : getServices(a_Request))
        {
            final KeyStore store = m_Processor.loadStore(service, TrustServiceEvent.Type.KEY_PAIR);
            final String defaultAlias = m_Processor.getDefaultAlias(service);

            for (final String alias : Collections.list(store.aliases()))
            {
                final Certificate certificate = store.getCertificate(alias);

                if (store.isKeyEntry(alias) && endsBefore(certificate, a_NotAfter))
                {
                    final IDCertData data = new IDCertData();
                    data.setAlias(alias);
                    data.setIDCertBase64Text(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                    data.setDefaultCert(alias.equals(defaultAlias));
                    data.setStoreDetails(getStoreDetails(service));
                    a_Reply.encodeObject(data);
                }
            }
        }
    }

    /**
     * Lists the signer certificates of a service's trust store.
     *
     * @param a_Service the service
     * @param a_NotAfter only certificates that end before this date, or null for all
     * @return the signer certificates
     * @exception Exception if the store cannot be read
     */
    private List<SignerCertData> getSignerCerts(final String a_Service, final Date a_NotAfter)
        throws Exception
    {
        final KeyStore store = m_Processor.loadStore(a_Service, TrustServiceEvent.Type.TRUST_STORE);
        final List<SignerCertData> results = new ArrayList<SignerCertData>();

        for (final String alias : Collections.list(store.aliases()))
        {
            final Certificate certificate = store.getCertificate(alias);

            if (store.isCertificateEntry(alias) && endsBefore(certificate, a_NotAfter))
            {
                final SignerCertData data = new SignerCertData();
                data.setAlias(alias);
                data.setSignerCertBase64Text(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                data.setStoreDetails(getStoreDetails(a_Service));
                results.add(data);
            }
        }

        return results;
    }

    private static boolean endsBefore(final Certificate a_Certificate, final Date a_NotAfter)
    {
        return (a_NotAfter == null) || ((X509Certificate)a_Certificate).getNotAfter().before(a_NotAfter);
    }

    /**
     * Provides the services a list covers: the one its TMStoreDetails names, or every service.
     *
     * @param a_Request the request
     * @return the services
     * @exception Exception if the CRD cannot be read
     */
    private List<String> getServices(final TMServiceRequestEncoderDecoder a_Request)
        throws Exception
    {
        final TMStoreDetails details = a_Request.getObjectOfType(TMStoreDetails.class, false);

        return ((details == null) || (details.getServiceName() == null)) ? m_Processor.getServices()
                        : Collections.singletonList(details.getServiceName());
    }

    private TMStoreDetails getStoreDetails(final String a_Service)
    {
        final TMStoreDetails details = new TMStoreDetails();
        details.setNodeName(m_Processor.getNodeName());
        details.setServiceName(a_Service);
        return details;
    }

    private static String getService(final TMStoreDetails a_Details)
        throws TMClientLibException
    {
        if ((a_Details == null) || (a_Details.getServiceName() == null))
        {
            throw new TMClientLibException("The request names no service");
        }
        return a_Details.getServiceName();
    }

    private static Date getDate(final TMServiceRequestEncoderDecoder a_Request)
        throws TMClientLibException
    {
        return getRequired(a_Request, Date.class);
    }

    private static <T> T getRequired(final TMServiceRequestEncoderDecoder a_Request, final Class<T> a_Type)
        throws TMClientLibException
    {
        final T object = a_Request.getObjectOfType(a_Type, false);

        if (object == null)
        {
            throw new TMClientLibException("The request has no " + a_Type.getSimpleName());
        }
        return object;
    }

    /**
     * Obtains the key of a key entry.
     *
     * @param a_Store the key store
     * @param a_Service the service
     * @param a_Alias the alias
     * @return the key
     * @exception Exception if the alias names no key entry
     */
    private Key getKey(final KeyStore a_Store, final String a_Service, final String a_Alias)
        throws Exception
    {
        if ((a_Alias == null) || !a_Store.isKeyEntry(a_Alias))
        {
            throw unknownAlias(a_Alias, a_Service);
        }
        return a_Store.getKey(a_Alias, m_Processor.getStorePassword(a_Service, TrustServiceEvent.Type.KEY_PAIR));
    }

    private static TMClientLibException unknownAlias(final String a_Alias, final String a_Service)
    {
        return new TMClientLibException("Unknown alias " + a_Alias + " in service " + a_Service);
    }

    /**
     * Builds the PEM PKCS#10 certificate signing request of a key.
     *
     * @param a_Subject the subject
     * @param a_Key the private key, which signs the request
     * @param a_Certificate the certificate holding the public key
     * @return the PEM text
     * @exception Exception if the request cannot be built
     */
    private static String toPEM(final X500Principal a_Subject, final PrivateKey a_Key,
        final X509Certificate a_Certificate)
        throws Exception
    {
        final StringWriter pem = new StringWriter();

        try (JcaPEMWriter writer = new JcaPEMWriter(pem))
        {
            writer.writeObject(new JcaPKCS10CertificationRequestBuilder(a_Subject, a_Certificate.getPublicKey())
                .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(a_Key)));
        }
        return pem.toString();
    }
}
