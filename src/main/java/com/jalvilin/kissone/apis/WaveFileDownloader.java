/*
 * Wraps OkHttpDownloader so callers get results on the main thread through the public listener
 * field. startDownload checks its arguments, then downloads into savePath. Progress is ignored;
 * success posts donwloadFinished with the original url and savePath, and a failure goes through
 * failed(), like a bad argument does. The listener is read only when the posted runnable runs, so
 * a listener set after startDownload still gets the result; a null listener drops it.
 */
package com.jalvilin.kissone.apis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvilin.matetpms.tools.OkHttpDownloader;

import java.io.File;

/**
 * Downloads a wave's SQLite file to the given path and tells the listener on the main thread:
 * donwloadFinished(url, savePath) or donwloadFailed(error). An empty URL or path fails at once.
 */
public class WaveFileDownloader {

    public interface WaveFileDownloaderListener {
        void donwloadFinished(String url, String path);

        void donwloadFailed(String error);
    }

    public WaveFileDownloaderListener listener;
    private final Context context;
    /**
     * Bound to the main looper, so every result runs on the main thread whatever thread the
     * downloader calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WaveFileDownloader(Context context) {
        this.context = context;
    }

    public void startDownload(final String url, final String savePath) {
        if (url == null || url.length() == 0 || savePath == null || savePath.length() == 0) {
            failed("no file to download");
            return;
        }
        new OkHttpDownloader().download(url, new File(savePath), new OkHttpDownloader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess(File file) {
                // Reports the requested savePath, not the File the downloader hands back.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.donwloadFinished(url, savePath);
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                failed(error);
            }
        }, false);
    }

    private void failed(final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.donwloadFailed(error);
                }
            }
        });
    }
}
