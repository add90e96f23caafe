/*
 * Adapts a list of folder items to grid cells. Each cell is an ActionTextView showing a scaled
 * icon above the title, tagged with its ShortcutInfo. Entries that are not ShortcutInfo render as
 * blank placeholders of folder_app_height. Items flagged isEditable stay invisible, so a dragged
 * item leaves a gap. Inserts go through insertAt, which appends when the index is past the end.
 */
package com.valvatec.launcher.ui.folder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.data.item.ItemInfo;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.ui.common.ActionTextView;
import com.valvatec.launcher.ui.common.IconDrawable;

import java.util.ArrayList;

/**
 * 继承至ArrayAdapter的适配器
 */
public final class FolderAdapter extends ArrayAdapter<ItemInfo> {
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * Routed through insertAt so that an index past the end appends instead of reaching
     * ArrayList's range check.
     */
    @Override
    public final void insert(final ItemInfo object, final int index) {
        insertAt(object, index);
    }

    public FolderAdapter(final Context context, final ArrayList<ItemInfo> array) {
        // Resource id 0 is never used for inflation because getView inflates folder_view itself.
        super(context, 0, array);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ShortcutInfo insertAppObj = null;
        // Stays null when the entry is null or is not a ShortcutInfo, because the failed cast is
        // caught; null selects the placeholder branch below.
        try {
            insertAppObj = (ShortcutInfo) getItem(position);
        } catch (Exception e) { }

        View inflatedView = convertView;
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.folder_view, parent, false);
        }

        final ActionTextView displayView = (ActionTextView)inflatedView;
        if (insertAppObj == null) {
            // 用来当作站位的view
            // 默认给予一个高度
            displayView.setMinHeight(getContext().getResources().getDimensionPixelSize(R.dimen.folder_app_height));
            displayView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            displayView.setText("");
            displayView.setTag(null);
            displayView.setVisibility(View.VISIBLE);
        } else {
            final Drawable image = new IconDrawable(insertAppObj.getIcon(context, false), (LauncherSettings.iconScale));
            displayView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            displayView.setText(insertAppObj.title);
            displayView.setTag(insertAppObj);
            // 隐藏正在编辑的的item
            if (insertAppObj.isEditable) {
                // INVISIBLE keeps the cell sized and in place, so the grid shows an empty slot
                // where the dragged item sits.
                displayView.setVisibility(View.INVISIBLE);
            } else {
                displayView.setVisibility(View.VISIBLE);
            }
        }

        return inflatedView;
    }

    /**
     * Compares by identity, unlike getPosition, which matches with equals; returns false on an
     * empty adapter.
     */
    public final boolean containsItem(final ItemInfo item) {
        for(int i = 0, len = getCount(); i < len; i++) {
            if (getItem(i) == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with 3 items, index 1 inserts before the second item, while index 3 or 7 both
     * append at position 3.
     */
    public final void insertAt(final ItemInfo object, final int index) {
        if (index < getCount()) {
            super.insert(object, index);
        } else {
            add(object);
        }
    }

}
