/*
 * Adds a clear button on the right side of an autocomplete field. The button shows only while the
 * field has focus, holds text and has a clear bitmap set, and tapping it empties the field. The
 * view registers itself as its own touch and focus listener. Listeners that callers set are stored
 * and called after its own handling. A text watcher and focus changes both call updateClearButton,
 * which recomputes visibility and resizes the drawable.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.mobile.bizo.widget.InputFieldCustomizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that shows clear current text button on right text side when entered text and has focus
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView implements View.OnTouchListener, View.OnFocusChangeListener {
    private InputFieldCustomizer listener;
    private BitmapDrawable clearDrawable;
    private boolean initialized;
    /**
     * Caller listeners are kept here because the view's own slots hold this object; onTouch and
     * onFocusChange forward to them.
     */
    private OnTouchListener touchListener;
    private OnFocusChangeListener focusListener;

    /**
     * Cached by updateClearButton so onTouch can tell whether the right drawable is the clear
     * button.
     */
    private boolean clearButtonVisible;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public void setListener(InputFieldCustomizer listener) {
        this.listener = listener;
    }

    public void setClearBitmap(Bitmap clearBitmap) {
        // Passing null removes the button, because updateClearButton then puts null in the right
        // slot.
        this.clearDrawable = clearBitmap != null ? new BitmapDrawable(clearBitmap) : null;

        updateClearButton();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Stores rather than replaces, so the clear-on-tap handling in onTouch keeps running.
        this.touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.focusListener = listener;
    }

    private void updateClearButton() {
        // The button is visible only if all three hold: a drawable exists, the field has focus,
        // and the text is non-empty.
        clearButtonVisible = (this.clearDrawable != null) && hasFocus() && (getText() != null && getText().length() > 0);

        if(clearDrawable != null) {
            // The icon is half the view height and keeps the bitmap's aspect ratio. For example,
            // height 100 gives side 50, and a 40x20 bitmap gets width 100. Before layout the
            // height is 0, so the bounds collapse to zero.
            int sideLength = (int)(0.5f * getHeight());

            int width = (int)((clearDrawable.getIntrinsicWidth() / (float)clearDrawable.getIntrinsicHeight()) * sideLength);
            clearDrawable.setBounds(0, 0, width , sideLength);
        }

        Drawable[] compoundDrawables = getCompoundDrawables();

        // Only the right slot (index 2) changes; the left, top and bottom drawables are passed
        // back unchanged.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], clearButtonVisible ? clearDrawable : null, compoundDrawables[3]);

        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clearButtonVisible && getCompoundDrawables()[2] != null) {
            // A tap counts as a clear only on ACTION_UP with x inside the right compound padding,
            // the area that holds the drawable.
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getCompoundPaddingRight()) {
                setText("");
            }
        }

        // Every event goes to the caller's listener, whatever happened above, and its return value
        // is used.
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        updateClearButton();

        if(focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }
    }

    private void init() {
        if (initialized) {
            return;
        }

        // super is called here because this class's overrides would store this object as a caller
        // listener instead of registering it.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
                updateClearButton();
            }

            @Override
            public final void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });
        // The first call runs before focus is gained, so the button starts hidden.
        updateClearButton();
        initialized = true;
    }
}
