/*
 * Uploads only the files the server says it still needs, and returns the URL the server assigns.
 * It first queries the server with fileMd5. It then maps each md5 string in the reply's list back
 * to a File through filesByMd5, posts those files with FormUploader, and reads url from the upload
 * reply.
 */
package com.valvatec.api.task;

import android.content.Context;

import com.valvatec.network.BaseApi;
import com.valvatec.network.FormUploader;
import com.valvatec.util.Analytics;
import com.valvatec.util.JsonUtil;
import com.valvatec.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class FileUploader extends BaseApi {
    private FormUploader httpClient;

    public FileUploader(final Context context) {
        super(context);
        this.httpClient = new FormUploader(context);
    }

    /**
     * Returns an empty string when files is empty, when either reply is null or has a non-zero
     * errno, or on any exception. files is only checked for emptiness; the files actually sent
     * come from filesByMd5.
     */
    public final String uploadFiles(final List<File> files, final String fileMd5, final HashMap<String, File> filesByMd5) {
        String result;
        if (files.isEmpty()) {
            result = "";
        } else {
            try {
                final ArrayList<File> filesToUpload = new ArrayList<File>();
                final String postForm = this.postForm(this.apiClient.getFileExistsRequest(fileMd5));
                Analytics.logEvent(this.context, "1003");
                if (postForm != null && this.parseErrno(postForm) == 0) {
                    // the server lists the md5 values of the files it still needs
                    final JSONArray jsonArray = (JSONArray)JsonUtil.optJsonValue(postForm, "list");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                // An md5 with no entry in filesByMd5 is skipped. An element that
                                // cannot be read as a string is logged and skipped without ending
                                // the loop.
                                final File file = filesByMd5.get(jsonArray.getString(i));
                                if (file != null) {
                                    filesToUpload.add(file);
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    Logger2.d("");
                    // The upload is posted even when no listed md5 matched; filesToUpload is then
                    // empty.
                    final String uploadForm = this.httpClient.uploadForm(this.apiClient.getFileUploadUrl(), fileMd5, filesToUpload);
                    if (uploadForm != null && this.parseErrno(uploadForm) == 0) {
                        return JsonUtil.getJsonString(uploadForm, "url");
                    }
                }
                // Reached only when the query reply or the upload reply is null or has a non-zero
                // errno; a successful upload returns earlier.
                Analytics.logEvent(this.context, "1004");
                result = "";
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
                result = "";
            }
        }
        return result;
    }
}
