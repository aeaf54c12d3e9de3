/*
 * Checks that a JMXRMIConnector started on free ports serves the platform MBean server to a client
 * that uses SSL sockets for the registry, and that stopping it ends access. It also checks that
 * starting without its settings on the class path fails with IOException.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.junit.jupiter.api.Test;

class JMXRMIConnectorTest
{
    /**
     * The SSL stores are set once before any test builds a connector or an SSL socket factory.
     */
    static
    {
        TrustTestSupport.useSSLStores();
    }

    @Test
    void aClientWithTheStoresReachesTheConnectorUntilItStops()
        throws Exception
    {
        final JMXRMIConnector connector = new JMXRMIConnector();
        connector.initalizeFromProperties();
        final int registryPort = TrustTestSupport.freePort();
        connector.setRmiRegistryPort(registryPort);
        connector.setRmiServerPort(TrustTestSupport.freePort());
        final JMXConnectorServer server = connector.startConnector();

        final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + registryPort + "/jmxrmi");
        // The same environment entry that TMServiceRemoteClientJBoss adds, so the registry lookup
        // goes over SSL.
        final Map<String, Object> env = Map.of("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
        try (JMXConnector client = JMXConnectorFactory.connect(url, env))
        {
            final ObjectName runtime = new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME);
            // Reading the runtime name remotely and comparing it with the local value shows that
            // the connector exposes this JVM's platform server.
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(),
                client.getMBeanServerConnection().getAttribute(runtime, "Name"));
        }

        connector.stopConnector(server);
        // After stopConnector a fresh connect must fail with IOException.
        assertThrows(IOException.class, () -> JMXConnectorFactory.connect(url, env));
    }

    @Test
    void settingsMissingFromTheClassPathFailTheStart()
    {
        final Thread thread = Thread.currentThread();
        final ClassLoader loader = thread.getContextClassLoader();
        // A loader with no urls and no parent cannot see the settings resource. The original
        // loader is restored in finally so that other tests are not affected.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try
        {
            assertThrows(IOException.class, () -> new JMXRMIConnector().initalizeFromProperties());
        }
        finally
        {
            thread.setContextClassLoader(loader);
        }
    }
}
