/*
 * Stand-in for the Batch SDK (Batch 1.x with Unlock): no Batch server is reached. It refuses:
 * every code is answered INVALID_CODE, a restore finds no feature, no automatic offer comes.
 */
package com.batch.android;

public enum CodeErrorInfoType {
    ALREADY_CONSUMED
}
