package com.oblebex.oneinstagramdownloder.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import timber.log.Timber;

/**
 * Loads small thumbnails of local photo and video files into ImageViews. Decoding runs on a
 * background thread, the result is kept in memory keyed by the file's path, and it is set on the
 * main thread.
 */
public class ImageFetcher {

    /**
     * Shared by every fetcher. The threads are daemons, so a pending decode never keeps the
     * process alive.
     */
    private static final Executor DECODE_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageFetcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mMemoryCache;
    private final int mImageSize;

    /**
     * imageSize is the thumbnail's target edge in pixels; a file is decoded at the largest power
     * of two reduction that still covers it.
     */
    public ImageFetcher(Context context, int imageSize) {
        mImageSize = imageSize;

        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The path is kept as the ImageView's tag. A decode that finishes after the view was bound to
     * another path (a recycled list row) is cached but not shown.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setTag(path);

        Bitmap cached = mMemoryCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        // Clears the previous row's thumbnail until this one is ready.
        imageView.setImageDrawable(null);

        DECODE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(path);
                if (bitmap != null) {
                    mMemoryCache.put(path, bitmap);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * A file that BitmapFactory cannot read (a video) gets a frame from ThumbnailUtils instead.
     * Returns null when neither works.
     */
    private Bitmap decodeThumbnail(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);

            if (bitmap == null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            return bitmap;
        } catch (Exception e) {
            Timber.d("decodeThumbnail error > " + path + " > " + e.getMessage());
            return null;
        }
    }

    private int calculateInSampleSize(int width, int height) {
        int inSampleSize = 1;
        if (mImageSize <= 0) {
            return inSampleSize;
        }
        // Halves while both halves still reach the target size.
        while ((height / (inSampleSize * 2)) >= mImageSize && (width / (inSampleSize * 2)) >= mImageSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
