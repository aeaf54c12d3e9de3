/*
 * Plain stand-in for SMGR, the system manager that serves the TM service API, which cannot be had
 * here. It answers the calls the trust client and the member trust initializer make.
 */
package stubs.smgr;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * An HTTPS server, on the default SSL context that the javax.net.ssl system properties set up,
 * with these calls:
 * <ul>
 * <li>GET /tm-service-api/getSPMConfiguration: the SPM configuration file's properties as a JSON
 * object;</li>
 * <li>POST /tm-service-api/renewCert and /tm-service-api/elementEvent: prints the path and the JSON
 * body;</li>
 * <li>GET /tm-service-api/getCACertificate, with the administrator's HTTP Basic credentials: the
 * PEM of the CA certificate, the last of the chain of the key store's key entry.</li>
 * </ul>
 */
public class SMGRStandIn
{
    /** the path of the TM service API */
    private static final String API = "/tm-service-api/";

    /**
     * Starts the stand-in.
     *
     * @param a_Args the port, the SPM configuration file, the administrator and the password
     * @exception Exception if the server cannot be started
     */
    public static void main(final String[] a_Args)
        throws Exception
    {
        start(Integer.parseInt(a_Args[0]), a_Args[1], a_Args[2], a_Args[3]);
        System.out.println("SMGR stand-in listening on port " + a_Args[0]);
    }

    /**
     * Starts the stand-in.
     *
     * @param a_Port the port
     * @param a_SPMConfigFile the SPM configuration file, a properties file
     * @param a_AdminUser the administrator
     * @param a_AdminPassword the administrator's password
     * @return the running server
     * @exception Exception if the server cannot be started
     */
    public static HttpsServer start(final int a_Port, final String a_SPMConfigFile, final String a_AdminUser,
        final String a_AdminPassword)
        throws Exception
    {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(a_Port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));

        server.createContext(API + "getSPMConfiguration", exchange -> {
            final Properties spm = new Properties();
            try (InputStream in = new FileInputStream(a_SPMConfigFile))
            {
                spm.load(in);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            reply(exchange, 200, new ObjectMapper().writeValueAsBytes(spm));
        });

        for (final String post : new String[]{"renewCert", "elementEvent"})
        {
            server.createContext(API + post, exchange -> {
                System.out.println(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, new byte[0]);
            });
        }

        final String credentials = "Basic " + Base64.getEncoder().encodeToString(
            (a_AdminUser + ":" + a_AdminPassword).getBytes(StandardCharsets.UTF_8));

        server.createContext(API + "getCACertificate", exchange -> {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                reply(exchange, 401, new byte[0]);
                return;
            }
            try
            {
                reply(exchange, 200, getCACertificatePEM().getBytes(StandardCharsets.US_ASCII));
            }
            catch (final Exception e)
            {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });

        server.start();
        return server;
    }

    private static String getCACertificatePEM()
        throws Exception
    {
        final KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType",
            KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore")))
        {
            store.load(in, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
        }

        for (final String alias : Collections.list(store.aliases()))
        {
            if (store.isKeyEntry(alias))
            {
                final Certificate[] chain = store.getCertificateChain(alias);
                return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(chain[chain.length - 1].getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
            }
        }
        throw new IllegalStateException("The key store holds no key entry");
    }

    private static void reply(final HttpExchange a_Exchange, final int a_Status, final byte[] a_Body)
        throws IOException
    {
        a_Exchange.sendResponseHeaders(a_Status, (a_Body.length == 0) ? -1 : a_Body.length);
        try (OutputStream out = a_Exchange.getResponseBody())
        {
            out.write(a_Body);
        }
    }
}
