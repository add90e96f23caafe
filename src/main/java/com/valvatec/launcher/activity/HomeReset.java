package com.valvatec.launcher.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valvatec.util.CommonUtils;

/**
 * Takes the user to where the default home app is chosen: the Home settings page where the
 * platform has one, else the details page of the current default home (to clear its defaults),
 * else the home chooser itself. The home intent carries "from_set_default", which
 * Launcher.onNewIntent ignores.
 */
final class HomeReset {

    private HomeReset() {
    }

    static void launch(Activity activity) {
        String current = CommonUtils.getLauncherPackageName(activity);
        Intent intent;
        // From API 21 the Home settings page is always tried. If it is missing, the catch falls
        // back to the chooser.
        if (Build.VERSION.SDK_INT >= 21) {
            intent = new Intent("android.settings.HOME_SETTINGS");
        } else if (current.length() > 0 && !"android".equals(current)
                && !activity.getPackageName().equals(current)) {
            // Reached only for a named home other than "android" or this app; otherwise the
            // chooser is used.
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", current, null));
        } else {
            intent = homeChooser();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the chooser cannot be started either, the exception goes to the caller.
            activity.startActivity(homeChooser());
        }
    }

    private static Intent homeChooser() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.putExtra("from_set_default", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
