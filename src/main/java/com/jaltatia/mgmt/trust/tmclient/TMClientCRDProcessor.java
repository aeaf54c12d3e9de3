package com.jaltatia.mgmt.trust.tmclient;

import com.jaltatia.mgmt.trust.data.TMTopologyDetails;
import com.jaltatia.mgmt.trust.notification.TrustServiceEvent;
import com.jaltatia.mgmt.trust.notification.TrustServiceEventListener;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

/**
 * Processes the service CRD (certificate requirement document): the services of this node with
 * their key stores and trust stores. Each store is read from its file when it is needed and written
 * back after a change, and the listener is told of each change.
 */
public class TMClientCRDProcessor
{
    /** the client property naming the TM installation directory */
    private static final String INSTALL_DIR_PROPERTY = "installdir";

    /** the CRD property suffix of a service's default identity certificate alias */
    private static final String DEFAULT_ALIAS_SUFFIX = ".defaultAlias";

    /** the client properties */
    private final Properties m_Properties;

    /** told of each change to a store */
    private final TrustServiceEventListener m_Listener;

    /** the directory holding the service CRD */
    private String m_TMPath;

    /** the name of this node */
    private String m_NodeName;

    private TMClientCRDProcessor(final Properties a_Properties, final TrustServiceEventListener a_Listener)
    {
        m_Properties = a_Properties;
        m_Listener = a_Listener;
    }

    /**
     * Creates a processor.
     *
     * @param a_Properties
     *            the client properties, whose installdir holds the service CRD
     * @param a_Listener
     *            told of each change to a store
     * @return the processor, to be initialized
     */
    public static TMClientCRDProcessor createInstance(final Properties a_Properties,
        final TrustServiceEventListener a_Listener)
    {
        return new TMClientCRDProcessor(a_Properties, a_Listener);
    }

    /**
     * Initializes the processor.
     *
     * @param a_Topology
     *            the topology of this node
     * @param a_CRDFile
     *            the service CRD, a tmsvccrd file, or null for the one in the installation directory
     * @exception Exception
     *                if the node name or the service CRD cannot be read
     */
    public void initialize(final TMTopologyDetails a_Topology, final String a_CRDFile)
        throws Exception
    {
        m_NodeName = a_Topology.getNodeName();
        m_TMPath = (a_CRDFile == null) ? m_Properties.getProperty(INSTALL_DIR_PROPERTY)
                        : new File(a_CRDFile).getParent();
        loadCRD();
    }

    /**
     * Obtains the name of this node.
     *
     * @return the node name
     */
    public String getNodeName()
    {
        return m_NodeName;
    }

    /**
     * Lists the services of the CRD.
     *
     * @return the service names
     * @exception IOException
     *                if the CRD cannot be read
     */
    public List<String> getServices()
        throws IOException
    {
        return TMServiceQueryFactory.getServices(loadCRD());
    }

    /**
     * Reads a service's key store or trust store from its file.
     *
     * @param a_Service
     *            the service
     * @param a_Type
     *            KEY_PAIR for the key store, TRUST_STORE for the trust store
     * @return the store
     * @exception Exception
     *                if the service is unknown or its store cannot be read
     */
    public KeyStore loadStore(final String a_Service, final TrustServiceEvent.Type a_Type)
        throws Exception
    {
        final TMServiceQuery query = getQuery(a_Service);
        final KeyStore store = KeyStore.getInstance(isKeyStore(a_Type) ? query.getKeyStoreType()
                        : query.getTrustStoreType());

        try (InputStream in = new FileInputStream(getStorePath(query, a_Type)))
        {
            store.load(in, getStorePassword(query, a_Type));
        }

        return store;
    }

    /**
     * Writes a service's key store or trust store to its file and tells the listener.
     *
     * @param a_Service
     *            the service
     * @param a_Type
     *            KEY_PAIR for the key store, TRUST_STORE for the trust store
     * @param a_Store
     *            the store
     * @exception Exception
     *                if the service is unknown or its store cannot be written
     */
    public void saveStore(final String a_Service, final TrustServiceEvent.Type a_Type, final KeyStore a_Store)
        throws Exception
    {
        final TMServiceQuery query = getQuery(a_Service);

        try (OutputStream out = new FileOutputStream(getStorePath(query, a_Type)))
        {
            a_Store.store(out, getStorePassword(query, a_Type));
        }

        m_Listener.serviceUpdated(new TrustServiceEvent(a_Type, a_Service));
    }

    /**
     * Obtains the password of a service's store, which also protects the key entries of its key store.
     *
     * @param a_Service
     *            the service
     * @param a_Type
     *            KEY_PAIR for the key store, TRUST_STORE for the trust store
     * @return the password
     * @exception TMServiceException
     *                if the service is unknown or its credentials are refused
     */
    public char[] getStorePassword(final String a_Service, final TrustServiceEvent.Type a_Type)
        throws TMServiceException
    {
        return getStorePassword(getQuery(a_Service), a_Type);
    }

    private static char[] getStorePassword(final TMServiceQuery a_Query, final TrustServiceEvent.Type a_Type)
        throws TMServiceException
    {
        final String user = a_Query.getDefaultAuthUser();
        final String passkey = a_Query.getDefaultAuthPasskey();

        return (isKeyStore(a_Type) ? a_Query.getKeyStorePassword(user, passkey)
                        : a_Query.getTrustStorePassword(user, passkey)).toCharArray();
    }

    /**
     * Obtains a service's default identity certificate alias.
     *
     * @param a_Service
     *            the service
     * @return the alias, or null if none is set
     * @exception IOException
     *                if the CRD cannot be read
     */
    public String getDefaultAlias(final String a_Service)
        throws IOException
    {
        return loadCRD().getProperty(a_Service + DEFAULT_ALIAS_SUFFIX);
    }

    /**
     * Sets a service's default identity certificate alias, writes it to the CRD and tells the
     * listener of the key pair change.
     *
     * @param a_Service
     *            the service
     * @param a_Alias
     *            the alias
     * @exception IOException
     *                if the CRD cannot be read or written
     */
    public synchronized void setDefaultAlias(final String a_Service, final String a_Alias)
        throws IOException
    {
        final Properties crd = loadCRD();
        crd.setProperty(a_Service + DEFAULT_ALIAS_SUFFIX, a_Alias);

        try (OutputStream out = new FileOutputStream(getCRDFile()))
        {
            crd.store(out, "Service CRD");
        }

        m_Listener.serviceUpdated(new TrustServiceEvent(TrustServiceEvent.Type.KEY_PAIR, a_Service));
    }

    private synchronized Properties loadCRD()
        throws IOException
    {
        final Properties crd = new Properties();

        try (InputStream in = new FileInputStream(getCRDFile()))
        {
            crd.load(in);
        }

        return crd;
    }

    private File getCRDFile()
    {
        return new File(m_TMPath, TMServiceQueryFactory.CRD_FILE);
    }

    private TMServiceQuery getQuery(final String a_Service)
        throws TMServiceException
    {
        return new TMServiceQueryFactory().getTMServiceQuery(a_Service, m_TMPath);
    }

    private static boolean isKeyStore(final TrustServiceEvent.Type a_Type)
    {
        return a_Type == TrustServiceEvent.Type.KEY_PAIR;
    }

    private static String getStorePath(final TMServiceQuery a_Query, final TrustServiceEvent.Type a_Type)
    {
        return isKeyStore(a_Type) ? a_Query.getKeyStorePath() : a_Query.getTrustStorePath();
    }
}
