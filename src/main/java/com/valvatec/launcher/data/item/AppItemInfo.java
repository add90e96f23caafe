package com.valvatec.launcher.data.item;

/**
 * Represents an application item that can be placed in a folder.
 */
public final class AppItemInfo extends WorkspaceItemInfo 
{
    
    /**
     * Used for folder contents; FolderInfo accepts this type alongside ShortcutInfo.
     */
    public AppItemInfo()
    {
        super();
        
    }
}
