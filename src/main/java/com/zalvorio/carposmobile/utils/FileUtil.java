/*
 * Creates names for temporary JPEG files in the app's external cache and writes bitmaps to them.
 * createCacheFile only builds a file Uri named from the current milliseconds; the file appears on
 * disk when BitmapSaveToFileCach compresses a bitmap into it at a JPEG quality from 0 to 100.
 * Write errors are logged, and the File is returned regardless.
 */
package com.zalvorio.carposmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
    public static Uri createCacheFile(Context _context) {
        String url = "tmp_" + String.valueOf(System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(new File(_context.getExternalCacheDir(), url));
    }

    public static File BitmapSaveToFileCach(Context context, Uri fileUri, Bitmap bitmap, int quality) {
        File fileTemp = null;
        FileOutputStream out = null;
        try {
            fileTemp = new File(fileUri.getPath());
            out = new FileOutputStream(fileTemp);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return fileTemp;
    }
}
