/*
 * Eager singleton whose volatile field gives every thread the latest UserData. It starts with an
 * all-null UserData whose isEmpty is true.
 */
package com.privito.sdk.user;

/**
 * Keeps the process's user data; empty until the app gives some.
 */
public final class UserDataStorage {

    private static final UserDataStorage INSTANCE = new UserDataStorage();

    private volatile UserData userData = new UserData(null, null, null);

    private UserDataStorage() {
    }

    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    public UserData getUserData() {
        return userData;
    }
}
