package com.valvatec;

import android.content.Context;
import android.provider.Settings;

import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.prefs.AppPreferences;

import org.junit.Assert;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs the stand-in REST server (stubs/server) as its own process, once per test JVM, and points the
 * app's server setting at it. It runs apart from Robolectric, whose TLS providers the server's
 * HttpsServer cannot use.
 */
public final class StandIn {
    /**
     * Set once the server has printed its URL. Null means no server has started in this JVM yet.
     */
    private static String baseUrl;

    private StandIn() {
    }

    /** Starts the server if it is not running and points the app at it; returns its base URL. */
    public static synchronized String use(Context context) throws Exception {
        // Checked under the class lock, so concurrent callers start one server, not two.
        if (baseUrl == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Errors are merged into the output, so a failure message arrives as the first line
            // and lands in the exception.
            Process p = new ProcessBuilder(java, "-cp", "target/classes", "com.valvatec.server.StandInServer", "0", "stubs/server")
                    .redirectErrorStream(true).start();
            // The server process ends with the test JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.contains("https://")) throw new IllegalStateException("stand-in did not start: " + line);
            baseUrl = line.substring(line.indexOf("https://")).trim();
            // Keeps reading so the server never blocks on a full pipe. As a daemon it does not
            // keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        }
        // The platform trusts the stand-in's certificate (FormUploader uses the platform's trust).
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/standin.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Each test is a new phone: Robolectric leaves ANDROID_ID null, so to the stand-in (at most 5
        // accounts a device) every test would be the same device.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // A random 64-bit value, up to 16 hex digits. It is set only while null, so later
            // calls in the same test keep it.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
        }
        new AppPreferences(context).setServerUrl(baseUrl);
        return baseUrl;
    }

    /** Signs in through the app's own client at the stand-in, on this device (registered first); the account is made on first use. */
    public static void signIn(String email, String password) throws Exception {
        use(Host.app());
        new DeviceRegistrar(Host.app()).registerDevice();
        UserAccountClient accounts = new UserAccountClient(Host.app());
        // Any nonzero login result is taken as no account yet, and the sign-up that follows must
        // return 0.
        if (accounts.login(email, password) != 0) {
            Assert.assertEquals(0, accounts.signUp(email, password));
        }
    }
}
