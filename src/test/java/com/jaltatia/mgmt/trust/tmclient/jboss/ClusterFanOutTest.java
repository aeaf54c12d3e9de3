package com.jaltatia.mgmt.trust.tmclient.jboss;

import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.reply;
import static com.jaltatia.mgmt.trust.tmclient.jboss.TrustTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterInformation;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CLUSTER requests fanned out to a node whose trust client is published through its JMX RMI
 * connector.
 */
class ClusterFanOutTest
{
    /**
     * Shared by all tests: the published node directory, its connector and server, and the
     * registry port that clients aim at.
     */
    private static Path s_Node;
    private static JMXRMIConnector s_Connector;
    private static JMXConnectorServer s_Server;
    private static int s_RegistryPort;

    @BeforeAll
    static void startNode()
        throws Exception
    {
        TrustTestSupport.useSSLStores();
        s_Node = TrustTestSupport.node();
        // Registered under TMClientJBoss.OBJECT_NAME, the name that TMServiceRemoteClientJBoss
        // invokes. stopNode unregisters it so that a later registration under the same name does
        // not fail.
        ManagementFactory.getPlatformMBeanServer().registerMBean(TrustTestSupport.start(s_Node, ""),
            new ObjectName(TMClientJBoss.OBJECT_NAME));
        s_Connector = new JMXRMIConnector();
        // Reads the connector settings from the class path, which fails with IOException when they
        // are missing; the port setters follow it.
        s_Connector.initalizeFromProperties();
        s_RegistryPort = TrustTestSupport.freePort();
        // Free ports keep repeated runs from colliding. The registry port is kept so that clients
        // can put it into their provider url.
        s_Connector.setRmiRegistryPort(s_RegistryPort);
        s_Connector.setRmiServerPort(TrustTestSupport.freePort());
        s_Server = s_Connector.startConnector();
    }

    @AfterAll
    static void stopNode()
        throws Exception
    {
        s_Connector.stopConnector(s_Server);
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(TMClientJBoss.OBJECT_NAME));
    }

    /** A trust client of a cluster listing 127.0.0.1, whose registry is on the given port, with more client properties. */
    private static TMClientJBoss clusterClient(final int a_RegistryPort, final String a_Properties)
        throws Exception
    {
        final Path dir = TrustTestSupport.node();
        final TMClientJBoss client = TrustTestSupport.start(dir,
            "clusterName=test\nclusterNodes=127.0.0.1\nnamingProviderUrlPattern=rmi://${IP_ADDR}:" + a_RegistryPort
                + "\n" + a_Properties);
        // Reads the cluster settings back from the trust.properties file in this client's
        // directory and hands them to the client.
        client.setClusterInformation(new ClusterInformation(dir.resolve("trust.properties").toString()));
        return client;
    }

    @Test
    void eachNodeServesTheRequestAndItsObjectsCarryItsHostName()
        throws Exception
    {
        final TMClientJBoss client = clusterClient(s_RegistryPort, "");

        final TMServiceRequestEncoderDecoder reply = reply(client.getIDCertList(request(TMServiceRequestType.CLUSTER)));
        assertEquals(0, reply.getObjectOfType(TMServiceReqRespFooter.class, false).getErrorCode());
        final IDCertData id = reply.getObjectOfType(IDCertData.class, false);
        assertEquals(new ClusterNode("127.0.0.1").getHostName(), id.getStoreDetails().getNodeName());
        final String nodeCertificate = Base64.getEncoder()
            .encodeToString(TrustTestSupport.load(s_Node.resolve("keystore.p12")).getCertificate("id").getEncoded());
        // The certificate matches the published node's key store, so the answer came from that
        // node and not from the calling client's own stores.
        assertEquals(nodeCertificate, id.getIDCertBase64Text());
        // A limit 30 days ahead catches the fixture identity, so the expiring query returns it
        // from the same node.
        final IDCertData expiring = reply(client.getExpiringIdentityCertificates(request(
            new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)), TMServiceRequestType.CLUSTER)))
                .getObjectOfType(IDCertData.class, false);
        assertEquals(id.getStoreDetails().getNodeName(), expiring.getStoreDetails().getNodeName());

        final SignerCertData signer = new SignerCertData();
        signer.setAlias("fanned");
        signer.setSignerCertBase64Text(nodeCertificate);
        signer.setStoreDetails(new TMStoreDetails());
        signer.getStoreDetails().setServiceName(TrustTestSupport.SERVICE);
        // The signer names only a service and no node; after the call its alias is in the
        // published node's trust store on disk.
        reply(client.addSignerCert(request(TMServiceRequestType.CLUSTER, signer)));
        assertTrue(TrustTestSupport.load(s_Node.resolve("truststore.p12")).containsAlias("fanned"));
    }

    @Test
    void aNodeThatDoesNotAnswerGivesCodeMinusOne()
        throws Exception
    {
        // A free port with no registry behind it, so the lookup of the node fails.
        final TMClientJBoss client = clusterClient(TrustTestSupport.freePort(), "");

        final TMServiceReqRespFooter footer = reply(client.getTSignerStoreList(request(TMServiceRequestType.CLUSTER)))
            .getObjectOfType(TMServiceReqRespFooter.class, false);
        assertEquals(-1, footer.getErrorCode());
        // The failed node's error reaches the footer as a description that starts with :message=.
        assertTrue(footer.getErrorDescription().startsWith(":message="), footer.getErrorDescription());

        // a node that takes the connection but never answers, past the timeout
        try (ServerSocket silent = new ServerSocket(0))
        {
            // trustServiceClientTimeout=1 bounds the wait. The silent socket accepts the
            // connection, so the failure is the timeout, and its description names
            // TimeoutException.
            final TMServiceReqRespFooter late = reply(clusterClient(silent.getLocalPort(), "trustServiceClientTimeout=1")
                .getTSignerStoreList(request(TMServiceRequestType.CLUSTER))).getObjectOfType(TMServiceReqRespFooter.class, false);
            assertEquals(-1, late.getErrorCode());
            assertTrue(late.getErrorDescription().contains("TimeoutException"), late.getErrorDescription());
        }
    }
}
