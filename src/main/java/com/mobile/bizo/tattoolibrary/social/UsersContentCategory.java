/*
 * Read-only pair of a users' content category id and name; toString returns the name, which text
 * adapters display.
 */
package com.mobile.bizo.tattoolibrary.social;

public final class UsersContentCategory {
  private int id;
  private String name;
  
  public UsersContentCategory(int id, String name) {
    this.id = id;
    this.name = name;
  }
  
  public int getId() {
    return id;
  }
  
  public String getName() {
    return name;
  }
  
  @Override
  public String toString() {
    return name;
  }
}
