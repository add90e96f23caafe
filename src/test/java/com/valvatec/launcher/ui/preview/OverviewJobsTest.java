/*
 * These Robolectric tests drive the launcher's page overview with simulated clicks, long-press
 * drags and a two-finger pinch. They check that the workspace views, the page indicator, the
 * static LauncherSettings counts and the stored database all agree afterwards. Each test starts
 * the launcher with two pages, opens the overview by pinching or through the drawer's switch
 * button, and finds thumbnails by the slot index in their tag rather than by child position.
 * Shortcut positions are read back from the favorites table, and idleUntil waits where the saved
 * screen numbers change later than the views.
 */
package com.valvatec.launcher.ui.preview;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.pass;
import static com.valvatec.Host.touch;
import static com.valvatec.HomeScreen.workspace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pribevia.privacy.R;
import com.valvatec.HomeScreen;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.db.LauncherContract;
import com.valvatec.launcher.ui.homeview.Indicator;
import com.valvatec.launcher.ui.homeview.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Screen overview: pages as thumbnails, open, add, default page, reorder, delete, and the page rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OverviewJobsTest {

    /** Fourteen apps: page 0 holds the clock and rows 3-4 (appa..apph), page 1 holds appi..appn. */
    static final String[] APPS = new String[14];
    static {
        // For i from 0 to 13, 'a' + i gives the letters a to n, so the last entry is
        // "com.example.appn".
        for (int i = 0; i < APPS.length; i++) APPS[i] = "com.example.app" + (char) ('a' + i);
    }

    @Test
    public void pinchOnWorkspaceShowsPagesAsThumbnails() throws Exception {
        Launcher launcher = start();
        pinchIn(launcher);

        Preview preview = (Preview) launcher.findViewById(R.id.preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.home).getVisibility());
        // The overview always has nine slots. With two pages, slots 0 and 1 show pages with a
        // marker, slot 2 is the add slot with an image but no marker, and slot 3 onwards is blank.
        assertEquals(9, preview.getChildCount());
        for (int page = 0; page < 2; page++) {
            // The thumbnail must have at least one pixel that is not fully transparent, not just
            // exist.
            assertTrue("page " + page + " drawn", drawn(image(preview, page).getDrawable()));
            assertEquals(View.VISIBLE, marker(preview, page).getVisibility());
            assertNotNull(marker(preview, page).getDrawable());
        }
        assertNotNull(image(preview, 2).getDrawable());
        assertEquals(View.GONE, marker(preview, 2).getVisibility());
        assertNull(image(preview, 3).getDrawable());
    }

    @Test
    public void tapOnThumbnailOpensThatPage() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);

        image(preview, 1).performClick();
        pass(1000);

        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.home).getVisibility());
        assertEquals(1, workspace(launcher).getCurrentScreen());
    }

    @Test
    public void addSlotAppendsAnEmptyPage() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);
        Workspace workspace = workspace(launcher);

        // Slot 2 is the add slot while there are two pages.
        image(preview, 2).performClick();
        pass(300);

        // One click must update the views, the indicator dots, the static count and the database
        // together.
        assertEquals(3, workspace.getChildCount());
        assertEquals(0, ((ViewGroup) workspace.getChildAt(2)).getChildCount());
        assertEquals(3, ((Indicator) launcher.findViewById(R.id.home_indicator)).getChildCount());
        assertEquals(3, LauncherSettings.screenCount);
        assertEquals(3, new DbStats(app()).getScreenCount());
        // The new page now shows a marker in slot 2, and slot 3 becomes the add slot with an
        // image.
        assertEquals(View.VISIBLE, marker(preview, 2).getVisibility());
        assertNotNull(image(preview, 3).getDrawable());
    }

    @Test
    public void bottomMarkerSetsTheDefaultPage() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);
        // Page 1's marker state is kept before the click, so the test can show that page 0 goes
        // back to this look while page 1 changes.
        Drawable.ConstantState normal = marker(preview, 1).getDrawable().getConstantState();

        marker(preview, 1).performClick();
        pass(300);

        assertEquals(1, LauncherSettings.currentScreen);
        assertEquals(1, new DbStats(app()).getDefaultScreen());
        assertEquals(normal, marker(preview, 0).getDrawable().getConstantState());
        assertTrue(normal != marker(preview, 1).getDrawable().getConstantState());
    }

    @Test
    public void longPressAndDragReordersPages() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);
        Workspace workspace = workspace(launcher);
        // References are kept so assertSame can prove the same page views moved rather than being
        // rebuilt.
        View first = workspace.getChildAt(0);
        View second = workspace.getChildAt(1);

        View thumbnail = image(preview, 0);
        float[] to = center(image(preview, 1));
        drag(launcher, thumbnail, to[0], to[1]);

        assertSame(second, workspace.getChildAt(0));
        assertSame(first, workspace.getChildAt(1));
        assertEquals(View.VISIBLE, ((View) thumbnail.getParent()).getVisibility());
        // The dragged thumbnail keeps its child view, but its tag index changes to 1.
        assertSame(thumbnail, image(preview, 1));
        // The screen numbers of shortcuts are saved later than the views move, so the test waits.
        // appa was on page 0 and appi on page 1.
        assertTrue(idleUntil(() -> screenOf("appa") == 1 && screenOf("appi") == 0));
    }

    @Test
    public void emptyPageDraggedToDeleteZoneIsRemoved() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);
        Workspace workspace = workspace(launcher);
        image(preview, 2).performClick();
        pass(300);
        assertEquals(3, workspace.getChildCount());

        // Only the empty third page is removed, and shortcuts on page 1 keep screen 1.
        toDeleteZone(launcher, image(preview, 2));

        assertEquals(2, workspace.getChildCount());
        assertEquals(2, LauncherSettings.screenCount);
        assertEquals(2, new DbStats(app()).getScreenCount());
        assertEquals(2, ((Indicator) launcher.findViewById(R.id.home_indicator)).getChildCount());
        assertEquals(1, screenOf("appi"));

        // The open default page, empty and last, removed: Back shows a page that is there.
        image(preview, 2).performClick();
        pass(300);
        marker(preview, 2).performClick();
        pass(300);
        image(preview, 2).performClick();
        pass(1000);
        assertEquals(2, workspace.getCurrentScreen());
        preview = openOverviewFromDrawer(launcher);
        toDeleteZone(launcher, image(preview, 2));
        launcher.onBackPressed();
        pass(1000);
        assertEquals(1, workspace.getCurrentScreen());
    }

    @Test
    public void pageRules() throws Exception {
        Launcher launcher = start();
        Preview preview = openOverviewFromDrawer(launcher);
        Workspace workspace = workspace(launcher);
        View first = workspace.getChildAt(0);

        // A page dropped on a blank slot goes to the last page, never past it.
        float[] blank = center(image(preview, 5));
        // With two pages, slot 5 is blank. The dropped page 0 ends at index 1, the last page.
        drag(launcher, image(preview, 0), blank[0], blank[1]);
        assertEquals(2, workspace.getChildCount());
        assertSame(first, workspace.getChildAt(1));

        // A page that holds items stays when it is dragged to the delete zone.
        toDeleteZone(launcher, image(preview, 1));
        assertEquals(2, workspace.getChildCount());
        // Page 1 now holds appa and so on, so the delete drop leaves it where it is.
        assertTrue(idleUntil(() -> screenOf("appa") == 1));

        // At most 9 pages: the add slot moves on until the ninth page is made, then there is none.
        for (int slot = 2; slot < 9; slot++) {
            // Each click hits the current add slot. Seven clicks, on slots 2 to 8, make nine
            // pages.
            image(preview, slot).performClick();
            pass(100);
        }
        assertEquals(9, workspace.getChildCount());
        assertEquals(9, new DbStats(app()).getScreenCount());
        // A marker on every slot, including slot 8, shows that no add slot is left.
        for (int slot = 0; slot < 9; slot++) {
            assertEquals(View.VISIBLE, marker(preview, slot).getVisibility());
        }
    }

    // ---- the launcher, signed in, with the apps installed ----

    static Launcher start() throws Exception {
        Launcher launcher = HomeScreen.start(APPS);
        Workspace workspace = workspace(launcher);
        // Every test relies on starting with exactly two pages.
        assertEquals(2, workspace.getChildCount());
        return launcher;
    }

    public static Preview openOverviewFromDrawer(Launcher launcher) {
        launcher.setDrawerOpen(true);
        pass(300);
        launcher.findViewById(R.id.screen_switch).performClick();
        pass(1000);
        Preview preview = (Preview) launcher.findViewById(R.id.preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        return preview;
    }

    /** The thumbnail now in the slot (thumbnails keep their child order when pages move). */
    public static ImageView image(Preview preview, int slot) {
        // This is a linear search on the tag's index, because child order stays fixed after
        // reorders. A missing slot raises an AssertionError so the test fails with the slot
        // number.
        for (int i = 0; i < preview.getChildCount(); i++) {
            if (((Preview.PreviewTag) preview.getChildAt(i).getTag()).index == slot) {
                return (ImageView) preview.getChildAt(i).findViewById(R.id.preview_image);
            }
        }
        throw new AssertionError("no slot " + slot);
    }

    static ImageView marker(Preview preview, int slot) {
        // The marker is a sibling of the image inside the same slot view.
        return (ImageView) ((View) image(preview, slot).getParent()).findViewById(R.id.preview_bottom);
    }

    static boolean drawn(Drawable d) {
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // getPixel returns ARGB, so >>> 24 leaves the alpha byte. For example, 0x80FF0000
                // gives 0x80, which counts as drawn. The search stops at the first such pixel.
                if ((b.getPixel(x, y) >>> 24) != 0) return true;
            }
        }
        return false;
    }

    /** The page a shortcut is saved on, or -1. */
    public static int screenOf(String title) {
        // Only the screen column of rows with a matching title is read, and only the first row is
        // used. The cursor is closed by try-with-resources.
        try (Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI, new String[] { "screen" },
                "title=?", new String[] { title }, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public static float[] center(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Window coordinates plus half the size: a view at (40, 100) with size 80x120 gives (80,
        // 160).
        return new float[] { xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f };
    }

    /** A finger held on the view until the long press, moved to (x, y) and lifted. */
    public static void drag(Launcher launcher, View from, float x, float y) {
        float[] c = center(from);
        // All events in one gesture share this down time.
        long down = SystemClock.uptimeMillis();
        touch(launcher, MotionEvent.ACTION_DOWN, c[0], c[1], down);
        pass(700);
        // If the hold did not start a drag, the test fails here rather than at a later assertion.
        assertTrue(launcher.getHomeController().getDragController().isDragging());
        for (int i = 1; i <= 10; i++) {
            // Step i goes i tenths of the way. For example, from x 100 to 300, step 3 is at 160.
            touch(launcher, MotionEvent.ACTION_MOVE, c[0] + (x - c[0]) * i / 10, c[1] + (y - c[1]) * i / 10, down);
            pass(30);
        }
        // The finger rests over the target before lifting, so the drop is made there.
        pass(400);
        touch(launcher, MotionEvent.ACTION_UP, x, y, down);
        pass(500);
    }

    /** Dragged straight up to the delete zone over the top of the screen. */
    static void toDeleteZone(Launcher launcher, View thumbnail) {
        // Only y changes, to 20, which keeps the thumbnail's x.
        drag(launcher, thumbnail, center(thumbnail)[0], 20);
    }

    /** Two fingers on the workspace moving towards each other. */
    static void pinchIn(Launcher launcher) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int k = 0; k < 2; k++) {
            pp[k] = new MotionEvent.PointerProperties();
            pp[k].id = k;
            pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords();
        }
        pc[0].x = 100; pc[0].y = 200; pc[1].x = 260; pc[1].y = 400;
        // The gesture starts with one pointer. POINTER_DOWN with index 1 shifted into the action
        // then adds the second pointer.
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 8; i++) {
            // Each step moves both fingers 8 px closer in x and 10 px closer in y. After 8 steps
            // they are at (164, 280) and (196, 320).
            pc[0].x = 100 + i * 8; pc[0].y = 200 + i * 10; pc[1].x = 260 - i * 8; pc[1].y = 400 - i * 10;
            launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
            pass(16);
        }
        // The second pointer lifts first, and the final UP carries one pointer.
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        pass(500);
    }
}
