/*
 * Resolves a picked image Uri to a local file path, copying content Uris into the app cache so
 * callers can treat every result as a plain file.
 */
package app.contacts;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * Returns a file path for a picked Uri: a file Uri gives its own path; a content Uri is copied
     * to a new file in the cache directory, whose path is returned. Null when that fails.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // No copy is made; the path is used as it is.
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null, which yields null like any failure below.
            if (in == null) {
                return null;
            }
            // A new name each time, so a cached image of an earlier pick is not shown again.
            File file = File.createTempFile("picked_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
