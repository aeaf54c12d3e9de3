package com.jaltatia.mgmt.trust.data;

/**
 * The footer that ends every trust service reply: error code 0 for success, else the code and its description.
 */
public class TMServiceReqRespFooter
{
    /** the error code, 0 for success */
    private int m_ErrorCode;

    /** the error description */
    private String m_ErrorDescription;

    /**
     * Obtains the error code, 0 for success.
     *
     * @return the error code, 0 for success
     */
    public int getErrorCode()
    {
        return m_ErrorCode;
    }

    /**
     * Sets the error code, 0 for success.
     *
     * @param a_ErrorCode the error code, 0 for success
     */
    public void setErrorCode(final int a_ErrorCode)
    {
        m_ErrorCode = a_ErrorCode;
    }

    /**
     * Obtains the error description.
     *
     * @return the error description
     */
    public String getErrorDescription()
    {
        return m_ErrorDescription;
    }

    /**
     * Sets the error description.
     *
     * @param a_ErrorDescription the error description
     */
    public void setErrorDescription(final String a_ErrorDescription)
    {
        m_ErrorDescription = a_ErrorDescription;
    }
}
