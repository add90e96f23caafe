/*
 * Sends one multipart POST containing the stored user token, an MD5 string and any readable files,
 * and returns the response body as text. The HTTP client is created once per instance with
 * two-minute timeouts and reused for each call. Any failure during the request returns an empty
 * string.
 */
package com.valvatec.network;

import android.content.Context;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.util.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public final class FormUploader {

    HttpClient httpClient;

    Context context;

    AppPreferences prefs;

    public FormUploader (Context c) {
        context = c;
        prefs = new AppPreferences(c);
        try {
            httpClient = new DefaultHttpClient();
            // 120000 ms, that is two minutes, for both connecting and waiting on socket reads.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
            httpClient.getParams().setParameter("charset", "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String uploadForm(String url, String filemd5, ArrayList<File> files) {
        StringBuilder response = null;
        try {
            HttpPost httppost = new HttpPost(url);
            MultipartEntity meb;
                meb = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                StringBody tokenPart = new StringBody(prefs.getUserToken());
                meb.addPart("token", tokenPart);

                StringBody md5Part = new StringBody(filemd5, Charset.forName("UTF-8"));
                meb.addPart("file_md5", md5Part);

            // A null list sends only the token and MD5 parts. Missing or unreadable files are
            // skipped silently, and each remaining file is added under the same "file[]" field.
            if (files != null) {
                for (File f : files) {
                    if (!f.exists() || !f.canRead()) {
                        continue;
                    }
                    FileBody fPart = new FileBody(f);
                    meb.addPart("file[]", fPart);
                }

            }

            httppost.addHeader("charset", "UTF-8");
            httppost.setEntity(meb);

            HttpResponse hr = httpClient.execute(httppost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(hr.getEntity().getContent(), "UTF-8"));
            String line = "";
            response = new StringBuilder();
            // Lines are joined with no separator, so newlines in the body are dropped.
            while ((line = reader.readLine()) != null) {
                response = response.append(line);
            }
            Logger2.d("HttpFormPost response: " + response.toString());
            reader.close();
            return response.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string here cannot be told apart from a request whose body was empty.
            return "";
        }
    }
}
