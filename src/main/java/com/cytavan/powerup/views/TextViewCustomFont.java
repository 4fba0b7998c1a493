/*
 * A text view that loads a typeface from the app's assets by name and shares it through a small
 * static LRU cache that every instance uses. The font name comes from an XML attribute or from
 * setFont/setCustomFont, and a missing name falls back to a fixed default path. If the
 * bubble-effects attribute is true, init builds a BubbleEffectsImpl helper. Draw, size, touch,
 * background, enabled and click-listener calls are then forwarded to that helper. Each constructor
 * calls init after the superclass constructor.
 */
package com.cytavan.powerup.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.z;

import android.support.v4.util.LruCache;

import com.cytavan.powerup.R;
import com.cytavan.powerup.models.FreeableResource;
import com.cytavan.utilities.utils.LogUtil;

public class TextViewCustomFont extends z {

    private static final String TAG = "TextViewCustomFont";
    /**
     * Holds the font cache inside a FreeableResource; getFontCache rebuilds both when either is
     * gone.
     */
    private static FreeableResource<LruCache<String, Typeface>> sFreeableFontCache;
    /**
     * Maximum number of typefaces kept; LruCache counts entries by default, so a fifth font evicts
     * the least recently used one.
     */
    private static final int FONT_CACHE_SIZE = 4;
    private BubbleEffectsImpl mHelper;
    private Context mContext;

    public TextViewCustomFont(Context context) {
        super(context);
        this.init(context, null);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    private static LruCache<String, Typeface> getFontCache() {
        if (sFreeableFontCache == null || sFreeableFontCache.get() == null)
            sFreeableFontCache = new FreeableResource<>(new LruCache<String, Typeface>(FONT_CACHE_SIZE), 0);

        return (sFreeableFontCache.get());
    }
    /**
     * Returns null, after logging, when the context is null or the asset cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String name) {
        Typeface tf = null;

        if (context == null) {
            LogUtil.Log.e(TAG, "getTypeface failed: context is null");

        } else {
            //default extension
            if (!name.startsWith("fonts/"))
                name = "fonts/" + name;

            if (!name.contains("."))
                name += ".otf";

            LruCache<String, Typeface> fontCache = getFontCache();
            tf = fontCache.get(name);

            //add if needed
            if (tf == null) {
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), name);
                } catch (Exception e) {
                    LogUtil.Log.e(TAG, "getTypeface failed for font: '" + name + "' with exception: " + e.toString());
                }

                // Failed loads are not cached, so each later call with that name tries the asset
                // again.
                if (tf != null) {
                    fontCache.put(name, tf);
                }
            }
        }

        return tf;
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor, fonts and helpers are skipped, and mContext stays null.
        if (this.isInEditMode()) {
            return;
        }

        this.mContext = context;

        String fontName = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustomFont);
            fontName = a.getString(0);

            a.recycle();
        }

        // A missing font attribute gives null here, which setFont replaces with the default path.
        setFont(fontName);


        //
        // Bubble Helper
        //

        int cornerRadius = -1;
        boolean cornerRadiusAll = true;
        boolean cornerRadiusTopOnly = false;
        boolean cornerRadiusBottomOnly = false;
        boolean bubbleOption = false;
        int bgDrawableRes = 0;

        // Without the enabling attribute, the other bubble attributes are read but no helper is
        // made.
        boolean enableBubbleEffects = false;

        if (attrs != null) {
            TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.BubbleEffects);

            enableBubbleEffects = b.getBoolean(6, false);

            cornerRadiusAll = b.getBoolean(2, true);
            cornerRadiusTopOnly = b.getBoolean(4, false);
            cornerRadiusBottomOnly = b.getBoolean(5, false);
            bubbleOption = b.getBoolean(3, false);

            cornerRadius = b.getInt(1, -1);

            bgDrawableRes = b.getResourceId(0, 0);

            b.recycle();
        }

        if (enableBubbleEffects) {
            // Ensures onDraw runs so the helper can draw.
            setWillNotDraw(false);

            this.mHelper = BubbleEffectsImpl.newInstance(this,
                    cornerRadius,
                    cornerRadiusAll, cornerRadiusTopOnly, cornerRadiusBottomOnly, bubbleOption,
                    bgDrawableRes);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mHelper != null) {
            this.mHelper.onDrawHelper(this, canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.mHelper != null) {
            this.mHelper.onSizeChangedHelper(w, h, oldw, oldh);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (this.mHelper != null) {
            // The helper sees each event before the superclass; its result is ignored and the
            // superclass decides consumption.
            this.mHelper.onTouchEventHelper(this, e);
        }

        return super.onTouchEvent(e);
    }

    @Override
    public void setBackground(Drawable d) {
        super.setBackground(d);

        // The superclass constructor can set a background before init runs, while mHelper is still
        // null, so the guard is needed.
        if (this.mHelper != null) {
            this.mHelper.setBackgroundHelper(this);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);

        if (this.mHelper != null) {
            this.mHelper.setBackgroundHelper(this);
        }
    }

    /**
     * Attaches a helper after construction, for views whose XML did not enable bubble effects.
     */
    public void setBubbleEffectsImpl(BubbleEffectsImpl impl) {
        this.setWillNotDraw(false);
        this.mHelper = impl;
    }

    public void setCustomFont(String name) {
        // Unlike setFont, an empty name also falls back to the default. Loading uses the stored
        // mContext, which is null in edit mode, so there getTypeface returns null and the typeface
        // stays unchanged.
        if (name == null || name.length() == 0) {
            name = "fonts/Solido-Book.otf";
        }

        Typeface tf = getTypeface(this.mContext, name);

        if (tf != null) {
            setTypeface(tf);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (this.mHelper != null)
            this.mHelper.setEnabledHelper(this);
    }

    public void setFont(String name) {
        if (name == null) {
            name = "fonts/Solido-Book.otf";
        }

        Typeface tf = getTypeface(this.getContext(), name);

        if (tf != null) {
            setTypeface(tf);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        if (this.mHelper != null)
            l = this.mHelper.setOnClickListenerHelper(this, l);

        super.setOnClickListener(l);
    }
}
