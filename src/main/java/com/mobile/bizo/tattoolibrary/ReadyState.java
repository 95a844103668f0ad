/*
 * A single-method contract for objects that report whether they are ready.
 */
package com.mobile.bizo.tattoolibrary;

public interface ReadyState {
    boolean isReady();
}
