/*
 * Contract for deciding whether a given ad passes a type-specific validity check.
 */
package com.privito.sdk.banner.validation;

import com.privito.sdk.banner.Ad;

public interface AdValidator<T extends Ad> {

  <T1 extends T> boolean isValid(T1 ad);
}
