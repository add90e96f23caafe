/*
 * Shows the device's photos in a selectable grid and hands the chosen ones to the vault
 * repository. onCreate starts a media scan, loads the photo list once and builds a memory-only
 * thumbnail loader. onCreateView wires the grid adapter and the two buttons. The selection is a
 * set of list positions shared by the adapter, the select-all button, updateButtons and
 * ImportTask. ImportTask processes each selected item in the background while a dialog shows
 * progress and a double back press cancels; it then sets the activity result, finishes the
 * activity and preloads thumbnails for the new vault paths on a separate thread.
 */
package com.valvatec.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.cache.ImageCache.CacheConfig;
import com.valvatec.cache.ImageLoader;
import com.valvatec.model.MediaItem;
import com.valvatec.model.MediaManager;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.FileDao;
import com.valvatec.util.Analytics;
import com.valvatec.util.Logger2;
import com.valvatec.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChoosePhotoFragment extends android.support.v4.app.Fragment {
    Context appContext;
    private ImageLoader imageLoader;
    private AppPreferences storageHelper;
    /**
     * Loaded once in onCreate; selectedPositions holds indices into this list, so the list must
     * keep its order while a selection exists.
     */
    List<MediaItem> photos;
    private LayoutInflater inflater;
    private PhotoGridAdapter adapter;
    /**
     * Indices into photos; as a set, repeated checks of one cell collapse to one entry, and
     * iteration follows hash order, not grid order.
     */
    private Set<Integer> selectedPositions = new HashSet<Integer>();
    private Button selectAllButton;
    private Button importButton;
    private TextView emptyTipsView;
    private FileDao databaseHelper;
    private MediaManager mediaManager;
    private GridView gridView;
    private Handler handler = new Handler() {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            int flag = msg.what;
        }
    };
    FileVault repository;
    /**
     * Set by the second back press in the import dialog and read by doInBackground before each
     * item; the import button resets it before every run.
     */
    private boolean importCancelled = false;

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // From Android 4.4 (API 19) on, MEDIA_MOUNTED is a protected broadcast, so the storage is
        // scanned instead.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // Scans the whole external storage root with no MIME filter; the callback only logs
            // each scanned path.
            MediaScannerConnection.scanFile(this.getActivity(), new String[]{Environment.getExternalStorageDirectory().getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public final void onScanCompleted(String path, Uri uri) {
                            Logger2.d("Scanned " + path);
                        }
                    });
        } else {
            // Before API 19 the same refresh is requested by broadcasting MEDIA_MOUNTED for the
            // storage root.
            this.getActivity().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED",
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }

        this.mediaManager = MediaManager.create(this.getActivity());
        final MediaThumbnails thumbnailHelper = new MediaThumbnails(this.getActivity());
        // Taken once here, so photos added later do not appear until the fragment is created
        // again.
        this.photos = thumbnailHelper.listPhotos();
        this.databaseHelper = new FileDao(this.getActivity());
        this.repository = new FileVault(this.getActivity());
        this.storageHelper = new AppPreferences(this.getActivity());
        final Context targetContext = this.getActivity();
        // Memory cache on and disk cache off, so thumbnails live only for this loader's lifetime
        // and nothing is written to disk.
        final CacheConfig cacheConfig = new CacheConfig(targetContext, "thumbs");
        cacheConfig.setMemCacheSizePercent(CacheConfig.memCachePercent);
        cacheConfig.memCacheEnabled = true;
        cacheConfig.diskCacheEnabled = false;
        // Thumbnails are decoded to the width given by the thumbnail dimension resource.
        this.imageLoader = new ImageLoader(targetContext,
                targetContext.getResources().getDimensionPixelSize(R.dimen.thumbail_img_width));
        this.imageLoader.setLoadingImage(R.drawable.photo_default);
        this.imageLoader.addImageCache(cacheConfig);
        // The application context outlives the activity, so the thread started after import can
        // still build a loader once the activity has finished.
        this.appContext = this.getActivity().getApplicationContext();
    }

    public final void onPause() {
        super.onPause();
        // Pending loads are told to exit early and the cache is flushed; onResume clears the exit
        // flag again so loading resumes.
        this.imageLoader.setPauseWork(false);
        this.imageLoader.setExitTasksEarly(true);
        this.imageLoader.flushCache();
    }

    public final void onDestroy() {
        super.onDestroy();
        // The loader's cache is closed here, so the preload after import builds its own loader
        // rather than reusing this one.
        this.imageLoader.closeCache();
    }


    public final void onResume() {
        super.onResume();
        this.imageLoader.setExitTasksEarly(false);
    }

    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;
        final View layout = inflater.inflate(R.layout.choose_photo_layout, container, false);
        this.gridView = (GridView) layout.findViewById(R.id.grid);
        this.importButton = (Button) layout.findViewById(R.id.improve);
        this.selectAllButton = (Button) layout.findViewById(R.id.cancel);
        this.emptyTipsView = (TextView) layout.findViewById(R.id.emptyTips);
        // Toggles between all and none: unless every photo is selected, indices 0 to size-1 are
        // added (ones already present are ignored); otherwise the set is cleared. With 5 photos
        // and 2 selected, one press selects 5 and a second press clears them.
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(final View view) {
                if (ChoosePhotoFragment.this.selectedPositions.size() != ChoosePhotoFragment.this.photos.size()) {
                    for (int i = 0; i < ChoosePhotoFragment.this.photos.size(); i++) {
                        ChoosePhotoFragment.this.selectedPositions.add(i);
                    }
                    ChoosePhotoFragment.this.adapter.notifyDataSetChanged();
                } else {
                    ChoosePhotoFragment.this.selectedPositions.clear();
                    ChoosePhotoFragment.this.adapter.notifyDataSetChanged();
                }
                ChoosePhotoFragment.this.updateButtons();
            }
        });
        this.importButton.setOnClickListener(new View.OnClickListener() {

            public final void onClick(final View view) {
                // Nothing happens with an empty selection; the cancel flag is reset so a cancelled
                // earlier run cannot stop the new one at once.
                if (!ChoosePhotoFragment.this.selectedPositions.isEmpty()) {
                    ChoosePhotoFragment.this.importCancelled = false;
                    new ImportTask().execute();
                }
            }
        });
        this.adapter = new PhotoGridAdapter();
        this.gridView.setAdapter(this.adapter);
        // An empty photo list swaps the grid for the empty-tips text.
        if (this.photos.isEmpty()) {
            this.gridView.setVisibility(View.GONE);
            this.emptyTipsView.setVisibility(View.VISIBLE);
        } else {
            this.gridView.setVisibility(View.VISIBLE);
            this.emptyTipsView.setVisibility(View.GONE);
        }
        // Sets the initial labels and disables import, since the selection starts empty.
        this.updateButtons();
        return layout;
    }

    /**
     * Counts back presses in the import dialog; each press starts a thread that resets it to 0
     * after 2 seconds, so two presses within that window cancel the import.
     */
    private int backPressCount = 0;

    /**
     * Runs the import off the UI thread; onPreExecute builds the dialog, doInBackground processes
     * items, onProgressUpdate advances the bar and onPostExecute reports the result.
     */
    final class ImportTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog2 progressDialog;
        /**
         * Counts every item attempted, whether or not it moved, so it reaches the dialog's maximum
         * of the selection size.
         */
        private int processedCount;
        private boolean deleteFailed = false;
        /**
         * Sum of source file sizes in bytes, reported to analytics only.
         */
        long totalSize = 0;
        /**
         * Holds only the items for which moveIntoVault returned true; the save and the thumbnail
         * preload use this list.
         */
        ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

        protected final Void doInBackground(final Void... p1) {
            // Reads the fragment's selection set directly from the background thread.
            final Iterator<Integer> selectedItemsIt = ChoosePhotoFragment.this.selectedPositions.iterator();
            // Starts timed event 6010, which onPostExecute ends with the same id.
            Analytics.logTimedEvent(ChoosePhotoFragment.this.getActivity(), "6010", true);
            while (selectedItemsIt.hasNext() && !ChoosePhotoFragment.this.importCancelled) {
                final MediaItem importItem = ChoosePhotoFragment.this.photos.get(selectedItemsIt.next());
                final String originPath = importItem.path;
                final File originFile = new File(originPath);
                // The size is read before the item goes to the repository; a missing source file
                // adds nothing to the total.
                if (originFile.exists()) {
                    totalSize += originFile.length();
                }
                // Each item gets the current user id and status 0 before it is handed to the
                // repository.
                importItem.userId = ChoosePhotoFragment.this.mediaManager.userId;
                importItem.status = 0;
                if (ChoosePhotoFragment.this.repository.moveIntoVault(importItem)) {
                    this.selectedItems.add(importItem);
                    // After a successful move, a file still present at the original path sets
                    // deleteFailed, which is passed back in the activity result.
                    final File deleteFile = new File(importItem.originalPath);
                    if (deleteFile.exists()) {
                        deleteFailed = true;
                    }
                }
                this.processedCount++;
                // Triggers onProgressUpdate on the UI thread, which shows processedCount.
                this.publishProgress(new Void[0]);
            }
            // Called once with all successful items, also after a cancel, so items moved before
            // the cancel are still saved.
            ChoosePhotoFragment.this.repository.saveItems(this.selectedItems);
            return null;

        }

        protected final void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // The dialog may already be gone, since a double back press dismisses it.
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            // The activity can be null here if the fragment was detached, in which case no result,
            // finish or analytics happen.
            if (ChoosePhotoFragment.this.getActivity() != null) {
                // A result is set only when at least one item moved; the mDeleteFail extra is
                // added when some original file remained. With none moved the activity finishes
                // with no result set.
                if (this.selectedItems.size() > 0) {
                    if (deleteFailed) {
                        final Intent i = new Intent();
                        i.putExtra("mDeleteFail", deleteFailed);
                        ChoosePhotoFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
                    } else
                        ChoosePhotoFragment.this.getActivity().setResult(Activity.RESULT_OK);
                }
                ChoosePhotoFragment.this.getActivity().finish();
                final Map<String, String> map = new HashMap<String, String>();
                // The count is the selection size, not the number moved: 10 selected with 3
                // failures still reports 10.
                map.put("count", "" + ChoosePhotoFragment.this.selectedPositions.size());
                map.put("size", Formatter.formatFileSize(ChoosePhotoFragment.this.getActivity(), totalSize));
                Analytics.endEventWithParams(ChoosePhotoFragment.this.getActivity(), "6010", map);
            }
            // Runs whether or not the activity still exists, since it only needs appContext and
            // the moved items.
            new Thread() {
                @Override
                public void run() {
                    ArrayList<String> selectedPaths = new ArrayList<String>();
                    for (MediaItem selectedItem : selectedItems) {
                        String destPath = selectedItem.originalPath;
                        final File photoFile = new File(destPath);
                        // Items whose original file is gone are rescanned so the gallery drops
                        // them; the vault path, which the photo grid shows, is preloaded below.
                        if (!photoFile.exists()) {
                            repository.clearExtra(selectedItem);
                        }
                        // The vault path of every moved item is gathered for preloading, whether
                        // or not its original file is still present.
                        selectedPaths.add(selectedItem.path);
                    }
                    if (appContext != null) {
                        Context context = appContext;
                        ArrayList<String> paths = selectedPaths;
                        // The thumbnail cache is memory only, so preloading warms it for the
                        // vault paths without writing to disk.
                        if (!paths.isEmpty()) {
                            // Built on the application context with the same memory-only settings
                            // as the fragment's loader.
                            final CacheConfig cacheConfig = new CacheConfig(context, "thumbs");
                            cacheConfig.setMemCacheSizePercent(CacheConfig.memCachePercent);
                            cacheConfig.memCacheEnabled = true;
                            cacheConfig.diskCacheEnabled = false;
                            final ImageLoader imageLoader = new ImageLoader(context,
                                    context.getResources().getDimensionPixelSize(R.dimen.thumbail_img_width));
                            imageLoader.setLoadingImage(R.drawable.image);
                            imageLoader.addImageCache(cacheConfig);
                            imageLoader.preload(paths);
                            imageLoader.flushCache();
                            // Flushed and closed right after preloading, so this loader holds no
                            // cache once the thread ends.
                            imageLoader.closeCache();
                        }
                    }
                }
            }.start();
        }

        protected final void onProgressUpdate(final Void[] values) {
            super.onProgressUpdate(values);
            // The bar shows items attempted so far, e.g. 3 after the third item out of a maximum
            // equal to the selection size.
            this.progressDialog.setProgress(this.processedCount);
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog2(ChoosePhotoFragment.this.getActivity());
            this.progressDialog.setTexts(null, ChoosePhotoFragment.this.getString(R.string.importing_photos), null, null);
            // Not cancelable, so back presses reach only the key listener below.
            this.progressDialog.setMax(ChoosePhotoFragment.this.selectedPositions.size());
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // Key code 4 is the back key; only ACTION_DOWN counts, so the matching up
                    // event does not add a second press.
                    if (keyCode == 4 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        final ChoosePhotoFragment fragment = ChoosePhotoFragment.this;
                        fragment.backPressCount++;
                        Logger2.d("dbg", "mBackPressedNumber=" + ChoosePhotoFragment.this.backPressCount);
                        new Thread() {
                            public final void run() {
                                try {
                                    sleep(2000L);
                                } catch (final InterruptedException ex) {
                                }
                                ChoosePhotoFragment.this.backPressCount = 0;
                            }
                        }.start();
                        // On the second press within 2 seconds the loop stops before its next
                        // item, the dialog closes and the activity finishes; onPostExecute still
                        // runs afterwards.
                        if (ChoosePhotoFragment.this.backPressCount >= 2) {
                            ChoosePhotoFragment.this.importCancelled = true;
                            if (ImportTask.this.progressDialog.isShowing()) {
                                ImportTask.this.progressDialog.dismiss();
                            }

                                    if (ChoosePhotoFragment.this.getActivity() != null) {
                                        ChoosePhotoFragment.this.getActivity().finish();
                                    }
                        } else {
                            if (ChoosePhotoFragment.this.getActivity() != null)
                                Toast.makeText(ChoosePhotoFragment.this.getActivity(), R.string.press_one_more_time, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Returns true for every key, so the dialog consumes all key events.
                    return true;
                }
            });
            // The fragment's attached state is passed to showDialog.
            this.progressDialog.showDialog(ChoosePhotoFragment.this.isAdded());
        }
    }
    /**
     * Caches a cell's views, stored with setTag, so recycled cells skip the view lookups.
     */
    final class ViewHolder {
        ImageView icon;
        CheckBox checkBox;

        ViewHolder() {
            super();
        }
    }

    final class PhotoGridAdapter extends BaseAdapter {
        /**
         * Time the current press began, or -1 when none; one value is shared by every cell of the
         * grid.
         */
        private long pressStartTime = -1L;

        public final int getCount() {
            return ChoosePhotoFragment.this.photos.size();
        }

        /**
         * Returns null and id 0 for every position; getView reads photos directly.
         */
        public final Object getItem(final int position) {
            return null;
        }

        public final long getItemId(final int position) {
            return 0L;
        }

        /**
         * Builds or recycles a grid cell, loads its thumbnail and binds its checkbox to the
         * selection set for this position.
         */
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = ChoosePhotoFragment.this.inflater.inflate(R.layout.item_grid_choose_photo, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                // Attached only when the cell is first inflated, so it stays with the view through
                // recycling.
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final Animation myAnimation_Small = new ScaleAnimation(1.0f, 0.96f, 1.0f, 0.96f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        myAnimation_Small.setDuration(200);
                        myAnimation_Small.setFillAfter(true);

                        final Animation myAniamtion_Big = new ScaleAnimation(0.96f, 1.0f, 0.96f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        myAniamtion_Big.setDuration(200);
                        myAniamtion_Big.setFillAfter(true);
                        // Down shrinks the cell to 96% about its center over 200 ms and records
                        // the time; up restores it and picks the click type. Down at 1000 ms and
                        // up at 1500 ms gives 500 > 400, a long click; up at 1300 ms gives a plain
                        // click. Cancel only restores size.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                pressStartTime = System.currentTimeMillis();
                                v.startAnimation(myAnimation_Small);
                                Logger2.d("ACTION_DOWN");
                                break;
                            case MotionEvent.ACTION_UP:
                                Logger2.d("ACTION_UP");
                                v.startAnimation(myAniamtion_Big);
                                if (pressStartTime > 0
                                        && (System.currentTimeMillis() - pressStartTime > 400)) {
                                    v.performLongClick();
                                } else {
                                    v.performClick();
                                }
                                pressStartTime = -1;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                Logger2.d("ACTION_CANCEL");
                                v.startAnimation(myAniamtion_Big);
                                pressStartTime = -1;
                                break;
                        }
                        // Consuming every touch event means clicks reach the cell only through the
                        // performClick and performLongClick calls above.
                        return true;
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MediaItem photo = ChoosePhotoFragment.this.photos.get(position);
            // Loads asynchronously, showing the placeholder set in onCreate until the thumbnail is
            // ready.
            ChoosePhotoFragment.this.imageLoader.loadImage(photo.path, holder.icon);
            Logger2.d("getview pos=" + position);
            final CheckBox checkBox = holder.checkBox;
            // The old listener, bound to the cell's previous position, is removed first, so
            // restoring the checked state does not change that position's selection.
            checkBox.setOnCheckedChangeListener(null);
            if (ChoosePhotoFragment.this.selectedPositions.contains(position)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // The new listener captures this position, so toggling updates the right index.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
                    Logger2.d("onCheckedChanged pos=" + position + ", " + button.isChecked() + ", " + isChecked);
                    if (button.isChecked()) {
                        ChoosePhotoFragment.this.selectedPositions.add(position);
                    } else {
                        // The int is boxed and removed as a value from the set, not as an index.
                        ChoosePhotoFragment.this.selectedPositions.remove(position);
                    }
                    Logger2.d("after onCheckedChanged checkedItemPos=" + ChoosePhotoFragment.this.selectedPositions);
                    ChoosePhotoFragment.this.updateButtons();
                }
            });
            // A click on the cell toggles the checkbox, which fires the listener above, so
            // selection changes in one place only.
            convertView.setOnClickListener(new View.OnClickListener() {

                public final void onClick(final View view) {
                    Logger2.d("view.setOnClickListener");
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            return convertView;
        }
    }

    /**
     * Keeps both buttons in step with the selection. With 3 selected, import is enabled and
     * labelled with the count in brackets; with none it is disabled with its plain label.
     * Select-all offers deselect only when every photo is selected, and is disabled when there are
     * no photos.
     */
    private void updateButtons() {
        if (this.selectedPositions.isEmpty()) {
            this.importButton.setEnabled(false);
            this.importButton.setText(R.string.priv_import_contact);
        } else {
            this.importButton.setEnabled(true);
            this.importButton
                    .setText(this.getString(R.string.priv_import_contact) + "(" + this.selectedPositions.size() + ")");
        }
        final int size = this.photos.size();
        if (size == 0 || this.selectedPositions.size() != size) {
            this.selectAllButton.setText(R.string.sel_all);
        } else {
            this.selectAllButton.setText(R.string.un_sel_all);
        }
        this.selectAllButton.setEnabled(!this.photos.isEmpty());
    }
}
