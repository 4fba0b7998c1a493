/*
 * An auto-complete text field that applies a custom typeface and shows a clear icon in the right
 * compound-drawable slot while it holds text. In init the view registers itself as its own touch,
 * focus and text listener. onTextChanged and a posted first check toggle the icon, and onTouch
 * treats a release over the icon as a clear, emptying the text and notifying any
 * OnTextClearedListener. The icon's offset comes from layout attributes or a default inset, and
 * that same inset widens the touch area.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class AutoCompleteTextViewCustomFont extends AutoCompleteTextView implements
		View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

	private static final String TAG = "EditTextCustomFont";

	private Drawable mXDrawable;
	private int mAdditionalRightPadding;

	public static interface OnTextClearedListener {
		void onTextCleared();
	}
	private OnTextClearedListener mOnTextClearedListener;
	public void setOnTextClearedListener(OnTextClearedListener listener) {
		mOnTextClearedListener = listener;
	}

	public AutoCompleteTextViewCustomFont(Context context) {
		super(context);

		init(context, null);
	}

	public AutoCompleteTextViewCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public AutoCompleteTextViewCustomFont(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	/**
	 * A null asset falls back to the default font file, and the typeface is applied only if
	 * TextViewCustomFont.getTypeface returns one.
	 */
	public void setCustomFont(String asset) {
		if( asset == null ) {
			asset = "fonts/Solido-Book.otf"; //defaults to Solido-Book
		}

		Typeface tf = TextViewCustomFont.getTypeface(getContext(), asset);
		if( tf != null ) {
			setTypeface(tf);
		}
	}

    private void init(Context context, AttributeSet attrs) {

		// Skipped in the layout editor, so the preview shows a plain field.
		if( !isInEditMode() ) {
			// Adds the no-suggestions flag to whatever input type the XML set.
			setInputType( getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );

			String asset = null; //defaults to Solido-Book
			int xdx = -1;
			int xdy = -1;

			TypedArray typedAttr = null;
			if (attrs != null) {

		        typedAttr = context.obtainStyledAttributes(attrs, R.styleable.TextViewCustomFont);
		        asset = typedAttr.getString(0);
		        typedAttr.recycle();

				typedAttr = context.obtainStyledAttributes(attrs, R.styleable.EditTextCustomFont);
				// Index 0 is the icon's x offset and index 1 its y offset; -1 means the attribute
				// was absent.
				xdx = typedAttr.getDimensionPixelSize(0, -1);
				xdy = typedAttr.getDimensionPixelSize(1, -1);

				typedAttr.recycle();
			}

			if( asset == null ) {
				asset = "fonts/Solido-Book.otf"; //defaults to Solido-Book
			}
			Typeface tf = TextViewCustomFont.getTypeface(context, asset);
			if( tf != null ) {
				setTypeface(tf);
			}

			// The default x offset is the negative medium-small padding, which moves the icon
			// left, and mAdditionalRightPadding holds the positive amount. With 8px padding the
			// bounds become (-8, 0, -8 + width, height) and the touch area reaches 8px further
			// left.
			if( xdx == -1 ) {
				Resources res = getResources();
				xdx = -res.getDimensionPixelSize(R.dimen.padding_medsmall);
			}
			if( xdy == -1 ) {
				xdy = 0; //no change
			}

			mAdditionalRightPadding = -xdx;
			// An icon already placed in the right slot by XML is reused; otherwise the default
			// clear icon is loaded.
			mXDrawable = getCompoundDrawables()[2];

			if( mXDrawable == null ) {
				mXDrawable = getResources().getDrawable(R.drawable.icon_clearedit);
			}

			mXDrawable.setBounds(xdx, xdy, xdx + mXDrawable.getIntrinsicWidth(), xdy + mXDrawable.getIntrinsicHeight() );

			super.setOnTouchListener(this);
			super.setOnFocusChangeListener(this);

			addTextChangedListener(this);

			// Starts hidden. The posted runnable then shows the icon after the first layout pass
			// if the field already has text, because onTextChanged ignores changes made before
			// measurement.
			setClearIconVisible(false);

			post(new Runnable() {
				public void run() {
                setClearIconVisible(isNotEmpty(AutoCompleteTextViewCustomFont.this.getText().toString()));
            }
			});
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, ACTION_DOWN included, so the release still reaches
		// this method and the field itself does not react to taps on the icon.
		boolean touchedXDrawable = true;

		// The right slot is non-null only while the icon is visible, so it also serves as the
		// visibility flag.
		Drawable x = getCompoundDrawables()[2];
		if( x != null ) {

			// Hit edge: with width 400, right padding 16, icon width 24 and extra padding 8, a
			// touch whose x is above 352 counts as on the icon.
			int xY = getWidth() - getPaddingRight() - mXDrawable.getIntrinsicWidth() - mAdditionalRightPadding;
			touchedXDrawable = event.getX() > xY;

			if( touchedXDrawable ) {
				if (event.getAction() == MotionEvent.ACTION_UP) {

					setText("");
					setClearIconVisible(false);

					if( mOnTextClearedListener != null ) {
						mOnTextClearedListener.onTextCleared();
					}

				}
			}
		} else {
			//x isn't showing at all
			touchedXDrawable = false;
		}

		return touchedXDrawable;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (getWidth() != 0 || getHeight() != 0) { // Only want to show the x
													// after we have been
													// measured
			setClearIconVisible(isNotEmpty(getText().toString()));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * Keeps the left, top and bottom drawables and swaps only the right one.
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable x = visible ? mXDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
				getCompoundDrawables()[3]);
	}

	private static boolean isNotEmpty(String str) {
		return str != null && str.length() != 0;
	}
}
