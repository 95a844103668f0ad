/*
 * Robolectric tests drive the launcher through taps, pager moves, dialog buttons and activity
 * results, then check the views, the app's local database and the UsersContentPart the server
 * serves. Each test fills the part with photos before calling start(), because the sync that
 * start() runs copies the part's photos into the app. Actions that reach the server later, such as
 * likes, reports, deletions and uploads, show up in the part only after syncUsersContent() queues
 * a service run and runSyncs() executes it. Every action is followed by an idle of the main looper
 * so posted work runs before the asserts, and waitFor polls for results that come from background
 * threads.
 */
package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.memePhoto.R;
import com.mobile.bizo.memePhoto.TattooMainActivity;
import com.mobile.bizo.tattoolibrary.ContentCounter;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;
import stubs.server.UsersContentPart;

/** The users' content jobs, each from the launcher's main menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UsersContentJobsTest {
  private static final String ME = "ann@example.org";
  private static final String OTHER = "bob@example.org";

  /**
   * Shared with the server, so photos added here after setUp are still served, as long as they are
   * added before start() syncs.
   */
  private UsersContentPart part;
  private StubServer server;
  private TattooLibraryApp app;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // The tests refer to categories by these ids: uploads that pick no category land in 3, and
    // position 1 of the category dialog gives 4.
    part = new UsersContentPart().addCategory(3, "Arms").addCategory(4, "Legs");
    server = SocialTestServer.start(part);
    // Kept as the concrete app type for its users' content database and for shadowOf(app), which
    // records the services the code starts.
    app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // Null when starting the server in setUp threw, so the stop call is skipped.
    if (server != null) {
      server.stop();
    }
  }

  // --- the program, as a person uses it ------------------------------------------------------

  /** The launcher, then its sync run as the system would run the started service. */
  private void start() {
    // setup() takes the activity through create, start and resume, so the main menu views exist
    // when the helpers look them up.
    activity = Robolectric.buildActivity(TattooMainActivity.class).setup().get();
    // A person taps a while after the menu shows; it ignores taps in its first half second.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    runSyncs();
  }

  private void runSyncs() {
    Intent intent;
    // Drains the queue of started services, and runs any service started during a sync too,
    // because the loop ends only on null. Intents for other services are taken off the queue and
    // not run.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (UsersContentDownloadingService.class.getName().equals(intent.getComponent().getClassName())) {
        // onHandleIntent is called on the test thread, so the whole sync has finished before
        // runSyncs returns.
        Robolectric.buildIntentService(UsersContentDownloadingService.class, intent).create().get().onHandleIntent(intent);
      }
    }
  }

  private static void idle() {
    // Runs only tasks already due on the main looper, without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // The deadline is wall-clock time because the awaited work runs on real background threads.
    // Each round idles first, so callbacks those threads posted to the main looper run before the
    // condition is read.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (condition.call()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        // fail throws, which is the only way out of the loop other than the condition turning
        // true.
        fail("timed out");
      }
      Thread.sleep(20);
    }
  }

  private static void awaitHidden(final AlertDialog dialog) throws Exception {
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !dialog.isShowing();
      }
    });
  }

  private void click(View view) {
    // performClick returns true only when the view has a click listener, so tapping a view with no
    // handler fails the test here.
    assertTrue(view.performClick());
    idle();
  }

  private void click(int id) {
    click(activity.findViewById(id));
  }

  private UsersContentTabsFragment openUsersContent() {
    click(R.id.menu_users_content);
    // The menu tap replaces the current fragment, so reading it right after the idle in click
    // gives the users' content tabs.
    return (UsersContentTabsFragment) activity.getCurrentFragment();
  }

  private UsersContentGalleryFragment page(UsersContentTabsFragment tabs, int position) {
    ((ViewPager) tabs.getView().findViewById(R.id.usersContent_pager)).setCurrentItem(position);
    idle();
    // The idle before this lets the pager create the page fragment, so the adapter holds one at
    // this position. Position 1 is the Popular tab and 3 is Mine.
    return (UsersContentGalleryFragment) tabs.pagerAdapter.getFragmentAt(position);
  }

  private UsersContentViewer openPhotoAt(int position) {
    // Opens the Popular tab, so position 0 is the most liked photo.
    GridView grid = page(openUsersContent(), 1).gridView;
    // The item view is null and the position doubles as the id, which is enough for the grid's
    // item click listener.
    grid.performItemClick(null, position, position);
    idle();
    return (UsersContentViewer) activity.getCurrentFragment();
  }

  private static AlertDialog latestDialog() {
    // The most recently created AlertDialog, so after a button press this returns the next dialog
    // in the flow, or the same one when none was opened.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  private File jpegFile(String name) throws IOException {
    File file = new File(app.getFilesDir(), name);
    FileOutputStream out = new FileOutputStream(file);
    // The stream is closed only when the write succeeds.
    out.write(SocialTestServer.jpeg(80, 60));
    out.close();
    return file;
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  // --- the jobs -------------------------------------------------------------------------------

  @Test
  public void usersButtonOpensFourTabsOnMostPopularAndSaysWhenOffline() {
    // With no active network the users' content screen has to report that it is offline.
    shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    start();

    UsersContentTabsFragment tabs = openUsersContent();

    TabLayout tabLayout = (TabLayout) tabs.getView().findViewById(R.id.usersContent_tabs);
    assertEquals(4, tabLayout.getTabCount());
    String[] titles = {"Ranking", "Popular", "New", "Mine"};
    for (int i = 0; i < 4; i++) {
      assertEquals(titles[i], text(tabLayout.getTabAt(i).getCustomView(), R.id.usersContentTab_text));
    }
    // The pager starts on index 1, the Popular tab, not on the first tab.
    assertEquals(1, ((ViewPager) tabs.getView().findViewById(R.id.usersContent_pager)).getCurrentItem());
    assertEquals(activity.getString(R.string.users_content_offline), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void gridShowsTheSyncedPhotosMostLikedFirstByCategoryAndMine() throws Exception {
    // Likes run from 0 to 54 in category 3. Together with the one photo in category 4 that makes
    // 56 photos.
    for (int i = 0; i < 55; i++) {
      part.addPhoto(OTHER, "other" + i, 3, SocialTestServer.jpeg(8, 8)).likesCount = i;
    }
    UsersContentPart.Photo mine = part.addPhoto(ME, "mine", 4, SocialTestServer.jpeg(8, 8));
    start();
    // Set after the sync, so the Mine tab must match the author when it shows photos, not when it
    // syncs them.
    app.getUsersContentDb().setLocalAuthor(ME);

    UsersContentTabsFragment tabs = openUsersContent();
    UsersContentGalleryFragment popular = page(tabs, 1);

    // 50 a page; the grid asks for the next page when scrolled near its end.
    assertEquals(50, popular.gridView.getAdapter().getCount());
    // Position 40 of 50 counts as near the end, so the second page arrives: 50 plus the remaining
    // 6 gives 56.
    popular.gridView.setSelection(40);
    idle();
    assertEquals(56, popular.gridView.getAdapter().getCount());
    // getItem yields photo ids, as the mine.id checks show. The most liked photo is other54, with
    // 54 likes, and the test expects its id to be 55.
    assertEquals(55, popular.gridView.getAdapter().getItem(0));
    Spinner categories = (Spinner) popular.getView().findViewById(R.id.usersContent_category);
    // Two categories give three entries in the spinner.
    assertEquals(3, categories.getCount());
    // Entry 2 keeps only category 4, whose only photo is mine.
    categories.setSelection(2);
    idle();
    assertEquals(1, popular.gridView.getAdapter().getCount());
    assertEquals(mine.id, popular.gridView.getAdapter().getItem(0));

    UsersContentGalleryFragment own = page(tabs, 3);
    assertEquals(1, own.gridView.getAdapter().getCount());
    assertEquals(mine.id, own.gridView.getAdapter().getItem(0));
  }

  @Test
  public void aTurnedGalleryKeepsItsCategoryItsLoadedPagesAndItsPlace() throws Exception {
    // 110 photos in category 3 fill three pages: 50, then 100, then 110.
    for (int i = 0; i < 110; i++) {
      part.addPhoto(OTHER, "arm" + i, 3, SocialTestServer.jpeg(8, 8)).likesCount = i;
    }
    part.addPhoto(ME, "leg", 4, SocialTestServer.jpeg(8, 8));
    ActivityController<TattooMainActivity> controller = Robolectric.buildActivity(TattooMainActivity.class).setup();
    activity = controller.get();
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    runSyncs();

    UsersContentGalleryFragment popular = page(openUsersContent(), 1);
    ((Spinner) popular.getView().findViewById(R.id.usersContent_category)).setSelection(1);
    idle();
    // Each near-end selection loads one more page: 50 to 100 at position 40, then 100 to 110 at
    // position 90.
    popular.gridView.setSelection(40);
    idle();
    popular.gridView.setSelection(90);
    idle();
    assertEquals(110, popular.gridView.getAdapter().getCount());

    // recreate() destroys the activity and builds a new one, as a rotation would. Every view and
    // fragment must be looked up again from the new instance.
    activity = controller.recreate().get();
    idle();
    popular = (UsersContentGalleryFragment) ((UsersContentTabsFragment) activity.getCurrentFragment()).pagerAdapter.getFragmentAt(1);
    assertEquals(1, ((Spinner) popular.getView().findViewById(R.id.usersContent_category)).getSelectedItemPosition());
    assertEquals(110, popular.gridView.getAdapter().getCount());
    // A first visible position beyond 50 shows the grid kept a place past the first page instead
    // of scrolling back to the top.
    assertTrue(popular.gridView.getFirstVisiblePosition() > 50);
  }

  @Test
  public void gridShowsTwoPhotosSideBySideWithTheirLikes() throws Exception {
    // With 9 likes against 4, this photo sorts first and becomes child 0 on the left.
    part.addPhoto(OTHER, "left", 3, SocialTestServer.jpeg(8, 8)).likesCount = 9;
    part.addPhoto(OTHER, "right", 3, SocialTestServer.jpeg(8, 8)).likesCount = 4;
    start();

    GridView grid = page(openUsersContent(), 1).gridView;
    View left = grid.getChildAt(0), right = grid.getChildAt(1);
    assertTrue(left.getWidth() > 0);
    // Non-overlapping horizontal edges and equal tops mean the two cells sit in one row and two
    // columns.
    assertTrue(left.getRight() <= right.getLeft());
    assertEquals(left.getTop(), right.getTop());
    assertEquals("9", text(left, R.id.usersContentItem_likes));
  }

  @Test
  public void viewerDownloadsThePhotoShowsItsAuthorLikesOnceAndWrapsAround() throws Exception {
    // Likes of 5, 2 and 0 order the grid as top, second, third, so position 0 opens top.
    final UsersContentPart.Photo top = part.addPhoto(OTHER, "top", 3, SocialTestServer.jpeg(40, 30));
    top.likesCount = 5;
    part.addPhoto(OTHER, "second", 3, SocialTestServer.jpeg(40, 30)).likesCount = 2;
    part.addPhoto(OTHER, "third", 3, SocialTestServer.jpeg(40, 30));
    start();

    final UsersContentViewer viewer = openPhotoAt(0);

    // The viewer caches each downloaded photo under usersPhotos in the files dir, named by photo
    // id.
    final File cached = new File(activity.getFilesDir(), "usersPhotos/" + top.id + ".jpg");
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cached.exists() && OTHER.equals(text(viewer.getView(), R.id.usersContentViewer_authorName));
      }
    });
    click(viewer.getView().findViewById(R.id.usersContentViewer_like));
    assertEquals("Liked", text(viewer.getView(), R.id.usersContentViewer_like_text));
    // One like raises the local record's value from 5 to 6.
    assertEquals(6, app.getUsersContentDb().getPhoto(top.id).getHeight());
    click(viewer.getView().findViewById(R.id.usersContentViewer_like));
    // A second tap only shows the info toast and leaves the value at 6, so a photo is liked once.
    assertEquals(activity.getString(R.string.users_content_viewer_like_info), ShadowToast.getTextOfLatestToast());
    assertEquals(6, app.getUsersContentDb().getPhoto(top.id).getHeight());

    // From index 0, previous wraps to the last of the three photos, index 2. Next from 2 then
    // wraps back to 0.
    click(viewer.getView().findViewById(R.id.usersContentViewer_prevImage));
    assertEquals(2, viewer.getArguments().getInt("photoIndex"));
    click(viewer.getView().findViewById(R.id.usersContentViewer_nextImage));
    assertEquals(0, viewer.getArguments().getInt("photoIndex"));

    // The first run drains anything already queued. syncUsersContent then queues a sync, and the
    // second run sends the like, taking the server from 5 to 6.
    runSyncs();
    activity.syncUsersContent();
    runSyncs();
    assertEquals(6, part.photo(top.id).likesCount);

    click(viewer.getView().findViewById(R.id.usersContentViewer_authorContainer));
    Fragment profile = activity.getCurrentFragment();
    assertTrue(profile instanceof UsersContentProfileFragment);
    // OTHER is the author of all three photos, so the profile counts 3.
    assertEquals("photos: 3", text(profile.getView(), R.id.usersContentRankingProfile_photos));
  }

  @Test
  public void aPhotoSeenOnceIsShownFromItsCachedCopyWhileTheServerIsOut() throws Exception {
    final UsersContentPart.Photo photo = part.addPhoto(OTHER, "p", 3, SocialTestServer.jpeg(40, 30));
    start();
    openPhotoAt(0);
    final File cached = new File(activity.getFilesDir(), "usersPhotos/" + photo.id + ".jpg");
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cached.exists();
      }
    });
    // The viewer closes before the server is cut off, so only the cached copy can serve the second
    // opening.
    activity.onBackPressed();
    idle();
    part.setUnavailable(true);

    page((UsersContentTabsFragment) activity.getCurrentFragment(), 1).gridView.performItemClick(null, 0, 0);
    idle();
    final UsersContentViewer viewer = (UsersContentViewer) activity.getCurrentFragment();

    // The viewer points at the cached file instead of the server.
    assertEquals(Uri.fromFile(cached), viewer.getPhotoUri());
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return viewer.imageView.getBaseBitmap() != null;
      }
    });
    // The viewer stays open, unlike the failure case, where it goes back to the tabs.
    assertTrue(activity.getCurrentFragment() == viewer);
  }

  @Test
  public void reportChosenInTheOptionsPopupIsSentWithItsIssue() throws Exception {
    UsersContentPart.Photo photo = part.addPhoto(OTHER, "p", 3, SocialTestServer.jpeg(40, 30));
    start();
    UsersContentViewer viewer = openPhotoAt(0);

    click(viewer.getView().findViewById(R.id.usersContentViewer_options));
    assertTrue(viewer.optionsPopup.isShowing());
    click(viewer.optionsPopup.getContentView().findViewById(R.id.usersContentViewer_optionsPopupReport));
    AlertDialog dialog = latestDialog();
    // Confirming with no issue checked keeps the dialog open and shows a toast asking for one.
    press(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.users_content_viewer_report_select_issue), ShadowToast.getTextOfLatestToast());
    ((ListView) shadowOf(dialog).getView()).setItemChecked(UsersContentPhoto.ReportIssue.RIGHTS.ordinal(), true);
    press(dialog, DialogInterface.BUTTON_POSITIVE);

    assertFalse(dialog.isShowing());
    // The report is kept locally until a sync sends it. On the server it is recorded with issue 1
    // for RIGHTS.
    assertTrue(app.getUsersContentDb().isReported(photo.id));
    activity.syncUsersContent();
    runSyncs();
    assertEquals(1, part.reports().size());
    assertEquals(1, part.reports().get(0).issue);
  }

  @Test
  public void onlyTheAuthorCanDeleteAPhotoAndTheServerThenMarksItDeleted() throws Exception {
    UsersContentPart.Photo theirs = part.addPhoto(OTHER, "theirs", 3, SocialTestServer.jpeg(40, 30));
    // With 9 likes against 0, theirs is at position 0 and mine follows at 1.
    theirs.likesCount = 9;
    UsersContentPart.Photo mine = part.addPhoto(ME, "mine", 3, SocialTestServer.jpeg(40, 30));
    start();
    app.getUsersContentDb().setLocalAuthor(ME);

    UsersContentViewer viewer = openPhotoAt(0);
    // The viewer's loader shows its progress dialog while a photo loads, and starts the next
    // photo's load (showing it again) only when the one before has ended.
    AlertDialog before = latestDialog();
    // The delete tap must come after the photo has loaded. Otherwise the newest dialog could be a
    // new progress dialog, not the lack of a delete confirmation.
    awaitHidden(before);
    click(viewer.getView().findViewById(R.id.usersContentViewer_delete));
    // No new dialog opened, so deleting another author's photo offers no confirmation.
    assertTrue(latestDialog() == before);

    click(viewer.getView().findViewById(R.id.usersContentViewer_nextImage));
    awaitHidden(before);
    click(viewer.getView().findViewById(R.id.usersContentViewer_delete));
    // This confirms the deletion of the author's own photo.
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

    assertEquals(activity.getString(R.string.users_content_viewer_delete_confirmation), ShadowToast.getTextOfLatestToast());
    // After a deletion the viewer closes back to the tabs. The server marks only the author's
    // photo deleted, after the sync.
    assertTrue(activity.getCurrentFragment() instanceof UsersContentTabsFragment);
    activity.syncUsersContent();
    runSyncs();
    assertTrue(part.photo(mine.id).deleted);
    assertFalse(part.photo(theirs.id).deleted);
  }

  @Test
  public void publishingFromTheSystemGalleryAsksAccountCategoryAndTermsThenUploads() throws Exception {
    start();
    UsersContentGalleryFragment grid = page(openUsersContent(), 1);
    ResolveInfo handler = new ResolveInfo();
    handler.activityInfo = new ActivityInfo();
    handler.activityInfo.packageName = "picker";
    handler.activityInfo.name = "Picker";
    // Registering a handler for the chooser and for the account picker intent lets the package
    // manager resolve both, so the flow can start them.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), handler);
    Intent picker = AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, false,
        activity.getString(R.string.users_content_account_info), null, null, null);
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(picker, handler);

    click(grid.getView().findViewById(R.id.usersContent_upload));
    // Item 0 of the first dialog picks the system gallery as the source. The two presses after it
    // confirm the next dialogs.
    latestDialog().getListView().performItemClick(null, 0, 0);
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    ShadowActivity shadow = shadowOf(activity);
    Intent pick = shadow.getNextStartedActivityForResult().intent;
    File file = jpegFile("holiday.jpg");
    // The picker's result carries the file written above as its data Uri.
    shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
    Intent account = shadow.getNextStartedActivityForResult().intent;
    // The account picker answers with the chosen account name, which becomes the local author.
    shadow.receiveResult(account, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME));
    idle();
    AlertDialog categories = latestDialog();
    // Position 1 of the category list picks category 4.
    categories.getListView().performItemClick(null, 1, 1);
    press(categories, DialogInterface.BUTTON_POSITIVE);
    // This last confirmation starts the publishing, which the toast then reports.
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

    assertEquals(activity.getString(R.string.photo_publish_confirmation), ShadowToast.getTextOfLatestToast());
    assertEquals(ME, app.getUsersContentDb().getLocalAuthor());
    runSyncs();
    UsersContentPart.Photo published = part.photos().get(0);
    // The server receives a SHA-256 hash of the account name, not the name itself. The name sent
    // is the file key computed from the picked Uri.
    assertEquals(HashHelper.calculateSHA256(ME), published.authorHash);
    assertEquals(4, published.categoryId);
    // A photo from the system gallery arrives not accepted. Photos made in the app arrive
    // accepted, as the last two tests show.
    assertFalse(published.accepted);
    assertEquals(SocialUploader.calculateFileKey(Uri.fromFile(file)), published.name);
  }

  @Test
  public void rankingSignsInListsAuthorsByLikesAndOpensAProfile() throws Exception {
    part.addPhoto(OTHER, "theirs", 3, SocialTestServer.jpeg(8, 8)).likesCount = 7;
    part.addPhoto(ME, "mine", 3, SocialTestServer.jpeg(8, 8)).likesCount = 2;
    start();
    UsersContentTabsFragment tabs = openUsersContent();

    ((ViewPager) tabs.getView().findViewById(R.id.usersContent_pager)).setCurrentItem(0);
    idle();
    ShadowActivity shadow = shadowOf(activity);
    Intent signIn = shadow.getNextStartedActivityForResult().intent;
    assertNotNull(signIn);
    // The expiration time is in seconds, one hour from now, so the account is still valid when the
    // ranking loads.
    GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + ME + "\",\"displayName\":\"Ann\",\"obfuscatedIdentifier\":\"1\","
        + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
        + "\",\"grantedScopes\":[]}");
    shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    final ListView list = (ListView) tabs.pagerAdapter.getFragmentAt(0).getView().findViewById(R.id.usersContentRanking_ranking);
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return list.getAdapter() != null && list.getAdapter().getCount() == 2;
      }
    });

    // Authors are ordered by all their likes, 7 before 2. The signed-in author shows the display
    // name from sign-in and is flagged as me.
    UsersContentAuthor first = (UsersContentAuthor) list.getAdapter().getItem(0);
    UsersContentAuthor second = (UsersContentAuthor) list.getAdapter().getItem(1);
    assertEquals(OTHER, first.getName());
    assertEquals(7, first.getAllLikesCount());
    assertEquals("Ann", second.getName());
    assertTrue(second.isMe());
    // Signing in also sets the local author.
    assertEquals(ME, app.getUsersContentDb().getLocalAuthor());

    list.performItemClick(null, 0, 0);
    idle();
    Fragment profile = activity.getCurrentFragment();
    assertTrue(profile instanceof UsersContentProfileFragment);
    // The profile of the first author counts that author's one photo and its 7 likes.
    assertEquals("photos: 1", text(profile.getView(), R.id.usersContentRankingProfile_photos));
    assertEquals("likes: 7", text(profile.getView(), R.id.usersContentRankingProfile_likes));
  }

  @Test
  public void viewerThatCannotGetThePhotoSaysSoAndGoesBack() throws Exception {
    part.addPhoto(OTHER, "p", 3, SocialTestServer.jpeg(40, 30));
    start();
    GridView grid = page(openUsersContent(), 1).gridView;
    // The grid is already filled, so only the viewer's download meets the unavailable server.
    part.setUnavailable(true);

    grid.performItemClick(null, 0, 0);

    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // A failed download shows the loading error and leaves the viewer for the tabs.
        return activity.getString(R.string.loading_error).equals(ShadowToast.getTextOfLatestToast())
            && activity.getCurrentFragment() instanceof UsersContentTabsFragment;
      }
    });
  }

  @Test
  public void rankingAsksToSignInAgainAfterACancelAndSaysWhenItCannotLoad() throws Exception {
    start();
    ViewPager pager = (ViewPager) openUsersContent().getView().findViewById(R.id.usersContent_pager);
    pager.setCurrentItem(0);
    idle();
    ShadowActivity shadow = shadowOf(activity);
    Intent signIn = shadow.getNextStartedActivityForResult().intent;
    shadow.receiveResult(signIn, Activity.RESULT_CANCELED,
        new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
    idle();
    // Cancelling sign-in shows no toast at all.
    assertNull(ShadowToast.getLatestToast());

    pager.setCurrentItem(1);
    // Leaving the Ranking tab and coming back asks for sign-in again.
    pager.setCurrentItem(0);
    idle();
    signIn = shadow.getNextStartedActivityForResult().intent;
    // The server goes out after the sign-in intent is taken, so the sign-in succeeds but the
    // ranking load fails.
    part.setUnavailable(true);
    GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + ME + "\",\"displayName\":\"Ann\",\"obfuscatedIdentifier\":\"1\","
        + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[]}");
    shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return activity.getString(R.string.users_content_ranking_error).equals(ShadowToast.getTextOfLatestToast());
      }
    });
  }

  @Test
  public void aResultPhotoChosenThroughTheAppGalleryIsPublishedOnceInTheFirstCategory() throws Exception {
    // A file in the app's private storage shows in the app's own gallery, which the upload flow
    // opens.
    File saved = ContentCounter.getPrivateFile(RuntimeEnvironment.getApplication(), "jpg");
    FileOutputStream out = new FileOutputStream(saved);
    out.write(SocialTestServer.jpeg(80, 60));
    out.close();
    start();
    app.getUsersContentDb().setLocalAuthor(ME);
    UsersContentGalleryFragment grid = page(openUsersContent(), 1);

    click(grid.getView().findViewById(R.id.usersContent_upload));
    // Confirming the first dialog opens the app's gallery. Its item 0 is the file written above.
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    ((GridView) activity.findViewById(R.id.galleryView)).performItemClick(null, 0, 0);
    idle();
    click(R.id.photo_middle);
    // The two confirmations publish the photo, and the toast below reports it.
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getString(R.string.photo_publish_confirmation), ShadowToast.getTextOfLatestToast());
    // Tapping publish again only shows the info toast, so the server gets the photo once.
    click(R.id.photo_middle);
    assertEquals(activity.getString(R.string.photo_publish_info), ShadowToast.getTextOfLatestToast());

    runSyncs();
    assertEquals(1, part.photos().size());
    UsersContentPart.Photo published = part.photos().get(0);
    // No category was chosen, so the photo goes to 3, the first category added in setUp.
    assertEquals(3, published.categoryId);
    assertTrue(published.accepted);
    assertEquals(HashHelper.calculateSHA256(ME), published.authorHash);
  }

  @Test
  public void aPhotoSharedFromTheGalleryIsPublishedFromTheShareDialog() throws Exception {
    File saved = ContentCounter.getPrivateFile(RuntimeEnvironment.getApplication(), "jpg");
    FileOutputStream out = new FileOutputStream(saved);
    out.write(SocialTestServer.jpeg(80, 60));
    out.close();
    start();
    app.getUsersContentDb().setLocalAuthor(ME);

    click(R.id.menu_gallery);
    ((GridView) activity.findViewById(R.id.galleryView)).performItemClick(null, 0, 0);
    idle();
    click(R.id.photo_share);
    // The share dialog is a DialogFragment found by the SHARE tag name. Its pre-options root
    // starts the publishing.
    View share = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag(MainActivity.FragmentTag.SHARE.name())).getDialog().findViewById(R.id.share_preoptions_root);
    click(share);
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

    assertEquals(activity.getString(R.string.photo_publish_confirmation), ShadowToast.getTextOfLatestToast());
    // After publishing, the share option is hidden, so it cannot be used again from this dialog.
    assertEquals(View.INVISIBLE, share.getVisibility());
    runSyncs();
    assertEquals(SocialUploader.calculateFileKey(Uri.fromFile(saved)), part.photos().get(0).name);
    assertTrue(part.photos().get(0).accepted);
  }
}
