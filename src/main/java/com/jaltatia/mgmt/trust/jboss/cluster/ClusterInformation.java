package com.jaltatia.mgmt.trust.jboss.cluster;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The cluster this node belongs to, as the client properties list it: clusterName and clusterNodes,
 * a comma-separated list of the nodes' addresses. No node listed means a stand-alone node.
 */
public class ClusterInformation
{
    /** cluster name property */
    private static final String CLUSTER_NAME_PROPERTY = "clusterName";

    /** cluster nodes property */
    private static final String CLUSTER_NODES_PROPERTY = "clusterNodes";

    /** the cluster name */
    private final String m_ClusterName;

    /** the nodes' addresses */
    private final List<String> m_Nodes = new ArrayList<String>();

    /**
     * Constructor
     *
     * @param a_PropertiesFile the client properties file
     * @exception IOException
     *                if the file cannot be read
     */
    public ClusterInformation(final String a_PropertiesFile)
        throws IOException
    {
        final Properties properties = new Properties();

        try (InputStream in = new FileInputStream(a_PropertiesFile))
        {
            properties.load(in);
        }

        m_ClusterName = properties.getProperty(CLUSTER_NAME_PROPERTY, "");

        for (final String node : properties.getProperty(CLUSTER_NODES_PROPERTY, "").split(","))
        {
            if (!node.isBlank())
            {
                m_Nodes.add(node.trim());
            }
        }
    }

    /**
     * Tells whether any node is listed.
     *
     * @return true if this node is part of a cluster
     */
    public boolean isClustered()
    {
        return !m_Nodes.isEmpty();
    }

    /**
     * Provides the active nodes of the cluster: every listed node.
     *
     * @return a node per listed address
     */
    public List<ClusterNode> getActiveNodes()
    {
        final List<ClusterNode> nodes = new ArrayList<ClusterNode>();

        for (final String node : m_Nodes)
        {
            nodes.add(new ClusterNode(node));
        }

        return nodes;
    }

    /**
     * Obtains the cluster name.
     *
     * @return the cluster name
     */
    public String getClusterName()
    {
        return m_ClusterName;
    }
}
