package com.zenrilor.messaging.ui.articles;

import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file the caller opened. It blocks, so callers run it on a worker thread;
 * the listener hears the outcome on that thread, and the stream is closed either way.
 */
public class Downloader {

    public static void DownloadFromUrl(String url, FileOutputStream fos, GeneralResponseListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                fos.close();
                listener.onFailure("HTTP " + code);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, n);
                }
            }
            fos.close();
        } catch (IOException e) {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            listener.onFailure(String.valueOf(e.getMessage()));
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        listener.onSuccess(url);
    }
}
