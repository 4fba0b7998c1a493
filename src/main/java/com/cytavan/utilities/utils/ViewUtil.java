package com.cytavan.utilities.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.util.LruCache;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * General View utils.
 */
public class ViewUtil {
    private static final String TAG = "ViewUtil";
    public static final String                NO_RESOURCE_NAME = "NO_RESOURCE_NAME";
    /**
     * Sentinel for setMargins, setPadding and setSize meaning "keep the current value". It can
     * never be a real size or offset.
     */
    public static final int                   UNCHANGED     = Integer.MIN_VALUE;
    /**
     * A constant for the density of the current display.
     * Initialized during {@link com.cytavan.utilities.utils.Utilities#init(android.app.Application, Class, Class[])}.
     * This is the display DPI divided by 160; multiply a dp value by it to get px, divide a px value by it to get dp.
     */
    public static float                       densityConst;
    /**
     * A reasonable guard time for actions which can be triggered multiple times (double clicked buttons, etc).
     */
    public static final long                  GUARD_TIME_MS       = 350L;
    private static final AtomicBoolean        _initialized        = new AtomicBoolean(false);
    private static final AtomicInteger        sNextGeneratedId    = new AtomicInteger(1);
    /**
     * Timestamps are read and written only while holding this object's lock.
     */
    private static final LruCache<String, Long> sGuardedActionMap   = new LruCache<>(50);

    /**
     * Use this when an action should only be done once per {@link #GUARD_TIME_MS}.
     * A map of keys to their last timestamp is maintained - so multiple unique actions can each be guarded.
     *
     * @param key - the unique guard key.
     * @return true if the action may be performed, false if it was already performed within the guard time.
     */
    public static boolean guardedAction(final String key) {
        return guardedAction(key, GUARD_TIME_MS);
    }

    /**
     * Sets the density and initializes this class.
     * This is done early in {@link com.cytavan.utilities.utils.Utilities#init(android.app.Application, Class, Class[])}.
     *
     * @param densityDpi - the DPI value of the current display, as calculated by {@link android.util.DisplayMetrics}.
     */
    public static synchronized void init(final int densityDpi) {
        // For example, densityDpi 480 gives 3.0, so dpToPx(16) is 48 and pxToDp(50) is 16. The
        // cast truncates toward zero.
        ViewUtil.densityConst = ((float) densityDpi) / 160.0f;
        // Set after densityConst, so assertInit never passes while the density is still 0.
        _initialized.set(true);
    }

    /**
     * For a given (abstract) DP value - convert to a px value.
     * <p/>
     * An exception is thrown if {@link #init(int)} has not been called.
     */
    public static int dpToPx(int dpValue) {
        assertInit();
        return (int) (dpValue * densityConst);
    }

    /**
     * Convert a Pixel value to a DP value.
     * <p/>
     * An exception is thrown if {@link #init(int)} has not been called.
     */
    public static int pxToDp(int pxValue) {
        assertInit();
        return (int) (pxValue / densityConst);
    }


    /**
     * Needed by the conversions and by most helpers below; setBackground* and guardedAction skip
     * it.
     */
    private static void assertInit() {
        if (!_initialized.get()) {
            throw new IllegalStateException(TAG + ": MUST CALL INIT!");
        }
    }

    /**
     * Finds a TextView within the given ViewGroup's children, searching recursively.
     *
     * @param topViewGroup - The top-level to search through.
     * @param text         - the text to search for.
     * @return The first TextView which has the same text (ignoring case), null if no match is found.
     */
    public static TextView findTextViewWithText(final View topViewGroup, final String text) {
        // The root itself is never tested, even if it is a matching TextView. A null text never
        // matches.
        if (topViewGroup == null || !(topViewGroup instanceof ViewGroup)) {
            return null;
        }
        TextView validTextView = null;
        final ViewGroup viewGroup = (ViewGroup) topViewGroup;
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View currentView = viewGroup.getChildAt(i);
            // Depth-first: each child is compared before its subtree is searched.
            if (currentView instanceof TextView) {
                final TextView textView = (TextView) currentView;
                final String charSeq = textView.getText().toString();
                if (charSeq.equalsIgnoreCase(text)) {
                    validTextView = textView;
                    break;
                }
            }
            // Search children recursively.
            validTextView = findTextViewWithText(currentView, text);
            if (validTextView != null) {
                break;
            }
        }
        return validTextView;
    }

    /**
     * Allows you to generate a safe id
     *
     * @return a generated unique id.
     * <p/>
     * Generated ids stay within the 0x000001-0xFFFFFF range and wrap around to 1 after the maximum.
     */
    public static int generateViewId() {
        // Returns the value before the increment. If another thread moved the counter between get
        // and compareAndSet, it retries.
        for (; ; ) {
            final int NextId = sNextGeneratedId.get();
            // Keeps ids at or below 0xFFFFFF so they stay apart from resource ids, whose high byte
            // is nonzero. After 0xFFFFFF is returned, the next id is 1.
            final int NewId = ((NextId + 1) > 0xFFFFFF) ? 1 : NextId + 1;
            if (sNextGeneratedId.compareAndSet(NextId, NewId)) {
                return NextId;
            }
        }
    }

    /**
     * Will return the content view height of the activity passed in....if the height is unknown at the time of this method being
     * invoked, 0 will be returned.
     */
    public static int getActivityContentHeight(final Activity activity) {
        assertInit();
        AssertUtil.assertNonNull(activity, TAG + ".getActivityContentHeight requires non-null Activity");
        int height = 0;
        try {
            // The result is 0 before layout; any failure, such as a missing window or content
            // view, is swallowed and also gives 0.
            height = activity.getWindow().getDecorView().findViewById(android.R.id.content).getHeight();
        }
        catch (Exception e) {
        }
        return height;
    }

    /**
     * Will return the content view width of the activity passed in....if the width is unknown at the time of this method being
     * invoked, 0 will be returned.
     */
    public static int getActivityContentWidth(final Activity activity) {
        assertInit();
        AssertUtil.assertNonNull(activity, TAG + ".getActivityContentWidth requires non-null Activity");
        int height = 0;
        try {
            height = activity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth();
        }
        catch (Exception e) {
        }
        return height;
    }

    /**
     * Will try and obtain a BitmapDrawable from the resource id provided.
     * <p/>
     * Returns null (and logs the error) if the drawable can't be obtained or isn't a BitmapDrawable.
     *
     * @param resources {Resources} - Should not be null
     */
    public static BitmapDrawable getBitmapDrawableFromResources(final Resources resources, final int resId, final boolean mutate) {
        try {
            final BitmapDrawable bitmapDrawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A non-bitmap drawable, such as a vector or shape, fails this cast; it is logged
                // and null is returned.
                bitmapDrawable = (BitmapDrawable) resources.getDrawable(resId, null);
            }
            else {
                bitmapDrawable = (BitmapDrawable) resources.getDrawable(resId);
            }
            if (bitmapDrawable == null) {
                throw new NullPointerException();
            }
            // mutate() lets the caller change this drawable without affecting others loaded from
            // the same resource.
            return (mutate) ? (BitmapDrawable) bitmapDrawable.mutate() : bitmapDrawable;
        }
        catch (Exception e) {
            LogUtil.Log.e(TAG, LogUtil.fullThrowableString(e));
        }
        return null;
    }

    /**
     * Returns the underlying bitmap for a given Image View.
     * <p/>
     * Returns null if the ImageView is null or its drawable isn't an instance of {@link android.graphics.drawable.BitmapDrawable}.
     */
    public static Bitmap getBitmapFromImageView(ImageView imageview) {
        assertInit();
        if (imageview == null) {
            return null;
        }
        else {
            try {
                final Drawable drawable = imageview.getDrawable();
                // A null drawable fails instanceof, so it also yields null.
                if (drawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) drawable).getBitmap();
                }
            }
            catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Return a hierarchy height - ascending the view tree if necessary.
     *
     * @param view - the view to start the depth fetch with.
     * @return - 0 if stymied by a null parent too early in the hierarcy, the first available height otherwise.
     */
    public static int getFirstAvailableHierarchyHeight(View view) {
        while (view != null) {
            int height = view.getHeight();
            if (height != 0) {
                return height;
            }
            final ViewParent parent = view.getParent();
            view = null;
            // Climbing stops at the first parent that is not a View (the window root). The result
            // is 0 if every level still measures 0.
            if (parent instanceof View) {
                view = (View) parent;
            }
        }
        return 0;
    }

    /**
     * Return a hierarchy width - ascending the view tree if necessary.
     *
     * @param view - the view to start the depth fetch with.
     * @return - 0 if stymied by a null parent too early in the hierarcy, the first available width otherwise.
     */
    public static int getFirstAvailableHierarchyWidth(View view) {
        while (view != null) {
            int width = view.getWidth();
            if (width != 0) {
                return width;
            }
            final ViewParent parent = view.getParent();
            view = null;
            if (parent instanceof View) {
                view = (View) parent;
            }
        }
        return 0;
    }

    /**
     * Get standard layout params, MATCH_PARENT x WRAP_CONTENT, with 6 pixel margins on every side.
     */
    public static FrameLayout.LayoutParams getParamsWithTwoDp() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(6, 6, 6, 6);
        return params;
    }

    /**
     * Labels only the children; the caller handles the root. Child ViewGroups are handled
     * recursively after their own label.
     */
    private static void setContentDescriptionsToIdStringsRec(final ViewGroup topViewGroup, final Resources resources) {
        if (topViewGroup == null || resources == null) {
            return;
        }
        for (int i = 0; i < topViewGroup.getChildCount(); ++i) {
            final View childView = topViewGroup.getChildAt(i);
            if (childView != null) {
                try {
                    if (childView.getId() != View.NO_ID) {
                        // Ids with no resource entry, such as generated ids, throw. That exception
                        // is swallowed and the view keeps its previous description.
                        final String resourceEntryName = resources.getResourceEntryName(childView.getId());
                        childView.setContentDescription(resourceEntryName);
                    }
                    else {
                        childView.setContentDescription(NO_RESOURCE_NAME);
                    }
                }
                catch (Exception e) {
                }
                if (childView instanceof ViewGroup) {
                    setContentDescriptionsToIdStringsRec((ViewGroup) childView, resources);
                }
            }
        }
    }


    /**
     * Walks the child tree of the passed-in ViewGroup and sets the Content Descriptions to Ids'.  This allows for better automation test creation/results.
     *
     * @param topViewGroup - the root of the hierarchy to process.  Children ViewGroups will be processed recursively.
     */
    public static void setContentDescriptionsToIdStrings(final View topViewGroup) {
        // The root gets its label here because the recursive helper starts at its children.
        if (topViewGroup == null) {
            return;
        }
        final Resources resources = topViewGroup.getResources();
        if (!(topViewGroup instanceof ViewGroup) || resources == null) {
            return;
        }
        try {
            if (topViewGroup.getId() != View.NO_ID) {
                final String resourceEntryName = resources.getResourceEntryName(topViewGroup.getId());
                topViewGroup.setContentDescription(resourceEntryName);
            }
            else {
                topViewGroup.setContentDescription(NO_RESOURCE_NAME);
            }
        }
        catch (Exception e) {
        }
        setContentDescriptionsToIdStringsRec((ViewGroup) topViewGroup, resources);
    }

    /***
     * Scales the bitmap to cover the imageView and centers it horizontally.
     *
     * @param imageView
     * @param bitmap
     * @param imageViewWidth width
     * @param imageViewHeight height
     */
    public static void setImageViewToBanner(ImageView imageView, Bitmap bitmap, int imageViewWidth, int imageViewHeight) {
        // Zero view sizes would make the ratio comparison divide by zero.
        if (bitmap == null || imageView == null || imageViewWidth == 0 || imageViewHeight == 0) {
            return;
        }
        final float bitmapWidth = bitmap.getWidth();
        final float bitmapHeight = bitmap.getHeight();
        final float widthRatio = (float) imageViewWidth;
        final float heightRatio = (float) imageViewHeight;
        final float scale;
        // Picks the scale that covers both dimensions. For a 1000x300 view and an 800x400 bitmap
        // (2 < 3.33), the scale is 1000/800 = 1.25, giving 1000x500 with the bottom 200 cropped.
        // For a 1200x200 bitmap (6 > 3.33), the scale is 300/200 = 1.5, giving 1800x300 spanning
        // -400..1400.
        if (bitmapWidth / bitmapHeight > widthRatio / heightRatio) {
            //scale it to the height
            scale = heightRatio / bitmapHeight;
        }
        else {
            //scale it to the width
            scale = widthRatio / bitmapWidth;
        }
        final float scaledWidth = bitmapWidth * scale;
        final float scaledHeight = bitmapHeight * scale;
        //centering it
        final RectF centerIt = new RectF((widthRatio / 2.0f) - (scaledWidth / 2.0f), 0, (widthRatio / 2.0f) + (scaledWidth / 2.0f), scaledHeight);
        // MATRIX is needed or the image matrix set below is ignored.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        final Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight), centerIt, Matrix.ScaleToFit.CENTER);
        imageView.setImageMatrix(m);
        imageView.setImageBitmap(bitmap);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        assertInit();
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Other layout params have no margins; the call is then a no-op and no layout is
        // requested.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(
              left == UNCHANGED ? ((ViewGroup.MarginLayoutParams) params).leftMargin : left,
              top == UNCHANGED ? ((ViewGroup.MarginLayoutParams) params).topMargin : top,
              right == UNCHANGED ? ((ViewGroup.MarginLayoutParams) params).rightMargin : right,
              bottom == UNCHANGED ? ((ViewGroup.MarginLayoutParams) params).bottomMargin : bottom);
            view.requestLayout();
        }
    }

    /**
     * Changes the margins the parent has within its own parent.
     */
    public static void setParentMargins(View view, int left, int top, int right, int bottom) {
        assertInit();
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            setMargins((View) parent, left, top, right, bottom);
        }
    }

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        assertInit();
        if (view == null) {
            return;
        }
        view.setPadding(left == UNCHANGED ? view.getPaddingLeft() : left,
          top == UNCHANGED ? view.getPaddingTop() : top,
          right == UNCHANGED ? view.getPaddingRight() : right,
          bottom == UNCHANGED ? view.getPaddingBottom() : bottom);
    }

    public static void setSize(View view, int width, int height, boolean requestLayout) {
        assertInit();
        // Only concrete sizes of 0 or more are accepted, so MATCH_PARENT and WRAP_CONTENT, being
        // negative, throw. Arguments are checked before the null view check.
        if (width < 0 && width != UNCHANGED) {
            throw new IllegalArgumentException("width cannot be < 0.");
        }
        if (height < 0 && height != UNCHANGED) {
            throw new IllegalArgumentException("height cannot be < 0.");
        }
        if (view == null) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (width != UNCHANGED) {
            params.width = width;
        }
        if (height != UNCHANGED) {
            params.height = height;
        }
        // Without a layout request the new size only applies on the next layout pass.
        if (requestLayout) {
            view.requestLayout();
        }
    }


    /**
     * Returns a unique view id.
     * <p/>
     * Warning: this is using System.identityHashCode. That could be non-unique,
     * and on (very) rare occasions might be the
     * same for two different views. This is typically fine for use
     * in debug-type code.
     */
    public static String uniqueViewId(View view) {
        assertInit();
        // Format "identityHash:id"; a view with no id ends in ":-1". Null gives "".
        return view == null ? "" : (String.valueOf(System.identityHashCode(view)) + ":" + String.valueOf(view.getId()));
    }


    public interface LayoutReadyListener {
        void onLayoutReady(View view);
    }

    public static void runOnGlobalLayout(final View view, final LayoutReadyListener interestedParty, boolean forceLayout) {
        assertInit();
        final ViewTreeObserver vto = view.getViewTreeObserver();
        // When the observer is no longer alive, nothing is registered and the listener is never
        // called.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The observer is fetched again because the one captured earlier can be
                    // replaced. Removing the listener makes it fire only once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    interestedParty.onLayoutReady(view);
                }
            });
            // Ensures a layout pass happens even if nothing else triggers one.
            if (forceLayout) {
                view.requestLayout();
            }
        }
    }

    public interface ViewPreDrawListener {
        void onPreDraw(View view);
    }

    public static void runPreDraw(final View view, final ViewPreDrawListener interestedParty, final boolean drawThisPass) {
        assertInit();
        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    interestedParty.onPreDraw(view);
                    // Returning false cancels drawing of this frame.
                    return drawThisPass;
                }
            });
        }
    }

    public static void setBackgroundColorWithNewDrawable(View view, int color) {
        final Drawable currentBackground = view.getBackground();
        // An existing ColorDrawable is recolored in place rather than replaced.
        if (currentBackground instanceof ColorDrawable) {
            ((ColorDrawable) currentBackground).setColor(color);
        }
        else {
            setBackground(view, new ColorDrawable(color));
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Use this to maintain the padding in an EditText when switching out the background.
     *
     * @param editText
     * @param resId
     */
    public static void setBackgroundWithPadding(final EditText editText, final int resId) {
        final int paddingLeft = editText.getPaddingLeft();
        final int paddingTop = editText.getPaddingTop();
        final int paddingRight = editText.getPaddingRight();
        final int paddingBottom = editText.getPaddingBottom();
        // Setting a background resource can replace the padding with the drawable's own, so the
        // padding is read before and restored after.
        editText.setBackgroundResource(resId);
        editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    public static boolean guardedAction(final String key, final long interval) {
        final long currentTimestamp = System.currentTimeMillis();
        // Tracked on every call, whether it is allowed or refused.
        CrashLogUtil.trackEvent(key + ":" + currentTimestamp, 1);
        synchronized (sGuardedActionMap) {
            final Long timeStamp = sGuardedActionMap.get(key);
            // The elapsed time must exceed the interval. With the last accepted call at 1000 and
            // an interval of 350, 1350 is refused and 1351 is allowed. Refused calls keep the old
            // timestamp, so the window runs from the last accepted call.
            if (timeStamp == null || ((currentTimestamp - timeStamp) > interval)) {
                sGuardedActionMap.put(key, currentTimestamp);
                return true;
            }
        }
        return false;
    }
}
