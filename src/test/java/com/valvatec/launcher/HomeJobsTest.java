/*
 * Robolectric tests that drive the launcher's home activity the way a user would and check what it
 * shows and starts. Each test begins from a fresh process, since newProcess runs before it. start
 * or startFirstTime then installs the APPS packages, signs in and presses home, so every workspace
 * lookup must come after one of them. The tests act through the touch helpers at the bottom, key
 * events, broadcasts or lifecycle calls, and check views, started intents, shadowed system
 * services and the favorites table. The touch helpers build one gesture from a DOWN, MOVE events
 * 16 ms apart and an UP, all sharing one down time, so the workspace sees real speed and distance.
 */
package com.valvatec.launcher;

import static com.valvatec.Host.app;
import static com.valvatec.Host.frames;
import static com.valvatec.Host.idle;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.HomeScreen.find;
import static com.valvatec.HomeScreen.loaded;
import static com.valvatec.HomeScreen.pressHome;
import static com.valvatec.HomeScreen.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.ISearchManager;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.Host;
import com.valvatec.StandIn;
import com.valvatec.files.PhotosShowActivity;
import com.valvatec.launcher.activity.AppSettingsActivity;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.CustomWidgetInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.db.LauncherContract;
import com.valvatec.launcher.receiver.DevicePolicyReceiver;
import com.valvatec.launcher.ui.common.BubbleTextView;
import com.valvatec.launcher.ui.dragdrop.DragLayer;
import com.valvatec.launcher.ui.homeview.CellLayout;
import com.valvatec.launcher.ui.homeview.DockBarItem;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.widget.ErrorHostView;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.user.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home screen: login gate, pages/dock/dots from the database, page swipes, launching, the quick-settings drawer, keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeJobsTest {

    /** Four dock apps and nine others: page 0 has two free rows under the clock, so "music" (last by label) goes to page 1. */
    static final String[] APPS = {"com.android.dialer", "com.android.contacts", "com.android.mms", "com.android.browser",
            "com.android.camera", "com.android.calendar", "com.android.music", "com.android.gallery3d",
            "com.example.a1", "com.example.a2", "com.example.a3", "com.example.a4", "com.example.a5"};

    @Before
    public void newProcess() throws Exception {
        // Each test is a new app process: the data singleton of an earlier test goes before the app starts (it
        // receives the package broadcasts), and the normal space shows.
        Host.newProcess();
    }

    /**
     * An empty user id counts as signed out: the launcher must finish at once and hand over to
     * LoginActivity.
     */
    @Test
    public void notSignedInGoesToLogin() throws Exception {
        // Only the stored user id is cleared, and startFirstTime is not called, so no sign-in
        // happens before pressHome.
        new AppPreferences(app()).setUserId("");
        Launcher launcher = pressHome();

        assertTrue(launcher.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares the rendered workspace, dock and page dots with what the favorites table holds
     * after a normal start.
     */
    @Test
    public void homeShowsItemsOfDatabaseDockAndDots() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);

        // Every workspace row of the normal space in the database has its view on its page and cell.
        int pages = 0, rows = 0;
        // The raw selection filters on the container and visible columns. The counts asserted
        // below follow from exactly this filter.
        try (Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI, null,
                "container = -100 AND visible = 1", null, null)) {
            while (c.moveToNext()) {
                // viewOf searches every page for a view tagged with this _id, so a view placed on
                // the wrong page is still found and the parent check below catches it.
                View view = viewOf(workspace, c.getLong(c.getColumnIndexOrThrow("_id")));
                assertNotNull("no view for " + c.getString(c.getColumnIndexOrThrow("title")), view);
                int screen = c.getInt(c.getColumnIndexOrThrow("screen"));
                // The screen column indexes the workspace children directly, so database page n
                // must be child view n.
                assertEquals(workspace.getChildAt(screen), view.getParent());
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
                assertEquals(c.getInt(c.getColumnIndexOrThrow("cellX")), lp.cellX);
                assertEquals(c.getInt(c.getColumnIndexOrThrow("cellY")), lp.cellY);
                // pages is the highest screen index plus one. For example, rows on screens 0 and 1
                // give 2.
                pages = Math.max(pages, screen + 1);
                rows++;
            }
        }
        assertEquals(10, rows); // the clock and nine apps
        assertEquals(2, pages);
        // The workspace may hold no empty pages beyond those the database names.
        assertEquals(pages, workspace.getChildCount());
        View clock = ((ViewGroup) workspace.getChildAt(0)).getChildAt(0); // spans the top of page 0
        assertTrue(clock instanceof ErrorHostView && clock.getTag() instanceof CustomWidgetInfo);
        // The clock must span roughly the display width. The delta of 40 px lets it be a little
        // narrower or wider.
        assertEquals(launcher.getResources().getDisplayMetrics().widthPixels, clock.getWidth(), 40);
        assertNotNull(find(workspace, "camera"));
        assertNotNull(find(workspace, "music"));
        // The mask_image preset must be absent in the normal space. It appears only after a
        // privacy refresh, as tapOnPresetOpensAppsOwnScreen shows.
        assertNull(find(workspace, app().getString(R.string.mask_image)));

        // The dock holds the default dock packages in their order, not on the pages.
        assertEquals(Arrays.asList("dialer", "contacts", "mms", "browser"), dockTitles(launcher));
        // Dock apps are not repeated as icons on the pages.
        assertNull(find(workspace, "dialer"));

        // One dot a page, the shown page's selected.
        ViewGroup dots = (ViewGroup) launcher.findViewById(R.id.home_indicator);
        // One dot per page, so the count must equal the two pages found above.
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        assertFalse(dots.getChildAt(1).isSelected());
    }

    /**
     * Checks that a swipe turns the page with the effect set in DbStats, and that loop mode wraps
     * from the last page to the first.
     */
    @Test
    public void swipeTurnsPagesWithChosenEffectAndLoops() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        // The settings are written after the launcher has started. The test therefore expects the
        // workspace to read them at swipe time, not only at start.
        new DbStats(app()).setEffectType(2); // fade, as chosen in the effect list
        new DbStats(app()).setWorkspaceLoop(true);
        View first = workspace.getChildAt(0), second = workspace.getChildAt(1);

        // Lowest alpha seen per page, starting at 1 (opaque). The lambda runs after every frame of
        // the swipe, so the values end as the minimum over the whole animation.
        float[] lowest = {1, 1};
        swipe(launcher, -1, () -> {
            lowest[0] = Math.min(lowest[0], first.getAlpha());
            lowest[1] = Math.min(lowest[1], second.getAlpha());
        });
        assertEquals(1, workspace.getCurrentScreen());
        // One page is 360 px wide: the w360dp qualifier at the default mdpi density gives 360 px,
        // so page 1 begins at scroll x 360.
        assertEquals(360, workspace.getScrollX());
        assertTrue(lowest[0] < 0.9f && lowest[1] < 0.9f); // both pages faded while the page turned
        // Once the snap ends, the shown page must be fully opaque again.
        assertEquals(1f, second.getAlpha(), 0.01f);
        ViewGroup dots = (ViewGroup) launcher.findViewById(R.id.home_indicator);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());

        // Past the last page the loop comes back to the first.
        swipe(launcher, -1);
        assertEquals(0, workspace.getCurrentScreen());
        // Looping lands exactly on page 0's scroll position, not on an offset past the end.
        assertEquals(0, workspace.getScrollX());
        assertTrue(dots.getChildAt(0).isSelected());

        // Another effect chosen: the pages the fade left transparent show again.
        new DbStats(app()).setEffectType(3); // cube
        swipe(launcher, -1);
        assertEquals(1, workspace.getCurrentScreen());
        // Switching to the cube effect must undo the alpha the fade effect left on the pages.
        assertEquals(1f, second.getAlpha(), 0.01f);
    }

    /**
     * Checks that a tap on an empty part of the pages is passed to the wallpaper.
     */
    @Test
    public void tapOnEmptyPlaceTapsWallpaper() throws Exception {
        Launcher launcher = start();

        // (180, 300) lies in an empty row of page 0. A DOWN then an UP with no MOVE is a tap,
        // which the workspace hands to WallpaperManager and the shadow records.
        touch(launcher, 180, 300, MotionEvent.ACTION_DOWN);
        touch(launcher, 180, 300, MotionEvent.ACTION_UP);

        List<ShadowWallpaperManager.WallpaperCommandRecord> commands =
                shadowOf(app().getSystemService(WallpaperManager.class)).getWallpaperCommandRecords();
        // Exactly one command is expected, so the DOWN alone must send nothing.
        assertEquals(1, commands.size());
        assertEquals(WallpaperManager.COMMAND_TAP, commands.get(0).action);
        assertEquals(180, commands.get(0).x);
        assertEquals(300, commands.get(0).y);
    }

    /**
     * Checks that moving keyboard focus past the edge of a page turns to the neighbouring page.
     */
    @Test
    public void focusMovedPastPageEdgeTurnsPage() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        View lastOnPage = find(workspace, "gallery3d"); // the right-most icon of page 0's last row

        // dispatchUnhandledMove returns true when the workspace takes the focus move itself
        // instead of leaving it unhandled.
        assertTrue(workspace.dispatchUnhandledMove(lastOnPage, View.FOCUS_RIGHT));
        // 600 ms of frames lets the page snap finish before the current screen is read.
        frames(launcher, 600);
        assertEquals(1, workspace.getCurrentScreen());

        assertTrue(workspace.dispatchUnhandledMove(find(workspace, "music"), View.FOCUS_LEFT));
        frames(launcher, 600);
        assertEquals(0, workspace.getCurrentScreen());
    }

    @Test
    public void updatedAppGetsItsNewLabelOnItsIcon() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.android.camera").applicationInfo.nonLocalizedLabel = "Camera 2";
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.camera", "com.android.camera.Main")).nonLocalizedLabel = "Camera 2";

        // The PACKAGE_CHANGED broadcast carries a package: URI naming the app. The data singleton
        // receives it, as the comment in newProcess notes.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", "com.android.camera", null)));

        // The relabel happens asynchronously, so the test waits until the new title shows up
        // rather than checking at once.
        assertTrue(idleUntil(() -> find(workspace, "Camera 2") != null));
        // The old label must be gone, not shown next to the new one.
        assertNull(find(workspace, "camera"));
    }

    @Test
    public void pressedIconGlowsUntilReleased() throws Exception {
        Launcher launcher = start();
        BubbleTextView icon = (BubbleTextView) find(workspace(launcher), "camera");
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // The touch point is the horizontal centre of the icon and a third of its height down,
        // well inside the view's bounds.
        float x = at[0] + icon.getWidth() / 2f, y = at[1] + icon.getHeight() / 3f;

        touch(launcher, x, y, MotionEvent.ACTION_DOWN);
        frames(launcher, 150); // the press shows after the tap timeout
        assertTrue(icon.isPressed());
        assertNotNull(icon.getPressBitmap());
        // pressedView reads DragLayer's private field by reflection. The field must point at the
        // icon while it is held and be cleared on release.
        assertEquals(icon, pressedView(launcher));

        touch(launcher, x, y, MotionEvent.ACTION_UP);
        frames(launcher, 100);
        assertNull(icon.getPressBitmap());
        assertNull(pressedView(launcher));
    }

    @Test
    public void tapOnIconOrDockItemLaunchesApp() throws Exception {
        Launcher launcher = start();
        // Clears the activities started during startup, so getNextStartedActivity returns the one
        // the click starts.
        shadowOf(launcher).clearNextStartedActivities();

        find(workspace(launcher), "camera").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.camera", "com.android.camera.Main"), started.getComponent());
        // The launched app must run in its own task and receive the icon's screen bounds as source
        // bounds.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(started.getSourceBounds());

        // Dock items launch their app the same way workspace icons do.
        dockItem(launcher, "mms").performClick();
        started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.mms", "com.android.mms.Main"), started.getComponent());
    }

    /**
     * Checks that the private preset icon opens the app's own photo screen rather than an outside
     * app.
     */
    @Test
    public void tapOnPresetOpensAppsOwnScreen() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        LauncherSettings.isConfigured = true; // as the private gesture sets it before the refresh
        // The refresh broadcast with privacy=true makes the workspace show the private items. The
        // test waits for the mask_image preset before tapping it.
        app().sendBroadcast(new Intent("com.valvatec.action.homeview.refresh").putExtra("privacy", true));
        assertTrue(idleUntil(() -> find(workspace, app().getString(R.string.mask_image)) != null));
        shadowOf(launcher).clearNextStartedActivities();

        find(workspace, app().getString(R.string.mask_image)).performClick();

        // Host.next returns the next started activity as a live instance, so its class can be
        // compared directly.
        Activity photos = Host.next(launcher);
        assertEquals(PhotosShowActivity.class, photos.getClass());
    }

    /**
     * Checks both ways of opening the quick-settings drawer: the first-start intro and a swipe up
     * on the pages.
     */
    @Test
    public void swipeUpOrIntroOpensDrawer() throws Exception {
        // startFirstTime skips marking the intro as seen, so the intro overlay is showing.
        Launcher launcher = startFirstTime();
        View intro = launcher.findViewById(R.id.user_intro_layout);
        assertEquals(View.VISIBLE, intro.getVisibility()); // the first start shows the intro over the home screen

        // A single DOWN on the intro is enough to open the drawer and hide the intro.
        touch(launcher, 180, 300, MotionEvent.ACTION_DOWN);
        assertTrue(launcher.isDrawerOpen());
        assertEquals(View.GONE, intro.getVisibility());
        launcher.onBackPressed();
        assertFalse(launcher.isDrawerOpen());

        // The intro is not shown again; a swipe up on the pages opens the drawer.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(launcher);
        assertEquals(View.GONE, intro.getVisibility());
        swipeUp(launcher);
        assertTrue(launcher.isDrawerOpen());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.drawer_bg).getVisibility());
    }

    /**
     * Checks that the lock switch first asks for device-admin rights and locks the screen only
     * once they are granted.
     */
    @Test
    public void lockSwitchAsksForAdminThenLocks() throws Exception {
        Launcher launcher = openDrawer();
        shadowOf(launcher).clearNextStartedActivities();
        // The admin component is built from DevicePolicyReceiver, the receiver the launcher names
        // in its request.
        ComponentName admin = new ComponentName(app(), DevicePolicyReceiver.class);

        // Without an active admin, the click starts the system's add-admin screen with the
        // explanation text instead of locking.
        launcher.findViewById(R.id.lock_switch).performClick();
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(app().getString(R.string.preference_gesture_doubleclick_lock),
                asked.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // Once the shadow reports the admin as active, the same click must lock the keyguard.
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        launcher.findViewById(R.id.lock_switch).performClick();
        assertTrue(app().getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    /**
     * Checks that the advance switch kills background apps, shows a toast and becomes clickable
     * again.
     */
    @Test
    public void advanceSwitchKillsBackgroundApps() throws Exception {
        Launcher launcher = openDrawer();
        ActivityManager am = app().getSystemService(ActivityManager.class);
        // A running process for the music app with pid 1234. pkgList names its package, which the
        // shadow ActivityManager reports back through getBackgroundPackage after
        // killBackgroundProcesses.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.android.music", 1234, null);
        process.pkgList = new String[] {"com.android.music"};
        shadowOf(am).setProcesses(Arrays.asList(process));
        View button = launcher.findViewById(R.id.advance_switch);

        button.performClick();
        // 1500 ms of frames lets any delayed work, the toast and the re-enabling of the button
        // run.
        frames(launcher, 1500);

        assertEquals("com.android.music", shadowOf(am).getBackgroundPackage());
        assertEquals(app().getString(R.string.kill_bg_process), ShadowToast.getTextOfLatestToast());
        // The button must be clickable again after the work, so it can be pressed a second time.
        assertTrue(button.isClickable());
    }

    /**
     * Checks that the wifi switch toggles wifi in both directions and that its icon follows the
     * state.
     */
    @Test
    public void wifiSwitchTogglesWifi() throws Exception {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        // Wifi is turned off before the launcher starts, so the drawer opens with the switch in
        // its off state.
        wifi.setWifiEnabled(false);
        Launcher launcher = openDrawer();
        ImageView button = (ImageView) launcher.findViewById(R.id.wifi_switch);
        // The shadow drawable reports the resource it was created from, which identifies the on or
        // off icon.
        int off = shadowOf(button.getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.ic_wifi_switch, off);

        button.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_switch_pressed, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.ic_wifi_switch, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks that the more-settings entry opens the system settings in a new task.
     */
    @Test
    public void moreSettingsOpensSystemSettings() throws Exception {
        Launcher launcher = openDrawer();
        shadowOf(launcher).clearNextStartedActivities();

        launcher.findViewById(R.id.more_settings).performClick();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Checks that the brightness bar starts at the stored brightness and writes a new value to
     * both the window and the system setting.
     */
    @Test
    public void brightnessBarSetsScreenBrightness() throws Exception {
        // The brightness is stored before the drawer opens, so the bar's first progress value must
        // come from it.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 40);
        Launcher launcher = openDrawer();
        SeekBar bar = (SeekBar) launcher.findViewById(R.id.seekBar);
        // The bar's range matches the 0–255 range of the system brightness setting.
        assertEquals(255, bar.getMax());
        assertEquals(40, bar.getProgress());

        bar.setProgress(204);

        // The window takes brightness as a fraction: 204 / 255 = 0.8.
        assertEquals(204 / 255f, launcher.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(204, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /**
     * Checks that the wallpaper switch closes the drawer and offers the wallpaper pickers through
     * a chooser.
     */
    @Test
    public void wallpaperSwitchOffersWallpaperPickers() throws Exception {
        Launcher launcher = openDrawer();
        shadowOf(launcher).clearNextStartedActivities();

        launcher.findViewById(R.id.wallpaper_switch).performClick();

        // The drawer must be closed before the chooser appears.
        assertFalse(launcher.isDrawerOpen());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser wraps the real request: its EXTRA_INTENT holds the set-wallpaper intent.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(app().getText(R.string.chooser_wallpaper), started.getCharSequenceExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Checks that the settings switch closes the drawer and opens the app's own settings screen.
     */
    @Test
    public void settingsSwitchOpensAppSettings() throws Exception {
        Launcher launcher = openDrawer();
        shadowOf(launcher).clearNextStartedActivities();

        launcher.findViewById(R.id.settings_switch).performClick();

        assertFalse(launcher.isDrawerOpen());
        Activity settings = Host.next(launcher);
        assertEquals(AppSettingsActivity.class, settings.getClass());
    }

    /**
     * Checks that typing a letter on the home screen starts a global search with that letter as
     * the query.
     */
    @Test
    public void typingStartsSearch() throws Exception {
        // The phone's search app, as the system search service names it.
        ComponentName search = new ComponentName("com.example.search", "com.example.search.Search");
        // Registers a dynamic proxy as the search binder service before the launcher starts. The
        // proxy answers getGlobalSearchActivity with the search component and returns null for
        // every other method.
        ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager.class, (ISearchManager) Proxy.newProxyInstance(
                ISearchManager.class.getClassLoader(), new Class<?>[] {ISearchManager.class},
                (proxy, method, args) -> method.getName().equals("getGlobalSearchActivity") ? search : null));
        Launcher launcher = start();
        shadowOf(launcher).clearNextStartedActivities();

        // onKeyDown must return true, meaning the launcher consumed the key to start the search.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)));

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, started.getAction());
        assertEquals(search, started.getComponent());
        // The query is the lower-case character the key types, not the key code's name.
        assertEquals("c", started.getStringExtra(SearchManager.QUERY));

        // The next letter starts a search of its own, without the one handed on before.
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_W, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W)));
        assertEquals("w", shadowOf(launcher).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
    }

    /**
     * Checks that a home intent returns to the default page and that a home intent with the exit
     * extra finishes the launcher.
     */
    @Test
    public void homeGoesToDefaultPageAndExitFinishes() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        // Move to page 1 first, so the return to page 0 can be seen.
        swipe(launcher, -1);
        assertEquals(1, workspace.getCurrentScreen());

        // A plain home intent while the launcher is already in front scrolls back to page 0.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(launcher,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        frames(launcher, 600);
        assertEquals(0, workspace.getCurrentScreen());
        assertEquals(0, workspace.getScrollX());
        assertFalse(launcher.isFinishing());

        // The same intent with exit=true finishes the activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(launcher,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).putExtra("exit", true));
        assertTrue(launcher.isFinishing());
    }

    /**
     * Checks that Back closes the drawer first and only then returns to the default page, without
     * ever finishing the launcher.
     */
    @Test
    public void backClosesDrawerThenGoesToDefaultPage() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        swipe(launcher, -1);
        // The drawer is opened while page 1 is showing, so the two presses of Back can be told
        // apart.
        swipeUp(launcher);
        assertTrue(launcher.isDrawerOpen());

        // The first Back only closes the drawer and keeps page 1.
        launcher.onBackPressed();
        frames(launcher, 600);
        assertFalse(launcher.isDrawerOpen());
        assertEquals(1, workspace.getCurrentScreen());

        // The second Back returns to page 0 and must not finish the launcher.
        launcher.onBackPressed();
        frames(launcher, 600);
        assertEquals(0, workspace.getCurrentScreen());
        assertFalse(launcher.isFinishing());
    }

    /**
     * Checks that a locale change relabels the icons on screen and stores the new labels.
     */
    @Test
    public void localeChangeRelabelsApps() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        // In the new language the camera app is called "Kamera".
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("com.android.camera").applicationInfo.nonLocalizedLabel = "Kamera";
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.camera", "com.android.camera.Main")).nonLocalizedLabel = "Kamera";

        // The locale broadcast is the only trigger here: the package itself is not reported as
        // changed.
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();

        assertNull(find(workspace, "camera"));
        assertNotNull(find(workspace, "Kamera"));
        // Clearing the singleton makes title() build a fresh instance, so the check reads what was
        // stored, not only what is shown.
        Host.resetStatic(AllDataManager.class, "instance", null); // read back from the database
        assertTrue(idleUntil(() -> title("com.android.camera").equals("Kamera")));
    }

    /**
     * Checks that the launcher warns when it is not the default home and that the dialog's left
     * button opens the home settings.
     */
    @Test
    public void notDefaultHomeDialogLeadsToChoosingHome() throws Exception {
        // The second home app must exist before start, so the launcher's default-home check finds
        // two candidates.
        anotherHomeApp();
        Launcher launcher = start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is two string resources joined with nothing between them.
        assertEquals(app().getString(R.string.not_default_launcher) + app().getString(R.string.default_launcher_way_2),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // start() has marked the intro as seen, so it stays hidden behind the dialog.
        assertEquals(View.GONE, launcher.findViewById(R.id.user_intro_layout).getVisibility());
        shadowOf(launcher).clearNextStartedActivities();

        dialog.findViewById(R.id.btnLeft).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // The action is compared as a literal string.
        assertEquals("android.settings.HOME_SETTINGS", started.getAction());
    }

    // ---- rules the jobs rest on

    @Test
    public void pagesStopAtEndsWithoutLoopAndShortDragSnapsBack() throws Exception {
        // Checks that without loop mode the pages stop at both ends, and that a short slow drag
        // snaps back to the page it started from.
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        // Loop mode off, so neither end wraps around.
        new DbStats(app()).setWorkspaceLoop(false);
        View first = workspace.getChildAt(0);

        // Largest Y rotation of the first page seen over the frames of the swipe.
        float[] tilt = {0};
        // Direction 1 moves the finger to the right, which asks for a page before page 0.
        swipe(launcher, 1, () -> tilt[0] = Math.max(tilt[0], first.getRotationY())); // before the first page
        assertEquals(0, workspace.getCurrentScreen());
        assertEquals(0, workspace.getScrollX());
        // The lean must be clearly visible (over 5 degrees) but no more than 24 degrees.
        assertTrue(tilt[0] > 5 && tilt[0] <= 24); // the first page leans away while pulled past the edge
        assertEquals(0f, first.getRotationY(), 1f); // and stands upright again (the last frame may leave a trace of a degree)

        swipe(launcher, -1);
        // A second left swipe from the last page must not go further.
        swipe(launcher, -1); // past the last page
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(360, workspace.getScrollX());

        // A slow drag of less than a third of a page (the pages follow the finger at 1.5 times its way) puts the page back.
        long down = SystemClock.uptimeMillis();
        Host.touch(launcher, MotionEvent.ACTION_DOWN, 100, 300, down);
        for (int i = 1; i <= 10; i++) {
            frames(launcher, 50);
            Host.touch(launcher, MotionEvent.ACTION_MOVE, 100 + i * 5, 300, down);
        }
        frames(launcher, 50);
        // The finger moves right, so scroll x falls from 360. A value under 330 proves the page
        // followed the finger by more than 30 px.
        assertTrue(workspace.getScrollX() < 330);
        // The UP shares the same down time, so it ends this gesture. After the snap, scroll x is
        // back at 360.
        Host.touch(launcher, MotionEvent.ACTION_UP, 150, 300, down);
        frames(launcher, 600);
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(360, workspace.getScrollX());
    }

    /**
     * Checks which switches the normal-space drawer shows, and that the drawer closes on a touch
     * outside it or when the launcher is left.
     */
    @Test
    public void drawerShowsNormalSpaceSwitchesAndClosesOnOutsideTouchOrLeaving() throws Exception {
        Launcher launcher = openDrawer();
        // Mobile data cannot be switched by apps on this release; the way back to normal is for the private space.
        assertEquals(View.GONE, launcher.findViewById(R.id.gps_switch).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.mode_switch).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.screen_switch).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.launcher_gesture_view).getVisibility());

        // A DOWN at (5, 5) on the dimmed background, outside the panel, is enough to close the
        // drawer and hide the background.
        launcher.findViewById(R.id.drawer_bg).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(launcher.isDrawerOpen());
        assertEquals(View.GONE, launcher.findViewById(R.id.drawer_bg).getVisibility());

        swipeUp(launcher);
        assertTrue(launcher.isDrawerOpen());
        // Pause then stop, as when another app comes to the front, must close the drawer.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(launcher);
        assertFalse(launcher.isDrawerOpen());
    }

    /**
     * Checks that keys which type no character return false and start no search.
     */
    @Test
    public void keysThatTypeNothingStartNoSearch() throws Exception {
        Launcher launcher = start();
        shadowOf(launcher).clearNextStartedActivities();

        assertFalse(launcher.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
        assertFalse(launcher.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));

        // No activity was started by either key.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Checks that a home intent from the home chooser, or one arriving while the launcher returns
     * from another app, keeps the current page.
     */
    @Test
    public void homeFromAnotherAppOrFromChoosingHomeKeepsPage() throws Exception {
        Launcher launcher = start();
        Workspace workspace = workspace(launcher);
        swipe(launcher, -1);

        // The home chooser (HomeReset) sends its own home intent: ignored.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(launcher,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).putExtra("from_set_default", true));
        frames(launcher, 600);
        assertEquals(1, workspace.getCurrentScreen());

        // Home pressed in another app brings the launcher back on the page it showed.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(launcher);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(launcher,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(launcher);
        frames(launcher, 600);
        assertEquals(1, workspace.getCurrentScreen());
        assertFalse(launcher.isFinishing());
    }

    /**
     * Checks that cancelling the not-default dialog starts nothing and leaves the first-start
     * intro showing.
     */
    @Test
    public void notDefaultHomeDialogCancelledShowsIntro() throws Exception {
        // As before, the second home app must exist before the launcher starts.
        anotherHomeApp();
        Launcher launcher = startFirstTime();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(launcher).clearNextStartedActivities();

        // The right button only dismisses the dialog and starts no activity.
        dialog.findViewById(R.id.btnRight).performClick();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // startFirstTime never marked the intro as seen, so it shows once the dialog is gone.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.user_intro_layout).getVisibility());
    }

    // ---- the app as a signed-in user starts it

    /** Started by a user who has seen the intro. */
    static Launcher start() throws Exception {
        // Recording the intro as seen before startFirstTime is the only difference between the two
        // start paths.
        new AppPreferences(app()).markUserIntroUpCallPanelShown();
        return startFirstTime();
    }

    /**
     * Installs the apps, signs in, presses home and waits for the pages to fill, in that order,
     * because the launcher loads its pages from the installed apps when it starts.
     */
    static Launcher startFirstTime() throws Exception {
        Host.installApps(APPS);
        StandIn.signIn("home@example.org", "secret123");
        // loaded is given "music", the app the APPS comment puts on page 1, and returns the
        // launcher. The tests treat every item as present after this call.
        Launcher launcher = loaded(pressHome(), "music");
        frames(launcher, 32); // the screen draws what it shows
        return launcher;
    }

    /** Another home app is installed and none is chosen: the launcher is not the default home. */
    static void anotherHomeApp() {
        // anotherHomeApp registers a second activity that answers the home intent, so home
        // resolution sees two candidates and none is chosen.
        ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(other);
        // The filter has MAIN with the HOME and DEFAULT categories, the combination a home
        // activity resolves by.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(other, home);
    }

    /** Started, the drawer opened by a swipe up. */
    static Launcher openDrawer() throws Exception {
        Launcher launcher = start();
        swipeUp(launcher);
        assertTrue(launcher.isDrawerOpen());
        return launcher;
    }

    /** A finger put down or lifted at once, and what it posts run. */
    static void touch(Activity activity, float x, float y, int action) {
        Host.touch(activity, action, x, y, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger up the middle of the pages (an empty row of page 0). */
    static void swipeUp(Activity activity) {
        // swipeUp moves the finger 180 px upward (y 300 to 120) at fixed x, then draws 300 ms of
        // frames for the drawer to open.
        move(activity, 180, 300, 180, 120, () -> { });
        frames(activity, 300);
    }

    /** A quick horizontal swipe across the middle of the pages (direction -1: finger to the left, to the next page). */
    static void swipe(Activity activity, int direction) {
        swipe(activity, direction, () -> { });
    }

    /** The same, running onFrame after each frame drawn while the finger moves and the page snaps. */
    static void swipe(Activity activity, int direction, Runnable onFrame) {
        // A left swipe (-1) runs from x 300 to 60, a right swipe from 60 to 300: 240 px in six
        // steps of 40 px, 16 ms apart, fast enough to fling.
        float from = direction < 0 ? 300 : 60, to = direction < 0 ? 60 : 300;
        move(activity, from, 300, to, 300, onFrame);
        // 40 frames of 16 ms (640 ms) let the page snap finish, with onFrame sampling each frame.
        for (int i = 0; i < 40; i++) {
            frames(activity, 16);
            onFrame.run();
        }
    }

    /** A finger moved from (x0, y0) to (x1, y1) over six frames and lifted, running onFrame after each frame. */
    static void move(Activity activity, float x0, float y0, float x1, float y1, Runnable onFrame) {
        // One down time is reused for the DOWN, every MOVE and the UP, so the view sees them as a
        // single gesture.
        long down = SystemClock.uptimeMillis();
        Host.touch(activity, MotionEvent.ACTION_DOWN, x0, y0, down);
        for (int i = 1; i <= 6; i++) {
            frames(activity, 16);
            onFrame.run();
            // Each step moves a sixth of the way. For example, with x0 = 300, x1 = 60 and i = 3:
            // 300 + (-240) * 3 / 6 = 180.
            Host.touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6, down);
        }
        // The UP follows the last MOVE with no frame between, so the release speed stays high.
        Host.touch(activity, MotionEvent.ACTION_UP, x1, y1, down);
    }

    static Object pressedView(Activity launcher) throws Exception {
        // Reflection on DragLayer's private pressedView field. It throws NoSuchFieldException if
        // the field is not found.
        java.lang.reflect.Field f = DragLayer.class.getDeclaredField("pressedView");
        f.setAccessible(true);
        return f.get(launcher.findViewById(R.id.drag_layer));
    }

    /**
     * viewOf checks only the direct children of each page and skips views whose tag is not a
     * WorkspaceItemInfo. It returns null when no view carries the id.
     */
    static View viewOf(Workspace workspace, long id) {
        for (int p = 0; p < workspace.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) workspace.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View v = page.getChildAt(i);
                if (v.getTag() instanceof WorkspaceItemInfo && ((WorkspaceItemInfo) v.getTag()).id == id) return v;
            }
        }
        return null;
    }

    static List<String> dockTitles(Activity launcher) {
        List<String> titles = new ArrayList<>();
        ViewGroup dock = (ViewGroup) launcher.findViewById(R.id.dockbar);
        for (int i = 0; i < dock.getChildCount(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(((DockBarItem) dock.getChildAt(i)).getItemInfo().title));
        }
        return titles;
    }

    /**
     * dockItem compares titles with String.valueOf, like dockTitles, and throws AssertionError so
     * a missing item fails the test with its name.
     */
    static View dockItem(Activity launcher, String title) {
        ViewGroup dock = (ViewGroup) launcher.findViewById(R.id.dockbar);
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (title.equals(String.valueOf(((DockBarItem) dock.getChildAt(i)).getItemInfo().title))) return dock.getChildAt(i);
        }
        throw new AssertionError("no dock item " + title);
    }

    static String title(String pkg) {
        // title reads AllDataManager's current instance and returns the first ShortcutInfo for the
        // package. If the singleton was cleared, as at 483, getInstance builds a new one.
        for (WorkspaceItemInfo item : AllDataManager.getInstance(app()).getAllItems()) {
            if (item instanceof ShortcutInfo && pkg.equals(item.packageName)) return String.valueOf(item.title);
        }
        throw new AssertionError("no item " + pkg);
    }
}
