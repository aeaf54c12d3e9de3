/*
 * Runs the trust client's periodic certificate check against an SMGRStandIn HTTPS server and reads
 * what the client prints to standard output. With auto-renewal on, the node identity id is posted
 * for renewal; with it off, an expiry event names id instead. The script call is checked too: it
 * fails on a wrong password, and on success it leaves the certificate of the SSL key store in the
 * node trust store under primaryca.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.smgr.SMGRStandIn;

/**
 * The expiry checker round and the script call, against the SMGR stand-in.
 */
class CertificateExpirationCheckerTest
{
    /**
     * Port of the shared server that the script call test uses; each checker round starts its own
     * server.
     */
    private static int s_Port;

    @BeforeAll
    static void startSMGR()
        throws Exception
    {
        TrustTestSupport.useSSLStores();
        final Path spm = Files.createTempFile("spm", ".properties");
        Files.writeString(spm, "AUTO_RENEWAL_STATUS=true\nAUTO_RENEWAL_THRESHOLD=30\nAUTO_RENEWAL_ALARM_THRESHOLD=60\n");
        s_Port = TrustTestSupport.freePort();
        SMGRStandIn.start(s_Port, spm.toString(), "admin", "adminpw");
    }

    /** Runs a checker round against a stand-in serving the given auto-renewal status, and gives what it posted. */
    private static String round(final String a_AutoRenewalStatus)
        throws Exception
    {
        final Path spm = Files.createTempFile("spm", ".properties");
        // Each round gets its own properties file and port, so one round's renewal status cannot
        // leak into another.
        Files.writeString(spm, "AUTO_RENEWAL_STATUS=" + a_AutoRenewalStatus
            + "\nAUTO_RENEWAL_THRESHOLD=30\nAUTO_RENEWAL_ALARM_THRESHOLD=60\n");
        final int port = TrustTestSupport.freePort();
        SMGRStandIn.start(port, spm.toString(), "admin", "adminpw");
        // Standard output is swapped for a buffer because the posted requests are read back from
        // it. The finally block restores it even if the start throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        System.setOut(new PrintStream(posted, true));
        try
        {
            final Path node = TrustTestSupport.node();
            // A zero startup delay lets the first check start at once, and ejbcaHttpsPort aims the
            // client at this round's server.
            TrustTestSupport.start(node, "certificateValidatorCheckInterval=1440\ninitialStartupDelayInSeconds=0\n"
                + "ejbcaHttpsPort=" + port + "\nsmgrPropertiesFile=" + node.resolve("absent"));

            // Polls every 100 ms for at most 300 tries, about 30 seconds, until a service API line
            // appears. The assertions then decide what that line means.
            for (int i = 0; (i < 300) && !posted.toString().contains("/tm-service-api/"); i++)
            {
                Thread.sleep(100);
            }
        }
        finally
        {
            System.setOut(out);
        }
        return posted.toString();
    }

    @Test
    void aRoundSendsAnIdentityEndingWithinTheThresholdForRenewal()
        throws Exception
    {
        // The fixture identity ends within 30 days, so with renewal on it is sent to renewCert and
        // no expiry event is raised.
        final String line = round("true");
        assertTrue(line.contains("/tm-service-api/renewCert {"), line);
        assertTrue(line.contains("\"alias\":\"id\""), line);
        assertFalse(line.contains("CERT_ABOUT_TO_EXPIRE"), line);
    }

    @Test
    void withRenewalOffThatIdentityIsReportedInTheExpiryEvent()
        throws Exception
    {
        // With renewal off, the same identity appears in an elementEvent marked
        // CERT_ABOUT_TO_EXPIRE, and no renewal is posted.
        final String line = round("false");
        assertTrue(line.contains("/tm-service-api/elementEvent {"), line);
        assertTrue(line.contains("\"alias\":\"id\""), line);
        assertTrue(line.contains("CERT_ABOUT_TO_EXPIRE"), line);
        assertFalse(line.contains("renewCert"), line);
    }

    @Test
    void theScriptCallTrustsTheCACertificateOfSMGR()
        throws Exception
    {
        final Path node = TrustTestSupport.node();
        final TMClientJBoss client = TrustTestSupport.start(node, "");

        // A wrong password comes back as an error status string rather than as an exception.
        assertTrue(client.scriptFunctionalityInvoker("SecondaryIPFQDNChange", "localhost:" + s_Port, "admin", "wrong")
            .startsWith("Status=error: exception="));
        assertEquals("Status=success",
            client.scriptFunctionalityInvoker("SecondaryIPFQDNChange", "localhost:" + s_Port, "admin", "adminpw"));
        // The successful call stored, as primaryca, the same certificate held under ssl in the key
        // store that useSSLStores configured.
        assertEquals(TrustTestSupport.load(Paths.get(System.getProperty("javax.net.ssl.keyStore"))).getCertificate("ssl"),
            TrustTestSupport.load(node.resolve("truststore.p12")).getCertificate("primaryca"));
    }
}
