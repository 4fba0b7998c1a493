/*
 * A TextView that loads its typeface from the app's font assets, using a path from an XML
 * attribute or from setCustomFont. It can also hand bubble effects to a BubbleEffectsImpl helper.
 * Typefaces are shared by all instances through a static four-entry LRU cache held in a
 * FreeableResource, which is rebuilt whenever it has been freed. When a helper is present, the
 * enable, background, click, size, touch and draw events are forwarded to it alongside normal
 * TextView handling.
 */
package com.cytavan.powerup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TextViewCustomFont extends TextView {
    private static final String TAG = "TextViewCustomFont";


    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most four typefaces
     * stay cached and the least recently used one is evicted.
     */
    private static final int    FONT_CACHE_SIZE             = 4;


    private static FreeableResource<LruCache<String, Typeface>> sFreeableFontCache = null;

    private static LruCache<String, Typeface> getFontCache() {
        // Single-source-of-truth for getting the current instance of our LruCache,
        // recreated if it has been freed
        if (sFreeableFontCache == null || sFreeableFontCache.get() == null)
            sFreeableFontCache = new FreeableResource<LruCache<String, Typeface>>(new LruCache<String, Typeface>(FONT_CACHE_SIZE), 0);

        // If the wrapper had been freed, a fresh empty cache was put in place above, so typefaces
        // are then reloaded from assets on demand.
        return sFreeableFontCache.get();
    }

    public static Typeface getTypeface(Context context, String path) {
        Typeface typeface = null;

        // Returns null without loading when called off the UI thread or with a null context, and
        // callers then keep the current typeface.
        if (!App.currentThreadIsUIThread()) {
            Log.e(TAG, "getTypeface failed: must be called from UI thread");
        } else if (context == null) {
            Log.e(TAG, "getTypeface failed: context is null");
        } else {
            // Paths are normalized before lookup. "Bold" becomes "fonts/Bold.otf", and
            // "fonts/x.ttf" is kept as is. A path containing a dot anywhere gets no extension
            // added.
            if (! path.startsWith("fonts/"))
                path = "fonts/" + path;
            if (! path.contains("."))
                path += ".otf";

            LruCache<String, Typeface> fontCache = getFontCache();

            typeface = fontCache.get(path);
            // A failed load is logged and not cached, so the same path is tried again on the next
            // request.
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                } catch (Exception e) {
                    Log.e(TAG, "getTypeface failed for font: '" + path + "' with exception: " + e.toString());
                }

                if (typeface != null)
                    fontCache.put(path, typeface);
            }
        }

        return typeface;
    }


    /**
     * Set only outside edit mode; in the layout editor it stays null, so setCustomFont's lookup
     * returns null there.
     */
    private Context mContext;
    private BubbleEffectsImpl mHelper;

    public TextViewCustomFont(Context context) {
        super(context);
        init(context, null);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setCustomFont(String path) {
        // A null or empty path falls back to the same default font that init uses.
        if (path == null || path.length() == 0)
            path = "fonts/Solido-Book.otf";
        Typeface customFont = TextViewCustomFont.getTypeface(mContext, path);
        if (customFont != null)
            setTypeface(customFont);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor, all font and bubble setup is skipped, leaving the default typeface
        // and no helper.
        if (!isInEditMode()) {
            mContext = context;
            String fontPath = null;

            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustomFont);
                // A missing font attribute yields null, which falls back to the default path
                // below.
                fontPath = a.getString(0);
                a.recycle();
            }

            if (fontPath == null) {
                fontPath = "fonts/Solido-Book.otf";
            }
            Typeface customFont = TextViewCustomFont.getTypeface(context, fontPath);
            if (customFont != null) {
                setTypeface(customFont);
            }


            boolean addingBubbles = false;
            boolean bubbleFill = true;
            boolean bubbleRounded = false;
            boolean bubbleSimple = false;
            boolean bubbleNoDelay = false;
            int bubbleColor = Color.WHITE;
            int bubbleBgResId = 0;

            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);
                // Each default declared above applies when its attribute is absent from the XML.
                addingBubbles = a.getBoolean(0, addingBubbles);
                bubbleFill = a.getBoolean(1, bubbleFill);
                bubbleRounded = a.getBoolean(2, bubbleRounded);
                bubbleSimple = a.getBoolean(3, bubbleSimple);
                bubbleNoDelay = a.getBoolean(4, bubbleNoDelay);
                bubbleColor = a.getInt(5, bubbleColor);
                bubbleBgResId = a.getResourceId(6, bubbleBgResId);
                a.recycle();
            }

            // Without bubbles, mHelper stays null and every override below behaves like a plain
            // TextView.
            if (addingBubbles) {
                // Get Android to deliver onDraw() events.
                setWillNotDraw(false);

                mHelper = BubbleEffectsImpl.newInstance(this, bubbleColor, bubbleFill, bubbleRounded, bubbleSimple, bubbleNoDelay, bubbleBgResId);
            }
        }
    }

    /**
     * Can replace a helper created from XML. Drawing is re-enabled so the new helper's
     * onDrawHelper is reached.
     */
    public void setBubbleEffectsImpl(BubbleEffectsImpl newHelper) {
        // Get Android to deliver onDraw() events.
        setWillNotDraw(false);

        // Use newHelper as our bubble effects help going forward.
        mHelper = newHelper;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (mHelper != null)
            mHelper.setEnabledHelper(this);
    }

    @Override
    @TargetApi(16)
    public void setBackground(Drawable background) {
        super.setBackground(background);

        if (mHelper != null)
            mHelper.setBackgroundHelper(this);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);

        if (mHelper != null)
            mHelper.setBackgroundHelper(this);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // With a helper, the listener actually installed is whatever setOnClickListenerHelper
        // returns for l; without one, l is installed directly.
        super.setOnClickListener(mHelper != null ? mHelper.setOnClickListenerHelper(this, l) : l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mHelper != null)
            mHelper.onSizeChangedHelper(w, h, oldw, oldh);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees each touch before TextView handles it. Its result is not used, and the
        // return value comes from super.
        if (mHelper != null)
            mHelper.onTouchEventHelper(this, event);

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The helper draws after the text, so anything it paints appears over the text.
        super.onDraw(canvas);

        if (mHelper != null)
            mHelper.onDrawHelper(this, canvas);
    }
}
