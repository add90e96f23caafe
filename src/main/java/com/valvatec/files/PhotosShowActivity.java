/*
 * Shows the user's hidden photos in a grid and lets them select several to delete, restore, or
 * upload and share. onCreate builds a memory-only thumbnail loader, wires the bottom toolbar and
 * empty-state buttons, then fills photos from FileDao; the grid adapter reads that list directly.
 * The selected set holds grid positions into photos, so each path that changes photos or leaves
 * selection mode also clears it. Three AsyncTask subclasses walk selected on a background thread
 * and report progress to a dialog. When they finish, they update photos, leave selection mode and
 * redraw through refreshUi, and returning from the picker or camera with request code 1 reloads
 * the list.
 */
package com.valvatec.files;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseFragmentActivity;
import com.valvatec.cache.ImageCache.CacheConfig;
import com.valvatec.cache.ImageLoader;
import com.valvatec.prefs.FileDao;
import com.valvatec.model.MediaItem;
import com.valvatec.api.task.FileUploader;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.util.PasswordHasher;
import com.valvatec.view.CommonDialog;
import com.valvatec.view.ProgressDialog;
import com.valvatec.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PhotosShowActivity extends BaseFragmentActivity {

    /**
     * Backing list for the grid, indexed by position in the adapter. reloadPhotos replaces its
     * contents in place, so the adapter always sees the same list object.
     */
    List<MediaItem> photos = new ArrayList<>();
    PhotoGridAdapter adapter;

    private Handler handler;

    /**
     * Gates entry into selection mode by long press, and in shared view decides whether the edit
     * button appears; it starts true.
     */
    private boolean longPressEnabled = true;

    private FileVault fileOperator;

    private ImageLoader imageLoader;

    private FileDao photoDao;

    private LayoutInflater inflater;
    private GridView gridView;

    /**
     * Grid positions currently checked. Entries are indices into photos, not items, so they only
     * mean something while photos is unchanged; the background tasks read them before photos is
     * modified.
     */
    private Set<Integer> selected = new HashSet<Integer>();
    /**
     * While true, the grid shows checkboxes and the bottom edit toolbar replaces the title
     * buttons; refreshUi and every getView read it.
     */
    boolean selectMode = false;

    View editToolsView;
    View restoreView;
    private View deleteView;
    private View cancelView;

    View selectAllView;

    private View emptyTipsView;
    private int toolBarHeight; // 底栏的高度
    /**
     * Chooses the data source: shared files from queryShareFiles when true, otherwise type-1 items
     * for the current user. It also changes the title, the visible buttons, the delete path and
     * which empty-state view shows.
     */
    boolean showingShared = false;

    @Override
    protected void onStart() {
        // The analytics session spans the time the screen is started, and closes in onStop.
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

        // Thumbnails are cached in memory only: the disk cache is off and nothing is cleared on
        // start, with the memory share taken from CacheConfig.memCachePercent.
        com.valvatec.cache.ImageCache.CacheConfig cacheConfig = new CacheConfig(this, "thumbs");
        cacheConfig.setMemCacheSizePercent(CacheConfig.memCachePercent);
        cacheConfig.diskCacheEnabled = false;// disk cache关闭
        cacheConfig.clearOnStart = false;

        // The loader decodes to the thumbnail width dimension and shows photo_default until each
        // bitmap is ready.
        imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.thumbail_img_width));
        imageLoader.setLoadingImage(R.drawable.photo_default);
        imageLoader.addImageCache(cacheConfig);

        // The layout must be set before initTitleView and any findViewById call below, or those
        // lookups return null.
        setContentView(R.layout.show_private_photos);
        initTitleView();

        Analytics.logEvent(this, "6001");

        fileOperator = new FileVault(this);

        editToolsView = findViewById(R.id.edit_tools);
        restoreView = (View) findViewById(R.id.restore);
        deleteView = (View) findViewById(R.id.delete);
        cancelView = (View) findViewById(R.id.cancel);
        selectAllView = (View) findViewById(R.id.sel_all);
        shareEmptyView = findViewById(R.id.share_empty);
        emptyTips2View = findViewById(R.id.empty_tips2);
        // Delete acts only in selection mode. An empty selection gets a toast; otherwise a confirm
        // dialog's left (OK) button starts DeleteTask, which reads selected when it runs.
        deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectMode) {
                    Analytics.logEvent(PhotosShowActivity.this, "6012");
                    if (selected.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.pls_select_photo, Toast.LENGTH_SHORT).show();
                    } else {

                        CommonDialog dialog = new CommonDialog(PhotosShowActivity.this);
                        dialog.setTexts(getString(R.string.delete), getString(R.string.delete_confirm), 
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
        // Restore mirrors delete: a toast on an empty selection, else a yes/no dialog whose left
        // button starts RestoreTask. The analytics event is logged before the selection-mode
        // check, so it fires on every tap.
        restoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(PhotosShowActivity.this, "6014");
                if (selectMode) {
                    if (selected.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.pls_select_photo, Toast.LENGTH_SHORT).show();
                    } else {

                        CommonDialog dialog = new CommonDialog(PhotosShowActivity.this);
                        dialog.setTexts(getString(R.string.restore), getString(R.string.restore_confirm),
                                getString(R.string.yes), getString(R.string.no));
                        dialog.setLeftClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new RestoreTask().execute();
                            }
                        });
                        dialog.showDialog(created);

                    }
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectMode) {
                    selectMode = false;
                    refreshUi();
                    selected.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Tapping selectAllView uploads the selection for sharing, but only after the summed size
        // passes a 10 MB cap (1024*1024*10 = 10,485,760 bytes). For example, three 4 MB files
        // total 12,582,912 bytes and show the too-large toast, while two of them (8,388,608) start
        // UploadTask.
        selectAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(PhotosShowActivity.this, "6016");
                if (selectMode) {
                    if (selected.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.pls_select_photo, Toast.LENGTH_SHORT).show();
                    } else {
                        int totalSize = 0;
                        for (int pos : selected) {
                            MediaItem item = photos.get(pos);
                            if (!TextUtils.isEmpty(item.path)) {
                                // Items without a path are skipped, and a missing file adds
                                // nothing because File.length returns 0 for a file that does not
                                // exist.
                                File inFile = new File(item.path);
                                totalSize = (int) (inFile.length() + totalSize);
                            }
                        }
                        if (totalSize > 1024*1024*10) {
                            Toast.makeText(getApplicationContext(), R.string.share_file_too_large, Toast.LENGTH_SHORT).show();
                        } else {
                            new UploadTask().execute();
                        }
                    }
                }
            }
        });
        // Both empty-state buttons open the same screens as title buttons 1 and 2 with request
        // code 1, so onActivityResult treats an import and a camera capture alike.
        findViewById(R.id.empty_add).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(PhotosShowActivity.this, "6006");
                Intent intent = new Intent(PhotosShowActivity.this, ChooseFileActivity.class);
                intent.putExtra("type", 1);
                PhotosShowActivity.this.startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.empty_take_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent(PhotosShowActivity.this, "6007");
                Intent intent = new Intent(PhotosShowActivity.this, TakePhotoToPrivacy.class);
                PhotosShowActivity.this.startActivityForResult(intent, 1);
            }
        });
        // photoDao and inflater must exist before refreshUi and reloadPhotos run below and before
        // the grid asks the adapter for views.
        photoDao = new FileDao(this);
        inflater = LayoutInflater.from(this);

        emptyTipsView = findViewById(R.id.empty_tips);
        gridView = (GridView)findViewById(R.id.grid);
        adapter = new PhotoGridAdapter();
        gridView.setAdapter(adapter);

        // Used as bottom grid padding in selection mode, so the last row can scroll clear of the
        // edit toolbar.
        toolBarHeight = (int) getResources().getDimension(R.dimen.tool_bar_height);

        // refreshUi first draws the empty state against an empty list, then reloadPhotos fills the
        // list and redraws.
        refreshUi();
        reloadPhotos();
        // Message 2 reloads the list; 3 and 4 show long toasts about insufficient local and cloud
        // space. Messages that arrive after onDestroy cleared created are dropped, so nothing
        // touches a finished screen.
        handler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
            	if (!created) {
                	return;
                }
                switch (msg.what) {
                case 2:
                    reloadPhotos();
                    break;
                case 3://内置空间不足
                    Toast.makeText(PhotosShowActivity.this, R.string.local_insufficient, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(PhotosShowActivity.this, R.string.cloud_insufficient, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
                }
            }

        };
    }
    @Override
    public void onPause(){
        super.onPause();
        // While paused, the loader is told to exit its tasks early and its cache is flushed;
        // onResume clears the exit flag so thumbnails load again.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }
    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setExitTasksEarly(false);
    }

    /**
     * Queries the DAO on the calling thread, logs the item count, swaps the contents of photos and
     * redraws. It leaves selected as it is.
     */
    private void reloadPhotos() {
        List<MediaItem> list;
        if (showingShared) {
            list = photoDao.queryShareFiles();
        } else {
            list = photoDao.queryByType(1, config.userId);
        }

        Map<String, String> map = new HashMap<>();
        map.put("count", list.size() + "");
        Analytics.logEventWithParams(this, "6002", map);

        photos.clear();
        photos.addAll(list);
        refreshUi();
    }

    private View shareEmptyView;

	private View emptyTips2View;

    /**
     * Rebuilds the screen from the current state. It notifies the adapter, switches between grid
     * and empty-state views, then sets up the title bar and toolbar for selectMode and
     * showingShared. Every state change in this class ends with a call here.
     */
    final void refreshUi() {
        adapter.notifyDataSetChanged();
        if (photos.isEmpty()) {
            emptyTipsView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            // In shared view, share_empty shows and empty_tips2 becomes INVISIBLE, keeping its
            // space; in normal view the reverse, with share_empty GONE.
            if (showingShared) {
            	emptyTips2View.setVisibility(View.INVISIBLE);
                shareEmptyView.setVisibility(View.VISIBLE);
            } else {
                shareEmptyView.setVisibility(View.GONE);
                emptyTips2View.setVisibility(View.VISIBLE);
            }
        } else {
                gridView.setVisibility(View.VISIBLE);
                emptyTipsView.setVisibility(View.GONE);
        }

        // In selection mode all four title buttons are hidden, so only the bottom toolbar acts on
        // the selection.
        if (selectMode) {
            editToolsView.setVisibility(View.VISIBLE);
            titleView.hideButton(1);
            titleView.hideButton(2);
            titleView.hideButton(3);
            titleView.hideButton(4);
            gridView.setPadding(0, 0, 0, toolBarHeight);
        } else {
            editToolsView.setVisibility(View.GONE);
            // Outside selection mode, the title is reset and recoloured and its buttons are set
            // again on every call, so the listeners below replace any set earlier.
            titleView.reset();
            titleView.setBackgroundColorRes(R.color.title_import_photo_bg);
            titleView.show();
            titleView.showLeftButton();
            titleView.showLeftButton();
            titleView.reset();

            if (showingShared) {
                titleView.setTitle(R.string.photos_shared);

                titleView.hideButton(1);
                titleView.hideButton(2);
                titleView.hideButton(4);

                // Shared view offers only the edit button, and only when there are photos and
                // long-press selection is enabled.
                if (photos.isEmpty() || !longPressEnabled ) {
                    titleView.hideButton(3);
                } else {
                    titleView.setButton(3, R.drawable.menu_edit, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The list or mode may have changed since this button was set, so both
                            // are checked again before entering selection mode.
                            if (photos.isEmpty() ||  selectMode) {
                                return;
                            }

                            Analytics.logEvent(PhotosShowActivity.this, "6011");
                            selectMode = true;
                            refreshUi();
                            adapter.notifyDataSetChanged();
                            // refreshUi shows the edit toolbar but never sets the restore and
                            // sel_all views, so each entry into selection mode sets them here.
                            // Shared view hides both, leaving delete and cancel.
                            if ( selectMode) {
                                if (showingShared) {
                                    restoreView.setVisibility(View.GONE);
                                    selectAllView.setVisibility(View.GONE);
                                } else {
                                    restoreView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    },R.drawable.photo_title_button_bg);
                }
            } else {

                // Normal view: button 1 opens the file chooser, button 2 the camera, both with
                // request code 1; button 3 enters selection mode and appears only when the list is
                // non-empty.
                titleView.setTitle(R.string.cloud_sync_photo);

                titleView.setButton(1, R.drawable.menu_add, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	Analytics.logEvent(PhotosShowActivity.this, "6005");
                        Intent intent = new Intent(PhotosShowActivity.this, ChooseFileActivity.class);
                        intent.putExtra("type", 1);
                        PhotosShowActivity.this.startActivityForResult(intent, 1);
                    }
                }, R.drawable.photo_title_button_bg);

                titleView.setButton(2, R.drawable.take_camera, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Analytics.logEvent(PhotosShowActivity.this, "6004");
                        Intent intent = new Intent(PhotosShowActivity.this, TakePhotoToPrivacy.class);
                        PhotosShowActivity.this.startActivityForResult(intent, 1);
                    }
                }, R.drawable.photo_title_button_bg);
                if (photos.isEmpty()) {
                    titleView.hideButton(3);
                } else {
                    titleView.setButton(3, R.drawable.menu_edit, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (photos.isEmpty() || selectMode) {
                                return;
                            }
                            selectMode = true;
                            Analytics.logEvent(PhotosShowActivity.this, "6011");
                            refreshUi();
                            adapter.notifyDataSetChanged();
                            if ( selectMode) {
                                if (showingShared) {
                                    restoreView.setVisibility(View.GONE);
                                    selectAllView.setVisibility(View.GONE);
                                } else {
                                    restoreView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    },R.drawable.photo_title_button_bg);
                }
            }
            // Padding is removed outside selection mode because the edit toolbar is gone.
            gridView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Holds a cell's child views; it is stored with setTag, so recycled cells skip the
     * findViewById lookups.
     */
    final class PhotoViewHolder {
        ImageView icon;
        CheckBox checkBox;
        View cloudIcon;
    }

    final class PhotoGridAdapter extends BaseAdapter {

        // Shared by all grid cells; marks when the current press started
        private long lastTouchTime = -1;

        @Override
        public int getCount() {
            return photos.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            final PhotoViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_grid_show_photo, null);
                holder = new PhotoViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.cloudIcon = view.findViewById(R.id.cloudImg);

                // Returns true for every event, so the platform's own click and long-press
                // detection never runs. This code decides instead: a press held more than 400 ms
                // calls performLongClick, a shorter one performClick. For example, DOWN at 10,000
                // ms and UP at 10,450 gives 450 > 400, a long click; UP at 10,300 gives a click.
                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Both animations are built on every event. The press shrinks the cell to
                        // 96% about its centre over 200 ms, and fillAfter holds that size until
                        // the release animation restores it.
                        Animation scaleAnimationIn = new ScaleAnimation(1f, 0.96f, 1f, 0.96f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimationIn.setDuration(200);
                        scaleAnimationIn.setFillAfter(true);

                        Animation scaleAnimationOut = new ScaleAnimation(0.96f, 1f, 0.96f, 1f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimationOut.setDuration(200);
                        scaleAnimationOut.setFillAfter(true);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastTouchTime = System.currentTimeMillis();
                                v.startAnimation(scaleAnimationIn);
                                Logger2.d("ACTION_DOWN");
                                break;
                            case MotionEvent.ACTION_UP:
                                Logger2.d("ACTION_UP");
                                v.startAnimation(scaleAnimationOut);
                                // After a CANCEL or a finished UP, lastTouchTime is -1, so an UP
                                // without a matching DOWN counts as a short click.
                                if (lastTouchTime > 0 && System.currentTimeMillis() - lastTouchTime > 400) {
                                    v.performLongClick();
                                } else {
                                    v.performClick();
                                }
                                lastTouchTime = -1;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                Logger2.d("ACTION_CANCEL");
                                v.startAnimation(scaleAnimationOut);
                                lastTouchTime = -1;
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                view.setTag(holder);
            } else {
                holder = (PhotoViewHolder) view.getTag();
            }

            // Runs for both new and recycled cells, so everything below rebinds the cell to this
            // position.
            final MediaItem item = photos.get(position);

            imageLoader.loadImage(item.path, holder.icon);
            holder.cloudIcon.setVisibility(View.GONE);

            final CheckBox checkBox = holder.checkBox;
            // Any checked-change listener is detached before the checkbox state is restored, so
            // rebinding a recycled cell triggers nothing.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // The checkmark is derived from selected on every bind, so a recycled cell never shows
            // another position's state.
            if (selected.contains(position)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox is read before it is flipped, and selected is changed to match,
                    // so the set and the visible marks stay in step.
                    if (selectMode) {

                        if (checkBox.isChecked()) {
                            selected.remove(position);
                        } else {
                            selected.add(position);
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                        if ( selectMode) {
                            if (showingShared) {
                                restoreView.setVisibility(View.GONE);
                                selectAllView.setVisibility(View.GONE);
                            } else {
                                restoreView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // All paths are handed over through the static
                        // ImagePreviewActivity.imagePaths, and the position extra indexes that
                        // list, so its order must match photos.
                        final int len = photos.size();
                        final ArrayList<String> arrayList = new ArrayList<String>();
                        for (int i = 0; i < len; i++) {
                            arrayList.add(photos.get(i).path);
                        }
                        ImagePreviewActivity.imagePaths = arrayList;
                        startActivity(new Intent(PhotosShowActivity.this, ImagePreviewActivity.class)
                        .putExtra("position",  position));
                    }
                }
            });

            // Outside selection mode and when enabled, a long press enters selection mode with
            // only this cell selected and returns true. In every other case it returns false,
            // leaving the event unconsumed.
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (longPressEnabled && !selectMode) {
                        Analytics.logEvent(PhotosShowActivity.this, "6011");
                        selectMode = true;
                        selected.clear();
                        selected.add(position);
                        // refreshUi and notifyDataSetChanged rebind every cell with its checkbox
                        // visible; the captured checkbox is then checked directly.
                        refreshUi();
                        notifyDataSetChanged();
                        checkBox.setChecked(true);

                        if (selectMode) {
                            if (showingShared) {
                                restoreView.setVisibility(View.GONE);
                                selectAllView.setVisibility(View.GONE);
                            } else {
                                restoreView.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            return view;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing created makes the handler drop later messages, and the later
        // showDialog(created) calls get false.
        created = false;
        imageLoader.closeCache();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and clears the selection; only a second press finishes
        // the screen.
        if (selectMode) {
            selectMode = false;
            refreshUi();
            selected.clear();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser and the camera both use request code 1. On success the list reloads and
        // scrolls to the top; a true mDeleteFail extra shows a dialog instead of the success
        // toast.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            reloadPhotos();
            if (gridView != null) {
                gridView.smoothScrollToPosition(0);
            }
            if (data != null && data.getBooleanExtra("mDeleteFail", false)) {
                CommonDialog dialog = new CommonDialog(PhotosShowActivity.this);
                dialog.setTexts(null, getString(R.string.import_photo_sucess_delete_fail), getString(R.string.ok), null);
                dialog.showDialog(created);
            } else {
                Toast.makeText(this, R.string.import_photo_sucess, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Deletes the selected items with a progress dialog whose maximum is the selection size.
     * Progress is published once per item, and on finish only the items that were deleted leave
     * photos.
     */
    final class DeleteTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog2 progressDialog;
        private int progress;
        /**
         * Collects the items actually deleted, so removeAll takes out exactly those entries,
         * matched by MediaItem.equals.
         */
        ArrayList<MediaItem> deletedPhotos = new ArrayList<MediaItem>();
        long totalSize = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Positions are resolved against photos, which is changed only afterwards on the UI
            // thread. Each pass first checks whether the user confirmed leaving; if so the loop
            // stops, and the confirm listener has already removed the items deleted so far.
            Iterator<Integer> iterator = selected.iterator();
            Analytics.logTimedEvent(PhotosShowActivity.this, "6013", true);
            while (iterator.hasNext()) {
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                MediaItem item = photos.get(iterator.next());
                String path = item.path;
                File file = new File(path);
                // The size sum counts only files that exist and feeds only the analytics
                // parameters.
                if (file.exists()) {
                    totalSize += file.length();
                }

                // Shared items lose their database row and file directly and count as deleted
                // whatever those calls return. Other items count only when fileOperator.deleteItem
                // reports success.
                if (showingShared) {
                    photoDao.deleteById(item.id);
                    new File(item.path).delete();
                    deletedPhotos.add(item);

                } else {
                    if (fileOperator.deleteItem(item)) {

                        deletedPhotos.add(item);
                    }
                }

                progress++;
                publishProgress();
            }

            if (!showingShared) {
                // 分享文件删除时不上报
                Map<String, String> map = new HashMap<>();
                // The count reports selected.size(), so items that failed to delete are included.
                map.put("count", selected.size() + "");
                map.put("size", Formatter.formatFileSize(PhotosShowActivity.this, totalSize));
                Analytics.endEventWithParams(PhotosShowActivity.this, "6013", map);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // After a confirmed exit, the confirm listener has already updated photos and the UI,
            // so returning here avoids doing it twice.
            if (progressDialog.isExitConfirmed()) {
                return;
            }
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // photos changes before selected is cleared, and refreshUi then redraws the grid
            // without checkboxes.
            photos.removeAll(deletedPhotos);

            selectMode = false;
            refreshUi();

            if (gridView != null) {
                gridView.smoothScrollToPosition(0);
            }

            selected.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(PhotosShowActivity.this);
            progressDialog.setTexts(null, getString(R.string.deleting), null, null);
            progressDialog.setMax(selected.size());
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            // On a confirmed back press, the items deleted so far leave photos and selection mode
            // ends; the background loop stops at its next check.
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {

                @Override
                public void onConfirm() {
                    photos.removeAll(deletedPhotos);
                    selectMode = false;
                    refreshUi();
                    selected.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Copies each selected file, uploads the copies, and on success opens a share chooser with the
     * returned URL; the copies are deleted after the upload call.
     */
    final class UploadTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private String uploadUrl;
        /**
         * The progress value is set to 50 before the upload and 100 after it; this dialog gets no
         * maximum.
         */
        private int progress = 50;
        long totalSize = 0;

        @Override
        protected Void doInBackground(Void... params) {

            FileUploader fileUploader = new FileUploader(getApplicationContext());
            List<File> files = new ArrayList<File>();
            final Iterator<Integer> iterator = selected.iterator();
            Analytics.logTimedEvent(PhotosShowActivity.this, "6017", true);
            JSONArray array = new JSONArray();
            HashMap<String, File> map = new HashMap<String, File>();
            while (iterator.hasNext()) {
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                MediaItem item = photos.get(iterator.next());
                String path = item.path;
                File file = new File(path);
                if (file.exists()) {
                    totalSize += file.length();
                }

                // Each existing file is copied to a sibling with an "_s" suffix (for example a.jpg
                // to a.jpg_s), and writeMaskedHeader is applied to the copy only. The copy's MD5
                // goes into the JSON array and keys it in the map, while the originals stay as
                // they were.
                String name = item.path;
                if (!TextUtils.isEmpty(name)) {
                    File inFile = new File(name);
                    if (inFile.exists()) {
                        File outFile = new File(inFile.getAbsolutePath() + "_s");
                        CommonUtils.copyFile(outFile, inFile);
                        FileVault.writeMaskedHeader(outFile.getAbsolutePath());

                        String s = PasswordHasher.md5(outFile);
                        array.put(s);
                        files.add(outFile);
                        map.put(s, outFile);
                    }
                }

            }
            // The exit check is repeated before the network call, so a confirmed cancel skips the
            // upload entirely.
            if (progressDialog.isExitConfirmed()) {
                return null;
            }
            publishProgress();
            // The upload gets the copies, the JSON list of hashes and the hash-to-file map, and
            // returns a URL. The temporary copies are deleted whether or not it succeeded.
            uploadUrl = fileUploader.uploadFiles(files, array.toString(),map );
            for (File file : files) {
                file.delete();
            }
            progress = 100;
            publishProgress();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (!progressDialog.isExitConfirmed()) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty or null URL counts as failure. On success, the share text is the
                // description, a space and the URL, sent through a chooser with
                // FLAG_ACTIVITY_NEW_TASK.
                if (TextUtils.isEmpty(uploadUrl)) {
                    Toast.makeText(getApplicationContext(), R.string.upload_files_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("count", selected.size() + "");
                    map.put("size", Formatter.formatFileSize(PhotosShowActivity.this, totalSize));
                    Analytics.endEventWithParams(PhotosShowActivity.this, "6017", map);
                    String desc = getString(R.string.share_picture);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, desc);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc + " " + uploadUrl);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(shareIntent, desc));
                    Analytics.logEvent(PhotosShowActivity.this, "6018");
                }

                // Selection mode ends after both failure and success.
                selectMode = false;
                refreshUi();

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PhotosShowActivity.this);
            progressDialog.setTexts(null, getString(R.string.uploading_files), null, null);
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            // A confirmed back press just leaves selection mode; the background loop returns at
            // its next check.
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {

                @Override
                public void onConfirm() {

                    selectMode = false;
                    refreshUi();
                }
            });
        }

    }

    /**
     * Restores the selected items to visible storage, tracking which restored and how, then
     * reports the outcome with a dialog or toast.
     */
    final class RestoreTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog2 progressDialog;
        /**
         * Set when an item could be restored only through the restoreToPictures fallback, which
         * changes the final message to a dialog.
         */
        private boolean hasSystemLimit;
        private boolean hasFailed;
        private int progress;
        ArrayList<MediaItem> restoredPhotos = new ArrayList<MediaItem>();
        private int restoredCount;
        long totalSize = 0;

        @Override
        protected Void doInBackground(Void... params) {
            Iterator<Integer> iterator = selected.iterator();
            Analytics.logTimedEvent(PhotosShowActivity.this, "6015", true);
            while (iterator.hasNext()) {
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                MediaItem item = photos.get(iterator.next());

                String path = item.path;
                File file = new File(path);
                if (file.exists()) {
                    totalSize += file.length();
                }

                // restoreItem is tried first. If it fails on API 19 or later, restoreToPictures is
                // tried and hasSystemLimit is set; otherwise the item is marked failed. Sidecar
                // files are deleted only after a successful restore.
                if (fileOperator.restoreItem(item)) {
                    restoredPhotos.add(item);
                    FileVault.deleteSidecars(item.path);

                } else if (Build.VERSION.SDK_INT >= 19 && fileOperator.restoreToPictures(item)) {
                    restoredPhotos.add(item);
                    hasSystemLimit = true;
                    FileVault.deleteSidecars(item.path);
                } else {
                    hasFailed = true;
                }
                progress++;
                publishProgress();
            }
            // Saved for the summary message, which is built on the UI thread.
            restoredCount = restoredPhotos.size();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The analytics end event is logged before the exit check, so it is sent even after
            // the user cancelled.
            Map<String, String> map = new HashMap<>();
            map.put("count", selected.size() + "");
            map.put("size", Formatter.formatFileSize(PhotosShowActivity.this, totalSize));
            Analytics.endEventWithParams(PhotosShowActivity.this, "6015", map);
            
            // After a confirmed exit, the listener has already updated the list and UI, so nothing
            // more happens here.
            if (progressDialog.isExitConfirmed()) {
                return;
            }
            photos.removeAll(restoredPhotos);
            // The two numbers are the restored count and the rest of the selection: with 5
            // selected and 3 restored, the arguments are 3 and 2. The message is built before
            // selected is cleared, because it reads its size.
            final String message = getString(R.string.restore_partly_sucess, 
                    restoredCount, selected.size() - restoredCount);

            selectMode = false;
            selected.clear();
            refreshUi();

            if (gridView != null) {
                gridView.smoothScrollToPosition(0);
            }

            // If the fallback was used, a dialog names FileVault.getPublicDir(1) and adds the
            // partial-success text when some items failed. With failures alone, the partial text
            // shows as a long toast; if every item restored through restoreItem, the plain success
            // toast shows.
            if (hasSystemLimit) {
                String msg = getString(R.string.restore_to_default_sys_limit, FileVault.getPublicDir(1));
                if (hasFailed) {
                    msg = msg + message;
                }
                CommonDialog dialog = new CommonDialog(PhotosShowActivity.this);
                dialog.setTexts(null, msg, getString(R.string.ok), null);
                dialog.showDialog(created);
            } else if (hasFailed) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.restore_sucess, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(PhotosShowActivity.this);
            progressDialog.setTexts(null, getString(R.string.restore), null, null);
            progressDialog.setMax(selected.size());
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            // A confirmed back press removes the items restored so far and leaves selection mode;
            // the background loop stops at its next check.
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {

                @Override
                public void onConfirm() {

                    photos.removeAll(restoredPhotos);
                    selectMode = false;
                    refreshUi();
                    selected.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
