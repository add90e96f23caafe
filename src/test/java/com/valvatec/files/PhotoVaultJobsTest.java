/*
 * Drives the photo vault's activities through their own views under Robolectric with native
 * graphics, then checks what the screens show and also what ends up on disk and in the file table.
 * The @Before method clears DatabaseManager's singleton and signs a user in through
 * AppPreferences, so each test starts from this user's empty rows. The helpers work together in a
 * set order: devicePhoto puts a PNG on external storage and registers it, hide moves it into the
 * vault through FileVault, cell lays the grid out so its cells exist, and rows queries the file
 * table for the signed-in user name. Robolectric starts nothing on its own, so started activities
 * are launched with Host.next and their results are handed back with Host.returnResult.
 */
package com.valvatec.files;

import static com.valvatec.DeviceMedia.png;
import static com.valvatec.DeviceMedia.write;
import static com.valvatec.Host.app;
import static com.valvatec.Host.idle;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.launch;
import static com.valvatec.Host.next;
import static com.valvatec.files.VideoFileVaultJobsTest.assertLocked;
import static com.valvatec.files.VideoFileVaultJobsTest.colourOf;
import static com.valvatec.files.VideoFileVaultJobsTest.confirm;
import static com.valvatec.files.VideoFileVaultJobsTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevia.privacy.R;
import com.valvatec.AppRunner;
import com.valvatec.DeviceMedia;
import com.valvatec.Host;
import com.valvatec.StandIn;
import com.valvatec.cache.ImageCache;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.DatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The photo vault's jobs through its screens: list, import, camera, preview, delete, restore, share. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoVaultJobsTest {
    /**
     * The user name keys the vault: hide copies it into each item's userId, rows filters on it,
     * and the vault folder and the assertLocked check both use it.
     */
    private static final String USER = "ann@example.org";

    @Before
    public void signedIn() throws Exception {
        // Robolectric keeps statics from one test to the next, so without this reset getInstance
        // would hand back the database helper from the previous test instead of opening this
        // test's database.
        Host.resetStatic(DatabaseManager.class, "instance", null);
        // The user id, name and password are all set before any vault screen opens, because those
        // screens and FileVault read the signed-in user from these preferences.
        AppPreferences prefs = new AppPreferences(app());
        prefs.setUserId("1");
        prefs.setUserName(USER);
        prefs.setUserPassword("e14fcd72fc01736928c70c08a0328de5");
        DeviceMedia.install();
    }

    // ---- jobs ----

    @Test
    public void privatePhotosScreenShowsTheUsersVaultPhotosDecodedInMemory() throws Exception {
        // The returned vault file is kept so that its folder can be listed at the end of the test.
        File red = hide(devicePhoto("DCIM/Camera/red.png", Color.RED));
        hide(devicePhoto("DCIM/Camera/blue.png", Color.BLUE));

        PhotosShowActivity screen = open(PhotosShowActivity.class);
        GridView grid = screen.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Two photos are hidden, so the adapter holds two cells.
        assertEquals(2, grid.getAdapter().getCount());
        List<Integer> shown = new ArrayList<>();
        // shownColour waits until each cell has its decoded bitmap. The order of the cells is not
        // asserted, so the colours are compared as a set.
        for (int i = 0; i < 2; i++) shown.add(shownColour(cell(grid, i)));
        assertTrue(shown.containsAll(Arrays.asList(Color.RED, Color.BLUE)));
        // Nothing decrypted lies next to the vault files.
        for (File f : red.getParentFile().listFiles()) assertTrue(f.getName(), f.getName().matches("\\d+_[0-9A-F]+(_e)?"));
    }

    @Test
    public void clearingAThumbnailCacheWithNoDiskCacheLeavesDiskReadsFree() throws Exception {
        ImageCache cache = ImageCache.create(new ImageCache.CacheConfig(app(), "thumbs"));
        cache.initDiskCache();
        cache.clearCache();
        // The read runs on its own daemon thread. If getBitmapFromDisk blocked after clearCache,
        // the thread would still be alive after the 5 s join and the test would fail rather than
        // hang; as a daemon thread it cannot keep the JVM running.
        Thread read = new Thread(() -> cache.getBitmapFromDisk("a.png"));
        read.setDaemon(true);
        read.start();
        read.join(5000);
        assertFalse(read.isAlive());
    }

    @Test
    public void addMovesTheSelectedDevicePhotoIntoTheVault() throws Exception {
        // The plain bytes are read before the import, because the import deletes the original and
        // the vault copy is later checked against these bytes.
        File photo = devicePhoto("DCIM/Camera/a.png", Color.GREEN);
        byte[] plain = Files.readAllBytes(photo.toPath());
        // A second, newer photo means the picker has two entries, so choosing the right one
        // matters.
        devicePhoto("DCIM/Camera/b.png", Color.YELLOW);
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        // The click only records the activity it starts; next then launches it.
        screen.findViewById(R.id.LAB).performClick();

        ChooseFileActivity picker = next(screen);
        GridView grid = picker.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());
        // The picker lists the newest photo first: b.png is at position 0, so position 1 is a.png.
        cell(grid, 1).performClick(); // newest first: b.png, a.png
        TextView importButton = picker.findViewById(R.id.improve);
        // The button's label counts the selection, so one cell gives "Import(1)".
        assertEquals("Import(1)", importButton.getText().toString());
        importButton.performClick();
        // The import finishes asynchronously. idleUntil pumps the main looper, for at most about
        // ten seconds, until the picker finishes.
        assertTrue(idleUntil(picker::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The original's path is handed to the media scanner as one of the import's own steps, so
        // the row is read only once that path has been saved.
        assertTrue(idleUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath())));
        Cursor row = rows("title", "path", "restore_path", "type", "device_id");
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        assertEquals("a.png", row.getString(0));
        assertEquals(photo.getAbsolutePath(), row.getString(2));
        assertEquals(1, row.getInt(3));
        assertEquals(1, row.getInt(4)); // its MediaStore id
        File hidden = new File(row.getString(1));
        // The vault file sits in the user's own folder, under ".i", inside the vault directory.
        assertEquals(new File(FileVault.getVaultDir(app()), USER + "/.i"), hidden.getParentFile());
        assertLocked(plain, Files.readAllBytes(hidden.toPath()), USER);

        // Handing the picker's result back by hand is what makes the screen reload its list and
        // show the success toast.
        Host.returnResult(picker, screen);
        assertEquals(1, ((GridView) screen.findViewById(R.id.grid)).getAdapter().getCount());
        assertEquals(app().getString(R.string.import_photo_sucess), ShadowToast.getTextOfLatestToast());
        assertFalse(photo.exists());
    }

    @Test
    public void cameraTakesAPhotoStraightIntoTheVault() throws Exception {
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        // R.id.LAB2 starts TakePhotoToPrivacy, which in turn asks a camera app for a shot with
        // IMAGE_CAPTURE.
        screen.findViewById(R.id.LAB2).performClick();
        TakePhotoToPrivacy camera = next(screen);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // Before asking for the shot, the activity has created exactly one output file in public
        // folder 1. The test fills that file with a magenta PNG, as the camera app would.
        File[] outputs = FileVault.getPublicDir(1).listFiles();
        assertEquals(1, outputs.length);
        File output = write(outputs[0], png(Color.MAGENTA));

        // The result carries no data intent, so the activity must pick the photo up from the
        // output path it prepared itself.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(idleUntil(camera::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertFalse(output.exists());
        Cursor row = rows("title", "path", "restore_path");
        assertTrue(row.moveToFirst());
        assertEquals(output.getName(), row.getString(0));
        assertEquals(output.getPath(), row.getString(2));
        // The thumbnail is decoded from the vault path, so this pixel comes out magenta only if
        // the vault file decodes back to the shot.
        assertEquals(Color.MAGENTA, MediaThumbnails.getThumbnail(row.getString(1), app()).getPixel(100, 100));
    }

    @Test
    public void tapOpensTheFullScreenPager() throws Exception {
        hide(devicePhoto("DCIM/Camera/red.png", Color.RED));
        hide(devicePhoto("DCIM/Camera/blue.png", Color.BLUE));
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        GridView grid = screen.findViewById(R.id.grid);
        View second = cell(grid, 1);
        // The colour is read from the cell before the tap, so the pager can be checked to show the
        // same photo.
        int colour = shownColour(second);
        second.performClick();

        ImagePreviewActivity pager = next(screen);
        // Tapping position 1 opens page 2 of 2.
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.pages_hint)).getText().toString());
        View page = pager.findViewById(R.id.viewpager).findViewWithTag("img_preview_1");
        ImageView shown = page.findViewById(R.id.previewImg);
        // An exact class match is used, so the check passes only once the loaded bitmap has
        // replaced whatever was shown while loading.
        assertTrue(idleUntil(() -> shown.getDrawable().getClass() == BitmapDrawable.class));
        assertEquals(colour, colourOf(shown));
        // Tapping the image hides the top panel.
        shown.performClick();
        assertEquals(View.INVISIBLE, pager.findViewById(R.id.top_panel).getVisibility());
        pager.findViewById(R.id.back).performClick();
        assertTrue(pager.isFinishing());

        // Opened with no list, as after its process was restarted, it closes.
        ImagePreviewActivity.imagePaths = null;
        // The activity is only created; with imagePaths null it finishes during onCreate.
        ActivityController<ImagePreviewActivity> again = Robolectric.buildActivity(ImagePreviewActivity.class).create();
        assertTrue(again.get().isFinishing());
        // Nothing else ends this controller, so it is destroyed here.
        again.destroy();
    }

    @Test
    public void selectModeDeletesTheSelectedPhotos() throws Exception {
        File kept = hide(devicePhoto("DCIM/Camera/keep.png", Color.RED));
        File gone = hide(devicePhoto("DCIM/Camera/gone.png", Color.BLUE));
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        // The first select long-presses the cell, which enters select mode with that photo chosen.
        select(screen, gone);
        screen.findViewById(R.id.delete).performClick();
        confirm();

        // The delete runs asynchronously, so the test waits until the grid has dropped to one
        // cell.
        assertTrue(idleUntil(() -> ((GridView) screen.findViewById(R.id.grid)).getAdapter().getCount() == 1));
        assertFalse(gone.exists());
        assertTrue(kept.exists());
        Cursor row = rows("path");
        assertEquals(1, row.getCount());
        assertTrue(row.moveToFirst());
        assertEquals(kept.getAbsolutePath(), row.getString(0));
        // Once the delete is done, select mode ends and the edit tools are hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.edit_tools).getVisibility());
    }

    @Test
    public void selectModeRestoresThePhotoToItsPlace() throws Exception {
        File photo = devicePhoto("DCIM/Camera/back.png", Color.CYAN);
        byte[] plain = Files.readAllBytes(photo.toPath());
        File hidden = hide(photo);
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        select(screen, hidden);
        screen.findViewById(R.id.restore).performClick();
        confirm();

        // The restored file shows up first. The extra idle lets the remaining work run before the
        // bytes, the rows and the toast are checked.
        assertTrue(idleUntil(photo::exists));
        idle();
        assertArrayEquals(plain, Files.readAllBytes(photo.toPath()));
        assertFalse(hidden.exists());
        assertEquals(0, rows("path").getCount());
        // With no photos left, the empty tips are shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tips).getVisibility());
        assertEquals(app().getString(R.string.restore_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectModeSharesThePhotosAsALink() throws Exception {
        // The base URL returned here is what the share link must begin with.
        String base = StandIn.use(app());
        // A name made from nanoTime gives each run an account that has not been used before.
        StandIn.signIn("share" + System.nanoTime() + "@example.org", "secret123");
        File photo = devicePhoto("DCIM/Camera/share.png", Color.RED);
        byte[] plain = Files.readAllBytes(photo.toPath());
        File hidden = hide(photo);
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        select(screen, hidden);
        // Here R.id.sel_all starts sharing; the link arrives as a chooser.
        screen.findViewById(R.id.sel_all).performClick();

        // The upload is asynchronous, so the test waits for the chooser to be started.
        assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String share = app().getString(R.string.share_picture);
        assertTrue(text, text.startsWith(share + " " + base + "share/"));
        // The text is the share string, then a space, then the URL. Skipping share.length() + 1
        // characters leaves just the URL, which is then fetched.
        byte[] served = get(text.substring(share.length() + 1));
        assertLocked(plain, served, "MASK_KEY_PLACEHOLDER");
        // Sharing leaves no "_s" file next to the vault file, and the vault file itself stays.
        assertFalse(new File(hidden.getPath() + "_s").exists());
        assertTrue(hidden.exists());
    }

    // ---- rules ----

    @Test
    public void vaultKeepsEachUsersPhotosApartAndSmallFilesWhole() throws Exception {
        // Another user's photo, hidden while they were signed in, is not listed for this one.
        new AppPreferences(app()).setUserName("bob@example.org");
        // Because the preference user name is bob's at this point, hide puts the file in his
        // folder.
        File bobs = hide(devicePhoto("DCIM/Camera/bob.png", Color.BLACK));
        assertTrue(bobs.getPath().contains("/bob@example.org/.i/"));
        new AppPreferences(app()).setUserName(USER);
        // A file under 64 bytes goes into the vault and comes back byte for byte.
        byte[] tiny = "GIF89a tiny file under sixty-four bytes".getBytes("US-ASCII");
        // The text is 39 ASCII bytes, under the 64-byte size this test covers.
        File small = write(new File(Environment.getExternalStorageDirectory(), "DCIM/tiny.gif"), tiny);
        File hiddenSmall = hide(small);
        assertFalse(small.exists());

        PhotosShowActivity screen = open(PhotosShowActivity.class);
        GridView grid = screen.findViewById(R.id.grid);
        // Only one cell is listed: the tiny file. The photo in the other user's folder is not
        // shown.
        assertEquals(1, grid.getAdapter().getCount());
        select(screen, hiddenSmall);
        screen.findViewById(R.id.restore).performClick();
        confirm();
        assertTrue(idleUntil(small::exists));
        idle();
        assertArrayEquals(tiny, Files.readAllBytes(small.toPath()));
        // Restoring this user's file leaves the other user's vault file alone.
        assertTrue(bobs.exists());
    }

    @Test
    public void restoreRebuildsAMissingFolderAndFallsBackToPicturesWhenItCannot() throws Exception {
        File inGoneFolder = devicePhoto("Gone/a.png", Color.RED);
        File inBlockedFolder = devicePhoto("Blocked/b.png", Color.BLUE);
        File a = hide(inGoneFolder);
        File b = hide(inBlockedFolder);
        // Both original folders are removed after hiding. A one-byte file then takes Blocked's
        // place, so that folder cannot be created again.
        assertTrue(inGoneFolder.getParentFile().delete());
        assertTrue(inBlockedFolder.getParentFile().delete());
        write(inBlockedFolder.getParentFile(), new byte[] {1}); // a file where the folder was
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        select(screen, a);
        select(screen, b);
        screen.findViewById(R.id.restore).performClick();
        confirm();

        // The restore is finished once neither row remains.
        assertTrue(idleUntil(() -> rows("path").getCount() == 0));
        idle();
        assertTrue(inGoneFolder.exists());
        // b.png could not go back to its own place, so it lands in public folder 1.
        assertTrue(new File(FileVault.getPublicDir(1), "b.png").exists());
        String notice = app().getString(R.string.restore_to_default_sys_limit, FileVault.getPublicDir(1));
        // The dialog names that fallback folder.
        assertEquals(notice, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void selectModeNeedsASelectionSharesAtMostTenMegabytesAndBackLeavesIt() throws Exception {
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte over ten megabytes. hide only moves
        // bytes, so the file does not need to be a real image.
        File big = hide(write(new File(Environment.getExternalStorageDirectory(), "DCIM/big.png"), new byte[10 * 1024 * 1024 + 1]));
        PhotosShowActivity screen = open(PhotosShowActivity.class);
        screen.findViewById(R.id.RAB).performClick(); // "edit"
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_tools).getVisibility());
        // With nothing selected, each of the three buttons only shows the "select a photo" toast.
        for (int id : new int[] {R.id.delete, R.id.restore, R.id.sel_all}) {
            // The reset makes sure the toast read next comes from this click.
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            assertEquals(app().getString(R.string.pls_select_photo), ShadowToast.getTextOfLatestToast());
        }
        select(screen, big);
        screen.findViewById(R.id.sel_all).performClick();
        assertEquals(app().getString(R.string.share_file_too_large), ShadowToast.getTextOfLatestToast());
        // When the file is too large, no dialog is shown and the share never starts.
        assertNull(ShadowDialog.getLatestDialog());
        // Back leaves select mode, but not the activity.
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.edit_tools).getVisibility());
        assertFalse(screen.isFinishing());
        idle();
        // No activity was started, so nothing was shared.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(big.exists());
    }

    @Test
    public void cameraRemovesItsOwnGalleryCopyAndACancelledShotHidesNothing() throws Exception {
        TakePhotoToPrivacy camera = launch(TakePhotoToPrivacy.class);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        // The only file in public folder 1 is the output this launch prepared.
        File output = write(FileVault.getPublicDir(1).listFiles()[0], png(Color.GREEN));
        // Registered with the MediaStore like a camera app's own gallery copy, which the activity
        // is expected to delete.
        File copy = devicePhoto("DCIM/Camera/IMG_0001.png", Color.GREEN); // the camera app's own copy
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(idleUntil(camera::isFinishing));
        assertFalse(copy.exists());
        assertFalse(output.exists());
        assertEquals(1, rows("path").getCount());

        TakePhotoToPrivacy cancelled = launch(TakePhotoToPrivacy.class);
        // The cancelled shot is answered with the capture intent this launch started.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // The row count stays at 1: the cancelled shot added no row.
        assertEquals(1, rows("path").getCount());
    }

    // ---- helpers ----

    /** Long-presses (first) or taps (then) the cell showing the given vault file. */
    private static void select(PhotosShowActivity screen, File hidden) throws Exception {
        GridView grid = screen.findViewById(R.id.grid);
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter position is found by matching the photo's path in the screen's list.
            if (screen.photos.get(i).path.equals(hidden.getAbsolutePath())) at = i;
        }
        View cell = cell(grid, at);
        // Once select mode is on, a tap toggles the cell. Before that, a long press enters select
        // mode with that cell chosen.
        if (screen.findViewById(R.id.edit_tools).getVisibility() == View.VISIBLE) {
            cell.performClick();
        } else {
            cell.performLongClick();
        }
        // Idling lets the selection's view updates run before the next step.
        idle();
    }

    private static View cell(GridView grid, int position) throws Exception {
        View root = grid.getRootView();
        // Robolectric performs no layout of its own. Measuring and laying out the root at exactly
        // 720 × 1280 makes the grid create its cell views.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        idle();
        // Child views exist only for visible rows, so the index is shifted by the first visible
        // position: position 3 with the first visible at 0 is child 3.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static int shownColour(View cell) throws Exception {
        ImageView icon = cell.findViewById(R.id.icon);
        // An exact class match tells the decoded bitmap apart from the loading image.
        assertTrue(idleUntil(() -> icon.getDrawable().getClass() == BitmapDrawable.class)); // no longer the loading image
        return colourOf(icon);
    }

    /** Moves a device file into the vault as the app does, returning the vault file. */
    private static File hide(File file) {
        // The device path is passed both as the item's path and as its restore path. hidePhoto
        // then changes path to the vault file, which is returned below.
        com.valvatec.model.MediaItem item = new com.valvatec.model.MediaItem(0, -1, 1, 0, file.getName(), 0,
                file.getAbsolutePath(), 0, file.length(), System.nanoTime(), file.getAbsolutePath());
        // The user name chosen here decides which user's vault folder the file goes into.
        item.userId = new AppPreferences(app()).getUserName();
        assertTrue(new FileVault(app()).hidePhoto(item));
        return new File(item.path);
    }

    /** A photo on external storage, also listed in the MediaStore (newest last). */
    private static File devicePhoto(String relative, int colour) throws Exception {
        // The file is written as a PNG of the given colour and then registered with the image/png
        // MIME type.
        return DeviceMedia.add(write(new File(Environment.getExternalStorageDirectory(), relative), png(colour)), "image/png", 0);
    }

    private static Cursor rows(String... columns) {
        SQLiteDatabase db = DatabaseManager.getInstance(app()).getDatabase();
        // The filter is the preference user name, not the user id, so rows hidden under another
        // name are not counted.
        return db.query(DatabaseManager.FILE_TABLE, columns, "user_id=?", new String[] {new AppPreferences(app()).getUserName()}, null, null, null);
    }

    private static byte[] get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // The whole response body is read, so it can be compared byte for byte.
            return in.readAllBytes();
        }
    }
}
