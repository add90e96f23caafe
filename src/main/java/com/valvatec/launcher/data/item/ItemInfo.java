package com.valvatec.launcher.data.item;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import com.valvatec.launcher.icon.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base record for launcher items; the defaults mark an item not yet stored (id -1) and visible.
 */
public class ItemInfo
{
    
    public ItemInfo()
    {
        id = -1;
        container = -1;
        isPreset = false;
        presetId = -1;
        strategyTableId = -1;
        clickCount = 0;
        displayMode = 4;
        visible = 1;
        sortOrder = -1;
    }
    
    /**
     * Copies only identity, type, container, icon and preset flag; title, visibility and counters
     * keep constructor defaults.
     */
    public ItemInfo(ItemInfo info)
    {
        this();
        id = info.id;
        itemType = info.itemType;
        container = info.container;
        icon = info.icon;
        isPreset = info.isPreset;
    }
    
    /**
     * A unique ID for each item. These correspond to the database row IDs.
     */
    public long id;
    
    /**
     * Indicates the item type associated with the item.
     */
    public int itemType;
    
    public boolean isEditable;
    
    public int sortOrder;
    
    /**
     * Title of the item
     */
    public CharSequence title;
    
    /**
     * The id of the container holding this item.
     */
    public long container;
    
    /**
     * A bitmap icon, including background to display for the item.
     */
    public Bitmap icon;
    
    /**
     * Whether this item is shown (1) or not.
     */
    public int visible;
    
    /**
     * Indicates whether this item is preset
     */
    public boolean isPreset;
    
    public long presetId;
    
    public long strategyTableId;
    
    /**
     * Click count of each item
     */
    public long clickCount;
    
    /**
     * Item display mode
     */
    public int displayMode;
    
    /**
     * Write the fields of this item to the DB
     * 
     * @param values
     */
    public void writeToValues(ContentValues values, Context context)
    {
        // Writes only these columns; id, title, sortOrder and displayMode are left to subclasses
        // or callers.
        values.put("itemType", itemType);
        values.put("container", container);
        values.put("isPreset", isPreset ? 1 : 0);
        values.put("presetID", presetId);
        values.put("strategy_table_id", strategyTableId);
        values.put("visible", visible);
        values.put("clickCount", clickCount);
        
    }
    
    /**
     * A null icon leaves the column out of values entirely rather than writing null.
     */
    public static void putIcon(ContentValues values, Bitmap icon)
    {
        if (icon != null)
        {
            values.put("icon", compressIcon(icon));
        }
    }
    
    public static byte[] compressIcon(Bitmap icon)
    {
        // Initial capacity is the raw ARGB size, e.g. 48x48 gives 9216 bytes, an upper guess
        // before PNG compression.
        ByteArrayOutputStream os =
            new ByteArrayOutputStream(icon.getWidth() * icon.getHeight() * 4);
        byte[] result = null;
        try
        {
            icon.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
            result = os.toByteArray();
        }
        catch (IOException ignored)
        {
            DebugLog.d("Favorite", "Could not write icon");
            result = null;
        }
        return result;
    }
    
    /**
     * Based on id only to stay consistent with equals; unsaved items all share id -1 and so
     * compare equal.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        return prime + (int)(id ^ (id >>> 32));
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ItemInfo other = (ItemInfo)obj;
        if (id != other.id)
            
        {
            return false;
        }
        return true;
    }
}
