/*
 * These tests check the home screen's data layer against a fake package manager that has four apps
 * installed. Each test starts a new process and takes the data singleton. It registers a listener
 * that records "type package" strings in events, then drives the data through loads, package
 * broadcasts, moves between spaces, page edits and reloads. Results are checked in two places: the
 * in-memory items, and the rows of the favorites provider read back through row and screens.
 * tearDown puts back the static settings that the tests change.
 */
package com.valvatec.launcher.data;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pribevia.privacy.R;
import com.valvatec.Host;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.db.LauncherContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/** The home screen's data: the database filled on first use, both spaces loaded, package events, hiding apps, page edits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LauncherDataJobsTest {

    /**
     * The singleton taken after the new process starts; the item helper and every test use it.
     */
    private AllDataManager data;
    /**
     * Each entry is the listener's type number, a space and the package, such as "0
     * com.example.clock". Tests poll it with idleUntil, or compare its whole toString when the
     * order and count matter.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // A new app process: the data singleton of an earlier test goes before the app starts.
        Host.newProcess();
        Host.installApps("com.android.dialer", "com.android.browser", "com.example.notes", "com.example.compass");
        data = AllDataManager.getInstance(app());
        // Adds one entry for each item, so a callback carrying two items of one package adds two
        // entries.
        data.addListener((items, type) -> {
            for (WorkspaceItemInfo item : items) events.add(type + " " + item.packageName);
        });
    }

    @After
    public void tearDown() {
        // The static settings changed here go back to their starting values, so a later test does
        // not start with a configured private space, extra pages or storage marked as scanned.
        data.clearListeners();
        LauncherSettings.isConfigured = false;
        // A chained assignment: both counts become 1.
        LauncherSettings.screenCount = LauncherSettings.maxScreens = 1;
        LauncherApplication.sdcardScanned = false;
    }

    /**
     * Matches on the title text, where String.valueOf turns a null title into "null". The cast
     * throws if the match is not a ShortcutInfo, and an AssertionError means no item has that
     * title.
     */
    private ShortcutInfo item(String title) {
        for (WorkspaceItemInfo item : data.getAllItems()) {
            if (title.equals(String.valueOf(item.title))) return (ShortcutInfo) item;
        }
        throw new AssertionError("no item " + title);
    }

    /** Uninstalls an app Host.installApps installed (its launcher filter goes with it). */
    private static void uninstall(String pkg) {
        // Uses the component pkg + ".Main", the same activity name that the relabel in
        // packageBroadcastsUpdateTheRowsAndTellTheListeners uses.
        shadowOf(app().getPackageManager()).clearIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"));
        shadowOf(app().getPackageManager()).removePackage(pkg);
    }

    /** The row of the app, as "container screen cellX cellY visible title", or null. */
    private static String row(String pkg) {
        // Only the first matching row is read, so a duplicate row for the same package goes unseen
        // here.
        Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI, null, "pkgname=?", new String[] {pkg}, null);
        try {
            if (!c.moveToFirst()) return null;
            // For the notes app after first use this gives "-100 0 1 3 1 notes": container -100,
            // page 0, cell (1,3), visible.
            return c.getInt(c.getColumnIndexOrThrow("container")) + " " + c.getInt(c.getColumnIndexOrThrow("screen")) + " "
                    + c.getInt(c.getColumnIndexOrThrow("cellX")) + " " + c.getInt(c.getColumnIndexOrThrow("cellY")) + " "
                    + c.getInt(c.getColumnIndexOrThrow("visible")) + " " + c.getString(c.getColumnIndexOrThrow("title"));
        } finally {
            // The close sits in finally, so the early null return also closes the cursor.
            c.close();
        }
    }

    /** The pages of the rows the selection picks, in row order. */
    private static String screens(String selection) {
        StringBuilder sb = new StringBuilder();
        // Sorting by itemType descending puts the clock row (itemType 5) before the shortcuts,
        // which is why the check below expects its page first, as in "1 0 0 0 0".
        Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI, null, selection, null, "itemType desc, _id");
        while (c.moveToNext()) sb.append(sb.length() > 0 ? " " : "").append(c.getInt(c.getColumnIndexOrThrow("screen")));
        c.close();
        return sb.toString();
    }

    @Test
    public void firstUseFillsTheDatabaseFromTheDefaultsAndTheInstalledAppsAndLoadsBothSpaces() {
        // Nothing is set up before this first call; it alone causes the defaults and installed
        // apps to be written and both spaces to be loaded.
        List<WorkspaceItemInfo> items = data.getAllItems();

        CustomWidgetInfo clock = null;
        List<String> shortcuts = new ArrayList<String>();
        for (WorkspaceItemInfo item : items) {
            if (item instanceof CustomWidgetInfo) clock = (CustomWidgetInfo) item;
            if (item instanceof ShortcutInfo) {
                shortcuts.add(item.container + " " + item.screen + " " + item.cellX + " " + item.cellY + " " + item.visible + " " + item.title);
            }
        }
        assertEquals("com.valvatec.launcher.ui.widget.clockwidget.DigitalClockWidget", clock.providerName.getClassName());
        // The clock must sit on page 0 at cell (0,0), 4 cells wide and 2 high, and be visible.
        assertEquals("clock_widget 0 0 0 4 2 1", clock.maskLayoutName + " " + clock.screen + " " + clock.cellX + " " + clock.cellY
                + " " + clock.spanX + " " + clock.spanY + " " + clock.visible);
        // The private space's presets (visible 0), the dock in its XML order, the other apps by name from row 3.
        assertTrue(shortcuts.contains("-100 0 0 0 0 " + app().getString(R.string.mask_app)));
        assertTrue(shortcuts.contains("-100 0 1 0 0 " + app().getString(R.string.mask_image)));
        assertTrue(shortcuts.contains("-100 0 2 0 0 " + app().getString(R.string.mask_video)));
        assertTrue(shortcuts.contains("-100 0 3 0 0 " + app().getString(R.string.mask_file)));
        // Container -200 holds the dock: dialer at x 0 and browser at x 3.
        assertTrue(shortcuts.contains("-200 0 0 0 1 dialer"));
        assertTrue(shortcuts.contains("-200 0 3 0 1 browser"));
        assertTrue(shortcuts.contains("-100 0 0 3 1 compass"));
        assertTrue(shortcuts.contains("-100 0 1 3 1 notes"));
        // Four presets, two dock apps and two other apps make 8, so no app is added twice.
        assertEquals(8, shortcuts.size());
    }

    @Test
    public void packageBroadcastsUpdateTheRowsAndTellTheListeners() throws Exception {
        // Loads first, so the broadcasts below act on data that is already loaded.
        data.getAllItems();

        Host.installApps("com.example.clock");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.clock")));
        // Handling is asynchronous, hence idleUntil; type 0 marks an added app.
        assertTrue(idleUntil(() -> events.contains("0 com.example.clock")));
        // Compass holds (0,3) and notes holds (1,3), so the new app takes x 2 on row 3; the title
        // is not checked.
        assertTrue(row("com.example.clock").startsWith("-100 0 2 3 1 "));

        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.Main"))
                .nonLocalizedLabel = "Notebook";
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.notes")));
        assertTrue(idleUntil(() -> events.contains("2 com.example.notes")));
        // The relabelled app keeps its cell; only the stored title changes.
        assertTrue(idleUntil(() -> "-100 0 1 3 1 Notebook".equals(row("com.example.notes"))));

        uninstall("com.example.compass");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.compass")));
        // Type 1 marks a removal, and the row is then deleted.
        assertTrue(idleUntil(() -> events.contains("1 com.example.compass")));
        assertTrue(idleUntil(() -> row("com.example.compass") == null));
    }

    @Test
    public void arrangeItemMovesAnAppToTheFirstFreeCellOfTheOtherSpace() throws Exception {
        ShortcutInfo dialer = item("dialer");

        // Index 0 sends the app to the private space, where it is stored with visible 0.
        data.arrangeItem(0, dialer);
        // Rows 0-2 of the first page are kept for the presets: the hidden app goes to row 3.
        assertTrue(idleUntil(() -> "-100 0 0 3 0 dialer".equals(row("com.android.dialer"))));

        data.arrangeItem(1, dialer);
        // Back in the normal space, row 3 already holds compass at x 0 and notes at x 1, so the
        // dialer lands at x 2 on the page rather than in the dock.
        assertTrue(idleUntil(() -> "-100 0 2 3 1 dialer".equals(row("com.android.dialer"))));
    }

    @Test
    public void removingOrMovingAPageRenumbersOnlyThatSpace() throws Exception {
        ShortcutInfo compass = item("compass"), notes = item("notes"), dialer = item("dialer");
        data.arrangeItem(0, dialer);
        data.updateItemLocation(compass, -100, 1, 0, 0);
        data.updateItemLocation(notes, -100, 2, 0, 0);
        // Dialer is still in the private space (visible 0) but now shares page number 2 with
        // notes.
        data.updateItemLocation(dialer, -100, 2, 1, 0);
        LauncherSettings.screenCount = 3;
        LauncherSettings.maxScreens = 3;

        // Deleting normal page 1 deletes compass's row. Notes moves from page 2 to 1, while the
        // private dialer keeps page 2.
        data.removeScreen(1, new ArrayList<FolderInfo>());
        assertTrue(idleUntil(() -> row("com.example.compass") == null));
        assertTrue(idleUntil(() -> "-100 1 0 0 1 notes".equals(row("com.example.notes"))));
        assertEquals("-100 2 1 0 0 dialer", row("com.android.dialer"));

        // Swapping normal pages 1 and 0 brings notes to page 0 and sends the clock to page 1.
        data.moveScreen(1, 0);
        assertTrue(idleUntil(() -> "-100 0 0 0 1 notes".equals(row("com.example.notes"))));
        assertEquals("-100 2 1 0 0 dialer", row("com.android.dialer"));
        // The normal space's first page (the clock) moved over; the private space's presets stayed.
        assertEquals("1 0 0 0 0", screens("itemType=5 or isPreset=1"));
    }

    @Test
    public void reloadDropsDuplicateRowsAndOnceStorageIsScannedTheRowsOfRemovedApps() throws Exception {
        ContentValues copy = new ContentValues();
        // Copies notes' row with a different cellX, giving two rows for one package.
        item("notes").writeToValues(copy, app());
        copy.put("cellX", 2);
        app().getContentResolver().insert(LauncherContract.Favorites.WRITE_URI, copy);
        // No broadcast is sent, so only the reload can notice the missing app.
        uninstall("com.example.compass");

        data.refreshItems();
        // The dropped duplicate is reported as one removal of notes; compass is not reported.
        assertEquals("[1 com.example.notes]", events.toString());
        assertEquals("0", screens("pkgname='com.example.notes'"));
        // Storage not scanned yet: an app that is missing may only be on a card not mounted yet.
        assertTrue(row("com.example.compass") != null);

        LauncherApplication.sdcardScanned = true;
        // With the storage flag set, this load deletes the row of the uninstalled app.
        data.getAllItems();
        assertNull(row("com.example.compass"));

        // Page -1, where an app installed onto a full desktop is stored, does not stop the reload.
        ContentValues full = new ContentValues();
        full.put("screen", -1);
        // Moves every notes row to page -1.
        app().getContentResolver().update(LauncherContract.Favorites.WRITE_URI, full, "pkgname=?", new String[] {"com.example.notes"});
        data.refreshItems();
        // The item is still loaded and keeps page -1.
        assertEquals(-1, item("notes").screen);
    }
}
