/*
 * Provides bitmap helpers, two platform-to-resource lookups and an image URL builder. flip,
 * loadBitmapFromResources and loadBitmapFromView each catch OutOfMemoryError, log it, ask for
 * garbage collection and return null, so callers must handle a null bitmap.
 * getGradientResIdForPlatform and getLogoResIdForPlatform take the caller's resource ids and pick
 * one by substring tests on the lowercased platform name, and the order of the tests decides
 * overlaps. makeImageURL picks a source string, strips known path artifacts and prepends a host
 * unless the string is already a full URL.
 */
package com.cytavan.utilities.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.View;

import com.cytavan.utilities.constants.Localize;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class ImageUtil {

    private static final String    TAG        = "ImageUtil";

    /**
     * Creates a new bitmap based on flipping the image horizontally and/or vertically,
     * depending on the xFlip and yFlip parameters.
     * @param src the bitmap to flip. Cannot be null.
     * @param xFlip -1 for horizontal flip, 1 for no horizontal flip
     * @param yFlip -1 for vertical flip, 1 for no vertical flip
     * @return the new bitmap
     */
    public static Bitmap flip(final Bitmap src, final int xFlip, final int yFlip) {
        if (src == null) {
            throw new IllegalArgumentException("src cannot be null.");
        }
        if (xFlip != -1 && xFlip != 1) {
            throw new IllegalArgumentException("xFlip must be 1 or -1.");
        }
        if (yFlip != -1 && yFlip != 1) {
            throw new IllegalArgumentException("yFlip must be 1 or -1.");
        }

        Bitmap bmOut = null;
        Matrix m = new Matrix();
        // A scale of -1 on an axis mirrors that axis. For example, (-1, 1) mirrors left to right
        // and (1, 1) leaves the image unmirrored.
        m.preScale(xFlip, yFlip);
        try {
            // Filtering is off because a mirror maps each pixel to exactly one pixel.
            bmOut = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
            // Density is forced to DENSITY_DEFAULT (160 dpi) whatever the source density was,
            // which affects how the bitmap is scaled when drawn.
            bmOut.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        } catch (OutOfMemoryError o) {
            LogUtil.Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");

            if (bmOut != null && !bmOut.isRecycled()) {
                bmOut.recycle();
            }
            bmOut = null;
            System.gc();
        }

        return bmOut;
    }

    /**
     * Determines which gradient Resource ID to use for a given platform string.
     * 
     * @param platform cannot be null
     * @return resource id of gradient
     */
    public static int getGradientResIdForPlatform(final String platform,
                                               final int resId_DEFAULT,
                                               final int resId_Switch,
                                               final int resId_3DS,
                                               final int resId_DS,
                                               final int resId_Nintendo,
                                               final int resId_Playstation,
                                               final int resId_XBOX_360,
                                               final int resId_XBOX_ONE,
                                               final int resId_PC,
                                               final int resId_Retro) {

        int idToReturn;
        // Matching is on the name lowercased with the app's locale, so "Nintendo Switch" and
        // "NINTENDO SWITCH" pick the same id.
        final String platformLower = platform.toLowerCase(Localize.LOCALE());

        // Tests run in order and the first hit wins. "switch" beats "nintendo", "retro" and
        // "arcade" beat any console name, and "3ds" is tested before " ds", so "nintendo 3ds" gets
        // the 3DS id. " ds" needs a leading space and "ps " and "pc " need a trailing one, so a
        // bare "ds" or "pc" falls through to the default.
        if(platformLower.contains("switch")) {
            idToReturn = resId_Switch;
        } else if(platformLower.contains("retro") || platformLower.contains("arcade")) {
            idToReturn = resId_Retro;
        } else if(platformLower.contains("3ds")) {
            idToReturn = resId_3DS;
        } else if (platformLower.contains(" ds")) {
            idToReturn = resId_DS;
        } else if (platformLower.contains("nintendo")) {
            idToReturn = resId_Nintendo;
        } else if (platformLower.contains("playstation") || platformLower.contains("ps ") || platformLower.contains("sony")) {
            idToReturn = resId_Playstation;
        } else if (platformLower.contains("xbox")) {
            if (platformLower.contains(" 360")) {
                idToReturn = resId_XBOX_360;
            } else {
                idToReturn = resId_XBOX_ONE;
            }
        } else if (platformLower.contains("pc ")) {
            idToReturn = resId_PC;
        } else {
            idToReturn = resId_DEFAULT;
        }

        return idToReturn;
    }

    /**
     * Determines which logo Resource ID to use for a given platform string.
     * 
     * @param platform cannot be null
     * @return resource id of image
     */
    public static int getLogoResIdForPlatform(final String platform,
                                              final int resId_DEFAULT,
                                              final int resId_Switch,
                                              final int resId_3DS,
                                              final int resId_DS,
                                              final int resId_Wii,
                                              final int resId_WiiU,
                                              final int resId_Nintendo,
                                              final int resId_PS3,
                                              final int resId_PS4,
                                              final int resId_PSP,
                                              final int resId_Vita,
                                              final int resId_Playstation,
                                              final int resId_XBOX_360,
                                              final int resId_XBOX_ONE,
                                              final int resId_XBOX,
                                              final int resId_PC,
                                              final int resId_Retro) {
        int idToReturn;
        final String platformLower = platform.toLowerCase(Localize.LOCALE());

        if(platformLower.contains("switch")) {
            idToReturn = resId_Switch;
        } else if(platformLower.contains("retro") || platformLower.contains("arcade")) {
            idToReturn = resId_Retro;
        } else if(platformLower.contains("3ds")) {
            idToReturn = resId_3DS;
        } else if (platformLower.contains(" ds")) {
            idToReturn = resId_DS;
        } else if (platformLower.contains("wii u")) {
            idToReturn = resId_WiiU;
        } else if (platformLower.contains("wii")) {
            idToReturn = resId_Wii;
        } else if (platformLower.contains("nintendo")) {
            idToReturn = resId_Nintendo;
        } else if (platformLower.contains("playstation") || platformLower.contains("ps ") || platformLower.contains("sony")) {
            if (platformLower.contains(" 3")) {
                idToReturn = resId_PS3;
            } else if (platformLower.contains(" 4")) {
                idToReturn = resId_PS4;
            } else if (platformLower.contains(" psp")) {
                idToReturn = resId_PSP;
            } else if (platformLower.contains("vita")) {
                idToReturn = resId_Vita;
            } else {
                idToReturn = resId_Playstation;
            }
        } else if (platformLower.contains("xbox")) {
            if (platformLower.contains(" 360")) {
                idToReturn = resId_XBOX_360;
            } else if (platformLower.contains(" one")) {
                idToReturn = resId_XBOX_ONE;
            } else {
                idToReturn = resId_XBOX;
            }
        } else if (platformLower.contains("pc ")) {
            idToReturn = resId_PC;
        } else {
            idToReturn = resId_DEFAULT;
        }

        return idToReturn;
    }

    public static Bitmap loadBitmapFromResources(final int resId, final Resources res) {
        if (res == null) {
            throw new IllegalArgumentException("res cannot be null.");
        }

        Bitmap bmOutput = null;

        try {
            // Decoding goes through the agent's BitmapFactoryInstrumentation wrapper. Any
            // OutOfMemoryError or exception, such as an unknown resId, leaves bmOutput null, so
            // the method returns null instead of throwing.
            bmOutput = BitmapFactoryInstrumentation.decodeResource(res, resId);
        } catch (OutOfMemoryError o) {
            LogUtil.Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");

            System.gc();
        } catch (Exception e) {
            System.gc();
        }

        return bmOutput;
    }

    public static Bitmap loadBitmapFromView(final View v) {
        if (v == null) {
            return null;
        }

        final int w = v.getWidth();
        final int h = v.getHeight();

        // A view that has not been laid out reports 0 for width or height, and a bitmap with a
        // zero side cannot be created, so the method returns null early.
        if (w == 0 || h == 0) {
            return null;
        }

        Bitmap pseudo = null;
        try {
            // ARGB_8888 takes 4 bytes per pixel, so a 1080 x 1920 view needs 8,294,400 bytes; this
            // is why OutOfMemoryError is caught.
            pseudo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if ((pseudo == null) || pseudo.isRecycled()) {
                return null;
            }
            final Canvas c = new Canvas(pseudo);
            // The view is laid out at the origin at its current size before drawing, which also
            // moves it to (0, 0) within its parent. The bitmap therefore holds the view from its
            // own top-left corner.
            v.layout(0, 0, w, h);
            v.draw(c);
        } catch (OutOfMemoryError o) {
            LogUtil.Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");

            if (pseudo != null && !pseudo.isRecycled()) {
                pseudo.recycle();
            }
            pseudo = null;
            System.gc();
        }

        return pseudo;
    }

    public static String makeImageURL(final String remoteImageUrl, final String itemLookupKey, final String rebateImageHost) {
        // Start with the remote image url
        String sURL = remoteImageUrl;

        // If remote image url is null, empty or ends with a dot, use the item lookup key instead
        if ((remoteImageUrl == null) || (remoteImageUrl.length() == 0) || (remoteImageUrl.endsWith("."))) {
            // itemLookupKey must then be non-null, since the replacements below call methods on
            // sURL.
            sURL = itemLookupKey;
        }

        // replace matches literally, so only the text "staging." is removed.
        sURL = sURL.replace("staging.", "");
        // replaceAll takes a regex, but these patterns hold no special characters, so they match
        // literally and collapse a doubled path prefix into one.
        sURL = sURL.replaceAll("common/GUI/recommerce/common/GUI/recommerce/", "common/GUI/recommerce/");
        sURL = sURL.replaceAll("common/GUI/recommerce/common/images", "common/images");

        // If the image url it contains a fully qualified path already, don't append anything
        if ((!sURL.toLowerCase(Localize.LOCALE()).contains("http")) && (!sURL.toLowerCase(Localize.LOCALE()).startsWith("file://"))) {
            // If the image url starts with a slash, nuke it.
            if (sURL.startsWith("/")) {
                sURL = sURL.substring(1);
            }

            // Prepend host
            sURL = rebateImageHost + sURL;
        }

        return sURL;
    }

}
