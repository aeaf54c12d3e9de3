/*
 * Drives the local trust service of a TMClientJBoss started in a fresh node directory for each
 * test. The key store holds one identity, id, and the trust store holds one signer, signer.
 * Requests are built with TrustTestSupport.request and replies decoded with reply, and the stores
 * are reloaded from disk after each call. The tests cover listing; adding and deleting signers;
 * identity requests, renewal, default and removal; update; expiry queries; PKCS12 import; error
 * codes for inapplicable or failed operations; event broadcasting; and the service query's
 * credential check.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.PASSWORD;
import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.SERVICE;
import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.reply;
import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.data.TSignerStore;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The local trust service, through the MBean as startService() builds it.
 */
class TMClientJBossLocalTest
{
    private Path m_Node;
    private TMClientJBoss m_Client;

    @BeforeEach
    void start()
        throws Exception
    {
        // A new node directory before each test keeps store changes made by one test out of the
        // next.
        m_Node = TrustTestSupport.node();
        m_Client = TrustTestSupport.start(m_Node, "");
    }

    private static TMStoreDetails service(final String a_Service)
    {
        final TMStoreDetails details = new TMStoreDetails();
        details.setServiceName(a_Service);
        return details;
    }

    private static IDCertData idCert(final String a_Alias, final String a_Base64)
    {
        final IDCertData data = new IDCertData();
        data.setAlias(a_Alias);
        data.setIDCertBase64Text(a_Base64);
        data.setStoreDetails(service(SERVICE));
        return data;
    }

    private static SignerCertData signerCert(final String a_Alias, final String a_Base64, final String a_Service)
    {
        final SignerCertData data = new SignerCertData();
        data.setAlias(a_Alias);
        data.setSignerCertBase64Text(a_Base64);
        data.setStoreDetails(service(a_Service));
        return data;
    }

    private static String base64(final Certificate a_Certificate)
        throws Exception
    {
        return Base64.getEncoder().encodeToString(a_Certificate.getEncoded());
    }

    /**
     * Decodes a reply and returns its footer without removing it from the object list.
     */
    private static TMServiceReqRespFooter footer(final String a_Reply)
    {
        return reply(a_Reply).getObjectOfType(TMServiceReqRespFooter.class, false);
    }

    private static void assertSuccess(final String a_Reply)
    {
        // Decodes the reply twice only so that the footer's description becomes the failure
        // message.
        assertEquals(0, footer(a_Reply).getErrorCode(), footer(a_Reply).getErrorDescription());
    }

    /**
     * Reloads the PKCS12 file each time, so assertions see what the service wrote to disk.
     */
    private KeyStore keyStore()
        throws Exception
    {
        return TrustTestSupport.load(m_Node.resolve("keystore.p12"));
    }

    private KeyStore trustStore()
        throws Exception
    {
        return TrustTestSupport.load(m_Node.resolve("truststore.p12"));
    }

    private static <T> List<T> all(final TMServiceRequestEncoderDecoder a_Reply, final Class<T> a_Type)
    {
        final List<T> results = new ArrayList<T>();
        // Each removing lookup takes the next object of the type, so the loop stops at the first
        // null and keeps the objects in reply order.
        for (T object; (object = a_Reply.getObjectOfType(a_Type, true)) != null;)
        {
            results.add(object);
        }
        return results;
    }

    @Test
    void listsReturnTheStoresEntriesWithNodeAndService()
        throws Exception
    {
        // A fresh TMTopologyDetails gives the local node name that the listed objects are expected
        // to carry.
        final String node = new TMTopologyDetails().getNodeName();

        // getIDCertList accepts a null request and still lists the local identities.
        final IDCertData id = all(reply(m_Client.getIDCertList(null)), IDCertData.class).get(0);
        assertEquals("id", id.getAlias());
        assertEquals(base64(keyStore().getCertificate("id")), id.getIDCertBase64Text());
        assertTrue(id.isDefaultCert());
        assertEquals(node, id.getStoreDetails().getNodeName());
        assertEquals(SERVICE, id.getStoreDetails().getServiceName());

        final List<SignerCertData> signers =
            all(reply(m_Client.getSignerCertList(request(service(SERVICE)))), SignerCertData.class);
        assertEquals(1, signers.size());
        assertEquals(base64(trustStore().getCertificate("signer")), signers.get(0).getSignerCertBase64Text());

        // An empty string as the request is also accepted by the signer store list.
        final TSignerStore store = all(reply(m_Client.getTSignerStoreList("")), TSignerStore.class).get(0);
        assertEquals(node, store.getStoreDetails().getNodeName());
        assertEquals("signer", store.getSignerCertDataList().get(0).getAlias());
    }

    @Test
    void signerCertificatesAreAddedAndDeletedInTheTrustStore()
        throws Exception
    {
        final KeyPair keys = TrustTestSupport.keyPair();
        // Self-signed: the key pair's own public key is certified under a matching subject and
        // issuer.
        final X509Certificate added = TrustTestSupport.issue("CN=added", keys.getPublic(), keys, "CN=added", 30);

        assertSuccess(m_Client.addSignerCert(request(signerCert("added", base64(added), SERVICE))));
        assertEquals(added, trustStore().getCertificate("added"));

        // Deletion needs only the alias and the service; the certificate text is null.
        assertSuccess(m_Client.deleteSignerCert(request(signerCert("added", null, SERVICE))));
        assertFalse(trustStore().containsAlias("added"));
    }

    @Test
    void aNewIdentityIsRequestedThenInstalled()
        throws Exception
    {
        // generateCSRForAdd takes the new alias and a subject. The PEM request is the first object
        // of the reply, and signRequest turns it into a certificate.
        final String pem = (String)reply(m_Client.generateCSRForAdd(request(idCert("new", null), "CN=new")))
            .getObjects().get(0);
        final X509Certificate signed = TrustTestSupport.signRequest(pem);

        assertSuccess(m_Client.addIDCert(request(idCert("new", base64(signed)))));
        assertEquals(signed, keyStore().getCertificate("new"));
        // The alias is still a key entry after the install, so the private key made for the
        // request stayed with it.
        assertTrue(keyStore().isKeyEntry("new"));
    }

    @Test
    void anIdentityIsRenewedForItsOwnKeyOnly()
        throws Exception
    {
        // generateCSR on the existing identity keeps its subject, so the signed certificate reads
        // CN=id.
        final String pem = (String)reply(m_Client.generateCSR(request(idCert("id", null)))).getObjects().get(0);
        final X509Certificate signed = TrustTestSupport.signRequest(pem);
        assertEquals("CN=id", signed.getSubjectX500Principal().getName());

        assertSuccess(m_Client.replaceIDCert(request(idCert("id", base64(signed)))));
        assertEquals(signed, keyStore().getCertificate("id"));

        // A CN=id certificate on a different key is refused with code 1, and the stored
        // certificate stays in place.
        final KeyPair other = TrustTestSupport.keyPair();
        final X509Certificate mismatched = TrustTestSupport.issue("CN=id", other.getPublic(), other, "CN=id", 30);
        assertEquals(1, footer(m_Client.replaceIDCert(request(idCert("id", base64(mismatched))))).getErrorCode());
        assertEquals(signed, keyStore().getCertificate("id"));
    }

    @Test
    void identitiesAreMadeDefaultAndRemoved()
        throws Exception
    {
        final String pem = (String)reply(m_Client.generateCSRForAdd(request(idCert("second", null), "CN=second")))
            .getObjects().get(0);
        assertSuccess(m_Client.addIDCert(request(idCert("second", base64(TrustTestSupport.signRequest(pem))))));

        // Afterwards only second is flagged default; id keeps its entry but loses the flag.
        assertSuccess(m_Client.makeCertDefault(request(idCert("second", null))));
        for (final IDCertData data : all(reply(m_Client.getIDCertList(null)), IDCertData.class))
        {
            assertEquals("second".equals(data.getAlias()), data.isDefaultCert(), data.getAlias());
        }

        // Removing id, which is no longer the default, deletes its key entry.
        assertSuccess(m_Client.removeIDCert(request(idCert("id", null))));
        assertFalse(keyStore().containsAlias("id"));
    }

    @Test
    void updateAddsNewSignersAndReplacesIdentities()
        throws Exception
    {
        final Certificate existing = trustStore().getCertificate("signer");
        final KeyPair keys = TrustTestSupport.keyPair();
        final X509Certificate other = TrustTestSupport.issue("CN=other", keys.getPublic(), keys, "CN=other", 30);
        final String pem = (String)reply(m_Client.generateCSR(request(idCert("id", null)))).getObjects().get(0);
        final X509Certificate signed = TrustTestSupport.signRequest(pem);

        // One update mixes three entries. signer already exists, so its certificate is kept; other
        // is new, so it is added; id is an identity, so it is replaced by the renewed certificate.
        assertSuccess(m_Client.update(request(signerCert("signer", base64(other), SERVICE),
            signerCert("other", base64(other), SERVICE), idCert("id", base64(signed)))));

        assertEquals(existing, trustStore().getCertificate("signer"));
        assertEquals(other, trustStore().getCertificate("other"));
        assertEquals(signed, keyStore().getCertificate("id"));
    }

    @Test
    void expiringQueriesReturnOnlyCertificatesEndingBeforeTheDate()
        throws Exception
    {
        // The fixture certificates end after tomorrow but within 30 days, so only the later date
        // catches them.
        final Date inAMonth = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        final Date tomorrow = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));

        assertEquals("id", all(reply(m_Client.getExpiringIdentityCertificates(request(inAMonth))),
            IDCertData.class).get(0).getAlias());
        assertEquals("signer", all(reply(m_Client.getExpiringSignerCertificates(request(inAMonth))),
            SignerCertData.class).get(0).getAlias());
        assertTrue(all(reply(m_Client.getExpiringIdentityCertificates(request(tomorrow))), IDCertData.class).isEmpty());
        assertTrue(all(reply(m_Client.getExpiringSignerCertificates(request(tomorrow))), SignerCertData.class)
            .isEmpty());
    }

    @Test
    void aPKCS12KeyEntryIsImported()
        throws Exception
    {
        final KeyPair keys = TrustTestSupport.keyPair();
        final X509Certificate certificate = TrustTestSupport.issue("CN=p12", keys.getPublic(), keys, "CN=p12", 30);
        // Builds a PKCS12 in memory whose alias and password differ from the node's own. The
        // import stores it under the requested alias, with its key readable using PASSWORD.
        final KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        pkcs12.setKeyEntry("any", keys.getPrivate(), "p12pass".toCharArray(), new Certificate[]{certificate});
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pkcs12.store(bytes, "p12pass".toCharArray());

        // The second request argument is the password of the PKCS12 bytes.
        assertSuccess(m_Client.addIDCert_PKCS12(
            request(idCert("imported", Base64.getEncoder().encodeToString(bytes.toByteArray())), "p12pass")));
        assertEquals(certificate, keyStore().getCertificate("imported"));
        assertEquals(keys.getPrivate(), keyStore().getKey("imported", PASSWORD.toCharArray()));
    }

    @Test
    void theOperationsThatDoNotApplyAnswerCodeOne()
        throws Exception
    {
        // Invoked by reflection, since each of these takes one String request and returns the
        // reply.
        for (final String operation : new String[]{"checkUpdateNeeded", "deletePendingCSR", "deletePendingSCEPReq",
            "enrollIDCert_SCEP", "getPendingCSRList", "getPendingSCEPRequestList", "poll_PendingSCEPRequests",
            "processCertRequirementDoc"})
        {
            final Method method = TMClientJBoss.class.getMethod(operation, String.class);
            final TMServiceReqRespFooter footer = footer((String)method.invoke(m_Client, request()));
            assertEquals(1, footer.getErrorCode(), operation);
            assertEquals("Operation not applicable", footer.getErrorDescription());
        }
    }

    @Test
    void aFailedChangeAnswersCodeOneAndChangesNothing()
        throws Exception
    {
        // A valid certificate, so each failure below comes from the alias, service or text being
        // tried.
        final String certificate = base64(trustStore().getCertificate("signer"));

        final TMServiceReqRespFooter noService =
            footer(m_Client.addSignerCert(request(signerCert("x", certificate, null))));
        assertEquals(1, noService.getErrorCode());
        assertEquals("The request names no service", noService.getErrorDescription());
        assertEquals(1, footer(m_Client.addSignerCert(request(signerCert("x", "not a certificate", SERVICE))))
            .getErrorCode());
        assertEquals(1, footer(m_Client.addSignerCert(request(signerCert("x", certificate, "unknown"))))
            .getErrorCode());
        assertEquals(1, footer(m_Client.deleteSignerCert(request(signerCert("nosuch", null, SERVICE))))
            .getErrorCode());
        assertEquals(1, footer(m_Client.removeIDCert(request(idCert("nosuch", null)))).getErrorCode());
        // signer is not an identity alias, so it cannot be made the default.
        assertEquals(1, footer(m_Client.makeCertDefault(request(idCert("signer", null)))).getErrorCode());

        // Each store still holds exactly one entry, so none of the failed calls wrote a change.
        assertEquals(1, trustStore().size());
        assertEquals(1, keyStore().size());
    }

    @Test
    void eachSavedStoreIsBroadcastAndSummarisedOnce()
        throws Exception
    {
        final List<String> lines = new ArrayList<String>();
        // Collects only messages that start with Broadcasting from the trust package logger.
        final Handler handler = new Handler()
        {
            @Override
            public void publish(final LogRecord a_Record)
            {
                if (a_Record.getMessage().startsWith("Broadcasting"))
                {
                    lines.add(a_Record.getMessage());
                }
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        Logger.getLogger("com.jaltatia.mgmt.trust").addHandler(handler);
        try
        {
            // One delete saves the trust store once, and the list call changes nothing. The
            // summary run then adds one summary line, two lines in all.
            m_Client.deleteSignerCert(request(signerCert("signer", null, SERVICE)));
            m_Client.getIDCertList(null);
            m_Client.processSummaryEventQueue(TrustServiceEvent.Type.TRUST_STORE);
        }
        finally
        {
            // Removed in finally so that the handler does not collect records from later tests.
            Logger.getLogger("com.jaltatia.mgmt.trust").removeHandler(handler);
        }

        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("[type=" + TMClientJBoss.TRUST_STORE_EVENT + "]"), lines.get(0));
        assertTrue(lines.get(1).contains("[type=" + TMClientJBoss.TRUST_STORE_EVENT_SUMMARY + "]"), lines.get(1));
    }

    @Test
    void theServiceQueryRefusesWrongCredentials()
        throws Exception
    {
        // Reads tmsvccrd from the node directory; the fixture credentials are user and passkey.
        final TMServiceQuery query = new TMServiceQueryFactory().getTMServiceQuery(SERVICE, m_Node.toString());

        assertEquals(PASSWORD, query.getKeyStorePassword("user", "passkey"));
        assertThrows(TMServiceException.class, () -> query.getKeyStorePassword("user", "wrong"));
        assertThrows(TMServiceException.class, () -> query.getTrustStorePassword("other", "passkey"));
        // A service that the CRD does not list fails at the factory, before any password is asked
        // for.
        assertThrows(TMServiceException.class,
            () -> new TMServiceQueryFactory().getTMServiceQuery("unknown", m_Node.toString()));
    }
}
