/*
 * Stand-in for the Google+ "+1" button of Google Play services (com.google.android.gms.plus), which
 * Google retired and no registry serves: a plain button labelled "+1" that, once initialized,
 * hands a view intent of the URL to its listener when clicked.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_TALL = 2;
    public static final int SIZE_STANDARD = 3;
    public static final int ANNOTATION_NONE = 0;
    public static final int ANNOTATION_BUBBLE = 1;
    public static final int ANNOTATION_INLINE = 2;

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    private final Button button;
    private String url;
    private OnPlusOneClickListener listener;
    private int size = SIZE_STANDARD;
    private int annotation = ANNOTATION_BUBBLE;

    public PlusOneButton(Context context) {
        super(context);
        button = new Button(context);
        button.setText("+1");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Size and annotation are only stored and never applied, so the button always looks the same,
     * unlike the real button, which changes shape and can show a count.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    public void initialize(String url, OnPlusOneClickListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // A click before initialize has given both a URL and a listener falls through to the plain
        // click result and hands out no intent.
        if (listener != null && url != null) {
            listener.onPlusOneClick(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return handled;
    }
}
