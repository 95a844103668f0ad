/*
 * Releases pooled ads by telling each one that its activity was destroyed; every ad must also
 * implement ActivityDestroyedCallback, or the cast throws ClassCastException.
 */
package com.privito.sdk.banner;

public class DestroyAdDispatcher<T1 extends Ad & LifecycleCallback, T2 extends T1> extends AdPool<T1, T2> {
    @Override
    protected void release(T1 ad) {
        ((ActivityDestroyedCallback) ad).onActivityDestroyed();
    }
}
