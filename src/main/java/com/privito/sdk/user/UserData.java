/*
 * Immutable snapshot of user facts, each with a has-check. A missing value reads as null, or as an
 * empty list for interests.
 */
package com.privito.sdk.user;

import com.privito.sdk.mediation.Gender;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What the app told about its user, sent with ad requests; each part may be missing.
 */
public class UserData {
    private final Date birthday;
    private final Gender gender;
    private final List<String> interests;

    public UserData(Date birthday, Gender gender, List<String> interests) {
        // Date is mutable, so it is copied on the way in and again on every getBirthday.
        this.birthday = birthday == null ? null : new Date(birthday.getTime());
        this.gender = gender;
        // Null interests become an empty list, and a given list is wrapped read-only, not copied.
        this.interests = interests == null ? Collections.<String>emptyList() : Collections.unmodifiableList(interests);
    }

    public boolean isEmpty() {
        // An empty interests list counts as missing, so new UserData(null, null, an empty list) is
        // empty.
        return !hasBirthday() && !hasGender() && !hasInterests();
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public Date getBirthday() {
        return birthday == null ? null : new Date(birthday.getTime());
    }

    public boolean hasGender() {
        return gender != null;
    }

    public Gender getGender() {
        return gender;
    }

    public boolean hasInterests() {
        return !interests.isEmpty();
    }

    public Iterable<String> getInterests() {
        return interests;
    }
}
