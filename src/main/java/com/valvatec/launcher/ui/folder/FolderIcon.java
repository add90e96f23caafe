/*
 * A home-screen folder label: a BubbleTextView whose top drawable is a folder image drawn by
 * IconRenderer from the bound ItemContainer, with the container's display title as its text.
 * create inflates the view and binds the container. close, onOpened, onReadyToOpen and
 * recycleBitmap each redraw that image. onItemDropped moves a dropped shortcut into the container
 * through AllDataManager, adds it to the container, then redraws through close and onOpened.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.ItemContainer;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.icon.IconRenderer;
import com.valvatec.launcher.ui.common.BubbleTextView;

public class FolderIcon extends BubbleTextView implements FolderContainer {
    /**
     * Set only by create; icons made directly with the constructors have no container.
     */
    private ItemContainer info;

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderIcon(Context context) {
        super(context);
    }

    public static FolderIcon create(Context context, ViewGroup parent,
            ItemContainer info) {
        FolderIcon icon = (FolderIcon) LayoutInflater.from(context).inflate(
                R.layout.folder_icon, parent, false);
        icon.setCompoundDrawablesWithIntrinsicBounds(null,
                IconRenderer.createFolderIcon(context, info, false), null, null);
        icon.setText(info.getDisplayTitle(context));
        icon.setTag(info);
        icon.info = info;
        icon.isAppIcon = false;
        return icon;
    }

    public final void onItemDropped(Object item) {
        ShortcutInfo info = null;
        // A drop counts only if the container's item type is 2 and the item is a ShortcutInfo;
        // otherwise nothing changes.
        if (this.info.getItemType() == 2) {
            if (item instanceof ShortcutInfo) {
                info = (ShortcutInfo) item;
                info.getIcon(this.mContext, false);

                AllDataManager mgr = AllDataManager.getInstance(this.mContext);
                // The item count is read before addItem below, so it excludes the dropped item: 3
                // for a folder that already holds three.
                mgr.moveItem(info, this.info.getId(),
                        0, this.info.getItemCount(), 0);
            }
        }
        if (info != null) {
            this.info.addItem(info);
            // close redraws the image and title, and onOpened redraws the image again through the
            // superclass hook.
            close();
            onOpened();
        }
    }

    @Override
    public final void recycleBitmap() {
        super.recycleBitmap();
        // After the superclass recycles, the image is rebuilt with true as the last
        // createFolderIcon argument, where the open and close paths pass false.
        setCompoundDrawablesWithIntrinsicBounds(null, IconRenderer.createFolderIcon(
                this.mContext, this.info, true), null, null);
    }

    @Override
    public final void onOpened() {
        super.onOpened();
        setCompoundDrawablesWithIntrinsicBounds(null, IconRenderer.createFolderIcon(
                this.mContext, this.info, false), null, null);
    }

    @Override
    public final void onReadyToOpen() {
        onOpened();
    }

    @Override
    public final void close() {
        setCompoundDrawablesWithIntrinsicBounds(null, IconRenderer.createFolderIcon(
                this.mContext, this.info, false), null, null);
        setText(info.getDisplayTitle(this.mContext));
    }

    public static boolean isSupportedItem(Object item) {
        // The item is cast to ItemInfo, so any other object throws ClassCastException; only item
        // types 0 and 1 are accepted.
        int type = ((ItemInfo) item).itemType;
        return type == 0
            || type == 1;
    }
}
