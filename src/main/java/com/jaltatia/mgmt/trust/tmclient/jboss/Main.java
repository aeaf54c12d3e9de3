/*
 * Standalone entry point that first sets JVM-wide SSL key store and trust store system properties,
 * then registers a TMClientJBoss MBean in the platform MBeanServer, points it at the trust
 * properties file, and starts its service. Last, it serves the platform MBeanServer remotely
 * through JMXRMIConnector. The SSL properties come first because the default SSL socket factories
 * the connector uses read them.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.mgmt.trust.jboss.cluster.ClusterInformation;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceException;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class Main {
	static final String TM_PATH = "/opt/jaltatia/tm/";
	public static void main(String[] args) throws Exception {
		setSystemPropertiesForTM();
		String objectName = TMClientJBoss.OBJECT_NAME;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName mbeanName = new ObjectName(objectName);
		TMClientJBoss mbean = new TMClientJBoss();
		server.registerMBean(mbean, mbeanName);
		
    	Set<ObjectInstance> instances = server.queryMBeans(
    	        new ObjectName(objectName), null);
    	// Queries by the name just registered, so the set holds that MBean and index 0 exists.
    	ObjectInstance instance1 = (ObjectInstance)instances.toArray()[0];
    	System.out.println("Class Name: " + instance1.getClassName());
    	System.out.println("Object Name: " + instance1.getObjectName());
    	mbean.setPropertiesFilename(TM_PATH+"trust.properties");
    	mbean.setClusterInformation(new ClusterInformation(TM_PATH+"trust.properties"));
    	mbean.startService();
    	JMXRMIConnector jmxrmi = new JMXRMIConnector();
		jmxrmi.initalizeFromProperties();
		// The returned connector server is not kept, so nothing here stops it.
		jmxrmi.startConnector();
	}
	
	
	
	
	
	/**
	 * Two queries with differently cased service names: trust-store settings come from one,
	 * key-store settings from the other. Each password is fetched with that query's default auth
	 * user and passkey.
	 */
	private static void setSystemPropertiesForTM() throws TMServiceException {
		TMServiceQueryFactory factory = new TMServiceQueryFactory();
		TMServiceQuery query = factory.getTMServiceQuery("tm_service",TM_PATH);
		TMServiceQuery trustQuery = factory.getTMServiceQuery("TM_SERVICE",TM_PATH);
		Properties systemProperties = System.getProperties();
		systemProperties.setProperty("javax.net.ssl.trustStore",trustQuery.getTrustStorePath());
		systemProperties.setProperty("javax.net.ssl.keyStore",query.getKeyStorePath());
		systemProperties.setProperty("javax.net.ssl.trustStorePassword",trustQuery.getTrustStorePassword(trustQuery.getDefaultAuthUser(), trustQuery.getDefaultAuthPasskey()));
		systemProperties.setProperty("javax.net.ssl.keyStorePassword",query.getKeyStorePassword(query.getDefaultAuthUser(), query.getDefaultAuthPasskey()));
		systemProperties.setProperty("javax.net.ssl.trustStoreType",trustQuery.getTrustStoreType());
		systemProperties.setProperty("javax.net.ssl.keyStoreType",query.getKeyStoreType());
	}
}
