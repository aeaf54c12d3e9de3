package com.jaltatia.mgmt.trust.jboss.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A node of the cluster, known by its address. Nodes are ordered by address.
 */
public class ClusterNode
    implements Comparable<ClusterNode>
{
    /** the node's address */
    private final String m_Address;

    /**
     * Constructor
     *
     * @param a_Address the node's address or host name
     */
    public ClusterNode(final String a_Address)
    {
        m_Address = a_Address;
    }

    /**
     * Obtains the node's address as it was given.
     *
     * @return the address
     */
    public String getAddressAsString()
    {
        return m_Address;
    }

    /**
     * Obtains the node's address.
     *
     * @return the address
     * @exception IllegalStateException
     *                if the address cannot be resolved
     */
    public InetAddress getAddress()
    {
        try
        {
            return InetAddress.getByName(m_Address);
        }
        catch (final UnknownHostException e)
        {
            throw new IllegalStateException("Unknown cluster node address: " + m_Address, e);
        }
    }

    /**
     * Obtains the node's host name.
     *
     * @return the host name, or the address if it has none
     */
    public String getHostName()
    {
        return getAddress().getHostName();
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(final ClusterNode a_Other)
    {
        return Arrays.compareUnsigned(getAddress().getAddress(), a_Other.getAddress().getAddress());
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return m_Address;
    }
}
