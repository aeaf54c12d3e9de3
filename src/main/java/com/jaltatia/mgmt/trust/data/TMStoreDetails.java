package com.jaltatia.mgmt.trust.data;

/**
 * Names the store of a certificate: the node and the service that owns the store.
 */
public class TMStoreDetails
{
    /** the node name */
    private String m_NodeName;

    /** the service name */
    private String m_ServiceName;

    /**
     * Obtains the node name.
     *
     * @return the node name
     */
    public String getNodeName()
    {
        return m_NodeName;
    }

    /**
     * Sets the node name.
     *
     * @param a_NodeName the node name
     */
    public void setNodeName(final String a_NodeName)
    {
        m_NodeName = a_NodeName;
    }

    /**
     * Obtains the service name.
     *
     * @return the service name
     */
    public String getServiceName()
    {
        return m_ServiceName;
    }

    /**
     * Sets the service name.
     *
     * @param a_ServiceName the service name
     */
    public void setServiceName(final String a_ServiceName)
    {
        m_ServiceName = a_ServiceName;
    }
}
