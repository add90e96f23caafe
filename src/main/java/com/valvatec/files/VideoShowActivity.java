/*
 * Shows the current user's private videos as a list and lets the user play, delete or restore
 * them. onCreate builds the views and an ImageLoader whose thumbnailProvider callback makes each
 * row's thumbnail, then loadVideos fills the shared videos list from FileDao and refreshViews
 * redraws the title bar, empty state and toolbar from videos and editMode. A tap on a row outside
 * edit mode hands a copy of the file to an external player and keeps its path in lastPlayedPath,
 * so the copy can be removed later. In edit mode, taps and long presses put adapter positions into
 * selectedPositions. The delete and restore buttons then run DeleteTask or RestoreTask, which work
 * through those positions off the UI thread, drop the handled items from videos and leave edit
 * mode.
 */
package com.valvatec.files;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseFragmentActivity;
import com.valvatec.cache.ImageCache;
import com.valvatec.cache.ImageLoader;
import com.valvatec.prefs.FileDao;
import com.valvatec.model.MediaItem;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.view.CommonDialog;
import com.valvatec.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses helper, config, titleView, created and initTitleView, which come from BaseFragmentActivity.
 */
public class VideoShowActivity extends BaseFragmentActivity {

    /**
     * Supplies the list in loadVideos, queried with type 2 and config.userId.
     */
    private FileDao mediaDao;

    private ListView listView;

    private View emptyView;

    private LayoutInflater inflater;

    /**
     * Configured in onCreate. onPause and onResume switch its early-exit flag so thumbnail work
     * stops while the screen is hidden.
     */
    private ImageLoader imageLoader;
    
    /**
     * Backing list for VideoAdapter; every position in selectedPositions indexes into it.
     * loadVideos refills this same instance in place, and the tasks remove finished items from it.
     */
    List<MediaItem> videos = new ArrayList<MediaItem>();
    
    /**
     * Holds adapter positions, not items, so each row is counted once. It is cleared whenever edit
     * mode ends through cancel, back, a task's result or a confirmed back press.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();
    
    /**
     * False means rows show a play button and a tap plays the video. True means rows show
     * checkboxes, the edit toolbar appears and title buttons 1 to 4 are hidden.
     */
    boolean editMode = false;

    /**
     * Path of the video copy that was last handed to an external player.
     */
    private static String lastPlayedPath = "";

    @Override
    protected void onStart() {
        // Starts the analytics session here and ends it in onStop, so the session covers only the
        // time the activity is started.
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
        // When no user password is stored, finish() is called.
        if(TextUtils.isEmpty(helper.getUserPassword())){
            finish();
        }
        Analytics.logEvent(this, "7001");
        // The thumbnail cache is named thumbs and set up with the memory cache switched off and
        // clearOnStart false.
        ImageCache.CacheConfig cacheConfig = new ImageCache.CacheConfig(this, "thumbs");
        cacheConfig.setMemCacheSizePercent(ImageCache.CacheConfig.memCachePercent);
        cacheConfig.memCacheEnabled = false;
        cacheConfig.clearOnStart = false;
        // Thumbnails are requested at the thumbail_img_width dimension, R.drawable.video is shown
        // while one loads, and thumbnailProvider supplies the drawable for each path.
        imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.thumbail_img_width));
        imageLoader.setLoadingImage(R.drawable.video);
        imageLoader.addImageCache(cacheConfig);
        imageLoader.setImageCallback(thumbnailProvider);

        resources = getResources();

        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.show_private_videos);
        
        initTitleView();
        editToolsView = findViewById(R.id.edit_tools);
        restoreView = findViewById(R.id.restore);
        deleteView = findViewById(R.id.delete);
        cancelView = findViewById(R.id.cancel);
        // Works only in edit mode. An empty selection shows a toast; otherwise the left (OK)
        // button of the confirmation dialog starts a DeleteTask.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode){
                    Analytics.logEvent(VideoShowActivity.this, "7012");
                    if(selectedPositions.isEmpty()){
                        Toast.makeText(getApplicationContext(), R.string.pls_select_video, Toast.LENGTH_SHORT).show();
                    }else{
                        CommonDialog dialog = new CommonDialog(VideoShowActivity.this);
                        dialog.setTexts(getString(R.string.delete), 
                                getString(R.string.delete_confirm_video), 
                                getString(R.string.ok), getString(R.string.cancel));
                        
                        dialog.setLeftClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new DeleteTask().execute();
                            }
                        });
                        dialog.showDialog(created);
                    }
                }
            }
        });
        // Same flow as delete, except the confirmation starts a RestoreTask instead.
        restoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode){
                    Analytics.logEvent(VideoShowActivity.this, "7014");
                    if(selectedPositions.isEmpty()){
                        Toast.makeText(getApplicationContext(), R.string.pls_select_video, Toast.LENGTH_SHORT).show();
                    }else{
                        CommonDialog dialog = new CommonDialog(VideoShowActivity.this);
                        dialog.setTexts(getString(R.string.restore),
                                getString(R.string.restore_confirm_video),
                                getString(R.string.yes), getString(R.string.no));

                        dialog.setLeftClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                (new RestoreTask()).execute();
                            }
                        });
                        dialog.showDialog(created);
                    }
                }
            }
        });
        // Leaves edit mode and drops the selection, the same steps onBackPressed takes in edit
        // mode.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editMode){
                    editMode = false;
                    refreshViews();
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        inflater = LayoutInflater.from(this);
        mediaDao = new FileDao(this);
        // Performs the per-item deleteItem, restoreVideo and restoreVideoFile calls made by the
        // tasks.
        fileStorage = new FileVault(this);

        emptyView = findViewById(R.id.empty_tips);
        listView = (ListView) findViewById(R.id.list);
        
        // A cache color hint of 0 (transparent) stops the list from drawing an opaque color behind
        // rows while scrolling.
        listView.setCacheColorHint(0);
        // The adapter must exist before refreshViews below, because refreshViews calls
        // adapter.notifyDataSetChanged.
        adapter = new VideoAdapter();
        listView.setAdapter(adapter);
        // Used as bottom list padding while the edit toolbar is visible, so the list keeps room at
        // its bottom for the toolbar.
        toolbarHeight = (int)getResources().getDimension(R.dimen.tool_bar_height);
        
        refreshViews();
        // loadVideos calls refreshViews again once videos is filled, so the empty state shown
        // first is replaced as soon as there are items.
        loadVideos();
        
        // The empty-state add button does the same as title button 1. Request code 1 makes
        // onActivityResult reload the list when the chooser returns RESULT_OK.
        findViewById(R.id.empty_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(VideoShowActivity.this, "7006");
                Intent intent = new Intent(VideoShowActivity.this, ChooseFileActivity.class);
                // Passes the same type value, 2, that loadVideos uses in its query.
                intent.putExtra("type", 2);
                startActivityForResult(intent, 1);
            }
        });
        
        findViewById(R.id.empty_take_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(VideoShowActivity.this, "7007");
                Intent intent = new Intent(VideoShowActivity.this, TakeVideoToPrivacy.class);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses any paused loader work but tells running tasks to exit early, then flushes the
        // cache. onResume clears the early-exit flag again.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setExitTasksEarly(false);
    }

    private void loadVideos() {
        // Replaces the contents of videos instead of assigning a new list, so the adapter keeps
        // reading the same instance. The number of loaded items is logged as count.
        List<MediaItem> videoList = mediaDao.queryByType(2, config.userId);
        videos.clear();
        videos.addAll(videoList);
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("count", videoList.size() + "");
        Analytics.logEventWithParams(VideoShowActivity.this, "7002", eventMap);
        refreshViews();
    }

    /**
     * Every state change goes through here. It rebinds rows, swaps between the empty view and the
     * list, then either shows the edit toolbar or rebuilds the normal title bar.
     */
    final void refreshViews(){
        adapter.notifyDataSetChanged();
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // In edit mode title buttons 1 to 4 are hidden, so only the toolbar's restore, delete and
        // cancel act on the selection.
        if(editMode){
            editToolsView.setVisibility(View.VISIBLE);
            titleView.hideButton(1);
            titleView.hideButton(2);
            titleView.hideButton(3);
            titleView.hideButton(4);
            
            listView.setPadding(0, 0, 0, toolbarHeight);
        }else{
            editToolsView.setVisibility(View.GONE);
            // The title is reset and fully rebuilt on every refresh outside edit mode, so button 3
            // matches whether videos is currently empty.
            titleView.reset();
            
            titleView.show();
            titleView.setBackgroundColorRes(R.color.title_import_video_bg);
            titleView.setTitle(R.string.cloud_sync_video);
            titleView.setButton(1, R.drawable.menu_add, 
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.logEvent(VideoShowActivity.this, "7005");
                            Intent intent = new Intent(VideoShowActivity.this, ChooseFileActivity.class);
                            intent.putExtra("type", 2);
                            startActivityForResult(intent, 1);
                        }
                    },R.drawable.video_title_button_bg);
            
            titleView.setButton(2, R.drawable.take_video
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.logEvent(VideoShowActivity.this, "7004");
                            Intent intent = new Intent(VideoShowActivity.this, TakeVideoToPrivacy.class);
                            startActivityForResult(intent, 1);
                        }
                    }, R.drawable.video_title_button_bg);
            // Without videos there is nothing to select, so the edit button is hidden.
            if(videos.isEmpty()){
                titleView.hideButton(3);
            }else {
                titleView.setButton(3, R.drawable.menu_edit,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checks the list again at click time, because videos may have
                                // changed since the button was set.
                                if (!videos.isEmpty()) {
                                    if (!editMode) {
                                        Analytics.logEvent(VideoShowActivity.this, "7011");
                                        editMode = true;
                                        refreshViews();
                                        adapter.notifyDataSetChanged();
                                        if (editMode)
                                            ;
                                    }
                                }
                            }
                        }, R.drawable.video_title_button_bg);
            }
            
            // Removes the toolbar room added in edit mode.
            listView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before later dialog calls can run, since every showDialog call in this class
        // receives this flag.
        created = false;
        imageLoader.closeCache();

        // Clean up the video copy that was last opened.
        if (!TextUtils.isEmpty(lastPlayedPath)) {
            deleteCachedVideo(lastPlayedPath);
            lastPlayedPath = "";
        }
    }

    /**
     * Removes the given video copy on a background thread.
     */
    public final void deleteCachedVideo(final String path) {
        // Each call starts a new thread that is not joined, so the work may finish after the
        // caller returns.
        new Thread() {
            public void run() {
                FileVault.unmarkHidden(path);
            }
        }.start();
    }

    
    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode; the activity closes on the next back press.
        if(editMode){
            editMode = false;
            refreshViews();
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }else{
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 (add or record) is handled. Results for OPEN_VIDEO from the player
        // fall through.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            loadVideos();
            if (listView != null) {
                // Jumps to the top of the reloaded list.
                listView.setSelection(0);
            }
            // When the returning activity sets mDeleteFail, a dialog reports the import as done
            // with a failed delete; otherwise a success toast is shown.
            if (data != null && data.getBooleanExtra("mDeleteFail", false)) {
                CommonDialog dialog = new CommonDialog(VideoShowActivity.this);
                dialog.setTexts(null, getString(R.string.import_video_sucess_delete_fail),
                        getString(R.string.ok), null);
                dialog.showDialog(created);

            } else {
                Toast.makeText(VideoShowActivity.this,
                        R.string.import_video_sucess, Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per entry in videos.
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // Rows are recycled. A new row caches its child views in a ViewHolder stored as the
            // view's tag, and a reused row reads that tag back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_choose_video, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.playButton = convertView.findViewById(R.id.play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MediaItem info = videos.get(position);
            holder.name.setText(info.name);
            holder.size.setText(CommonUtils.formatFileSize(
                    getApplicationContext(), info.size));
            holder.duration.setText(CommonUtils.formatDuration(info.duration));
            // The item path is the loader key; thumbnailProvider.loadDrawable receives it to build
            // the image.
            imageLoader.loadImage(info.path, holder.icon);

            final CheckBox checkBox = holder.checkBox;
            // The listener is removed before setChecked, so setting the state on a recycled row
            // triggers no listener left over from an earlier binding.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.playButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
            
            // Checked state comes from selectedPositions, since a recycled row still carries the
            // state of whatever it showed before.
            if(selectedPositions.contains(position)){
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }
            
            // Listeners are replaced on every bind so they capture this row's position and
            // checkbox.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(editMode){
                        // The current state is read before it is flipped, so the set and the box
                        // stay in step. An unchecked row that is tapped adds its position, then
                        // becomes checked.
                        if(checkBox.isChecked()){
                            selectedPositions.remove(position);
                        }else{
                            selectedPositions.add(position);
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    }else{
                        String path = videos.get(position).path;
                        if(!TextUtils.isEmpty(path)) {
                            // The hidden path is computed up front and is the file the player is
                            // given.
                            String cachedPath = FileVault.getHiddenPath(path);
                            // Open the video copy in an external player.
                            if (FileVault.markHidden(path)) {
                                try {
                                    // Remove the previously opened copy before remembering the new one.
                                    if (!TextUtils.isEmpty(lastPlayedPath)
                                            && !cachedPath.equals(lastPlayedPath)) {
                                        deleteCachedVideo(lastPlayedPath);
                                    }
                                    lastPlayedPath = cachedPath;

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(new File(cachedPath)), "video/*");
                                    startActivityForResult(intent, OPEN_VIDEO);
                                    returningFromPlayer = true;
                                } catch (Exception e) {
                                    Toast.makeText(VideoShowActivity.this,
                                            R.string.no_video_player, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
            
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View arg0) {
                    // Outside edit mode, a long press enters edit mode with this row selected.
                    // Returning true consumes the press, so the row's click does not also fire. In
                    // edit mode it returns false.
                    if(!editMode){
                        Analytics.logEvent(VideoShowActivity.this, "7011");
                        editMode = true;
                        refreshViews();
                        // Rebinding shows checkboxes on every row. The captured checkbox is then
                        // ticked and its position added.
                        notifyDataSetChanged();
                        checkBox.setChecked(true);
                        selectedPositions.add(position);
                        return true;
                    }
                    
                    return false;
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's child views so a recycled row needs no findViewById calls.
     */
    final class ViewHolder {
        CheckBox checkBox;
        ImageView icon;
        TextView name;
        TextView size;
        TextView duration;
        View playButton;
    }
    
    /**
     * onPreExecute shows a progress dialog sized to the selection, doInBackground deletes each
     * selected item, and onPostExecute removes the deleted items from videos and leaves edit mode.
     */
    final class DeleteTask extends AsyncTask<Void, Void, Void>{
        private ProgressDialog2 progressDialog;
        /**
         * Written on the worker thread and read in onProgressUpdate, one step per processed item.
         */
        private int progressCount;
        /**
         * Sum of the lengths of files that exist at the selected paths, reported as size in the
         * analytics event.
         */
        long totalSize = 0;
        /**
         * Holds only the items whose deleteItem call returned true; failed items stay in videos.
         */
        ArrayList<MediaItem> deletedItems = new ArrayList<MediaItem>();
        
        @Override
        protected Void doInBackground(Void... params) {
            // The played copy is removed first and the static path cleared, so no copy is left
            // behind for the items about to go.
            if (!TextUtils.isEmpty(lastPlayedPath)) {
                FileVault.unmarkHidden(lastPlayedPath);
                lastPlayedPath = "";
            }
            Iterator<Integer> itr = selectedPositions.iterator();
            // Starts the timed event here; onPostExecute ends it with count and size.
            Analytics.logTimedEvent(VideoShowActivity.this, "7013", true);
            while(itr.hasNext()){
                // Checked before each item, so a confirmed back press stops the loop after the
                // current item. The confirm listener has already tidied the UI by then.
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                // videos is only shrunk after the loop, so the stored positions still point at the
                // selected items here.
                MediaItem mediaItem = videos.get(itr.next());
                String path = mediaItem.path;
                File file = new File(path);
                if(file.exists()){
                    totalSize += file.length();
                }

                if(fileStorage.deleteItem(mediaItem)){
                    deletedItems.add(mediaItem);
                }
                progressCount ++;
                publishProgress();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After a confirmed exit, the confirm listener has already removed finished items and
            // reset the UI, so nothing more is done.
            if (progressDialog.isExitConfirmed()) {
                return;
            }
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            videos.removeAll(deletedItems);
            editMode = false;
            refreshViews();
            if(listView != null){
                listView.smoothScrollToPosition(0);
            }
            
            Map<String, String> eventMap = new HashMap<String, String>();
            // count is the number selected, including items that failed to delete.
            eventMap.put("count", selectedPositions.size() + "");
            eventMap.put("size", Formatter.formatFileSize(VideoShowActivity.this, totalSize));
            Analytics.endEventWithParams(VideoShowActivity.this, "7013", eventMap);
            
            // Cleared only after count is read from it above.
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(VideoShowActivity.this);
            progressDialog.setTexts(null, getString(R.string.deleting), null, null);
            // One progress step per selected item. With 4 selected, the bar reaches 4/4 after the
            // fourth publishProgress.
            progressDialog.setMax(selectedPositions.size());
            // Not cancelable, so back goes through enableBackPressConfirm instead of simply
            // closing the dialog.
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            // On a confirmed exit, removes the items finished so far and leaves edit mode. The
            // background loop notices the exit at its next item.
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    videos.removeAll(deletedItems);
                    editMode = false;
                    refreshViews();
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(progressCount);
        }
    }
    
    /**
     * Same structure as DeleteTask. Each item first tries restoreVideo, then, on API 19 and above,
     * restoreVideoFile, and the summary shown at the end depends on which paths succeeded.
     */
    final class RestoreTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog2 progressDialog;
        private int progressCount;
        /**
         * Set when an item fails both restore calls.
         */
        private boolean restoreFailed;
        /**
         * Set when at least one item was restored through the API 19 fallback, restoreVideoFile.
         */
        private boolean sysLimitHit;
        /**
         * Filled only at the end of doInBackground, from restoredItems.
         */
        private int successCount;
        long totalSize = 0;
        ArrayList<MediaItem> restoredItems = new ArrayList<MediaItem>();

        @Override
        protected Void doInBackground(Void... params) {
            if (!TextUtils.isEmpty(lastPlayedPath)) {
                FileVault.unmarkHidden(lastPlayedPath);
                lastPlayedPath = "";
            }
            Iterator<Integer> itr = selectedPositions.iterator();
            Analytics.logTimedEvent(VideoShowActivity.this, "7015", true);
            while (itr.hasNext()) {
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                MediaItem mediaItem = videos.get(itr.next());
                String path = mediaItem.path;
                File file = new File(path);
                if(file.exists()){
                    totalSize += file.length();
                }

                // A leftover played copy of this item is removed before the item is restored.
                if (new File(FileVault.getHiddenPath(mediaItem.path)).exists()) {
                    FileVault.unmarkHidden(FileVault.getHiddenPath(mediaItem.path));
                }

                // On success by either path, deleteSidecars runs for the item's path. Only the
                // fallback sets sysLimitHit, and an item that fails both sets restoreFailed.
                if (fileStorage.restoreVideo(mediaItem)) {
                    restoredItems.add(mediaItem);
                    FileVault.deleteSidecars(mediaItem.path);
                } else if (Build.VERSION.SDK_INT >= 19 && fileStorage.restoreVideoFile(mediaItem)) {
                    restoredItems.add(mediaItem);
                    FileVault.deleteSidecars(mediaItem.path);
                    sysLimitHit = true;
                } else {
                    restoreFailed = true;
                }
                progressCount++;
                publishProgress();
            }
            // Stays 0 if the loop returns early on a confirmed exit, but onPostExecute returns
            // before reading it in that case.
            successCount = restoredItems.size();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isExitConfirmed()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            videos.removeAll(restoredItems);
            editMode = false;
            // With 5 selected and 3 restored, notRestoredCount is 2, and restore_partly_sucess is
            // formatted with 3 and 2.
            final int notRestoredCount  = selectedPositions.size() - successCount;
            final String failureMessage = getString(R.string.restore_partly_sucess,
                    successCount, notRestoredCount);
            refreshViews();
            if (listView != null) {
                listView.smoothScrollToPosition(0);
                adapter.notifyDataSetChanged();
            }

            Map<String, String> eventMap = new HashMap<String, String>();
            eventMap.put("count", selectedPositions.size() + "");
            eventMap.put("size", Formatter.formatFileSize(VideoShowActivity.this, totalSize));
            Analytics.endEventWithParams(VideoShowActivity.this, "7015", eventMap);
            selectedPositions.clear();

            // Fallback restores produce a dialog naming the folder from FileVault.getPublicDir(2),
            // with the partial-failure text appended if some items failed. Otherwise any failure
            // gives a long toast, and full success gives the success toast.
            if (sysLimitHit) {
                String dialogMessage = getString(R.string.restore_to_default_sys_limit,
                        FileVault.getPublicDir(2));
                if (restoreFailed) {
                    dialogMessage += failureMessage;
                }
                CommonDialog dialog = new CommonDialog(VideoShowActivity.this);
                dialog.setTexts(null, dialogMessage, getString(R.string.ok), null);
                dialog.showDialog(created);
            } else if (restoreFailed) {
                Toast.makeText(getApplicationContext(),
                        failureMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.restore_sucess, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(VideoShowActivity.this);
            // Uses the restore string as the dialog text while items are processed.
            progressDialog.setTexts(null, getString(R.string.restore), null, null);
            progressDialog.setMax(selectedPositions.size());
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    videos.removeAll(restoredItems);
                    editMode = false;
                    refreshViews();
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(progressCount);
        }
    }
    
    
    /**
     * Assigned in onCreate before the first refreshViews. Every refresh and selection change
     * notifies it.
     */
    VideoAdapter adapter;

    /**
     * Created in onCreate with this activity.
     */
    private FileVault fileStorage;

    /**
     * Used to build the BitmapDrawable thumbnails with the right density.
     */
    private Resources resources;

    /**
     * loadDrawable first decodes a stored thumbnail from FileVault.getTempPath(path). If there is
     * none, it makes a copy via markHidden, grabs a MINI_KIND frame with ThumbnailUtils, saves it
     * as PNG for next time, then removes the copy. It returns null for an empty path, a failed
     * markHidden or a video with no frame, and the loader then keeps its loading image.
     */
    private ImageLoader.ImageCallback thumbnailProvider = new ImageLoader.ImageCallback() {

        public Drawable loadDrawable(String path) {
            Drawable res = null;
            if (!TextUtils.isEmpty(path)) {
                String thumbnailPath = FileVault.getTempPath(path);
                File hiddenFile = new File(thumbnailPath);
                // Use the stored thumbnail if there is one.
                Bitmap bitmap = hiddenFile.exists()
                        ? MediaThumbnails.decodeScaledBitmap(thumbnailPath, VideoShowActivity.this)
                        : null;
                if(bitmap == null){
                    // No stored thumbnail: build one from the video copy.
                    String videoPath = FileVault.getHiddenPath(path);
                    if (FileVault.markHidden(path)) {
                        Bitmap newBitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Images.Thumbnails.MINI_KIND); 
                        if (newBitmap != null) {
                            CommonUtils.saveBitmapAsPng(newBitmap, thumbnailPath);
                            // The header is written only if saving actually produced the file.
                            if (hiddenFile.exists()) {
                                FileVault.writeTempHeader(thumbnailPath);
                            }
                            // The copy last handed to the player is kept, so a player still
                            // reading it does not lose the file.
                            if (!videoPath.equals(lastPlayedPath)) {
                                deleteCachedVideo(videoPath);
                            }
                            res = new BitmapDrawable(resources, newBitmap);
                        } else {
                            if (!videoPath.equals(lastPlayedPath)) {
                                deleteCachedVideo(videoPath);
                            }
                        }
                    }
                } else {
                    res = new BitmapDrawable(resources, bitmap);
                }
            }
            return res;
        }

        public Bitmap loadBitmap(String path) {
            Bitmap bitmap = null;
            return bitmap;
        }
    };
    /**
     * Request code for the player launch.
     */
    private static final int OPEN_VIDEO = 2;
    
    private boolean returningFromPlayer = false;

    private View restoreView;

    private View deleteView;

    private View cancelView;
    
    private View editToolsView;
    
    /**
     * Read from R.dimen.tool_bar_height in onCreate, and used in edit mode as bottom list padding
     * so the list leaves room for the edit toolbar.
     */
    private int toolbarHeight;

}
