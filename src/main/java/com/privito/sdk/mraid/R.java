package com.privito.sdk.mraid;

public final class R {
}
