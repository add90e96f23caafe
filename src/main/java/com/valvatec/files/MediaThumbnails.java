/*
 * Lists the device's images and videos from MediaStore, writes rotated thumbnail bitmaps into an
 * app-specific external directory, and decodes images at reduced size for display. syncThumbnails
 * matches existing MediaStore thumbnail rows against the current media lists. It hands each item
 * to a FileCacheLoader queue, which is given this instance and a cell size derived from the screen
 * width. Thumbnail files from createPhotoThumbnail and createVideoThumbnail are resolved against
 * the static thumbnailDir, which a constructor sets, so the static creators depend on an instance
 * having been built. Images under the vault directory are read through
 * HeaderDecodingFileInputStream with FileVault.cryptoKey; all other images are decoded straight
 * from their file.
 */
package com.valvatec.files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valvatec.model.MediaItem;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaThumbnails {
    /**
     * Counter that is only advanced inside createPhotoThumbnail's log message, when a thumbnail
     * already exists and addToCache is true; the static block starts it at zero.
     */
    static int putCount;
    /**
     * Shared by every instance and by the static helpers; each constructor call overwrites it, so
     * the most recently built instance decides where thumbnails are read and written.
     * getExternalFilesDir can return null when external storage is unavailable.
     */
    public static File thumbnailDir;
    private final Uri imageThumbUri;
    private final Uri videoThumbUri;
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Read by listVideos and deleteVideo as the video table to query and delete from.
     */
    public static Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private Context context;
    private ContentResolver resolver;


    public MediaThumbnails(Context context) {
        this.imageThumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        this.videoThumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

        // Assigns the static field, so this affects thumbnails written through any other instance
        // too.
        MediaThumbnails.thumbnailDir = context.getExternalFilesDir(".thumbnail");
        this.resolver = context.getContentResolver();
        this.context = context;
    }

    static {
        MediaThumbnails.putCount = 0;
    }

    /**
     * Splits work into three groups. Thumbnails whose source is still listed are handed to
     * enqueueCopy. Media with no thumbnail are handed to enqueueLoad. Thumbnails with no listed
     * source are collected and dropped. Example: photos {A,B,C} and photo thumbnails {A,D}: A is
     * removed from photoList and D becomes invalid, so A goes to enqueueCopy, B and C go to
     * enqueueLoad, and D is skipped. Photos and videos are handled identically but never
     * cross-matched.
     */
    public final void syncThumbnails() {
        final List<MediaItem> invalidPhotoThumbs = new ArrayList<MediaItem>();
        final List<MediaItem> invalidVideoThumbs = new ArrayList<MediaItem>();
        final List<MediaItem> photoList = this.listPhotos();
        List<MediaItem> photoThumbs = this.listPhotoThumbnails();
        final List<MediaItem> videoList = this.listVideos();
        List<MediaItem> videoThumbs = this.listVideoThumbnails();
        for (final MediaItem thumb : photoThumbs) {
            // contains and remove rely on MediaItem.equals, because thumbnail items come from the
            // three-argument constructor and media items from the eleven-argument one. Whether a
            // pair matches depends on which fields equals compares.
            if (photoList.contains(thumb)) {
                photoList.remove(thumb);
            } else {
                invalidPhotoThumbs.add(thumb);
            }
        }
        for (final MediaItem thumb : videoThumbs) {
            if (videoList.contains(thumb)) {
                videoList.remove(thumb);
            } else {
                invalidVideoThumbs.add(thumb);
            }
        }
        Logger2.d("MyDataUtil initThumbnails photoList size:" + photoList.size() + ", photoThumbs size:" + photoThumbs.size() + ", videoList size:" + videoList.size() + ", videoThumbs size:" + videoThumbs.size() + ", invalidPhotoThumbs size:" + invalidPhotoThumbs.size() + ", invalidVideoThumbs size:" + invalidVideoThumbs.size());
        // Both dimensions are one third of the screen width minus 5, e.g. a 1080-pixel-wide screen
        // gives 355 by 355.
        FileCacheLoader thumbnailLoader = FileCacheLoader.getInstance(this, LauncherApplication.screenWidth / 3 - 5, LauncherApplication.screenWidth / 3 - 5);
        // Every thumbnail not placed in invalidPhotoThumbs is one that matched a current photo in
        // the loop above.
        for (MediaItem item : photoThumbs) {
            if (!invalidPhotoThumbs.contains(item)) {
                thumbnailLoader.enqueueCopy(item);
            }
        }
        for (MediaItem item : videoThumbs) {
            if (!invalidVideoThumbs.contains(item)) {
                thumbnailLoader.enqueueCopy(item);
            }
        }
        // After the removals above, photoList holds only photos that had no existing thumbnail
        // row.
        for (MediaItem item : photoList) {
            thumbnailLoader.enqueueLoad(item);
        }
        for (MediaItem item : videoList) {
            thumbnailLoader.enqueueLoad(item);
        }
    }

    /**
     * Returns only thumbnail rows whose file still exists on disk. Each item carries the IMAGE_ID
     * of the source image rather than the thumbnail row id, which is what lets syncThumbnails
     * match it against listPhotos. Type 1 marks photos and type 2 marks videos throughout this
     * class.
     */
    private List<MediaItem> listPhotoThumbnails() {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        Cursor query = this.resolver.query(this.imageThumbUri, new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA}, null, null, null);
        if (query != null) {
            while (query.moveToNext()) {
                String string = query.getString(query.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                if (new File(string).exists()) {
                    int thumbId = query.getInt(query.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    mediaItems.add(new MediaItem(thumbId, string, 1));
                }
            }
            // The cursor is closed only after the loop completes; an exception while reading rows
            // leaves it open.
            query.close();
        }
        return mediaItems;
    }

    /**
     * Same as listPhotoThumbnails for the video thumbnail table, keyed by VIDEO_ID and tagged with
     * type 2.
     */
    private List<MediaItem> listVideoThumbnails() {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        Cursor query = this.resolver.query(this.videoThumbUri, new String[]{MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA}, null, null, null);
        if (query != null) {
            while (query.moveToNext()) {
                String string = query.getString(query.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                if (new File(string).exists()) {
                    int thumbId = query.getInt(query.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
                    mediaItems.add(new MediaItem(thumbId, string, 2));
                }
            }
            query.close();
        }
        return mediaItems;
    }

    /**
     * Newest first by date taken; rows are kept only if isValidMediaFile accepts their path. The
     * path is stored in two argument positions of MediaItem, and duration is fixed at 0 for
     * photos.
     */
    public final List<MediaItem> listPhotos() {
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        Cursor rsPhoto = this.resolver.query(imageUri, new String[]{"_id", "_data", MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN}, null, null, "datetaken desc");
        if (rsPhoto != null) {
            while (rsPhoto.moveToNext()) {
                final String media_path = rsPhoto.getString(rsPhoto.getColumnIndex(MediaStore.Images.Media.DATA));
                if (isValidMediaFile(media_path)) {
                    final int _id = rsPhoto.getInt(rsPhoto.getColumnIndex(MediaStore.Images.Media._ID));
                    String name = rsPhoto.getString(rsPhoto.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    // Falls back to the last path segment when the display name is null or empty.
                    if (TextUtils.isEmpty(name)) {
                        name = new File(media_path).getName();
                    }
                    final long mediaSize = rsPhoto.getLong(rsPhoto.getColumnIndex(MediaStore.Images.Media.SIZE));
                    final long dateTaken = rsPhoto.getLong(rsPhoto.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    mediaItems.add(new MediaItem(0, _id, 1, 0, name, 0, media_path, 0, mediaSize, dateTaken, media_path));
                }
            }
            rsPhoto.close();
        }
        return mediaItems;
    }

    /**
     * Accepts only an existing regular file that the app can write and that is non-empty, so
     * read-only or zero-length media never reach the lists.
     */
    private static boolean isValidMediaFile(String path) {
        final File file = new File(path);
        return file.exists() && file.isFile() && file.canWrite() && file.length() != 0L;
    }

    /**
     * Mirrors listPhotos for videos, adding the DURATION column and tagging items with type 2.
     */
    public final List<MediaItem> listVideos() {
        ArrayList<MediaItem> mediaItems = new ArrayList();
        Cursor rsVideo = this.resolver.query(videoUri, new String[]{"_id", "_data", MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DATE_TAKEN}, null, null, "datetaken desc");
        if (rsVideo != null) {
            while (rsVideo.moveToNext()) {
                final String media_path = rsVideo.getString(rsVideo.getColumnIndex(MediaStore.Video.Media.DATA));

                if (isValidMediaFile(media_path)) {
                    final int _id = rsVideo.getInt(rsVideo.getColumnIndex(MediaStore.Video.Media._ID));
                    String name = rsVideo.getString(rsVideo.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                    if (TextUtils.isEmpty(name)) {
                        name = new File(media_path).getName();
                    }
                    final long mediaSize = rsVideo.getLong(rsVideo.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
                    final long duration = rsVideo.getLong(rsVideo.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    final long dateTaken = rsVideo.getLong(rsVideo.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                    mediaItems.add(new MediaItem(0, _id, 2, 0, name, 0, media_path, duration, mediaSize, dateTaken, media_path));
                }
            }
            rsVideo.close();
        }
        return mediaItems;
    }

    /**
     * Two-pass decode. The first pass reads only the bounds, computeSampleSize turns them into a
     * power-of-two sample size, and the second pass decodes the pixels. The result is null when
     * decoding runs out of memory or a vault file cannot be opened.
     */
    private Bitmap decodeThumbnailBitmap(String path, int targetWidth, int targetHeight) {
        Bitmap bitmap = null;
        // Plain string-prefix test of the path against the vault directory's absolute path.
        if (!path.startsWith(FileVault.getVaultDir(this.context).getAbsolutePath())) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = computeSampleSize(options, targetWidth, targetHeight);
            options.inJustDecodeBounds = false;
            Logger2.d("getThumbnailBitmap inSampleSize: " + options.inSampleSize);
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
                // Only on one specific device model, and only when the decoded bitmap is wider
                // than 1.2 times its height, is EXIF rotation applied here. A bitmap of 1200 by
                // 900 (ratio 1.33) qualifies; one of 1000 by 900 (1.11) does not.
                if ("SCH-I959".equals(Build.MODEL.toUpperCase()) && ((float) bitmap.getWidth()) * 1.0f / ((float) bitmap.getHeight()) > 1.2f) {
                    bitmap = rotateByExif(bitmap, path);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            Bitmap bitmap2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                // Bounds-only pass through the decoding stream. If the file is missing, the second
                // decode below throws the same exception and bitmap2 ends up null.
                decodeVaultStream(path, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            options.inSampleSize = computeSampleSize(options, targetWidth, targetHeight);
            options.inJustDecodeBounds = false;
            Logger2.d("getThumbnailBitmap inSampleSize: " + options.inSampleSize);
            try {
                bitmap2 = decodeVaultStream(path, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bitmap2 = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap2 = null;
            }
            bitmap = bitmap2;
        }
        return bitmap;
    }

    /**
     * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Every other value is left
     * unrotated, including the 0 default for a missing tag and the mirrored orientations. If the
     * EXIF data cannot be read, the bitmap is returned as is.
     */
    private static Bitmap rotateByExif(Bitmap bitmap, String str) {
        int angle = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Logger2.d("rotateImg ORIENTATION:" + orientation);
            switch (orientation) {
                case 3:
                    angle = 180;
                    break;
                case 6:
                    angle = 90;
                    break;
                case 8:
                    angle = 270;
                    break;
            }
        }
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) angle);
            // Rotation returns a new bitmap with filtering; the input bitmap is not recycled here.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }


    /**
     * Writes into thumbnailDir under fileName, as PNG when png is true and otherwise as JPEG at
     * quality 100. It returns true once compress and flush finish without throwing. A null bitmap
     * returns false without creating a file.
     */
    private static boolean saveBitmap(Bitmap bmp, String fileName, boolean png) {
        FileOutputStream fos;
        boolean result = false;

        if (bmp != null) {
            fos = null;
            try {
                fos = new FileOutputStream(new File(MediaThumbnails.thumbnailDir, fileName));
                if (png) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotation constants and 0 for anything else.
     * That includes the NORMAL default used when the tag is absent and an IOException while
     * reading the file.
     */
    private static int readExifRotation(String path) {
        int result = 0;
        try {
            ExifInterface exif2 = new ExifInterface(path);
            int ori = exif2.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null input gives null. Running out of memory during the rotated copy also gives null, which
     * createPhotoThumbnail then passes to saveBitmap, yielding false.
     */
    private static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        if (bmp == null) return null;

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Example for a 4000 by 3000 image and a 355 by 355 target. Half sizes are 2000 by 1500; the
     * loop doubles to 2 (1500 > 355, 2000 > 355), then 4 (750, 1000), then 8 (375, 500). It stops
     * because 187 is not above 355, so the result is 8, decoding to about 500 by 375.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // When neither side exceeds the request, the image is decoded at full size with a sample
        // size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize > reqHeight) && (halfWidth / sampleSize > reqWidth)) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Returns false for an empty path or name, a non-positive size, or a missing or empty source.
     * It returns true at once if a file with thumbName already exists, without regenerating it.
     * Otherwise it decodes, applies the EXIF rotation and saves, returning saveBitmap's result.
     */
    public final boolean createPhotoThumbnail(String path, String thumbName, int width, int height, boolean addToCache) {
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(thumbName) && height > 0 && width > 0) {
            long startTime = System.currentTimeMillis();
            File photo = new File(path);
            if (!photo.exists() || photo.length() <= 0L) {
                return false;
            }

            if (new File(MediaThumbnails.thumbnailDir, thumbName).exists()) {
                if (addToCache) {
                    try {
                        // With addToCache set, the only effect for an existing thumbnail is this
                        // log line and the putCount increment.
                        Logger2.d("BitmapCache.getInstance().put: " + thumbName + ", " + ++MediaThumbnails.putCount);
                    } catch (OutOfMemoryError outofmemoryerror) {
                        outofmemoryerror.printStackTrace();
                    }
                }
                return true;
            }

            Bitmap bitmap = this.decodeThumbnailBitmap(path, width, height);
            if (bitmap == null) {
                return false;
            }
            int degree = readExifRotation(path);
            Logger2.d("createPhotoThumbnailByPath degree: " + degree);
            // Rotation is applied after decoding, so a 90 or 270 degree rotation swaps the
            // thumbnail's width and height.
            if (degree > 0) bitmap = rotateBitmap(bitmap, degree);
            boolean saved = saveBitmap(bitmap,
                    thumbName,
                    path.toLowerCase(Locale.getDefault()).endsWith("png"));
            Logger2.d("createPhotoThumbnailByPath costTime:" + (System.currentTimeMillis() - startTime));
            return saved;
        }
        return false;
    }

    /**
     * Returns true without work when the thumbnail file already exists, and otherwise extracts a
     * MINI_KIND frame through ThumbnailUtils and saves it as JPEG. width and height are only
     * checked to be positive; they do not affect the frame size.
     */
    public static boolean createVideoThumbnail(String path, String sThumbFileName, int width, int height) {
        boolean result = true;
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(sThumbFileName) && height > 0 && width > 0) {
            long startTime = System.currentTimeMillis();
            File file = new File(path);
            if (file.exists() && file.length() > 0L) {
                if (!new File(MediaThumbnails.thumbnailDir, sThumbFileName).exists()) {
                    try {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                        if (bitmap != null && saveBitmap(bitmap, sThumbFileName, false)) {
                            Logger2.d("createVideoThumbnailByPath costTime:" + (System.currentTimeMillis() - startTime));
                            return result;
                        }
                    } catch (OutOfMemoryError outofmemoryerror) {
                        outofmemoryerror.printStackTrace();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Reached when no frame was extracted, the save failed, or an error was
                    // caught.
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Orders by _id descending, so the result is the most recently inserted row rather than the
     * latest date taken. Only that first row is examined: if its file is gone, null is returned
     * even when older photos exist. Unlike listPhotos, the display name is not defaulted from the
     * path.
     */
    public final MediaItem queryLatestPhoto() {
        Cursor cursor = resolver.query(imageUri, new String[]{"_id", "_data", MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.DATE_TAKEN}, null, null, "_id desc");
        MediaItem latest = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                if (new File(path).exists()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    final long mediaSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    final long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

                    latest = new MediaItem(0, id, 1, 0, name, 0, path, 0, mediaSize, dateTaken, path);
                }
            }

            try {
                cursor.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return latest;
    }

    /**
     * An id of -1 is treated as no item. The media row is deleted first. Then the thumbnail path
     * is looked up by image_id, only the first matching thumbnail file is removed from disk, and
     * finally all thumbnail rows for that id are deleted.
     */
    public final void deletePhoto(int id) {
        if (id != -1) {
            // The id is an int, so concatenating it into the selection can only contribute an
            // optional minus sign and digits.
            resolver.delete(imageUri, "_id=" + id, null);
            Cursor cursor = resolver.query(imageThumbUri, new String[]{MediaStore.Images.Thumbnails.DATA}, "image_id=" + id, null, null);
            String path = null;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                }
                cursor.close();
            }
            if (path != null) {
                new File(path).delete();
            }
            resolver.delete(imageThumbUri, "image_id=" + id, null);
        }
    }

    /**
     * Same sequence as deletePhoto, using the video tables and the video_id column.
     */
    public final void deleteVideo(int id) {
        if (id != -1) {
            resolver.delete(MediaThumbnails.videoUri, "_id=" + id, null);
            Cursor cursor = resolver.query(videoThumbUri, new String[]{MediaStore.Video.Thumbnails.DATA}, "video_id=" + id, null, null);
            String path = null;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
                cursor.close();
            }
            if (path != null) {
                new File(path).delete();
            }
            resolver.delete(videoThumbUri, "video_id=" + id, null);
        }
    }

    /**
     * Asks the media scanner to index a single path. The call is asynchronous, and the completion
     * callback only logs the scanned path.
     */
    public final void scanMediaFile(String path) {
        MediaScannerConnection.scanFile(context, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public final void onScanCompleted(String path1, Uri uri) {
                Logger2.d("Scanned " + path1);
            }
        });
    }

    /**
     * Opens a fresh HeaderDecodingFileInputStream for every call, so a two-pass decode reads the
     * file twice. With inJustDecodeBounds set, BitmapFactory returns null and only fills the
     * options' size fields. The stream is closed in finally even if decoding throws.
     */
    private static Bitmap decodeVaultStream(String path, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = new HeaderDecodingFileInputStream(path, FileVault.cryptoKey);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the 200 by 200 square produced by createSquareThumbnail, or null on failure.
     */
    public static Bitmap getThumbnail(String imageFilePath, Context context) {
        return createSquareThumbnail(imageFilePath, context);
    }
    /**
     * Targets roughly 1024 by 768 using calculateInSampleSize, which rounds the factor up so the
     * decoded image fits within that size. Vault files get their stored rotation. Other files get
     * EXIF rotation only when wider than 1.2 times their height.
     */
    public static Bitmap decodeScaledBitmap(String imageFilePath, Context context) {

        Bitmap scaledBitmap = null;

        // images inside the vault directory are read through HeaderDecodingFileInputStream
        if (imageFilePath.startsWith(FileVault.getVaultDir(context).getAbsolutePath())) {
            scaledBitmap = decodeStreamBitmap(imageFilePath);
        } else {
            // the first call is to get the bounds, so we can compute the sameple size
            BitmapFactory.Options bmOpts = new BitmapFactory.Options();
            bmOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilePath, bmOpts);

            bmOpts.inSampleSize = calculateInSampleSize(bmOpts, 1024, 768);
            bmOpts.inJustDecodeBounds = false;

            // wide images get their EXIF rotation applied
            boolean rotae = false;
            // A zero height means the bounds pass found no image; the ratio is skipped to avoid
            // dividing by zero, and no rotation is applied.
            if (bmOpts.outHeight != 0) {
                float scale = (bmOpts.outWidth * 1.0f) / (float) (bmOpts.outHeight);
                if (scale > 1.2f) {
                    rotae = true;
                }
            }

            try {
                scaledBitmap = BitmapFactory.decodeFile(imageFilePath, bmOpts);
                if (rotae) { // if need rotate, rotate the bitmap;
                    scaledBitmap = rotateByExif(scaledBitmap, imageFilePath);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                scaledBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                scaledBitmap = null;
            }
        }

        return scaledBitmap;
    }

    // decode a vault image from its stream and apply its stored rotation.
    private static Bitmap decodeStreamBitmap(String imageFilePath) {
        BitmapFactory.Options bmOpts = new BitmapFactory.Options();
        bmOpts.inJustDecodeBounds = true;
        try {
            decodeVaultStream(imageFilePath, bmOpts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmOpts.inSampleSize = calculateInSampleSize(bmOpts, 1024, 768);
        bmOpts.inJustDecodeBounds = false;
        Bitmap scaledBitmap = null;
        // The value from FileVault.readMarkerValue is used as the rotation in degrees, and
        // rotation happens only when it is positive.
        int degree = FileVault.readMarkerValue(imageFilePath);

        try {
            scaledBitmap = decodeVaultStream(imageFilePath, bmOpts);
            if (degree > 0) {
                scaledBitmap = CommonUtils.rotateBitmap(scaledBitmap, degree);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            scaledBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
            scaledBitmap = null;
        }
        return scaledBitmap;
    }

    // decode a vault image from its stream and apply its stored rotation.
    // Use Parameters targetW and targetH as parameter of the size of the image.
    private static Bitmap decodeStreamBitmapSized(String imageFilePath, int targetW, int targetH) {
        BitmapFactory.Options bmOpts = new BitmapFactory.Options();
        bmOpts.inJustDecodeBounds = true;
        try {
            decodeVaultStream(imageFilePath, bmOpts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmOpts.inSampleSize = calculateInSampleSize(bmOpts, targetW, targetH);
        bmOpts.inJustDecodeBounds = false;
        Bitmap scaledBitmap = null;
        int degree = FileVault.readMarkerValue(imageFilePath);

        try {
            scaledBitmap = decodeVaultStream(imageFilePath, bmOpts);
            if (degree > 0) {
                scaledBitmap = CommonUtils.rotateBitmap(scaledBitmap, degree);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            scaledBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
            scaledBitmap = null;
        }
        return scaledBitmap;
    }

    /**
     * Takes the ceiling of each side's ratio to the request, keeps the larger, never goes below 1,
     * then rounds up to a power of two. Example: 3000 by 2000 against 1024 by 768 gives ceil
     * factors 3 and 3, so 3 is rounded to 4, decoding to 750 by 500. Both requested sizes must be
     * non-zero or the division throws.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int widthFactor = Math.max(Math.max((options.outWidth + reqWidth - 1) / reqWidth,
                (options.outHeight + reqHeight - 1)
                        / reqHeight), 1);
        // round up to a power of 2
        if (widthFactor > 1)
        {
            // A value with a single set bit is already a power of two and is kept as is.
            if ((widthFactor & (widthFactor - 1)) != 0)
            {
                while ((widthFactor & (widthFactor - 1)) != 0)
                {
                    // Each pass clears the lowest set bit until only the highest remains; shifting
                    // left then doubles it. Example: 6 becomes 4, then 8.
                    widthFactor &= widthFactor - 1;
                }
                widthFactor <<= 1;
            }
        }
        Logger2.d("calculateInSampleSize " + options.outWidth + "," + options.outHeight+",widthFactor="+widthFactor);
        return widthFactor;
    }

    /**
     * 取得大小为200*200的方形Bitmap.长或宽超出200的进行等比缩放,然后进行裁剪.
     */
    private static Bitmap createSquareThumbnail(String path, Context context) {
        Bitmap scaledBitmap;
        try {
            final Bitmap src = decodeScaledBitmap(path, context);

            if (src == null)
                return null;

            final int TARGET_SIZE = 200;
            final float MIN_SCALE = 0.9f;
            final float MAX_SCALE = 1.0f;

            // Scale the image to the required dimension.
            Matrix matrix = null;
            if (src.getWidth() < src.getHeight()) {
                float scale = (float) TARGET_SIZE / src.getWidth();
                matrix = new Matrix();
                matrix.setScale(scale, scale);
            } else {
                float scale = (float) TARGET_SIZE / src.getHeight();
                matrix = new Matrix();
                matrix.setScale(scale, scale);
            }

            int xc = src.getWidth() - TARGET_SIZE;
            int yc = src.getHeight() - TARGET_SIZE;
            if (xc < 0 || yc < 0) {
                scaledBitmap = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaledBitmap);
                int x1 = xc / 2;
                int y1 = yc / 2;
                x1 = Math.max(0, x1);
                y1 = Math.max(0, y1);
                Rect srcRect = new Rect(x1, y1, x1 + Math.min(TARGET_SIZE, src.getWidth()),
                        y1 + Math.min(TARGET_SIZE, src.getHeight()));
                int x = (TARGET_SIZE - srcRect.width()) / 2;
                int y = (TARGET_SIZE - srcRect.height()) / 2;
                Rect destRect = new Rect(x, y, TARGET_SIZE - x, TARGET_SIZE - y);
                canvas.drawBitmap(src, srcRect, destRect, null);
            } else {
                float scale = (float) src.getWidth() / (float) src.getHeight();

                if (scale > 1) {
                    float s = (float) TARGET_SIZE / src.getHeight();
                    // Example inside the band: 220 by 210 has s = 200/210, about 0.95, so no
                    // resize is made; the crop then starts at (10,5).
                    if (s < MIN_SCALE || s > MAX_SCALE) {
                        float scale2 = TARGET_SIZE / (float) src.getHeight();
                        matrix = new Matrix();
                        matrix.setScale(scale2, scale2);
                    } else {
                        matrix = null;
                    }
                } else {
                    float s = (float) TARGET_SIZE / src.getWidth();
                    if (s < MIN_SCALE || s > MAX_SCALE) {
                        float scale2 = TARGET_SIZE / (float) src.getWidth();
                        matrix = new Matrix();
                        matrix.setScale(scale2, scale2);
                    } else {
                        matrix = null;
                    }
                }

                Bitmap resized;
                if (matrix != null) {
                    resized = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                } else {
                    resized = src;
                }

                int x1 = Math.max(0, resized.getWidth() - TARGET_SIZE);
                int y1 = Math.max(0, resized.getHeight() - TARGET_SIZE);
                scaledBitmap = Bitmap.createBitmap(resized, x1 / 2, y1 / 2, TARGET_SIZE, TARGET_SIZE);
                // createBitmap can return its source when the crop covers it entirely. The
                // intermediate bitmap is therefore recycled only when it is neither src nor the
                // returned bitmap.
                if (resized != src && resized != scaledBitmap) {
                    resized.recycle();
                }
            }

            // src is recycled unless it is itself being returned, so callers never receive a
            // recycled bitmap.
            if (scaledBitmap != src) {
                src.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            scaledBitmap = null;
        } catch (Exception e) {
            e.printStackTrace();
            scaledBitmap = null;
        }
        return scaledBitmap;
    }

    /**
     * 取得指定大小的Bitmap
     */
    public static Bitmap loadScaledBitmap(String path, int w, int h) {
        return decodeStreamBitmapSized(path, w, h);
    }



    /**
     * Prepares the player synchronously and returns getDuration in milliseconds. Any of the caught
     * exceptions yields 0. The finally block releases the player on every path, including after
     * the successful return.
     */
    public static int getVideoDuration(String videoFilePath) {

        MediaPlayer player= new MediaPlayer();

        try {
            player.setDataSource(videoFilePath);
            player.prepare();
            return player.getDuration();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally{
            player.release();
        }
        return 0;
    }

}
