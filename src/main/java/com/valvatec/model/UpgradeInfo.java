/*
 * Plain holder for the result of an upgrade check: whether an upgrade is needed, the newest
 * version, its download link and its description.
 */
package com.valvatec.model;

/**
 * 升级信息
 *
 */
public final class UpgradeInfo {
	public boolean needUpgrade; // 是否需要升级
	public String lastVersion; // 最新版本
	public String downloadLink; // 下载地址
	public String desc; // 版本描述

	@Override
	public final String toString() {
		// The text label reads SoftwareUpgradeInfo, not the class name.
		StringBuilder builder = new StringBuilder("SoftwareUpgradeInfo [needUpgrade=");
		builder.append(needUpgrade);
		builder.append(", lastVersion=");
		builder.append(lastVersion);
		builder.append(", downloadLink=");
		builder.append(downloadLink);
		builder.append(", desc=");
		builder.append(desc);
		builder.append("]");
		return builder.toString();
	}

}
