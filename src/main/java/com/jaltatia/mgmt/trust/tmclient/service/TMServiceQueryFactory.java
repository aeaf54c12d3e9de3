package com.jaltatia.mgmt.trust.tmclient.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Provides the settings of a service from the service CRD, the tmsvccrd file of the TM directory.
 */
public class TMServiceQueryFactory
{
    /** the name of the service CRD file */
    public static final String CRD_FILE = "tmsvccrd";

    /** the CRD property listing the services */
    private static final String SERVICES_PROPERTY = "services";

    /**
     * Obtains the settings of a service.
     *
     * @param a_Service the service name
     * @param a_TMPath the TM directory holding the service CRD
     * @return the service's settings
     * @exception TMServiceException
     *                if the CRD cannot be read or does not list the service
     */
    public TMServiceQuery getTMServiceQuery(final String a_Service, final String a_TMPath)
        throws TMServiceException
    {
        final File crd = new File(a_TMPath, CRD_FILE);
        final Properties properties = new Properties();

        try (InputStream in = new FileInputStream(crd))
        {
            properties.load(in);
        }
        catch (final IOException e)
        {
            throw new TMServiceException("Cannot read service CRD " + crd + ": " + e.getMessage());
        }

        if (!getServices(properties).contains(a_Service))
        {
            throw new TMServiceException("Service " + a_Service + " is not listed in " + crd);
        }

        return new TMServiceQuery(a_Service, properties);
    }

    /**
     * Lists the services a service CRD names in its comma-separated services property.
     *
     * @param a_CRD the service CRD
     * @return the service names
     */
    public static List<String> getServices(final Properties a_CRD)
    {
        final List<String> services = new ArrayList<String>();

        for (final String service : a_CRD.getProperty(SERVICES_PROPERTY, "").split(","))
        {
            if (!service.isBlank())
            {
                services.add(service.trim());
            }
        }

        return services;
    }
}
