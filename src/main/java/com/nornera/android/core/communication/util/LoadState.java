/*
 * The three states a request handle can report.
 */
package com.nornera.android.core.communication.util;

/**
 * <p>States of a request handle.</p>
 */
public enum LoadState
{
	RUNNING,
	FINISHED,
	CANCELED
}
