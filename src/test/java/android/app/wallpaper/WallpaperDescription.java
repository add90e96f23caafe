/*
 * Host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in its method
 * signatures, and android-all for SDK 35 lacks it, so the shadow cannot load without it. The app
 * never uses it.
 */
package android.app.wallpaper;

/**
 * Needs no members: the shadow only names the class.
 */
public final class WallpaperDescription {
}
