/*
 * Shows the available scroll effects as a grid and marks the one stored in DbStats. A tap on a
 * cell stores that effect, copies it into LauncherSettings.rotation and starts the Launcher
 * activity. onCreate builds the adapter and seeds its selection from the database. onResume
 * rereads it so the mark matches a value changed while the screen was hidden. Each cell's view
 * holder carries its effect id, which the shared click listener reads back from the clicked view's
 * tag.
 */
package com.valvatec.launcher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.launcher.data.LauncherSettings;
import com.valvatec.launcher.db.DbStats;

import java.util.ArrayList;
import java.util.List;

public class ShowEffectsActivity extends Activity {

    private GridView gridView;
    private EffectGridAdapter adapter;

    private DbStats database;
    
	/**
	 * The analytics session opens here and closes in onStop, so it covers the time the screen is
	 * visible.
	 */
	@Override
	protected void onStart() {
		com.flurry.android.FlurryAgent.onStartSession(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		com.flurry.android.FlurryAgent.onEndSession(this);
		super.onStop();
	}
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.effect_list);
        database = new DbStats(ShowEffectsActivity.this);
        gridView = (GridView) findViewById(R.id.effect_grid_view);
       
        adapter = new EffectGridAdapter(ShowEffectsActivity.this);
        adapter.setSelectedId(database.getEffectType());
        gridView.setAdapter(adapter);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Setting the id alone changes nothing on screen; the notify rebinds the visible cells so
    	// the mark moves.
    	adapter.setSelectedId(database.getEffectType());
    	adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One cell per entry of R.array.scroll_effect_list; the effect id is the entry's index.
     */
    private final class EffectGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<EffectItem> items;
        private Context context;
        private int selectedId;
        private EffectClickListener clickListener;

        /**
         * The effect id is the entry's index in the string array. For example, the third title
         * gets id 2, so the stored effect type must be an index into that array for a cell to be
         * marked.
         */
        public EffectGridAdapter(Context context) {
            this.context = context;
            this.clickListener = new EffectClickListener();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<EffectItem>();
            String[] titles = context.getResources().getStringArray(R.array.scroll_effect_list);
            for (int i = 0; i < titles.length; i++) {
                EffectItem item = new EffectItem();
                item.effectId = i;
                item.title = titles[i];
                items.add(item);
            }
        }

        /**
         * Only records the id; callers must call notifyDataSetChanged for visible cells to show
         * the new mark, as onResume and onClick do.
         */
        public final void setSelectedId(int id) {
            selectedId = id;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Uses the position as the id, which matches each item's effectId.
            return position;
        }

        /**
         * Holds the looked-up child views of one cell plus the effect id it currently shows, so
         * rebinding skips findViewById.
         */
        private final class ViewHolder {
            int effectId;
            TextView titleView;
            ImageView thumbnailView;
            ImageView markView;
            View itemImageView;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.effect_list_item, null);
                holder = new ViewHolder();
                holder.itemImageView = convertView.findViewById(R.id.effect_list_item_image);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.effect_thumbnail);
                holder.thumbnailView.setTag(holder);
                holder.titleView = (TextView) convertView.findViewById(R.id.effect_thumbnail_title);
                holder.titleView.setTag(holder);
                holder.markView = (ImageView) convertView.findViewById(R.id.effect_thumbnail_mark);
                holder.markView.setTag(holder);
                holder.itemImageView.setOnClickListener(clickListener);
                convertView.setTag(holder);
                // onClick casts the clicked view's tag to ViewHolder, so this tag must stay set on
                // itemImageView, the only view given the listener.
                holder.itemImageView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EffectItem item = items.get(position);
            if (null != item) {
                holder.titleView.setText(item.title);
                holder.thumbnailView.setImageResource(item.iconResId);
                // Rebinding updates effectId, so a recycled cell reports the effect it now shows,
                // not the one it was first created for.
                holder.effectId = item.effectId;
            }
            // Both branches are needed because a recycled cell may still carry a visible mark from
            // its earlier position.
            if (holder.effectId == selectedId) {
                holder.markView.setVisibility(View.VISIBLE);
            } else {
                holder.markView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class EffectClickListener implements View.OnClickListener {

            @Override
            public final void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                // The choice is persisted first, then mirrored in the adapter and the static
                // setting, so the grid and the launcher agree with the database.
                database.setEffectType(viewHolder.effectId);
                setSelectedId(viewHolder.effectId);
                LauncherSettings.rotation = viewHolder.effectId;
                notifyDataSetChanged();
                Intent intent = new Intent(context, Launcher.class);
                // Needed because the context may be any Context; starting an activity from a
                // non-activity context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Toast.makeText(context, context.getText(R.string.effect_apply_success), Toast.LENGTH_SHORT).show();
            }

        }

        private final class EffectItem {
            int effectId;
            String title;
            int iconResId;
        }
    }

}
