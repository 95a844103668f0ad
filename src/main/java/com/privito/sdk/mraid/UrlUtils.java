package com.privito.sdk.mraid;

import android.content.Context;

import com.privito.sdk.mraid.internal.MRAIDLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlUtils {

    private static final String UTF_8 = "UTF-8";

    private UrlUtils() {
    }

    /**
     * Returns the content, an empty string when an asset read fails or the file URL points outside
     * the asset folder, and null when the HTTP status is not 200 or the request throws.
     */
    public static String fetch(Context context, String remoteUrl) {
        String data = null;
        if (remoteUrl.startsWith("file:///")) {
            String[] urlElements = remoteUrl.split("/");
            if (urlElements.length > 3 && urlElements[3].equals("android_asset")) {
                try {
                    data = AssetsUtils.read(context, urlElements[4]);
                    return data;
                } catch (IOException e) {
                    MRAIDLog.e("Error fetching file: " + e.getMessage());
                }
            } else {
                MRAIDLog.e("Unknown location to fetch file content");
            }
            // Reached only when the asset read failed or the location was not the asset folder.
            data = "";
        } else {
            InputStream is = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
                int responseCode = conn.getResponseCode();
                MRAIDLog.d("response code " + responseCode);
                // Any status other than 200 leaves data null without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    MRAIDLog.d("getContentLength " + conn.getContentLength());
                    is = conn.getInputStream();
                    // Bytes are collected whole before decoding so a multi-byte UTF-8 character
                    // split across two reads still decodes correctly.
                    byte[] buf = new byte[1500];
                    int count;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((count = is.read(buf)) != -1) {
                        bos.write(buf, 0, count);
                    }
                    data = bos.toString(UTF_8);
                    MRAIDLog.d("Success fetching url, length=" + data.length());
                }
                conn.disconnect();
            } catch (IOException e) {
                MRAIDLog.e("Error fetching url: " + e.getMessage());
            } finally {
                // Closed in finally so the stream is released even when reading throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return data;
    }

}
