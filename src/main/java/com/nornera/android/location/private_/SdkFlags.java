/*
 * Holds one process-wide test-build switch that starts false; it is volatile so a value set by
 * configure is seen on every thread.
 */
package com.nornera.android.location.private_;

/**
 * Build-time switches of the location SDK.
 */
public final class SdkFlags
{
  private static volatile boolean testBuild;

  private SdkFlags()
  {
  }

  /**
   * @param testBuild True for a build made for the SDK's own tests.
   */
  public static void configure(boolean testBuild)
  {
    SdkFlags.testBuild = testBuild;
  }

  public static boolean isTestBuild()
  {
    return testBuild;
  }
}
