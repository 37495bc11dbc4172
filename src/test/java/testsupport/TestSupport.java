package testsupport;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.account.Account;
import app.account.ServerConfig;

import okhttp3.mockwebserver.MockWebServer;

/** Shared test setup: an HTTPS MockWebServer the app trusts, and a saved account. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Started over HTTPS with the build's localhost key; the serverUrl setting points at it. */
    public static MockWebServer httpsServer(Context context) throws Exception {
        char[] password = System.getProperty("test.tls.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(ssl.getSocketFactory(), false);
        server.start();
        context.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
            .putString("serverUrl", "wss://localhost:" + server.getPort() + "/ws").commit();
        return server;
    }

    /** Saves a signed-in account with the given licence flags, as test code alone may. */
    public static Account signIn(Context context, boolean automation, boolean schedule) {
        Account account = new Account();
        account.username = "demo";
        account.automationEnabled = automation;
        account.scheduleGranted = schedule;
        ServerConfig.saveAccount(context, account, "dvt_test", "device-1");
        return account;
    }
}
