package com.valvatec.launcher.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.valvatec.launcher.data.LauncherSettings;

/**
 * Thin wrapper over one SharedPreferences file. Each setter commits synchronously, so the value is
 * written before it returns, and the call blocks the calling thread.
 */
public final class DbStats {
    private SharedPreferences.Editor editor;
    private SharedPreferences p;
    private Context context;

    /**
     * Does nothing if the constructor could not open the preferences, so the listener is then
     * never registered.
     */
    public final void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        if (this.p != null)
            this.p.registerOnSharedPreferenceChangeListener(listener);
    }


    public DbStats(Context context) {
        this.context = context;
        try {
            // Mode 0 keeps the file private to this app. If opening fails, p and editor stay null,
            // and every getter and setter below then throws NullPointerException.
            this.p = context.getSharedPreferences("private_laucher", 0);
            this.editor = this.p.edit();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether wallpaper sliding is enabled
     */
    public final boolean isSlideWallpaper() {
        // The key must match setSlideWallpaper exactly. It defaults to true when the value was
        // never stored.
        return this.p.getBoolean("is_silde_wallpaper", true);
    }

    /**
     * Sets whether wallpaper sliding is enabled.
     */
    public final void setSlideWallpaper(boolean enabled) {
        this.editor.putBoolean("is_silde_wallpaper", enabled);
        this.editor.commit();
    }

    /**
     * Returns whether the workspace loops
     */
    public final boolean isWorkspaceLoop() {
        return this.p.getBoolean("is_workspace_loop", true);
    }

    /**
     * Sets whether the workspace loops.
     */
    public final void setWorkspaceLoop(boolean enabled) {
        this.editor.putBoolean("is_workspace_loop", enabled);
        this.editor.commit();
    }

    /**
     * Returns whether icon backgrounds are shown
     */
    public final boolean isShowIconBg() {
        // There is no setter here, so this stays false unless the key is written elsewhere.
        return this.p.getBoolean("show_icon_bg", false);
    }

    /**
     * Returns the icon scale
     */
    public final float getIconScale() {
        return this.p.getFloat("icon_scale_val", 1.0F);
    }

    /**
     * Returns the effect type
     */
    public final int getEffectType() {
        return this.p.getInt("effect_type", 0);
    }

    /**
     * Sets the effect type.
     */
    public final void setEffectType(int type) {
        this.editor.putInt("effect_type", type);
        this.editor.commit();
    }


    /**
     * Returns the screen count
     */
    public final int getScreenCount() {
        // Until a value is stored, this returns whatever LauncherSettings.screenCount holds at
        // read time.
        return this.p.getInt("screen_count", LauncherSettings.screenCount);
    }

    /**
     * Sets the screen count to i.
     */
    public final void setScreenCount(int i) {
        this.editor.putInt("screen_count", i);
        this.editor.commit();
    }


    /**
     * Returns the privacy screen count
     */
    public final int getPrivacyScreenCount() {
        return this.p.getInt("privacy_screen_count", LauncherSettings.maxScreens);
    }

    /**
     * Sets the privacy screen count to i.
     */
    public final void setPrivacyScreenCount(int i) {
        this.editor.putInt("privacy_screen_count", i);
        this.editor.commit();
    }

    /**
     * Returns the default screen
     */
    public final int getDefaultScreen() {
        return this.p.getInt("default_screen", LauncherSettings.currentScreen);
    }

    /**
     * Sets the default screen to i.
     */
    public final void setDefaultScreen(int i) {
        this.editor.putInt("default_screen", i);
        this.editor.commit();
    }

    /**
     * Returns the privacy default screen
     */
    public final int getPrivacyDefaultScreen() {
        return this.p.getInt("privacy_default_screen", LauncherSettings.currentCellOffset);
    }

    /**
     * Sets the privacy default screen to i.
     */
    public final void setPrivacyDefaultScreen(int i) {
        this.editor.putInt("privacy_default_screen", i);
        this.editor.commit();
    }

    /**
     * Sets whether the fake status bar is enabled
     */
    public final void setFakeStatusbarEnabled(boolean enabled) {
        this.editor.putBoolean("fake_statusbar_enabled", enabled);
        this.editor.commit();
    }

    /**
     * Returns the number of app shortcuts (itemType 0) in the launcher database
     */
    public final int getItemStat() {
        return countItems("0");
    }

    /**
     * Returns the number of folders (itemType 2) in the launcher database
     */
    public final int getFolderStat() {
        return countItems("2");
    }

    private int countItems(String itemType) {
        Cursor c = context.getContentResolver().query(LauncherContract.Favorites.CONTENT_URI,
                new String[]{"_id"}, "itemType=?", new String[]{itemType}, null);
        int count = c.getCount();
        c.close();
        return count;
    }


}
