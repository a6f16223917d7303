// Starts the replacement servers (stand-in for the SDK's back end) on 127.0.0.1 from a small settings file.
package com.renvevex.stubs.server;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The account, call-session and REST servers, wired to one another. Settings (see
 * stubs/servers.properties): api_keys, account_port, gss_port, rest_port, and per user
 * "user.N = email password name", "workspace.N = name user...", "contacts.EMAIL = email..." and
 * "permissions.EMAIL = p1 p2"; tls_keystore (PKCS12) and tls_password put the account server on TLS.
 */
public class StubServers implements AutoCloseable {
    public final AccountServer account;
    public final GssServer gss;
    public final RestServer rest;

    /** With tls set, the account server speaks TLS, as the SDK's account client does. */
    public StubServers(Properties settings, SSLContext tls) throws IOException {
        String[] keys = settings.getProperty("api_keys", "local-api-key").trim().split("[,\\s]+");
        account = new AccountServer(Integer.parseInt(settings.getProperty("account_port", "0")), keys[0], tls);
        gss = new GssServer(Integer.parseInt(settings.getProperty("gss_port", "0")), keys[0]);
        rest = new RestServer(Integer.parseInt(settings.getProperty("rest_port", "0")), account);
        account.apiKeys.addAll(Arrays.asList(keys));
        gss.apiKeys.addAll(Arrays.asList(keys));
        account.gss = gss;
        account.gssUrl = "gss://127.0.0.1:" + gss.getPort();
        account.filesUrl = rest.getUrl() + RestServer.FILES_PATH;
        Map<String, Integer> ids = new HashMap<>();
        for (String name : settings.stringPropertyNames().stream().sorted().toArray(String[]::new)) {
            if (name.startsWith("user.")) {
                String[] u = settings.getProperty(name).trim().split("\\s+", 3);
                ids.put(u[0], account.addUser(u[0], u[1], u[2]));
            }
        }
        for (String name : settings.stringPropertyNames()) {
            String[] words = settings.getProperty(name).trim().split("\\s+");
            if (name.startsWith("workspace.")) {
                int workspace = account.addWorkspace(words[0], 1);
                for (int i = 1; i < words.length; i++)
                    account.workspaceMembers.get(workspace).add(ids.get(words[i]));
            } else if (name.startsWith("permissions.")) {
                account.permissions.put(ids.get(name.substring("permissions.".length())), Arrays.asList(words));
            } else if (name.startsWith("contacts.")) {
                for (String other : words)
                    account.addContact(ids.get(name.substring("contacts.".length())), ids.get(other));
            }
        }
    }

    @Override
    public void close() {
        rest.close();
        gss.close();
        account.close();
    }

    /** Runs until stopped: StubServers [settings file]. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader in = new FileReader(args.length > 0 ? args[0] : "stubs/servers.properties")) {
            settings.load(in);
        }
        SSLContext tls = null;
        String keystore = settings.getProperty("tls_keystore");
        if (keystore != null) {
            char[] password = settings.getProperty("tls_password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
        }
        StubServers servers = new StubServers(settings, tls);
        System.out.println("account server on 127.0.0.1:" + servers.account.getPort() + (tls == null ? "" : " (TLS)")
                + ", call-session server on " + servers.account.gssUrl + ", REST API on " + servers.rest.getUrl());
        Thread.currentThread().join();
    }
}
