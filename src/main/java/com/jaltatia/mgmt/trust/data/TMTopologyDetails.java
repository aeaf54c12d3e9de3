package com.jaltatia.mgmt.trust.data;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The topology of the node the trust client runs on; the class that the clusterTopologyDetailsClass
 * client property names.
 */
public class TMTopologyDetails
{
    /**
     * Obtains the name of this node: the local host name.
     *
     * @return the node name
     * @exception UnknownHostException
     *                if the local host name cannot be resolved
     */
    public String getNodeName()
        throws UnknownHostException
    {
        return InetAddress.getLocalHost().getHostName();
    }
}
