/*
 * Builds a thumbnail file for one MediaItem off the UI thread, decodes it, and sets the bitmap on
 * the ImageView if that view still exists and the task was not cancelled.
 */
package com.valvatec.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valvatec.model.MediaItem;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.util.PasswordHasher;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 缩略图获取任务
 */
public final class ThumbnailLoadTask extends AsyncTask<MediaItem, Void, Bitmap> {


    MediaItem item;
    /**
     * A weak reference, so a pending task does not keep the view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
    private Context context;


    /**
     * Actual decode method
     */
    @Override
    protected Bitmap doInBackground(MediaItem... params) {
        item = params[0];
        MediaThumbnails fileThumbnails = new MediaThumbnails(context);
        File thumbnail = null;

        // Naming the file by the md5 of the path maps the same path to the same thumbnail file.
        String name = PasswordHasher.md5(item.path);
        // Type 1 takes the photo route and any other type the video route. The size is a third of
        // the screen minus 5 pixels, so a 1080-pixel width gives 355.
        if (item.type == 1) {
            if (fileThumbnails.createPhotoThumbnail(item.path, name, LauncherApplication.screenWidth / 3 - 5, LauncherApplication.screenHeight / 3 - 5, false)
                    )
                thumbnail = new File(MediaThumbnails.thumbnailDir, name);
        } else {
            if (MediaThumbnails.createVideoThumbnail(item.path, name, LauncherApplication.screenWidth / 3 - 5, LauncherApplication.screenHeight / 3 - 5)
                    )
                thumbnail = new File(MediaThumbnails.thumbnailDir, name);
        }

        if (thumbnail != null) { //获取到缩略图，此时缩略图需要再次解码
            // decodeFile returns null when the file cannot be decoded, which leaves the view
            // unchanged.
            return BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        }

        return null;
    }

    /**
     * Once complete, see if ImageView is still around and set bitmap.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task drops its result, so a stale bitmap is never shown.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewRef != null && bitmap != null) {
            final ImageView imageView = imageViewRef.get();
            if (imageView != null)
                imageView.setImageBitmap(bitmap);
        }
    }

    public ThumbnailLoadTask(Context context, ImageView imageView) {
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.context = context;
    }

}
