/*
 * Robolectric tests that drive the settings screen, the effect grid, the recommended-apps list and
 * the gesture editor through clicks. Each test then checks what a click leaves behind: values read
 * back through DbStats, static fields of LauncherSettings, row texts, started intents, toasts,
 * dialogs and the gesture file on disk. Network cases point the app at the server StandIn.use
 * selects, whose returned base address prefixes the expected download URLs. They wait with
 * idleUntil for answers that arrive in the background. The gesture tests first store a gesture
 * with enrolZ, open the editor in change mode, draw V, and read the stored box back with
 * savedGestureBox.
 */
package com.valvatec.setting;

import static com.valvatec.Host.app;
import static com.valvatec.Host.appThreadRunning;
import static com.valvatec.Host.idle;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.Host.pass;
import static com.valvatec.launcher.activity.PrivateSpaceJobsTest.EMAIL;
import static com.valvatec.launcher.activity.PrivateSpaceJobsTest.PASSWORD;
import static com.valvatec.launcher.activity.PrivateSpaceJobsTest.Z;
import static com.valvatec.launcher.activity.PrivateSpaceJobsTest.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.HomeScreen;
import com.valvatec.StandIn;
import com.valvatec.launcher.activity.AddGestureActivity;
import com.valvatec.launcher.activity.AppSettingsActivity;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.activity.ShowEffectsActivity;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.user.LoginActivity;
import com.valvatec.user.UserInfoActivity;
import com.valvatec.util.ListDialog;
import com.valvatec.view.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** App settings, the effect grid and the recommended apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsJobsTest {

    /** The new gesture: a "V". */
    static final float[][] V = {{60, 40}, {160, 140}, {260, 40}};

    @Test
    public void pageTurnEffectIsPickedFromTheList() throws Exception {
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.lanucher_layout).performClick();
        // The row opens a ListDialog; pass(100) lets it show and lay out its rows, so
        // getChildAt(4) finds a child view to click.
        pass(100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ListDialog && dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.dailog_list);
        String[] effects = app().getResources().getStringArray(R.array.scroll_effect_list);
        assertEquals(effects.length, list.getAdapter().getCount());
        // Picking row 4 must close the dialog, store 4 as the effect type, set
        // LauncherSettings.rotation to 4 and show the fifth name of scroll_effect_list in the
        // row's label.
        list.performItemClick(list.getChildAt(4), 4, 0);

        assertFalse(dialog.isShowing());
        assertEquals(4, new DbStats(app()).getEffectType());
        assertEquals(4, LauncherSettings.rotation);
        assertEquals(effects[4], ((TextView) settings.findViewById(R.id.scroll_down)).getText().toString());
    }

    @Test
    public void loopAndWallpaperScrollToggle() throws Exception {
        // A launcher that has closed (rotated, restarted) is told of the changes too.
        HomeScreen.newPhone("com.a.music");
        // setup() followed by pause, stop and destroy runs a Launcher through its whole lifecycle,
        // so none is alive when the settings screen starts.
        Robolectric.buildActivity(Launcher.class).setup().pause().stop().destroy();
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        // The starting values are read first, so each check expects the opposite of whatever the
        // stored flags began as; one click per row flips each flag once.
        boolean loop = new DbStats(app()).isWorkspaceLoop();
        boolean slide = new DbStats(app()).isSlideWallpaper();

        settings.findViewById(R.id.loop_scroll_layout).performClick();
        settings.findViewById(R.id.wallpaper_scroll_layout).performClick();

        // Each flip shows in three places: the DbStats value, a LauncherSettings static
        // (hasCustomLayout follows the loop flag, showTitles the wallpaper flag) and the row's
        // checkbox.
        assertEquals(!loop, new DbStats(app()).isWorkspaceLoop());
        assertEquals(!loop, LauncherSettings.hasCustomLayout);
        assertEquals(!loop, ((CheckBox) settings.findViewById(R.id.loop_scroll_check)).isChecked());
        assertEquals(!slide, new DbStats(app()).isSlideWallpaper());
        assertEquals(!slide, LauncherSettings.showTitles);
        assertEquals(!slide, ((CheckBox) settings.findViewById(R.id.wallpaper_scroll_check)).isChecked());
    }

    @Test
    public void gestureIsChangedInTheEditorTheIdentityCheckOpens() throws Exception {
        // enrolZ stores a first gesture, so the editor has one to replace.
        enrolZ();
        AddGestureActivity edit = gestureEditor();
        assertTrue(edit.findViewById(R.id.add_show_gesture).isShown());

        // In change mode the first confirm moves on from showing the current gesture to drawing;
        // the second confirm saves what was drawn.
        edit.findViewById(R.id.confirm).performClick();
        draw(edit, edit.findViewById(R.id.gesture_view), V);
        edit.findViewById(R.id.confirm).performClick();

        assertTrue(edit.isFinishing());
        // V's points span x 60 to 260 and y 40 to 140, so its bounding box is (60, 40, 260, 140);
        // savedGestureBox also demands a single stored gesture, so the old one was replaced, not
        // joined.
        assertEquals(new RectF(60, 40, 260, 140), savedGestureBox());
    }

    @Test
    public void rowsOpenFeedbackAccountAndMarket() throws Exception {
        StandIn.signIn(EMAIL, PASSWORD);
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        // With EMAIL signed in through StandIn, the account row shows that address instead of the
        // signed-out text.
        assertEquals(EMAIL, ((TextView) settings.findViewById(R.id.account_name)).getText().toString());

        settings.findViewById(R.id.feedback_layout).performClick();
        assertEquals(FeedBackActivity.class, next(settings).getClass());
        settings.findViewById(R.id.account_layout).performClick();
        assertEquals(UserInfoActivity.class, next(settings).getClass());
        settings.findViewById(R.id.rate_mask_layout).performClick();
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), market.getDataString());
    }

    @Test
    public void updateCheckOffersTheNewVersion() throws Exception {
        // base is the server's address; the offered APK below is expected under it.
        String base = StandIn.use(app());
        // A screen left before the answer comes shows no dialog.
        AppSettingsActivity left = launch(AppSettingsActivity.class);
        left.findViewById(R.id.soft_update_layout).performClick();
        left.finish();
        // The wait ends only once the answer is stored as the app description and no app thread
        // still runs, so the finished screen has had every chance to show a dialog before the null
        // check.
        assertTrue(idleUntil(() -> !new AppPreferences(app()).getSelfAppDesc().isEmpty() && !appThreadRunning()));
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.soft_update_layout).performClick();
        // On a live screen the same answer opens a CommonDialog whose message starts with the
        // release text.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("Faster vault and a new scroll effect."));
        // btnLeft accepts the offer, which starts a VIEW intent for privacy-1.1.apk under base.
        dialog.findViewById(R.id.btnLeft).performClick();

        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(base + "s/files/privacy-1.1.apk", download.getDataString());
    }

    @Test
    public void effectGridAppliesAnEffect() throws Exception {
        ShowEffectsActivity effects = launch(ShowEffectsActivity.class);
        GridView grid = (GridView) effects.findViewById(R.id.effect_grid_view);
        // pass(100) lets the grid lay out its cells so getChildAt(2) exists.
        pass(100);

        // Clicking cell 2's image applies effect 2: it is stored, copied into
        // LauncherSettings.rotation, the Launcher is started and a success toast shown.
        grid.getChildAt(2).findViewById(R.id.effect_list_item_image).performClick();

        assertEquals(2, new DbStats(app()).getEffectType());
        assertEquals(2, LauncherSettings.rotation);
        assertEquals(Launcher.class.getName(), shadowOf(effects).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app().getString(R.string.effect_apply_success), ShadowToast.getTextOfLatestToast());
        // After another pass the cell's thumbnail mark is visible, marking 2 as the chosen effect.
        pass(100);
        assertTrue(grid.getChildAt(2).findViewById(R.id.effect_thumbnail_mark).isShown());
    }

    @Test
    public void recommendedAppsListWithIconsAndDownload() throws Exception {
        String base = StandIn.use(app());
        // The recommended row only opens when someone is signed in (the signed-out test sees it
        // start nothing), so sign-in comes first.
        StandIn.signIn(EMAIL, PASSWORD);
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.app_recommend_layout).performClick();
        RecommendAppdActivity recommend = next(settings);
        ListView list = (ListView) recommend.findViewById(R.id.list);

        // The list fills in the background; the wait needs an adapter and at least three laid-out
        // rows, with Notes expected first.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getChildCount() >= 3));
        assertEquals("Notes", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.app_icon);
        // The icon loads separately; the wait ends once a bitmap is in place whose pixel at (24,
        // 24) has the expected colour value.
        assertTrue(idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) == 0xfff2c12e));

        // The download button queues exactly one DownloadManager request for notes.apk under base,
        // saved as maskdownload/Notes.apk after the app's name, and opens the system downloads
        // view.
        list.getChildAt(0).findViewById(R.id.app_down).performClick();
        DownloadManager downloads = (DownloadManager) app().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(base + "s/files/notes.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/maskdownload/Notes.apk"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(recommend).getNextStartedActivity().getAction());
    }

    @Test
    public void updateCheckWhenLatestOrOffline() throws Exception {
        StandIn.use(app());
        // The installed version name is set to 1.1, matching the privacy-1.1 package the update
        // test is offered, so the check finds nothing newer and toasts no_new_version.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1";
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        settings.findViewById(R.id.soft_update_layout).performClick();
        assertTrue(idleUntil(() -> app().getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast())));

        // The server URL then points at port 1 on the loopback address, where the request fails;
        // that gives get_new_version_failed and no update dialog.
        new AppPreferences(app()).setServerUrl("https://127.0.0.1:1/rest/2.0/");
        settings.findViewById(R.id.soft_update_layout).performClick();
        assertTrue(idleUntil(() -> app().getString(R.string.get_new_version_failed).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommonDialog);
    }

    @Test
    public void signedOutRowsAndACancelledChangeKeepTheGesture() throws Exception {
        // Signed out: the account row signs in, the recommended apps stay closed.
        AppSettingsActivity settings = launch(AppSettingsActivity.class);
        // Signed out, the account row shows the not_login text.
        assertEquals(app().getString(R.string.not_login), ((TextView) settings.findViewById(R.id.account_name)).getText().toString());
        settings.findViewById(R.id.app_recommend_layout).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.account_layout).performClick();
        assertEquals(LoginActivity.class, next(settings).getClass());

        // Cancelling the gesture editor keeps the stored gesture.
        enrolZ();
        AddGestureActivity edit = gestureEditor();
        edit.findViewById(R.id.confirm).performClick();
        draw(edit, edit.findViewById(R.id.gesture_view), V);
        // Cancel after drawing V finishes the editor without saving, so the stored box stays (40,
        // 30, 280, 130) from enrolZ, not V's (60, 40, 260, 140).
        edit.findViewById(R.id.cancel).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(new RectF(40, 30, 280, 130), savedGestureBox());
    }

    /** The first-start set-up screen, with Z drawn and confirmed. */
    private static void enrolZ() throws Exception {
        // Launched without the mode extra, AddGestureActivity acts as the first-start set-up.
        Activity setup = launch(AddGestureActivity.class);
        draw(setup, setup.findViewById(R.id.gesture_view), Z);
        setup.findViewById(R.id.confirm).performClick();
        // idle() lets the save started by confirm finish before a test reads the gesture file.
        idle();
    }

    /**
     * The gesture editor in change mode, started as the identity check starts it once the password is right
     * (AccountJobsTest goes through the check).
     */
    private static AddGestureActivity gestureEditor() throws Exception {
        // The boolean extra mode set to true selects change mode; identityCheckOpensGestureChange
        // checks that the identity check sends this same extra.
        return launch(new Intent(app(), AddGestureActivity.class).putExtra("mode", true));
    }

    private static RectF savedGestureBox() {
        // Reads the gesture file kept in the app's files directory; a failing load() means nothing
        // was saved.
        GestureLibrary saved = GestureLibraries.fromFile(new File(app().getFilesDir(), "private_gesture"));
        assertTrue(saved.load());
        // Exactly one gesture under the name privacy must exist, so a change has to replace the
        // stored gesture rather than add a second.
        assertEquals(1, saved.getGestures("privacy").size());
        return saved.getGestures("privacy").get(0).getBoundingBox();
    }
}
