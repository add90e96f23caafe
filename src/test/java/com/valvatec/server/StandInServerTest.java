package com.valvatec.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in REST server answers from its state, over TLS trusted through the app's assets/msf.bks. */
public class StandInServerTest {
    private static String base;
    private static SSLContext ssl;

    @BeforeClass
    public static void start() throws Exception {
        base = "https://127.0.0.1:" + StandInServer.start(0) + "/rest/2.0/";
        KeyStore bks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        try (InputStream in = new FileInputStream("assets/msf.bks")) {
            bks.load(in, null);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(bks);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
    }

    @AfterClass
    public static void stop() {
        StandInServer.stop();
    }

    @Test
    public void accountsAnswerFromState() throws Exception {
        String pwd = "e10adc3949ba59abbe56e057f20f883e";
        String device = post("device/signup", "uid=abc|1&device_model=m&os_version=15&client_channel=c&client_version=1.0&device_type=1").getString("device_id");
        JSONObject signUp = post("user/signup", "device_id=" + device + "&user_name=ann@example.org&password=" + pwd);
        assertEquals(0, signUp.get("errno"));
        assertEquals(2002, post("user/signup", "device_id=" + device + "&user_name=ann@example.org&password=" + pwd).get("errno"));
        assertEquals(2001, post("user/signup", "device_id=" + device + "&user_name=ann&password=" + pwd).get("errno"));
        assertEquals(2004, post("user/login", "device_id=" + device + "&user_name=ann@example.org&password=0000").get("errno"));
        assertEquals(2003, post("user/login", "device_id=" + device + "&user_name=bob@example.org&password=" + pwd).get("errno"));
        JSONObject login = post("user/login", "device_id=" + device + "&user_name=ann@example.org&password=" + pwd);
        assertEquals(0, login.get("errno"));
        assertEquals(signUp.getString("user_id"), login.getString("user_id"));
        String token = login.getString("token");
        assertEquals(2003, post("user/forget", "user_name=bob@example.org").get("errno"));
        assertEquals(0, post("user/forget", "user_name=ann@example.org").get("errno"));
        assertEquals("ann@example.org", post("user/profile", "token=" + token).getString("user_name"));
        assertEquals(2004, post("user/check", "token=" + token + "&password=0000").get("errno"));
        assertEquals(2004, post("user/update", "token=" + token + "&old_password=0000&password=1111").get("errno"));
        assertEquals(0, post("user/update", "token=" + token + "&old_password=" + pwd + "&password=1111").get("errno"));
        assertEquals(0, post("user/check", "token=" + token + "&password=1111").get("errno"));
        assertEquals("0", String.valueOf(post("order/check", "token=" + token + "&sub_id=s&sub_token=t&expiry_time=1&type=1").get("status")));
        assertEquals(0, post("user/logout", "token=" + token).get("errno"));
        assertEquals(2007, post("user/profile", "token=" + token).get("errno"));
    }

    @Test
    public void upgradeAppsAndUploadsAnswerFromData() throws Exception {
        JSONObject upgrade = post("client/upgrade", "token=&channel_id=c&version=1.0&market=0");
        assertEquals("1.1", upgrade.get("version"));
        assertTrue(upgrade.get("size") instanceof String);
        assertEquals(1005, post("client/upgrade", "token=&channel_id=c&version=1.1&market=0").get("errno"));
        assertEquals("3", post("client/app", "device_id=1&start=1&limit=10").get("total"));
        assertTrue(new String(get(base + "s/root_upgrade"), StandardCharsets.UTF_8).contains("last_version=1.1"));

        String token = post("user/signup", "device_id=9&user_name=cy@example.org&password=ab").getString("token");
        String md5 = "5d41402abc4b2a76b9719d911017c592"; // md5 of "hello"
        assertEquals(md5, post("file/search", "token=" + token + "&file_md5=[\"" + md5 + "\"]").getJSONArray("list").get(0));
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
                + "\r\n--B\r\nContent-Disposition: form-data; name=\"file_md5\"\r\n\r\n[\"" + md5 + "\"]"
                + "\r\n--B\r\nContent-Disposition: form-data; name=\"file[]\"; filename=\"a_s\"\r\n\r\nhello\r\n--B--\r\n";
        JSONObject upload = new JSONObject(new String(request(base + "file/upload", "multipart/form-data; boundary=B", multipart), StandardCharsets.UTF_8));
        assertEquals("hello", new String(get(upload.getString("url")), StandardCharsets.UTF_8));
        assertEquals(0, post("file/search", "token=" + token + "&file_md5=[\"" + md5 + "\"]").getJSONArray("list").length());
    }

    private static JSONObject post(String endpoint, String form) throws Exception {
        return new JSONObject(new String(request(base + endpoint, "application/x-www-form-urlencoded", form), StandardCharsets.UTF_8));
    }

    private static byte[] get(String url) throws Exception {
        return request(url, null, null);
    }

    private static byte[] request(String url, String type, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
