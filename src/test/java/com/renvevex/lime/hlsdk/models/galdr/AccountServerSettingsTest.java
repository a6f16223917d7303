/*
 * Checks that the account client signs in at the host and port saved in shared settings, not at
 * the ones passed to startUp. The stub servers hold one API key and one user. The test points the
 * saved settings at the local stub account server, then starts the client with the data centre's
 * host and port 443 and signs in. It pumps the main looper until the status reaches the
 * disclaimer-passed stage, then checks that the user's name came back from the stub.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.stubs.server.StubServers;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The account server's host and port are read from the settings; the SDK signs in there over TLS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class AccountServerSettingsTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        // The TLS context is one that the client side of this run trusts, so the handshake with
        // the local stub succeeds.
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
    }

    @After
    public void tearDown() {
        // The account client belongs to the HLClient singleton, so it is stopped here before the
        // servers close; otherwise it would outlive this test.
        HLClient.INSTANCE.stopGaldrClient();
        servers.close();
    }

    @Test
    public void signsInAtTheAccountServerNamedInTheSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        // The port is the stub's own and is picked at run time, so only these saved settings can
        // lead the client to it; the host and 443 passed below do not.
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT,
                servers.account.getPort());
        HLGaldrClient galdr = HLClient.INSTANCE.getHlGaldrClient();
        // What HLClient.startGaldrClient passes: the data centre's host and port 443.
        String dataCentreHost = Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel()).get("ballyhoo_host");

        galdr.startUp(context, dataCentreHost, 443, "test-key");
        galdr.authManager.authenticate("ann@example.com", "secret");

        long deadline = System.currentTimeMillis() + 20000;
        // Sign-in completes through work on the main looper, so each pass idles it; the deadline
        // fails the test after 20 seconds of wall time instead of letting it hang.
        while (galdr.authManager.getAuthenticationStatus() != AuthenticationStatus.PASSED_DISCLAIMER_CHECK) {
            assertTrue("not signed in in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(galdr.authManager.isAuthenticated());
        assertEquals("Ann Smith", galdr.getCurrentUser().getName());
    }
}
