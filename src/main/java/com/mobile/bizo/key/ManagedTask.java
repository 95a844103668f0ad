/*
 * Lets TaskManager start a task and attach or detach its listener.
 */
package com.mobile.bizo.key;

public interface ManagedTask {
  public void start();
  
  public void attach(TaskListener listener);
}
