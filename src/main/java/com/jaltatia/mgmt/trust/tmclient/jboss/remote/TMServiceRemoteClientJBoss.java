package com.jaltatia.mgmt.trust.tmclient.jboss.remote;

import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.mgmt.trust.tmclient.jboss.TMClientJBoss;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * Performs trust service operations on one node through that node's JMX RMI connector, whose
 * registry is reached with SSL.
 */
public class TMServiceRemoteClientJBoss
{
    /** the JNDI properties, with the node's registry as provider url */
    private final Properties m_JndiProperties;

    /**
     * Constructor
     *
     * @param a_ClusterName
     *            the cluster name
     * @param a_JndiProperties
     *            the JNDI properties; the provider url names the node's registry, such as
     *            rmi://10.0.0.1:1090
     * @param a_TMServiceRequestType
     *            the request type of the requests sent, which the encoded requests carry
     */
    public TMServiceRemoteClientJBoss(final String a_ClusterName, final Properties a_JndiProperties,
        final TMServiceRequestType a_TMServiceRequestType)
    {
        m_JndiProperties = a_JndiProperties;
    }

    /**
     * Performs an operation of the node's trust client MBean.
     *
     * @param a_Operation
     *            the operation name, such as getIDCertList
     * @param a_Request
     *            the encoded request
     * @return the decoded reply
     * @exception Exception
     *                if the node cannot be reached, or TMClientLibException if its reply has no
     *                footer or reports a failure
     */
    public TMServiceRequestEncoderDecoder performOperation(final String a_Operation, final String a_Request)
        throws Exception
    {
        final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/"
            + m_JndiProperties.getProperty(Context.PROVIDER_URL) + "/jmxrmi");
        final Map<String, Object> env = new HashMap<String, Object>();

        for (final String name : m_JndiProperties.stringPropertyNames())
        {
            env.put(name, m_JndiProperties.getProperty(name));
        }
        env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());

        final String reply;

        try (JMXConnector connector = JMXConnectorFactory.connect(url, env))
        {
            reply = (String)connector.getMBeanServerConnection().invoke(new ObjectName(TMClientJBoss.OBJECT_NAME),
                a_Operation, new Object[]{a_Request}, new String[]{String.class.getName()});
        }

        final TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        final TMServiceReqRespFooter footer = decoder.buildObjectList(reply);

        if (footer == null)
        {
            throw new TMClientLibException("No reply footer from " + url);
        }
        if (footer.getErrorCode() != 0)
        {
            throw new TMClientLibException(footer.getErrorDescription());
        }

        return decoder;
    }
}
