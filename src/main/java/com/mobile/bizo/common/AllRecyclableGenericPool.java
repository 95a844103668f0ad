/*
 * Extends CyclicGenericPool so that each item passed to onHandleObtainItem is recorded in a
 * synchronized set. Only recorded items are handed back to the parent pool, either one at a time
 * or all together through recycleAllItems.
 */
package com.mobile.bizo.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AllRecyclableGenericPool<T> extends CyclicGenericPool<T> {
	protected Set<T> usedItems = Collections.synchronizedSet(new HashSet<T>());

	public AllRecyclableGenericPool() {
		super();
	}

	public AllRecyclableGenericPool(int pInitialSize) {
		super(pInitialSize);
	}

	@Override
	protected void onHandleObtainItem(T pItem) {
		synchronized (this) {
			usedItems.add(pItem);
		}
		super.onHandleObtainItem(pItem);
	}

	@Override
	public synchronized void recyclePoolItem(T pItem) {
		// Recycling an item twice, or one that was never recorded, does nothing.
		if(usedItems.contains(pItem)) {
			usedItems.remove(pItem);
			super.recyclePoolItem(pItem);
		}
	}
	
	public synchronized void recycleAllItems() {
		for(Iterator<T> it = usedItems.iterator(); it.hasNext();) {
			T pItem = it.next();
			it.remove();
			super.recyclePoolItem(pItem);
		}
	}
	
	public synchronized Set<T> getUsedItems() {
		return Collections.unmodifiableSet(usedItems);
	}
}
