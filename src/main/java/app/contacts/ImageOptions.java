/*
 * Builds one DisplayImageOptions for the image loader once, when the class loads, and exposes it
 * under several field names.
 */
package app.contacts;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options for photos and avatars. All names refer to the same options: cached in memory
 * and on disk, EXIF rotation applied, and the view cleared before loading so a recycled row does
 * not show the previous photo.
 */
public final class ImageOptions {

    /**
     * RGB_565 stores 2 bytes per pixel without alpha, half of ARGB_8888, so transparent areas are
     * not kept.
     */
    public static final DisplayImageOptions DEFAULT = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Aliases: changing DEFAULT changes all four.
     */
    public static final DisplayImageOptions options = DEFAULT;
    public static final DisplayImageOptions displayOptions = DEFAULT;
    public static final DisplayImageOptions photoOptions = DEFAULT;
    public static final DisplayImageOptions chatPhotoOptions = DEFAULT;
}
