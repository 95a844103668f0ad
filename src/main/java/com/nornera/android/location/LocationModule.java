/*
 * Holds the location module's runtime state: the context, the set of registered parts and one
 * lazily started worker thread. Parts run their tasks through ThreadManager.execute, whose catch
 * hands any exception to an exception handler. handleUncaughtException then reports the error as
 * non-critical and stops only the failing part, if it is still registered.
 */
package com.nornera.android.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.location.private_.SdkModules;

import java.util.ArrayList;
import java.util.List;

/**
 * The running location module: its context, the parts registered with it and the thread they
 * work on.
 */
public class LocationModule
{
  private static final String TAG = Logger.makeTag(LocationModule.class);

  private final Context context;
  private final ModuleManager moduleManager = new ModuleManager();
  private final ThreadManager threadManager = new ThreadManager();

  public LocationModule(Context context)
  {
    // Prefers the application context, which lives as long as the process, over an activity's
    // context.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public Context getContext()
  {
    return context;
  }

  public ModuleManager getModuleManager()
  {
    return moduleManager;
  }

  public ThreadManager getThreadManager()
  {
    return threadManager;
  }

  /**
   * A part that failed is reported and stopped; the other parts go on.
   */
  public void handleUncaughtException(Thread thread, Throwable throwable, LocationLifecycle lifecycle)
  {
    // Reported as non-critical, under the location module.
    CriticalErrorManager.notifyError(TAG, throwable, SdkModules.ModuleRegistry.location, false);
    // A part that was never registered, or already unregistered, is not stopped.
    if (lifecycle != null && moduleManager.isRegistered(lifecycle))
    {
      lifecycle.stop();
    }
  }

  /**
   * The parts registered with the module.
   */
  public static class ModuleManager
  {
    private final List<LocationLifecycle> modules = new ArrayList<>();

    public synchronized void registerModule(LocationLifecycle module)
    {
      // Duplicates are ignored, so one unregister call removes the part.
      if (!modules.contains(module))
      {
        modules.add(module);
      }
    }

    public synchronized void unregisterModule(LocationLifecycle module)
    {
      modules.remove(module);
    }

    public synchronized boolean isRegistered(LocationLifecycle module)
    {
      return modules.contains(module);
    }
  }

  /**
   * The module's worker thread.
   */
  public static class ThreadManager
  {
    private Handler handler;

    public synchronized Handler getHandler()
    {
      if (handler == null)
      {
        // The thread is created on the first call and shared by every later task. It must be
        // started before getLooper, which waits for the thread's looper.
        HandlerThread thread = new HandlerThread("NorneRa Location");
        thread.start();
        handler = new Handler(thread.getLooper());
      }
      return handler;
    }

    /**
     * Runs the task on the module's thread; an exception it throws goes to the handler instead of
     * ending the thread.
     */
    public void execute(final Thread.UncaughtExceptionHandler exceptionHandler, final Runnable runnable)
    {
      // Tasks run one at a time, in posting order, on the single worker thread.
      getHandler().post(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            runnable.run();
          }
          catch (Throwable t)
          {
            // Catching here keeps the looper thread alive for later tasks. The handler receives
            // the worker thread.
            exceptionHandler.uncaughtException(Thread.currentThread(), t);
          }
        }
      });
    }
  }
}
