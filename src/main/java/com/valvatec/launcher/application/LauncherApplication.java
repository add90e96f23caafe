/*
 * Sets up process-wide state when the application process starts. That state covers screen size
 * and density figures, the SDK level, static LauncherSettings values read from DbStats, and a
 * workspace grid size from the display and cell dimensions. It also picks a cpuType from a bundled
 * library's file size, may start MyService to download that library, starts analytics and a report
 * alarm, and sizes the wallpaper. Receivers for package changes, external app availability, screen
 * state and media events are registered here and kept in fields so onTerminate can unregister
 * them. The public static fields hold their defaults until onCreate has run.
 */
package com.valvatec.launcher.application;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pribevia.privacy.R;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.component.MyService;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.receiver.ScreenReceiver;
import com.valvatec.launcher.icon.DebugLog;
import com.valvatec.util.Analytics;
import com.valvatec.util.Logger2;
import com.valvatec.util.VipCheckScheduler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherApplication extends Application {

	private AllDataManager dataManager;
	private SdcardBroadCastReceiver sdcardReceiver;
	public static float density;
	public static String densityName = "hdpi";
	
	/**
	 * Stays 14 until onCreate copies Build.VERSION.SDK_INT, so the isXOrLater checks answer as for
	 * API 14 before that.
	 */
	public static int sdkVersion = 14;
	
	public static int densityDpi;
	
	public static int twelveDpInPx;
	
	public static int screenWidth, screenHeight;
	
	private static int displayWidth, displayHeight;
	
	private static ScreenReceiver screenReceiver;
	
	public static boolean initialized = false;
	
	/**
	 * A single static pool shared across the process; it creates threads on demand and reuses idle
	 * ones.
	 */
	public static final ExecutorService executor =  Executors.newCachedThreadPool();
	
	// derived from the size of the bundled Dropbox library
	public static int cpuType = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		File file = new File("/data/data/" + getPackageName() + "/lib/libDropboxSync.so");
		// Any size other than the three listed, or a missing file, leaves cpuType at 0.
		if (file.exists()) {
			long size = file.length();
			if (size == 2060816) {
				cpuType = 1;
			}else if (size == 5160) {
				cpuType = 2;
			}else if (size == 5260) {
				cpuType = 3;
			}
		}
		
		Logger2.d("LauncherApplication cpuType=" + cpuType);
		
		// fetch the library if it has not been downloaded yet for these cpu types
		if(!appPreferences.isSoDownloadFinished() && (cpuType == 2 || cpuType == 3)) {
			startService(new Intent(this, MyService.class).setAction("action_download_dropbox_so_file"));
		}
		
		Analytics.initAnalytics(this);
		
		sdkVersion = Build.VERSION.SDK_INT;
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        
        density = displayMetrics.density;
        
        densityDpi = displayMetrics.densityDpi;
        
        // Only the xhdpi density changes the name; every other density, lower ones included, keeps
        // the default "hdpi".
        switch (densityDpi) {
			case DisplayMetrics.DENSITY_XHIGH:
				densityName = "xhdpi";
				break;		
			default:
				break;
		}
        
        // Truncates toward zero: density 1.5 gives 18 and density 2.0 gives 24.
        twelveDpInPx = (int) (density * 12);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();
		DbStats database = new DbStats(this);
		LauncherSettings.showTitles = database.isSlideWallpaper();
		LauncherSettings.hasCustomLayout = database.isWorkspaceLoop();
		LauncherSettings.hasDefaultLayout = database.isShowIconBg();
		LauncherSettings.rotation = database.getEffectType();
		LauncherSettings.iconScale = database.getIconScale();
		LauncherSettings.screenCount = database.getScreenCount();
		LauncherSettings.maxScreens = database.getPrivacyScreenCount();
		LauncherSettings.currentScreen = database.getDefaultScreen();
		LauncherSettings.currentCellOffset = database.getPrivacyDefaultScreen();
		
		
		int cellHeight = getResources().getDimensionPixelSize(R.dimen.workspace_cell_height);
		int cellWidth = getResources().getDimensionPixelSize(R.dimen.workspace_cell_width);
		// Only 3 or 4 columns are possible. For example, a width of 720 with cells of 160 gives 4
		// and so 4 columns, while 480 gives 3 and so 3 columns.
		LauncherSettings.workspaceColumns = (displayWidth / cellWidth >= 4) ? 4 : 3;
		// Rows are the number of whole cells that fit in the height, minus one, capped at 5. For
		// example, 1280/160 = 8 gives 7 and so 5 rows, and 640/160 = 4 gives 3 rows. There is no
		// lower bound.
		LauncherSettings.workspaceRows = ((displayHeight / cellHeight - 1) >= 5) ? 5 : (displayHeight / cellHeight - 1);
		
		VipCheckScheduler.startReportAlarm(this);
		dataManager = AllDataManager.getInstance(this);
		screenReceiver = new ScreenReceiver();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(dataManager, filter);
		
		// A separate filter is needed because a filter with a data scheme only matches intents
		// carrying matching data, and the external-applications broadcasts carry none.
		IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(dataManager, sdCardFilter);
        
        
        IntentFilter screenStatusFilter = new IntentFilter();
        screenStatusFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenStatusFilter);
		
		IntentFilter sdCardFilter2 = new IntentFilter();
		sdCardFilter2.addAction(Intent.ACTION_MEDIA_SHARED);
		sdCardFilter2.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdCardFilter2.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sdCardFilter2.addDataScheme("file");
		sdcardReceiver = new SdcardBroadCastReceiver();
		registerReceiver(sdcardReceiver, sdCardFilter2);
        
		WallpaperManager wallpaperManager;
        wallpaperManager = WallpaperManager.getInstance(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, a 720x1280 screen gives wallpaperWidth 1280 and wallpaperHeight 1440; the
        // calls below then suggest 1440 wide by 1280 tall.
        int wallpaperWidth = Math.max(dm.widthPixels, dm.heightPixels);
        int wallpaperHeight = Math.min(dm.widthPixels, dm.heightPixels) * 2;
        // Resets the static wallpaper only when the current desired width is below the suggested
        // one and no live wallpaper is set. An IOException from clear is logged and startup
        // continues.
        if (wallpaperManager.getDesiredMinimumWidth() < wallpaperHeight
                && wallpaperManager.getWallpaperInfo() == null) {
            try {
                wallpaperManager.suggestDesiredDimensions(wallpaperHeight, wallpaperWidth);
                wallpaperManager.clear();
            } catch (IOException exception) {
                DebugLog.e("LauncherApplication", "Wallpaper reset failed");
            }
        }
        // Repeated unconditionally, so the suggestion is made even when the reset branch was
        // skipped.
        wallpaperManager.suggestDesiredDimensions(wallpaperHeight, wallpaperWidth);
	}

	public static boolean isJellyBeanMr1OrLater(){
		return LauncherApplication.sdkVersion >= 17;
	}
	
	public static boolean isIceCreamSandwichOrLater(){
		return LauncherApplication.sdkVersion >= 14;
	}
	
	public static boolean isHoneycombOrLater(){
		return LauncherApplication.sdkVersion >= 11;
	}
	
	/**
	 * Android only calls onTerminate in emulated process environments. After it runs,
	 * screenReceiver is null and addScreenListener would throw.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(dataManager);
		unregisterReceiver(screenReceiver);
		unregisterReceiver(sdcardReceiver);
		screenReceiver = null;
	}
	
	public class SdcardBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				// onReceive runs on the main thread, so the refresh is done on a new thread.
				new Thread() {
					@Override
					public void run() {
						boolean mounted = isExternalStorageMounted();
						// The static flag makes the refresh happen at most once per process, on
						// the first media broadcast seen while storage is mounted. Broadcasts that
						// arrive while storage is unmounted do nothing.
						if (!sdcardScanned && mounted) {
							AllDataManager.getInstance(getApplicationContext()).refreshItems();
							sdcardScanned = true;
						}
					}
				}.start();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		} 
	}
	public static boolean sdcardScanned = false;
	
	/**
	 * 判断sd卡准备就绪
	 */
	public static boolean isExternalStorageMounted() {

		try {
			// Read-only and other states return false, and any exception also yields false.
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Requires onCreate to have created screenReceiver; a call before then, or after onTerminate,
	 * throws a NullPointerException.
	 */
	public static void addScreenListener(ScreenReceiver.OnScreenChangeListener listener) {
		screenReceiver.registerListener(listener);
	}
}
