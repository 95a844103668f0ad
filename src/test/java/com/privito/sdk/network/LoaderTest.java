/*
 * Tests the Loader's threading. Tasks run one at a time on a thread named after the loader, and
 * completion, error or cancel is answered on the main looper, which record asserts. Task blocks in
 * load on a latch until the test releases it or cancelLoad counts the latch down, so the test
 * decides when each load ends. Results are kept as "name outcome" strings in a synchronized list.
 */
package com.privito.sdk.network;

import static com.privito.sdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

  private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

  private final Loader.Callback callback = new Loader.Callback() {
    @Override public void onLoadCompleted(Loader.Loadable loadable) { record("completed", loadable); }
    @Override public void onLoadCanceled(Loader.Loadable loadable) { record("canceled", loadable); }
    @Override public void onLoadError(Loader.Loadable loadable, IOException e) {
      // A wrapped failure is recorded by its cause's class name, so a ClassCastException thrown in
      // load shows as error:ClassCastException; without a cause the message is recorded.
      record("error:" + (e.getCause() == null ? e.getMessage() : e.getCause().getClass().getSimpleName()), loadable);
    }
  };

  private void record(String what, Loader.Loadable loadable) {
    assertTrue(Looper.myLooper() == Looper.getMainLooper());
    results.add(((Task) loadable).name + " " + what);
  }

  static class Task implements Loader.Loadable {
    final String name;
    final CountDownLatch release = new CountDownLatch(1);
    volatile String thread;
    volatile boolean canceled;
    RuntimeException failure;

    Task(String name) {
      this.name = name;
    }

    @Override public void cancelLoad() { canceled = true; release.countDown(); }
    @Override public boolean isLoadCanceled() { return canceled; }
    @Override public void load() throws InterruptedException {
      thread = Thread.currentThread().getName();
      // The five-second timeout ends a load that is never released, so a stuck test can't hang
      // forever.
      release.await(5, TimeUnit.SECONDS);
      if (failure != null) {
        throw failure;
      }
    }
  }

  @Test
  public void loadsOnItsThreadOneAtATimeAndAnswersOnTheStartingLooper() throws Exception {
    Loader loader = new Loader("Test_Loader");
    Task first = new Task("first");
    Task second = new Task("second");
    // second is released from the start, so any delay it shows can only come from waiting for
    // first.
    second.release.countDown();

    loader.startLoading(first, callback);
    loader.startLoading(second, callback);
    Thread.sleep(100);
    assertTrue(loader.isLoading());
    // While first is blocked, second has not started and its thread is still null, which shows
    // that only one load runs at a time.
    assertEquals(null, second.thread);

    first.release.countDown();
    waitFor(() -> results.size() == 2);
    assertEquals("[first completed, second completed]", results.toString());
    // The load ran on the thread named in the constructor.
    assertEquals("Test_Loader", first.thread);
  }

  @Test
  public void runtimeFailureIsALoadErrorAndCancelIsReported() throws Exception {
    Loader loader = new Loader("Test_Loader");
    Task failing = new Task("failing");
    failing.failure = new ClassCastException("bad answer");
    failing.release.countDown();
    Task canceled = new Task("canceled");

    loader.startLoading(failing, callback);
    waitFor(() -> results.size() == 1);
    loader.startLoading(canceled, callback);
    // canceled is blocked in load; cancelLoading must reach its cancelLoad, which releases the
    // latch, and the callback then reports a cancel instead of a completion.
    loader.cancelLoading();
    waitFor(() -> results.size() == 2);

    assertEquals("[failing error:ClassCastException, canceled canceled]", results.toString());
  }

  @Test
  public void releaseDropsTheAnswer() throws Exception {
    Loader loader = new Loader("Test_Loader");
    Task task = new Task("task");
    loader.startLoading(task, callback);

    // Released while the task is still blocked; after a short pause no callback may have been
    // recorded.
    loader.release();
    Thread.sleep(100);
    waitFor(() -> true);

    assertTrue(results.isEmpty());
  }
}
