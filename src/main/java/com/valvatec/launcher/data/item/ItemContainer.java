package com.valvatec.launcher.data.item;

import android.content.Context;

import java.util.ArrayList;

/**
 * Represents a folder containing shortcuts or apps.
 */
public interface ItemContainer
{
    /**
     * The items in this container.
     */
    public abstract ArrayList<? extends ItemInfo> getItems();

    /**
     * Sets whether this container is opened.
     */
    public abstract void setOpened(boolean open);

    /**
     * Whether this container is opened.
     */
    public abstract boolean isOpened();
    
    public abstract int getItemCount();

    public abstract String getTitle();
    
    public abstract String getDisplayTitle(Context context);

    public abstract void setTitle(String title);

    public abstract int getItemType();

    public abstract long getContainer();

    public abstract long getId();

    public abstract boolean isPreset();

    public abstract void addItem(ItemInfo item);

    public abstract ItemInfo getItem(int position);

    /**
     * Removal uses equals, which compares ids only.
     */
    public void removeItem(ItemInfo item);
}
