/*
 * Recycles objects to avoid repeated allocation. Subclasses create the items, callers obtain them
 * and later hand them back, and the allocate, obtain and recycle methods all lock on the pool.
 */
package com.mobile.bizo.common;

import java.util.ArrayList;

/**
 * A pool of reusable items: obtainPoolItem hands out a recycled item, or allocates a new one when
 * none is left.
 */
public abstract class CyclicGenericPool<T> {

	/**
	 * Holds free items only; handed-out items are not tracked. Any non-null item can be recycled,
	 * and recycling the same item twice stores it twice.
	 */
	private final ArrayList<T> availableItems = new ArrayList<T>();

	public CyclicGenericPool() {
		this(0);
	}

	public CyclicGenericPool(int initialSize) {
		if (initialSize > 0) {
			batchAllocatePoolItems(initialSize);
		}
	}

	protected abstract T onAllocatePoolItem();

	/** Called for each item handed out. */
	protected void onHandleObtainItem(T item) {
	}

	public synchronized void batchAllocatePoolItems(int count) {
		for (int i = 0; i < count; i++) {
			availableItems.add(onAllocatePoolItem());
		}
	}

	public synchronized T obtainPoolItem() {
		T item;
		if (availableItems.isEmpty()) {
			item = onAllocatePoolItem();
		} else {
			// Takes from the end, so the most recently recycled item is reused first and no
			// elements shift.
			item = availableItems.remove(availableItems.size() - 1);
		}
		// Runs for newly allocated and reused items alike.
		onHandleObtainItem(item);
		return item;
	}

	public synchronized void recyclePoolItem(T item) {
		if (item == null) {
			throw new IllegalArgumentException("Cannot recycle null item!");
		}
		availableItems.add(item);
	}
}
