/*
 * Records a video with the system camera and imports it into hidden storage. onCreate builds a
 * timestamped 3gp file under getPublicDir(2) and launches the recorder. onActivityResult starts
 * VideoImportTask only if that file exists. The task waits until the file size stops changing,
 * fills a type 2 MediaItem with size and duration, and passes it to FileVault.hideVideo.
 */
package com.valvatec.files;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pribevia.privacy.R;
import com.valvatec.BaseActivity;
import com.valvatec.model.MediaManager;
import com.valvatec.view.ProgressDialog;

import java.io.File;

/**
 * 录制并隐藏视频
 */

public class TakeVideoToPrivacy extends BaseActivity {
	LayoutInflater inflater;
	private FileVault fileStore;
	/**
	 * Set before the recorder is launched, so at most one recording starts per instance.
	 */
	private boolean captureStarted;
	private String outputPath = "";

	@Override
	protected void onStart() {
		// 启用Flurry Android Session进行统计接口调用
		com.flurry.android.FlurryAgent.onStartSession(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// 结束Flurry Android Session进行统计接口调用
		com.flurry.android.FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		fileStore = new FileVault(this);

		if (!captureStarted) {
			captureStarted = true;
			File outputDir = FileVault.getPublicDir(2);
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			File outputFile = new File(outputDir, System.currentTimeMillis()
					+ "_private.3gp");


			outputPath = outputFile.getAbsolutePath();

			Intent captureIntent = new Intent("android.media.action.VIDEO_CAPTURE");
			// The output extra asks the recorder to write directly to this file, whose path is
			// kept in outputPath.
			captureIntent.putExtra("output", Uri.fromFile(outputFile));
			startActivityForResult(captureIntent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// If the recorder reports success but the file is absent, a toast is shown and
				// nothing is imported.
				if (!TextUtils.isEmpty(outputPath) && (new File(outputPath)).exists()) {
					new VideoImportTask().execute();
				} else {
					Toast.makeText(this, R.string.take_video_failed, Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				finish();
			}
			break;
		default:
			finish();
			break;
		}
	}

	final class VideoImportTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

        @Override
        protected final Void doInBackground(Void... params) {
			File outputFile = new File(outputPath);
			// Sampled before the first 3-second pause, so the loop's first pass compares against
			// the size before that wait.
			long length = outputFile.length();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//循环检测文件大小，直至文件大小不变
			int count = 0;
			// Polls every 3 seconds until two reads agree. For example, lengths 100, 500, 800, 800
			// give two changes and then a break. After the tenth change the loop stops without
			// sleeping, so the wait is about 30 seconds at most.
			while(true){
				long tempLen = outputFile.length();
				if(length != tempLen){
					length = tempLen;
					count++;
					if(count < 10){
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						break;
					}
				}else{
					break;
				}
			}

			com.valvatec.model.MediaItem contact = new com.valvatec.model.MediaItem();
			contact.userId = MediaManager.create(getApplicationContext()).userId;
			contact.status = 0;
			contact.path = outputPath;
			contact.dateTaken = System.currentTimeMillis();
			contact.name = outputFile.getName();
			contact.type = 2;
			// Read after polling, so it reflects the settled file.
			contact.size = outputFile.length();

			contact.duration = MediaThumbnails.getVideoDuration(contact.path);

            fileStore.hideVideo(contact);
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Unlike the photo flow, RESULT_OK is set regardless of what hideVideo did.
			setResult(RESULT_OK);
			finish();
		}

        @Override
        protected final void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(TakeVideoToPrivacy.this);
			progressDialog.setTexts(null, getString(R.string.importing_videos),
					null, null);
			progressDialog.showDialog(created);
		}
	}
}
