package com.valvatec.util;

/**
 * One recommended app of the server's client/app list: filled by AppUpdateChecker.loadRecommendApps,
 * shown by RecommendAppdActivity.
 */
public final class AppInfo {
    /**
     * A plain holder: any field left unset stays null, or 0 for size.
     */
    public String downloadUrl;
    public String version;
    public String pkgName;
    public String md5;
    public String name;
    public String description;
    public String iconUrl;
    public long size;
}
