/*
 * Writes a presence byte, 1 or 0, before each nullable value, and the matching read checks that
 * byte first. Reads must mirror the writes in the same order.
 */
package com.privito.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Null-safe Parcel reads and writes: strings and parcelables may be null.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static String readString(Parcel parcel) {
        return parcel.readString();
    }

    public static void writeString(Parcel parcel, String value) {
        parcel.writeString(value);
    }

    public static String readNullableString(Parcel parcel) {
        // Example: writeNullableString(p, null) writes a lone 0 byte, which reads back as null.
        return parcel.readByte() == 0 ? null : parcel.readString();
    }

    public static void writeNullableString(Parcel parcel, String value) {
        parcel.writeByte((byte) (value == null ? 0 : 1));
        if (value != null) {
            parcel.writeString(value);
        }
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // The creator reads the value's fields straight after the flag, matching writeParcelable,
        // which writes no class name.
        return parcel.readByte() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, int flags, Parcelable value) {
        parcel.writeByte((byte) (value == null ? 0 : 1));
        if (value != null) {
            value.writeToParcel(parcel, flags);
        }
    }
}
