/*
 * Immutable holder of a retail id, fixed at construction.
 */
package com.nornera.android.location.models;

/**
 * A building with indoor maps, such as a shopping mall.
 */
public class Retail
{
  private final String id;

  public Retail(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }
}
