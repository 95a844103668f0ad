/*
 * Persists one LayoutTemplate per ad unit in a file under the app cache directory. save turns the
 * template's JSON into UTF-8 bytes, passes them through EncodingUtils.encode and writes the
 * encoded text. load reads the file, decodes it, parses the JSON and rebuilds the template through
 * the JSON Builder. Both methods swallow I/O, encoding and JSON failures, so a failed save leaves
 * nothing or an old file behind, and a failed load returns null.
 */
package com.privito.sdk.banner;

import android.content.Context;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.utils.EncodingException;
import com.privito.sdk.utils.EncodingUtils;
import com.privito.sdk.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateCache {
    public static void save(Context context, String adUnitId, LayoutTemplate template) {
        final File templateFile = getTemplateFile(context, adUnitId);
        if (templateFile != null) {
            try {
                final byte[] bytes = template.toJson().toString().getBytes(Charset.forName("UTF-8"));
                // The encoded form is a String, so it is written out again as bytes.
                StreamUtils.writeToFile(templateFile, new ByteArrayInputStream(EncodingUtils.encode(bytes).getBytes("UTF8")));
            } catch (IOException | EncodingException | JSONException e) {
                // do nothing
            }
        }
    }

    public static LayoutTemplate load(Context context, String adUnitId) {
        LayoutTemplate template = null;
        final File templateFile = getTemplateFile(context, adUnitId);
        // A missing or zero-length file skips decoding and returns null.
        if (templateFile != null && templateFile.exists() && templateFile.length() != 0L) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(templateFile);
                byte[] bytes = EncodingUtils.decode(StreamUtils.readBytes(fis));
                JSONObject json = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
                // The Builder yields null when the stored url is empty, so even a file that parses
                // can still load as null.
                template = new LayoutTemplate.Builder(json).build();
            } catch (IOException | EncodingException | JSONException e) {
                // do nothing
            } finally {
                // The stream is closed in finally, so it is released even when decoding or parsing
                // throws.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        return template;
    }

    private static File getTemplateFile(Context context, String adUnitId) {
        final File directory = getTemplateDir(context);
        // The file path is <cache>/templates/<adUnitId>.template, so each ad unit id maps to
        // exactly one file.
        return directory != null
                ? new File(directory.getAbsolutePath() + '/' + adUnitId + ".template")
                : null;
    }

    private static File getTemplateDir(Context context) {
        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/templates");
        // mkdir creates only the final "templates" level; when it fails the directory is null and
        // both save and load do nothing.
        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            Logger.error("Failed to create template cache dir");
            cacheDir = null;
        }
        return cacheDir;
    }
}
