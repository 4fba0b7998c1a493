/*
 * EditText that applies a custom typeface and shows a clear icon in the right compound-drawable
 * slot while it holds text. init reads the font path and icon offsets from XML attributes, falls
 * back to defaults, and registers the view as its own touch, focus and text listener.
 * onTextChanged toggles the icon, onTouch clears the text when a touch ends inside the icon area,
 * and an optional OnTextClearedListener is told after each clear. In the layout editor (edit mode)
 * init sets up none of this.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextCustomFont extends EditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcher
{
    private static final String TAG = "EditTextCustomFont";
    private Drawable mXDrawable;
    private OnTextClearedListener mOnTextClearedListener;
    private int mAdditionalRightPadding;

    public static interface OnTextClearedListener
    {
        public void onTextCleared();
    }

    public void setOnTextClearedListener(OnTextClearedListener listener)
    {
        mOnTextClearedListener = listener;
    }

    public EditTextCustomFont(Context context)
    {
        super(context);
        init(context, null);
    }

    public EditTextCustomFont(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextCustomFont(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * A null path falls back to the default font; if the cache returns no typeface, the current
     * one is left in place.
     */
    public void setCustomFont(String customFontPath)
    {
        if (customFontPath == null)
            customFontPath = "fonts/Solido-Book.otf";

        // Load the typeface from the font cache
        Typeface typeface = TextViewCustomFont.getTypeface(getContext(), customFontPath);

        if (typeface != null)
            setTypeface(typeface);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Skipped in the layout editor, where the font cache and listeners are not set up.
        if (!isInEditMode())
        {
            // Turn off suggestions
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            String customFontPath = null;

            int clearIconXOffset = -1;
            int clearIconYOffset = -1;

            if (attrs != null)
            {
                // Attributes are read by position: the font path from the first styleable, then
                // the x and y icon offsets from the second, with -1 meaning unset.
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustomFont);
                customFontPath = typedArray.getString(0);
                typedArray.recycle();

                typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextCustomFont);
                clearIconXOffset = typedArray.getDimensionPixelSize(0, -1);
                clearIconYOffset = typedArray.getDimensionPixelSize(1, -1);

                typedArray.recycle();
            }

            if (customFontPath == null)
                customFontPath = "fonts/Solido-Book.otf";

            // Load the typeface from the font cache
            Typeface typeface = TextViewCustomFont.getTypeface(context, customFontPath);

            if (typeface != null)
                setTypeface(typeface);

            // The default x offset is the negative medsmall padding; with 8 px it is -8, which
            // moves the icon 8 px left and sets mAdditionalRightPadding to 8.
            if (clearIconXOffset == -1)
                clearIconXOffset = -getResources().getDimensionPixelSize(R.dimen.padding_medsmall);

            if (clearIconYOffset == -1)
                clearIconYOffset = 0;

            mAdditionalRightPadding = -clearIconXOffset;

            // Init X drawable drawn at the end of the edit text
            mXDrawable = getCompoundDrawables()[2];

            if (mXDrawable == null)
                mXDrawable = getResources().getDrawable(R.drawable.icon_clearedit);

            mXDrawable.setBounds(clearIconXOffset, clearIconYOffset, clearIconXOffset + mXDrawable.getIntrinsicWidth(), clearIconYOffset + mXDrawable.getIntrinsicHeight());

            // We need to be notified of touches and focus events
            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
            addTextChangedListener(this);

            // Hide the x by default
            setClearIconVisible(false);

            // Show the x if this text field already has text in it
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    setClearIconVisible(isNotEmpty(getText().toString()));
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean consumed = true;

        // The icon slot is non-null only while the clear icon is shown, so touches pass through
        // when there is no text.
        if (getCompoundDrawables()[2] != null)
        {
            // The tap area widens by the extra padding: with width 400, right padding 20, icon 40
            // and extra 8, touches with x above 332 count as hitting the icon.
            int rightTapArea = getWidth() - getPaddingRight() - mXDrawable.getIntrinsicWidth() - mAdditionalRightPadding;
            boolean tappedX = event.getX() > rightTapArea ? true : false;

            if (tappedX)
            {
                // Down and move events inside the icon area are also consumed so the EditText
                // itself does not handle them, but the text is cleared only on ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    setText(""); // Clear the text
                    setClearIconVisible(false); // Hide the clear icon

                    if (mOnTextClearedListener != null)
                    {
                        mOnTextClearedListener.onTextCleared();
                    }
                }
            }
            else
            {
                consumed = false;
            }
        }
        else
        {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Show or hide the x accordingly
        if (getWidth() != 0 || getHeight() != 0)
        {
            setClearIconVisible(isNotEmpty(getText().toString()));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Only the right slot changes; the other three compound drawables are passed through
     * unchanged.
     */
    protected void setClearIconVisible(boolean visible)
    {
        setCompoundDrawables(getCompoundDrawables()[0],
                                  getCompoundDrawables()[1],
                                  visible ? mXDrawable : null,
                                  getCompoundDrawables()[3]);
    }

    private static boolean isNotEmpty(String str)
    {
        return str != null && str.length() != 0;
    }
}
