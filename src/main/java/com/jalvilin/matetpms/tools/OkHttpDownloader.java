/*
 * Builds one GET per call, with a byte range when resuming, and runs it asynchronously on a single
 * lazily created OkHttpClient. The body is streamed into dest in 8 KB chunks, and a percentage is
 * reported only when it changes.
 */
package com.jalvilin.matetpms.tools;

import com.jalvilin.kissone.apis.ApiBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file on OkHttp's own thread. The listener is called on that thread, not
 * on the main thread: progress in percent (0-100), then onSuccess or onFailure. With resume set
 * and part of the file already there, only the rest is asked for (HTTP Range) and appended.
 * A failed download leaves no file behind unless it was resumed.
 */
public class OkHttpDownloader {

    public interface ProgressListener {
        void onProgress(int progress);

        void onSuccess(File file);

        void onFailure(String error);
    }

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public void download(String url, final File dest, final ProgressListener listener, final boolean resume) {
        // With resume set and 4000 bytes already on disk, start is 4000 and the request asks for
        // bytes=4000-. Otherwise start is 0 and no Range header is sent.
        final long start = resume && dest.exists() ? dest.length() : 0;
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(ApiBase.rewriteUrl(url));
            if (start > 0) {
                builder.header("Range", "bytes=" + start + "-");
            }
            request = builder.build();
        } catch (RuntimeException e) {
            listener.onFailure("bad url: " + url);
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful() || body == null) {
                        listener.onFailure("HTTP " + response.code());
                        return;
                    }
                    // Appends only when the server answered 206 Partial Content. A plain 200
                    // carries the whole file, so writing restarts at byte 0 and done starts at 0.
                    boolean append = start > 0 && response.code() == 206;
                    long done = append ? start : 0;
                    // The total counts the bytes already on disk: start 4000 plus a 6000-byte body
                    // gives 10000, so after 1000 more bytes progress is 5000*100/10000 = 50. An
                    // unknown length (-1) leaves progress at 0.
                    long total = body.contentLength() < 0 ? -1 : done + body.contentLength();
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(dest, append);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        int last = -1;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            if (progress != last) {
                                last = progress;
                                listener.onProgress(progress);
                            }
                        }
                    } finally {
                        out.close();
                    }
                    listener.onSuccess(dest);
                } catch (IOException e) {
                    if (!resume) {
                        dest.delete();
                    }
                    listener.onFailure(e.getMessage());
                } finally {
                    // Closes the response on every path, including the early HTTP failure, so the
                    // connection is released.
                    response.close();
                }
            }
        });
    }
}
