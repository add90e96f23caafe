/*
 * Shows a checkable list of the device's videos and moves the chosen ones into the private space.
 * onCreate asks the media scanner to refresh external storage, takes the video list from
 * MediaThumbnails and sets up a memory-only thumbnail loader. VideoListAdapter and the select-all
 * button both edit selectedPositions, and updateButtons refreshes the two buttons after each
 * change. The import button runs ImportVideosTask, which passes each selected MediaItem to
 * FileVault.hideVideo on a background thread. It then finishes the activity with RESULT_OK.
 */
package com.valvatec.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.valvatec.cache.ImageLoader;
import com.valvatec.cache.ImageCache.CacheConfig;
import com.valvatec.model.MediaItem;
import com.valvatec.model.MediaManager;
import com.valvatec.util.Analytics;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.view.ProgressDialog2;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChooseVideoFragment extends Fragment {
	private LayoutInflater inflater;
	/**
	 * Indexes into videoItems, not items, so it stays valid only while videoItems is not reordered
	 * or replaced. HashSet order is unspecified, so imports do not follow list order.
	 */
	private Set<Integer> selectedPositions = new HashSet<Integer>();
	private MediaThumbnails scanner;
	List<MediaItem> videoItems;
	private FileVault importer;
	private MediaManager privateSpace;
	private FileDao videoStore;
	private AppPreferences importRecordStore;
	private Context appContext;
	private VideoListAdapter adapter;
	private ListView listView;
	private TextView emptyTips;
	private Button importButton;
	private Button selectAllButton;
	private Resources resources;
	private ImageLoader thumbnailLoader;
	/**
	 * Set from the UI thread by a double back press and read by the background import loop between
	 * items.
	 */
	private boolean cancelled = false;
	/**
	 * Shared by every back press; each press also starts a thread that sets it back to 0 after 2
	 * seconds.
	 */
	private int backPressCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Android 4.4 (API 19) on, MEDIA_MOUNTED is a protected broadcast, so the storage is
		// scanned instead.
		if (Build.VERSION.SDK_INT >= 19) {
			MediaScannerConnection.scanFile(getActivity(), new String[] { Environment
					.getExternalStorageDirectory().getPath() }, null, null);
		} else {
			getActivity().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}
		scanner = new MediaThumbnails(getActivity());
		videoItems = scanner.listVideos();
		videoStore = new FileDao(getActivity());
		importer = new FileVault(getActivity());
		privateSpace = MediaManager.create(getActivity());
		importRecordStore = new AppPreferences(getActivity());
		Context context = getActivity();
		CacheConfig config = new CacheConfig(context, "thumbs");
		// Thumbnails are cached in memory only, with the disk cache disabled.
		config.setMemCacheSizePercent(CacheConfig.memCachePercent);
		config.memCacheEnabled = true;
		config.diskCacheEnabled = false;
		thumbnailLoader = new ImageLoader(context, context.getResources()
				.getDimensionPixelSize(R.dimen.thumbail_img_width));
		thumbnailLoader.setLoadingImage(R.drawable.private_video_default);
		thumbnailLoader.addImageCache(config);
		thumbnailLoader.setImageCallback(thumbnailProvider);
		resources = getActivity().getResources();
		appContext = getActivity().getApplicationContext();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops thumbnail work while the fragment is hidden and flushes the cache; onResume clears
		// the early-exit flag again.
		thumbnailLoader.setPauseWork(false);
		thumbnailLoader.setExitTasksEarly(true);
		thumbnailLoader.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		thumbnailLoader.closeCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		thumbnailLoader.setExitTasksEarly(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.choose_video_layout, rootView,
				false);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setCacheColorHint(0);
		importButton = (Button) view.findViewById(R.id.improve);
		selectAllButton = (Button) view.findViewById(R.id.cancel);
		emptyTips = (TextView) view.findViewById(R.id.emptyTips);

		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects every row unless all are already selected, in which case it clears the
				// selection. With 3 videos and 1 checked, one press checks all 3 and the next
				// press unchecks them all.
				if (selectedPositions.size() != videoItems.size()) {
					for (int i = 0; i < videoItems.size(); i++) {
						selectedPositions.add(i);
					}
					adapter.notifyDataSetChanged();
				} else {
					selectedPositions.clear();
					adapter.notifyDataSetChanged();
				}
				updateButtons();
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing with an empty selection, although updateButtons already keeps the
				// button disabled then.
				if (!selectedPositions.isEmpty()) {
					new ImportVideosTask().execute();
				}
			}
		});

		adapter = new VideoListAdapter();
		listView.setAdapter(adapter);

		if (videoItems.isEmpty()) {
			listView.setVisibility(View.GONE);
			emptyTips.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyTips.setVisibility(View.GONE);
		}

		updateButtons();
		return view;
	}

	/**
	 * Keeps both button labels in step with selectedPositions. With 2 rows checked, the import
	 * label becomes the import text followed by "(2)".
	 */
	private void updateButtons() {

		if (selectedPositions.isEmpty()) {
			importButton.setEnabled(false);
			importButton.setText(R.string.priv_import_contact);
		} else {
			importButton.setEnabled(true);
			importButton.setText(getString(R.string.priv_import_contact) + "("
					+ selectedPositions.size() + ")");
		}

		int videoSize = videoItems.size();
		// The deselect label shows only when every video is selected; an empty list always shows
		// select-all, and that button is disabled.
		if (videoSize == 0 || selectedPositions.size() != videoSize) {
			selectAllButton.setText(R.string.sel_all);
		} else {
			selectAllButton.setText(R.string.un_sel_all);
		}
		selectAllButton.setEnabled(!videoItems.isEmpty());
	}

	/**
	 * Builds thumbnails straight from the video file path; kind 1 is MediaStore's MINI_KIND. It
	 * returns null for an empty path or when no frame can be taken.
	 */
	private ImageLoader.ImageCallback thumbnailProvider = new ImageLoader.ImageCallback() {

		@Override
		public Drawable loadDrawable(String imgUrl) {
			Drawable d = null;
			if (!TextUtils.isEmpty(imgUrl)) {
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(imgUrl, 1);
				if (bitmap != null) {
					d = new BitmapDrawable(resources, bitmap);
				}
			}
			return d;
		}

		@Override
		public Bitmap loadBitmap(String imgUrl) {
			Bitmap bm = null;
			if (!TextUtils.isEmpty(imgUrl)) {
				bm = ThumbnailUtils.createVideoThumbnail(imgUrl, 1);
			}
			return bm;
		}
	};

	/**
	 * Imports the selection behind a modal progress dialog whose maximum is the number of selected
	 * rows. Progress counts items handled, whether or not each one succeeded.
	 */
	final class ImportVideosTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog2 progressDialog;
		private int processedCount;
		private boolean importFailed = false;
		long totalSize = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog2(getActivity());
			progressDialog.setTexts(null, getString(R.string.importing_videos), null,
					null);
			progressDialog.setMax(selectedPositions.size());
			progressDialog.setCancelable(false);
			// The dialog cannot be cancelled normally, so the back key is handled here. One press
			// shows a hint, and a second press within about 2 seconds cancels the import and
			// closes the activity. For example, presses at 0 s and 1.5 s cancel, while presses at
			// 0 s and 2.5 s only show the hint again.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						backPressCount++;
						Logger2.d("jdoe", "mBackPressedNumber="
								+ backPressCount);
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
								}
								backPressCount = 0;
							}
						}.start();
						if (backPressCount >= 2) { // 如果在2秒内按下两次返回键
							cancelled = true;
							if (progressDialog.isShowing())
								progressDialog.dismiss();
							if (getActivity() != null)
								getActivity().finish();
						} else if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.press_one_more_time,
									Toast.LENGTH_SHORT).show();
						}
					}
					// Consumes every key, so no other key reaches the dialog.
					return true;
				}
			});
			progressDialog.showDialog(isAdded());
		}

		@Override
		protected Void doInBackground(Void... params) {
			Iterator<Integer> iterator = selectedPositions.iterator();
			Analytics.logTimedEvent(appContext, "7010", true);

			// Cancellation is checked only between items, so the item in progress still finishes.
			while (iterator.hasNext() && !cancelled) {
				MediaItem item = videoItems.get(iterator.next());
				String source = item.path;
				File file = new File(source);
				// Sums the sizes of the source files that exist, for the analytics "size" value.
				if (file.exists()) {
					totalSize = totalSize + file.length();
				}
				item.userId = privateSpace.userId;

				// The owner and a status of 0 are set before the item is handed to hideVideo.
				item.status = 0;
				importer.hideVideo(item);

				File destFile = new File(item.originalPath);
				// Any file still at originalPath after hideVideo marks the whole import, and it is
				// reported as the "mDeleteFail" extra.
				if (destFile.exists()) {
					importFailed = true;
				}

				processedCount++;
				publishProgress();
			}
			return null;
		}

		public ImportVideosTask() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(processedCount);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The dialog may already be gone after a cancelling double back press.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The activity is finished with RESULT_OK whether or not an item was flagged; only the
			// extra differs.
			if (getActivity() != null) {
				if (importFailed) {
					Intent i = new Intent();
					i.putExtra("mDeleteFail", importFailed);
					getActivity().setResult(Activity.RESULT_OK, i);
				} else {
					getActivity().setResult(Activity.RESULT_OK);
				}
				getActivity().finish();
			}

			// Reports the size of the selection, not processedCount, so a cancelled import still
			// logs every selected item.
			String countString = selectedPositions.size() + "";
			Map<String, String> params = new HashMap<String, String>();
			params.put("count", countString);
			params.put("size",
					Formatter.formatFileSize(appContext, totalSize));
			Analytics.endEventWithParams(appContext, "7010", params);
		}
	}

	/**
	 * Rows are bound by position directly from videoItems; getItem and getItemId are not used by
	 * this screen.
	 */
	final class VideoListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videoItems.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			VideoViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_list_choose_video, null);
				holder = new VideoViewHolder();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.durationView = (TextView) convertView
						.findViewById(R.id.duration);
				holder.sizeView = (TextView) convertView.findViewById(R.id.size);
				holder.playView = convertView.findViewById(R.id.play);
				holder.playView.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (VideoViewHolder) convertView.getTag();
			}
			MediaItem item = videoItems.get(position);
			holder.nameView.setText(item.name);
			holder.sizeView.setText(CommonUtils.formatFileSize(getActivity()
					.getApplicationContext(), item.size));
			holder.durationView.setText(CommonUtils.formatDuration(item.duration));

			thumbnailLoader.loadImage(item.path, holder.icon);

			// update item selection state
			final CheckBox checkBox = holder.checkBox;
			// The listener is removed first, because setting the checked state on a recycled row
			// would otherwise fire the old row's listener with its stale position and change
			// selectedPositions.
			checkBox.setOnCheckedChangeListener(null);

			if (selectedPositions.contains(position)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Logger2.d("onCheckedChanged pos=" + position + ", "
							+ buttonView.isChecked() + ", " + isChecked);
					// Reads the box's current state, so selectedPositions follows what the user
					// sees.
					if (buttonView.isChecked()) {
						selectedPositions.add(position);
					} else {
						selectedPositions.remove(position);
					}
					updateButtons();
					Logger2.d("after onCheckedChanged checkedItemPos="
							+ selectedPositions);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger2.d("view.setOnClickListener");
					// A tap on the row toggles the box, which fires the listener above and updates
					// the selection.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});

			return convertView;
		}

	}

	final class VideoViewHolder {
		CheckBox checkBox;
		ImageView icon;
		TextView nameView;
		TextView durationView;
		TextView sizeView;
		View playView;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

}
