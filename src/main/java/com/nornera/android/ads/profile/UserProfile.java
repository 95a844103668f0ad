/*
 * Holds the user's birthdate and gender; the birthdate is null while unset, and the gender is
 * never null.
 */
package com.nornera.android.ads.profile;

import java.util.Date;

/**
 * What the app tells the ad server about its user; unset values are not sent.
 */
public class UserProfile {

    public enum Gender {
        MALE,
        FEMALE,
        UNDEFINED
    }

    private Date birthdate;
    private Gender gender = Gender.UNDEFINED;

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setGender(Gender gender) {
        // Passing null resets the gender to UNDEFINED, so getGender never returns null.
        this.gender = gender == null ? Gender.UNDEFINED : gender;
    }

    public Gender getGender() {
        return gender;
    }
}
