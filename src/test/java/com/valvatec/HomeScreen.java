package com.valvatec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.launcher.activity.Launcher;
import com.valvatec.launcher.ui.homeview.Workspace;
import com.valvatec.prefs.AppPreferences;

/** The launcher's home screen as the launcher tests start it on a new phone and read what it shows. */
public final class HomeScreen {

    private HomeScreen() {
    }

    /**
     * A new phone with these apps: a new app process, its user signed in on this device only (no server), the
     * first-use intro and the drawer's gesture tip seen.
     */
    public static void newPhone(String... apps) throws Exception {
        Host.newProcess();
        AppPreferences prefs = new AppPreferences(Host.app());
        prefs.setUserId("u1");
        prefs.markUserIntroUpCallPanelShown();
        prefs.markFirstUseGestureDone();
        Host.installApps(apps);
    }

    /**
     * The launcher of a new phone with these apps (newPhone), started by the Home key and showing all its items
     * (the last app is the last by label) and drawn once, as a screen draws what a late load of the items left
     * to scroll; the gesture set-up it asks for on a first start is left for later.
     */
    public static Launcher start(String... apps) throws Exception {
        newPhone(apps);
        Launcher launcher = pressHome();
        shadowOf(launcher).getNextStartedActivity();
        String last = apps[apps.length - 1];
        loaded(launcher, last.substring(last.lastIndexOf('.') + 1));
        Host.pass(500);
        Host.frames(launcher, 16);
        return launcher;
    }

    /** The launcher started by the Home key. */
    public static Launcher pressHome() throws Exception {
        return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(Host.app(), Launcher.class));
    }

    /** The launcher once its workspace shows the title (its items are loaded). */
    public static Launcher loaded(Launcher launcher, String title) throws Exception {
        Workspace workspace = workspace(launcher);
        assertTrue(Host.idleUntil(() -> find(workspace, title) != null));
        return launcher;
    }

    public static Workspace workspace(Activity launcher) {
        return (Workspace) launcher.findViewById(R.id.workspace);
    }

    /** The workspace view showing this title, or null. */
    public static View find(Workspace workspace, String title) {
        for (int p = 0; p < workspace.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) workspace.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                View v = page.getChildAt(i);
                if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) return v;
            }
        }
        return null;
    }
}
