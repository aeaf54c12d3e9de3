/*
 * As a standard MBean interface, each getter and setter pair becomes an attribute and the other
 * methods, including those inherited from TMServiceRequest, become operations.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.mgmt.trust.jboss.cluster.ClusterInformation;
import com.jaltatia.mgmt.trust.tmclient.TMServiceRequest;

public interface TMClientJBossMBean extends TMServiceRequest {

	
	String getPropertiesFilename();

	/**
	 * Sets filename of property file containing initialization parameters
	 * @param propertiesFilename
	 */
	void setPropertiesFilename(String propertiesFilename);
	
	String getName();
	
	void setClusterInformation(ClusterInformation clusterInformation);
	
	ClusterInformation getClusterInformation();
	
	String scriptFunctionalityInvoker(String script, String arg1, String arg2, String arg3);

}
