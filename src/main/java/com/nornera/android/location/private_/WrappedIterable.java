/*
 * Wraps the given list without copying it, so later changes to that list still show through.
 */
package com.nornera.android.location.private_;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of a list.
 */
public class WrappedIterable<T> implements Iterable<T>
{
  private final List<T> items;

  public WrappedIterable(List<T> items)
  {
    // The wrapper stops callers changing the list through this object, and the iterator's remove
    // throws.
    this.items = Collections.unmodifiableList(items);
  }

  @Override
  public Iterator<T> iterator()
  {
    return items.iterator();
  }

  public int size()
  {
    return items.size();
  }
}
