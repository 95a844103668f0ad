/*
 * Lets an object write a description of itself to an Android Printer, given a prefix for its
 * output.
 */
package com.privito.sdk.mediation;

import android.util.Printer;

public interface Dumpable {

    void dump(Printer printer, String prefix);
}
