package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventMsg;
import com.jaltatia.mgmt.trust.data.IDCertData;
import com.jaltatia.mgmt.trust.data.IDCertRenewalData;
import com.jaltatia.mgmt.trust.data.SignerCertData;
import com.jaltatia.mgmt.trust.data.TMServiceReqRespFooter;
import com.jaltatia.mgmt.trust.data.TMStoreDetails;
import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterInformation;
import com.jaltatia.mgmt.trust.jboss.cluster.ClusterNode;
import com.jaltatia.mgmt.trust.logging.LogEventCode;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListenerSupport;
import com.jaltatia.mgmt.trust.tmclient.IDCert;
import com.jaltatia.mgmt.trust.tmclient.IDCertImpl;
import com.jaltatia.mgmt.trust.tmclient.SignerCert;
import com.jaltatia.mgmt.trust.tmclient.SignerCertImpl;
import com.jaltatia.mgmt.trust.tmclient.TMClientCRDProcessor;
import com.jaltatia.mgmt.trust.tmclient.TMClientLibException;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestImpl;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestType;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.AddSignerCertificateOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.DeleteSignerCertificateOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.GetExpiringIdentityCertificateListOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.GetExpiringSignerCertificateListOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.GetIdentityCertificateListOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.GetSignerStoreListOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.OperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.OperationInvokerFactory;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.ReplaceIdentityCertificateOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.invoker.UpdateOperationInvoker;
import com.jaltatia.mgmt.trust.tmclient.jboss.remote.TMServiceRemoteClientJBoss;
import com.jaltatia.tm.trust.utils.install.TmMemberTrustInitializer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.naming.Context;

/**
 * <p>
 * Title: TMClientJBoss.java
 * </p>
 * 
 * <p>
 * Description: TMClientJBoss class provides the JBoss specific implementation of the
 * TMServiceRequest interface. This class can be used to communicate with the TM Trust Service through a jnp
 * connection to a clustered JBoss server. An instance of this class must be created and initialized before it can
 * be used. If the TM Trust Service was not configured for clustering then this class may be used as an
 * alternative to creating/configuring an instance of the TMServiceRequestImpl class.
 * </p>
 * 
 */
public class TMClientJBoss
    implements TMClientJBossMBean, TrustServiceEventListener
{
    /** TMClientJBoss object name: <code> {@value} </code> */
    public static final String OBJECT_NAME = "jaltatia.trust.client:service=TrustClient";

    /** Key pair event type: <code> {@value} </code> */
    public static final String KEY_PAIR_EVENT = "com.jaltatia.mgmt.trust.update.key-pair";

    /** Key pair summary event type: <code> {@value} </code> */
    public static final String KEY_PAIR_EVENT_SUMMARY = "com.jaltatia.mgmt.trust.update.key-pair.summary";

    /** Trust store event type: <code> {@value} </code> */
    public static final String TRUST_STORE_EVENT = "com.jaltatia.mgmt.trust.update.trust-store";

    /** Trust store summary event type: <code> {@value} </code> */
    public static final String TRUST_STORE_EVENT_SUMMARY = "com.jaltatia.mgmt.trust.update.trust-store.summary";

    /** Seconds in a minute: <code> {@value} </code> */
    private static final int SECONDS_IN_A_MINUTE = 60;

    /** The logger for the production system */
    private static Logger s_Logger = LogEventCode.getLogger();

    /** a system property delimiter */
    private static final String SYSTEM_PROPERTY_DELIMITER_PREFIX = "${";

    /** a system property delimiter suffix */
    private static final String SYSTEM_PROPERTY_DELIMITER_SUFFIX = "}";

    /** an environment variable delimiter */
    private static final String ENVIRONMENT_VARIABLE_DELIMITER = "%";

    /** jndi default url pattern */
    private static final String DEFAULT_URL_PATTERN = "jnp://${IP_ADDR}:1099";

    /** default trust service client timeout in seconds */
    private static final Integer DEFAULT_TRUST_SERVICE_CLIENT_TIMEOUT = 30;

    /** default certificate validator checking interval (seconds) - once per day */
    private static final Long DEFAULT_CERTIFICATE_VALIDATOR_CHECK_INTERVAL = 24L * SECONDS_IN_A_MINUTE
        * SECONDS_IN_A_MINUTE;

    /** default certificate expiration range (days) */
    private static final Integer DEFAULT_CERTIFICATE_EXPIRATION_CHECK_RANGE = 30;

    /** ip address parameter to be replaced in the jndi url pattern */
    private static final String IP_ADDRESS_PARAMETER = "${IP_ADDR}";

    /** The TM installation directory system property */
    private static final String TM_DIRECTORY_SYSTEM_PROPERTY = "jaltatia.tm.home.dir";

    /** jndi default url pattern property */
    private static final String URL_PATTERN_PROPERTY = "namingProviderUrlPattern";

    /** cluster topology details class property */
    private static final String CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY = "clusterTopologyDetailsClass";

    /** trust service client timeout property */
    private static final String TRUST_SERVICE_CLIENT_TIMEOUT_PROPERTY = "trustServiceClientTimeout";

    /** Expiration certificate validator check interval property */
    private static final String CERTIFICATE_VALIDATOR_CHECK_INTERVAL_PROPERTY = "certificateValidatorCheckInterval";

    /** Expiration certificate validator check range property */
    private static final String CERTIFICATE_EXPIRATION_CHECK_RANGE_PROPERTY = "certificateExpirationCheckRange";

    /** Initial startup delay in seconds property name */
    private static final String INITIAL_DELAY_PROPERTY = "initialStartupDelayInSeconds";

    /** Default initial startup delay in seconds (10 mins) */
    private static final long DEFAULT_INITIAL_DELAY_IN_SECONDS = 600L;

    /** Default SMGR HTTPS port */
    private static final String DEFAULT_SMGR_HTTPS_PORT = "10443";

    /**
     * Common services installation directory, taken from the SMGR_INSTALL_DIR environment variable if set.
     */
    public static final String SMGR_INSTALL_DIR =
        (System.getenv("SMGR_INSTALL_DIR") != null) ? System.getenv("SMGR_INSTALL_DIR")
                        : "/opt/jaltatia/common_services";

    /** SMGR PROPERTY File property */
    private static final String SMGR_PROPERTIES_FILE = "smgrPropertiesFile";

    /** Default SMGR properties file including path */
    private static final String DEFAULT_SMGR_PROPERTIES_FILE = SMGR_INSTALL_DIR + "/install.properties";

    /** The client properties file */
    private String m_FileName;

    /** Underlying trust service used to service requests */
    private TMServiceRequest m_TrustService;

    /** The CRD processor */
    private TMClientCRDProcessor m_Processor;

    /** The cluster information service */
    private ClusterInformation m_ClusterInformation;

    /** The jndi url pattern */
    private String m_UrlPattern;

    /** The trust service client timeout */
    private Integer m_TrustServiceClientTimeout;

    /** The cluster name */
    private final String m_ClusterName = "";

    /** sequence used to generate jmx notifications */
    private AtomicLong m_NotificationSeq = new AtomicLong(0);

    /** event support for registered listeners */
    private TrustServiceEventListenerSupport m_EventSupport = new TrustServiceEventListenerSupport();

    /**
     * Constructor
     */
    public TMClientJBoss()
    {
        // Nothing to do
    }

    /**
     * Obtains the client properties file used by the service to initialize itself.
     * 
     * @return The client properties file.
     */
    @Override
    public String getPropertiesFilename()
    {
        return m_FileName;
    }

    /**
     * Sets the client properties file used by the service to initialize itself.
     * 
     * @param a_Filename
     *            The client properties file.
     */
    @Override
    public void setPropertiesFilename(final String a_Filename)
    {
        m_FileName = a_Filename;
    }

    /**
     * Starts service
     * 
     * @throws Exception
     *             if the client properties file could not be found or loaded
     */
    public void startService()
        throws Exception
    {
        // setPropertiesFilename must be called first; a null name throws NullPointerException in
        // loadProperties. The properties are fully loaded before intialize runs, and intialize may
        // throw RuntimeException.
        intialize(loadProperties(m_FileName));
    }

    /**
     * Sets the trust service used to service requests
     * 
     * @param a_TrustService
     *            the trust service
     */
    public void setTrustService(final TMServiceRequest a_TrustService)
    {
        m_TrustService = a_TrustService;
    }

    /**
     * Provides the jndi url by substituting the given host into the jndi url pattern configured by the client
     * properties.
     * 
     * @param a_Host
     *            The host to substitute into the jndi url pattern.
     * @return The jndi url.
     */
    private String substituteProviderURL(final String a_Host)
    {
        return m_UrlPattern.replace(IP_ADDRESS_PARAMETER, a_Host);
    }

    /**
     * Decodes the request type from the encoder decoder.
     * 
     * @param a_Codec
     *            the encoder decoder containing the message
     * @return The request type or null if request type not supported/not present.
     */
    private TMServiceRequestType getRequestType(final TMServiceRequestEncoderDecoder a_Codec)
    {
        final TMServiceRequestType reqType = a_Codec.getObjectOfType(TMServiceRequestType.class, true);

        // A missing or unrecognised type is logged and returned as null, which callers treat as a
        // local request.
        if (reqType == null)
        {
            s_Logger.logEvent(LogEventCode.REQ_TYPE, "(Not Supported)");
        }
        else
        {
            s_Logger.logEvent(LogEventCode.REQ_TYPE, reqType);
        }

        return reqType;
    }

    /**
     * Decodes the request type from the encoder decoder.
     * 
     * @param a_Request
     *            the xml encoded message
     * @return The request type or null if request type not supported/not present.
     */
    private TMServiceRequestType getRequestType(final String a_Request)
    {
        final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

        return getRequestType(codec);
    }

    /**
     * Obtains details from the signer store for the specified list of store types. The actual format for the
     * request message depends upon the trust service implementation. The format of the response message also
     * depends upon the trust service implementation. The trust service is free to define the format of the
     * request/response message as may be deemed fit.
     * 
     * @param a_Request
     *            the signer store details to be obtained. Can be null or a zero length string if all details
     *            are to be obtained.
     * 
     * @return xml string containing the node name/store type and the list of signer certificates in the signer
     *         store.
     */
    @Override
    public String getTSignerStoreList(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.SIGNER_STORE_LIST);

        // if clustered then perform request on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec, new GetSignerStoreListOperationInvoker.Factory());
        }
        else
        // otherwise use the local store
        {
            s_Logger.logEvent(LogEventCode.LOCAL_SIGNER_STORE_LIST);

            return m_TrustService.getTSignerStoreList(a_Request);
        }
    }

    /**
     * Creates a new instance of the encoder decoder
     * 
     * @param a_Request
     *            the xml request
     * @return The encoder decoder
     */
    private TMServiceRequestEncoderDecoder getCodec(final String a_Request)
    {
        final TMServiceRequestEncoderDecoder codec = new TMServiceRequestEncoderDecoder();

        codec.buildObjectList(a_Request);

        return codec;
    }

    /**
     * Determines if the request type specified is supported and if so whether the node in a cluster
     * 
     * @param a_Request
     *            the request
     * @return true if supported and in a cluster, false otherwise
     */
    private boolean isClusterRequestType(final String a_Request)
    {
        final TMServiceRequestType type = getRequestType(a_Request);

        // Only a request whose encoded type is CLUSTER, on a node whose cluster information is set
        // and reports clustered, is fanned out. NODE, missing or unknown types and non-clustered
        // nodes all use the local trust service. The request is parsed here and parsed again by
        // getCodec in the callers.
        return (type != null) && type.equals(TMServiceRequestType.CLUSTER) && (getClusterInformation() != null)
            && getClusterInformation().isClustered();
    }

    /**
     * NOT SUPPORTED BY CLUSTERED IMPLEMENTATION: Adds a new identity certificate to the keystore. Implemented
     * for backwards compatibility. The certificate is only added to the local store.
     * UnsupportedOperationException is thrown if the request type is CLUSTER and the node is in a cluster.
     * 
     * @param a_Request
     *            the identity certificate and private key details
     * @return xml string indicating success / failure. If a signer certificate is returned, then it should be
     *         added to trust store.
     * 
     * @deprecated Use {@link #addIDCert(String)}
     */
    @Override
    @Deprecated
    public String addIDCert_PKCS12(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.ADD_PKCS12_IDCERT);

        // determine if request type is supported and if so whether node in a cluster
        if (isClusterRequestType(a_Request))
        {
            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            final String msg =
                new EventMsg(LogEventCode.ADD_PKCS12_IDCERT_NOT_SUPPORTED).getDecodedMsg();
            s_Logger.error(msg);

            // A CLUSTER request on a clustered node is refused outright. Any other request adds
            // the certificate to this node only.
            throw new UnsupportedOperationException(msg);
        }
        else
        // otherwise use local impl
        {
            s_Logger.logEvent(LogEventCode.ADD_LOCAL_PKCS12_IDCERT);

            return m_TrustService.addIDCert_PKCS12(a_Request);

        }
    };

    /**
     * Adds a signer certificate to the appropriate truststore. If request type is NODE then certificate is
     * only added to the local store. If request type is CLUSTER then it is added to all active nodes within
     * the cluster.
     * 
     * @param a_Request
     *            the signer cert and store details
     * @return xml string indicating success / failure
     */
    @Override
    public String addSignerCert(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.ADD_SIGNER_CERT);

        // if clustered and request types are supported then perform on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec, new AddSignerCertificateOperationInvoker.Factory());
        }
        else
        // otherwise use the local store
        {
            s_Logger.logEvent(LogEventCode.ADD_LOCAL_SIGNER_CERT);

            // The summary notification is sent only on this local path.
            final String response = m_TrustService.addSignerCert(a_Request);

            processSummaryEventQueue(TrustServiceEvent.Type.TRUST_STORE);

            return response;

        }
    };

    /**
     * Indicates whether an update task should be run to check the health of the trust / key stores.
     * 
     * @param a_Request
     *            Not used.
     * @return xml string with true or false value
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String checkUpdateNeeded(final String a_Request)
    {
        // Deprecated calls pass straight through, with no cluster handling and no summary
        // notification.
        return m_TrustService.checkUpdateNeeded(a_Request);
    };

    /**
     * Deletes a pending CSR from the pending CSR list.
     * 
     * @param a_Request
     *            the CN value
     * @return xml string indicating success / failure
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String deletePendingCSR(final String a_Request)
    {
        return m_TrustService.deletePendingCSR(a_Request);
    };

    /**
     * Deletes a pending SCEP request from the list of pending requests.
     * 
     * @param a_Request
     * @return xml string indicating success / failure
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String deletePendingSCEPReq(final String a_Request)
    {
        return m_TrustService.deletePendingSCEPReq(a_Request);
    };

    /**
     * Deletes a signer certificate from the trust store. If request type is NODE then certificate is only
     * deleted from the local store. If request type is CLUSTER then certificate is deleted from all active
     * nodes within the cluster.
     * 
     * @param a_Request
     *            the signer cert and store details
     * @return xml string indicating success / failure
     */
    @Override
    public String deleteSignerCert(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.DELETE_SIGNER_CERT);

        // if clustered and request types are supported then perform on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec, new DeleteSignerCertificateOperationInvoker.Factory());
        }
        else
        // otherwise use the local store
        {
            s_Logger.logEvent(LogEventCode.DELETE_LOCAL_SIGNER_CERT);

            final String response = m_TrustService.deleteSignerCert(a_Request);

            processSummaryEventQueue(TrustServiceEvent.Type.TRUST_STORE);

            return response;
        }
    };

    /**
     * Adds a new identity certificate to the keystore.
     * 
     * @param a_Request
     *            the identity certificate and private key details
     * @return xml string indicating success / failure. If a signer certificate is returned, then it should be
     *         added to trust store.
     * @deprecated Use {@link #replaceIDCert(String)} or {@link #addIDCert(String)}.
     */
    @Override
    @Deprecated
    public String enrollIDCert_Manual(final String a_Request)
    {
        return m_TrustService.enrollIDCert_Manual(a_Request);
    };

    /**
     * Sends request to create a new SCEP request.
     * 
     * @param a_Request
     *            the request details
     * @return xml string indicating success / failure
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String enrollIDCert_SCEP(final String a_Request)
    {
        return m_TrustService.enrollIDCert_SCEP(a_Request);
    };

    /**
     * Generates a CSR for manual enrollment.
     * 
     * @param a_Request
     * @return xml string indicating success / failure
     * @deprecated Use {@link #generateCSR(String)}
     */
    @Override
    @Deprecated
    public String genCSRManualEnrollment(final String a_Request)
    {
        return m_TrustService.genCSRManualEnrollment(a_Request);
    };

    /**
     * Obtains the details for the specified list of identity certificates. The actual format for the request
     * message depends upon the trust service implementation. The format of the response message also depends
     * upon the trust service implementation. The trust service is free to define the format of the
     * request/response message as may be deemed fit.
     * 
     * @param a_Request
     *            the details for which the identity certificate are to be obtained. Can be null or a zero
     *            length string if all details are to be obtained.
     * 
     * @return xml string containing the node name/store type and the list of identity certificates in the
     *         keystore.
     */
    @Override
    public String getIDCertList(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.RETRIEVE_IDCERT_LIST, a_Request);

        // if clustered perform request on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec,
                new GetIdentityCertificateListOperationInvoker.Factory());
        }
        else
        // otherwise use local store
        {
            s_Logger.logEvent(LogEventCode.RETRIEVE_LOCAL_IDCERT_LIST);

            return m_TrustService.getIDCertList(a_Request);
        }
    };

    /**
     * Obtains the details of the pending CSRs that have been submitted for manual enrollment.
     * 
     * @param a_Request
     *            the details for which the pending CSRs need to be obtained.
     * @return xml string containing the node name and the list of pending CSRs
     * @deprecated Pending CSR not applicable.
     */
    @Override
    @Deprecated
    public String getPendingCSRList(final String a_Request)
    {
        return m_TrustService.getPendingCSRList(a_Request);
    };

    /**
     * Obtains the details of the pending SCEP requests that have been submitted for manual enrollment.
     * 
     * @param a_Request
     *            the details for which the pending SCEP requests need to be obtained.
     * @return xml string containing the node name and the list of pending SCEP requests
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String getPendingSCEPRequestList(final String a_Request)
    {
        return m_TrustService.getPendingSCEPRequestList(a_Request);
    };

    /**
     * Obtains details from the signer store. The signer store is always searched on the local node only.
     * 
     * @param a_Request
     *            the request for signer store details
     * @return xml string containing the node name/store type and list of signer certificates in the signer
     *         store.
     */
    @Override
    public String getSignerCertList(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.RETRIEVE_SIGNER_CERT_LIST, "");

        // the signer certificate list is always obtained from the local node
        s_Logger.logEvent(LogEventCode.RETRIEVE_SIGNER_CERT_LIST, "local");
        // There is no cluster check; the signer list always comes from this node.
        return m_TrustService.getSignerCertList(a_Request);

    };

    /**
     * Sends request to poll all pending SCEP requests and obtain the certificate from the CA, if the
     * appropriate approval is in place.
     * 
     * @param a_Request
     *            - not used
     * @return xml string indicating success / failure
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String poll_PendingSCEPRequests(final String a_Request)
    {
        return m_TrustService.poll_PendingSCEPRequests(a_Request);
    };

    /**
     * Processes requirement documents to determine any certificates / local CRLs required from the various Web
     * Service providers. Any CRLs returned are added to the appropriate CRL list. Any certificates returned
     * are added to the appropriate trust store. May generate a CSR and send it to the Revocation CA. Return
     * value indicates any new CSRs that still need to be processed.
     * 
     * @param a_Request
     * @return xml string indicating success / failure
     * @deprecated Not applicable.
     */
    @Override
    @Deprecated
    public String processCertRequirementDoc(final String a_Request)
    {
        return m_TrustService.processCertRequirementDoc(a_Request);
    };

    /**
     * For updating the trust / key store.
     * 
     * @param a_Request
     * @return xml string indicating success / failure
     */
    @Override
    public String update(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.UPDATE_TRUST_KEY_STORE, "");

        // if clustered perform request on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec, new UpdateOperationInvoker.Factory());
        }
        else
        // otherwise use local store
        {
            s_Logger.logEvent(LogEventCode.UPDATE_TRUST_KEY_STORE, "local");

            final String result = m_TrustService.update(a_Request);

            // An update can touch both stores, so both summaries follow it, with the trust store
            // first.
            processSummaryEventQueue(TrustServiceEvent.Type.TRUST_STORE);
            processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

            return result;
        }
    };

    /**
     * Obtains the details of the identity certificates that will expire within the specified validity date found
     * within the request. Only identity certificates matching the request type are inspected.
     * 
     * @param a_Request
     *            the request details
     * @return xml string containing the details
     */
    @Override
    public String getExpiringIdentityCertificates(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.RETRIEVE_EXP_IDCERT, "");

        // if clustered perform request on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec,
                new GetExpiringIdentityCertificateListOperationInvoker.Factory());
        }
        else
        // otherwise use local store
        {
            s_Logger.logEvent(LogEventCode.RETRIEVE_EXP_IDCERT, "local");

            return m_TrustService.getExpiringIdentityCertificates(a_Request);
        }
    }

    /**
     * Obtains the details of the signer certificates that will expire within the specified validity date found
     * within the request.
     * 
     * @param a_Request
     *            the request details
     * @return xml string containing the details
     */
    @Override
    public String getExpiringSignerCertificates(final String a_Request)
    {
        s_Logger.logEvent(LogEventCode.RETRIEVE_EXP_IDCERT, "");

        // if clustered perform request on each node
        if (isClusterRequestType(a_Request))
        {
            final TMServiceRequestEncoderDecoder codec = getCodec(a_Request);

            s_Logger.logEvent(LogEventCode.NODE_IN_CLUSTER, getClusterInformation().getClusterName());

            return performRemoteInvocation(codec,
                new GetExpiringSignerCertificateListOperationInvoker.Factory());
        }
        else
        // otherwise use local store
        {
            s_Logger.logEvent(LogEventCode.RETRIEVE_EXP_IDCERT, "local");

            return m_TrustService.getExpiringSignerCertificates(a_Request);
        }
    }

    /**
     * Replaces an identity certificate in the key store. If request type is NODE then certificate is only
     * replaced in the local store. If request type is CLUSTER then certificate is replaced in all active nodes
     * within the cluster.
     * 
     * @param a_Request
     *            the identity certificate and original certificate details
     * @return xml string indicating success / failure
     */
    @Override
    public String replaceIDCert(final String a_Request)
    {
        s_Logger.info("Replacing identity certificates");

        if (isClusterRequestType(a_Request))
        {
            TMServiceRequestEncoderDecoder encoder = getCodec(a_Request);

            s_Logger.info("Node is a member of a cluster: " +
                getClusterInformation().getClusterName());
            
            return performRemoteInvocation(encoder,
                new ReplaceIdentityCertificateOperationInvoker.Factory());
        }
        else
        {
            s_Logger.info("Updating local trust and key stores");

            String response = m_TrustService.replaceIDCert(a_Request);

            processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

            return response;
        }
    }

    /**
     * Adds a new identity certificate to the key store. The certificate is always added to the local store.
     * 
     * @param a_Request
     *            the identity certificate details
     * @return xml string indicating success / failure
     */
    @Override
    public String addIDCert(final String a_Request)
    {
        s_Logger.info("Adding identity certificate.");

        // this operation is always performed on the local node, whatever the request type

        s_Logger.info("Updating local trust and key stores");

        String response = m_TrustService.addIDCert(a_Request);

        processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

        return response;
    }

    /**
     * Makes an identity certificate the default certificate. The certificate is always modified in the local
     * store.
     * 
     * @param a_Request
     *            the identity certificate details
     * @return xml string indicating success / failure
     */
    @Override
    public String makeCertDefault(final String a_Request)
    {

        s_Logger.info("Making identity certificate default certificate");

        // this operation is always performed on the local node, whatever the request type

        s_Logger.info("Updating local trust and key stores");

        String response = m_TrustService.makeCertDefault(a_Request);

        processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

        return response;
    }

    /**
     * Removes an identity certificate from the key store. The certificate is always removed from the local
     * store.
     * 
     * @param a_Request
     *            the identity certificate details
     * @return xml string indicating success / failure
     */
    @Override
    public String removeIDCert(final String a_Request)
    {

        s_Logger.info("Removing identity certificates");

        // this operation is always performed on the local node, whatever the request type
        s_Logger.info("Updating local trust and key stores");

        String response = m_TrustService.removeIDCert(a_Request);

        processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

        return response;

    }

    /**
     * Initialize the instance using the provided configuration properties
     * 
     * @param a_Properties
     *            connection initialization properties
     * @exception RuntimeException
     *                if the provided properties are invalid
     */
    private void intialize(final Properties a_Properties)
    {
        s_Logger.logEvent(LogEventCode.INIT_TRUST_CLIENT);

        s_Logger.logEvent(LogEventCode.CONN_INIT_PROP);

        // One event is logged per property, without key or value. loadProperties has already
        // logged each pair.
        for (int i = 0; i < a_Properties.size(); i++)
        {
            s_Logger.logEvent(LogEventCode.KEY_VALUE_PAIR);
        }

        // obtain the class for retrieving cluster details
        final String clusterClassName =
            a_Properties.getProperty(TMClientJBoss.CLUSTER_TOPOLOGY_DETAILS_CLASS_PROPERTY);

        // clusterTopologyDetailsClass is required. Without it startup fails before any trust
        // service exists.
        if (clusterClassName == null)
        {
            final String msg =
                new EventMsg(LogEventCode.CLIENT_TOPOLOGY_INIT_FAILED).getDecodedMsg();
            s_Logger.error(msg);
            throw new RuntimeException(msg);
        }

        // create the topology details instance and initialize the trust service with it
        try
        {
            final Class<?> topologyClass = Class.forName(clusterClassName);
            // newInstance needs a public no-argument constructor. Any failure here or in the
            // processor setup surfaces as a RuntimeException carrying only the original message.
            final TMTopologyDetails topology = (TMTopologyDetails)topologyClass.newInstance();

            // create, setup and initialize service
            this.m_Processor = TMClientCRDProcessor.createInstance(a_Properties, this);
            // The processor is initialised with the topology before the request service is built
            // on it, and setTrustService replaces any service set earlier.
            m_Processor.initialize(topology, null);
            this.setTrustService(TMServiceRequestImpl.createInstance(m_Processor, this));

            // indicate that trust service client intialized
            s_Logger.logEvent(LogEventCode.TRUST_CLIENT_INIT);
        }
        catch (final Exception e)
        {
            final String msg =
                new EventMsg(LogEventCode.TRUST_CLIENT_INIT_FAILED, e.getMessage()).getDecodedMsg();
            s_Logger.error(msg);
            throw new RuntimeException(msg);
        }

        // obtain the jndi url pattern, defaulting to a reasonable value
        m_UrlPattern = a_Properties.getProperty(URL_PATTERN_PROPERTY, DEFAULT_URL_PATTERN);

        // obtain the trust service client timeout, defaulting to a reasonable value
        final String timeout = a_Properties.getProperty(TRUST_SERVICE_CLIENT_TIMEOUT_PROPERTY);

        if (timeout == null)
        {
            m_TrustServiceClientTimeout = DEFAULT_TRUST_SERVICE_CLIENT_TIMEOUT;
        }
        else
        {
            try
            {
                // A value that is not a whole number is logged and replaced by 30 seconds. Zero
                // and negative numbers are kept as given.
                m_TrustServiceClientTimeout = Integer.valueOf(timeout);
            }
            catch (final NumberFormatException e)
            {
                // timeout is not a valid number so log and use the default
                s_Logger.logEvent(LogEventCode.TRUST_SERVICE_TIMEOUT,
                    TRUST_SERVICE_CLIENT_TIMEOUT_PROPERTY, timeout);

                m_TrustServiceClientTimeout = DEFAULT_TRUST_SERVICE_CLIENT_TIMEOUT;
            }
        }

        // Certificate validity checking (seconds)
        Long interval;

        // obtain the certificate validator checking interval (minutes), defaulting to a reasonable value
        final String propertyValue =
            a_Properties.getProperty(CERTIFICATE_VALIDATOR_CHECK_INTERVAL_PROPERTY);

        if (propertyValue == null)
        {
            interval = DEFAULT_CERTIFICATE_VALIDATOR_CHECK_INTERVAL;
        }
        else
        {
            // The property is read in minutes and converted to seconds, so 1440 becomes 86400. A
            // value that is not a number throws NumberFormatException out of intialize, after the
            // trust service has already been set.
            interval = Long.valueOf(propertyValue) * SECONDS_IN_A_MINUTE;

            // Any nonzero result below 86400 seconds (one day) is raised to one day. So 60 minutes
            // becomes 86400 seconds, and a negative entry such as -5 (-300 seconds) also becomes
            // one day. Only exactly 0 keeps the interval at zero, which disables the checker
            // below.
            if (interval != 0 && interval < DEFAULT_CERTIFICATE_VALIDATOR_CHECK_INTERVAL)
            {
                // log warning
                s_Logger.warn("Certificate validator checking interval (" + interval
                    + "secs) from the properties file has been ignored since the interval is "
                    +
                    "lesser than 24hrs and default interval 24hrs will be used.");

                interval = DEFAULT_CERTIFICATE_VALIDATOR_CHECK_INTERVAL;
            }
        }

        // Certificate expiration check range (days)
        final Integer expirationCheckRange;

        // obtain the certificate expiration check range, defaulting to a reasonable value
        final String validityPeriod =
            a_Properties.getProperty(CERTIFICATE_EXPIRATION_CHECK_RANGE_PROPERTY);

        if (validityPeriod == null)
        {
            expirationCheckRange = DEFAULT_CERTIFICATE_EXPIRATION_CHECK_RANGE;
        }
        else
        {
            // A value that is not a number throws NumberFormatException here. The day count is
            // handed to the checker as m_Validity.
            expirationCheckRange = Integer.valueOf(validityPeriod);
        }

        String smgrPropsFile = a_Properties.getProperty(SMGR_PROPERTIES_FILE);
        // An absent or empty smgrPropertiesFile falls back to install.properties under
        // SMGR_INSTALL_DIR. That directory comes from the environment variable of the same name,
        // or "/opt/jaltatia/common_services".
        if (smgrPropsFile == null || "".equalsIgnoreCase(smgrPropsFile))
        {
            smgrPropsFile = DEFAULT_SMGR_PROPERTIES_FILE;
        }

        final String installDir = a_Properties.getProperty("installdir");
        if (installDir != null)
        {
            // Publishes installdir as the jaltatia.tm.home.dir system property for the whole JVM.
            // This is set only after the trust service above has been built.
            System.setProperty(TM_DIRECTORY_SYSTEM_PROPERTY, installDir);
        }
        else
        {
            // the installdir is not set so kick out an error message
            s_Logger.logEvent(LogEventCode.TM_HOME_NOT_SET, "installdir");
        }

        String tmSvcCRD = a_Properties.getProperty("tmsvccrd");

        if (tmSvcCRD == null || "".equalsIgnoreCase(tmSvcCRD))
        {
            // If installdir is also missing, string concatenation gives "null/tmsvccrd".
            tmSvcCRD = installDir + "/" + "tmsvccrd";
        }

        final Long initialDelay;
        final String initialDelayPropertyValue =
            a_Properties.getProperty(INITIAL_DELAY_PROPERTY);

        if (initialDelayPropertyValue == null)
        {
            initialDelay = DEFAULT_INITIAL_DELAY_IN_SECONDS;
        }
        else
        {
            // Read in seconds. The checker converts it to milliseconds, so the default 600 becomes
            // a 600000 ms delay before the first check. A value that is not a number throws here.
            initialDelay = Long.valueOf(initialDelayPropertyValue);
        }

        // obtain the https port to be used while invoking TM service on SM.
        final String smgrHttpsPort =
            a_Properties.getProperty("ejbcaHttpsPort", DEFAULT_SMGR_HTTPS_PORT);
        // Only an interval above zero starts the checker. Catching Throwable keeps a failure to
        // start the thread from failing initialisation.
        try
        {
            // initialize and start checking signer certs expiration date
            if (interval > 0)
            {
                // instantiate certificate expiration validator checker
                final CertificateExpirationChecker checker =
                    new CertificateExpirationChecker(this, expirationCheckRange, interval, smgrPropsFile,
                        installDir, tmSvcCRD, initialDelay, smgrHttpsPort);

                // create thread, set name, and start
                final Thread thread = new Thread(checker);
                thread.setName(checker.getThreadName());
                // The checker loops forever. A new Thread inherits the daemon flag of the thread
                // running startService.
                thread.start();
            }
            else
            {
                s_Logger.logEvent(LogEventCode.CERT_EXP_CHECK_DISABLED);
            }
        }
        catch (Throwable e)
        {
            s_Logger.error("Error from CertificateExpirationChecker thread", e);
        }
    }

    /**
     * Loads the properties from the file with the given name
     * 
     * @param a_Filename
     *            The name of the file from which the properties will be loaded
     * @return The properties loaded from the file
     * @exception Exception
     *                If the file could not be found / loaded
     */
    private Properties loadProperties(String a_Filename)
        throws Exception
    {
        // The field keeps the name as given, before any %NAME% expansion.
        m_FileName = a_Filename;
        s_Logger.info("Loading client properties file: " + a_Filename);

        /*
         * If the filename contains environment variable delimiters then attempt to perform replacement of
         * all environment variables found between those delimiters
         */
        if (a_Filename.contains(ENVIRONMENT_VARIABLE_DELIMITER))
        {
            s_Logger.info("Parsing client properties file name for environment variables");

            for (int index = 0;;)
            {
                final int startIndex = a_Filename.indexOf(ENVIRONMENT_VARIABLE_DELIMITER, index);
                final int endIndex =
                    a_Filename.indexOf(ENVIRONMENT_VARIABLE_DELIMITER, startIndex + 1);

                // The loop ends at the first "%" that has no partner after it. A name like
                // "%HOME%/tm.properties" with HOME set to "/home/tm" becomes
                // "/home/tm/tm.properties".
                if ((startIndex == -1) || (startIndex >= endIndex))
                {
                    break;
                }

                final String variable = a_Filename.substring(startIndex + 1, endIndex);
                final String value = System.getenv(variable);

                if (value != null)
                {
                    // replace covers every occurrence of the same %NAME% token.
                    a_Filename =
                        a_Filename.replace(ENVIRONMENT_VARIABLE_DELIMITER + variable
                            + ENVIRONMENT_VARIABLE_DELIMITER, value);
                }
                else
                {
                    // An undefined variable stays as literal %NAME% text and is used that way when
                    // opening the file.
                    s_Logger.warn("Undefined environment variable: " + variable);
                }

                index = endIndex + 1;
            }

            s_Logger.info("Client properties file name parsing complete: " + a_Filename);
        }

        InputStream inputStream = null;

        try
        /* this attempt to obtain the properties from the file using the full path */
        {
            s_Logger.info("Attempting to open client properties file: " + a_Filename);
            // Tried as a file path first. Only FileNotFoundException falls back to the class path;
            // other I/O errors propagate.
            inputStream = new FileInputStream(a_Filename);
            s_Logger.info("Found client properties file");
            return loadProperties(inputStream);
        }
        catch (final FileNotFoundException e)
        /*
         * this may have failed because the file is on the class path instead of the given location so
         * switch to that. If this fails then nothing more can be done
         */
        {
            s_Logger.info("Failed to locate client properties file");
            s_Logger.info("Attempting to find client properties file on class path");
            // The lookup uses the expanded name as a resource path through the system class
            // loader.
            final URL url = ClassLoader.getSystemResource(a_Filename);

            if (url == null)
            {
                s_Logger.error(new EventMsg(LogEventCode.TM_CLIENT_PROPERTY_NOT_FOUND, a_Filename));

                // Reaching here means neither the file system nor the class path had the file.
                // startService passes this exception on.
                throw new Exception("Unable to locate client property file: " + a_Filename);
            }

            s_Logger.info("Found client properties file on class path");
            inputStream = url.openStream();
            return loadProperties(inputStream);
        }
        finally
        {
            // Closes whichever stream was opened. The properties have already been read into the
            // returned object by then.
            if (null != inputStream)
            {
                try
                {
                    inputStream.close();
                }
                catch (final IOException e)
                {
                    // ignore since already logged if needed and nothing can be done
                }
            }
        }
    }

    /**
     * Loads the properties from the given stream
     * 
     * @param a_Stream
     *            The stream from which the properties will be loaded
     * @return The properties loaded from the stream
     * @exception Exception
     *                If the file could not be found / loaded
     */
    private Properties loadProperties(final InputStream a_Stream)
        throws Exception
    {
        s_Logger.info("Loading client properties");

        final Properties properties = new Properties();
        // Properties.load(InputStream) reads the stream as ISO 8859-1, with the usual escapes.
        properties.load(a_Stream);

        // replace any system property variables with their value
        for (final Map.Entry<Object, Object> property : properties.entrySet())
        {
            // Every value passes through ${...} substitution, including namingProviderUrlPattern.
            // If a system property named IP_ADDR exists, that placeholder is filled here, and
            // substituteProviderURL later finds nothing to replace. Writing through the entry
            // updates the Properties object itself.
            property.setValue(replaceSystemProperty((String)property.getValue()));

            s_Logger.info(property.getKey() + "=" + property.getValue());
        }

        s_Logger.info("Client properties successfully loaded");
        return properties;
    }

    /**
     * Provides a copy of the active cluster nodes
     * 
     * @return a copy of the active cluster nodes
     */
    private List<ClusterNode> getActiveClusterNodes()
    {
        // Both callers reach here only after the cluster information was found to be set and
        // clustered.
        final List<ClusterNode> nodes = getClusterInformation().getActiveNodes();
        final List<ClusterNode> results = new ArrayList<ClusterNode>();

        // only the ip address will be used
        for (final ClusterNode node : nodes)
        {
            // Each copy carries only the address string, so callers may sort or change the list
            // without touching the cluster service's own list.
            results.add(new ClusterNode(node.getAddressAsString()));
        }

        return results;
    }

    /**
     * Obtains the cluster information service used to determine the health of the cluster and obtain the
     * current list of active and failed nodes within the cluster.
     * 
     * @return The cluster information service.
     */
    @Override
    public ClusterInformation getClusterInformation()
    {
        return m_ClusterInformation;
    }

    /**
     * Performs the remote invocation by creating an invoker of the given type on each node in the cluster. Once
     * all invokers have finished executing their request on the node they were assigned to then the individual
     * responses received are consolidated and returned to the caller.
     * 
     * @param a_Decoder
     *            The decoder containing the request to be performed on each node.
     * @param a_InvokerFactory
     *            the factory used to create the operation invokers
     * @return the encoded response consolidated from all nodes
     */
    private String performRemoteInvocation(final TMServiceRequestEncoderDecoder a_Decoder,
        final OperationInvokerFactory a_InvokerFactory)
    {
        final TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
        final List<Exception> errors = new ArrayList<Exception>();
        List<ClusterNode> nodes; // a copy of the active cluster nodes

        try
        {
            nodes = getActiveClusterNodes();
        }
        catch (final Exception e)
        {
            s_Logger.error("Exception retrieving active cluster members: problem="
                + e.getMessage());

            // A failure listing the members returns error code -1 with the exception message, and
            // no node is contacted.
            return encoder.endEncoding(-1, e.getMessage());
        }

        s_Logger.info("Active cluster nodes: " + nodes);

        // create a list to store the invokers and a latch to monitor for completion
        final CountDownLatch latch = new CountDownLatch(nodes.size());
        final List<OperationInvoker> invokers = new ArrayList<OperationInvoker>(nodes.size());

        for (final ClusterNode node : nodes)
        {
            final String nodeAddress = node.getAddressAsString();
            final Properties props = new Properties();

            props.put(Context.PROVIDER_URL, substituteProviderURL(nodeAddress));

            // A node whose client or invoker cannot be created gets no thread. Its exception goes
            // straight into errors, its latch count is released, and the loop continues with the
            // next node.
            try
            {
                final TMServiceRemoteClientJBoss client =
                    getTMServiceRemoteClientJBoss(m_ClusterName, props, TMServiceRequestType.NODE);

                // All invokers share the single response encoder, and endEncoding later turns its
                // contents into the consolidated reply.
                final OperationInvoker invoker =
                    createOperationInvoker(a_InvokerFactory, client, a_Decoder, encoder, node, latch);

                invokers.add(invoker);

                final Thread thread = new Thread(invoker);
                thread.setName(invoker.getThreadName());
                thread.start();
            }
            catch (final Exception e)
            {
                errors.add(e);
                latch.countDown();

                s_Logger.error("Exception performing remote opreation: nodeIpAddress="
                    + nodeAddress + ", problem=" + e.getMessage());
            }
        }

        // wait for the threads to complete their operation up to the threshold
        try
        {
            s_Logger.info("Waiting for invokers to complete their operation: invokers="
                + latch.getCount());

            // wait for latch to decrement to zero
            final boolean result = latch.await(m_TrustServiceClientTimeout, TimeUnit.SECONDS);

            if (result)
            {
                s_Logger.info("All invokers have completed their operation");
            }
            else
            {
                s_Logger.info("All invokers have not completed their operation");
                errors.add(new TimeoutException(latch.getCount() + " nodes did not answer within "
                    + m_TrustServiceClientTimeout + " seconds"));
            }
        }
        catch (final InterruptedException e)
        {
            // it's OK if operation did not complete, we'll deal with below
        }

        // append remote request exceptions to the error list
        for (final OperationInvoker invoker : invokers)
        {
            // Invokers still running when the wait ends are counted by the timeout error above;
            // each invoker that has failed adds its own exception.
            if (invoker.operationFailed())
            {
                final Exception e = invoker.getException();
                errors.add(e);

                s_Logger.error("Exception encountered during remote operation: nodeIpAddress="
                    + invoker.getNode().getAddressAsString() + ", problem=" + e.getMessage());
            }
        }

        // if any errors occurred then return them to the user
        if (errors.isEmpty())
        {
            return encoder.endEncoding();
        }
        else
        {
            final StringBuilder sb = new StringBuilder();

            for (final Throwable t : errors)
            {
                // Each error adds a segment like ":message=timed out:class=class
                // java.io.IOException:". All segments are joined into one description under error
                // code -1.
                sb.append(":message=" + t.getMessage() + ":class=" + t.getClass() + ":");
            }

            return encoder.endEncoding(-1, sb.toString());
        }
    }

    /**
     * Replaces any system property variable occurrences with the system property values
     * 
     * @param a_Property
     *            The string whose system variables will be replaced.
     * @return The string without any system property variables
     */
    private String replaceSystemProperty(String a_Property)
    {
        for (int index = 0;;)
        {
            final int startIndex = a_Property.indexOf(SYSTEM_PROPERTY_DELIMITER_PREFIX, index);
            int endIndex = a_Property.indexOf(SYSTEM_PROPERTY_DELIMITER_SUFFIX, startIndex + 1);

            // Stops when no "${" remains or no "}" follows it, so a lone "${" without a closing
            // brace stays as literal text.
            if ((startIndex == -1) || (startIndex >= endIndex))
            {
                break;
            }

            final String var =
                a_Property.substring(startIndex + SYSTEM_PROPERTY_DELIMITER_PREFIX.length(), endIndex);
            final String value = System.getProperty(var);

            if (value != null)
            {
                // String.replace swaps every occurrence of this same placeholder at once, not only
                // the one found at startIndex.
                a_Property =
                    a_Property.replace(SYSTEM_PROPERTY_DELIMITER_PREFIX + var
                        + SYSTEM_PROPERTY_DELIMITER_SUFFIX, value);

                // continue searching right after the substituted value
                endIndex = startIndex + value.length() - 1;
            }
            else
            {
                // An undefined property leaves its "${...}" text in place, and scanning continues
                // after its closing brace.
                s_Logger.warn("Undefined system property variable: " + var);
            }

            index = endIndex + 1;
        }

        return a_Property;
    }

    /**
     * Sets the cluster information service. This should only be called before this instance is intialized.
     * 
     * @param a_ClusterInformation
     *            the cluster information service
     */
    @Override
    public void setClusterInformation(final ClusterInformation a_ClusterInformation)
    {
        // May be left null. Every request is then served locally, and the expiry checker treats
        // the node as stand-alone.
        m_ClusterInformation = a_ClusterInformation;
    }

    /**
     * CertificateExpirationChecker code and constants are part of this class as it is only ever instantiated
     * during the initialization of the TMClientJBoss implementation. As a static nested class it has access
     * to the private members of the client passed to it.
     */
    private static class CertificateExpirationChecker
        implements Runnable
    {
        /** milliseconds in a second: <code> {@value} </code> */
        private static final int MILLISECONDS_IN_A_SECOND = 1000;

        /** checking interval (seconds) */
        private long m_Interval;

        /** certificate validity period */
        private int m_Validity;

        /** smgr properties file location */
        private String smgrPropertiesFileLoc;

        /** the trust management service client */
        private TMClientJBoss m_Client;

        /** smgr FQDN property */
        private String smgrFQDNProp = "SmgrFQDN";

        /** smgr address */
        private String smgrAddress = "localhost";

        /** smgr https port */
        private String smgrHttpsPort;

        /** TM Install (SMGR) directory */
        private String tmInstallDir;

        /** TM Service CRD file */
        private String tmServiceCRDFile;

        /**
         * Initial startup delay in milliseconds
         */
        private final long initialDelay;

        /**
         * Constructor
         * 
         * @param a_Client
         *            the client used to access the trust service
         * @param a_Validity
         *            The certificate will be checked to see if it is still valid
         *            after this date
         * @param a_Interval
         *            the interval (seconds) when checks for invalid certificates
         *            should be checked
         * @param smgrPropsFile
         *            the location of the common services properties file
         * @param installDir
         *            The TM Installation Dir
         * @param tmSvcCRD
         *            the TM Service CRD
         * @param initialDelay
         *            the initial delay in starting the checking thread in
         *            seconds
         * @param smgrHttpsPort
         *            the SMGR https port
         */
        public CertificateExpirationChecker(final TMClientJBoss a_Client, final int a_Validity,
            final long a_Interval, final String smgrPropsFile, final String installDir,
            final String tmSvcCRD, final long initialDelay, String smgrHttpsPort)
        {
            m_Client = a_Client;
            m_Interval = a_Interval;
            m_Validity = a_Validity;
            this.smgrPropertiesFileLoc = smgrPropsFile;
            this.tmInstallDir = installDir;
            this.tmServiceCRDFile = tmSvcCRD;
            // Converts seconds to milliseconds, so 600 becomes 600000.
            this.initialDelay = initialDelay * MILLISECONDS_IN_A_SECOND;
            this.smgrHttpsPort = smgrHttpsPort;
        }

        /**
         * Obtains the name to be given to the thread used to run the execution checks
         * 
         * @return the thread name
         */
        public String getThreadName()
        {
            // The thread is named "CertificateExpirationChecker".
            return getClass().getSimpleName();
        }

        /** {@inheritDoc} */
        @Override
        public void run()
        {
            // first delay to avoid starting right at the beginning
            try
            {
                // An interrupt during the initial delay only makes the first check start early.
                Thread.sleep(this.initialDelay);
            }
            catch (final InterruptedException e)
            {
                // nothing to do
            }

            // Check
            while (true)
            {
                // catch all checked and unchecked exceptions to avoid thread exiting
                try
                {
                    // check starts false, so any exception while loading SMGR settings or reading
                    // cluster membership skips all checks for this round.
                    boolean check = false;

                    try
                    {
                        // Reloaded on every round, so a changed SmgrFQDN takes effect at the next
                        // check. smgrAddress keeps its previous value when neither source supplies
                        // one.
                        loadSMGRProperties();

                        final ClusterInformation clusterService = m_Client.getClusterInformation();

                        /*
                         * If the cluster information service is null or not clustered then the check is
                         * performed on this node.
                         */
                        if ((clusterService != null) && clusterService.isClustered())
                        {
                            // get all active nodes in the cluster
                            final List<ClusterNode> nodes = m_Client.getActiveClusterNodes();

                            // An empty active list is handled like a stand-alone node, and this
                            // node checks.
                            if (nodes.isEmpty())
                            {
                                // no active nodes so use this one
                                check = true;
                            }
                            else
                            {
                                // Sorting uses ClusterNode's own ordering. Only the node whose
                                // address, placed first, equals InetAddress.getLocalHost() runs
                                // the checks; other nodes log that they skip them.
                                Collections.sort(nodes);

                                // only allow the first node to perform the expiration check
                                if (nodes.get(0).getAddress().equals(InetAddress.getLocalHost()))
                                {
                                    check = true;
                                }
                            }
                        }
                        else
                        // clustering not enabled
                        {
                            check = true;
                        }
                    }
                    catch (Exception e)
                    {
                        s_Logger.warn("Failed to initialize cluster information service client: "
                            + e);
                    }

                    if (check)
                    {
                        Map<String, String> spmConfiguration = null;

                        try
                        {
                            spmConfiguration = getSPMConfiguation();

                            // A null map from the SPM service is replaced by an empty one, so
                            // every threshold below falls back to its default.
                            if (spmConfiguration == null)
                            {
                                s_Logger.error("Error getting SPM Configuration. Default values will be used");
                                spmConfiguration = new HashMap<String, String>();
                            }
                        }
                        catch (Throwable e)
                        {
                            // Any failure reaching the SPM configuration endpoint, including a
                            // non-JSON reply, also leads to the defaults.
                            s_Logger.error("Error getting SPM Configuration. Default values will be used", e);
                            spmConfiguration = new HashMap<String, String>();
                        }

                        int certExpiryThresholdInDays = 30;

                        try
                        {
                            String certExpiryThreshold =
                                spmConfiguration.get("AUTO_RENEWAL_THRESHOLD");

                            if (certExpiryThreshold != null && !"".equals(certExpiryThreshold))
                            {
                                // A threshold that is not a number is logged, and the 30-day
                                // default remains.
                                certExpiryThresholdInDays = Integer.parseInt(certExpiryThreshold);
                            }
                        }
                        catch (Exception e)
                        {
                            s_Logger.error(
                                "Error parsing value of the auto-renewal threshold. Exception : "
                                    + e.getMessage(), e);
                        }

                        Calendar calendar = Calendar.getInstance();
                        // The signer certificate window is now plus AUTO_RENEWAL_THRESHOLD days,
                        // 30 by default. m_Validity is only written to the log line below.
                        // Calendar.add rolls into the next year as needed.
                        calendar.add(Calendar.DAY_OF_YEAR, certExpiryThresholdInDays);
                        
                        // TMClientLibException and failures while renewing or sending events are
                        // caught inside. Any other exception from there skips the signer check for
                        // this round.
                        performTMAgentChecks(spmConfiguration);

                        s_Logger.info("Checking for expiring signer certificates: invalidAfterDays="
                            + m_Validity + ", invalidAfterDate=" + calendar.getTime());

                        // The signer query uses request type NODE, so only this node's trust
                        // stores are searched, even in a cluster.
                        final List<SignerCert> trustedCerts =
                            getExpiringSignerCertificates(calendar.getTime());

                        if (!trustedCerts.isEmpty())
                        {
                            s_Logger.info(trustedCerts.size() + " expiring trusted certificates found");

                            for (final SignerCert certificate : trustedCerts)
                            {
                                // obtain the details of the store in which the certificate is located
                                final TMStoreDetails storeDetails = certificate.getStoreDetails();

                                s_Logger.warn("Exipring signer certificate: node="
                                    + storeDetails.getNodeName() + ", subjectDN="
                                    + certificate.getX509CertData().getSubjectX500Principal());
                            }
                        }
                        else
                        {
                            s_Logger.info("No expiring trusted certificates found");
                        }
                    }
                    else
                    {
                        s_Logger.info("Not checking for expiring certificates on this node");
                    }
                }
                catch (final Throwable e)
                {
                    s_Logger.error(
                        "Exception occurred while checking for expiring certificates: " + e, e);
                }

                // sleep for the interval
                try
                {
                    s_Logger.info("Expiring certificate checker going to sleep: interval="
                        + m_Interval + " (seconds)");

                    // m_Interval is in seconds, so the default 86400 sleeps one day between
                    // rounds. An interrupt is logged and the next round starts at once.
                    Thread.sleep(m_Interval * MILLISECONDS_IN_A_SECOND);
                }
                catch (final InterruptedException e)
                {
                    s_Logger.error("Expiring certificates checker thread interrupted: " + e, e);
                }
            }
        }

        /**
         * Determines the SMGR address from the SMGR properties file, or from the primary server FQDN system
         * property if the file does not exist.
         */
        private void loadSMGRProperties()
        {
            final File smgrPropertiesFile = new File(smgrPropertiesFileLoc);
            if (smgrPropertiesFile.exists())
            {
                InputStream inputStream = null;
                try
                {
                    s_Logger.info("Attempting to load SMGR properties file: "
                        + smgrPropertiesFileLoc);
                    inputStream = new FileInputStream(smgrPropertiesFileLoc);
                    s_Logger.info("Found SMGR properties file");

                    final Properties smgrProps = new Properties();
                    smgrProps.load(inputStream);

                    if (smgrProps != null)
                    {
                        // Only a non-empty SmgrFQDN changes smgrAddress. Otherwise it stays
                        // "localhost" or whatever an earlier round set.
                        String smgrFQDN = smgrProps.getProperty(smgrFQDNProp);
                        if (smgrFQDN != null && !"".equalsIgnoreCase(smgrFQDN))
                        {
                            smgrAddress = smgrFQDN;
                        }
                    }
                }
                catch (Exception e)
                {
                    s_Logger.error("Error loading SMGR properties file. Exception : "
                        + e.getMessage());
                }
                finally
                {
                    if (null != inputStream)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (final IOException e)
                        {
                            // ignore since already logged if needed and nothing can be done
                        }
                    }
                }
            }
            else
            {
                // Used only when the properties file is absent. Everything from the first colon on
                // is dropped, so "host:8443" becomes "host".
                String primaryFqdn = System.getProperty("primaryServerFQDN");
                if (primaryFqdn != null && !"".equalsIgnoreCase(primaryFqdn))
                {
                    if (primaryFqdn.contains(":"))
                    {
                        primaryFqdn = primaryFqdn.substring(0, primaryFqdn.indexOf(':'));
                    }
                    smgrAddress = primaryFqdn;
                }
            }
        }

        /**
         * Obtains the details of the identity certificates that will expire within the specified validity date
         * found within the request. Only identity certificates matching the request type are inspected.
         * 
         * @param a_NotAfter
         *            the date after which the certificates are no longer valid
         * @return the expiring identity certificate data from all nodes of a cluster, otherwise only the
         *         identity certificate data for the store on the local node
         * @exception TMClientLibException
         *                if an error occurred processing the response of the request
         */
        private List<IDCertData> getExpiringIdentityCertificates(final Date a_NotAfter)
            throws TMClientLibException
        {
            final TMServiceRequestEncoderDecoder encoder =
                new TMServiceRequestEncoderDecoder();

            encoder.encodeObject(a_NotAfter);
            // With request type CLUSTER, m_Client fans this query out to every active node when
            // clustered, so the list can hold certificates from all nodes.
            encoder.encodeObject(TMServiceRequestType.CLUSTER);

            final String xmlReq = encoder.endEncoding();
            final String responseXML = m_Client.getExpiringIdentityCertificates(xmlReq);

            // A missing or empty response, a missing footer, or a nonzero error code all throw, so
            // callers never receive a list from a failed reply.
            if ((null == responseXML) || (0 == responseXML.length()))
            {
                throw new TMClientLibException("Invalid response to request encountered");
            }

            final TMServiceRequestEncoderDecoder decoder =
                new TMServiceRequestEncoderDecoder();

            final TMServiceReqRespFooter responseFooter = decoder.buildObjectList(responseXML);

            if (responseFooter == null)
            {
                throw new TMClientLibException("An unknown problem occurred");
            }

            if (responseFooter.getErrorCode() != 0)
            {
                throw new TMClientLibException(responseFooter.getErrorDescription());
            }

            // Loop through the elements and add them to the response
            final List<IDCertData> idCertObjList = new ArrayList<IDCertData>();

            do
            {
                final IDCertData idCertData = decoder.getObjectOfType(IDCertData.class, true);

                // Objects are taken from the decoder until no IDCertData remains. An empty list is
                // a valid result.
                if (idCertData == null)
                {
                    break; // exit loop
                }

                idCertObjList.add(idCertData);
            }
            while (true);

            return idCertObjList;
        }

        /**
         * Obtains the details of the signer certificates that will expire within the specified validity date
         * found within the request.
         * 
         * @param a_NotAfter
         *            the date after which the certificates are no longer valid
         * @return the signer certificates that will expire within the specified validity date
         * @exception TMClientLibException
         *                if an error occurred processing the response of the request
         */
        private List<SignerCert> getExpiringSignerCertificates(final Date a_NotAfter)
            throws TMClientLibException
        {
            final List<SignerCert> results = new ArrayList<SignerCert>();

            // Encode the objects into a valid xml request document
            final TMServiceRequestEncoderDecoder encoder =
                new TMServiceRequestEncoderDecoder();

            encoder.encodeObject(a_NotAfter);
            encoder.encodeObject(TMServiceRequestType.NODE);

            final String xmlReq = encoder.endEncoding();

            // Now process the request
            final String responseXML = m_Client.getExpiringSignerCertificates(xmlReq);

            if ((null == responseXML) || (0 == responseXML.length()))
            {
                throw new TMClientLibException("Invalid response to request encountered");
            }
            else
            {
                // Build the list of data elements from the certificate search result
                final TMServiceRequestEncoderDecoder decoder =
                    new TMServiceRequestEncoderDecoder();

                final TMServiceReqRespFooter footer = decoder.buildObjectList(responseXML);

                if (footer == null)
                {
                    throw new TMClientLibException("An unknown problem occurred");
                }
                else if (footer.getErrorCode() != 0)
                {
                    throw new TMClientLibException(footer.getErrorDescription());
                }

                do
                {
                    final SignerCertData data =
                        decoder.getObjectOfType(SignerCertData.class, true);

                    if (data == null)
                    {
                        break;
                    }

                    // Convert the data to a usable certificate
                    final SignerCert signerCert = new SignerCertImpl();

                    // Data that setSignerCertData rejects is dropped without logging.
                    if (signerCert.setSignerCertData(data))
                    {
                        // Set the store details and add this to the response list
                        signerCert.setStoreDetails(data.getStoreDetails());
                        results.add(signerCert);
                    }
                }
                while (true);
            }

            return results;
        }

        /**
         * Checks the identity certificates expiring within the alarm threshold. Certificates expiring within
         * the renewal threshold are sent to SMGR for renewal when auto-renewal is enabled; the remaining
         * expiring certificates are reported to SMGR with an expiry event.
         * 
         * @param spmConfiguration
         *            the SPM configuration holding the thresholds and auto-renewal status
         */
        private void performTMAgentChecks(Map<String, String> spmConfiguration)
        {
            // Two thresholds apply: renewal, 30 days by default, and alarm, 60 days by default.
            // Certificates are fetched up to the alarm threshold and then split by the days they
            // have left.
            int certExpiryThresholdInDays = 30;

            try
            {
                String certExpiryThreshold = spmConfiguration.get("AUTO_RENEWAL_THRESHOLD");

                if (certExpiryThreshold != null && !"".equals(certExpiryThreshold))
                {
                    certExpiryThresholdInDays = Integer.parseInt(certExpiryThreshold);
                }
            }
            catch (Exception e)
            {
                s_Logger.error("Error fetching value of the auto-renewal threshold. Exception : "
                    + e.getMessage());
            }

            int certExpiryAlarmThresholdInDays = 60;

            try
            {
                String certExpiryAlarmThreshold =
                    spmConfiguration.get("AUTO_RENEWAL_ALARM_THRESHOLD");

                if (certExpiryAlarmThreshold != null && !"".equals(certExpiryAlarmThreshold))
                {
                    certExpiryAlarmThresholdInDays = Integer.parseInt(certExpiryAlarmThreshold);
                }
            }
            catch (Exception e)
            {
                s_Logger.error("Error fetching value of the auto-renewal threshold. Exception : "
                    + e.getMessage());
            }

            // If the alarm threshold is below the renewal threshold, both revert to 60 and 30,
            // even when only one of them was configured. For example, a renewal threshold of 90
            // with the alarm left at its default 60 resets both.
            if (certExpiryAlarmThresholdInDays < certExpiryThresholdInDays)
            {
                // invalid thresholds so switch to the default values

                s_Logger.error("Certificate alarm threshold incorrectly set to a lesser value than the certificate expiry threshold in SPM. "
                        + "Reverting to default values. Certificate alarm threshold = 60 days & Certificate expiry threshold = 30 days.");

                certExpiryAlarmThresholdInDays = 60;
                certExpiryThresholdInDays = 30;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, certExpiryAlarmThresholdInDays);
            // Checking for identity certificates
            s_Logger.info("Checking for expiring identity certificates: invalidAfterDays="
                + certExpiryAlarmThresholdInDays + ", invalidAfterDate=" + calendar.getTime());

            try
            {
                List<IDCertData> expiringCertificates =
                    getExpiringIdentityCertificates(calendar.getTime());

                List<IDCertData> certToAlarmExpiry = new ArrayList<IDCertData>();
                List<IDCertData> certToRenew = new ArrayList<IDCertData>();

                if (!expiringCertificates.isEmpty())
                {
                    s_Logger.info("Exipring identity certificates found: count="
                        + expiringCertificates.size());

                    for (IDCertData certificate : expiringCertificates)
                    {
                        IDCert idCert = new IDCertImpl();
                        // idCert is built from the Base64 text before that text is cleared for the
                        // expiry event below.
                        idCert.setCertData(certificate.getIDCertBase64Text());

                        // obtain the details of the store in which the certificate is located
                        final TMStoreDetails storeDetails = certificate.getStoreDetails();

                        // Logged at error level for every certificate inside the alarm window,
                        // whichever list it ends up in.
                        s_Logger.error(new EventMsg(
                            LogEventCode.TM_EXPIRING_ID_CERTIFICATE,
                            storeDetails.getNodeName(),
                            idCert.getIDCert().getX509CertData().getSubjectX500Principal()));

                        Date certExpiryDate = idCert.getIDCert().getX509CertData().getNotAfter();

                        Calendar today = Calendar.getInstance();

                        Calendar expiryDate = Calendar.getInstance();
                        expiryDate.setTime(certExpiryDate);

                        int diffInDays = getDiffInDays(today, expiryDate);
                        // Days left are counted with partial days rounded up, and zero for
                        // certificates already expired. With the defaults, 10 days left goes to
                        // renewal when it is enabled and to the expiry event when it is not, 45
                        // days left goes to the expiry event, and exactly 30 days left goes to
                        // neither list. The zero test also sends expired certificates to renewal
                        // when the threshold is 0 or less.
                        if (diffInDays == 0 || diffInDays < certExpiryThresholdInDays)
                        {
                            boolean autoRenewalEnabled = true;

                            /*
                             * Any auto renewal status other than "true", "" or null disables auto renewal.
                             */

                            String autoRenewalStatus = spmConfiguration.get("AUTO_RENEWAL_STATUS");

                            // Any value other than null, "" or "true" (in any letter case) turns
                            // renewal off, and those certificates then go to the expiry event.
                            if (autoRenewalStatus != null && !"".equals(autoRenewalStatus) && !autoRenewalStatus.equalsIgnoreCase("true"))
                            {
                                autoRenewalEnabled = false;
                            }

                            if (autoRenewalEnabled)
                            {
                                certToRenew.add(certificate);
                            }
                            else
                            {
                                certificate.setIDCertBase64Text(null);
                                certToAlarmExpiry.add(certificate);
                            }
                        }
                        else if (diffInDays > certExpiryThresholdInDays)
                        {
                            // the certificate data is not sent with the expiry event
                            certificate.setIDCertBase64Text(null);
                            certToAlarmExpiry.add(certificate);
                        }
                    }

                    try
                    {
                        // Renewal and event sending are attempted independently, so a failure in
                        // one does not stop the other.
                        if (certToRenew.size() > 0)
                        {
                            renewCertificate(certToRenew);
                        }
                    }
                    catch (Throwable e)
                    {
                        s_Logger.error("Exception occurred auto-renewing certificates", e);
                    }

                    try
                    {
                        if (certToAlarmExpiry.size() > 0)
                        {
                            sendElementEvent(certToAlarmExpiry);
                        }
                    }
                    catch (Throwable e)
                    {
                        s_Logger.error("Exception occurred while sending certificate expiry event", e);
                    }
                }
                else
                {
                    s_Logger.info("No exipring identity certificates found");
                }
            }
            catch (TMClientLibException e)
            {
                s_Logger.warn("Exception occurred while checking for expiring certificates: " + e);
            }

        }

        private Map<String, String> getSPMConfiguation()
            throws TMClientLibException
        {
            // smgrAddress comes from loadSMGRProperties, and smgrHttpsPort from the ejbcaHttpsPort
            // property, 10443 by default. An IPv6 literal is bracketed by getIPAndPortForURL.
            String fullURL = "https://" + getIPAndPortForURL(smgrAddress, smgrHttpsPort)
                + "/tm-service-api/getSPMConfiguration";

            HttpURLConnection con = null;

            try
            {
                URL reqUrl = new URL(fullURL);
                con = (HttpURLConnection)reqUrl.openConnection();
                con.setRequestMethod("GET");
                con.setInstanceFollowRedirects(true);
                con.setAllowUserInteraction(false);
                con.connect();

                // Any status other than 200 is an error, including other 2xx codes. The exception
                // is rewrapped by the catch below.
                if (con.getResponseCode() != 200)
                {
                    throw new TMClientLibException("Got respose code " + con.getResponseCode() +
                        " from URL: " + fullURL);

                }
            }
            catch (Throwable ex)
            {
                throw new TMClientLibException("Error while connecting to URL : " + fullURL, ex);
            }

            // The Content-Type must equal "application/json", ignoring case. A value with
            // parameters such as "application/json;charset=UTF-8" is rejected. A missing header
            // throws NullPointerException, which run turns into default settings.
            String contentType = con.getHeaderField("Content-Type");

            // If it's JSON then try to parse it into a Map
            if (contentType.equalsIgnoreCase("application/json"))
            {
                try (InputStream in = con.getInputStream())
                {
                    ObjectMapper mapper = new ObjectMapper();
                    TypeReference<HashMap<String, String>> typeRef =
                        new TypeReference<HashMap<String, String>>() {};

                    // Jackson maps the JSON object to string keys and values.
                    return mapper.readValue(in, typeRef);
                }
                catch (IOException e)
                {
                    throw new TMClientLibException("Error while reading content from " + fullURL, e);
                }
            }
            else
            {
                throw new TMClientLibException("Unexpected content-type " + contentType +
                    " from URL " + fullURL);
            }
        }

        private void sendElementEvent(List<IDCertData> idCertDataList)
            throws TMClientLibException
        {
            String localIPAddr;
            try
            {
                // The local host address identifies this element to SMGR. If it cannot be
                // resolved, the post is not made.
                localIPAddr = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                throw new TMClientLibException("Error while getting host IP Address ", e);
            }

            IDCertRenewalData certRenewalData = new IDCertRenewalData();
            certRenewalData.setIDCertDataList(idCertDataList);
            certRenewalData.setElementIP(localIPAddr);
            // Only the expiry event carries an event name. renewCertificate posts the same
            // structure without one.
            certRenewalData.setEventName("CERT_ABOUT_TO_EXPIRE");

            String jsonString, fullURL;
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                jsonString = mapper.writeValueAsString(certRenewalData);

                fullURL = "https://" + getIPAndPortForURL(smgrAddress, smgrHttpsPort)
                    + "/tm-service-api/elementEvent";
            }
            catch (JsonProcessingException e)
            {
                throw new TMClientLibException("Error while converting data to JSON", e);
            }

            postJsonData(fullURL, jsonString);
        }

        private void renewCertificate(List<IDCertData> idCertDataList)
            throws TMClientLibException
        {
            String localIPAddr;

            try
            {
                localIPAddr = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                throw new TMClientLibException("Error while getting host IP Address ", e);
            }

            IDCertRenewalData certRenewalData = new IDCertRenewalData();
            certRenewalData.setIDCertDataList(idCertDataList);
            certRenewalData.setElementIP(localIPAddr);

            String jsonString, fullURL;
            try
            {
                ObjectMapper mapper = new ObjectMapper();
                jsonString = mapper.writeValueAsString(certRenewalData);

                fullURL = "https://" + getIPAndPortForURL(smgrAddress, smgrHttpsPort)
                    + "/tm-service-api/renewCert";
            }
            catch (JsonProcessingException e)
            {
                throw new TMClientLibException("Error while converting data to JSON", e);
            }

            postJsonData(fullURL, jsonString);
        }

        private void postJsonData(String fullURL, String jsonString)
            throws TMClientLibException
        {
            try
            {
                URL reqUrl = new URL(fullURL);
                HttpURLConnection con = (HttpURLConnection)reqUrl.openConnection();
                con.setRequestMethod("POST");

                con.setInstanceFollowRedirects(true);
                con.setAllowUserInteraction(false);
                con.setRequestProperty("content-type", "application/json;charset=utf-8");
                con.setDoOutput(true);
                con.connect();
                OutputStream os = new BufferedOutputStream(con.getOutputStream());
                // The body is sent as UTF-8, matching the charset in the content-type header.
                os.write(jsonString.getBytes(Charset.forName("UTF-8")));
                os.flush();

                System.out.println(con.getResponseCode());
                // Any reply other than 200 throws, and the catch below rewraps it with the URL.
                if (con.getResponseCode() != 200)
                {
                    throw new TMClientLibException("Got respose code " + con.getResponseCode() +
                        " from URL: " + fullURL);
                }
            }
            catch (Throwable e)
            {
                throw new TMClientLibException("Error while posting content to URL " + fullURL, e);
            }
        }

        /**
         * Returns number of days difference between two calendars
         * 
         * @param today
         * @param expiryDate
         * @return the number of whole or partial days from today until the expiry date
         */

        private int getDiffInDays(Calendar today, Calendar expiryDate)
        {
            // Cloned so the caller's calendar is not advanced by the loop.
            Calendar date = (Calendar)today.clone();
            int daysBetween = 0;

            // Steps forward one calendar day at a time until it reaches or passes the expiry, so
            // any partial day counts as a whole day. An expiry 36 hours ahead gives 2, and an
            // expiry already past gives 0.
            while (date.before(expiryDate))
            {
                date.add(Calendar.DAY_OF_MONTH, 1);
                daysBetween++;
            }

            return daysBetween;
        }
    }

    /**
     * Describes the notification types produced by this service.
     * 
     * @return the notification info
     */
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        String[] types =
            new String[]{
                KEY_PAIR_EVENT,
                KEY_PAIR_EVENT_SUMMARY,
                TRUST_STORE_EVENT,
                TRUST_STORE_EVENT_SUMMARY};

        String name = Notification.class.getName();
        String description = "Notifications for Trust Management Events";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

        return new MBeanNotificationInfo[]{info};
    }

    /**
     * Builds a notification of the specified type and logs it
     * 
     * @param a_Type the notification type
     * @param a_UserData the text or list of text to send
     */
    private void sendNotification(final String a_Type, final Object a_UserData)
    {
        try
        {
            // OBJECT_NAME has the "domain:key=value" form, so this parse is expected to succeed.
            final ObjectName source = new ObjectName(getName());
            // Sequence numbers start at 1 and rise by one per notification, across all types.
            long seq = m_NotificationSeq.incrementAndGet();
            Notification n = new Notification(a_Type, source, seq, "Trust Management Event");

            n.setUserData(a_UserData);

            s_Logger.info("Broadcasting " + n);
        }
        catch (MalformedObjectNameException e)
        {
            s_Logger.error(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return OBJECT_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public void serviceUpdated(final TrustServiceEvent a_Event)
    {
        // Registered listeners receive the event before the notification is built. Every type
        // other than KEY_PAIR maps to the trust store event.
        m_EventSupport.serviceUpdated(a_Event);

        String type;

        if (a_Event.getType().equals(TrustServiceEvent.Type.KEY_PAIR))
        {
            type = KEY_PAIR_EVENT;
        }
        else
        {
            type = TRUST_STORE_EVENT;
        }

        sendNotification(type, a_Event.getService());
    }

    /**
     * Sends a summary notification of the services updated for the given event type, if any.
     * 
     * @param a_Type
     *            the event type
     */
    public void processSummaryEventQueue(final TrustServiceEvent.Type a_Type)
    {
        String type;

        // Any type other than KEY_PAIR is treated as a trust store summary.
        if (a_Type.equals(TrustServiceEvent.Type.KEY_PAIR))
        {
            type = KEY_PAIR_EVENT_SUMMARY;
        }
        else
        {
            type = TRUST_STORE_EVENT_SUMMARY;
        }

        Collection<String> services = m_EventSupport.getServices(a_Type);

        // Nothing is sent when no services were recorded for the type.
        if (!services.isEmpty())
        {
            sendNotification(type, services);
        }
    }

    /**
     * Creates the operation invoker.
     * 
     * @param a_InvokerFactory
     *            the factory for creating invokers
     * @param a_Client
     *            the trust service client
     * @param a_Decoder
     *            the request decoder
     * @param a_Encoder
     *            the response encoder
     * @param a_Node
     *            the node on which the operation will be performed
     * @param a_Latch
     *            the latch used when the invoker completes its operation
     * @return the operation invoker
     */
    protected OperationInvoker createOperationInvoker(final OperationInvokerFactory a_InvokerFactory,
        final TMServiceRemoteClientJBoss a_Client, final TMServiceRequestEncoderDecoder a_Decoder,
        final TMServiceRequestEncoderDecoder a_Encoder, final ClusterNode a_Node,
        final CountDownLatch a_Latch)
    {
        // Being protected, this method and getTMServiceRemoteClientJBoss can be overridden to
        // supply other invokers or clients.
        return a_InvokerFactory.create(a_Client, a_Decoder, a_Encoder, a_Node, a_Latch);
    }

    /**
     * Creates and initializes the TMServiceRemoteClientJBoss instance
     * 
     * @param a_ClusterName
     *            the cluster name
     * @param a_Properties
     *            the properties used by jndi
     * @param a_TMServiceRequestType
     *            the type of service request type
     * @return the trust management client service
     * @exception Exception
     *                if any problems occurred creating the instance
     */
    protected TMServiceRemoteClientJBoss getTMServiceRemoteClientJBoss(
        final String a_ClusterName, final Properties a_Properties,
        final TMServiceRequestType a_TMServiceRequestType)
        throws Exception
    {
        // A new client is created for each node on each call, with the empty m_ClusterName and
        // request type NODE.
        return new TMServiceRemoteClientJBoss(a_ClusterName, a_Properties, a_TMServiceRequestType);
    }

    public String scriptFunctionalityInvoker(String functionalityToInvoke, String param1,
        String param2, String param3)
    {
        String result = "error";
        String primaryCaHost, adminUserName, adminUserPassword;

        if (null != functionalityToInvoke)
        {
            // Names are matched ignoring case. Every result is prefixed "Status=", for example
            // "Status=success" or "Status=error: Unknown function request".
            result = "error: Unknown function request";

            if ("SecondaryIPFQDNChange".equalsIgnoreCase(functionalityToInvoke))
            {
                primaryCaHost = param1;
                adminUserName = param2;
                adminUserPassword = param3;

                // The password is never written to the log.
                s_Logger.info("ScriptFunctionalityInvoker: " + functionalityToInvoke +
                    ", primaryCaHost=" + primaryCaHost + ", adminUserName=" + adminUserName +
                    ", adminUserPassword=<hidden>");

                result = invokeSecondaryIPFQDNChange(primaryCaHost, adminUserName, adminUserPassword);
            }
        }
        else
        {
            s_Logger.error("ScriptFunctionalityInvoker invoked with NULL");
            result = "error: invoked with NULL";
        }

        return "Status=" + result;
    }

    private String invokeSecondaryIPFQDNChange(String primaryCaHost, String adminUserName,
        String adminUserPassword)
    {
        try
        {
            new TmMemberTrustInitializer().initialize(primaryCaHost, adminUserName, adminUserPassword);
            return "success";
        }
        catch (Throwable t)
        {
            s_Logger.error("invokeSecondaryIPFQDNChange failed for " + primaryCaHost, t);
            // Any failure, Errors included, becomes an "error: exception=..." string instead of
            // being thrown.
            return "error: exception=" + t.getMessage();
        }
    }

    private static String getIPAndPortForURL(String ipAddress, String port)
    {
        // A host that contains ":" and is not already bracketed is taken as an IPv6 literal, so
        // "2001:db8::1" with port "10443" gives "[2001:db8::1]:10443". A bracketed or colon-free
        // host is joined as it is, and null gives "null:10443".
        if (null != ipAddress && ipAddress.indexOf(":") != -1 &&
            !ipAddress.startsWith("[") && !ipAddress.endsWith("]"))
        {
            return "[" + ipAddress + "]:" + port;
        }
        else
        {
            return ipAddress + ":" + port;
        }
    }

    @Override
    public String generateCSR(String a_Request)
    {
        s_Logger.info("Generating Certificate Signing Request");

        // A CLUSTER request on a clustered node returns error code 1, without calling the trust
        // service or sending a summary.
        if (isClusterRequestType(a_Request))
        {
            TMServiceRequestEncoderDecoder response = new TMServiceRequestEncoderDecoder();

            return response.endEncoding(1,
                "Operation not supported for a Cluster environment");
        }

        String response = m_TrustService.generateCSR(a_Request);

        processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

        return response;
    }

    @Override
    public String generateCSRForAdd(String a_Request)
    {
        s_Logger.info("Generating Certificate Signing Request for adding new certificate.");

        // Always served locally, whatever the request type.
        String response = m_TrustService.generateCSRForAdd(a_Request);

        processSummaryEventQueue(TrustServiceEvent.Type.KEY_PAIR);

        return response;
    }
}
