/*
 * Builds the fixtures the trust client tests run on: RSA key pairs, certificates, PKCS12 stores in
 * temporary folders, a node folder with a service CRD, and a started TMClientJBoss on that folder.
 * The static initializer runs once, when the class loads, and sets the javax.net.ssl key and trust
 * store properties. Any later SSL context built from those properties then serves and trusts one
 * self-signed localhost certificate. The request and reply helpers wrap
 * TMServiceRequestEncoderDecoder, and freePort picks a port for a test server.
 */
package com.jaltatia.mgmt.trust.tmclient.jboss;

import com.jaltatia.mgmt.trust.tmclient.TMServiceRequestEncoderDecoder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Makes the keys, stores and settings the tests run on, each in a temporary folder. Loading this
 * class points the javax.net.ssl properties at a key store and trust store for localhost, before
 * anything builds the default SSL context.
 */
final class TrustTestSupport
{
    /**
     * Protects every store and key entry made here, and is also written into the service CRD, so
     * the client opens the stores with it.
     */
    static final String PASSWORD = "secret";
    static final String SERVICE = "svc";
    /**
     * Made at class load and used only as the signer in signRequest; no certificate for this key
     * is stored here, and its issuer name is passed as the string "CN=Test CA".
     */
    static final KeyPair CA = keyPair();

    static
    {
        try
        {
            final Path ssl = Files.createTempDirectory("ssl");
            final KeyPair keys = keyPair();
            // Self-signed: the subject and issuer names match and the certificate is signed with
            // its own key, for 365 days.
            final X509Certificate certificate = issue("CN=localhost", keys.getPublic(), keys, "CN=localhost", 365);
            // A null alias gives an empty store that is not yet saved; the key entry is added
            // first and then the file is written.
            final KeyStore keyStore = store(ssl.resolve("key.p12"), null, null);
            keyStore.setKeyEntry("ssl", keys.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate});
            save(keyStore, ssl.resolve("key.p12"));
            // The trust store holds the same self-signed certificate, so a client using these
            // properties trusts the server's own certificate.
            store(ssl.resolve("trust.p12"), "ssl", certificate);
            System.setProperty("javax.net.ssl.keyStore", ssl.resolve("key.p12").toString());
            System.setProperty("javax.net.ssl.trustStore", ssl.resolve("trust.p12").toString());
            // Sets four properties: keyStorePassword, keyStoreType, trustStorePassword and
            // trustStoreType.
            for (final String kind : new String[]{"key", "trust"})
            {
                System.setProperty("javax.net.ssl." + kind + "StorePassword", PASSWORD);
                System.setProperty("javax.net.ssl." + kind + "StoreType", "PKCS12");
            }
        }
        catch (final Exception e)
        {
            // A static initializer cannot throw checked exceptions; this failure makes the class
            // fail to initialize.
            throw new IllegalStateException(e);
        }
    }

    private TrustTestSupport()
    {
    }

    /** Points the javax.net.ssl properties at the test's stores, which loading this class does. */
    static void useSSLStores()
    {
    }

    static KeyPair keyPair()
    {
        try
        {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (final Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Issues a certificate for localhost's names, signed by the issuer's key and valid for the given days. */
    static X509Certificate issue(final String a_Subject, final PublicKey a_Key, final KeyPair a_Issuer,
        final String a_IssuerName, final int a_Days)
        throws Exception
    {
        // notBefore is set 60000 ms back. With a_Days = 10, notAfter is now + 864000000 ms.
        final long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
            new X500Principal(a_IssuerName), BigInteger.valueOf(System.nanoTime()), new Date(now - 60000),
            new Date(now + TimeUnit.DAYS.toMillis(a_Days)), new X500Principal(a_Subject), a_Key)
                .addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(a_Issuer.getPrivate())));
    }

    /** Signs a PEM certificate request with the test CA. */
    static X509Certificate signRequest(final String a_PEM)
        throws Exception
    {
        try (PEMParser parser = new PEMParser(new StringReader(a_PEM)))
        {
            // The cast expects the PEM to hold a PKCS#10 request; any other PEM object fails here.
            final JcaPKCS10CertificationRequest request =
                new JcaPKCS10CertificationRequest((PKCS10CertificationRequest)parser.readObject());
            // The issued certificate keeps the request's subject and public key and lasts 90 days.
            return issue(request.getSubject().toString(), request.getPublicKey(), CA, "CN=Test CA", 90);
        }
    }

    /** Makes a PKCS12 store holding the certificate entry, when one is given, and saves it. */
    static KeyStore store(final Path a_File, final String a_Alias, final Certificate a_Certificate)
        throws Exception
    {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initializes an empty store so entries can be set.
        store.load(null, null);
        // The file is written only when an entry is given. Callers that add key entries save it
        // themselves afterwards.
        if (a_Alias != null)
        {
            store.setCertificateEntry(a_Alias, a_Certificate);
            save(store, a_File);
        }
        return store;
    }

    static void save(final KeyStore a_Store, final Path a_File)
        throws Exception
    {
        try (OutputStream out = new FileOutputStream(a_File.toFile()))
        {
            // The file is written with PASSWORD, the same password load uses and the key entries
            // were set with.
            a_Store.store(out, PASSWORD.toCharArray());
        }
    }

    static KeyStore load(final Path a_File)
        throws Exception
    {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = Files.newInputStream(a_File))
        {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * Makes a node's TM folder: a service CRD with one service, whose key store holds the key entry
     * "id" (the default) and whose trust store holds "signer", both ending in ten days.
     */
    static Path node()
        throws Exception
    {
        // Each call makes a new folder, so nodes do not share stores.
        final Path dir = Files.createTempDirectory("tm");
        final KeyPair keys = keyPair();
        final KeyStore keyStore = store(dir.resolve("keystore.p12"), null, null);
        keyStore.setKeyEntry("id", keys.getPrivate(), PASSWORD.toCharArray(),
            new Certificate[]{issue("CN=id", keys.getPublic(), keys, "CN=id", 10)});
        save(keyStore, dir.resolve("keystore.p12"));
        final KeyPair signer = keyPair();
        // The signer certificate is self-signed, like the id certificate, and lasts 10 days.
        store(dir.resolve("truststore.p12"), "signer", issue("CN=signer", signer.getPublic(), signer, "CN=signer", 10));
        // Prefix for the per-service keys, here "svc.".
        final String s = SERVICE + ".";
        // The CRD lists the service and then gives its store paths, types, passwords, default
        // alias and credentials. The paths are absolute paths in the temporary folder.
        Files.writeString(dir.resolve("tmsvccrd"), "services=" + SERVICE + "\n"
            + s + "keyStore=" + dir.resolve("keystore.p12") + "\n" + s + "keyStoreType=PKCS12\n"
            + s + "keyStorePassword=" + PASSWORD + "\n" + s + "trustStore=" + dir.resolve("truststore.p12") + "\n"
            + s + "trustStoreType=PKCS12\n" + s + "trustStorePassword=" + PASSWORD + "\n"
            + s + "defaultAlias=id\n" + s + "authUser=user\n" + s + "authPasskey=passkey\n");
        return dir;
    }

    /** Starts a trust client on a node's folder with the given extra client properties; the checker is off unless they set it. */
    static TMClientJBoss start(final Path a_Node, final String a_Properties)
        throws Exception
    {
        final Path properties = a_Node.resolve("trust.properties");
        // a_Properties is appended after the fixed lines, so several extra properties must each
        // end with a newline.
        Files.writeString(properties, "installdir=" + a_Node + "\nclusterTopologyDetailsClass="
            + "com.jaltatia.mgmt.trust.data.TMTopologyDetails\ncertificateValidatorCheckInterval=0\n" + a_Properties);
        final TMClientJBoss client = new TMClientJBoss();
        // The properties file is set before startService, which starts the client from it.
        client.setPropertiesFilename(properties.toString());
        client.startService();
        return client;
    }

    /** Encodes a request of the given objects. */
    static String request(final Object... a_Objects)
    {
        final TMServiceRequestEncoderDecoder encoder = new TMServiceRequestEncoderDecoder();
        for (final Object object : a_Objects)
        {
            // Objects are encoded in argument order; endEncoding then yields the encoded string.
            encoder.encodeObject(object);
        }
        return encoder.endEncoding();
    }

    /** Decodes a reply. */
    static TMServiceRequestEncoderDecoder reply(final String a_Reply)
    {
        final TMServiceRequestEncoderDecoder decoder = new TMServiceRequestEncoderDecoder();
        // The reply is parsed into the decoder's object list, which the caller then reads.
        decoder.buildObjectList(a_Reply);
        return decoder;
    }

    static int freePort()
        throws Exception
    {
        // Port 0 lets the system choose a free port. The socket closes on return, so another
        // process may take the port before the test binds it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }
}
