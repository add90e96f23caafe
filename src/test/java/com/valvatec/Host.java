package com.valvatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.valvatec.component.BootReceiver;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.IconCache;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.WidgetPreviewCache;
import com.valvatec.launcher.ui.widget.MaskWidgetManager;
import com.valvatec.util.VipCheckScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What Android itself would do for the app under Robolectric: start what the app asks to start, let its threads run. */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity an intent names, as Android does for startActivity. */
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The phone answers for its default data subscription, as a device does (the launcher's drawer reads mobile data).
        TelephonyManager phone = app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T launch(Class<T> type) throws Exception {
        return launch(new Intent(app(), type));
    }

    /** The next activity the given one started, launched. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        return launch(intent);
    }

    /** Hands what the finished activity set as its result to the one that started it, as Android does. */
    public static void returnResult(Activity finished, Activity starter) throws Exception {
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Runs each service the app has started since the last call, as Android would. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // An intent naming only an action (and package) goes to the service whose filter matches it.
            ComponentName cn = intent.getComponent() != null ? intent.getComponent()
                    : app().getPackageManager().resolveService(intent, 0).serviceInfo.getComponentName();
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(cn.getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        idle();
    }

    /** Runs the main looper while the app's background threads finish. */
    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most about ten seconds). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
        }
        return condition.getAsBoolean();
    }

    /** Lets ms milliseconds pass on the main looper, running what falls due (nothing is drawn). */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One touch event of a finger that went down at the time down, as the window delivers it to the activity. */
    public static void touch(Activity activity, int action, float x, float y, long down) {
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Lets about ms milliseconds pass a frame (16 ms) at a time and draws the activity's window on each, as
     * a screen does (Robolectric draws nothing itself): what scrolls or animates in computeScroll/draw moves
     * frame by frame. Each frame runs what is due once; a task that posts itself again for the same moment
     * (Workspace polling a scroller that has not moved yet) waits for the next frame, where idle() would spin.
     */
    public static void frames(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            root.draw(canvas);
        }
    }

    /** Sets a static field back to what a new app process holds: Robolectric keeps statics from one test to the next. */
    public static void resetStatic(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The app's statics as a new app process holds them, before the (lazy) application starts: Robolectric
     * keeps them from one test to the next.
     */
    public static void newProcess() throws Exception {
        // Work an earlier test's app left running on its own threads ends first: it could hold a lock
        // that starting the next application waits for, while it waits for that start.
        for (int i = 0; i < 500 && appThreadRunning(); i++) Thread.sleep(20);
        LauncherSettings.isConfigured = false;
        LauncherSettings.screenCount = LauncherSettings.maxScreens = 1;
        LauncherSettings.currentScreen = LauncherSettings.currentCellOffset = 0;
        resetStatic(AllDataManager.class, "instance", null);
        resetStatic(IconCache.class, "sInstance", null);
        resetStatic(MaskWidgetManager.class, "instance", null);
        resetStatic(WidgetPreviewCache.class, "instance", null);
        resetStatic(VipCheckScheduler.class, "reportIntent", null);
        BootReceiver.canHandleNetChange = true;
        LauncherApplication.sdcardScanned = false;
    }

    /** True while a thread runs app code (the stand-in server aside). */
    public static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.valvatec.") && !frame.getClassName().startsWith("com.valvatec.StandIn")) return true;
            }
        }
        return false;
    }

    /** Installs launchable apps, as on a new phone (label = the last part of the package name). */
    public static void installApps(String... packages) {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        for (String pkg : packages) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            String label = pkg.substring(pkg.lastIndexOf('.') + 1);
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
            pm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label; // the app's own label is the same
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    /**
     * Writes what the activity shows to target/screens/NAME.png (needs NATIVE graphics), over a plain dark
     * wallpaper: a device shows its wallpaper behind a window that lets it through, Robolectric has none.
     */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF2E3B4E);
        root.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
