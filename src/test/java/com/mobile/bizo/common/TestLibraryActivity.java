package com.mobile.bizo.common;

import com.mobile.bizo.ads.AdsWindowActivity;

/** The library's activity chain as the app's main activity gets it, with nothing overridden. */
public class TestLibraryActivity extends AdsWindowActivity {
}
