package com.valvatec;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.Host.runStartedServices;
import static com.valvatec.Host.screenshot;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pribevia.privacy.R;
import com.valvatec.api.task.DeviceRegistrar;
import com.valvatec.api.task.UserAccountClient;
import com.valvatec.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

    @Test
    public void start() throws Exception {
        StandIn.use(app());
        Host.installApps("com.android.dialer", "com.android.contacts", "com.android.mms", "com.android.browser",
                "com.android.camera", "com.android.calendar", "com.android.music", "com.android.gallery3d");

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The first MAIN/LAUNCHER activity the manifest declares; get(0) throws if there is none.
        ResolveInfo entry = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity login = launch(main.setClassName(app(), entry.activityInfo.name));
        runStartedServices();

        // The login screen opens the guide over itself; skipping the guide returns to the login
        // screen.
        Activity guide = next(login);
        screenshot(guide, "1-guide");
        guide.findViewById(R.id.skip).performClick();
        screenshot(login, "2-login");

        // An account the stand-in already holds (made by the app's own client); nobody is signed in.
        new DeviceRegistrar(app()).registerDevice();
        // These credentials must match the ones typed into the login screen below.
        new UserAccountClient(app()).signUp("owner@example.org", "secret123");
        new AppPreferences(app()).setUserId("");
        ((EditText) login.findViewById(R.id.sign_in_username)).setText("owner@example.org");
        ((EditText) login.findViewById(R.id.sign_in_password)).setText("secret123");
        login.findViewById(R.id.sign_in).performClick();
        // Login finishes itself once sign-in succeeds; the wait ends there.
        idleUntil(login::isFinishing);
        runStartedServices();

        Activity launcher = next(login);
        // The launcher may start a screen over itself on its first start; if it does, that screen
        // is shown and cancelled before the home screen is captured.
        Intent onTop = shadowOf(launcher).getNextStartedActivity();
        if (onTop != null) {
            Activity gesture = launch(onTop);
            screenshot(gesture, "3-gesture");
            gesture.findViewById(R.id.cancel).performClick();
        }
        // Frames first, then the services the launcher started, then more frames, so their results
        // are drawn before the screenshot.
        Host.frames(launcher, 500);
        runStartedServices();
        Host.frames(launcher, 200);
        screenshot(launcher, "4-home-intro");
        // The first start shows the intro over the home screen; a touch opens the quick-settings drawer.
        launcher.findViewById(R.id.user_intro_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 180, 300, 0));
        Host.frames(launcher, 500);
        screenshot(launcher, "5-drawer");
        // Back closes the drawer and leaves the plain home screen.
        launcher.onBackPressed();
        Host.frames(launcher, 500);
        screenshot(launcher, "6-home");
    }
}
