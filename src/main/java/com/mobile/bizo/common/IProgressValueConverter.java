/*
 * Two-way mapping between a seek bar position and a typed value.
 */
package com.mobile.bizo.common;

/**
 * Maps a seek bar's progress (0..maxProgress) to a value and back.
 */
public interface IProgressValueConverter<T> {

	T progressToValue(int progress, int maxProgress);

	int valueToProgress(T value, int maxProgress);
}
