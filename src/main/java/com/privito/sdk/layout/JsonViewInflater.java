/*
 * Turns a JSON layout description into a view tree. inflate wraps the tree that build produces
 * recursively, and build records every named view in a shared map that bind then uses to fill
 * annotated fields of a newly constructed tag object. size and dp turn sizes into pixels, color
 * parses colors with a fallback chosen per property, and gravity maps alignment words to flags. An
 * unknown type at the root aborts inflation, while an unknown type in a child only drops that
 * child.
 */
package com.privito.sdk.layout;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privito.sdk.binding.ViewName;
import com.privito.sdk.logger.Logger;
import com.privito.sdk.nativead.DynamicNativeAdView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a native ad's views from a layout the server sends as JSON. Each view object has a
 * "type" (LinearLayout, FrameLayout, RelativeLayout, TextView, ImageView, RatingBar, View), an
 * optional "name", "width"/"height" ("match", "wrap" or dp), "weight", "orientation", "gravity",
 * "padding" (dp), "background" and "textColor" (#rrggbb), "textSize" (sp), "lines" and
 * "children". The root becomes a native ad view holding the built layout; its tag is a new
 * instance of the given class whose {@link ViewName} fields hold the views of those names.
 */
public final class JsonViewInflater {

    private JsonViewInflater() {
    }

    /**
     * The root takes the layout's width and height only when the parent already has layout params;
     * otherwise it is match-parent wide and wrap-content high. Returns null when the root object's
     * type is unknown, and leaves the tag unset when tagClass is null.
     */
    public static View inflate(Context context, JSONObject layout, ViewGroup parent, Class<?> tagClass) {
        final Map<String, View> named = new HashMap<>();
        final DynamicNativeAdView root = new DynamicNativeAdView(context);
        root.setLayoutParams(parent != null && parent.getLayoutParams() != null
                ? new ViewGroup.LayoutParams(size(context, layout.opt("width"), ViewGroup.LayoutParams.MATCH_PARENT), size(context, layout.opt("height"), ViewGroup.LayoutParams.WRAP_CONTENT))
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final View content = build(context, layout, named);
        if (content == null) {
            return null;
        }
        root.addView(content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Binding must follow build, because build is what fills the name map.
        if (tagClass != null) {
            root.setTag(bind(tagClass, named));
        }
        return root;
    }

    /**
     * Builds one view and then its children, depth first, and defaults a missing "type" to
     * FrameLayout. For an unknown type it returns null before it registers the name or reads any
     * children.
     */
    private static View build(Context context, JSONObject json, Map<String, View> named) {
        final String type = json.optString("type", "FrameLayout");
        final View view;
        if ("LinearLayout".equals(type)) {
            final LinearLayout linear = new LinearLayout(context);
            // Any orientation other than "vertical", including a missing one, gives a horizontal
            // layout.
            linear.setOrientation("vertical".equals(json.optString("orientation")) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            view = linear;
        } else if ("FrameLayout".equals(type)) {
            view = new FrameLayout(context);
        } else if ("RelativeLayout".equals(type)) {
            view = new RelativeLayout(context);
        } else if ("TextView".equals(type)) {
            final TextView text = new TextView(context);
            if (json.has("textSize")) {
                // The size is applied in sp, so it scales with the user's font-size setting.
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) json.optDouble("textSize"));
            }
            if (json.has("textColor")) {
                text.setTextColor(color(json.optString("textColor"), Color.BLACK));
            }
            if (json.has("lines")) {
                // Limits the maximum number of lines; a shorter text still takes fewer lines.
                text.setMaxLines(json.optInt("lines"));
            }
            view = text;
        } else if ("ImageView".equals(type)) {
            final ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            view = image;
        } else if ("RatingBar".equals(type)) {
            // Small indicator style, set read-only so the user can't change the rating.
            final RatingBar rating = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            rating.setIsIndicator(true);
            view = rating;
        } else if ("View".equals(type)) {
            view = new View(context);
        } else {
            Logger.error("Unknown view type in layout template: " + type);
            return null;
        }

        if (json.has("background")) {
            view.setBackgroundColor(color(json.optString("background"), Color.TRANSPARENT));
        }
        // The same padding goes on all four sides; for example, 8 at density 2.0 gives 16 px. A
        // missing value sets padding to 0, which also replaces any default padding the view had.
        final int padding = dp(context, json.optInt("padding", 0));
        view.setPadding(padding, padding, padding, padding);
        // Gravity is applied only to text views and linear layouts; every other type ignores it.
        if (json.has("gravity") && view instanceof TextView) {
            ((TextView) view).setGravity(gravity(json.optString("gravity")));
        } else if (json.has("gravity") && view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity(json.optString("gravity")));
        }
        // A later view with the same name replaces the earlier one in the map, so the last one
        // built, depth first, is the one bound.
        final String name = json.optString("name", null);
        if (name != null) {
            named.put(name, view);
        }

        final JSONArray children = json.optJSONArray("children");
        // Children are read only for container types; on a leaf type they are ignored.
        if (children != null && view instanceof ViewGroup) {
            for (int i = 0; i < children.length(); i++) {
                final JSONObject childJson = children.optJSONObject(i);
                // Entries that aren't objects, and children of unknown type, are skipped without
                // stopping the loop.
                final View child = childJson == null ? null : build(context, childJson, named);
                if (child != null) {
                    // A missing or unrecognized child size falls back to wrap content.
                    final int width = size(context, childJson.opt("width"), ViewGroup.LayoutParams.WRAP_CONTENT);
                    final int height = size(context, childJson.opt("height"), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Weight only has an effect inside a linear layout, and it defaults to 0;
                    // other parents get margin params with no margins set.
                    if (view instanceof LinearLayout) {
                        ((ViewGroup) view).addView(child, new LinearLayout.LayoutParams(width, height, (float) childJson.optDouble("weight", 0)));
                    } else {
                        ((ViewGroup) view).addView(child, new ViewGroup.MarginLayoutParams(width, height));
                    }
                }
            }
        }
        return view;
    }

    /**
     * Creates the tag through its no-argument constructor, even a private one, and then sets each
     * declared field of that class whose ViewName value names a built view that the field's type
     * accepts. Inherited fields are not visited, and fields with no match keep their default. Any
     * reflection failure, such as a missing no-argument constructor, is logged and returns null.
     */
    private static Object bind(Class<?> tagClass, Map<String, View> named) {
        try {
            final Constructor<?> constructor = tagClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            final Object tag = constructor.newInstance();
            for (Field field : tagClass.getDeclaredFields()) {
                final ViewName viewName = field.getAnnotation(ViewName.class);
                final View view = viewName == null ? null : named.get(viewName.value());
                if (view != null && field.getType().isInstance(view)) {
                    field.setAccessible(true);
                    field.set(tag, view);
                }
            }
            return tag;
        } catch (Exception e) {
            Logger.error("Failed to bind template views", e);
            return null;
        }
    }

    /**
     * Accepts "match", "wrap" or a number of dp. For example, 50 at density 3.0 gives 150 px, and
     * 50.7 is first cut to 50. Anything else, including null or a numeric string such as "50",
     * returns the fallback.
     */
    private static int size(Context context, Object value, int fallback) {
        if ("match".equals(value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ("wrap".equals(value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (value instanceof Number) {
            return dp(context, ((Number) value).intValue());
        }
        return fallback;
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest whole pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static int color(String value, int fallback) {
        try {
            // Color.parseColor also accepts #aarrggbb and the color names it recognizes, and
            // throws on anything else, so the caller's fallback is used instead.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * "center" centers the content both ways; "right" or "end" aligns it to the end, centered
     * vertically; anything else, such as "left", aligns it to the start, centered vertically.
     */
    private static int gravity(String value) {
        if ("center".equals(value)) {
            return Gravity.CENTER;
        }
        if ("right".equals(value) || "end".equals(value)) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        }
        return Gravity.START | Gravity.CENTER_VERTICAL;
    }
}
