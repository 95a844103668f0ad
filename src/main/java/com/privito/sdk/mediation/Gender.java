/*
 * Lists the gender values this package works with: male, female and other.
 */
package com.privito.sdk.mediation;

public enum Gender {
    MALE, FEMALE, OTHER
}
