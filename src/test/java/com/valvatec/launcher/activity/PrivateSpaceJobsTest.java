/*
 * Robolectric tests that drive the launcher's private space the way a user would: set up a
 * gesture, draw it in the drawer, switch back, turn the screen off and hide apps. Each test begins
 * with startLauncher, which gives a fresh process with three installed apps and a signed-in
 * account. On that first start the launcher opens the gesture set-up screen, and enrol draws the Z
 * there and confirms it. The draw helper turns a few corner points into timed touch events at the
 * pad's place in the window, and drawInDrawer first opens the drawer with a swipe. Results are
 * read from the static LauncherSettings.isConfigured flag, from the workspace's items, from
 * AllDataManager's items and from the latest toast.
 */
package com.valvatec.launcher.activity;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idle;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.Host.pass;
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
import android.content.Intent;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.Host;
import com.valvatec.StandIn;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.homeview.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Private space: gesture set-up, switching spaces by gesture, mode switch and screen off, hiding apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrivateSpaceJobsTest {

    /**
     * The account that startLauncher signs in with, shared by every test.
     */
    public static final String EMAIL = "private@example.org", PASSWORD = "secret123";
    /** A "Z", in the drawing pad's own pixels. */
    public static final float[][] Z = {{40, 30}, {280, 30}, {40, 130}, {280, 130}};
    /** The same Z drawn again by hand, a little off (the very same points would score NaN). */
    public static final float[][] Z_AGAIN = {{45, 35}, {270, 28}, {50, 128}, {285, 135}};
    /** A plain stroke from right to left. */
    public static final float[][] LINE = {{280, 80}, {40, 80}};

    @Test
    public void firstStartAsksForGestureAndSavesIt() throws Exception {
        Launcher launcher = startLauncher();
        Activity setup = next(launcher);
        assertEquals(AddGestureActivity.class, setup.getClass());

        // The preview view only becomes visible once a stroke has been drawn, so this checks that
        // the drawing reached the pad before it is confirmed.
        draw(setup, setup.findViewById(R.id.gesture_view), Z);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.add_show_gesture).getVisibility());
        setup.findViewById(R.id.confirm).performClick();

        assertTrue(setup.isFinishing());
        // Confirming writes a gesture library file named private_gesture in the app's files
        // directory; reloading it here proves exactly one gesture was stored under the name
        // privacy.
        GestureLibrary saved = GestureLibraries.fromFile(new File(app().getFilesDir(), "private_gesture"));
        assertTrue(saved.load());
        assertEquals(1, saved.getGestures("privacy").size());
    }

    @Test
    public void gestureInDrawerSwitchesToPrivateSpaceAndModeSwitchGoesBack() throws Exception {
        Launcher launcher = startLauncher();
        enrol(launcher);
        Workspace workspace = workspace(launcher);

        // A refresh asking for the private space, sent by another app, leaves the normal space shown.
        app().sendBroadcast(new Intent("com.valvatec.action.homeview.refresh").putExtra("privacy", true));
        idle();
        assertFalse(LauncherSettings.isConfigured);
        assertNull(find(workspace, app().getString(R.string.mask_app)));

        // Z_AGAIN, not Z, is drawn, so recognition compares a second, slightly different sample
        // with the saved one; a match sets isConfigured and the workspace changes to the private
        // items.
        drawInDrawer(launcher, Z_AGAIN);
        assertTrue(LauncherSettings.isConfigured);
        // The workspace is only filled after the flag changes, so the test waits for the item
        // instead of asserting at once.
        assertTrue(idleUntil(() -> find(workspace, app().getString(R.string.mask_app)) != null));
        assertNotNull(find(workspace, app().getString(R.string.mask_image)));
        assertNull(find(workspace, "camera"));

        // The mode switch lives in the drawer, which has closed since the gesture, so it is opened
        // again first.
        openDrawer(launcher);
        launcher.findViewById(R.id.mode_switch).performClick();
        idle();
        assertFalse(LauncherSettings.isConfigured);
        assertTrue(idleUntil(() -> find(workspace, "camera") != null));
        assertNull(find(workspace, app().getString(R.string.mask_app)));
    }

    @Test
    public void screenOffLeavesPrivateSpace() throws Exception {
        Launcher launcher = startLauncher();
        enrol(launcher);
        drawInDrawer(launcher, Z_AGAIN);
        assertTrue(LauncherSettings.isConfigured);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        assertFalse(LauncherSettings.isConfigured);
        // Screen off both clears the flag and finishes this launcher; the next started activity is
        // a new Launcher, whose workspace must show the normal apps again.
        assertTrue(launcher.isFinishing());
        Launcher again = next(launcher);
        Workspace workspace = workspace(again);
        assertTrue(idleUntil(() -> find(workspace, "camera") != null));
        assertNull(find(workspace, app().getString(R.string.mask_app)));
    }

    @Test
    public void addPrivacyMovesCheckedAppIntoPrivateSpace() throws Exception {
        Launcher launcher = startLauncher();
        enrol(launcher);
        Workspace workspace = workspace(launcher);
        drawInDrawer(launcher, Z_AGAIN);
        assertTrue(idleUntil(() -> find(workspace, app().getString(R.string.mask_app)) != null));

        // Tapping the mask_app item on the private workspace is what opens the AddPrivacyActivity
        // picker.
        find(workspace, app().getString(R.string.mask_app)).performClick();
        AddPrivacyActivity picker = next(launcher);
        ListView list = (ListView) picker.findViewById(R.id.app_list);
        // The picker fills its list later, and row only looks at rows already laid out, so the
        // test waits for at least one entry.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > 0));
        row(list, "camera").performClick();
        picker.findViewById(R.id.confirm).performClick();

        assertTrue(picker.isFinishing());
        // A visible value of 0 marks the item as hidden from the normal space;
        // addPrivacyCancelChangesNothing checks the opposite value of 1 after cancel.
        assertEquals(0, item("camera").visible);
        assertTrue(idleUntil(() -> find(workspace, "camera") != null));
        openDrawer(launcher);
        launcher.findViewById(R.id.mode_switch).performClick();
        assertTrue(idleUntil(() -> find(workspace, "music") != null));
        assertNull(find(workspace, "camera"));
    }

    @Test
    public void wrongOrMissingGestureChangesNothing() throws Exception {
        Launcher launcher = startLauncher();
        // Confirm with nothing drawn saves nothing and stays; cancel saves nothing and the launcher asks again.
        AddGestureActivity setup = next(launcher);
        setup.findViewById(R.id.confirm).performClick();
        assertFalse(setup.isFinishing());
        setup.findViewById(R.id.cancel).performClick();
        assertTrue(setup.isFinishing());
        assertFalse(new File(app().getFilesDir(), "private_gesture").exists());
        // Pausing and resuming the launcher makes it look for a saved gesture again; with none
        // saved, it opens a new set-up screen.
        backToFront(launcher);
        Activity again = next(launcher);
        assertEquals(AddGestureActivity.class, again.getClass());

        // Another gesture than the saved one does not open the private space.
        enrol(launcher, again);
        // LINE is one straight stroke, nothing like the saved Z, so no switch happens and the
        // gesture_error toast is shown.
        drawInDrawer(launcher, LINE);
        assertFalse(LauncherSettings.isConfigured);
        assertEquals(app().getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addPrivacyCancelChangesNothing() throws Exception {
        startLauncher();
        // The picker is started directly here, not from the private workspace, so the private
        // space is never entered.
        AddPrivacyActivity picker = launch(AddPrivacyActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.app_list);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() > 0));
        row(list, "camera").performClick();
        picker.findViewById(R.id.cancel).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(1, item("camera").visible);
        assertFalse(LauncherSettings.isConfigured);
    }

    // ---- the app as a signed-in user starts it

    /** The launcher's first start on a new phone, signed in at the stand-in (one account for these tests). */
    static Launcher startLauncher() throws Exception {
        // Each test is a new process: no private space, and none of the launcher data an earlier test's app loaded.
        Host.newProcess();
        Host.installApps("com.android.camera", "com.android.music", "com.android.calendar");
        StandIn.signIn(EMAIL, PASSWORD);
        return loaded(pressHome(), "camera");
    }

    /** Draws Z on the set-up screen the launcher opened, confirms, and lets the launcher load it. */
    static void enrol(Launcher launcher) throws Exception {
        enrol(launcher, next(launcher));
    }

    /**
     * Takes a set-up screen the caller already holds, as when the first one was cancelled and the
     * launcher asked again.
     */
    static void enrol(Launcher launcher, Activity setup) throws Exception {
        draw(setup, setup.findViewById(R.id.gesture_view), Z);
        setup.findViewById(R.id.confirm).performClick();
        backToFront(launcher);
        // No further start after the resume means the launcher found the saved gesture and did not
        // ask for one again.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** The launcher comes back to the front, as when the screen over it closes. */
    static void backToFront(Activity activity) throws Exception {
        // Pause before resume, in the order the system would call them, so the launcher's resume
        // logic runs as it would on a real return.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Swipes up on the home screen (on the first start the intro over it opens the drawer at the touch). */
    static void openDrawer(Launcher launcher) throws Exception {
        Host.frames(launcher, 500);
        long down = SystemClock.uptimeMillis();
        // The finger goes down at (180, 250), moves up 30 px every 16 ms through 220, 190, 160 and
        // 130, lifts at 100, and then 500 ms pass before the drawer is checked.
        Host.touch(launcher, MotionEvent.ACTION_DOWN, 180, 250, down);
        for (int i = 1; i <= 5; i++) {
            pass(16);
            Host.touch(launcher, MotionEvent.ACTION_MOVE, 180, 250 - i * 30, down);
        }
        Host.touch(launcher, MotionEvent.ACTION_UP, 180, 100, down);
        pass(500);
        assertTrue(launcher.isDrawerOpen());
    }

    /**
     * The launcher's gesture pad is inside the drawer, so the drawer must be open before drawing.
     */
    static void drawInDrawer(Launcher launcher, float[][] path) throws Exception {
        openDrawer(launcher);
        draw(launcher, launcher.findViewById(R.id.launcher_gesture_view), path);
    }

    /** Draws one stroke through the points (pad pixels) with the finger, as the window delivers it. */
    public static void draw(Activity activity, View pad, float[][] path) throws Exception {
        int[] at = new int[2];
        // Path points are in the pad's own pixels; adding the pad's position in the window places
        // the touches, which go to the whole window, over the pad.
        pad.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        Host.touch(activity, MotionEvent.ACTION_DOWN, at[0] + path[0][0], at[1] + path[0][1], down);
        // The path needs at least two points; with only one the loop never runs and the UP event
        // lands at the window's origin.
        float x = 0, y = 0;
        for (int i = 1; i < path.length; i++) {
            // Each segment is split into 12 moves 16 ms apart. For Z's first segment from (40, 30)
            // to (280, 30), step 1 gives x = 40 + 240 * 1 / 12 = 60, and step 12 reaches 280.
            for (int s = 1; s <= 12; s++) {
                x = at[0] + path[i - 1][0] + (path[i][0] - path[i - 1][0]) * s / 12;
                y = at[1] + path[i - 1][1] + (path[i][1] - path[i - 1][1]) * s / 12;
                pass(16);
                Host.touch(activity, MotionEvent.ACTION_MOVE, x, y, down);
            }
        }
        Host.touch(activity, MotionEvent.ACTION_UP, x, y, down);
        // 1200 ms of clock time pass after the finger lifts, and then pending work runs, so
        // callers see the outcome of the gesture.
        pass(1200);
        idle();
    }

    /**
     * Only the list's current child views are searched, meaning the rows laid out on screen.
     * Titles must match exactly, and a missing row fails the test.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_text);
            if (title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Returns the first of AllDataManager's items whose title, turned into a string, equals the
     * given one; no match fails the test.
     */
    static WorkspaceItemInfo item(String title) {
        for (WorkspaceItemInfo item : AllDataManager.getInstance(app()).getAllItems()) {
            if (title.equals(String.valueOf(item.title))) return item;
        }
        throw new AssertionError("no item " + title);
    }
}
