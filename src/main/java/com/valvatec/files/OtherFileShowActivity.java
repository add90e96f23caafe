/*
 * Lists the current user's stored files of type 3 from FileDao, sorted by lower-cased name, and
 * adds an edit mode for bulk delete and restore. onCreate wires the toolbar buttons, builds the
 * adapter and loads the list. refreshEditState then keeps the empty tips, title buttons, edit
 * toolbar and list padding in step with fileList and editMode. Tapping a row outside edit mode
 * marks the file through FileVault and opens its hidden path, falling back to a chooser; in edit
 * mode, taps and long presses toggle row positions in selectedIds. DeleteTask and RestoreTask walk
 * selectedIds in the background, then prune fileList by item id on the UI thread.
 */
package com.valvatec.files;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pribevia.privacy.R;
import com.valvatec.BaseFragmentActivity;
import com.valvatec.prefs.FileDao;
import com.valvatec.model.MediaItem;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.DialogPresenter;
import com.valvatec.util.FileOpener;
import com.valvatec.view.CommonDialog;
import com.valvatec.view.ProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * created, helper, config and titleView are not declared here, so they are inherited from
 * BaseFragmentActivity; much of the flow below reads or passes created.
 */
public class OtherFileShowActivity extends BaseFragmentActivity {
    // Hidden path of the file last opened for viewing; it is released when another file is opened or on exit
    private static String openedFilePath = "";
    private LayoutInflater inflater;
    private View emptyTips;
    /**
     * The adapter reads this list directly. Row positions, and so the entries in selectedIds,
     * index into it.
     */
    List<MediaItem> fileList = new ArrayList();
    private ListView listView;
    FileAdapter adapter;
    private Handler handler;
    private FileDao fileDatabase;
    private TextView emptyTipsDesc;
    private FileVault fileHelper;
    private Animation rotateAnimation;
    private View editToolsView;
    private View deleteView;
    private View restoreView;
    /**
     * Used as bottom list padding in edit mode so the edit toolbar does not cover the last rows.
     */
    private int toolBarHeight;
    private View cancelView;
    /**
     * Holds adapter positions, not item ids, so it is only meaningful while fileList keeps its
     * order. Every way out of edit mode clears it.
     */
    private Set<Integer> selectedIds = new HashSet<>();
    boolean editMode = false;
    private boolean paused = false;

    @Override
    protected void onStart() {
        // Opens a Flurry session that onStop ends, so each visible period of the screen is one
        // session.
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
        // Without a stored user password the screen is closed.
        if (TextUtils.isEmpty(helper.getUserPassword())) {
            finish();
        }
        Analytics.logEvent(this, "8001");
        setContentView(R.layout.show_private_videos);
        initTitleView();

        toolBarHeight = (int) getResources().getDimension(R.dimen.tool_bar_height);
        editToolsView = findViewById(R.id.edit_tools);
        restoreView = findViewById(R.id.restore);
        deleteView = findViewById(R.id.delete);
        cancelView = findViewById(R.id.cancel);
        // Delete acts only in edit mode. An empty selection just shows a toast; otherwise a
        // confirmation dialog appears whose left button starts DeleteTask.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    Analytics.logEvent(OtherFileShowActivity.this, "8010");
                    if (selectedIds.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.pls_select_other, Toast.LENGTH_SHORT).show();
                    } else {
                        final CommonDialog dialog = new CommonDialog(OtherFileShowActivity.this);
                        dialog.setTexts(getString(R.string.delete), getString(R.string.delete_confirm_file), getString(R.string.ok), getString(R.string.cancel));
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
        // Mirrors the delete button, but the confirmed action is RestoreTask.
        restoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    Analytics.logEvent(OtherFileShowActivity.this, "8012");
                    if (selectedIds.isEmpty()) {
                        Toast.makeText(getApplicationContext(), R.string.pls_select_other, Toast.LENGTH_SHORT).show();
                    } else {
                        final CommonDialog dialog = new CommonDialog(OtherFileShowActivity.this);
                        dialog.setTexts(getString(R.string.restore), getString(R.string.restore_confirm_other), getString(R.string.yes), getString(R.string.no));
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
        // Leaving edit mode hides the toolbar and checkboxes. The selection is then cleared and
        // the rows rebound so no stale check survives.
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (editMode) {
                    editMode = false;
                    refreshEditState();
                    selectedIds.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        findViewById(R.id.desc_divider).setVisibility(View.GONE);
        inflater = LayoutInflater.from(this);
        fileDatabase = new FileDao(this);
        fileHelper = new FileVault(this);
        emptyTips = findViewById(R.id.empty_tips);
        emptyTipsDesc = (TextView) findViewById(R.id.empty_tips1_desc);
        emptyTipsDesc.setText(R.string.impport_sdcard_files);
        findViewById(R.id.empty_tips2).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.list);
        // A zero cache colour hint stops the list from painting a solid colour behind rows while
        // it scrolls.
        listView.setCacheColorHint(0);
        // The adapter must exist before refreshEditState, which calls notifyDataSetChanged on it
        // first thing.
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        refreshEditState();
        loadFiles();
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        // Message 2 reloads the list, while 3 and 4 show long toasts about insufficient local or
        // cloud space.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after onDestroy cleared created are ignored, so no reload
                // or toast reaches a destroyed screen.
                if (!created) {
                    return;
                }
                switch (msg.what) {
                    case 2:
                        loadFiles();
                        break;
                    case 3:
                        Toast.makeText(OtherFileShowActivity.this, R.string.local_insufficient, Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        Toast.makeText(OtherFileShowActivity.this, R.string.cloud_insufficient, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };
        // The add button in the empty view does the same as the title add button: it opens
        // ChooseFileActivity for type 3 with request code 1, which onActivityResult handles.
        findViewById(R.id.empty_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(OtherFileShowActivity.this, "8005");
                Intent i = new Intent(OtherFileShowActivity.this, ChooseFileActivity.class);
                i.putExtra("type", 3);
                startActivityForResult(i, 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the user's type-3 items and sorts them by case-folded name: "b.txt" and "A.pdf" become
     * "b.txt" and "a.pdf", so A.pdf comes first. Null items sort before all others. The list is
     * refilled in place, the count is logged, and the UI is refreshed.
     */
    private void loadFiles() {
        int type = 3;
        List<MediaItem> items = fileDatabase.queryByType(type, config.userId);
        Collections.sort(items, new Comparator() {
            public int compare(Object o1, Object o2) {
                MediaItem f1 = (MediaItem) o1;
                MediaItem f2 = (MediaItem) o2;
                if (f1 == null && f2 == null) {
                    return 0;
                } else if (f1 == null && f2 != null) {
                    return -1;
                } else if (f1 != null && f2 == null) {
                    return 1;
                } else {
                    String s1 = f1.name.toLowerCase(Locale.getDefault());
                    String s2 = f2.name.toLowerCase(Locale.getDefault());
                    return s1.compareTo(s2);
                }
            }
        });
        fileList.clear();
        fileList.addAll(items);
        Map<String, String> params = new HashMap<>();
        params.put("count", "" + items.size());
        Analytics.logEventWithParams(OtherFileShowActivity.this, "8002", params);
        refreshEditState();
    }

    /**
     * Called after any change to fileList or editMode. It rebinds the rows, swaps the list for the
     * empty tips when there are no files, and sets the title bar and toolbar for the current mode.
     */
    final void refreshEditState() {
        adapter.notifyDataSetChanged();
        if (fileList.isEmpty()) {
            emptyTips.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyTips.setVisibility(View.GONE);
        }

        if (editMode) {
            editToolsView.setVisibility(View.VISIBLE);
            // In edit mode title buttons 1, 2 and 4 are hidden, so only the bottom toolbar acts on
            // the selection.
            titleView.hideButton(1);
            titleView.hideButton(2);
            titleView.hideButton(4);
            listView.setPadding(0, 0, 0, toolBarHeight);
        } else {
            editToolsView.setVisibility(View.GONE);
            // Outside edit mode the title is rebuilt from a reset state each time, so the buttons
            // left hidden by edit mode come back.
            titleView.reset();
            titleView.showLeftButton();
            titleView.setBackgroundColorRes(R.color.title_import_other_bg);
            titleView.setTitle(R.string.cloud_sync_file);
            titleView.setButton(1, R.drawable.menu_add, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.logEvent(OtherFileShowActivity.this, "8004");
                    Intent i = new Intent(OtherFileShowActivity.this, ChooseFileActivity.class);
                    i.putExtra("type", 3);
                    startActivityForResult(i, 1);
                }
            }, R.drawable.other_title_button_bg);
            // The edit button is only offered when there is something to select.
            if (fileList.isEmpty()) {
                titleView.hideButton(2);
            } else {
                titleView.setButton(2, R.drawable.menu_edit, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Checked again at click time, since the list or mode may have changed
                        // after the button was set.
                        if (!fileList.isEmpty() && !editMode) {
                            Analytics.logEvent(OtherFileShowActivity.this, "8009");
                            editMode = true;
                            refreshEditState();
                            adapter.notifyDataSetChanged();
                        }

                    }
                }, R.drawable.other_title_button_bg);
            }
            listView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Binds one row per fileList entry. getItem and getItemId return fixed values, and clicks go
     * through listeners set on each row view rather than through the ListView's item click.
     */
    final class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the child views cached in their tag, so findViewById runs once
            // per inflated row.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.item_list_choose_all_files, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.icon = (ImageView) convertView.findViewById(R.id.folder_file_icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.timeSize = (TextView) convertView.findViewById(R.id.time_size);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MediaItem folder = fileList.get(position);
            holder.name.setText(folder.name);
            String dateString = CommonUtils.formatDateTime(getApplicationContext(), folder.dateTaken);
            String sizeString = CommonUtils.formatFileSize(getApplicationContext(), folder.size);
            // For example, a date string followed by three spaces and then the formatted size.
            String s = dateString + "   " + sizeString;
            holder.timeSize.setText(s);
            int iconRes = FileOpener.getFileIcon(folder.name);
            holder.icon.setImageResource(iconRes);
            final CheckBox checkBox = holder.checkBox;
            // Clearing any checked-change listener first means that setting the recycled box's
            // state below fires no callback.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The check state is taken from selectedIds on every bind, because a recycled view
            // still shows the previous row's state.
            if (selectedIds.contains(position)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (editMode) {
                        // The set is updated from the box's current state and then the box is
                        // flipped, so the two stay in step; a second tap undoes the first.
                        if (checkBox.isChecked()) {
                            selectedIds.remove(position);
                        } else {
                            selectedIds.add(position);
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    } else {
                        // The file is opened only when the item has a path and markHidden
                        // succeeds. The hidden path is what gets handed to the viewer.
                        final MediaItem item = fileList.get(position);
                        final String path = item.path;
                        if (!TextUtils.isEmpty(path)) {
                            final String hiddenPath = FileVault.getHiddenPath(path);
                            if (FileVault.markHidden(path)) {
                                // When a different file is opened, the earlier one is released on
                                // a background thread. Reopening the same file releases nothing.
                                if (!TextUtils.isEmpty(openedFilePath) && !hiddenPath.equals(openedFilePath)) {
                                    releaseFile(openedFilePath);
                                }
                                openedFilePath = hiddenPath;
                                // If FileOpener cannot open the file by name, a chooser lists
                                // file_open_types. Choices 0 to 3 map to the video, image, audio
                                // and text openers; any other index does nothing.
                                if (!FileOpener.openFile(OtherFileShowActivity.this, hiddenPath, item.name)) {
                                    final String[] items = getResources().getStringArray(R.array.file_open_types);
                                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                FileOpener.openVideo(OtherFileShowActivity.this, hiddenPath);
                                            } else if (which == 1) {
                                                FileOpener.openImage(OtherFileShowActivity.this, hiddenPath);
                                            } else if (which == 2) {
                                                FileOpener.openAudio(OtherFileShowActivity.this, hiddenPath);
                                            } else if (which == 3) {
                                                FileOpener.openText(OtherFileShowActivity.this, hiddenPath);
                                            }
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OtherFileShowActivity.this);
                                    builder.setItems(items, listener);
                                    DialogPresenter presenter = new DialogPresenter(builder.create());
                                    // The chooser is shown through DialogPresenter with the
                                    // created flag.
                                    presenter.showIfNeeded(created);
                                }
                            }
                        }
                    }
                }
            });
            // A long press outside edit mode enters it and selects the pressed row, and returning
            // true consumes the press. In edit mode it returns false, so Android then delivers the
            // normal click and the row toggles.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!editMode) {
                        editMode = true;
                        Analytics.logEvent(OtherFileShowActivity.this, "8009");
                        refreshEditState();
                        FileAdapter.this.notifyDataSetChanged();
                        // The rebind asked for by notifyDataSetChanged runs on a later layout
                        // pass, after the position has been added below, so it keeps this row
                        // checked.
                        checkBox.setChecked(true);
                        selectedIds.add(position);
                        return true;
                    }
                    return false;
                }
            });
            return convertView;
        }

    }

    /**
     * The child views of one row, stored as the row's tag by getView.
     */
    final class ViewHolder {
        ImageView icon;
        TextView name;
        TextView timeSize;
        CheckBox checkBox;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // created is cleared so that late handler messages and dialogs are ignored.
        created = false;
        // The last opened file is released on a background thread and the shared path is reset, so
        // the next instance starts with nothing open.
        if (!TextUtils.isEmpty(openedFilePath)) {
            releaseFile(openedFilePath);
            openedFilePath = "";
        }
    }

    /**
     * unmarkHidden runs on a new thread to keep file work off the UI thread. Nothing reports when
     * it finishes or whether it worked.
     */
    private void releaseFile(String path) {
        new Thread() {

            @Override
            public void run() {
                fileHelper.unmarkHidden(path);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and clears the selection; only a back press outside edit
        // mode closes the screen.
        if (editMode) {
            editMode = false;
            refreshEditState();
            selectedIds.clear();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to the import request (code 1) reloads the list, jumps to the top and
        // shows the success toast; a cancelled import changes nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                loadFiles();
                if (listView != null) {
                    listView.setSelection(0);
                }
                Toast.makeText(this, R.string.import_other_sucess, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * onPreExecute shows a progress dialog sized to the selection. doInBackground deletes each
     * selected position's item through FileVault and records the ids of those deleted.
     * onPostExecute removes those ids from fileList, leaves edit mode and logs the totals.
     */
    final class DeleteTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog2 progressDialog;
        private int progress;
        long totalBytes = 0;
        /**
         * Ids rather than positions are recorded because each removal from fileList shifts the
         * positions after it.
         */
        ArrayList<Integer> removedIds = new ArrayList<>();

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When the user confirmed leaving during the run, onConfirm has already pruned the
            // list and left edit mode, so this whole block is skipped.
            if (!progressDialog.isExitConfirmed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Each recorded id removes the first matching entry. For example, ids [7, 9] make
                // two passes over fileList, each stopping at its match.
                for (Integer i : removedIds) {
                    for (int j = 0; j < fileList.size(); j++) {
                        if (fileList.get(j).id == i) {
                            fileList.remove(j);
                            break;
                        }
                    }
                }
                editMode = false;
                refreshEditState();
                if (listView != null) {
                    listView.smoothScrollToPosition(0);
                }
                Map<String, String> params = new HashMap<String, String>();
                // The count is the selection size taken before the clear below, so it includes
                // items whose delete failed.
                params.put("count", "" + selectedIds.size());
                params.put("size", Formatter.formatFileSize(OtherFileShowActivity.this, totalBytes));
                Analytics.endEventWithParams(OtherFileShowActivity.this, "8011", params);
                selectedIds.clear();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // progress is raised on the worker thread and read here on the UI thread after each
            // publishProgress.
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(OtherFileShowActivity.this);
            progressDialog.setTexts(null, getString(R.string.deleting), null, null);
            // The maximum equals the selection size, and progress rises by one per item tried, so
            // the bar fills even when some deletes fail.
            progressDialog.setMax(selectedIds.size());
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            // Confirming a back press prunes the items deleted so far and leaves edit mode at
            // once. doInBackground then sees isExitConfirmed and stops before the next item.
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    for (Integer id : removedIds) {
                        for (int i = 0; i < fileList.size(); i++) {
                            if (fileList.get(i).id == id) {
                                fileList.remove(i);
                                break;
                            }
                        }
                    }
                    editMode = false;
                    refreshEditState();
                    selectedIds.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        protected Void doInBackground(Void... params) {
            Iterator<Integer> it = selectedIds.iterator();
            // The currently opened file is unmarked first, on this worker thread, and the shared
            // path is cleared so no later release touches it.
            if (!TextUtils.isEmpty(openedFilePath)) {
                fileHelper.unmarkHidden(openedFilePath);
                openedFilePath = "";
            }
            // Starts a timed event that onPostExecute ends with the count and total size.
            Analytics.logTimedEvent(OtherFileShowActivity.this, "8011", true);
            while (it.hasNext()) {
                // Tested before each item, so a confirmed exit stops the run between items and
                // never in the middle of one.
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                int id = it.next();
                // The set holds list positions, so the item is looked up by index in fileList.
                final MediaItem item = fileList.get(id);
                String path = item.path;
                File file = new File(path);
                if (file.exists()) {
                    // Sizes are counted before the delete runs and whether or not it succeeds;
                    // files of 2 MB and 3 MB give 5 MB, formatted in onPostExecute.
                    totalBytes += file.length();
                }
                if (fileHelper.deleteItem(item)) {
                    removedIds.add(item.id);
                }
                progress++;
                publishProgress();
            }
            return null;
        }
    }

    /**
     * Same flow as DeleteTask, but each item is moved out to a destination file and its database
     * row is deleted, then the ids of the moved items are pruned from fileList.
     */
    final class RestoreTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog2 progressDialog;
        private int progress;
        long totalBytes = 0;
        ArrayList<Integer> removedIds = new ArrayList<>();

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!progressDialog.isExitConfirmed()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                for (Integer i : removedIds) {
                    for (int j = 0; j < fileList.size(); j++) {
                        if (fileList.get(j).id == i) {
                            fileList.remove(j);
                            break;
                        }
                    }
                }
                editMode = false;
                refreshEditState();
                if (listView != null) {
                    listView.smoothScrollToPosition(0);
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("count", "" + selectedIds.size());
                params.put("size", Formatter.formatFileSize(OtherFileShowActivity.this, totalBytes));
                Analytics.endEventWithParams(OtherFileShowActivity.this, "8013", params);
                selectedIds.clear();
                adapter.notifyDataSetChanged();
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
            progressDialog = new ProgressDialog2(OtherFileShowActivity.this);
            // Uses the restore string as the progress message.
            progressDialog.setTexts(null, getString(R.string.restore), null, null);
            progressDialog.setMax(selectedIds.size());
            progressDialog.setCancelable(false);
            progressDialog.showDialog(created);
            progressDialog.enableBackPressConfirm(new CommonDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    for (Integer id : removedIds) {
                        for (int i = 0; i < fileList.size(); i++) {
                            if (fileList.get(i).id == id) {
                                fileList.remove(i);
                                break;
                            }
                        }
                    }
                    editMode = false;
                    refreshEditState();
                    selectedIds.clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        protected Void doInBackground(Void... params) {
            Iterator<Integer> it = selectedIds.iterator();
            // As in DeleteTask, the opened file is unmarked before any item is moved.
            if (!TextUtils.isEmpty(openedFilePath)) {
                fileHelper.unmarkHidden(openedFilePath);
                openedFilePath = "";
            }
            Analytics.logTimedEvent(OtherFileShowActivity.this, "8013", true);
            while (it.hasNext()) {
                if (progressDialog.isExitConfirmed()) {
                    return null;
                }
                int id = it.next();
                final MediaItem item = fileList.get(id);
                String path = item.path;
                File file = new File(path);
                if (file.exists()) {
                    totalBytes += file.length();
                }
                File to;
                // With no originalPath, the file goes to the public directory for type 3 under the
                // item's name, so "report.pdf" lands at getPublicDir(3)/report.pdf. Otherwise it
                // goes back to originalPath, creating any missing parent directories first.
                if (TextUtils.isEmpty(item.originalPath)) {
                    to = new File(FileVault.getPublicDir(3), item.name);
                } else {
                    to = new File(item.originalPath);
                    if (!to.getParentFile().exists()) {
                        to.getParentFile().mkdirs();
                    }
                }
                File from = new File(item.path);
                // moveFile takes the destination first and the source second.
                boolean moved = CommonUtils.moveFile(to, from);
                if (moved) {
                    // restoreHeader runs only on files of at least 64 bytes; shorter files skip
                    // it.
                    if (to.length() >= 64L) {
                        FileVault.restoreHeader(to.getAbsolutePath());
                    }
                    // Only after a successful move are the source deleted, the database row
                    // removed and the id recorded. A failed move leaves the item in the list and
                    // the database.
                    from.delete();
                    fileDatabase.delete(item);
                    removedIds.add(item.id);
                }
                // Counts every item tried, moved or not, so the progress bar reaches the maximum
                // set in onPreExecute.
                progress++;
                publishProgress();
            }
            return null;
        }
    }
}
