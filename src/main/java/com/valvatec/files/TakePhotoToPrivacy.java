/*
 * Captures a photo with the system camera and imports it into hidden storage. onCreate builds a
 * timestamped output file, launches the camera and stores its path in outputPath. onActivityResult
 * checks that the file exists before starting PhotoImportTask. The task removes a matching
 * duplicate from the gallery's latest entry, registers the capture with FileVault.hidePhoto, and
 * finishes the activity.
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
import com.valvatec.util.Logger2;
import com.valvatec.util.PasswordHasher;
import com.valvatec.view.ProgressDialog;

import java.io.File;

/**
 * 拍照并导入
 */

public class TakePhotoToPrivacy extends BaseActivity {
	LayoutInflater inflater;
	private FileVault fileStore;
	/**
	 * Set before the camera is launched, so onCreate starts at most one capture for this instance.
	 */
	private boolean captureStarted;
	/**
	 * The absolute path the camera is asked to write to. It stays empty until onCreate fills it,
	 * and both onActivityResult and the import task read it.
	 */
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
			File outputDir = FileVault.getPublicDir(1);
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			// The millisecond prefix gives each capture a distinct name, e.g.
			// 123456789_private.png.
			File outputFile = new File(outputDir, System.currentTimeMillis()
					+ "_private.png");


			outputPath = outputFile.getAbsolutePath();

			Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The output extra asks the camera app to write the full image to this file rather
			// than return it in the result intent.
			captureIntent.putExtra("output", Uri.fromFile(outputFile));
			startActivityForResult(captureIntent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Matches the request code 1 passed to startActivityForResult. Any other code only
		// finishes the activity.
		case 1:
			if (resultCode == RESULT_OK) {
				// A success code alone is not trusted: if the file is missing, a failure toast is
				// shown and the activity closes without importing.
				if (!TextUtils.isEmpty(outputPath) && (new File(outputPath)).exists()) {
					new PhotoImportTask().execute();
				} else {
					Toast.makeText(this, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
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

	final class PhotoImportTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private boolean imported = false;

        @Override
        protected final Void doInBackground(Void... params) {
			MediaThumbnails mt = new MediaThumbnails(getApplicationContext());
			com.valvatec.model.MediaItem mi = mt.queryLatestPhoto();
			if (mi != null) {
				String path = mi.path;
				if(!TextUtils.isEmpty(path)){
					File file = new File(path);
					// Skips the case where the newest gallery entry is the capture itself, since
					// deleting it would remove the file about to be hidden.
					if(file.exists() && !path.equals(outputPath)){
						//保存的照片文件
						File outputFile = new File(outputPath);
						// Equal sizes are checked first so the two files are hashed only when they
						// could match. The MD5 comparison then confirms identical content.
						if(outputFile.length() == file.length()){
							//对比文件内容是否相同
							String mOutfile = PasswordHasher.md5(outputFile);
							String mSourceFile = PasswordHasher.md5(file);
							// A null hash for the capture means it could not be hashed, so nothing
							// is deleted.
							if(mOutfile != null &&
									mOutfile.equals(mSourceFile)){
								Logger2.d("delete latest file");
								file.delete();
								fileStore.clearExtra(mi);
							}
						}
					}
				}
			}

			com.valvatec.model.MediaItem contact = new com.valvatec.model.MediaItem();
			contact.userId = MediaManager.create(getApplicationContext()).userId;
			contact.status = 0;
			contact.path = outputPath;
			contact.dateTaken = System.currentTimeMillis();
			contact.name = (new File(outputPath)).getName();
			// Type 1 is the same value passed to getPublicDir for photos.
			contact.type = 1;
            // Written on the background thread and read in onPostExecute on the UI thread.
            imported = fileStore.hidePhoto(contact);

			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// RESULT_OK is set only when hidePhoto reported success. The activity finishes either
			// way.
			if (imported) {
				setResult(RESULT_OK);
			}

			finish();
		}
        @Override
        protected final void onPreExecute() {
			super.onPreExecute();

			// Shown before the background work starts and dismissed in onPostExecute.
			progressDialog = new ProgressDialog(TakePhotoToPrivacy.this);
			progressDialog.setTexts(null, getString(R.string.importing_photos),
					null, null);
			progressDialog.showDialog(created);
		}
	}
}
