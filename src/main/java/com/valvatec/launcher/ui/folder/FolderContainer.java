/*
 * Label view contract the folder UI uses for closing, titling, geometry, tag and open callbacks.
 */
package com.valvatec.launcher.ui.folder;

/**
 * 文件夹的标签
 */
public interface FolderContainer {
    void close();
    void setText(final CharSequence textId);
    int getWidth();
    int getHeight();
    void getLocationOnScreen(final int[] index);
    Object getTag();
    void onReadyToOpen();
    void onOpened();
}
