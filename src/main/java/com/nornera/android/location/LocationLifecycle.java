/*
 * The calls a part of the location module receives as the module starts, stops, pauses and
 * resumes.
 */
package com.nornera.android.location;

/**
 * A part of the location module that follows the module's lifecycle.
 */
public interface LocationLifecycle
{
  void start();

  void stop();

  void pause();

  void resume();
}
