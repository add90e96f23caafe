/*
 * Holds launcher-wide layout state in mutable static fields. updateScreenConfig clamps a new
 * screen count and starting offset and persists them through DbStats. The isConfigured flag picks
 * which pair an update changes: maxScreens and currentCellOffset when it is set, screenCount and
 * currentScreen otherwise.
 */
package com.valvatec.launcher.data;

import android.content.Context;

import com.valvatec.launcher.db.DbStats;
import com.valvatec.launcher.icon.DebugLog;

public final class LauncherSettings
{

    public static volatile boolean isReady = false;
    
    public static int workspaceColumns;
    
    public static int workspaceRows;
    
    // Add Privacy
    public static String addPrivacyActivityClass =
        "com.valvatec.launcher.activity.AddPrivacyActivity";
        
    // 隐私图片查看
    public static String photosActivityClass = "com.valvatec.files.PhotosShowActivity";
    
    // 隐私视频查看
    public static String videoActivityClass = "com.valvatec.files.VideoShowActivity";
    
    // 隐私文件
    public static String fileActivityClass = "com.valvatec.files.OtherFileShowActivity";
    
    // 隐私联系人
    public static String contactsActivityClass =
        "com.valvatec.contact.ContactsMainActivity";
        
    // 隐私短信
    public static String smsActivityClass =
        "com.valvatec.contact.SmsChattingListActivity";
        
    // Workspace Layout
    public static int screenCount = 1;
    
    public static int maxScreens = 1;
    
    public static int currentScreen = 0;
    
    public static int currentCellOffset = 0;
    
    /**
     * Takes currentScreen's value when the class is initialised. Later changes to currentScreen do
     * not update it.
     */
    public static int defaultScreen = currentScreen;
    
    public static int defaultCellOffset = currentCellOffset;
    
    public static boolean showTitles = true;
    
    public static boolean hasCustomLayout = false;
    
    public static boolean hasDefaultLayout = false;
    
    // scale
    public static float iconScale = 1.0f;
    
    public static int rotation = 0;
    
    public static boolean isConfigured = false;
    
    public static boolean isLoaded = false;
    
    // 更新屏幕多屏幕默认配置
    public static void updateScreenConfig(int screenCount2, int cellOffset,
                                          Context context)
    {
        
        // Only the pair chosen by isConfigured changes. The other pair is still written to DbStats
        // with its current values.
        if (isConfigured)
        {
            // at most 9 screens
            if (9 < screenCount2)
            {
                screenCount2 = 9;
            }
            
            maxScreens = screenCount2;
            DebugLog.e("screen", "updateScreenConfig == " + maxScreens);
            // The offset is capped at the last screen index. For example, a screenCount2 of 12
            // becomes 9, so a cellOffset of 10 becomes 8.
            if (maxScreens - 1 < cellOffset)
            {
                cellOffset = maxScreens - 1;
            }
            
            currentCellOffset = cellOffset;
        }
        else
        {
            if (9 < screenCount2)
            {
                screenCount = 9;
            }
            else
            {
                screenCount = screenCount2;
            }
            // keep the offset within the available screens
            if (screenCount - 1 < cellOffset)
            {
                cellOffset = screenCount - 1;
            }
            
            currentScreen = cellOffset;
        }
        
        // Each call writes all four values, so both the normal and the privacy screen settings are
        // saved together.
        DbStats dbUtils = new DbStats(context);
        dbUtils.setDefaultScreen(currentScreen);
        dbUtils.setScreenCount(screenCount);
        dbUtils.setPrivacyDefaultScreen(currentCellOffset);
        dbUtils.setPrivacyScreenCount(maxScreens);
        
    }
}
