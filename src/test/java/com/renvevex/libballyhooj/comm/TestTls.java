package com.renvevex.libballyhooj.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A server certificate for 127.0.0.1 made with the JDK's keytool, and the trust store setting that accepts it. */
public final class TestTls {
    /**
     * This password protects both stores and is also published as the trust store password.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * The context and trust store path are cached, and the method is synchronized, so the key pair
     * is generated only once.
     */
    private static SSLContext context;
    private static String trustStore;

    private TestTls() {
    }

    /** The server's TLS context; the JVM's trust store is pointed at its certificate. */
    public static synchronized SSLContext serverContextTrustedByThisRun() throws IOException, GeneralSecurityException, InterruptedException {
        if (context != null) {
            // Another test sandbox may have pointed the JVM-wide setting at its own certificate.
            trust(trustStore);
            return context;
        }
        File dir = Files.createTempDirectory("tls").toFile();
        dir.deleteOnExit();
        File keys = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
        // Reading keytool's merged output before waiting keeps it from blocking on a full pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            server.load(in, PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which then receives the certificate but no
        // private key.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", server.getCertificate("server"));
        File trustFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trusted.store(out, PASSWORD);
        }
        // deleteOnExit removes entries in reverse order of registration, so these files go before
        // their directory.
        keys.deleteOnExit();
        trustFile.deleteOnExit();
        trustStore = trustFile.getPath();
        trust(trustStore);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(server, PASSWORD);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Sets the properties the JVM's default trust managers read when they are initialized without
     * a key store.
     */
    private static void trust(String file) {
        System.setProperty("javax.net.ssl.trustStore", file);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
