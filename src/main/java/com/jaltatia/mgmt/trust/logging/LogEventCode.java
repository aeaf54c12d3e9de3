package com.jaltatia.mgmt.trust.logging;

import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.Logger;

import java.util.TimeZone;

/**
 * The events logged by the trust client, each with its message. A message is a
 * java.text.MessageFormat pattern whose arguments are given when the event is logged.
 */
public enum LogEventCode
{
    /** request type decoded: type */
    REQ_TYPE("Request type: {0}"),
    /** signer store list requested */
    SIGNER_STORE_LIST("Retrieving signer store list"),
    /** node in a cluster: cluster name */
    NODE_IN_CLUSTER("Node is a member of cluster {0}; performing the request on every active node"),
    /** signer store list from the local node */
    LOCAL_SIGNER_STORE_LIST("Retrieving signer store list from the local node"),
    /** PKCS#12 identity certificate add requested */
    ADD_PKCS12_IDCERT("Adding PKCS#12 identity certificate"),
    /** PKCS#12 add refused in a cluster */
    ADD_PKCS12_IDCERT_NOT_SUPPORTED("Adding a PKCS#12 identity certificate is not supported for a cluster request"),
    /** PKCS#12 identity certificate added locally */
    ADD_LOCAL_PKCS12_IDCERT("Adding PKCS#12 identity certificate to the local key store"),
    /** signer certificate add requested */
    ADD_SIGNER_CERT("Adding signer certificate"),
    /** signer certificate added locally */
    ADD_LOCAL_SIGNER_CERT("Adding signer certificate to the local trust store"),
    /** signer certificate delete requested */
    DELETE_SIGNER_CERT("Deleting signer certificate"),
    /** signer certificate deleted locally */
    DELETE_LOCAL_SIGNER_CERT("Deleting signer certificate from the local trust store"),
    /** identity certificate list requested: request */
    RETRIEVE_IDCERT_LIST("Retrieving identity certificate list: request={0}"),
    /** identity certificate list from the local node */
    RETRIEVE_LOCAL_IDCERT_LIST("Retrieving identity certificate list from the local node"),
    /** signer certificate list requested: where */
    RETRIEVE_SIGNER_CERT_LIST("Retrieving signer certificate list {0}"),
    /** trust and key store update requested: where */
    UPDATE_TRUST_KEY_STORE("Updating trust and key stores {0}"),
    /** expiring certificates requested: where */
    RETRIEVE_EXP_IDCERT("Retrieving expiring certificates {0}"),
    /** trust client initialisation started */
    INIT_TRUST_CLIENT("Initializing trust client"),
    /** client properties follow */
    CONN_INIT_PROP("Trust client initialization properties loaded"),
    /** one client property */
    KEY_VALUE_PAIR("Trust client initialization property read"),
    /** no topology details class */
    CLIENT_TOPOLOGY_INIT_FAILED("Trust client initialization failed: clusterTopologyDetailsClass is not set"),
    /** trust client initialised */
    TRUST_CLIENT_INIT("Trust client initialized"),
    /** trust client initialisation failed: reason */
    TRUST_CLIENT_INIT_FAILED("Trust client initialization failed: {0}"),
    /** invalid timeout: property, value */
    TRUST_SERVICE_TIMEOUT("Invalid trust service client timeout {0}={1}; the default is used"),
    /** expiry checker disabled */
    CERT_EXP_CHECK_DISABLED("Certificate expiration checking is disabled"),
    /** TM home not set: property */
    TM_HOME_NOT_SET("TM home directory is not set: property {0} is missing"),
    /** client properties not found: file */
    TM_CLIENT_PROPERTY_NOT_FOUND("Client properties file not found: {0}"),
    /** expiring identity certificate: node, subject */
    TM_EXPIRING_ID_CERTIFICATE("Expiring identity certificate: node={0}, subjectDN={1}");

    /** the name of the trust client logger */
    private static final String LOGGER_NAME = "com.jaltatia.mgmt.trust";

    /** the trust client logger */
    private static final Logger s_Logger;

    static
    {
        CommonLogManager.initializeJDO(LOGGER_NAME, null, String.valueOf(ProcessHandle.current().pid()),
            "TM", TimeZone.getDefault(), "com.jaltatia.mgmt.trust");
        s_Logger = Logger.getLogger(LOGGER_NAME);
    }

    /** the message pattern */
    private final String m_Message;

    LogEventCode(final String a_Message)
    {
        m_Message = a_Message;
    }

    /**
     * Obtains the trust client logger.
     *
     * @return the logger
     */
    public static Logger getLogger()
    {
        return s_Logger;
    }

    /**
     * Provides the event's message pattern, which EventMsg fills in.
     *
     * @return the message pattern
     */
    @Override
    public String toString()
    {
        return m_Message;
    }
}
