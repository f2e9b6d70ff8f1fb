package com.jalvilin.kissone.tools;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Files the app keeps (covers, recordings), in the "cache" folder of the app's private files.
 */
public class FileCache {

    /**
     * The folder path, ending with a separator.
     */
    public static String getCachePath() {
        File dir = new File(ContextVal.getAppContext().getFilesDir(), "cache");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Writes the bitmap as a JPEG and returns its absolute path, or null when it cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        File file = new File(getCachePath() + UUID.randomUUID().toString() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
