/*
 * Shows a checklist of the user's app shortcuts so each can be marked private, meaning visible ==
 * 0, and writes the changes back through AllDataManager. onCreate starts a background thread that
 * selects the shortcuts and records each one's starting visible value in initialStates. The thread
 * then sorts the list, logs how many are private, and posts the list to uiHandler. Checkbox
 * changes edit the listed items' visible field directly. Confirm sends only the items whose value
 * now differs from initialStates, then broadcasts a home-view refresh. Leaving the foreground
 * closes the screen.
 */
package com.valvatec.launcher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.launcher.data.AllDataManager;
import com.valvatec.launcher.data.item.ShortcutInfo;
import com.valvatec.launcher.data.item.WorkspaceItemInfo;
import com.valvatec.util.Analytics;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddPrivacyActivity extends BaseActivity implements View.OnClickListener {

    private ListView appListView;
    private AppListAdapter adapter;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Item id to visible value at load time; lets confirm store only the items the user actually
     * changed.
     */
    Map<Long, Integer> initialStates;
    /**
     * Null until the loader's message arrives, so confirm does nothing before then.
     */
    private List<ShortcutInfo> appList;
    
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch the views.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is the one the loader thread sends; obj is its sorted shortcut list.
                case 1:
                    if (adapter != null) {
                        appList = (List<ShortcutInfo>) msg.obj;
                        adapter.setItems(appList);
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
    
    @Override
    protected void onStart() {
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_privacy_layout);
        Analytics.logEvent(this, "5001");
        initTitleView(getString(R.string.add_priv_app));
        titleView.setBackgroundColorRes(R.color.title_file_bg);
        appListView = (ListView) findViewById(R.id.app_list);
        confirmButton = (Button) findViewById(R.id.confirm);
        cancelButton = (Button) findViewById(R.id.cancel);

        adapter = new AppListAdapter();
        // An empty list lets getCount work before the loaded list arrives.
        adapter.setItems(new ArrayList<ShortcutInfo>());
        appListView.setAdapter(adapter);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        initialStates = new HashMap<Long, Integer>();
        // Load the installed shortcuts off the UI thread, private ones first.
        new Thread() {
            @Override
            public void run() {
                List<WorkspaceItemInfo> items = AllDataManager.getInstance(getApplicationContext()).getAllItems();
                List<ShortcutInfo> apps = new ArrayList<ShortcutInfo>();
                for (WorkspaceItemInfo item : items) {
                    // Keeps only items of type 0 that are not preset and do not belong to this app
                    // itself.
                    if(!getPackageName().equals(item.packageName) 
                            && item.itemType == 0 
                            && item.isPreset == false ){
                        initialStates.put(item.id, item.visible);
                        // The list is built from new ShortcutInfo objects made from each item, and
                        // the checkboxes edit these.
                        apps.add(new ShortcutInfo((ShortcutInfo)item));
                    }
                }
                // Private items (visible 0) sort before the rest; items with equal visible values
                // are ordered by title with a collator for the default locale. For example, "Maps"
                // with visible 1 compared to "Camera" with visible 0 returns 1, so "Camera" comes
                // first.
                Collections.sort(apps, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        WorkspaceItemInfo app1 = (WorkspaceItemInfo) lhs;
                        WorkspaceItemInfo app2 = (WorkspaceItemInfo) rhs;
                        if (app1.visible == 0 && app2.visible != 0) {
                            return -1;
                        }
                        else if (app1.visible == app2.visible)
                            return Collator.getInstance(Locale.getDefault()).compare(app1.title, app2.title);
                        else
                            return 1;
                    }
                });
                // Counts the shortcuts already private at load; with three such items, event 5002
                // is logged with count "3".
                int count = 0;
                for (int i = 0; i < apps.size(); i++) {
                    ShortcutInfo app = apps.get(i);
                    if(app.visible == 0){
                        count++;
                    }
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("count", ""+count);
                Analytics.logEventWithParams(AddPrivacyActivity.this, "5002", params);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = apps;
                uiHandler.sendMessage(msg);
            }
            
        }.start();
        
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The picker is closed whenever it leaves the foreground.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                if(appList!= null){
                    for (int i = 0; i < appList.size(); i++) {
                        ShortcutInfo item = appList.get(i);
                        // The stored value is refreshed after arrangeItem, so a repeated confirm
                        // would not write the same item again.
                        if(item.visible != initialStates.get(item.id)){
                            AllDataManager.getInstance(getApplicationContext()).arrangeItem(item.visible, item);
                            initialStates.put(item.id, item.visible);
                        }
                    }
                    finish();
                    // The refresh broadcast carries anim false and privacy true for the home
                    // view's receiver.
                    Intent intent = new Intent("com.valvatec.action.homeview.refresh");
                    intent.putExtra("anim", false);
                    intent.putExtra("privacy", true);
                    sendBroadcast(intent);
                }
                
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    final class AppListAdapter extends BaseAdapter {

        private List<ShortcutInfo> items;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public void setItems(List<ShortcutInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // items is set in onCreate before the adapter is attached, so it is not null here.
            return items.size();
        }

        private ShortcutInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(AddPrivacyActivity.this.getApplicationContext())
                        .inflate(R.layout.add_privacy_item, null);
                holder = new ViewHolder();
                holder.icon = ((ImageView) convertView.findViewById(R.id.item_icon));
                holder.title = ((TextView) convertView.findViewById(R.id.item_text));
                holder.checkBox = ((CheckBox) convertView.findViewById(R.id.item_check));
                holder.privateBadge = ((ImageView)convertView.findViewById(R.id.is_priv_app));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final ShortcutInfo item = getItemAt(position);
            holder.icon.setImageBitmap(item.getIcon(getApplicationContext(), false));
            holder.title.setText(item.title);
            // The listener is replaced before setChecked, so any callback raised while syncing a
            // recycled box writes to this row's item, and only the value it already has.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    // Checked means private (visible 0); unchecked means visible 1.
                    if (isChecked)
                        item.visible = 0;
                    else
                        item.visible = 1;
                    if (adapter != null) {
                        // Rebinding the rows updates the private badge to match the new state.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            holder.checkBox.setChecked(item.visible == 0);
            if(item.visible == 0){
                holder.privateBadge.setVisibility(View.VISIBLE);
            }else{
                holder.privateBadge.setVisibility(View.GONE);
            }
            final CheckBox checkBox = holder.checkBox;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row toggles the box, which runs the listener above.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            return convertView;
        }

        /**
         * Kept in the row's tag so recycled rows reuse their child views without another
         * findViewById.
         */
        final class ViewHolder {
            public ImageView icon;
            public TextView title;
            public CheckBox checkBox;
            public ImageView privateBadge;
        }

    }

}
