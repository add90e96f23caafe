/*
 * Lets the user browse external storage, tick files, and move the ticked files into the vault on a
 * background task. onCreateView lists the storage root when storage is mounted. Clicking a folder
 * row changes currentPath and calls reloadFiles, and the adapter's parent row or
 * goToParentDirectory moves back up. The selectedPaths set is shared by the row checkboxes,
 * updateImportButton and ImportFilesTask. scrollPositions gets one entry pushed for each folder
 * entered and has one popped for each level climbed, so the list returns to where it was.
 */
package com.valvatec.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.FileDao;
import com.valvatec.model.MediaItem;
import com.valvatec.model.MediaManager;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.FileOpener;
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
import java.util.Stack;

public final class FileChooserFragment extends Fragment {

    //选择的视频路径
    private Set<String> selectedPaths = new HashSet<String>();

    /**
     * Entries of currentPath from listDirectoryFiles. reloadFiles replaces the whole list, and the
     * adapter indexes straight into it.
     */
    private List<File> files;

    /**
     * Compared with the storage root path to decide whether the list shows a parent-folder row.
     */
    private String currentPath;

    private FileListAdapter adapter;

    private LayoutInflater inflater;

    private boolean sdCardMounted = false;

    /**
     * When a folder is entered, the first visible row of the folder being left is pushed here.
     * Going up pops it, giving one entry per level descended.
     */
    private Stack<Integer> scrollPositions = new Stack<Integer>();

    private View cancelButton;

    private FileDao dbAccess;

    private ListView listView;
    private TextView emptyTips;
    private Button importButton;

    private AppPreferences dbHelper;

    private Context context;

    /**
     * Set by the double back press in the progress dialog. The import loop checks it before each
     * file, so a file already being moved still finishes.
     */
    private boolean cancelled = false;

    /**
     * Back presses counted within a two-second window while importing.
     */
    private int backPressedNumber = 0;
    private MediaThumbnails fileThumbnails;
    private FileVault fileVault;
    private MediaManager vaultdb;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        dbAccess = new FileDao(getActivity());
        dbHelper = new AppPreferences(getActivity());
        fileThumbnails = new MediaThumbnails(getActivity());
        fileVault = new FileVault(getActivity());
        vaultdb = MediaManager.create(getActivity());
        context = getActivity().getApplicationContext();
        View contentView = inflater.inflate(R.layout.choose_video_layout, container, false);
        listView = (ListView) contentView.findViewById(R.id.list);
        // Storage state is read once. When it is unmounted, the list stays empty and hidden, and
        // the no_sdcard tip is shown instead.
        sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardMounted) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
            files = CommonUtils.listDirectoryFiles(currentPath, getActivity());
        } else {
            files = new ArrayList<File>();
        }

        // An empty string rather than null lets the currentPath.equals calls in the adapter and
        // goToParentDirectory run while storage is unmounted.
        if (currentPath == null) {
            currentPath = "";
        }
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        importButton = (Button) contentView.findViewById(R.id.improve);
        cancelButton = contentView.findViewById(R.id.cancel);

        emptyTips = (TextView) contentView.findViewById(R.id.emptyTips);
        emptyTips.setText(R.string.no_sdcard);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is also disabled by updateImportButton when nothing is selected, so
                // this check covers any click that still gets through.
                if (!selectedPaths.isEmpty()) {
                    ImportFilesTask task = new ImportFilesTask();
                    task.execute();
                }
            }
        });
        if (sdCardMounted) {
            listView.setVisibility(View.VISIBLE);
            emptyTips.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyTips.setVisibility(View.VISIBLE);
        }
        // Nothing is selected yet, so the button starts disabled with its plain label.
        updateImportButton();
        return contentView;
    }


    /**
     * Moves each selected file into the vault folder, records it through FileDao and counts
     * progress. onPreExecute sizes the dialog to the selection, and onPostExecute logs the totals
     * and finishes the activity with RESULT_OK.
     */
    final class ImportFilesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog2 progressDialog;

        private int progress;

        /**
         * Running byte total for the analytics event. Inside the loop a local of the same name
         * holds each item's own size.
         */
        long fileSize = 0;

        @Override
        protected Void doInBackground(Void... args) {

            Iterator<String> iterator = selectedPaths.iterator();
            Analytics.logTimedEvent(context, "8008", true);
            // The loop stops early once cancelled is set. Files already moved stay moved and
            // recorded.
            while (iterator.hasNext() && !cancelled) {
                String path = iterator.next();

                File file = new File(path);
                // A missing file adds nothing to the total but still goes through the move attempt
                // below.
                if (file.exists()) {
                    fileSize += file.length();
                }
                String fileName = file.getName();
                // One timestamp feeds both hideTime and the vault file name, so the two always
                // match.
                long tempTime = System.currentTimeMillis();
                long fileSize = file.length();
                long lastModified = file.lastModified();
                MediaItem mediaItem = new MediaItem(-1,
                        -1,
                        3, 0, fileName,
                        0,
                        path,
                        0,
                        fileSize,
                        lastModified,
                        "");
                mediaItem.hideTime = tempTime;
                //移动到类型目录
                File typeDir = FileVault.getTypeDir(vaultdb.userKey, 3, context);
                File to = new File(typeDir, FileVault.buildFileName(tempTime, mediaItem.name));
                // The destination comes first and the source second. If the move fails, nothing is
                // recorded, but the file still counts toward progress.
                boolean isOk = CommonUtils.moveFile(to, new File(mediaItem.path));
                if (isOk) {
                    // Files shorter than 64 bytes skip the header step.
                    if (to.length() >= 64L) {
                        FileVault.writeTempHeader(to.getAbsolutePath());
                    }
                    mediaItem.userId = vaultdb.userId;
                    mediaItem.status = 0;

                    // originalPath keeps the source location and path now points into the vault.
                    // Both are set before the record is inserted.
                    mediaItem.originalPath = mediaItem.path;
                    mediaItem.path = to.getAbsolutePath();
                    new File(mediaItem.originalPath).delete();
                    dbAccess.insert(mediaItem);
                    //更新缓存
                    if (FileOpener.isImage(path) || FileOpener.isVideo(path)) {
                        fileThumbnails.scanMediaFile(path);
                    }
                }
                // Every attempted file counts, whether it moved or not, so the dialog reaches its
                // maximum unless cancelled. For example, 4 selected files with one failed move
                // still give progress 4 of 4.
                progress++;
                this.publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // count reports the size of the selection, not how many files actually moved.
            Map map = new HashMap<String, String>();
            map.put("count", "" + selectedPaths.size());
            map.put("size", Formatter.formatFileSize(context, fileSize));
            Analytics.endEventWithParams(context, "8008", map);
            // The fragment may be detached by now, for example after the double back press has
            // already finished the activity.
            if (getActivity() != null) {
                getActivity().getApplicationContext();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // progressDialog is created in onPreExecute, which runs before any progress update.
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog2(getActivity());
            progressDialog.setTexts(null, getString(R.string.importing_files), null, null);
            progressDialog.setMax(selectedPaths.size());
            // Because the dialog is not cancelable, the back key reaches only the key listener
            // below.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(
                        final DialogInterface dialog,
                        final int keyCode,
                        final KeyEvent event) {
                    // Only ACTION_DOWN is counted, so one press adds one. The first press gives 1
                    // and shows a toast. A second press within two seconds gives 2, which sets
                    // cancelled, dismisses the dialog and finishes the activity. Each press starts
                    // its own thread that later resets the count to 0.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        backPressedNumber++;
                        Logger2.d("dbg", "mBackPressedNumber=" + backPressedNumber);
                        // reset the press counter after two seconds
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(2000);
                                } catch (InterruptedException e) {
                                }
                                backPressedNumber = 0;
                            }
                        }.start();
                        if (backPressedNumber >= 2) {
                            cancelled = true;
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (getActivity() != null)
                                getActivity().finish();
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.press_one_more_time, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Every key is consumed, so the dialog itself never reacts to keys.
                    return true;
                }
            });
            progressDialog.showDialog(isAdded());
        }
    }

    /**
     * Cached row views, kept as the row's tag so that recycled rows skip findViewById.
     */
    final class ViewHolder {
        CheckBox checkBox;

        ImageView icon;

        TextView nameView;

        TextView infoView;
    }

    final class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // At the storage root there is one row per entry. Below the root an extra first row
            // leads to the parent, so a subfolder with 5 entries shows 6 rows.
            if (currentPath.equals(Environment.getExternalStorageDirectory().getPath())) {
                return files.size();
            } else {
                return files.size() + 1;
            }
        }

        @Override
        public Object getItem(final int position) {
            // getView reads rows straight from files rather than through getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_choose_all_files, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.icon = (ImageView) view.findViewById(R.id.folder_file_icon);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.infoView = (TextView) view.findViewById(R.id.time_size);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Maps the row to an index in files. Below the root, 1 is subtracted, so row 0 becomes
            // -1 for the parent entry and row 3 becomes files[2].
            int finalPosition = position;
            // below the storage root the first row is the parent folder entry
            if (!currentPath.equals(Environment.getExternalStorageDirectory().getPath())) {
                finalPosition = position - 1;
            }
            if (finalPosition == -1) {
                holder.icon.setImageResource(R.drawable.folder);
                holder.nameView.setText(R.string.parent_name);
                holder.infoView.setText(R.string.parent_folder);
                holder.checkBox.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Climbs one level, reloads, then pops the scroll position saved when this
                        // folder was entered.
                        currentPath = new File(currentPath).getParent();
                        reloadFiles();
                        restoreScrollPosition();
                    }
                });
            } else {
                final File file = files.get(finalPosition);
                if (file.isDirectory()) {
                    holder.icon.setImageResource(R.drawable.folder);
                } else {
                    holder.icon.setImageResource(FileOpener.getFileIcon(file.getAbsolutePath()));
                }
                holder.nameView.setText(file.getName());
                String text = CommonUtils.formatDateTime(getActivity().getApplicationContext(), file.lastModified());
                if (file.isFile()) {
                    text += "   " + CommonUtils.formatFileSize(getActivity().getApplicationContext(), file.length());
                }
                holder.infoView.setText(text);
                final CheckBox checkBox = holder.checkBox;
                // The old listener is removed before setChecked. Otherwise restoring a recycled
                // row's state would fire the listener of a different file and change
                // selectedPaths.
                checkBox.setOnCheckedChangeListener(null);
                if (file.isDirectory()) {
                    checkBox.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.VISIBLE);
                    if (selectedPaths.contains(file.getAbsolutePath())) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    // Keeps selectedPaths and the button label in step with the checkbox.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            if (buttonView.isChecked()) {
                                selectedPaths.add(file.getAbsolutePath());
                            } else {
                                selectedPaths.remove(file.getAbsolutePath());
                            }
                            updateImportButton();
                            Logger2.d("after onCheckedChanged checkedItemPos=" + String.valueOf(selectedPaths));
                        }
                    });
                }
                // Clicking a folder enters it. Clicking a file toggles its checkbox, which updates
                // the selection through the listener above.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Logger2.d("view.setOnClickListener");
                        if (file.isDirectory()) {
                            currentPath = file.getAbsolutePath();
                            reloadFiles();
                            // Saves the position in the folder being left, for
                            // restoreScrollPosition to pop when the user comes back up.
                            scrollPositions.push(listView.getFirstVisiblePosition());
                            if (files.size() > 0)
                                listView.setSelection(0);
                        } else {
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Re-lists currentPath and refreshes the list. The null check covers calls made before the
     * adapter exists.
     */
    private void reloadFiles() {
        files = CommonUtils.listDirectoryFiles(currentPath, getActivity());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The label carries the selection count, so 3 ticked files show the label followed by "(3)".
     */
    private void updateImportButton() {
        if (selectedPaths.isEmpty()) {
            importButton.setEnabled(false);
            importButton.setText(R.string.priv_import_contact);
        } else {
            importButton.setEnabled(true);
            importButton.setText(getString(R.string.priv_import_contact) + "(" + selectedPaths.size() + ")");
        }
    }

    /**
     * Pops one saved position. It is dropped without scrolling if it lies past the end of the
     * reloaded list, and nothing happens when the stack is empty.
     */
    private void restoreScrollPosition() {
        if (!scrollPositions.isEmpty()) {
            int pos = scrollPositions.pop();
            if (pos < files.size()) {
                listView.setSelection(pos);
            }
        }
    }

    /**
     * Returns false when the fragment is not attached, storage is unmounted, or the root is
     * already shown, so the caller can handle back itself. Otherwise it climbs one level, like the
     * parent row, and returns true.
     */
    public boolean goToParentDirectory() {
        if (!isAdded() || !sdCardMounted) {
            return false;
        }
        if (!currentPath.equals(Environment.getExternalStorageDirectory()
                .getPath())) {
            currentPath = new File(currentPath).getParent();
            reloadFiles();
            restoreScrollPosition();
            return true;
        }
        return false;
    }
}
