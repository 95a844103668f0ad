/*
 * Abstracts a list's items, ids and view types so that ads can be placed among them without tying
 * to one adapter type.
 */
package com.nornera.android.ads.private_;

/**
 * The items of a list or feed that native ads are placed into.
 */
public interface ItemSource {

  int getItemCount();

  int getItemViewType(int position);

  int getViewTypeCount();

  /**
   * Returns a view type that no item uses, for the ads.
   */
  int getFreeViewType();

  Object getItem(int position);

  long getItemId(int position);
}
