/*
 * Exercises the video and other-file vault through their screens with native graphics, so bitmaps
 * have real pixels. Each test gets a mounted shared storage and a fresh signed-in user. Helpers
 * put files on that storage, register video frames and metadata with the media shadows, and hide
 * files either through FileVault directly or through the file picker. The screens are opened with
 * the same launcher intent the private home uses. The checks then read the vault rows for this
 * user, the files on disk and the lock format: the first 64 bytes encrypted with the user name as
 * key, the rest unchanged. While a file is open or being thumbnailed, an unlocked copy with the
 * suffix _o sits beside it, and a thumbnail with the suffix _t is kept next to each video.
 */
package com.valvatec.files;

import static com.valvatec.DeviceMedia.png;
import static com.valvatec.DeviceMedia.write;
import static com.valvatec.Host.app;
import static com.valvatec.Host.idle;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.Host.returnResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.DeviceMedia;
import com.valvatec.model.MediaItem;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.DatabaseManager;
import com.valvatec.util.AesUtil;
import com.valvatec.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The video and other-file vault's jobs through their screens: list, add, record, play/open, delete, restore, gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFileVaultJobsTest {
    /**
     * Unique per test. It is both the user_id that rows() filters on and the key that assertLocked
     * expects the header to be encrypted with.
     */
    private String user;

    @Before
    public void signedInOnAPhoneWithSharedStorage() {
        // One shared storage holding the user's folders, Pictures and the app's own folder (the vault), as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new account each test: the vault database outlives a test in this JVM, its rows are kept apart by user.
        user = "ann" + System.nanoTime() + "@example.org";
        AppPreferences prefs = new AppPreferences(app());
        // The user id, name and password are all set. vaultScreensNeedASignedInUserAndASelection
        // shows that with an empty password the screens finish at once.
        prefs.setUserId("1");
        prefs.setUserName(user);
        prefs.setUserPassword("e14fcd72fc01736928c70c08a0328de5");
        DeviceMedia.install();
    }

    // ---- video jobs ----

    @Test
    public void privateVideosScreenListsTheUsersVideosWithNameSizeDurationAndThumbnail() throws Exception {
        // This video is 5000 bytes long and lasts 125 seconds; the other has different values, so
        // the row checks can tell the two apart.
        File clip = hideVideo(deviceVideo("DCIM/Camera/clip.mp4", 5000, 125_000), Color.RED);
        hideVideo(deviceVideo("DCIM/Camera/other.3gp", 300, 2000), Color.BLUE);
        String me = user;
        // A third video is hidden under another user. It shares the database but must not appear
        // in this user's list of two.
        user = "bob" + System.nanoTime() + "@example.org";
        new AppPreferences(app()).setUserName(user);
        hideVideo(deviceVideo("DCIM/Camera/bob.mp4", 300, 2000), Color.BLACK);
        // The assignment inside the call switches both the field and the stored user name back.
        new AppPreferences(app()).setUserName(user = me);

        VideoShowActivity screen = open(VideoShowActivity.class);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The row is looked up by the clip's vault path, because the test does not fix the list
        // order.
        View row = row(list, position(screen.videos, clip));
        assertEquals("clip.mp4", text(row, R.id.name));
        assertEquals(CommonUtils.formatFileSize(app(), 5000), text(row, R.id.size));
        assertEquals(CommonUtils.formatDuration(125_000), text(row, R.id.duration));
        ImageView icon = row.findViewById(R.id.icon);
        // The thumbnail is made in the background from the frame registered for the unlocked copy,
        // so the test waits for the icon to turn red.
        assertTrue(idleUntil(() -> colourOf(icon) == Color.RED));
        // The thumbnail is kept beside the video with its header locked; the video is locked again.
        assertTrue(idleUntil(() -> clip.exists() && !new File(clip.getPath() + "_o").exists()));
        File thumb = new File(clip.getPath() + "_t");
        // A plain PNG's first 8 bytes differ from the stored thumbnail's, which shows its header
        // is locked. decodeScaledBitmap still reads it back red.
        assertFalse(Arrays.equals(Arrays.copyOf(png(Color.RED), 8), Arrays.copyOf(read(thumb), 8)));
        Bitmap stored = MediaThumbnails.decodeScaledBitmap(thumb.getPath(), app());
        assertEquals(Color.RED, stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
    }

    @Test
    public void addHidesTheSelectedDeviceVideos() throws Exception {
        File video = deviceVideo("DCIM/Camera/a.mp4", 4000, 61_000);
        // The video is not yet in the vault, so its frame is registered at the device path, where
        // the picker reads it.
        showsFrame(video.getPath(), 61_000, Color.YELLOW);
        byte[] plain = read(video);
        // A second device video, so the picker lists two rows.
        deviceVideo("DCIM/Camera/b.mp4", 3000, 1000);
        VideoShowActivity screen = open(VideoShowActivity.class);
        screen.findViewById(R.id.empty_add).performClick();

        ChooseFileActivity picker = next(screen);
        ListView list = picker.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = rowNamed(list, "a.mp4");
        assertEquals(CommonUtils.formatDuration(61_000), text(row, R.id.duration));
        assertEquals(CommonUtils.formatFileSize(app(), 4000), text(row, R.id.size));
        assertTrue(idleUntil(() -> colourOf(row.findViewById(R.id.icon)) == Color.YELLOW));
        row.performClick();
        TextView importButton = picker.findViewById(R.id.improve);
        // The import button's label carries the number of selected rows, here (1).
        assertEquals(app().getString(R.string.priv_import_contact) + "(1)", importButton.getText().toString());
        importButton.performClick();
        assertTrue(idleUntil(picker::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertFalse(video.exists());
        // The media scanner is told about the path the video left, so the gallery drops it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        // The columns are read back by index in this order.
        Cursor rows = rows("title", "path", "restore_path", "duration", "size", "type");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("a.mp4", rows.getString(0));
        assertEquals(video.getPath(), rows.getString(2));
        assertEquals(61_000, rows.getLong(3));
        assertEquals(4000, rows.getLong(4));
        // Type 2 marks a video row. Other files are type 3 and go to the .o folder instead of .v.
        assertEquals(2, rows.getInt(5));
        File hidden = new File(rows.getString(1));
        assertEquals(new File(FileVault.getVaultDir(app()), user + "/.v"), hidden.getParentFile());
        assertLocked(plain, read(hidden), user);

        // Handing the picker's result back makes the screen reload its list and show the success
        // toast.
        returnResult(picker, screen);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals(app().getString(R.string.import_video_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordButtonRecordsStraightIntoTheVault() throws Exception {
        VideoShowActivity screen = open(VideoShowActivity.class);
        screen.findViewById(R.id.LAB2).performClick(); // title: record

        TakeVideoToPrivacy camera = next(screen);
        // The recording screen at once asks a camera app to capture, handing it an output Uri in
        // its intent.
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());
        byte[] recorded = bytes(3000);
        // The output file lies in the public video folder, where a restore would put the recording
        // back.
        File output = DeviceMedia.fileOf(capture.getParcelableExtra("output"));
        assertEquals(FileVault.getPublicDir(2), output.getParentFile()); // the videos' folder, where restore puts it back
        write(output, recorded); // the camera app records into the file behind the Uri it was handed
        // A playback duration of 4000 ms is registered for the output path, so the row's duration
        // (4000) differs from its size (3000 bytes).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Acts as the camera app returning OK.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(idleUntil(camera::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // After the result the recording has been moved out of the public folder into the vault.
        assertFalse(output.exists());
        Cursor rows = rows("title", "path", "duration", "size");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(output.getName(), rows.getString(0));
        assertEquals(4000, rows.getLong(2));
        assertEquals(3000, rows.getLong(3));
        assertLocked(recorded, read(new File(rows.getString(1))), user);
        returnResult(camera, screen);
        assertEquals(1, list(screen).getAdapter().getCount());
    }

    @Test
    public void tapPlaysTheVideoUnlockedAndLocksItAgainAfterwards() throws Exception {
        File first = deviceVideo("DCIM/Camera/first.mp4", 2000, 1000);
        byte[] plain = read(first);
        File hidden = hideVideo(first, Color.GREEN);
        byte[] locked = read(hidden);
        File second = hideVideo(deviceVideo("DCIM/Camera/second.mp4", 2000, 1000), Color.BLUE);
        // Built through a controller instead of open() so the test can later pause, stop and
        // destroy the screen itself.
        ActivityController<VideoShowActivity> controller = Robolectric.buildActivity(VideoShowActivity.class, fromHome(VideoShowActivity.class)).setup();
        VideoShowActivity screen = controller.get();
        ListView list = screen.findViewById(R.id.list);
        View row = row(list, position(screen.videos, hidden));
        assertTrue(idleUntil(() -> colourOf(row.findViewById(R.id.icon)) == Color.GREEN));
        // Waits until both thumbnails are made and both videos are locked again before anything is
        // tapped.
        assertTrue(idleUntil(() -> hidden.exists() && second.exists()));

        row.performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The player is handed the unlocked copy. While it is out, the locked file is absent.
        File unlocked = new File(hidden.getPath() + "_o");
        assertEquals(unlocked.getPath(), play.getData().getPath());
        assertArrayEquals(plain, read(unlocked));
        assertFalse(hidden.exists());

        // Playing another video locks the first again; leaving the screen locks the second.
        row(list, position(screen.videos, second)).performClick();
        // The second video is unlocked at once, while the first is locked again in the background.
        assertTrue(new File(second.getPath() + "_o").exists());
        assertTrue(idleUntil(hidden::exists));
        assertArrayEquals(locked, read(hidden));
        assertFalse(unlocked.exists());
        screen.onBackPressed();
        // Destroying the screen is what locks the video still unlocked; the wait below covers the
        // background work.
        controller.pause().stop().destroy();
        assertTrue(idleUntil(second::exists));
        assertFalse(new File(second.getPath() + "_o").exists());
    }

    @Test
    public void selectModeDeletesTheSelectedVideo() throws Exception {
        File kept = hideVideo(deviceVideo("DCIM/Camera/keep.mp4", 2000, 1000), Color.RED);
        File gone = hideVideo(deviceVideo("DCIM/Camera/gone.mp4", 2000, 1000), Color.BLUE);
        VideoShowActivity screen = open(VideoShowActivity.class);
        // Waits for the thumbnail and the relocked video, so the delete has both files to remove.
        assertTrue(idleUntil(() -> new File(gone.getPath() + "_t").exists() && gone.exists()));
        // A long press starts select mode and selects the row.
        select(screen, position(screen.videos, gone));
        screen.findViewById(R.id.delete).performClick();
        confirm();

        assertTrue(idleUntil(() -> list(screen).getAdapter().getCount() == 1));
        assertFalse(gone.exists());
        // The thumbnail is deleted along with the video.
        assertFalse(new File(gone.getPath() + "_t").exists());
        assertTrue(kept.exists());
        Cursor rows = rows("path");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(kept.getPath(), rows.getString(0));
        // The edit tools are hidden once the delete is done.
        assertEquals(View.GONE, screen.findViewById(R.id.edit_tools).getVisibility());
    }

    @Test
    public void selectModeRestoresTheVideoToItsPlace() throws Exception {
        // A video in Movies, so the restore target is a plain folder other than the public video
        // one.
        File video = deviceVideo("Movies/back.mp4", 3000, 1000);
        byte[] plain = read(video);
        File hidden = hideVideo(video, Color.RED);
        VideoShowActivity screen = open(VideoShowActivity.class);
        select(screen, 0);
        screen.findViewById(R.id.restore).performClick();
        confirm();

        assertTrue(idleUntil(() -> rows("path").getCount() == 0));
        // One more idle after the row is gone, letting the move back to the device finish before
        // the file is read.
        idle();
        assertArrayEquals(plain, read(video));
        assertFalse(hidden.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));
        // With no videos left the empty tips show.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tips).getVisibility());
        assertEquals(app().getString(R.string.restore_sucess), ShadowToast.getTextOfLatestToast());
    }

    // ---- other-file jobs ----

    @Test
    public void privateFilesScreenListsTheHiddenFilesByNameWithAnIconByType() throws Exception {
        File notes = write(external("Docs/notes.txt"), bytes(500));
        write(external("Docs/song.mp3"), bytes(800));
        write(external("Docs/data.xyz"), bytes(100));
        // The modification time is captured before hiding, for the date-and-size line checked
        // below.
        long modified = notes.lastModified();
        hideFiles("Docs", "notes.txt", "song.mp3", "data.xyz");

        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are sorted by name. The icon follows the extension: .txt gives the text icon, .mp3
        // the music icon, and an unknown .xyz the plain file icon.
        String[] names = {"data.xyz", "notes.txt", "song.mp3"};
        int[] icons = {R.drawable.file, R.drawable.text, R.drawable.music};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(names[i], text(row, R.id.name));
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.folder_file_icon)).getDrawable()).getCreatedFromResId());
        }
        // The second row (notes.txt) shows the date, three spaces, then the size, e.g. the date
        // followed by "   " and the 500-byte size.
        assertEquals(CommonUtils.formatDateTime(app(), modified) + "   " + CommonUtils.formatFileSize(app(), 500), text(row(list, 1), R.id.time_size));
    }

    @Test
    public void addBrowsesStorageAndHidesTheSelectedFiles() throws Exception {
        File report = write(external("Docs/report.pdf"), bytes(500));
        byte[] plain = read(report);
        File photo = write(external("Docs/pic.jpg"), bytes(300));
        File left = write(external("Docs/left.txt"), bytes(100));
        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        screen.findViewById(R.id.empty_add).performClick();

        ChooseFileActivity picker = next(screen);
        ListView list = picker.findViewById(R.id.list);
        rowNamed(list, "Docs").performClick();
        // The parent-folder row comes first, then the three files by name.
        assertEquals(4, list.getAdapter().getCount()); // the parent folder, then the files by name
        assertEquals(app().getString(R.string.parent_name), text(row(list, 0), R.id.name));
        rowNamed(list, "report.pdf").performClick();
        rowNamed(list, "pic.jpg").performClick();
        TextView importButton = picker.findViewById(R.id.improve);
        assertEquals(app().getString(R.string.priv_import_contact) + "(2)", importButton.getText().toString());
        importButton.performClick();
        assertTrue(idleUntil(picker::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertFalse(report.exists());
        assertFalse(photo.exists());
        assertTrue(left.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        // The scanner hears of the image leaving but not of the PDF, so only media paths are
        // reported.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(report.getPath()));
        Cursor rows = rows("path", "restore_path", "type", "title");
        assertEquals(2, rows.getCount());
        while (rows.moveToNext()) {
            // Both rows are other files, type 3. The PDF's row also keeps its restore path, and
            // its vault copy is locked.
            assertEquals(3, rows.getInt(2));
            if (rows.getString(3).equals("report.pdf")) {
                assertEquals(report.getPath(), rows.getString(1));
                File hidden = new File(rows.getString(0));
                assertEquals(new File(FileVault.getVaultDir(app()), user + "/.o"), hidden.getParentFile());
                assertLocked(plain, read(hidden), user);
            }
        }

        returnResult(picker, screen);
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(app().getString(R.string.import_other_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensAFileByItsTypeOrOffersTheFourWaysToOpenIt() throws Exception {
        byte[] text = bytes(200);
        write(external("Docs/notes.txt"), text);
        write(external("Docs/data.xyz"), bytes(100));
        hideFiles("Docs", "notes.txt", "data.xyz");
        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        ListView list = screen.findViewById(R.id.list);
        // Sorted by name, data.xyz is first and notes.txt second.
        File notes = new File(screen.fileList.get(1).path);

        row(list, 1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The viewer is handed the unlocked _o copy, whose bytes equal the original text.
        assertEquals(notes.getPath() + "_o", open.getData().getPath());
        assertArrayEquals(text, read(new File(notes.getPath() + "_o")));

        // No type known for .xyz: the user picks how to open it (video, image, audio, text).
        row(list, 0).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ways = {R.string.open_as_video, R.string.open_as_image, R.string.open_as_audio, R.string.open_as_text};
        assertEquals(4, choices.getListView().getAdapter().getCount());
        for (int i = 0; i < 4; i++) assertEquals(app().getString(ways[i]), choices.getListView().getAdapter().getItem(i));
        // Item 2 of the four choices opens the file as audio.
        shadowOf(choices).clickOnItem(2);
        Intent audio = shadowOf(screen).getNextStartedActivity();
        assertEquals("audio/*", audio.getType());
        assertEquals(screen.fileList.get(0).path + "_o", audio.getData().getPath());
        // Opening another file locks the text file again and removes its _o copy.
        assertTrue(idleUntil(notes::exists)); // the text file is locked again
        assertFalse(new File(notes.getPath() + "_o").exists());
    }

    @Test
    public void selectModeDeletesTheSelectedFile() throws Exception {
        write(external("Docs/keep.txt"), bytes(100));
        write(external("Docs/gone.txt"), bytes(100));
        hideFiles("Docs", "keep.txt", "gone.txt");
        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        // By name, gone.txt sorts before keep.txt, so index 0 is the file to delete.
        File gone = new File(screen.fileList.get(0).path);
        File kept = new File(screen.fileList.get(1).path);
        select(screen, 0);
        screen.findViewById(R.id.delete).performClick();
        confirm();

        assertTrue(idleUntil(() -> list(screen).getAdapter().getCount() == 1));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        assertEquals(1, rows("path").getCount());
        assertEquals("keep.txt", text(row(list(screen), 0), R.id.name));
    }

    @Test
    public void selectModeRestoresTheFileToItsPlace() throws Exception {
        File file = write(external("Docs/Old/back.doc"), bytes(700));
        byte[] plain = read(file);
        hideFiles("Docs/Old", "back.doc");
        // Deleting the emptied folder means the restore must create it again before putting the
        // file back.
        assertTrue(file.getParentFile().delete()); // its folder is gone meanwhile
        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        File hidden = new File(screen.fileList.get(0).path);
        select(screen, 0);
        screen.findViewById(R.id.restore).performClick();
        confirm();

        assertTrue(idleUntil(() -> rows("path").getCount() == 0));
        idle();
        assertArrayEquals(plain, read(file));
        assertFalse(hidden.exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tips).getVisibility());
    }

    @Test
    public void galleryOpensAtThePageItsExtrasNameAndShowsIt() throws Exception {
        String[] images = {
                write(external("Pictures/a.png"), png(Color.RED)).getPath(),
                write(external("Pictures/b.png"), png(Color.GREEN)).getPath(),
                write(external("Pictures/c.png"), png(Color.BLUE)).getPath()};
        // The extras give the image paths and the starting index. Index 1 shows the second image,
        // and the hint counts from one: 2/3.
        ImageGalleryActivity gallery = launch(new Intent(app(), ImageGalleryActivity.class).putExtra("imgs", images).putExtra("pos", 1));
        MyGallery pages = gallery.findViewById(R.id.my_gallery);
        assertEquals(1, pages.getSelectedItemPosition());
        assertEquals("2/3", ((TextView) gallery.findViewById(R.id.pages_hint)).getText().toString());
        ImageView page = pages.getSelectedView().findViewById(R.id.imageview);
        assertTrue(idleUntil(() -> colourOf(page) == Color.GREEN));

        // Tapping the shown page hides the top panel.
        pages.performItemClick(pages.getSelectedView(), 1, 1);
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.top_panel).getVisibility());
        gallery.findViewById(R.id.back).performClick();
        assertTrue(gallery.isFinishing());
    }

    // ---- rules ----

    @Test
    public void filesUnder64BytesAreHiddenAsTheyAreAndComeBackWhole() throws Exception {
        // An other-file under 64 bytes has no full header to lock: it is moved as it is, opened and restored whole.
        byte[] tiny = "a note under sixty-four bytes".getBytes("US-ASCII");
        // The note is 29 ASCII bytes, under the 64-byte header size.
        File note = write(external("Docs/tiny.txt"), tiny);
        hideFiles("Docs", "tiny.txt");
        assertFalse(note.exists());
        OtherFileShowActivity screen = open(OtherFileShowActivity.class);
        File hidden = new File(screen.fileList.get(0).path);
        assertArrayEquals(tiny, read(hidden));
        row(list(screen), 0).performClick();
        // The copy handed to the viewer has the same bytes.
        assertArrayEquals(tiny, read(new File(shadowOf(screen).getNextStartedActivity().getData().getPath())));
        select(screen, 0);
        screen.findViewById(R.id.restore).performClick();
        confirm();
        assertTrue(idleUntil(note::exists));
        idle();
        assertArrayEquals(tiny, read(note));

        // A video under 64 bytes stays where it is, and the import says so.
        File clip = deviceVideo("DCIM/Camera/tiny.mp4", 40, 1000);
        VideoShowActivity videos = open(VideoShowActivity.class);
        videos.findViewById(R.id.empty_add).performClick();
        ChooseFileActivity picker = next(videos);
        rowNamed(list(picker), "tiny.mp4").performClick();
        picker.findViewById(R.id.improve).performClick();
        assertTrue(idleUntil(picker::isFinishing));
        assertTrue(clip.exists());
        // No row is made, and the import's result reports the file could not be moved.
        assertEquals(0, rows("path").getCount());
        returnResult(picker, videos);
        assertEquals(app().getString(R.string.import_video_sucess_delete_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theBrowserShowsNothingOfTheVaultAndGoesBackUpToTheStorageRoot() throws Exception {
        write(external("Docs/x.txt"), bytes(100));
        hideFiles("Docs", "x.txt");
        // Type 3 opens the picker as a browser of storage folders.
        ChooseFileActivity picker = launch(new Intent(app(), ChooseFileActivity.class).putExtra("type", 3));
        ListView list = list(picker);
        String root = Environment.getExternalStorageDirectory().getPath();
        // The folder names from the storage root down to the vault. For a vault at <root>/A/B, the
        // steps are A then B.
        String[] steps = FileVault.getVaultDir(app()).getPath().substring(root.length() + 1).split("/");
        for (String step : steps) rowNamed(list, step).performClick();
        // Inside the vault folder only the parent row is listed: vault files are hidden from the
        // browser.
        assertEquals(1, list.getAdapter().getCount()); // only the parent folder row
        assertEquals(app().getString(R.string.parent_name), text(row(list, 0), R.id.name));

        // One back per step climbs to the storage root, where Docs is listed again. Only the next
        // back finishes the picker.
        for (int i = 0; i < steps.length; i++) picker.onBackPressed();
        assertFalse(picker.isFinishing());
        // rowNamed throws when the name is absent, so reaching this check already shows Docs is
        // listed.
        assertTrue(rowNamed(list, "Docs") != null);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());

        // Turned, the picker keeps one browser.
        ChooseFileActivity turned = Robolectric.buildActivity(ChooseFileActivity.class,
                new Intent(app(), ChooseFileActivity.class).putExtra("type", 3)).setup().recreate().get();
        // After the activity is recreated, the container still holds a single browser view.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.frag_container)).getChildCount());
    }

    @Test
    public void restoreFallsBackToThePublicVideoFolderWhenTheOriginalPlaceIsBlocked() throws Exception {
        File video = deviceVideo("Blocked/clip.mp4", 2000, 1000);
        byte[] plain = read(video);
        hideVideo(video, Color.RED);
        assertTrue(video.getParentFile().delete());
        // A file now sits where the folder was, so the restore cannot recreate the original place.
        write(video.getParentFile(), new byte[] {1}); // a file where the folder was
        VideoShowActivity screen = open(VideoShowActivity.class);
        select(screen, 0);
        screen.findViewById(R.id.restore).performClick();
        confirm();

        assertTrue(idleUntil(() -> rows("path").getCount() == 0));
        idle();
        // The video comes back whole in the public video folder, and the dialog names that folder.
        assertArrayEquals(plain, read(new File(FileVault.getPublicDir(2), "clip.mp4")));
        String notice = app().getString(R.string.restore_to_default_sys_limit, FileVault.getPublicDir(2));
        assertEquals(notice, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void vaultScreensNeedASignedInUserAndASelection() throws Exception {
        hideVideo(deviceVideo("DCIM/Camera/one.mp4", 2000, 1000), Color.RED);
        VideoShowActivity videos = open(VideoShowActivity.class);
        videos.findViewById(R.id.RAB).performClick(); // title: edit
        assertEquals(View.VISIBLE, videos.findViewById(R.id.edit_tools).getVisibility());
        // Delete and restore with nothing selected only toast a request to select a video. No
        // confirmation dialog opens.
        for (int id : new int[] {R.id.delete, R.id.restore}) {
            ShadowToast.reset();
            videos.findViewById(id).performClick();
            assertEquals(app().getString(R.string.pls_select_video), ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());
        // Back in select mode leaves select mode instead of closing the screen.
        videos.onBackPressed();
        assertEquals(View.GONE, videos.findViewById(R.id.edit_tools).getVisibility());
        assertFalse(videos.isFinishing());

        // With an empty stored password, both vault screens finish as soon as they open.
        new AppPreferences(app()).setUserPassword("");
        assertTrue(open(VideoShowActivity.class).isFinishing());
        assertTrue(open(OtherFileShowActivity.class).isFinishing());
    }

    // ---- helpers ----

    /** A vault screen, started as the private home screen's preset starts it. */
    static <T extends Activity> T open(Class<T> screen) throws Exception {
        // The screen is launched and idled, and returned after start and resume.
        return launch(fromHome(screen));
    }

    /**
     * The same MAIN/LAUNCHER intent with new-task and reset flags that the private home screen
     * uses to open a vault screen.
     */
    private static Intent fromHome(Class<?> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app().getPackageName(), screen.getName()))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Moves a device video into the vault as the picker does; the video shows a frame of the colour. */
    private File hideVideo(File device, int colour) {
        // The item is built from the MediaStore values DeviceMedia recorded for the file (_id,
        // duration, datetaken) and from the file's name, path and length.
        MediaItem item = new MediaItem(0, (Integer) DeviceMedia.get(device, "_id"), 2, 0, device.getName(), 0, device.getPath(),
                (Long) DeviceMedia.get(device, "duration"), device.length(), (Long) DeviceMedia.get(device, "datetaken"), device.getPath());
        item.userId = user;
        assertTrue(new FileVault(app()).hideVideo(item));
        // After hideVideo, item.path names the vault copy. The frame is registered at its _o copy,
        // which is what the thumbnailer and the player read.
        showsFrame(item.path + "_o", item.duration, colour); // what a player reads from the unlocked file
        return new File(item.path);
    }

    /** The video at the path shows a frame of the colour, as the platform's retriever reads it. */
    private static void showsFrame(String path, long duration, int colour) {
        // Width, height and duration are what the retriever reports for the path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        // The frame sits at the middle of the video, in microseconds: a 61,000 ms video gives
        // 61,000 × 1000 / 2 = 30,500,000.
        ShadowMediaMetadataRetriever.addFrame(path, duration * 1000 / 2, frame);
    }

    /** Hides files of one folder through the file picker, as the private files screen's "add" does. */
    private static void hideFiles(String folder, String... names) throws Exception {
        ChooseFileActivity picker = launch(new Intent(app(), ChooseFileActivity.class).putExtra("type", 3));
        ListView list = list(picker);
        // Opens each folder on the way, then selects each named file in it.
        for (String step : folder.split("/")) rowNamed(list, step).performClick();
        for (String name : names) rowNamed(list, name).performClick();
        picker.findViewById(R.id.improve).performClick();
        // The picker finishes once the files are hidden.
        assertTrue(idleUntil(picker::isFinishing));
    }

    /** A video on the device, also listed in the MediaStore. */
    private static File deviceVideo(String relative, int size, long duration) throws Exception {
        // The file is written with patterned bytes, then registered with the MediaStore under the
        // given duration.
        return DeviceMedia.add(write(external(relative), bytes(size)), "video/mp4", duration);
    }

    /** Long-presses (first) or taps (then) the row at the position. */
    private static void select(Activity screen, int position) throws Exception {
        View row = row(list(screen), position);
        // Once the edit tools show, select mode is on and a tap toggles the row. Before that, only
        // a long press enters select mode.
        if (screen.findViewById(R.id.edit_tools).getVisibility() == View.VISIBLE) {
            row.performClick();
        } else {
            row.performLongClick();
        }
        idle();
    }

    static void confirm() throws Exception {
        // The left button of the latest dialog is the confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        idle();
    }

    private static int position(List<MediaItem> items, File hidden) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(hidden.getPath())) return i;
        }
        // A path not in the list fails the test at once.
        throw new AssertionError(hidden + " not listed");
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.list);
    }

    private static View row(ListView list, int position) throws Exception {
        View root = list.getRootView();
        // Lays out the whole window at 720 × 2560 so the ListView creates its child rows. The tall
        // height lets a short list lay out every row.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2560);
        idle();
        // Children are indexed from the first visible row: with row 0 visible, position 3 is child
        // 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View rowNamed(ListView list, String name) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (name.equals(text(row, R.id.name))) return row;
        }
        // Fails rather than return null, so callers need no null check.
        throw new AssertionError(name + " not listed");
    }

    private static String text(View row, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    static int colourOf(ImageView view) {
        Bitmap b = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        // A view without a bitmap drawable counts as transparent, which no colour the tests wait
        // for equals.
        if (b == null) return Color.TRANSPARENT;
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The vault copy: the first 64 bytes locked with the key, the rest as it was. */
    static void assertLocked(byte[] plain, byte[] stored, String key) {
        // Only the first 64 bytes are encrypted, with the user name as key.
        assertArrayEquals(AesUtil.encryptEcb(Arrays.copyOf(plain, 64), key), Arrays.copyOf(stored, 64));
        // Every byte after the header must be stored as it was.
        assertArrayEquals(Arrays.copyOfRange(plain, 64, plain.length), Arrays.copyOfRange(stored, 64, stored.length));
    }

    private Cursor rows(String... columns) {
        SQLiteDatabase db = DatabaseManager.getInstance(app()).getDatabase();
        // Filtered by the current user, since rows of earlier tests stay in the same database.
        return db.query(DatabaseManager.FILE_TABLE, columns, "user_id=?", new String[] {user}, null, null, null);
    }

    private static File external(String relative) {
        return new File(Environment.getExternalStorageDirectory(), relative);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Patterned, non-zero content: byte i is i × 7 + 3, so 3, 10, 17, … wrapping in a byte.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    private static byte[] read(File file) throws Exception {
        // Reads the whole file; a missing file throws and fails the test.
        return Files.readAllBytes(file.toPath());
    }
}
