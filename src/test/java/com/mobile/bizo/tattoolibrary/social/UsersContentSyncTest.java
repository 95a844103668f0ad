/*
 * Checks the background sync without UI by running UsersContentDownloadingService directly, then
 * comparing PhotoDatabaseHelper's tables with the server part and the next alarm. It covers the
 * first download, uploads, likes and reports, removals, a run with the server out and its retry, a
 * seed database upgrade, and which broadcasts start a sync. Each test seeds the part and the local
 * queues, calls sync() one or more times and inspects both sides. A fresh server and part come
 * with each test.
 */
package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import stubs.server.StubServer;
import stubs.server.UsersContentPart;

/** The background sync's rules (J4): what is sent when, and what is kept locally. */
@RunWith(RobolectricTestRunner.class)
public class UsersContentSyncTest {
  /**
   * Authors; the server keeps and returns the SHA-256 of the name, which the local photo's name
   * holds after a sync.
   */
  private static final String ME = "ann@example.org";
  private static final String OTHER = "bob@example.org";

  private UsersContentPart part;
  private StubServer server;
  private TattooLibraryApp app;

  @Before
  public void setUp() throws Exception {
    // Only category 3, which every queued upload here uses.
    part = new UsersContentPart().addCategory(3, "Arms");
    server = SocialTestServer.start(part);
    app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    if (server != null) {
      server.stop();
    }
  }

  /** What the alarm, the boot receiver and MainActivity do: start the service, which then runs. */
  private void sync() {
    // Queues the service the way the app's entry points do; the intent is taken back from the
    // shadow and run on this thread, so the whole sync has finished when sync() returns.
    new UsersContentHelper().startDownload(app, true);
    Intent intent = shadowOf(app).getNextStartedService();
    Robolectric.buildIntentService(UsersContentDownloadingService.class, intent).create().get().onHandleIntent(intent);
  }

  private PhotoDatabaseHelper db() {
    return app.getUsersContentDb();
  }

  /**
   * A 64x48 JPEG file, returned as a file Uri as a picker would give it.
   */
  private Uri photoFile(String name) throws IOException {
    File file = new File(app.getFilesDir(), name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(SocialTestServer.jpeg(64, 48));
    out.close();
    return Uri.fromFile(file);
  }

  /**
   * Queues an upload keyed by the file's key, in category 3; accepted reaches the server's
   * accepted flag, as the retry test shows.
   */
  private void queueUpload(String author, Uri uri, boolean accepted) {
    db().addUpload(new PendingUpload(author, SocialUploader.calculateFileKey(uri), 3, uri.toString(), accepted));
  }

  /**
   * Milliseconds until the next scheduled alarm; tests compare it with a day or an hour, allowing
   * one minute.
   */
  private long nextAlarmIn() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    return alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
  }

  @Test
  public void firstRunDownloadsCategoriesAndPhotosAndPlansTheNextInADay() throws IOException {
    part.addPhoto(OTHER, "key1", 3, SocialTestServer.jpeg(32, 32));
    // Read before any sync, so the test can show the first run changes it.
    String before = db().getLastUpdate();

    sync();

    assertEquals("Arms", db().getCategories().get(0).getName());
    // Photo 1 is the first on the server; getName holds the author's hash and getUrl the key it
    // was added with.
    UsersContentPhoto photo = db().getPhoto(1);
    assertEquals(HashHelper.calculateSHA256(OTHER), photo.getName());
    assertEquals("key1", photo.getUrl());
    assertFalse(before.equals(db().getLastUpdate()));
    // A successful run plans the next run a day ahead, within a minute.
    assertTrue(Math.abs(nextAlarmIn() - AlarmManager.INTERVAL_DAY) < 60000);
  }

  @Test
  public void uploadIsPostedOnceAndForcesARefreshBeforeTheDayIsOver() throws IOException {
    // A first sync before queueing, so the upload goes out on a later run.
    sync();
    Uri uri = photoFile("mine.jpg");
    queueUpload(ME, uri, true);

    // The first of these posts the upload and clears the queue; the second must send nothing, so
    // the server still holds one photo.
    sync();
    sync();

    List<UsersContentPart.Photo> onServer = part.photos();
    assertEquals(1, onServer.size());
    assertEquals(HashHelper.calculateSHA256(ME), onServer.get(0).authorHash);
    assertEquals(SocialUploader.calculateFileKey(uri), onServer.get(0).name);
    assertTrue(onServer.get(0).accepted);
    // The queue is empty once the post succeeded.
    assertTrue(db().getPendingUploads().isEmpty());
    // Not due for a day, but the upload brought the photo down at once.
    assertTrue(db().hasPhoto(SocialUploader.calculateFileKey(uri), HashHelper.calculateSHA256(ME)));
  }

  @Test
  public void withTheServerOutEverythingStaysQueuedAndARetryIsPlannedInAnHour() throws Exception {
    part.addPhoto(OTHER, "key1", 3, SocialTestServer.jpeg(32, 32));
    sync();
    db().setLiked(1, true);
    queueUpload(ME, photoFile("mine.jpg"), false);
    String lastUpdate = db().getLastUpdate();
    app.getSharedPreferences("contentPreferences_1", Context.MODE_PRIVATE).edit().clear().commit();
    // From here every server request fails.
    part.setUnavailable(true);

    sync();

    // Nothing is lost: the upload and the like stay queued and the last update is unchanged.
    assertEquals(1, db().getPendingUploads().size());
    assertEquals(1, db().getLikedPhotos().size());
    assertEquals(lastUpdate, db().getLastUpdate());
    // After a failed run the retry is planned an hour ahead instead of a day.
    assertTrue(Math.abs(nextAlarmIn() - AlarmManager.INTERVAL_HOUR) < 60000);

    part.setUnavailable(false);
    // Back up: one run sends both, photo 1 gains the like and the upload becomes photo 2 with
    // accepted false.
    sync();

    assertTrue(db().getPendingUploads().isEmpty());
    assertTrue(db().getLikedPhotos().isEmpty());
    assertEquals(1, part.photo(1).likesCount);
    assertFalse(part.photo(2).accepted);
  }

  @Test
  public void likesAndReportsAreSentOnceAndSurviveARefresh() throws IOException {
    part.addPhoto(OTHER, "key1", 3, SocialTestServer.jpeg(32, 32));
    sync();
    // Liked, count raised and reported as SPAM locally, as the viewer would leave it.
    db().setLiked(1, true);
    db().incrementLikes(1);
    db().setReportIssue(1, UsersContentPhoto.ReportIssue.SPAM.issueId);
    db().setReported(1, true);

    // The first run sends the like and the report; the run after it must send neither again.
    sync();
    app.getSharedPreferences("contentPreferences_1", Context.MODE_PRIVATE).edit().clear().commit();
    sync();

    assertEquals(1, part.photo(1).likesCount);
    assertEquals(1, part.reports().size());
    // SPAM's issueId reaches the server as 6.
    assertEquals(6, part.reports().get(0).issue);
    // The local value read by getHeight stays 1 and the liked and reported flags stay set, while
    // both send queues are empty.
    assertEquals(1, db().getPhoto(1).getHeight());
    assertTrue(db().isLiked(1));
    assertTrue(db().isReported(1));
    assertTrue(db().getLikedPhotos().isEmpty());
    assertTrue(db().getReportedPhotos().isEmpty());
  }

  @Test
  public void removalDeletesOnlyTheAuthorsOwnPhotoAndDeletedOrBlockedPhotosAreHidden() throws IOException {
    part.addPhoto(ME, "mine", 3, SocialTestServer.jpeg(32, 32));
    part.addPhoto(OTHER, "theirs", 3, SocialTestServer.jpeg(32, 32));
    part.addPhoto(OTHER, "blocked", 3, SocialTestServer.jpeg(32, 32));
    // Photo 3 is blocked on the server, so the first sync lists only photos 1 and 2.
    part.block(3);
    sync();
    assertEquals(2, db().getPhotoIdsByLikes(false, false, null, null, null, null, null).size());

    // ME asks to remove photo 1, its own, and photo 2, which OTHER wrote.
    db().addRemoval(new RemovedPhoto(1, ME));
    db().addRemoval(new RemovedPhoto(2, ME));
    app.getSharedPreferences("contentPreferences_1", Context.MODE_PRIVATE).edit().clear().commit();
    sync();

    // Only the author's own removal is applied on the server; the other request stays queued
    // locally.
    assertTrue(part.photo(1).deleted);
    assertFalse(part.photo(2).deleted);
    assertEquals(1, db().getRemovals().size());
    assertEquals(2, db().getRemovals().get(0).getId());
    // Photo 1, now deleted, is hidden as the blocked one was, leaving only photo 2.
    assertEquals(java.util.Collections.singletonList(2), db().getPhotoIdsByLikes(false, false, null, null, null, null, null));
  }

  @Test
  public void anUpgradedSeedDatabaseKeepsTheLocalAuthorLikesAndQueue() throws IOException {
    part.addPhoto(OTHER, "key1", 3, SocialTestServer.jpeg(32, 32));
    sync();
    db().setLocalAuthor(ME);
    db().setLiked(1, true);
    queueUpload(ME, photoFile("mine.jpg"), true);
    String lastUpdate = db().getLastUpdate();
    // As if the installed app shipped a newer photos.db than the one the device holds.
    db().close();
    // With the helper closed, the raw database alone holds the file; DBVersion 0 makes the seed
    // shipped with the app look newer on the next open.
    SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("photos.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    file.execSQL("UPDATE Global SET DBVersion=0");
    file.close();

    // Reopening the helper runs its upgrade from the seed.
    PhotoDatabaseHelper upgraded = app.getUsersContentDb();

    assertNotNull(upgraded);
    // The local author, the last update, the like and the queued upload must all survive the
    // upgrade.
    assertEquals(ME, upgraded.getLocalAuthor());
    assertEquals(lastUpdate, upgraded.getLastUpdate());
    assertTrue(upgraded.isLiked(1));
    assertEquals(1, upgraded.getPendingUploads().size());
  }

  /**
   * Empties the started-services queue and reports whether the sync service was among the intents;
   * a first call clears anything queued earlier.
   */
  private boolean syncStarted() {
    boolean started = false;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      started |= UsersContentDownloadingService.class.getName().equals(intent.getComponent().getClassName());
    }
    return started;
  }

  /** The receiver the manifest names for the broadcast, as the system would deliver it. */
  private void broadcast(String action) throws Exception {
    // Asks the package manager for the receivers the manifest declares for the action and keeps
    // one from this package, then calls its onReceive directly, as the system would deliver the
    // broadcast.
    Intent intent = new Intent(action);
    String receiver = null;
    for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      if (info.activityInfo.name.startsWith(UsersContentHelper.class.getPackage().getName())) {
        receiver = info.activityInfo.name;
      }
    }
    // Fails, naming the action, if no receiver from this package handles it.
    assertNotNull(action, receiver);
    ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
  }

  @Test
  public void bootAndAWifiConnectionStartTheSyncButMobileDataDoesNot() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Clears whatever services were queued before.
    syncStarted();

    // A finished boot starts a sync.
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertTrue(syncStarted());

    // Connected over mobile data: the connectivity broadcast must not start a sync.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    assertFalse(syncStarted());

    // Connected over Wi-Fi: the same broadcast starts one.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    assertTrue(syncStarted());
  }
}
