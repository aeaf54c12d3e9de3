/*
 * Command-line utility that gets the key store password through a TM service query, using that
 * query's default auth user and passkey. It writes the password to password.txt in the TM
 * directory and reports the outcome on standard output.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQuery;
import com.jaltatia.mgmt.trust.tmclient.service.TMServiceQueryFactory;

import java.io.FileWriter;
import java.io.IOException;

public class getpassword {

    static final String TM_PATH = "/opt/jaltatia/tm/";

    public static void main(String[] args) throws Exception
    {
        TMServiceQueryFactory factory = new TMServiceQueryFactory();
        TMServiceQuery query = factory.getTMServiceQuery("tm_service",TM_PATH);
        factory.getTMServiceQuery("TM_SERVICE",TM_PATH);


        try 
        {
            // FileWriter creates the file or truncates an existing one, and writes in the platform
            // default charset.
            FileWriter myWriter = new FileWriter(TM_PATH + "password.txt");
            myWriter.write(query.getKeyStorePassword(query.getDefaultAuthUser(), query.getDefaultAuthPasskey()));
            myWriter.close();
            System.out.println("Successfully wrote to the file.");
        } catch (IOException e) {

            System.out.println("An error occurred.");

            e.printStackTrace();

        }

 
    }
}
