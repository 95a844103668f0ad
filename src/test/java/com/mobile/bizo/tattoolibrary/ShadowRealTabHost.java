/*
 * Replaces Robolectric's default TabHost and TabSpec shadows with ones that forward each listed
 * method to Android's own code, so tab setup, the tab widget and content factories behave as on a
 * device. Each @Implementation builds a reflector over the real object and calls the same method
 * marked @Direct, which goes to the original code and not back into this shadow, so the call
 * cannot loop. Tests have to name these classes in their Robolectric config for them to be used.
 * Any TabHost method not listed here keeps the behaviour inherited from ShadowTabHost.
 */
package com.mobile.bizo.tattoolibrary;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowTabHost keeps tabs in a list of its own and has no tab widget; PicsActivity
 * needs Android's TabHost (setup, the tab widget, tab content factories). This shadow runs the real
 * TabHost code.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowTabHost {
    /**
     * Robolectric puts the shadowed TabHost instance here.
     */
    @RealObject
    private TabHost tabHost;

    /**
     * A new reflector is built for each call, bound to the real instance.
     */
    private TabHostReflector real() {
        return reflector(TabHostReflector.class, tabHost);
    }

    @Implementation
    protected TabHost.TabSpec newTabSpec(String tag) {
        return real().newTabSpec(tag);
    }

    @Implementation
    protected void addTab(TabHost.TabSpec spec) {
        // The real addTab needs setup() to have found the tab widget first, as on a device.
        real().addTab(spec);
    }

    @Implementation
    protected void setCurrentTab(int index) {
        real().setCurrentTab(index);
    }

    @Implementation
    protected void setCurrentTabByTag(String tag) {
        real().setCurrentTabByTag(tag);
    }

    @Implementation
    protected int getCurrentTab() {
        return real().getCurrentTab();
    }

    @Implementation
    protected String getCurrentTabTag() {
        return real().getCurrentTabTag();
    }

    @Implementation
    protected void setOnTabChangedListener(TabHost.OnTabChangeListener listener) {
        real().setOnTabChangedListener(listener);
    }

    @Implementation
    protected View getCurrentView() {
        return real().getCurrentView();
    }

    @Implementation
    protected TabWidget getTabWidget() {
        // Returns the widget the real setup found, which the default shadow does not have.
        return real().getTabWidget();
    }

    @ForType(TabHost.class)
    interface TabHostReflector {
        @Direct TabHost.TabSpec newTabSpec(String tag);
        @Direct void addTab(TabHost.TabSpec spec);
        @Direct void setCurrentTab(int index);
        @Direct void setCurrentTabByTag(String tag);
        @Direct int getCurrentTab();
        @Direct String getCurrentTabTag();
        @Direct void setOnTabChangedListener(TabHost.OnTabChangeListener listener);
        @Direct View getCurrentView();
        @Direct TabWidget getTabWidget();
    }

    /** The real TabSpec, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec extends ShadowTabHost.ShadowTabSpec {
        /**
         * Robolectric puts the shadowed TabSpec instance here.
         */
        @RealObject
        private TabHost.TabSpec spec;

        private TabSpecReflector real() {
            return reflector(TabSpecReflector.class, spec);
        }

        @Implementation
        protected String getTag() {
            return real().getTag();
        }

        @Implementation
        protected TabHost.TabSpec setIndicator(View view) {
            // The real spec is returned, so chained setIndicator and setContent calls keep working
            // on the same object.
            return real().setIndicator(view);
        }

        @Implementation
        protected TabHost.TabSpec setIndicator(CharSequence label) {
            return real().setIndicator(label);
        }

        @Implementation
        protected TabHost.TabSpec setIndicator(CharSequence label, Drawable icon) {
            return real().setIndicator(label, icon);
        }

        @Implementation
        protected TabHost.TabSpec setContent(Intent intent) {
            return real().setContent(intent);
        }

        @Implementation
        protected TabHost.TabSpec setContent(TabHost.TabContentFactory factory) {
            // The factory is kept by the real spec, so the real TabHost builds the tab's view from
            // it.
            return real().setContent(factory);
        }

        @Implementation
        protected TabHost.TabSpec setContent(int viewId) {
            return real().setContent(viewId);
        }

        /**
         * Same rule as TabHostReflector: exact TabSpec signatures, one for each forwarded method.
         */
        @ForType(TabHost.TabSpec.class)
        interface TabSpecReflector {
            @Direct String getTag();
            @Direct TabHost.TabSpec setIndicator(View view);
            @Direct TabHost.TabSpec setIndicator(CharSequence label);
            @Direct TabHost.TabSpec setIndicator(CharSequence label, Drawable icon);
            @Direct TabHost.TabSpec setContent(Intent intent);
            @Direct TabHost.TabSpec setContent(TabHost.TabContentFactory factory);
            @Direct TabHost.TabSpec setContent(int viewId);
        }
    }
}
