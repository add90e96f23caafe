/*
 * These tests drive a started Launcher with three apps and a page 0 laid out as APPS describes.
 * They cover opening the widget list from the drawer, dragging widgets from it onto cells,
 * resizing through the frame, the built-in clock's time and date, and two rules: a page with no
 * room, and widgets of apps hidden in the private space. The helpers find views by walking the
 * view tree with collect. They turn cells into window coordinates for drag and stroke, and read
 * saved widget placement back from the favorites provider.
 */
package com.valvatec.launcher.ui.widgetlist;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.pass;
import static com.valvatec.Host.runStartedServices;
import static com.valvatec.Host.touch;
import static com.valvatec.HomeScreen.find;
import static com.valvatec.HomeScreen.start;
import static com.valvatec.HomeScreen.workspace;
import static com.valvatec.launcher.ui.preview.OverviewJobsTest.center;
import static com.valvatec.launcher.ui.preview.OverviewJobsTest.drag;
import static com.valvatec.launcher.ui.preview.OverviewJobsTest.openOverviewFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.db.LauncherContract;
import com.valvatec.launcher.ui.LauncherAppWidgetView;
import com.valvatec.launcher.ui.WidgetSizeCalculator;
import com.valvatec.launcher.ui.editview.PagedViewWidget;
import com.valvatec.launcher.ui.homeview.CellLayout;
import com.valvatec.launcher.ui.preview.Preview;
import com.valvatec.launcher.ui.widget.ErrorHostView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Widget list, placing and resizing a widget, the clock widget, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WidgetJobsTest {

    /** Page 0 then holds the clock (rows 0-1) and the three apps (row 3); rows 2 and 4 are free. */
    static final String[] APPS = { "com.android.camera", "com.android.music", "com.example.weather" };

    @Test
    public void widgetSwitchListsInstalledAndOwnWidgets() throws Exception {
        Launcher launcher = start(APPS);
        // The provider is added after start, yet the list below still shows it.
        installWeatherWidget();

        View list = openWidgetList(launcher);

        assertEquals(View.VISIBLE, list.getVisibility());
        // The drawer is hidden while the widget list is shown.
        assertEquals(View.GONE, launcher.findViewById(R.id.launcher_drawer).getVisibility());
        List<String> names = new ArrayList<String>();
        for (View widget : listed(list)) {
            names.add(((TextView) widget.findViewById(R.id.widget_name)).getText().toString());
            ImageView preview = (ImageView) widget.findViewById(R.id.widget_preview);
            assertTrue(idleUntil(() -> preview.getDrawable() != null)); // made on the preview thread
        }
        // The installed provider comes before the launcher's own clock.
        assertEquals(List.of("Weather", "Clock"), names);
    }

    @Test
    public void widgetDraggedFromTheListIsPlacedOnTheWorkspace() throws Exception {
        Launcher launcher = start(APPS);
        AppWidgetProviderInfo weather = installWeatherWidget();

        LauncherAppWidgetView placed = placeWeather(launcher);

        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) placed.getLayoutParams();
        assertEquals(0, lp.cellX);
        // Row 2 is the free row under the clock; the widget starts at x 0 and takes 3 cells of
        // width.
        assertEquals(2, lp.cellY);
        assertEquals(3, lp.cellHSpan);
        int id = placed.getAppWidgetId();
        // The placed view's widget id is bound to the weather provider.
        assertEquals(weather.provider, AppWidgetManager.getInstance(app()).getAppWidgetInfo(id).provider);
        // The row is written asynchronously: cell (0,2), 3 wide, 1 high.
        assertTrue(idleUntil(() -> "0,2,3,1".equals(savedCells(id))));
    }

    @Test
    public void clockDraggedOntoAnEmptyPageShowsTheTime() throws Exception {
        Launcher launcher = start(APPS);
        Preview overview = openOverviewFromDrawer(launcher);
        // The test relies on these two clicks, with waits between them, leaving page 1 empty and
        // showing; the clock is dropped there.
        overview.getChildAt(1).findViewById(R.id.preview_image).performClick();
        pass(300);
        overview.getChildAt(1).findViewById(R.id.preview_image).performClick();
        pass(1000);
        CellLayout page = (CellLayout) workspace(launcher).getChildAt(1);

        View clock = listed(openWidgetList(launcher), "Clock");
        // Page 1 is empty, so the 4x2 clock fits with its drop point in cell (1,1).
        float[] to = cellCenter(page, 1, 1);
        drag(launcher, clock, to[0], to[1]);
        // Runs the time service the clock's provider started, so the time text gets set.
        runStartedServices();

        ErrorHostView placed = (ErrorHostView) only(page, ErrorHostView.class);
        assertEquals(hhmm(Calendar.getInstance()), text(placed, R.id.Time));
        // The filter on screen 1 leaves out the default clock on page 0.
        assertTrue(idleUntil(() -> rows("itemType=5 and screen=1") == 1));
    }

    @Test
    public void placedWidgetIsResizedWithItsFrame() throws Exception {
        Launcher launcher = start(APPS);
        installWeatherWidget();
        LauncherAppWidgetView placed = placeWeather(launcher);
        CellLayout page = (CellLayout) placed.getParent();

        float[] c = center(placed);
        // Long-pressing the widget and dropping it on its own centre leaves the resize frame in
        // the drag layer.
        drag(launcher, placed, c[0], c[1]);
        View frame = only(launcher.findViewById(R.id.drag_layer), WidgetSizeCalculator.class);
        int[] xy = new int[2];
        frame.getLocationInWindow(xy);
        // Grabs 5 px inside the frame's right edge, at half its height.
        float x = xy[0] + frame.getWidth() - 5, y = xy[1] + frame.getHeight() / 2f;
        // Moves right by one cell width plus one gap, one column step, so the span grows from 3 to
        // 4.
        stroke(launcher, x, y, x + page.getCellWidth() + page.getWidthGap(), y);

        assertEquals(4, ((CellLayout.LayoutParams) placed.getLayoutParams()).cellHSpan);
        int id = placed.getAppWidgetId();
        assertTrue(idleUntil(() -> "0,2,4,1".equals(savedCells(id))));
    }

    @Test
    public void digitalClockShowsTimeAndDateAndFollowsTheClock() throws Exception {
        Launcher launcher = start(APPS);
        // The default clock from first use is the only such view on the workspace.
        ErrorHostView clock = (ErrorHostView) only(workspace(launcher), ErrorHostView.class);

        // The clock's provider started its time service when the workspace asked it to start.
        runStartedServices();

        Calendar now = Calendar.getInstance();
        assertEquals(hhmm(now), text(clock, R.id.Time));
        assertEquals(DateFormat.format("EEE, MMM d", now).toString(), text(clock, R.id.Date));

        // Each minute tick of the system draws the clock again with the time of that moment.
        TextView time = (TextView) clock.findViewById(R.id.Time);
        // A placeholder, so the check below passes only if the tick redraws the view.
        time.setText("--:--");
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        pass(100);
        assertEquals(hhmm(Calendar.getInstance()), text(clock, R.id.Time));

        // A new time zone shows at once.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Chooses a zone with a raw offset different from the current one, UTC or +5:30, so
            // the shown time changes in either case.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "Asia/Kolkata" : "UTC"));
            app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            pass(100);
            assertEquals(hhmm(Calendar.getInstance()), text(clock, R.id.Time));
        } finally {
            // Put back in finally, so a failed check still leaves the zone as it was for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void widgetRules() throws Exception {
        Launcher launcher = start(APPS);
        installWeatherWidget();

        // No room: the 4x2 clock does not fit on the first page, so nothing is placed.
        View list = openWidgetList(launcher);
        View clock = listed(list, "Clock");
        CellLayout page = (CellLayout) workspace(launcher).getChildAt(0);
        float[] to = cellCenter(page, 1, 2);
        // Page 0 has free rows only at 2 and 4, which are not next to each other, so a 4x2 widget
        // has nowhere to go.
        drag(launcher, clock, to[0], to[1]);
        assertEquals(app().getString(R.string.screen_full), ShadowToast.getTextOfLatestToast());
        // Both the view count and the saved rows stay at the one default clock.
        assertEquals(1, count(workspace(launcher), ErrorHostView.class));
        assertEquals(1, rows("itemType=5"));

        // An app hidden in the private space has its widgets listed there and not in the normal space.
        ShortcutInfo weatherApp = (ShortcutInfo) find(workspace(launcher), "weather").getTag();
        weatherApp.visible = 0;
        // With visible 0, index 0 moves the weather app into the private space.
        AllDataManager.getInstance(app()).arrangeItem(0, weatherApp);
        assertEquals(List.of("Clock"), names(openWidgetList(launcher)));
        backHome(launcher);
        LauncherSettings.isConfigured = true; // as the private gesture sets it before the refresh
        // The private space is shown again, and the weather app and its widget come back with it.
        app().sendBroadcast(new Intent("com.valvatec.action.homeview.refresh").putExtra("anim", false).putExtra("privacy", true));
        assertTrue(idleUntil(() -> find(workspace(launcher), "weather") != null));
        assertEquals(List.of("Weather", "Clock"), names(openWidgetList(launcher)));
    }

    // ---- helpers ----

    static String hhmm(Calendar c) {
        // Uses 24-hour time with two digits, so 9:05 gives "09:05".
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** A widget of the weather app, as its package would declare it (3 cells by 1, resizable). */
    static AppWidgetProviderInfo installWeatherWidget() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.weather", "com.example.weather.WeatherWidget");
        info.label = "Weather";
        info.minWidth = 150;
        info.minHeight = 50;
        info.minResizeWidth = 50;
        info.minResizeHeight = 50;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        // Needs the weather app to be installed by start(APPS); otherwise getApplicationInfo
        // throws NameNotFoundException.
        info.providerInfo.applicationInfo = app().getPackageManager().getApplicationInfo(info.provider.getPackageName(), 0);
        // Registering with the shadow manager is what makes the provider show as installed.
        shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(info);
        return info;
    }

    static View openWidgetList(Launcher launcher) {
        // The switch is inside the open drawer, so the drawer opens and settles before the click.
        launcher.setDrawerOpen(true);
        pass(300);
        launcher.findViewById(R.id.widget_switch).performClick();
        pass(1000);
        return launcher.findViewById(R.id.widget_view);
    }

    static void backHome(Launcher launcher) {
        launcher.onBackPressed();
        pass(1000);
    }

    /** The weather widget long-pressed in the list and dropped on the free row 2 of the first page. */
    static LauncherAppWidgetView placeWeather(Launcher launcher) {
        View list = openWidgetList(launcher);
        View weather = listed(list, "Weather");
        CellLayout page = (CellLayout) workspace(launcher).getChildAt(0);
        float[] to = cellCenter(page, 0, 2);
        drag(launcher, weather, to[0], to[1]);
        // The list closes once the drop ends.
        assertEquals(View.GONE, list.getVisibility());
        // The assertion inside only fails if the page holds other than one widget view.
        return (LauncherAppWidgetView) only(page, LauncherAppWidgetView.class);
    }

    static float[] cellCenter(CellLayout page, int x, int y) {
        RectF r = new RectF();
        // The cell rect is relative to the page; adding the page's window position gives the
        // window coordinates that drag and touch use.
        page.getCellRect(x, y, 1, 1, r);
        int[] xy = new int[2];
        page.getLocationInWindow(xy);
        return new float[] { xy[0] + r.centerX(), xy[1] + r.centerY() };
    }

    /** A finger put down at once (no long press), moved and lifted. */
    static void stroke(Launcher launcher, float x0, float y0, float x1, float y1) {
        // Every event of the gesture shares this down time, which makes them one stroke.
        long down = SystemClock.uptimeMillis();
        // The moves start at once, with no pause after the down event that could count as a long
        // press.
        touch(launcher, MotionEvent.ACTION_DOWN, x0, y0, down);
        for (int i = 1; i <= 10; i++) {
            // Ten even steps; at i = 5 the finger is halfway between the two points.
            touch(launcher, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down);
            pass(20);
        }
        touch(launcher, MotionEvent.ACTION_UP, x1, y1, down);
        // Gives the drop and the save time to finish before the checks.
        pass(800);
    }

    static List<View> listed(View list) {
        List<View> out = new ArrayList<View>();
        // The walk goes parent before children, in child order, so widgets come out in the order
        // they appear in the tree.
        collect(list, PagedViewWidget.class, out);
        return out;
    }

    static View listed(View list, String name) {
        for (View widget : listed(list)) {
            // contentEquals compares the characters of any CharSequence, so styled text still
            // matches; the first match wins.
            if (name.contentEquals(((TextView) widget.findViewById(R.id.widget_name)).getText())) return widget;
        }
        throw new AssertionError(name + " not listed");
    }

    static List<String> names(View list) {
        List<String> out = new ArrayList<String>();
        for (View widget : listed(list)) {
            out.add(((TextView) widget.findViewById(R.id.widget_name)).getText().toString());
        }
        return out;
    }

    static void collect(View v, Class<?> type, List<View> out) {
        // The root itself is counted when it matches.
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static int count(View root, Class<?> type) {
        List<View> out = new ArrayList<View>();
        collect(root, type, out);
        return out.size();
    }

    static View only(View root, Class<?> type) {
        List<View> out = new ArrayList<View>();
        collect(root, type, out);
        // Fails with the class's simple name as the message unless exactly one view matches.
        assertEquals(type.getSimpleName(), 1, out.size());
        return out.get(0);
    }

    static String text(View host, int id) {
        TextView view = (TextView) host.findViewById(id);
        // Gives null when the host has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    /** "cellX,cellY,spanX,spanY" of the saved widget, or null. */
    static String savedCells(int appWidgetId) {
        // Reads only widget rows (itemType 4) with this id; the four columns come back in the
        // order asked for and are read by index.
        try (Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI,
                new String[] { "cellX", "cellY", "spanX", "spanY" }, "itemType=4 and appWidgetId=?",
                new String[] { String.valueOf(appWidgetId) }, null)) {
            return c.moveToFirst() ? c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) : null;
        }
    }

    static int rows(String where) {
        // The where clause has no selection arguments, so it must be complete SQL.
        try (Cursor c = app().getContentResolver().query(LauncherContract.Favorites.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }
}
