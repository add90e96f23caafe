package com.valvatec.launcher.data.item;

import android.content.ContentValues;
import android.content.Context;

/**
 * An item placed on the workspace at a screen and cell position.
 */
public class WorkspaceItemInfo extends ItemInfo
{
    
    public int screen;
    
    /**
     * Cell and screen -1 mean not yet placed; a new item spans one cell each way.
     */
    public WorkspaceItemInfo()
    {
        super();
        screen = -1;
        cellX = -1;
        cellY = -1;
        spanX = 1;
        spanY = 1;
    }
    
    /**
     * Title is not copied here; subclasses that need it copy it themselves.
     */
    public WorkspaceItemInfo(WorkspaceItemInfo wsi)
    {
        super(wsi);
        cellX = wsi.cellX;
        cellY = wsi.cellY;
        spanX = wsi.spanX;
        spanY = wsi.spanY;
        screen = wsi.screen;
        packageName = wsi.packageName;
        visible = wsi.visible;
    }
    
    /**
     * The x location of the item in the cell
     */
    public int cellX;
    
    /**
     * The y location of the item in the cell
     */
    public int cellY;
    
    /**
     * How many cells wide this items is.
     */
    public int spanX;
    
    /**
     * How many cells high this items is.
     */
    public int spanY;
    
    /**
     * The app package
     */
    public String packageName;
    
    /**
     * True when the title is not the app's label; Workspace.refreshLabels then keeps it. Not stored.
     */
    public boolean customTitle;
    
    @Override
    public void writeToValues(ContentValues values, Context context)
    {
        super.writeToValues(values, context);
        values.put("screen", screen);
        // Title may be any CharSequence; it is stored as plain text.
        values.put("title", title != null ? title.toString() : null);
        values.put("cellX", cellX);
        values.put("cellY", cellY);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
        values.put("container", container);
        values.put("visible", visible);
        values.put("pkgname", packageName);
    }
    
    @Override
    public String toString()
    {
        return "Item(id=" + this.id + " type=" + this.itemType + " screen = " + screen
            + " pkgname = " + packageName + ")";
    }
}
