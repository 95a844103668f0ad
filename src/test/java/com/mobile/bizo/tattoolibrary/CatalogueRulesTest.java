/*
 * Checks the catalogue's rules against the pictures held by the launched activity's repository.
 * start() indexes every thumbnail loader of every category by picture name and records its
 * category, so tests can look pictures up by name. Names must be unique across categories, because
 * a later duplicate overwrites the earlier one in both maps. The tests cover parsing asset names
 * into flags, tags, sample size and recyclability. They also cover the week-long "new" badge
 * stored as a yyyy-MM-dd string in the usage prefs, per-picture unlocks through ContentCounter,
 * and pictures built from config rows for downloaded content.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.memePhoto.TattooMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import stubs.server.StubServer;

/** The catalogue's rules: asset names, the "new" badge's week, locks. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400,000. It is a long, so sums with
     * System.currentTimeMillis() stay in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private StubServer server;
    private TattooMainActivity activity;
    private final Map<String, AbstractPicture> pictures = new HashMap<String, AbstractPicture>();
    private final Map<String, TattooCategory> categoryOf = new HashMap<String, TattooCategory>();

    @Before
    public void start() throws Exception {
        server = StubServer.startAll();
        activity = CatalogueTestSupport.launch();
        for (TattooCategory category : activity.getTattooRepository().getCategories()) {
            for (ThumbnailLoader loader : category.getThumbnailLoaders()) {
                // Every loader is cast to AbstractPicture; a loader of another type would throw
                // ClassCastException here.
                pictures.put(((AbstractPicture) loader).getName(), (AbstractPicture) loader);
                categoryOf.put(((AbstractPicture) loader).getName(), category);
            }
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void assetNamesGiveOrderColourNewFlagAndTags() {
        // 2_heart_color: colour; 1_star_x_simple: no colour, "simple" is a tag, not "new".
        assertTrue(pictures.get("heart").isFlagOne());
        assertFalse(pictures.get("star").isFlagOne());
        assertFalse(pictures.get("star").isFlagTwo());
        assertEquals(new HashSet<String>(Arrays.asList("simple")), pictures.get("star").getKeys());
        // 3_eagle_color_new_animal_bird: colour, new, two tags; pro folder: not free.
        AbstractPicture eagle = pictures.get("eagle");
        assertTrue(eagle.isFlagOne() && eagle.isFlagTwo());
        assertEquals(new HashSet<String>(Arrays.asList("animal", "bird")), eagle.getKeys());
        assertEquals(3, eagle.getSampleSize());
        // Recyclability follows access: the pro eagle is not recyclable and the free cat is.
        assertFalse(eagle.isRecyclable());
        assertTrue(pictures.get("cat").isRecyclable());
        // Tags without a name resource or a downloaded text are not searchable; these have names.
        assertTrue(activity.getTattooRepository().getTags().keySet().containsAll(Arrays.asList("simple", "sea", "flower", "animal", "bird")));
    }

    @Test
    public void newBadgeLastsAWeekFromTheFirstSightAndLocksFollowFreeAndUnlocks() {
        AbstractPicture anchor = pictures.get("anchor");
        assertTrue(activity.isNewPicture(anchor));
        assertFalse(activity.isNewPicture(pictures.get("star")));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ContentCounter.getUsagePrefs(activity).edit()
                .putString("newTattooInstallDate_anchor", format.format(new Date(System.currentTimeMillis() - 7 * DAY - DAY / 2))).commit();
        assertFalse(activity.isNewPicture(anchor));
        // A later parse keeps the first date.
        ContentCounter.markNewTattooInstallDates(activity, Arrays.asList(anchor));
        assertFalse(activity.isNewPicture(anchor));
        ContentCounter.getUsagePrefs(activity).edit()
                .putString("newTattooInstallDate_anchor", format.format(new Date(System.currentTimeMillis() - 6 * DAY))).commit();
        assertTrue(activity.isNewPicture(anchor));

        // Free pictures are open, pro ones locked until unlocked one by one.
        assertTrue(activity.isPictureUnlocked(pictures.get("cat"), categoryOf.get("cat")));
        assertFalse(activity.isPictureUnlocked(pictures.get("wolf"), categoryOf.get("wolf")));
        ContentCounter.addUnlockedTattoo(activity, "wolf");
        // Adding the same name twice still counts one unlock, as the count of 1 below shows.
        ContentCounter.addUnlockedTattoo(activity, "wolf");
        assertTrue(activity.isPictureUnlocked(pictures.get("wolf"), categoryOf.get("wolf")));
        // Unlocks are per picture: unlocking wolf leaves eagle in the same category locked.
        assertFalse(activity.isPictureUnlocked(pictures.get("eagle"), categoryOf.get("eagle")));
        assertEquals(1, ContentCounter.getUnlockedTattoosCount(activity));
    }

    /**
     * Builds one config row in the "extra" category. The "new" key is put only when isNew is
     * non-null, so a row can lack it entirely.
     */
    private static Map<String, String> entry(String name, String access, String isNew, String batch, java.io.File gfx) {
        Map<String, String> entry = new HashMap<String, String>();
        entry.put("name", name);
        entry.put("category", "extra");
        entry.put("access", access);
        entry.put("batchid", batch);
        if (isNew != null) {
            entry.put("new", isNew);
        }
        entry.put("gfx_filepath", gfx.getAbsolutePath());
        return entry;
    }

    @Test
    public void downloadedPicturesAreNewOnlyInTheNewestBatchAndProOnesLocked() throws Exception {
        java.io.File gfx = new java.io.File(activity.getFilesDir(), "gfx.png");
        gfx.createNewFile();
        TattooConfigDataManager config = ((TattooLibraryApp) activity.getApplication()).getTattooConfig();
        com.mobile.bizo.common.ConfigEntries.store(config, Arrays.asList(entry("old", "pro", null, "1", gfx),
                entry("fresh", "free", null, "2", gfx), entry("plain", "free", "false", "2", gfx), entry("nofile", "free", null, "2", new java.io.File("x"))));
        Map<String, AbstractPicture> extra = new HashMap<String, AbstractPicture>();
        for (AbstractPicture picture : ExtraTattoosContentHelper.buildCategoryMap(config).get("extra")) {
            extra.put(picture.getName(), picture);
        }
        // The rows use batches 1 and 2, so 2 is the newest. old is in batch 1 and is not new even
        // without a "new" key. fresh is in batch 2 without the key and is new. plain is in batch 2
        // but says "false", so it is not new.
        assertFalse(extra.get("old").isFlagTwo());
        assertFalse(extra.get("old").isRecyclable());
        assertTrue(extra.get("fresh").isFlagTwo());
        assertTrue(extra.get("fresh").isRecyclable());
        assertFalse(extra.get("plain").isFlagTwo());
        // Listed, but invalid without its file.
        assertFalse(extra.get("nofile").isValid());
    }
}
