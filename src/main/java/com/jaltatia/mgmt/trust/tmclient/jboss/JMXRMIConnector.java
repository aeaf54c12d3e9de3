/*
 * Configures and starts a JMX connector server that serves an MBeanServer (the platform one unless
 * replaced) over RMI, using an RMI registry on one port and the connector's own RMI objects on
 * another. Settings come from the setters or from initalizeFromProperties, which reads a classpath
 * resource and overwrites ports, host, bind name and SSL flags, and socket factories where the
 * resource names them. startConnector must run after configuration: it creates the registry in
 * this JVM, builds the service URL, fills an environment map and starts the server it returns. For
 * each port an explicit factory pair wins, then SSL when its flag is set, then plain RMI sockets.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class JMXRMIConnector {
	
	/**
	 * Shared by all instances; the static block below sets it once, when the class is loaded.
	 */
	private static Logger logger = null;

	public static final String PROCESS_ID = "1234";
    public static final String TAG = "INFRA";
    
	
	static {
        // Logging is initialized before the logger is fetched, so the logger is ready before any
        // instance method runs.
        CommonLogManager.initializeJDO("com.jaltatia.mgmt.infra.debug", null, PROCESS_ID, TAG, TimeZone.getDefault(), "com.jaltatia.mgmt");
        logger = Logger.getLogger("com.jaltatia.mgmt.infra.debug");
    }
	/**
	 * Looked up through the thread context class loader, not the file system.
	 */
	private static final String propertiesFile = "infra-jmxconnector.properties";
	
	/**
	 * Keys read from the properties resource; a missing key falls back to the matching default
	 * string below.
	 */
	private static final String PROP_RMI_REGISTRY_PORT = "rmiRegistryPort";
	private static final String PROP_RMI_SERVER_PORT = "rmiServerPort";
	private static final String PROP_HOSTNAME = "hostname";
	private static final String PROP_RMI_BIND_NAME = "rmiBindName";
	private static final String PROP_REGISTRY_SERVER_SOCKET_FACTORY_NAME = "registryServerSocketFactoryName";
	private static final String PROP_REGISTRY_CLIENT_SOCKET_FACTORY_NAME = "registryClientSocketFactoryName";
	private static final String PROP_SERVER_SOCKET_FACTORY_NAME = "serverSocketFactoryName";
	private static final String PROP_CLIENT_SOCKET_FACTORY_NAME = "clientSocketFactoryName";
	private static final String PROP_REGISTRY_PORT_SSL = "registryPortSSL";
	private static final String PROP_REGISTRY_PORT_CLIENTAUTH = "registryPortClientAuth";
	private static final String PROP_SERVER_PORT_SSL = "serverPortSSL";
	private static final String PROP_SERVER_PORT_CLIENTAUTH = "serverPortClientAuth";
	
	/**
	 * Kept as strings because Properties.getProperty takes a String default, which is then parsed;
	 * they match the field initializers, so an absent key leaves the same value a new instance
	 * has.
	 */
	private static final String defaultrmiRegistryPort = "1090";
	private static final String defaultrmiServerPort = "1091";
	private static final String defaulthostname = "localhost";
	private static final String defaultrmiBindName = "jmxrmi";
	private static final String defaultregistryPortSSL = "true";
	private static final String defaultregistryPortClientAuth = "true";
	private static final String defaultserverPortSSL = "true";
	private static final String defaultserverPortClientAuth = "true";
	
	private int rmiRegistryPort = 1090;
	private int rmiServerPort = 1091;
	private String hostname = "localhost";
	private String rmiBindName = "jmxrmi";
	/**
	 * Replaceable through setMbeanServer, but only a change made before startConnector takes
	 * effect.
	 */
	private MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
	
	/**
	 * Socket factories for the connector port; they are used only when both are set, otherwise
	 * serverPortSSL decides.
	 */
	private RMIClientSocketFactory clientSocketFactory;
	private RMIServerSocketFactory serverSocketFactory;
	/**
	 * Socket factories for the registry port, with the same both-or-neither rule, otherwise
	 * registryPortSSL decides.
	 */
	private RMIClientSocketFactory registryClientSocketFactory;
	private RMIServerSocketFactory registryServerSocketFactory;
	/**
	 * Each flag matters only when the matching factory pair is incomplete; the ClientAuth flags
	 * also matter only when the matching SSL flag is true.
	 */
	private boolean registryPortSSL = true;
	private boolean registryPortClientAuth = true;
	private boolean serverPortSSL = true;
	private boolean serverPortClientAuth = true;
    

    public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public void setRmiServerPort(int rmiServerPort) {
		this.rmiServerPort = rmiServerPort;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setRmiBindName(String rmiBindName) {
		this.rmiBindName = rmiBindName;
	}

	public void setMbeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	public void setClientSocketFactory(RMIClientSocketFactory clientSocketFactory) {
		this.clientSocketFactory = clientSocketFactory;
	}

	public void setServerSocketFactory(RMIServerSocketFactory serverSocketFactory) {
		this.serverSocketFactory = serverSocketFactory;
	}
	
	/**
	 * Loads the class with the context class loader and calls its no-argument constructor; a class
	 * that is not an RMIClientSocketFactory fails with ClassCastException.
	 */
	public void setClientSocketFactoryName(String clientSocketFactoryName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(clientSocketFactoryName);
		this.clientSocketFactory = (RMIClientSocketFactory)clazz.newInstance();
	}
	
	/**
	 * Same loading as the client variant; the class must implement RMIServerSocketFactory.
	 */
	public void setServerSocketFactoryName(String serverSocketFactoryName) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(serverSocketFactoryName);
		this.serverSocketFactory = (RMIServerSocketFactory)clazz.newInstance();
	}
	
	public void setRegistryClientSocketFactory(RMIClientSocketFactory registryClientSocketFactory) {
		this.registryClientSocketFactory = registryClientSocketFactory;
	}

	public void setRegistryServerSocketFactory(RMIServerSocketFactory registryServerSocketFactory) {
		this.registryServerSocketFactory = registryServerSocketFactory;
	}

	/**
	 * Registry-side counterpart of setClientSocketFactoryName; the result is used only if a
	 * registry server factory is also set.
	 */
	public void setRegistryClientSocketFactoryName(String registryClientSocketFactoryName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(registryClientSocketFactoryName);
		this.registryClientSocketFactory = (RMIClientSocketFactory)clazz.newInstance();
	}
	
	public void setRegistryServerSocketFactoryName(String registryServerSocketFactoryName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> clazz = loader.loadClass(registryServerSocketFactoryName);
		this.registryServerSocketFactory = (RMIServerSocketFactory)clazz.newInstance();
	}
	/**
	 * Initializes RMIConnector from properties
	 * @throws IOException
	 * @throws ReflectiveOperationException
	 */
	public void initalizeFromProperties() throws IOException, ReflectiveOperationException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// getResource returns null when the resource is absent, so this line then logs "null" as
		// the location.
		logger.fine("Loading " + propertiesFile + " from location: " + loader.getResource(propertiesFile));
		try (InputStream is = loader.getResourceAsStream(propertiesFile);) {
			// A missing resource becomes an IOException, so it fails the same way as an unreadable
			// one.
			if(is ==  null) throw new IOException("Unable to find properties file " + propertiesFile);
			Properties prop = new Properties();
			prop.load(is);
			// A non-numeric port throws NumberFormatException, which the catch below does not
			// handle, so it propagates without being logged.
			rmiRegistryPort = Integer.parseInt(prop.getProperty(PROP_RMI_REGISTRY_PORT, defaultrmiRegistryPort));
			rmiServerPort = Integer.parseInt(prop.getProperty(PROP_RMI_SERVER_PORT, defaultrmiServerPort));
			hostname = prop.getProperty(PROP_HOSTNAME, defaulthostname);
			rmiBindName = prop.getProperty(PROP_RMI_BIND_NAME, defaultrmiBindName);
			// Names are applied only when present and non-empty; otherwise a factory set earlier
			// through a setter is kept.
			if (prop.getProperty(PROP_CLIENT_SOCKET_FACTORY_NAME) != null && !prop.getProperty(PROP_CLIENT_SOCKET_FACTORY_NAME).isEmpty()) {
				setClientSocketFactoryName(prop.getProperty(PROP_CLIENT_SOCKET_FACTORY_NAME));
			}
			if (prop.getProperty(PROP_SERVER_SOCKET_FACTORY_NAME) != null && !prop.getProperty(PROP_SERVER_SOCKET_FACTORY_NAME).isEmpty()) {
				setServerSocketFactoryName(prop.getProperty(PROP_SERVER_SOCKET_FACTORY_NAME));
			}
			if (prop.getProperty(PROP_REGISTRY_CLIENT_SOCKET_FACTORY_NAME) != null && !prop.getProperty(PROP_REGISTRY_CLIENT_SOCKET_FACTORY_NAME).isEmpty()) {
				setRegistryClientSocketFactoryName(prop.getProperty(PROP_REGISTRY_CLIENT_SOCKET_FACTORY_NAME));
			}
			if (prop.getProperty(PROP_REGISTRY_SERVER_SOCKET_FACTORY_NAME) != null && !prop.getProperty(PROP_REGISTRY_SERVER_SOCKET_FACTORY_NAME).isEmpty()) {
				setRegistryServerSocketFactoryName(prop.getProperty(PROP_REGISTRY_SERVER_SOCKET_FACTORY_NAME));
			}
			// parseBoolean yields true only for "true" in any case, so "yes" gives false while an
			// absent key gives the default true.
			registryPortSSL = Boolean.parseBoolean(prop.getProperty(PROP_REGISTRY_PORT_SSL, defaultregistryPortSSL));
			registryPortClientAuth = Boolean.parseBoolean(prop.getProperty(PROP_REGISTRY_PORT_CLIENTAUTH, defaultregistryPortClientAuth));
			serverPortSSL = Boolean.parseBoolean(prop.getProperty(PROP_SERVER_PORT_SSL, defaultserverPortSSL));
			serverPortClientAuth = Boolean.parseBoolean(prop.getProperty(PROP_SERVER_PORT_CLIENTAUTH, defaultserverPortClientAuth));
		} catch(IOException | ReflectiveOperationException e) {
			logger.error("Error while initializing from properties file " + loader.getResource(propertiesFile), e);
			// Rethrows the same exception, so the caller sees its original type.
			throw e;
		}
	}
	/**
	 * Starts JMX Connector
	 * @throws IOException
	 */
	public JMXConnectorServer startConnector() throws IOException {
		try {
			logger.info("starting RMI Registry on host " + hostname + ":" + rmiRegistryPort);
			logger.info("starting RMIServer on host " + hostname + ":" + rmiServerPort);
			// Configure RMI registry for SSL
			if (registryClientSocketFactory != null && registryServerSocketFactory != null)
				LocateRegistry.createRegistry(rmiRegistryPort, registryClientSocketFactory, registryServerSocketFactory);
			else if (registryPortSSL) {
				// SslRMIServerSocketFactory with null cipher suites and protocols uses the SSL
				// defaults; only client authentication is configurable here.
				LocateRegistry.createRegistry (
						rmiRegistryPort,
						new SslRMIClientSocketFactory(),
						new SslRMIServerSocketFactory(null, null, registryPortClientAuth));
			}
			else
				LocateRegistry.createRegistry(rmiRegistryPort);

			// Built here so a malformed host fails before the environment is assembled.
			JMXServiceURL url = buildJMXServiceURL();
			HashMap<String, Object> env = new HashMap<String,Object>();
			// Configure server for SSL
			if (registryClientSocketFactory != null && registryServerSocketFactory != null)
				env.put("com.sun.jndi.rmi.factory.socket", registryClientSocketFactory);
			else if (registryPortSSL) {
				env.put("com.sun.jndi.rmi.factory.socket", new SslRMIClientSocketFactory());
			}
			// With neither a full pair nor serverPortSSL, no factory is put, and RMI uses its
			// default plain sockets.
			if (clientSocketFactory != null && serverSocketFactory != null) {
				env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
				env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSocketFactory);
			}
			else if (serverPortSSL) {
				env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());
				env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,	new SslRMIServerSocketFactory(null, null, serverPortClientAuth));
			}
	
			// start opens the connector port and binds the stub under rmiBindName in the registry.
			JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
			cs.start();
			return cs;
		} catch(Throwable e) {
			logger.error("Error while starting JMX Connector", e);
			// Logged, then rethrown unchanged; only IOException and unchecked throwables can reach
			// here.
			throw e;
		}
	}
	/**
	 * Stops JMX connector
	 * @param cs
	 * @throws IOException
	 */
	public void stopConnector(JMXConnectorServer cs) throws IOException {
		try {
			// cs must be the server returned by startConnector; the registry it created is not
			// touched here.
			cs.stop();
		} catch(Throwable e) {
			logger.error("Error while stopping JMX Connector", e);
			throw e;
		}
	}
	
	private JMXServiceURL buildJMXServiceURL() throws MalformedURLException {
		String host = hostname;
		// A colon marks an IPv6 literal, which URL syntax needs in brackets: "::1" becomes
		// "[::1]".
		if(host.indexOf(':')!=-1) host = '[' + host + ']';
		return new JMXServiceURL("service:jmx:rmi://"
				+ host + ":" + rmiServerPort
				+ "/jndi/rmi://"
				+ host + ":" + rmiRegistryPort + "/"
				+ rmiBindName);
	}
}
