package com.jaltatia.mgmt.trust.data;

import java.util.List;

/**
 * The identity certificates an element sends to SMGR for renewal or with an expiry event.
 */
public class IDCertRenewalData
{
    /** the identity certificates */
    private List<IDCertData> m_IDCertDataList;

    /** the element's IP address */
    private String m_ElementIP;

    /** the event name, or null for a renewal */
    private String m_EventName;

    /**
     * Obtains the identity certificates.
     *
     * @return the identity certificates
     */
    public List<IDCertData> getIDCertDataList()
    {
        return m_IDCertDataList;
    }

    /**
     * Sets the identity certificates.
     *
     * @param a_IDCertDataList the identity certificates
     */
    public void setIDCertDataList(final List<IDCertData> a_IDCertDataList)
    {
        m_IDCertDataList = a_IDCertDataList;
    }

    /**
     * Obtains the element's IP address.
     *
     * @return the element's IP address
     */
    public String getElementIP()
    {
        return m_ElementIP;
    }

    /**
     * Sets the element's IP address.
     *
     * @param a_ElementIP the element's IP address
     */
    public void setElementIP(final String a_ElementIP)
    {
        m_ElementIP = a_ElementIP;
    }

    /**
     * Obtains the event name, or null for a renewal.
     *
     * @return the event name, or null for a renewal
     */
    public String getEventName()
    {
        return m_EventName;
    }

    /**
     * Sets the event name, or null for a renewal.
     *
     * @param a_EventName the event name, or null for a renewal
     */
    public void setEventName(final String a_EventName)
    {
        m_EventName = a_EventName;
    }
}
