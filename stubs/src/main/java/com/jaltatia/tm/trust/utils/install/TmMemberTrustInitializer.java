/*
 * Replacement for the maker's install utility, which cannot be had here. It fetches the primary
 * CA's certificate from SMGR (here the stand-in stubs.smgr.SMGRStandIn) and trusts it in the trust
 * store of every service of this node.
 */
package com.jaltatia.tm.trust.utils.install;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Properties;

/**
 * Makes this node trust the primary CA of the TM member it joins.
 */
public class TmMemberTrustInitializer
{
    /** the port of the primary CA host when none is given */
    private static final String DEFAULT_PORT = "10443";

    /** the alias the CA certificate is trusted under */
    private static final String CA_ALIAS = "primaryca";

    /**
     * Fetches the primary CA's certificate and adds it to the trust store of every service in the
     * service CRD of the jaltatia.tm.home.dir directory.
     *
     * @param a_PrimaryCaHost the primary CA host, as host or host:port
     * @param a_AdminUserName the SMGR administrator
     * @param a_AdminUserPassword the administrator's password
     * @exception Exception if the certificate cannot be fetched or trusted
     */
    public void initialize(final String a_PrimaryCaHost, final String a_AdminUserName,
        final String a_AdminUserPassword)
        throws Exception
    {
        final String hostAndPort = a_PrimaryCaHost.contains(":") ? a_PrimaryCaHost
                        : a_PrimaryCaHost + ":" + DEFAULT_PORT;
        final HttpURLConnection con = (HttpURLConnection)new URL("https://" + hostAndPort
            + "/tm-service-api/getCACertificate").openConnection();
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (a_AdminUserName + ":" + a_AdminUserPassword).getBytes(StandardCharsets.UTF_8)));

        if (con.getResponseCode() != 200)
        {
            throw new IOException("Got response code " + con.getResponseCode() + " from " + con.getURL());
        }

        final Certificate caCertificate;
        try (InputStream in = con.getInputStream())
        {
            caCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        final Properties properties = new Properties();
        properties.setProperty("installdir", System.getProperty("jaltatia.tm.home.dir"));
        final TMClientCRDProcessor processor = TMClientCRDProcessor.createInstance(properties, event -> {});
        processor.initialize(new TMTopologyDetails(), null);

        for (final String service : processor.getServices())
        {
            final KeyStore store = processor.loadStore(service, TrustServiceEvent.Type.TRUST_STORE);
            store.setCertificateEntry(CA_ALIAS, caCertificate);
            processor.saveStore(service, TrustServiceEvent.Type.TRUST_STORE, store);
        }
    }
}
