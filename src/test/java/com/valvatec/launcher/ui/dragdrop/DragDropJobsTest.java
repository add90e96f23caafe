/*
 * Exercises the launcher's drag and drop and its folders by sending real MotionEvents to the
 * Launcher activity. Time is advanced frame by frame, so long presses, drag animations and page
 * scrolls run as they would on a device; the test then checks the views and the rows in the
 * launcher content provider. Each test begins with start, or with newPhone then launchHome, which
 * reset the app's statics, save a gesture file, launch Launcher and keep its workspace, dock and
 * drag controller in fields. Touches are built from pickUp, dragTo, drop and tap, which share
 * downTime and the last point lastX/lastY, so a pickUp must come before dragTo and drop. row turns
 * a saved position into one string, so a whole position can be checked with one compare.
 */
package com.valvatec.launcher.ui.dragdrop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.HomeScreen;
import com.valvatec.Host;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.FolderInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.launcher.ui.action.BaseAction;
import com.valvatec.launcher.db.LauncherContract;
import com.valvatec.launcher.ui.folder.Folder;
import com.valvatec.launcher.ui.folder.FolderIcon;
import com.valvatec.launcher.ui.homeview.CellLayout;
import com.valvatec.launcher.ui.homeview.DockBar;
import com.valvatec.launcher.ui.homeview.DockBarItem;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.launcher.ui.preview.OverviewJobsTest;
import com.valvatec.launcher.ui.preview.Preview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Drag and drop and folders on the home screen, with real touches through the Launcher's views
 * (the drag layer hands them to the drag controller): long press, move, drop on a cell, on an
 * icon, on the dock, at the edge, on the delete zone; folders opened, renamed, launched from,
 * reordered and emptied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DragDropJobsTest {

    /**
     * Set by launchHome; every helper that touches views reads it, so launchHome must have run
     * first.
     */
    Launcher launcher;
    Workspace ws;
    DockBar dock;
    /**
     * The drag controller belongs to the home controller and reports whether a drag is in
     * progress.
     */
    DragController dc;
    /**
     * Set at each pickUp and tap and sent with every event, so the move and up events belong to
     * the same gesture.
     */
    long downTime;

    // ============ the jobs ============

    @Test
    public void longPressOnItemStartsDrag() throws Exception {
        start();
        View camera = find("camera");
        // The finger stays down past the long-press timeout, so the drag starts before any move.
        pickUp(camera);
        assertTrue(dc.isDragging());
        // While a drag is in progress, the icon itself is hidden and its drag view is attached to
        // the view tree.
        assertNotEquals(View.VISIBLE, camera.getVisibility());
        assertNotNull(dc.getDragView().getParent());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.delete_zone).getVisibility());
    }

    @Test
    public void dropOnFreeCellMovesAndSaves() throws Exception {
        start();
        View camera = find("camera");
        CellLayout page = (CellLayout) camera.getParent();
        pickUp(camera);
        // This is the screen point of cell (2,2), 30 px below the cell's top.
        dragTo(cellCenter(page, 2, 2));
        drop();
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) camera.getLayoutParams();
        assertEquals(page, camera.getParent());
        assertEquals(2, lp.cellX);
        assertEquals(2, lp.cellY);
        assertEquals(View.VISIBLE, camera.getVisibility());
        long id = ((WorkspaceItemInfo) camera.getTag()).id;
        // -100 is the container these tests find for workspace rows, and dock rows hold -200. A
        // whole position reads as container, screen, cellX, cellY.
        assertTrue(Host.idleUntil(() -> "-100,0,2,2".equals(row(id))));
    }

    @Test
    public void dropOnShortcutMakesFolder() throws Exception {
        start();
        View camera = find("camera");
        View mail = find("mail");
        CellLayout page = (CellLayout) camera.getParent();
        long cameraId = ((WorkspaceItemInfo) camera.getTag()).id;
        long mailId = ((WorkspaceItemInfo) mail.getTag()).id;
        pickUp(mail);
        dragTo(spot(camera));
        drop();
        // The folder takes camera's cell, (0,3).
        View folder = page.getViewAtCell(0, 3);
        assertTrue(String.valueOf(folder), folder instanceof FolderIcon);
        FolderInfo info = (FolderInfo) folder.getTag();
        assertEquals(2, info.getItemCount());
        assertNull(find("camera"));
        assertNull(find("mail"));
        // The folder's row holds that cell, and both apps' rows now have the folder's id as their
        // container.
        assertTrue(Host.idleUntil(() -> ("-100,0,0,3").equals(row(info.id))
                && row(cameraId).startsWith(info.id + ",") && row(mailId).startsWith(info.id + ",")));
    }

    @Test
    public void dropOnDockAddsAndReorders() throws Exception {
        start();
        // The dock starts with three apps, in this order.
        assertEquals("dialer,contacts,mms", dockTitles());
        View camera = find("camera");
        long cameraId = ((WorkspaceItemInfo) camera.getTag()).id;
        pickUp(camera);
        // x = 320 at the third dock item's height is past the last item, so camera is appended.
        dragTo(new float[] {320, spot(dock.items.get(2))[1]});
        drop();
        assertEquals("dialer,contacts,mms,camera", dockTitles());
        assertNull(find("camera"));
        // As the fourth dock item, camera is saved at position 3 in the -200 container.
        assertTrue(Host.idleUntil(() -> "-200,0,3,0".equals(row(cameraId))));

        DockBarItem dialer = dock.items.get(0);
        long dialerId = dialer.getItemInfo().id;
        pickUp(dialer);
        // Dragging dialer to x = 335 on the same row moves it to the end, and the others shift one
        // place left.
        dragTo(new float[] {335, lastY});
        drop();
        assertEquals("contacts,mms,camera,dialer", dockTitles());
        // Dialer takes position 3, and camera moves down to 2.
        assertTrue(Host.idleUntil(() -> "-200,0,3,0".equals(row(dialerId)) && "-200,0,2,0".equals(row(cameraId))));
    }

    @Test
    public void dragAtEdgeTurnsPage() throws Exception {
        start();
        View camera = find("camera");
        long cameraId = ((WorkspaceItemInfo) camera.getTag()).id;
        pickUp(camera);
        // Three pixels from the right edge. Holding there for 800 ms lets the page turn to screen
        // 1.
        dragTo(new float[] {ws.getWidth() - 3, 300});
        hold(800);
        assertEquals(1, ws.getCurrentScreen());
        // The target cell is taken from page 1, which is now on screen.
        dragTo(cellCenter((CellLayout) ws.getChildAt(1), 1, 2));
        drop();
        assertEquals(ws.getChildAt(1), camera.getParent());
        assertTrue(Host.idleUntil(() -> row(cameraId).startsWith("-100,1,")));
    }

    @Test
    public void appDroppedOnDeleteZoneIsUninstalled() throws Exception {
        start();
        View camera = find("camera");
        pickUp(camera);
        View zone = launcher.findViewById(R.id.delete_zone);
        dragTo(spot(zone));
        drop();
        // A drop on the delete zone starts an ACTION_DELETE for the app's package.
        Intent uninstall = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.camera", uninstall.getDataString());
        assertEquals(View.GONE, zone.getVisibility());
        // The system removes the package: its icon and its row go.
        long cameraId = ((WorkspaceItemInfo) camera.getTag()).id;
        // The package is removed and then broadcast, as the system does. The launcher's handling
        // of that broadcast is what removes the icon and its row.
        shadowOf(Host.app().getPackageManager()).removePackage("com.example.camera");
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.camera")));
        assertTrue(Host.idleUntil(() -> find("camera") == null && row(cameraId) == null));

        // An uninstall that is cancelled leaves the icon in its cell: a dock app dropped on it makes a folder.
        View mail = find("mail");
        // Mail's cell is kept so that, after the cancelled uninstall, the folder can be found in
        // the same place.
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) mail.getLayoutParams();
        pickUp(mail);
        dragTo(spot(zone));
        // The package is not removed this time, so mail goes back to its cell.
        drop();
        pickUp(dock.items.get(0));
        dragTo(spot(mail));
        drop();
        // A folder at mail's old cell proves mail was still there to drop onto.
        assertTrue(((CellLayout) ws.getChildAt(0)).getViewAtCell(lp.cellX, lp.cellY) instanceof FolderIcon);
    }

    @Test
    public void folderFlungAtDeleteZoneIsRemoved() throws Exception {
        start();
        long cameraId = ((WorkspaceItemInfo) find("camera").getTag()).id;
        View folder = makeFolder();
        long folderId = ((FolderInfo) folder.getTag()).id;
        // The test waits for the folder's row to be written, so that its later removal can be
        // seen.
        assertTrue(Host.idleUntil(() -> row(folderId) != null));

        // A quick upward flick, well below the delete zone.
        pickUp(folder);
        // Four moves 70 px up, 16 ms apart: 280 px in about 64 ms, fast enough to count as a
        // fling.
        for (int i = 1; i <= 4; i++) {
            hold(16);
            touch(MotionEvent.ACTION_MOVE, lastX, lastY - 70);
        }
        drop();
        assertNull(folder.getParent());
        assertFalse(dc.isDragging());
        // Removing the folder also deletes the row of camera, the app inside it.
        assertTrue(Host.idleUntil(() -> row(folderId) == null && row(cameraId) == null));
    }

    // ============ folders ============

    @Test
    public void tapOnFolderOpensIt() throws Exception {
        start();
        View folder = makeFolder();
        // A tap opens the folder after a 500 ms hold.
        tap(folder);
        Folder open = launcher.getHomeController().getOpenFolder();
        assertNotNull(open);
        assertSame(folder.getTag(), open.getInfo());
        assertTrue(((FolderInfo) folder.getTag()).isOpened());
        // Mail was dropped on camera, so camera comes first.
        assertEquals("camera,mail", folderTitles(open));
    }

    @Test
    public void folderTitleIsRenamed() throws Exception {
        start();
        View folder = makeFolder();
        long id = ((FolderInfo) folder.getTag()).id;
        tap(folder);
        EditText title = (EditText) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_title);
        assertTrue(title.isEnabled());
        tap(title);
        title.setText("Photo apps");
        // The done action is what applies the title.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Photo apps", ((TextView) folder).getText().toString());
        // The new title is saved to the folder's row.
        assertTrue(Host.idleUntil(() -> "Photo apps".equals(title(id))));
    }

    @Test
    public void appInFolderLaunches() throws Exception {
        start();
        tap(makeFolder());
        GridView grid = (GridView) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_content);
        // Grid child 1 is mail.
        tap(grid.getChildAt(1));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.example.mail", started.getComponent().getPackageName());
    }

    @Test
    public void appsInFolderAreReordered() throws Exception {
        start();
        View folder = makeFolder();
        long mailId = ((FolderInfo) folder.getTag()).getItems().get(1).id;
        tap(folder);
        Folder open = launcher.getHomeController().getOpenFolder();
        GridView grid = (GridView) open.findViewById(R.id.folder_content);
        // Mail is dragged onto camera's place inside the open folder.
        pickUp(grid.getChildAt(1));
        dragTo(spot(grid.getChildAt(0)));
        drop();
        assertEquals("mail,camera", titles(((FolderInfo) folder.getTag()).getItems()));
        long folderId = ((FolderInfo) folder.getTag()).id;
        // Items inside a folder are saved with the folder's id as their container, so mail now
        // sits at 0,0.
        assertTrue(Host.idleUntil(() -> (folderId + ",0,0,0").equals(row(mailId))));
    }

    @Test
    public void appsDraggedOutOfFolderLeaveItAndEmptyFolderGoes() throws Exception {
        start();
        View folder = makeFolder();
        CellLayout page = (CellLayout) folder.getParent();
        FolderInfo info = (FolderInfo) folder.getTag();
        long mailId = info.getItems().get(1).id;
        tap(folder);
        GridView grid = (GridView) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_content);
        pickUp(grid.getChildAt(1));
        // Dropping on the page outside the folder takes mail out of the folder onto cell (1,2).
        dragTo(cellCenter(page, 1, 2));
        drop();
        assertEquals("camera", titles(info.getItems()));
        assertEquals("mail", ((TextView) page.getViewAtCell(1, 2)).getText().toString());
        // Mail's row moves back to the workspace container at that cell.
        assertTrue(Host.idleUntil(() -> "-100,0,1,2".equals(row(mailId))));

        tap(folder);
        grid = (GridView) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_content);
        // Camera, the last app left, is dragged out.
        pickUp(grid.getChildAt(0));
        dragTo(cellCenter(page, 2, 2));
        drop();
        assertEquals("camera", ((TextView) page.getViewAtCell(2, 2)).getText().toString());
        assertNull(folder.getParent());
        // Once the folder is empty, its view and its row are removed.
        assertTrue(Host.idleUntil(() -> row(info.id) == null));
    }

    // ============ rules ============

    @Test
    public void noRoomOnPageShowsScreenFull() throws Exception {
        // The second page filled up with apps (4 x 5 cells).
        String[] more = new String[18];
        // Eighteen extra apps, com.example.xa to com.example.xr, fill the second page.
        for (int i = 0; i < more.length; i++) more[i] = "com.example.x" + (char) ('a' + i);
        newPhone(APPS);
        Host.installApps(more);
        launchHome();
        // The bottom-right cell (3,4) of the 4 × 5 page is taken, so the page is full.
        assertNotNull(((CellLayout) ws.getChildAt(1)).getViewAtCell(3, 4));
        View camera = find("camera");
        long cameraId = ((WorkspaceItemInfo) camera.getTag()).id;
        pickUp(camera);
        // Holding at the right edge turns to the full page.
        dragTo(new float[] {ws.getWidth() - 3, 300});
        hold(800);
        // Between icons, away from any of them (on one, the two would make a folder).
        CellLayout full = (CellLayout) ws.getChildAt(1);
        RectF cell = new RectF();
        full.getCellRect(1, 2, 1, 1, cell);
        int[] at = new int[2];
        full.getLocationOnScreen(at);
        // The point sits 4 px inside the lower-left corner of cell (1,2), clear of its icon.
        dragTo(new float[] {at[0] + cell.left + 4, at[1] + cell.bottom - 4});
        drop();
        assertEquals(launcher.getString(R.string.screen_full), ShadowToast.getTextOfLatestToast());
        assertEquals(ws.getChildAt(0), camera.getParent());
        assertEquals(View.VISIBLE, camera.getVisibility());
        // Camera goes back to its cell, and its row never changed.
        assertEquals("-100,0,0,3", row(cameraId));
    }

    @Test
    public void deleteZoneRules() throws Exception {
        // A system app is not offered for removal: it lands back on the home screen.
        newPhone(APPS);
        // The system flag is set before the launcher starts, so the launcher reads it when it
        // loads the app.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("com.example.camera").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        launchHome();
        View camera = find("camera");
        pickUp(camera);
        View zone = launcher.findViewById(R.id.delete_zone);
        dragTo(spot(zone));
        drop();
        // No uninstall is started for a system app.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNotNull(camera.getParent());
        assertEquals(View.VISIBLE, camera.getVisibility());
    }

    @Test
    public void lastPageIsNotDeletable() throws Exception {
        // With only the three dock apps, the first page holds only the clock widget.
        newPhone("com.android.dialer", "com.android.contacts", "com.android.mms");
        launchHome();
        assertEquals(1, ws.getChildCount());
        // The clock widget, the page's only item, goes to the delete zone: its row goes.
        View clock = ((CellLayout) ws.getChildAt(0)).getViewAtCell(0, 0);
        long clockId = ((WorkspaceItemInfo) clock.getTag()).id;
        pickUp(clock);
        dragTo(spot(launcher.findViewById(R.id.delete_zone)));
        drop();
        // The page is left with no children.
        assertEquals(0, ((CellLayout) ws.getChildAt(0)).getChildCount());
        assertTrue(Host.idleUntil(() -> row(clockId) == null));

        // The emptied page, the only one, cannot be dragged to the delete zone from the overview.
        launcher.getHomeController().showView(R.id.preview, new BaseAction());
        hold(1000);
        Preview preview = (Preview) launcher.findViewById(R.id.preview);
        View thumbnail = OverviewJobsTest.image(preview, 0);
        pickUp(thumbnail);
        assertTrue(dc.isDragging());
        // The delete zone is not shown while dragging the only page.
        assertEquals(View.GONE, launcher.findViewById(R.id.delete_zone).getVisibility());
        // Dragging up to y = 20 ends where the delete zone would be.
        dragTo(new float[] {lastX, 20});
        drop();
        assertEquals(1, ws.getChildCount());
        // Both the workspace and LauncherSettings still count one page.
        assertEquals(1, LauncherSettings.screenCount);
    }

    @Test
    public void folderTitleRules() throws Exception {
        start();
        View folder = makeFolder();
        FolderInfo info = (FolderInfo) folder.getTag();
        tap(folder);
        EditText title = (EditText) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_title);
        // An empty title keeps the folder's name.
        tap(title);
        title.setText("  ");
        // A blank title is dropped, and the field shows the folder's title again.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(info.getTitle(), title.getText().toString());
        // At most 16 width units, a CJK character counting 2.
        title.setText("ABCDEFGHIJKLMNOPQRS");
        // 19 letters are cut to the first 16, at one unit each.
        assertEquals("ABCDEFGHIJKLMNOP", title.getText().toString());
        title.setText("\u6587\u4ef6\u5939\u6587\u4ef6\u5939\u6587\u4ef6\u5939");
        // Nine CJK characters would be 18 units, so 8 of them are kept: 16 units.
        assertEquals(8, title.getText().length());
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Back closes the folder; the 600 ms hold lets the close finish.
        launcher.onBackPressed();
        hold(600);
        assertNull(launcher.getHomeController().getOpenFolder());

        // A preset folder's title cannot be edited (the data marks only shortcuts preset, so the
        // folder is made one here).
        info.isPreset = true;
        // isPreset is read when the folder opens, so it is set before this tap.
        tap(folder);
        title = (EditText) launcher.getHomeController().getOpenFolder().findViewById(R.id.folder_title);
        assertFalse(title.isEnabled());
    }

    // ============ helpers ============

    static final String[] APPS = {"com.android.dialer", "com.android.contacts", "com.android.mms", "com.example.camera",
            "com.example.clock", "com.example.files", "com.example.games", "com.example.mail", "com.example.maps",
            "com.example.music", "com.example.news", "com.example.notes", "com.example.weather"};

    /** The launcher of a new phone with the usual apps. */
    void start() throws Exception {
        newPhone(APPS);
        // Setup runs first, so the launcher starts against the apps and gesture prepared by
        // newPhone.
        launchHome();
    }

    /** A new phone with these apps (HomeScreen.newPhone), the private-space gesture set. */
    static void newPhone(String... apps) throws Exception {
        HomeScreen.newPhone(apps);
        // A gesture named "privacy" is saved to private_gesture in the files directory.
        GestureLibrary gestures = GestureLibraries.fromFile(new File(Host.app().getFilesDir(), "private_gesture"));
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        // Ten points on a straight line, from (0,0) to (90,45), with timestamps 0 to 9.
        for (int i = 0; i < 10; i++) points.add(new GesturePoint(i * 10, i * 5, i));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        gestures.addGesture("privacy", gesture);
        gestures.save();
    }

    /** The launcher started, its items loaded from the database. */
    void launchHome() throws Exception {
        // The launcher is launched by its class, not through the Home intent.
        launcher = Host.launch(Launcher.class);
        ws = (Workspace) launcher.findViewById(R.id.workspace);
        dock = (DockBar) launcher.findViewById(R.id.dockbar);
        dc = launcher.getHomeController().getDragController();
        // Page 0 has children only after the items have loaded from the database.
        assertTrue(Host.idleUntil(() -> ((ViewGroup) ws.getChildAt(0)).getChildCount() > 0));
        // A short hold lets the first frames lay out and draw.
        hold(100);
    }

    View find(String title) {
        return HomeScreen.find(ws, title);
    }

    String dockTitles() {
        StringBuilder sb = new StringBuilder();
        // The dock items' titles, joined by commas, so a whole order can be compared as one
        // string.
        for (DockBarItem item : dock.items) sb.append(sb.length() > 0 ? "," : "").append(((WorkspaceItemInfo) item.getItemInfo()).title);
        return sb.toString();
    }

    /** Mail dropped on camera: the folder that takes camera's cell. */
    View makeFolder() throws InterruptedException {
        View camera = find("camera");
        CellLayout page = (CellLayout) camera.getParent();
        pickUp(find("mail"));
        dragTo(spot(camera));
        drop();
        // Mail dropped on camera makes a folder in camera's cell, (0,3).
        View folder = page.getViewAtCell(0, 3);
        assertTrue(folder instanceof FolderIcon);
        return folder;
    }

    void tap(View v) throws InterruptedException {
        float[] p = spot(v);
        // A new downTime starts a separate gesture.
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // 50 ms is well under the long-press timeout, so the touch counts as a tap.
        hold(50);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        // The 500 ms hold lets an opening folder finish animating.
        hold(500);
    }

    static String titles(java.util.List<? extends WorkspaceItemInfo> items) {
        StringBuilder sb = new StringBuilder();
        for (WorkspaceItemInfo item : items) sb.append(sb.length() > 0 ? "," : "").append(item.title);
        return sb.toString();
    }

    static String folderTitles(Folder folder) {
        android.widget.Adapter adapter = ((GridView) folder.findViewById(R.id.folder_content)).getAdapter();
        StringBuilder sb = new StringBuilder();
        // Titles are read from the open folder's adapter, in its order.
        for (int i = 0; i < adapter.getCount(); i++) sb.append(i > 0 ? "," : "").append(((WorkspaceItemInfo) adapter.getItem(i)).title);
        return sb.toString();
    }

    static String title(long id) {
        try (Cursor c = Host.app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI,
                new String[] {"title"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
            // Returns null when no row has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Where a finger goes on a view: its middle, or the icon of an icon. */
    static float[] spot(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // For an icon (a TextView), the point is 30 px below its top, on the icon rather than the
        // label. For example, an 80-px-wide view at (100,200) gives (140,230); any other view
        // gives its centre.
        return new float[] {loc[0] + v.getWidth() / 2f, loc[1] + (v instanceof TextView ? 30 : v.getHeight() / 2f)};
    }

    static float[] cellCenter(CellLayout page, int x, int y) {
        RectF r = new RectF();
        page.getCellRect(x, y, 1, 1, r);
        int[] loc = new int[2];
        page.getLocationOnScreen(loc);
        // The x is the cell's centre, and the y is 30 px below its top, as spot uses for an icon.
        return new float[] {loc[0] + r.centerX(), loc[1] + r.top + 30};
    }

    /**
     * The point of the last event sent; dragTo starts from here and drop lifts the finger here.
     */
    float lastX, lastY;

    void touch(int action, float x, float y) {
        // Every event carries the gesture's downTime, so the launcher sees one continuous touch.
        Host.touch(launcher, action, x, y, downTime);
        lastX = x;
        lastY = y;
    }

    /** A finger held on the view until the long press fires. */
    void pickUp(View v) throws InterruptedException {
        float[] p = spot(v);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // 300 ms past the long-press timeout makes sure the long press has fired.
        hold(ViewConfiguration.getLongPressTimeout() + 300);
    }

    void dragTo(float[] to) throws InterruptedException {
        float x = lastX, y = lastY;
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps: from x = 100 to 300, the finger moves through 120, 140 and so on up
            // to 300.
            touch(MotionEvent.ACTION_MOVE, x + (to[0] - x) * i / 10, y + (to[1] - y) * i / 10);
            hold(20);
        }
        // The 700 ms hold lets any delayed reaction to where the finger rests run before the drop.
        hold(700);
    }

    void drop() throws InterruptedException {
        touch(MotionEvent.ACTION_UP, lastX, lastY);
        // The 500 ms hold lets the drop animation and the save finish.
        hold(500);
    }

    /** Time passes frame by frame (Host.frames), on the wall clock too: the app's DelayedTask reads it. */
    void hold(long ms) throws InterruptedException {
        // Time passes in chunks of up to 48 ms, each drawn as frames and also slept for real. For
        // example, hold(100) runs 48, 48, then 4.
        for (long t = 0; t < ms; t += 48) {
            Host.frames(launcher, Math.min(48, ms - t));
            Thread.sleep(Math.min(48, ms - t));
        }
    }

    /** "container,screen,cellX,cellY" of the item's row in the launcher table, null when it has none. */
    static String row(long id) {
        try (Cursor c = Host.app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI,
                new String[] {"container", "screen", "cellX", "cellY"}, "_id = ?", new String[] {String.valueOf(id)}, null)) {
            // The container is read as a long and the other three as ints. Returns null when the
            // row is gone.
            return c.moveToFirst() ? c.getLong(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) : null;
        }
    }
}
