package com.valvatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pribevia.privacy.R;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android would: the stand-in server runs and the app's
 * server setting points at it, the host creates LauncherApplication and the manifest's MAIN/LAUNCHER
 * activity, and each screen shown is written to target/screens/. The run signs in through the login
 * screen and ends on the Launcher's home screen. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    static final String EMAIL = "owner@example.org";
    static final String PASSWORD = "secret123";
    private final Application app = RuntimeEnvironment.getApplication();
    private int shot;

    @Test
    public void start() throws Exception {
        StandIn.use(app);
        installPhoneApps();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entry = app.getPackageManager().queryIntentActivities(main, 0);
        Activity login = launch(main.setClassName(app, entry.get(0).activityInfo.name));
        runStartedServices();

        Intent guideIntent = shadowOf(login).getNextStartedActivity();
        Activity guide = launch(guideIntent);
        screenshot(guide, "guide");
        guide.findViewById(R.id.skip).performClick();
        screenshot(login, "login");

        // An account on the stand-in, made by the app's own client, then signed in on the screen.
        new DeviceRegistrar(app).registerDevice();
        new UserAccountClient(app).signUp(EMAIL, PASSWORD);
        new com.valvatec.prefs.AppPreferences(app).setUserId("");
        ((EditText) login.findViewById(R.id.sign_in_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.sign_in_password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in).performClick();
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            idle();
        }
        runStartedServices();
        Activity launcher = launch(shadowOf(login).getNextStartedActivity());
        Intent onTop = shadowOf(launcher).getNextStartedActivity();
        if (onTop != null) {
            Activity gesture = launch(onTop);
            screenshot(gesture, "gesture");
            gesture.findViewById(R.id.cancel).performClick();
        }
        for (int i = 0; i < 40; i++) {
            idle();
        }
        screenshot(launcher, "home");
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        idle();
    }

    /** The launchable apps a new phone comes with, so the dock and the pages have something to hold. */
    private void installPhoneApps() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String[] apps = {"com.android.dialer", "com.android.contacts", "com.android.mms", "com.android.browser",
                "com.android.camera", "com.android.calendar", "com.android.music", "com.android.gallery3d"};
        for (String pkg : apps) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(cn).nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(cn, filter);
        }
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, (++shot) + "-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
