/*
 * Static helpers for an Android app, grouped into nested classes: a per-install identifier derived
 * from a private file of random bytes, a file cache in the app cache directory, string helpers,
 * and a view-tree logger. Cache writes go through openCacheOutputStream, which first records a
 * line in an index file through writeCacheListEntry and then opens a CacheOutputStream. Reads open
 * a CacheInputStream. Both stream types hold a single-permit semaphore keyed by file name until
 * they are closed, so only one stream at a time works on a given cache file. The index file is
 * read and rewritten under cacheListLock, and pruneExpiredCache and clearAllCache remove index
 * lines and files by name prefix. Each Async variant runs its blocking counterpart on a new thread
 * and posts the callback to the main looper.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.crypto.KeyGenerator;
import com.cytavan.utilities.utils.LogUtil.Log;

public class Util {
    /**
     * The private constructor keeps Util from being instantiated; every member is a static nested
     * class reached as Util.App, Util.Caching and so on.
     */
    private Util() {
    }

    public static class App {
        private static final String TAG = "Util.App";
        /**
         * Serializes the check, create, read and delete of the identifier file among threads of
         * this process, so two first-time callers cannot both generate and write different random
         * contents.
         */
        private static final Object installationIdLock = new Object();

        /**
         * Builds the ID by reading every byte of the private identifier file, decoding them as a
         * string with the platform default charset, and permuting the characters with
         * Strings.shuffleStringDeterministic. The shuffle uses a fixed seed, so the same file
         * contents always give the same ID across calls and restarts. If the file is missing, it
         * is created first with fresh random bytes. Any exception is logged rather than thrown,
         * and the caller then gets the fixed fallback built at the end of the method.
         */
        public static String getInstallationId(final Context context) {
            String result = null;

            synchronized (installationIdLock) {

                FileOutputStream fos = null;
                FileInputStream fis = null;
                ByteArrayOutputStream baos = null;

                try {

                    // A File under getFilesDir() with this name is the same path that
                    // openFileOutput and openFileInput use for that name, so the exists() check
                    // here matches the file that is written and read below.
                    File f = new File(context.getFilesDir(), "noitallatsni");
                    if (!f.exists()) {
                        Log.i(TAG, "Writing new installation ID...");

                        // A 256-bit AES key's encoded form is 32 random bytes. The key is only
                        // written out as raw bytes and is never used for encryption here.
                        final KeyGenerator kg = KeyGenerator.getInstance("AES");
                        kg.init(256, new SecureRandom());
                        fos = context.openFileOutput("noitallatsni", Context.MODE_PRIVATE);
                        fos.write(kg.generateKey().getEncoded());
                        fos.flush();
                        // The stream is closed right after writing so the read below sees the
                        // complete contents. Closing a FileOutputStream that is already closed has
                        // no effect, so the close in the finally block does no harm.
                        fos.close();
                    }
                    fis = context.openFileInput("noitallatsni");
                    baos = new ByteArrayOutputStream();

                    // Copies the file in 2048-byte chunks until read returns -1, so a file of any
                    // length is read in full.
                    byte[] buf = new byte[2048];
                    int r;
                    do {
                        r = fis.read(buf);
                        if (r == -1)
                            break;
                        baos.write(buf, 0, r);
                    } while (true);

                    // The random bytes are decoded as text with the default charset, not
                    // hex-encoded, so the ID is whatever characters that decoding yields. The
                    // shuffle only reorders characters, so the ID has exactly as many characters
                    // as the decoded string.
                    result = Strings.shuffleStringDeterministic(baos.toString());
                    // An empty installation file yields an empty ID: delete it and generate a new one
                    if (result.length() == 0) {
                        if (f.delete()) {
                            // The recursive call runs while this thread still holds
                            // installationIdLock. Java monitors are reentrant, so it does not
                            // block; it sees the file is gone, writes new random bytes and returns
                            // their shuffled ID.
                            result = App.getInstallationId(context);
                        } else {
                            // The throw is caught just below and only logged, leaving result as
                            // the empty string, so the fallback check after the lock turns it into
                            // the fixed value.
                            throw new Exception("installation file has zero bytes, but can't be deleted.");
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "getInstallationID failed: " + ex.toString());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ex) {
                        }
                    }
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Reached when an exception left result null or the file decoded to nothing. The
            // fallback joins the pieces in the order 0, 2, 1 and shuffles them, so it is the same
            // constant on every call that gets here.
            if (result == null || result.length() == 0) {
                final String[] pieces = {"9457oud2", "23df4f45f", "d82gy43g34y"};
                result = Strings.shuffleStringDeterministic(pieces[0] + pieces[2] + pieces[1]); // Last
                // defense
                Log.e(TAG, "getInstallationID is returning default value");
            }
            return result;
        }
    }

    public static class Caching {
        /**
         * Two sentinels for the expirationHrs parameters. Any positive value means hours; zero and
         * every other negative value are rejected by openCacheOutputStream.
         */
        public static final int EXPIRATION_NEVER = -1;
        public static final int EXPIRATION_IMMEDIATE = -2;
        private static final String TAG = "Util.Caching";
        /**
         * Every cache file name is this prefix, then the category (empty when null), then the
         * sanitized key. For example, category "Cities" and key "New York" give
         * "CACHE__CitiesNew_York". Prefix matching on "CACHE__" plus the category is how the list,
         * prune and clear methods select a category.
         */
        private static final String CACHE_FILE_PREFIX = "CACHE__";
        /**
         * The index file lives in the same cache directory. Its name does not begin with
         * CACHE_FILE_PREFIX, so the prefix scans over directory listings never select it.
         */
        private static final String CACHELIST_FILE_STR = "CACHELIST";
        /**
         * Maps each cache file name to its own single-permit semaphore. Entries are added on first
         * use and never removed, so every later stream for that name shares the same permit.
         */
        private static final HashMap<String, Semaphore> cacheSemaphores = new HashMap<String, Semaphore>();
        /**
         * One-shot switch: when true, the next writeCacheListEntry call stores the expiration
         * value unchanged as milliseconds instead of converting hours. That call resets it to
         * false.
         */
        private static boolean temporarilyWritingExpirationAsMs = false;

        public static void temporarilyWriteExpirationAsMsForDebugging() {
            temporarilyWritingExpirationAsMs = true;
        }

        /**
         * The containsKey check and the put both happen under the map's monitor, so two threads
         * asking for the same new name cannot each create a separate semaphore and then both hold
         * a "permit" for one file.
         */
        private final static Semaphore getSemaphoreForKey(final String key) {
            synchronized (cacheSemaphores) {
                if (!cacheSemaphores.containsKey(key))
                    cacheSemaphores.put(key, new Semaphore(1));
                return cacheSemaphores.get(key);
            }
        }

        /**
         * Async methods invoke this on the main thread through a Handler. The save variants pass
         * null, and the load variants pass the loaded value or null on a miss.
         */
        public static interface AsyncCacheCallback<Result> {
            public void onCacheComplete(Result result);
        }

        public static void saveBitmapToCacheAsync(final Context context, final String key, final Bitmap bmp,
                                                  final long expirationHrs, final AsyncCacheCallback<Void> callback) {
            saveBitmapToCacheAsync(context, null, key, bmp, expirationHrs, callback);
        }

        /**
         * Starts a new thread for every call, with no pooling. The callback is invoked
         * unconditionally from the posted Runnable, so a null callback would throw on the main
         * thread after the save finishes. Any failure inside the save is only logged, so the
         * callback runs either way and cannot tell success from failure.
         */
        public static void saveBitmapToCacheAsync(final Context context, final String category, final String key,
                                                  final Bitmap bmp, final long expirationHrs, final AsyncCacheCallback<Void> callback) {
            // We need the Looper for the main thread. Just in case we're not
            // creating this object from the main thread, do it this way.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveBitmapToCache(context, category, key, bmp, expirationHrs);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheComplete(null);
                        }
                    });
                }
            }).start();
        }

        public static void saveBitmapToCache(final Context context, final String key, final Bitmap bmp,
                                             final long expirationHrs) {
            saveBitmapToCache(context, null, key, bmp, expirationHrs);
        }

        public static void saveBitmapToCache(final Context context, final String category, final String key,
                                             final Bitmap bmp, final long expirationHrs) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless and Android ignores the quality argument for it. The whole
            // compressed image is held in memory before being handed to saveBytesToCache.
            if (bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
                saveBytesToCache(context, category, key, baos.toByteArray(), expirationHrs);
            } else {
                Log.e(TAG, "saveBitmapToCache failed: Bitmap.compress to stream returned false");
            }
        }

        public static void loadBitmapFromCacheAsync(final Context context, final String key,
                                                    final AsyncCacheCallback<Bitmap> callback) {
            loadBitmapFromCacheAsync(context, null, key, callback);
        }

        public static void loadBitmapFromCacheAsync(final Context context, final String category, final String key,
                                                    final AsyncCacheCallback<Bitmap> callback) {
            // We need the Looper for the main thread. Just in case we're not
            // creating this object from the main thread, do it this way.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = loadBitmapFromCache(context, category, key);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheComplete(result);
                        }
                    });
                }
            }).start();
        }

        public static Bitmap loadBitmapFromCache(final Context context, final String key) {
            return loadBitmapFromCache(context, null, key);
        }

        public static Bitmap loadBitmapFromCache(final Context context, final String category, final String key) {
            final byte[] bytes = loadBytesFromCache(context, category, key);
            // Null comes back when loadBytesFromCache finds no file, an empty file, or a read
            // error. decodeByteArray can also return null if the stored bytes are not a decodable
            // image.
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        public static void loadSampledBitmapFromCacheAsync(final Context context, final String key, final int reqWidth,
                                                           final int reqHeight, final AsyncCacheCallback<Bitmap> callback) {
            loadSampledBitmapFromCacheAsync(context, null, key, reqWidth, reqHeight, callback);
        }

        public static void loadSampledBitmapFromCacheAsync(final Context context, final String category,
                                                           final String key, final int reqWidth, final int reqHeight,
                                                           final AsyncCacheCallback<Bitmap> callback) {
            // We need the Looper for the main thread. Just in case we're not
            // creating this object from the main thread, do it this way.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = loadSampledBitmapFromCache(context, category, key, reqWidth, reqHeight);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheComplete(result);
                        }
                    });
                }
            }).start();
        }

        public static Bitmap loadSampledBitmapFromCache(final Context context, final String key, final int reqWidth,
                                                        final int reqHeight) {
            return loadSampledBitmapFromCache(context, null, key, reqWidth, reqHeight);
        }

        /**
         * Decodes a cached image reduced by a power-of-two factor, so it is not much larger than
         * the requested size. It makes two passes: one reads only the header to learn the
         * dimensions, and the second decodes pixels with the computed inSampleSize. Returns null
         * on a null context or key, an empty key, a missing file, or any decode error. Only the
         * missing-file case is not logged.
         */
        public static Bitmap loadSampledBitmapFromCache(final Context context, String category, final String key, final int reqWidth,
                                                        final int reqHeight) {
            Bitmap result = null;

            if (context == null) {
                Log.e(TAG, "loadSampledBitmapFromCache failed: context == null");
            } else {

                // The same name construction as the other cache methods. prefixLength lets an
                // empty key be detected after sanitizing, because replaceInvalidFilenameCharacters
                // keeps the string length the same.
                String str = (category == null) ? "" : category;
                str = CACHE_FILE_PREFIX + str;
                final int prefixLength = str.length();

                if (key == null) {
                    Log.e(TAG, "loadSampledBitmapFromCache failed: key == null");
                } else {
                    str += Strings.replaceInvalidFilenameCharacters(key);
                    if (str.length() == prefixLength) {
                        Log.e(TAG, "loadSampledBitmapFromCache failed: key is zero length");
                    } else if (str.equals(CACHELIST_FILE_STR)) {
                        Log.e(TAG,
                                "loadSampledBitmapFromCache failed: key cannot be the same as CACHELIST_FILE_STR ('"
                                        + CACHELIST_FILE_STR + "')");
                    } else {
                        CacheInputStream cis = null;

                        try {
                            // A missing file makes the FileInputStream constructor throw
                            // FileNotFoundException before any permit is taken. That exception is
                            // caught silently, so an ordinary cache miss returns null without a
                            // log line.
                            cis = new CacheInputStream(new File(context.getCacheDir(), str));

                            // First decode with inJustDecodeBounds=true to
                            // check dimensions
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // With inJustDecodeBounds set, decodeStream fills outWidth and
                            // outHeight without allocating pixels and returns null. It reads from
                            // the stream, which is why the stream is not reused for the real
                            // decode.
                            BitmapFactory.decodeStream(cis, null, options);

                            // Calculate inSampleSize
                            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                            // Decode bitmap with inSampleSize set
                            options.inJustDecodeBounds = false;

                            // The bounds pass consumed the stream, so reopen it
                            cis.close();
                            // Clearing the reference means the finally block will not touch the
                            // closed stream if reopening throws.
                            cis = null;
                            // Reopening acquires the file's permit again. The close on the
                            // previous lines released it, so this thread does not wait on a permit
                            // it holds itself; without that close the single permit would never
                            // become free and this call would block forever.
                            cis = new CacheInputStream(new File(context.getCacheDir(), str));

                            result = BitmapFactory.decodeStream(cis, null, options);

                        } catch (FileNotFoundException ex) {

                        } catch (Exception ex) {
                            Log.i(TAG, "loadSampledBitmapFromCache failed: " + ex.toString());
                        } finally {
                            if (cis != null)
                                try {
                                    cis.close();
                                } catch (Exception ex) {
                                }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Returns the largest power of two that still keeps both halved dimensions above the
         * request. Example: a 4000x3000 image with a 500x500 request gives halves 2000 and 1500.
         * The loop goes 1 to 2 (2000>500 and 1500>500), then 2 to 4 (1000>500 and 750>500), then
         * stops at 4 because 500>500 is false. The decode is then about 1000x750. If neither
         * dimension exceeds the request, the result is 1, meaning no subsampling.
         */
        public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // The loop only runs when at least one dimension is larger than requested. It then
            // stops as soon as either halved dimension divided by the factor is no longer above
            // its request.
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2
                // and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        /**
         * Delegates with a null category, so the file is named from the plain prefix and the
         * sanitized key.
         */
        public static void saveBytesToCacheAsync(final Context context, final String key, final byte[] bytes,
                                                 final long expirationHrs, final AsyncCacheCallback<Void> callback) {
            saveBytesToCacheAsync(context, null, key, bytes, expirationHrs, callback);
        }

        public static void saveBytesToCacheAsync(final Context context, final String category, final String key,
                                                 final byte[] bytes, final long expirationHrs, final AsyncCacheCallback<Void> callback) {
            // We need the Looper for the main thread. Just in case
            // we're not creating this object from the main thread, do it this
            // way.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveBytesToCache(context, category, key, bytes, expirationHrs);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheComplete(null);
                        }
                    });
                }
            }).start();
        }

        public static void saveBytesToCache(final Context context, final String key, final byte[] bytes,
                                            final long expirationHrs) {
            saveBytesToCache(context, null, key, bytes, expirationHrs);
        }

        /**
         * Null or empty input is rejected before anything is opened, so no index entry is written
         * for it. loadBytesFromCache would treat an empty file as a miss anyway.
         */
        public static void saveBytesToCache(final Context context, final String category, final String key,
                                            final byte[] bytes, final long expirationHrs) {
            if (bytes == null || bytes.length == 0) {
                Log.e(TAG, "saveBytesToCache failed: bytes is null or zero length");
            } else {

                // By the time this returns a stream, the index line for the key has already been
                // written, with a new creation time or a sentinel pair.
                OutputStream os = openCacheOutputStream(context, category, key, expirationHrs);
                if (os == null) {
                    Log.e(TAG, "saveBytesToCache failed: openCacheOutputStream returned null");
                } else {
                    try {
                        os.write(bytes);
                        os.flush();
                    } catch (Exception ex) {
                        Log.e(TAG, "saveBytesToCache failed: " + ex.toString());
                    } finally {
                        try {
                            // Closing releases the file's semaphore permit. It sits in finally so
                            // the permit is returned even when write or flush throws; otherwise
                            // every later reader or writer of this key would block forever.
                            os.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        public static OutputStream openCacheOutputStream(final Context context, final String key, final long expirationHrs) {
            return openCacheOutputStream(context, null, key, expirationHrs);
        }

        /**
         * Validates the inputs, records the key in the index with its expiration, and returns a
         * stream whose contents are truncated once it holds the file's permit. The caller owns the
         * returned stream and must close it, because the permit for that file name stays held
         * until close. Returns null after logging when the context or key is missing, the key is
         * empty, or the expiration is invalid.
         */
        public static OutputStream openCacheOutputStream(final Context context, String category, final String key, final long expirationHrs) {
            CacheOutputStream result = null;

            if (context == null) {
                Log.e(TAG, "openCacheOutputStream failed: context == null");
            } else {

                String str = (category == null) ? "" : category;
                str = CACHE_FILE_PREFIX + str;
                final int prefixLength = str.length();

                if (key == null) {
                    Log.e(TAG, "openCacheOutputStream failed: key == null");
                } else {
                    str += Strings.replaceInvalidFilenameCharacters(key);
                    if (str.length() == prefixLength) {
                        Log.e(TAG, "openCacheOutputStream failed: key is zero length");
                    } else if (str.equals(CACHELIST_FILE_STR)) {
                        Log.e(TAG, "openCacheOutputStream failed: key cannot be the same as CACHELIST_FILE_STR ('"
                                + CACHELIST_FILE_STR + "')");
                    } else if ((expirationHrs != EXPIRATION_NEVER && expirationHrs != EXPIRATION_IMMEDIATE)
                            && expirationHrs <= 0) {
                        Log.e(TAG, "openCacheOutputStream failed: "
                                + "expiration cannot be zero or negative, use CACHE_EXPIRATION_IMMEDIATE for this");
                    } else {
                        // Each sentinel is stored as both the creation time and the expiration,
                        // and pruneExpiredCache recognizes it only by that pair. A finite
                        // expiration stores the current wall-clock time in milliseconds with the
                        // hour count, which writeCacheListEntry then converts.
                        if (expirationHrs == EXPIRATION_NEVER)
                            writeCacheListEntry(context, str, (long) EXPIRATION_NEVER,
                                    (long) EXPIRATION_NEVER);
                        else if (expirationHrs == EXPIRATION_IMMEDIATE)
                            writeCacheListEntry(context, str, (long) EXPIRATION_IMMEDIATE,
                                    (long) EXPIRATION_IMMEDIATE);
                        else
                            writeCacheListEntry(context, str, System.currentTimeMillis(), expirationHrs);

                        boolean successfullyOpened = false;
                        result = null;
                        try {
                            // The constructor blocks until this file name's permit is free, so a
                            // writer waits for any open reader or writer of the same key to close.
                            result = new CacheOutputStream(new File(context.getCacheDir(), str));
                            successfullyOpened = true;
                        } catch (Exception ex) {
                            Log.e(TAG, "openCacheOutputStream failed: " + ex.toString());
                        } finally {
                            if (!successfullyOpened)
                                if (result != null)
                                    try {
                                        result.close();
                                    } catch (Exception ex) {
                                    }
                        }
                    }
                }
            }

            return result;
        }

        public static void loadBytesFromCacheAsync(final Context context, final String key,
                                                   final AsyncCacheCallback<byte[]> callback) {
            loadBytesFromCacheAsync(context, null, key, callback);
        }

        public static void loadBytesFromCacheAsync(final Context context, final String category, final String key,
                                                   final AsyncCacheCallback<byte[]> callback) {
            // We need the Looper for the main thread. Just in case
            // we're not creating this object from the main thread, do it this
            // way.
            final Handler handler = new Handler(Looper.getMainLooper());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final byte[] result = loadBytesFromCache(context, category, key);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCacheComplete(result);
                        }
                    });
                }
            }).start();
        }

        public static byte[] loadBytesFromCache(final Context context, final String key) {
            return loadBytesFromCache(context, null, key);
        }

        /**
         * Returns the whole file as bytes, or null on a miss, an empty file, or a read error.
         * Expiry is not checked here. An expired entry stays readable until pruneExpiredCache or
         * clearAllCache removes its file.
         */
        public static byte[] loadBytesFromCache(final Context context, String category, final String key) {
            byte[] result = null;

            if (context == null) {
                Log.e(TAG, "loadBytesFromCache failed: context == null");
            } else {

                String str = (category == null) ? "" : category;
                str = CACHE_FILE_PREFIX + str;
                final int prefixLength = str.length();

                if (key == null) {
                    Log.e(TAG, "loadBytesFromCache failed: key == null");
                } else {
                    str += Strings.replaceInvalidFilenameCharacters(key);
                    if (str.length() == prefixLength) {
                        Log.e(TAG, "loadBytesFromCache failed: key is zero length");
                    } else if (str.equals(CACHELIST_FILE_STR)) {
                        Log.e(TAG, "loadBytesFromCache failed: key cannot be the same as CACHELIST_FILE_STR ('"
                                + CACHELIST_FILE_STR + "')");
                    } else {
                        result = null;
                        CacheInputStream cis = null;
                        ByteArrayOutputStream baos = null;
                        try {
                            // Opening acquires the file's permit, so this read waits while a
                            // writer holds the same key, and a writer waits for this read to
                            // close.
                            cis = new CacheInputStream(new File(context.getCacheDir(), str));

                            baos = new ByteArrayOutputStream();

                            final byte[] buf = new byte[2048];
                            int r;
                            do {
                                r = cis.read(buf);
                                if (r == -1)
                                    break;
                                baos.write(buf, 0, r);
                            } while (true);

                            // An empty file is reported as null, the same as a missing one, so
                            // callers cannot tell the two apart.
                            result = baos.toByteArray();
                            if (result.length == 0)
                                result = null;
                        } catch (FileNotFoundException ex) {
                            result = null;
                        } catch (Exception ex) {
                            Log.i(TAG, "loadBytesFromCache failed: " + ex.toString());
                            result = null;
                        } finally {
                            if (cis != null)
                                try {
                                    cis.close();
                                } catch (Exception ex) {
                                }
                            if (baos != null)
                                try {
                                    baos.close();
                                } catch (Exception ex) {
                                }
                        }
                    }
                }
            }
            return result;
        }

        public static void pruneExpiredCache(final Context context) {
            pruneExpiredCache(context, null);
        }

        /**
         * Works in two phases. Phase one walks every line of the index, removes lines that are
         * malformed, marked for immediate expiry, or older than their expiration, and deletes
         * their files. Phase two deletes files under the category prefix that no index line names.
         * Phase one examines every entry whatever its category; the category only narrows the
         * phase-two sweep. Nothing happens when there is no readable index.
         */
        public static void pruneExpiredCache(final Context context, final String category) {
            if (context == null) {
                Log.e(TAG, "pruneExpiredCache failed: context == null");
            } else {

                String prefix = (category == null) ? "" : category;
                prefix = CACHE_FILE_PREFIX + prefix;

                String cacheListStr = readCacheListString(context);
                if (cacheListStr == null) {
                    Log.i(TAG, "pruneExpiredCache failed: readCacheListString returned null (empty cache?)");
                } else {
                    Log.i(TAG, "pruneExpiredCache running...");

                    // Prune the cachelist string first
                    final String[] cacheListEntries = cacheListStr.split(System.getProperty("line.separator"));
                    // Collects every key that had a well-formed three-field line, including lines
                    // about to be pruned. Phase two then skips their files, which phase one has
                    // handled or deliberately kept.
                    final Set<String> foundKeys = new HashSet<String>();  // For second step below
                    boolean cacheListPruned = false;
                    for (final String entry : cacheListEntries) {
                        if (entry.length() != 0) {
                            boolean parseProblem = false;
                            String keyStr = null;
                            long timeCreatedMs = 0, expirationMs = 0;

                            // Each line is key:createdMs:expirationMs. A line without exactly
                            // three fields leaves keyStr null, so it falls into the prune branch
                            // below and its line is removed without any file being deleted.
                            final String[] entryElements = entry.split(":");
                            if (entryElements.length != 3) {
                                parseProblem = true;
                                Log.e(TAG, "pruneExpiredCache entry parse failed: "
                                        + "entryElements.length != 3 for '" + entry + "'");
                            }
                            if (!parseProblem) {
                                keyStr = entryElements[0].trim();
                                final String timeCreatedMsStr = entryElements[1].trim();
                                final String expirationMsStr = entryElements[2].trim();

                                foundKeys.add(keyStr);

                                try {
                                    timeCreatedMs = Long.parseLong(timeCreatedMsStr);
                                    expirationMs = Long.parseLong(expirationMsStr);
                                } catch (Exception ex) {
                                    parseProblem = true;
                                    Log.e(TAG, "pruneExpiredCache entry parse failed: "
                                            + "Bad Long.parseLong for '" + entry + "'");
                                }

                                // The never pair (-1, -1) skips the expiry test entirely, so such
                                // entries survive every prune.
                                if (!parseProblem && (timeCreatedMs == EXPIRATION_NEVER
                                        && expirationMs == EXPIRATION_NEVER)) {
                                    continue;
                                }
                            }

                            // Example: createdMs 1,000,000 and expirationMs 3,600,000 (one hour).
                            // At a current time of 4,700,000 the elapsed 3,700,000 exceeds
                            // 3,600,000, so the entry is pruned. The immediate pair (-2, -2) is
                            // pruned on every run, and a line whose numbers failed to parse is
                            // pruned too.
                            if (parseProblem || (timeCreatedMs == EXPIRATION_IMMEDIATE
                                    && expirationMs == EXPIRATION_IMMEDIATE)
                                    || (System.currentTimeMillis() - timeCreatedMs) > expirationMs) {
                                // Expired or por si acaso (bad parse on something
                                // caused this execution path)

                                // Delete the cache file on disk
                                if (keyStr != null) {
                                    final File cacheFile = new File(context.getCacheDir(), keyStr);
                                    if (cacheFile.exists()) {
                                        if (!cacheFile.delete()) {
                                            Log.e(TAG, "pruneExpiredCache entry prune failed: "
                                                    + "could not delete cache file '" + cacheFile + "'");
                                            // The index line is kept when the file cannot be
                                            // deleted, so a later prune retries it. Phase two also
                                            // skips this file because its key is in foundKeys.
                                            continue; // Skip the removal from
                                            // cache list below so another
                                            // attempt can be made later
                                        }
                                        Log.i(TAG, "pruneExpiredCache entry prune succeeded: "
                                                + "deleted cache file '" + cacheFile + "'");
                                    }
                                }

                                cacheListPruned = true;
                                // Removes the line together with its trailing separator.
                                // String.replace removes every identical occurrence, so duplicate
                                // copies of the same line all go at once.
                                cacheListStr = cacheListStr.replace(
                                        entry + System.getProperty("line.separator"), "");
                            }
                        }
                    }

                    if (cacheListPruned) {
                        // The index is rewritten only if a line was removed, so a prune that finds
                        // nothing expired does not touch the file.
                        writeCacheListString(context, cacheListStr);
                    }

                    // Clear any orphaned cache files from disk
                    final File[] cacheDirFiles = context.getCacheDir().listFiles();
                    // listFiles returns null if the directory cannot be listed, in which case the
                    // orphan sweep is skipped. With a null category the prefix is just "CACHE__",
                    // so every cache file is checked; the index file never matches the prefix.
                    if (cacheDirFiles == null) {
                        Log.e(TAG, "pruneExpiredCache failed: getCacheDir().listFiles() returned null");
                    } else {
                        for (File cacheFile : cacheDirFiles) {
                            final String cacheFileName = cacheFile.getName();
                            if (cacheFileName.startsWith(prefix)) {
                                // This is a cache file.
                                // If it doesn't exist in the foundkeys list,
                                // then it is orphaned, so delete it!
                                if (!foundKeys.contains(cacheFileName)) {
                                    if (cacheFile.exists()) {
                                        if (!cacheFile.delete()) {
                                            Log.e(TAG, "pruneExpiredCache general prune failed: "
                                                    + "could not delete cache file '" + cacheFile + "'");
                                        } else {
                                            Log.i(TAG, "pruneExpiredCache general prune succeeded: "
                                                    + "deleted cache file '" + cacheFile + "'");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public static void clearAllCache(final Context context) {
            clearAllCache(context, null);
        }

        /**
         * Removes the index lines whose key starts with the category prefix, deletes the index
         * file when only whitespace remains, then deletes every cache file with that prefix. A
         * null category gives the bare prefix, so everything is cleared. The file deletion does
         * not depend on the index, so files with no index line are removed too.
         */
        public static void clearAllCache(final Context context, final String category) {
            if (context == null) {
                Log.e(TAG, "clearAllCache failed: context == null");
            } else {
                String prefix = (category == null) ? "" : category;
                prefix = CACHE_FILE_PREFIX + prefix;

                String cacheListStr;        // Not readCacheListString result directly, because that could be null!
                final File cacheListFile = new File(context.getCacheDir(), CACHELIST_FILE_STR);
                boolean cacheListExists;
                synchronized (cacheListLock) {
                    cacheListExists = cacheListFile.exists();
                }
                if (!cacheListExists) {
                    // File not created yet because nothing has been cached yet.
                    // For simplicity sake, set the contents to be "", and roll on.
                    cacheListStr = "";
                } else {
                    // Ok, get the actual contents.
                    cacheListStr = readCacheListString(context);
                    // A null result here means the index exists but could not be read. The method
                    // returns before deleting any file, so the files and the index are left as
                    // they were.
                    if (cacheListStr == null) {
                        // Couldn't read the cachelist (but it must exist because cacheListExists == true)
                        Log.e(TAG, "clearAllCache failed: cachelist exists, but readCacheListString returned null");
                        return;
                    }
                }

                String[] cacheListEntries = cacheListStr.split(System.getProperty("line.separator"));
                boolean cacheListPruned = false;
                for (String entry : cacheListEntries) {
                    if (entry.length() != 0) {
                        String[] entryElements = entry.split(":");
                        if (entryElements.length != 3) {
                            Log.e(TAG, "clearAllCache entry parse failed: "
                                    + "entryElements.length != 3 for '" + entry + "'");
                        } else {
                            String keyStr = entryElements[0].trim();

                            if (keyStr.startsWith(prefix)) {
                                cacheListPruned = true;
                                cacheListStr = cacheListStr.replace(
                                        entry + System.getProperty("line.separator"), "");
                            }
                        }
                    }
                }
                if (cacheListPruned) {
                    // Write it! Or, delete it if the string has no length.
                    if (cacheListStr.trim().length() == 0) {
                        // Delete cachelist file, if it exists
                        synchronized (cacheListLock) {
                            if (cacheListFile.exists()) {
                                if (!cacheListFile.delete()) {
                                    Log.e(TAG, "clearAllCache failed: could not delete cacheListFile");
                                }
                            }
                        }
                    } else {
                        writeCacheListString(context, cacheListStr);
                    }
                }

                // Delete the category's cache files from disk
                File[] cacheDirFiles = context.getCacheDir().listFiles();
                if (cacheDirFiles == null) {
                    Log.e(TAG, "clearAllCache failed: getCacheDir().listFiles() returned null");
                } else {
                    for (File cacheFile : cacheDirFiles) {
                        final String cacheFileName = cacheFile.getName();
                        if (cacheFileName.startsWith(prefix)) {
                            // This is a cache file, not the cachelist, which
                            // doesn't start with the prefix
                            // Delete it!
                            if (cacheFile.exists()) {
                                if (!cacheFile.delete()) {
                                    Log.e(TAG, "clearAllCache failed: "
                                            + "could not delete cache file '" + cacheFile + "'");
                                } else {
                                    Log.i(TAG, "clearAllCache succeeded: "
                                            + "deleted cache file '" + cacheFile + "'");
                                }
                            }
                        }
                    }
                }
            }
        }

        public static boolean cacheFileExists(final Context context, final String key) {
            return cacheFileExists(context, null, key);
        }

        /**
         * Checks existence by opening and immediately closing a CacheInputStream under the
         * constructed name. The call therefore waits while another stream holds that file's
         * permit. It neither consults the index nor checks expiry, and a null context, null key or
         * empty key returns false.
         */
        public static boolean cacheFileExists(final Context context, String category, final String key) {
            boolean valid = false;
            if (context == null) {
                Log.e(TAG, "cacheFileExists failed: context == null");
            } else {

                String str = (category == null) ? "" : category;
                str = CACHE_FILE_PREFIX + str;
                final int prefixLength = str.length();

                if (key == null) {
                    Log.e(TAG, "cacheFileExists failed: key == null");
                } else {
                    str += Strings.replaceInvalidFilenameCharacters(key);
                    if (str.length() == prefixLength) {
                        Log.e(TAG, "cacheFileExists failed: key is zero length");
                    } else if (str.equals(CACHELIST_FILE_STR)) {
                        Log.e(TAG, "cacheFileExists failed: key cannot be the same as CACHELIST_FILE_STR ('"
                                + CACHELIST_FILE_STR + "')");
                    } else {
                        valid = true;
                        try {
                            final CacheInputStream cis = new CacheInputStream(new File(context.getCacheDir(), str));

                            try {
                                cis.close();
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                            valid = false;
                        }
                    }
                }
            }
            return valid;
        }

        public static String[] listCacheFileNames(final Context context) {
            return listCacheFileNames(context, null);
        }

        /**
         * Names come from the index, not from a directory listing. They are full file names
         * including the prefix, for example "CACHE__NumbersCacheItem1". A missing or unreadable
         * index yields an empty array; only a null context yields null.
         */
        public static String[] listCacheFileNames(final Context context, final String category) {
            String[] result = null;

            if (context == null) {
                Log.e(TAG, "listCacheFileNames failed: context == null");
            } else {

                String prefix = (category == null) ? "" : category;
                prefix = CACHE_FILE_PREFIX + prefix;

                String cacheListStr = readCacheListString(context);
                if (cacheListStr == null) {
                    Log.i(TAG, "listCacheFileNames failed: readCacheListString returned null (empty cache?)");
                    result = new String[0];
                } else {
                    final String[] cacheListEntries = cacheListStr.split(System.getProperty("line.separator"));
                    final List<String> fileNameList = new ArrayList<String>();
                    for (final String entry : cacheListEntries) {
                        if (entry.length() != 0) {
                            final String[] entryElements = entry.split(":");
                            if (entryElements.length != 3) {
                                Log.e(TAG, "listCacheFileNames entry parse failed: "
                                        + "entryElements.length != 3 for '" + entry + "'");
                            } else {
                                final String keyStr = entryElements[0].trim();
                                if (keyStr.startsWith(prefix))
                                    fileNameList.add(keyStr);
                            }
                        }
                    }
                    result = fileNameList.toArray(new String[0]);
                }
            }
            return result;
        }

        /**
         * Guards reading and writing of the index file. writeCacheListEntry holds it across its
         * whole read-modify-write, so two entry writes cannot each read the old index and
         * overwrite the other's line.
         */
        private static final Object cacheListLock = new Object();

        /**
         * Adds or replaces the key's line in the index. A finite expiration is converted from
         * hours to milliseconds, for example 2 hours to 2 * 3,600,000 = 7,200,000. The conversion
         * is skipped for the sentinels and while the one-shot debugging flag is set. The factor 60
         * * 60 * 1000 fits in an int, and the multiplication into the long expirationMs happens in
         * long arithmetic.
         */
        private static void writeCacheListEntry(final Context context, final String key, final long timeCreatedMs,
                                                final long expirationHrs) {
            long expirationMs = expirationHrs;

            // Exclude EXPIRATION_NEVER and EXPIRATION_IMMEDIATE from conversion.
            if (!temporarilyWritingExpirationAsMs
                    && (expirationHrs != EXPIRATION_NEVER && expirationHrs != EXPIRATION_IMMEDIATE)
                    && !(timeCreatedMs == EXPIRATION_NEVER || timeCreatedMs == EXPIRATION_IMMEDIATE))
                expirationMs *= 60 * 60 * 1000;
            // Reset on every call, so the debugging flag affects exactly one write whether or not
            // that write converted anything.
            temporarilyWritingExpirationAsMs = false;

            synchronized (cacheListLock) {
            String cacheListStr;        // Not readCacheListString result directly, because that could be null!
            final File cacheListFile = new File(context.getCacheDir(), CACHELIST_FILE_STR);
            boolean cacheListExists;
            synchronized (cacheListLock) {
                cacheListExists = cacheListFile.exists();
            }
            if (!cacheListExists) {
                // File not created yet because nothing has been cached yet.
                // For simplicity sake, set the contents to be "", and roll on.
                cacheListStr = "";
            } else {
                // Ok, get the actual contents.
                cacheListStr = readCacheListString(context);
                if (cacheListStr == null) {
                    // Couldn't read the cachelist (but it must exist because cacheListExists == true)
                    Log.e(TAG, "writeCacheListEntry failed: cachelist exists, but readCacheListString returned null");
                    // If an existing index cannot be read, the entry is not written at all, rather
                    // than starting a new index that would drop the existing lines.
                    return;
                }
            }

            String[] cacheListEntries = cacheListStr.split(System.getProperty("line.separator"));
            boolean entryOverwritten = false;
            for (String entry : cacheListEntries) {
                if (entry.length() != 0) {
                    String[] entryElements = entry.split(":");
                    if (entryElements.length != 3) {
                        Log.e(TAG, "writeCacheListEntry entry parse failed: "
                                + "entryElements.length != 3 for '" + entry + "'");
                    } else {
                        String keyStr = entryElements[0].trim();
                        // Matching compares the stored key to the full file name, so the same key
                        // in a different category is a different line. Only the first matching
                        // line is rewritten, with the new creation time and expiration, after
                        // which the loop stops.
                        if (keyStr.equals(key)) {
                            entryOverwritten = true;
                            cacheListStr = cacheListStr.replace(entry,
                                    key + ":" + timeCreatedMs + ":" + expirationMs);
                            break;
                        }
                    }
                }
            }
            if (!entryOverwritten) {
                // New keys are appended with a trailing separator, which the line-removal code in
                // prune and clear relies on.
                cacheListStr += (key + ":" + timeCreatedMs + ":" + expirationMs
                        + System.getProperty("line.separator"));
            }
            writeCacheListString(context, cacheListStr);
            }
        }

        /**
         * Returns the whole index as text decoded with the default charset. Returns null when the
         * file does not exist, which is the normal state before anything has been cached, and also
         * on read errors.
         */
        private static String readCacheListString(final Context context) {
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            String result = null;

            synchronized (cacheListLock) {
                try {
                    fis = new FileInputStream(new File(context.getCacheDir(), CACHELIST_FILE_STR));
                    baos = new ByteArrayOutputStream();

                    byte[] buf = new byte[2048];
                    int r;
                    do {
                        r = fis.read(buf);
                        if (r == -1)
                            break;
                        baos.write(buf, 0, r);
                    } while (true);

                    result = baos.toString();
                } catch (FileNotFoundException ex) {
                    result = null;
                } catch (Exception ex) {
                    Log.i(TAG, "readCacheListString failed: " + ex.toString());
                    result = null;
                } finally {
                    if (fis != null)
                        try {
                            fis.close();
                        } catch (Exception ex) {
                        }
                    if (baos != null)
                        try {
                            baos.close();
                        } catch (Exception ex) {
                        }
                }
            }
            return result;
        }

        /**
         * Replaces the whole index file, since the stream is not opened in append mode. Failures
         * are only logged, so callers cannot tell whether the new contents were stored.
         */
        private static void writeCacheListString(final Context context, final String cacheListStr) {
            FileOutputStream stream = null;
            synchronized (cacheListLock) {
                try {
                    stream = new FileOutputStream(new File(context.getCacheDir(), CACHELIST_FILE_STR));
                    stream.write(cacheListStr.getBytes());
                    stream.flush();
                } catch (Exception ex) {
                    Log.e(TAG, "writeCacheListString failed: " + ex.toString());
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        /**
         * Returns an empty string when all phases pass, otherwise the messages of the first
         * failing phase. Phases run in order: immediate expiry, never expiring, 1000 ms expiry,
         * then per-category clearing. Every phase starts with clearAllCache(context), so running
         * this deletes all existing cache entries and files.
         */
        public String runTest(final Context context) {

            final String[][] dataToCache = {
                    {null, "Hello", "World", "Caching"},
                    {"SentenceParts", "This is some ", "data that might ", "be worth caching."},
                    {"Numbers", "One", "Eighteen", "Two Hundred"},
                    {"Cities", "Dallas", "New York", "San Francisco"}
            };

            String result = testCachingAndPruningWithExpiration(context, dataToCache, EXPIRATION_IMMEDIATE);
            if (result.length() != 0) {
                return result.trim();
            }

            result = testCachingAndPruningWithExpiration(context, dataToCache, EXPIRATION_NEVER);
            if (result.length() != 0) {
                return result.trim();
            }

            // Passed as milliseconds, not hours, because the test sets the one-shot flag before
            // each save. The value is also positive, so openCacheOutputStream accepts it.
            final int fewMs = 1000;
            result = testCachingAndPruningWithExpiration(context, dataToCache, fewMs);
            if (result.length() != 0) {
                return result.trim();
            }

            result = testClearingCache(context, dataToCache);
            if (result.length() != 0) {
                return result.trim();
            }

            return result.trim();
        }

        /**
         * Caches every row with immediate expiry, then clears one category at a time and checks
         * that listCacheFileNames for that category comes back empty. A final full clear must also
         * leave nothing in the index.
         */
        private static String testClearingCache(final Context context, final String[][] dataToCache) {
            String result = "";

            clearAllCache(context);
            String[] cacheFileNamesArray = listCacheFileNames(context);
            if (cacheFileNamesArray.length > 0) {
                result += System.getProperty("line.separator");
                result += "clearAllCache(context) did not clear cache completely ";
                result += "before testClearingCache";
            }

            if (result.length() == 0) {

                final long expiration = EXPIRATION_IMMEDIATE;

                for (int i = 0; i < dataToCache.length; i++) {
                    final String category = dataToCache[i][0];
                    for (int j = 1; j < dataToCache[i].length; j++)
                        saveBytesToCache(context, category, "CacheItem" + j,
                                dataToCache[i][j].getBytes(), expiration);
                }

                for (int i = 0; i < dataToCache.length; i++) {
                    final String category = dataToCache[i][0];
                    clearAllCache(context, category);

                    cacheFileNamesArray = listCacheFileNames(context, category);
                    if (cacheFileNamesArray.length > 0) {
                        result += System.getProperty("line.separator");
                        result += "clearAllCache(context, category) did not clear cache category '"
                                + category + "' completely";
                    }
                }

                clearAllCache(context);
                cacheFileNamesArray = listCacheFileNames(context);
                if (cacheFileNamesArray.length > 0) {
                    result += System.getProperty("line.separator");
                    result += "clearAllCache(context) did not clear cache completely ";
                    result += "after immediate expiration test ";
                }

                return result.trim();

            } else {
                return result.trim();
            }
        }

        /**
         * Starts from an empty cache, saves every item with the given expiration, and checks the
         * index counts and the round-tripped bytes. It then checks prune behavior: immediate
         * entries must all go, never entries must all stay, and timed entries must stay before the
         * interval passes and all go after it.
         */
        private static String testCachingAndPruningWithExpiration(final Context context,
                                                                  final String[][] dataToCache, final long expiration) {
            String result = "";

            clearAllCache(context);
            String[] cacheFileNamesArray = listCacheFileNames(context);
            if (cacheFileNamesArray.length > 0) {
                result += System.getProperty("line.separator");
                result += "clearAllCache(context) did not clear cache completely ";
                result += ": expiration " + expiration;
            }

            if (result.length() == 0) {

                int totalItemsCached = 0;
                for (int i = 0; i < dataToCache.length; i++) {
                    final String category = dataToCache[i][0];
                    for (int j = 1; j < dataToCache[i].length; j++) {
                        // Set again before each save because every index write clears it. For the
                        // sentinel cases the value is passed through unconverted anyway.
                        temporarilyWriteExpirationAsMsForDebugging();
                        saveBytesToCache(context, category, "CacheItem" + j,
                                dataToCache[i][j].getBytes(), expiration);
                        totalItemsCached++;
                    }

                    // The first row has a null category, whose prefix matches every cache entry.
                    // This count holds for that row only because it is cached first, when only its
                    // three entries exist in the index.
                    if (listCacheFileNames(context, category).length != dataToCache[i].length - 1) {
                        // Subtract one, because [i][0] is
                        // the category, not an item.
                        result += System.getProperty("line.separator");
                        result += "listCacheFileNames(context, category) returned a different number "
                                + "of items than the total that should be cached for category '"
                                + category + "' : expiration " + expiration;
                    }
                }

                if (listCacheFileNames(context).length != totalItemsCached) {
                    result += System.getProperty("line.separator");
                    result += "listCacheFileNames(context) returned a different number "
                            + "of items than the total that should be cached : expiration "
                            + expiration;
                }
                if (result.length() != 0) {
                    return result.trim();
                }

                for (int i = 0; i < dataToCache.length; i++) {
                    final String category = dataToCache[i][0];
                    for (int j = 1; j < dataToCache[i].length; j++) {
                        final String uncachedValue = new String(loadBytesFromCache(context,
                                category, "CacheItem" + j));
                        if (!uncachedValue.equals(dataToCache[i][j])) {
                            result += System.getProperty("line.separator");
                            result += "Uncached data != original: '" + uncachedValue + "' != '"
                                    + dataToCache[i][j] + "' " + ": expiration " + expiration;
                        }
                    }
                }
                if (result.length() != 0) {
                    return result.trim();
                }

                if (expiration == EXPIRATION_IMMEDIATE) {

                    pruneExpiredCache(context);

                    if (listCacheFileNames(context).length > 0) {
                        result += System.getProperty("line.separator");
                        result += "pruneExpiredCache(context) did not clear cache completely "
                                + "after immediate expiration test : expiration " + expiration;
                    }

                    if (result.length() != 0) {
                        return result.trim();
                    }

                } else if (expiration == EXPIRATION_NEVER) {

                    pruneExpiredCache(context);

                    if (listCacheFileNames(context).length != totalItemsCached) {
                        result += System.getProperty("line.separator");
                        result += "pruneExpiredCache(context) erroneously cleared cache "
                                + "on never expiration test : expiration " + expiration;
                    }

                    if (result.length() != 0) {
                        return result.trim();
                    }

                } else {

                    pruneExpiredCache(context);

                    if (listCacheFileNames(context).length != totalItemsCached) {
                        result += System.getProperty("line.separator");
                        result += "pruneExpiredCache(context) erroneously cleared cache "
                                + "before expiration ms elapsed : expiration " + expiration;
                    }

                    if (result.length() != 0) {
                        return result.trim();
                    }

                    // Sleeps 50 ms beyond the expiration, because prune requires the elapsed time
                    // to be strictly greater than expirationMs. For the 1000 ms case that means
                    // waiting 1050 ms.
                    SystemClock.sleep(50 + expiration);

                    pruneExpiredCache(context);

                    if (listCacheFileNames(context).length > 0) {
                        result += System.getProperty("line.separator");
                        result += "pruneExpiredCache(context) did not clear cache completely "
                                + "after expiration ms elapsed : expiration " + expiration;
                    }

                    if (result.length() != 0) {
                        return result.trim();
                    }
                }

                return result.trim();

            } else {
                return result.trim();
            }
        }

        /**
         * A file output stream that holds the file name's semaphore permit from construction until
         * close, so writers and readers of one cache file take turns. Truncation happens only
         * after the permit is held, as the constructor's existing comment explains. The mAcquired
         * flag makes the release happen at most once per stream.
         */
        private static final class CacheOutputStream extends FileOutputStream {
            private Semaphore mSemaphore;
            private boolean mAcquired = false;

            private CacheOutputStream(File file) throws FileNotFoundException, InterruptedException {
                // Opened in append mode so the file is only truncated once the permit is held.
                super(file, true);
                mSemaphore = getSemaphoreForKey(file.getName());
                try {
                    mSemaphore.acquire();
                    mAcquired = true;
                    // The channel truncates the file this stream already has open. Truncating to
                    // length 0 sets the file size to zero, so the write that follows becomes the
                    // entire contents.
                    getChannel().truncate(0);
                } catch (InterruptedException ex) {
                    try {
                        close();
                    } catch (IOException ignored) {
                    }
                    throw ex;
                } catch (IOException ex) {
                    try {
                        close();
                    } catch (IOException ignored) {
                    }
                    // IOException from truncating is rethrown as FileNotFoundException to stay
                    // within the constructor's declared exceptions; the file is closed and the
                    // permit released first.
                    throw new FileNotFoundException(ex.toString());
                }
            }

            @Override
            public void close() throws IOException {
                // Clearing mAcquired before releasing means a second close call does not release
                // again, which would leave the semaphore with two permits and let two streams
                // share one file.
                if (mSemaphore != null && mAcquired) {
                    mAcquired = false;
                    mSemaphore.release();
                }
                super.close();
            }
        }

        /**
         * Opens the file before taking the permit, so a missing file fails fast with
         * FileNotFoundException and never waits on the semaphore. Once constructed, it holds the
         * permit until close.
         */
        private static final class CacheInputStream extends FileInputStream {
            private Semaphore mSemaphore;
            private boolean mAcquired = false;

            private CacheInputStream(File file) throws FileNotFoundException, InterruptedException {
                super(file);
                mSemaphore = getSemaphoreForKey(file.getName());
                try {
                    mSemaphore.acquire();
                } catch (InterruptedException ex) {
                    try {
                        close();
                    } catch (IOException ignored) {
                    }
                    throw ex;
                }
                // Set only after acquire returns. If the wait is interrupted, the close in the
                // catch therefore does not release a permit this stream never got.
                mAcquired = true;
            }

            @Override
            public void close() throws IOException {
                if (mSemaphore != null && mAcquired) {
                    mAcquired = false;
                    mSemaphore.release();
                }
                super.close();
            }
        }
    }

    public static class Encryption {

    }

    /**
     * A second, independent identifier: the text of a random UUID kept in a private file and
     * cached in sID after the first read. The static synchronized method lets only one thread
     * create and read the file. Unlike App.getInstallationId, a failure here is rethrown as a
     * RuntimeException instead of falling back to a constant.
     */
    public static class Installation {
        private static final String INSTALLATION = "INSTALLATION";
        private static String sID = null;

        public synchronized static String id(final Context context) {
            if (sID == null) {
                final File installation = new File(context.getFilesDir(), INSTALLATION);
                try {
                    if (!installation.exists()) {
                        writeInstallationFile(installation);
                    }
                    sID = readInstallationFile(installation);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            return sID;
        }

        private static String readInstallationFile(final File installation) throws IOException {
            RandomAccessFile f = null;
            String result;
            try {
                f = new RandomAccessFile(installation, "r");
                // The array is sized from the file length cast to int, and readFully fills it
                // completely or throws if the file is shorter than that.
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                result = new String(bytes);
            } finally {
                if (f != null)
                    f.close();
            }
            return result;
        }

        private static void writeInstallationFile(final File installation) throws IOException {

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(installation);
                // UUID.randomUUID() is a random version 4 UUID, whose text form is 36 characters
                // with hyphens. It is written as bytes in the default charset and read back by
                // readInstallationFile.
                final String id = UUID.randomUUID().toString();
                out.write(id.getBytes());
            } finally {
                if (out != null)
                    out.close();
            }
        }
    }

    public static class Strings {
        private static final String TAG = "Util.Strings";
        private static final long someSeedPart1 = 398474L;
        private static final long someSeedPart2 = 457438L;
        private static final long someSeedPart3 = 983874L;

        /**
         * A Fisher-Yates shuffle driven by a fixed seed. For a given length, the sequence of swap
         * indices is always the same, so equal inputs always give equal outputs, and
         * unshuffleStringDeterministic can undo it. Strings of length 0 or 1 come back unchanged,
         * and null returns null after logging.
         */
        public static String shuffleStringDeterministic(final String str) {
            if (str == null) {
                Log.e(TAG, "shuffleString failed: str == null");
                return null;
            }

            final char[] a = str.toCharArray();

            final Random rnd = new Random();
            rnd.setSeed(450061753286L);
            for (int i = a.length - 1; i > 0; i--) {
                // nextInt(i + 1) picks a position from 0 to i inclusive, so each character can
                // stay in place or move to any position not yet finalized.
                final int index = rnd.nextInt(i + 1);
                final char temp = a[index];
                a[index] = a[i];
                a[i] = temp;
            }

            return new String(a);
        }

        /**
         * Inverts shuffleStringDeterministic for a string of the same length. It regenerates the
         * identical swap indices from the same seed and length, then applies the swaps in reverse:
         * i runs from 1 upward while removeLast yields the index drawn for that same i. Each swap
         * is its own inverse, so replaying them backward restores the original order.
         */
        public static String unshuffleStringDeterministic(final String str) {
            if (str == null) {
                Log.e(TAG, "shuffleString failed: str == null");
                return null;
            }

            final char[] a = str.toCharArray();

            Random rnd = new Random();
            rnd.setSeed(450061753286L);
            LinkedList<Integer> randomInts = new LinkedList<Integer>();
            for (int i = a.length - 1; i > 0; i--) {
                randomInts.add(rnd.nextInt(i + 1));
            }
            // Replay the shuffle's swaps in reverse order
            for (int i = 1; i < a.length; i++) {
                int index = randomInts.removeLast();
                char temp = a[index];
                a[index] = a[i];
                a[i] = temp;
            }

            return new String(a);
        }

        public static boolean looselyValidateEmail(final String email) {
            boolean result = false;

            if (email == null) {
                Log.e(TAG, "looselyValidateEmail failed: email == null");
            } else {
                if (email.contains("@") && email.indexOf("@") != 0
                        && email.indexOf("@") != email.length() - 1) {
                    result = true;
                }
            }

            return result;
        }

        public static String replaceInvalidFilenameCharacters(final String str) {
            // Every character outside ASCII letters, digits, "." and "-" becomes one underscore,
            // so the length never changes. Distinct keys can collide: "a b" and "a/b" both become
            // "a_b" and share one cache file.
            return str.replaceAll("[^a-zA-Z0-9.-]", "_");
        }
    }

    public static class Views {
        private static final String TAG = "Util.Views";

        /**
         * Walks the view tree depth-first, logging each child's id and class at error level before
         * descending into it if it is a ViewGroup. A null group is logged and ignored.
         */
        public static void logChildIdsRecursive(final ViewGroup vg) {
            if (vg == null) {
                Log.e(TAG, "logChildIdsRecursive failed: vg == null");
                return;
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                final View child = vg.getChildAt(i);
                Log.e(TAG, "logChildIdsRecursive: id = " + child.getId() + ", class = "
                        + child.getClass().toString());

                // Check if it's a ViewGroup, because it could have children,
                // too.
                if (child instanceof ViewGroup) {
                    logChildIdsRecursive((ViewGroup) child);
                }
            }
        }
    }
}
