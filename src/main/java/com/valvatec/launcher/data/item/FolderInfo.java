/*
 * Workspace folder record (item type 2, container -100) that implements ItemContainer over a list
 * of shortcuts and apps ordered by cellX. addItem inserts each accepted item at its binary-search
 * position, so the list stays sorted without a full re-sort.
 */
package com.valvatec.launcher.data.item;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pribevia.privacy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents a folder containing shortcuts or apps.
 */
public final class FolderInfo extends WorkspaceItemInfo implements ItemContainer
{

    /**
     * getItems returns this list itself, so code that inserts into it directly can break the order
     * addItem relies on.
     */
    private ArrayList<WorkspaceItemInfo> items = new ArrayList<WorkspaceItemInfo>();
    
    /**
     * Whether this folder is opened.
     */
    private boolean opened;

    private PositionComparator comparator;

    /**
     * Compares cellX only, so items with equal cellX count as equal whatever their cellY.
     */
    private static final class PositionComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            WorkspaceItemInfo i1 = (WorkspaceItemInfo) first;
            WorkspaceItemInfo i2 = (WorkspaceItemInfo) second;
            
            return (i1.cellX > i2.cellX ? 1 : (i1.cellX < i2.cellX ? -1 : 0));
        }
        
    }
    
    public FolderInfo()
    {
        itemType = 2;
        this.container = -100L;
    }
    
    /**
     * 获取显示的文件夹名称
     */
    public String getDisplayTitle(Context context)
    {
        if(TextUtils.isEmpty(title))
        {
            // A null or empty title shows the localised default folder name, while getTitle
            // returns an empty string for the same case.
            return context.getString(R.string.folder_name);
        }
        return title.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return TextUtils.isEmpty(title) ? "" : title.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addItem(ItemInfo item)
    {
        // Any other ItemInfo, such as a folder or widget, is ignored without error.
        if (item instanceof ShortcutInfo || item instanceof AppItemInfo) {

            WorkspaceItemInfo info = (WorkspaceItemInfo) item;

            if (comparator == null) {
                comparator = new PositionComparator();
            }
            // keep the list sorted by cellX
            int i = Collections.binarySearch(items, info, comparator);
            // With no equal cellX, binarySearch returns -(insertion point)-1. For example, cellX
            // values 0, 2 and 5 with a new item at 3 give -3, so i becomes 2. On a match, the new
            // item goes in just before the match.
            if (i < 0) {
                i = -i - 1;
            }
            items.add(i, info);
        }
    }
    
    @Override
    public ItemInfo getItem(int position)
    {
        return items.get(position);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<WorkspaceItemInfo> getItems()
    {
        return items;
    }
    
    @Override
    public void removeItem(ItemInfo item)
    {
        // Uses ItemInfo.equals, which matches on id.
        items.remove(item);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemType()
    {
        return itemType;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getContainer()
    {
        return container;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount()
    {
        return items.size();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOpened()
    {
        return opened;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setOpened(boolean opened)
    {
        this.opened = opened;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getId()
    {
        return id;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreset()
    {
        return isPreset;
    }
    
    @Override
    public void writeToValues(ContentValues values, Context context)
    {
        super.writeToValues(values, context);
        // Replaces the title written by WorkspaceItemInfo, storing an empty string instead of
        // null.
        values.put("title", getTitle());
    }
    
}
