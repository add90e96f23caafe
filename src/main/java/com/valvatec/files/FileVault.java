/*
 * Moves media files into a per-user folder on external storage and back out, transforming only the
 * first 64 bytes of each file through AesUtil with the static cryptoKey taken from the current
 * MediaManager session. Hiding first tries a rename plus an in-place header rewrite, and falls
 * back to a full copy that transforms the first 64-byte block; restoring reverses the same two
 * paths, then removes the database row and passes the restored path to
 * MediaThumbnails.scanMediaFile. Vault files are named by hide time plus an encrypted name, and
 * "_e" rotation markers, "_t" temp names and "_o" names sit beside them. scanType rebuilds
 * database rows for vault files the database lacks by parsing those names. cryptoKey is shared
 * static state, so a constructor or reloadSession call must set it before the static helpers rely
 * on it.
 */
package com.valvatec.files;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.FileDao;
import com.valvatec.model.MediaItem;
import com.valvatec.model.MediaManager;
import com.valvatec.util.AesUtil;
import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.util.PasswordHasher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;

public class FileVault {
    /**
     * Static and overwritten by every constructor and every reloadSession call, so all instances
     * and static helpers use the key of the most recently created session.
     */
    public static String cryptoKey = "test";
    /**
     * Chunk size used by encryptFile and decryptFile for everything after the first 64-byte block.
     */
    private static int bufferSize = 8 * 1024;
    private Context appContext;
    private FileDao database;
    private MediaThumbnails extraStore;
    private MediaManager session;

    public FileVault(Context context) {
        appContext = context.getApplicationContext();
        database = new FileDao(context);
        extraStore = new MediaThumbnails(context);
        session = MediaManager.create(context);
        cryptoKey = session.userKey;
    }

    /**
     * Later getTypeDir lookups through session.userKey, and every static helper through cryptoKey,
     * use the values from this new session.
     */
    public final void reloadSession() {
        session = MediaManager.create(appContext);
        cryptoKey = session.userKey;
    }

    public static File getVaultDir(Context context) {
        File result;
        // Below API 19 the vault root is a fixed folder under the external storage root, created
        // with a single mkdir.
        if (Build.VERSION.SDK_INT < 19) {
            File root = Environment.getExternalStorageDirectory();
            result = new File(root, "system/.m/");
            if (!result.exists()) {
                result.mkdir();
            }
        } else {
            // On API 19 and up the app-specific external ".m" folder is used; when that call
            // returns null, the app's files folder is built by hand under the external storage
            // root, without the ".m" part.
            result = context.getExternalFilesDir(".m/");
            if (result == null) {
                File root = Environment.getExternalStorageDirectory();
                result = new File(root, "/Android/data/" + context.getPackageName() + "/files/");
                if (!result.exists()) {
                    result.mkdirs();
                }
            }
        }
        return result;
    }

    /**
     * Builds vaultDir/dbName/subFolder and creates each level as needed; callers pass
     * session.userKey as dbName. Type 1 is what moveIntoVault uses and type 2 what hideVideo uses.
     * Any other type leaves subFolder empty, so the dbName folder itself is returned; for example
     * type 5 with dbName "u1" gives vaultDir/u1.
     */
    public static File getTypeDir(String dbName, int mediaType, Context context) {
        String subFolder = "";
        if (mediaType == 1) {
            subFolder = ".i";
        } else if (mediaType == 2) {
            subFolder = ".v";
        } else if (mediaType == 3) {
            subFolder = ".o";
        } else if (mediaType == 4) {
            subFolder = ".s";
        }
        File typeDir = new File(getVaultDir(context), dbName);
        if (!typeDir.exists()) {
            typeDir.mkdirs();
        }
        File baseDir = new File(typeDir, subFolder);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir;
    }

    /**
     * Restore target under the public Pictures folder for types 1 to 3, created on demand; any
     * other type returns null without touching storage.
     */
    public static File getPublicDir(int mediaType) {
        String name = null;
        if (mediaType == 1) {
            name = "m_p";
        } else if (mediaType == 2) {
            name = "m_v";
        } else if (mediaType == 3) {
            name = "m_o";
        } else {
            return null;
        }
        File typeDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        if (!typeDir.exists()) {
            typeDir.mkdirs();
        }
        return typeDir;
    }

    /**
     * The row is inserted and the old path scanned only after moveIntoVault reports success, so a
     * failed move leaves the database unchanged.
     */
    public final boolean hidePhoto(MediaItem item) {
        boolean result;
        if (moveIntoVault(item)) {
            database.insert(item);
            extraStore.scanMediaFile(item.originalPath);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean moveIntoVault(MediaItem item) {
        boolean flag = true;
        // The same millisecond value becomes hideTime and the file name prefix, which
        // createItemFromFile later parses back into hideTime.
        long id = System.currentTimeMillis();
        item.hideTime = id;
        File targetFolder = getTypeDir(session.userKey, 1, appContext);
        File dest = new File(targetFolder, buildFileName(id, item.name));
        String originalPath = item.path;
        String destPath = dest.getAbsolutePath();
        // Runs while the file still sits at its original path, because the rotation is read from
        // the source; the marker is named after the destination.
        writeMarker(originalPath, destPath);
        File original = new File(originalPath);
        File modified = new File(destPath);
        boolean renamed;
        if (original.renameTo(modified)) {
            // After a successful rename the header is read from the new location, transformed and
            // written back in place. If writeHeader rejects it, for example because the file is
            // shorter than 64 bytes, the file is renamed back so the copy fallback starts from the
            // untouched original.
            if (writeHeader(destPath, readEncryptedHeader(destPath, cryptoKey))) {
                renamed = true;
            } else {
                modified.renameTo(original);
                renamed = false;
            }
        } else {
            renamed = false;
        }
        if (renamed) {
            // originalPath keeps the pre-hide location so restoreItem can put the file back where
            // it came from.
            item.originalPath = item.path;
            item.path = dest.getAbsolutePath();
        } else if (encryptFile(item.path, dest.getAbsolutePath())) {
            // Fall back to writing an encrypted copy when the file cannot be moved
            item.originalPath = item.path;
            item.path = dest.getAbsolutePath();
            // The source is deleted only after the transformed copy was fully written.
            new File(item.originalPath).delete();
        } else {
            flag = false;
        }
        return flag;
    }

    public final void saveItems(ArrayList<MediaItem> items) {
        database.insertAll(items);
    }

    public final void clearExtra(MediaItem item) {
        extraStore.scanMediaFile(item.originalPath);
    }

    /**
     * Removes the vault file, its "_o" form and its "_t" and "_e" sidecars, ignoring each delete
     * result; only the number of database rows removed decides the return value.
     */
    public final boolean deleteItem(MediaItem item) {
        File src = new File(item.path);
        src.delete();
        src = new File(getHiddenPath(item.path));
        src.delete();
        deleteSidecars(item.path);
        int rowId = database.delete(item);
        return rowId > 0;
    }

    public final boolean restoreItem(MediaItem item) {
        boolean decryptFile;
        File restorePath;
        // With no recorded origin the photo goes to the public type-1 folder under its name;
        // otherwise the original parent folders are recreated if they were removed.
        if (TextUtils.isEmpty(item.originalPath)) {
            restorePath = new File(getPublicDir(1), item.name);
        } else {
            restorePath = new File(item.originalPath);
            if (!restorePath.getParentFile().exists()) {
                restorePath.getParentFile().mkdirs();
            }
        }
        File cryptFile = new File(item.path);
        // The cheap rename with an in-place header restore is tried first; only when it fails is
        // the slower decrypting copy made.
        if (renameWithHeader(item.path, restorePath.getAbsolutePath())) {
            decryptFile = true;
        } else {
            decryptFile = decryptFile(item.path, restorePath.getAbsolutePath());
        }
        if (decryptFile) {
            // After a successful rename nothing remains at item.path, so this delete only matters
            // after the copy path.
            cryptFile.delete();
            database.delete(item);
            extraStore.scanMediaFile(restorePath.getAbsolutePath());
        }
        return decryptFile;
    }

    /**
     * Same two-step restore as restoreItem, but always into the public type-1 folder, whatever
     * originalPath holds.
     */
    public final boolean restoreToPictures(MediaItem item) {
        boolean decryptFile;
        File restorePath = new File(getPublicDir(1), item.name);
        File cryptFile = new File(item.path);
        if (renameWithHeader(item.path, restorePath.getAbsolutePath())) {
            decryptFile = true;
        } else {
            decryptFile = decryptFile(item.path, restorePath.getAbsolutePath());
        }
        if (decryptFile) {
            cryptFile.delete();
            database.delete(item);
            extraStore.scanMediaFile(restorePath.getAbsolutePath());
        }
        return decryptFile;
    }

    /**
     * Videos take only the move-plus-header route, with no copying fallback and no rotation
     * marker, and hideTime and the file name share one timestamp.
     */
    public final boolean hideVideo(MediaItem item) {
        boolean result = false;
        long timestamp = System.currentTimeMillis();
        item.hideTime = timestamp;
        File vaultDeleteFolder = getTypeDir(session.userKey, 2, appContext);
        File cryptFile = new File(vaultDeleteFolder, buildFileName(timestamp, item.name));
        String cryptPath = cryptFile.getAbsolutePath();
        // CommonUtils.moveFile takes the destination first and the source second, as the reverse
        // call below shows.
        if (CommonUtils.moveFile(cryptFile, new File(item.path))) {
            if (writeHeader(cryptPath, readEncryptedHeader(cryptPath, cryptoKey))) {
                item.originalPath = item.path;
                item.path = cryptFile.getAbsolutePath();
                // The source is deleted after the move, and the media scan runs only once the old
                // path is really gone.
                new File(item.originalPath).delete();
                database.insert(item);
                if (!new File(item.originalPath).exists()) {
                    extraStore.scanMediaFile(item.originalPath);
                }
                result = true;
            } else {
                // Move the file back when its header could not be encrypted
                CommonUtils.moveFile(new File(item.path), cryptFile);
            }
        }
        return result;
    }

    /**
     * The move result alone decides the return value and the cleanup; the header at the restored
     * path is rewritten with the decrypting transform after the move.
     */
    public final boolean restoreVideo(MediaItem item) {
        File restorePath;
        if (TextUtils.isEmpty(item.originalPath)) {
            restorePath = new File(getPublicDir(2), item.name);
        } else {
            restorePath = new File(item.originalPath);
            if (!restorePath.getParentFile().exists()) {
                restorePath.getParentFile().mkdirs();
            }
        }
        File fromFile = new File(item.path);
        boolean result = CommonUtils.moveFile(restorePath, fromFile);
        if (result) {
            byte[] oldHeader = readDecryptedHeader(restorePath.getAbsolutePath(), cryptoKey);
            writeHeader(restorePath.getAbsolutePath(), oldHeader);
            fromFile.delete();
            database.delete(item);
            extraStore.scanMediaFile(restorePath.getAbsolutePath());
        }
        return result;
    }

    /**
     * Same as restoreVideo but always into the public type-2 folder, ignoring originalPath.
     */
    public final boolean restoreVideoFile(MediaItem item) {
        File restorePath = new File(getPublicDir(2), item.name);
        File fromFile = new File(item.path);
        boolean result = CommonUtils.moveFile(restorePath, fromFile);
        if (result) {
            byte[] oldHeader = readDecryptedHeader(restorePath.getAbsolutePath(), cryptoKey);
            writeHeader(restorePath.getAbsolutePath(), oldHeader);
            fromFile.delete();
            database.delete(item);
            extraStore.scanMediaFile(restorePath.getAbsolutePath());
        }
        return result;
    }

    /**
     * Reads with one read call into a zero-filled 64-byte block; if the file is missing, shorter,
     * or the read returns fewer bytes, the remaining bytes stay zero and the block is still
     * decrypted with the given key.
     */
    public static byte[] readDecryptedHeader(String path, String cryptoKey) {
        byte[] block = new byte[64];
        File cryptFile = new File(path);
        FileInputStream reader = null;
        try {
            reader = new FileInputStream(cryptFile);
            reader.read(block);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return AesUtil.decryptEcb(block, cryptoKey);
    }

    /**
     * Mirror of readDecryptedHeader that applies the encrypting transform to the first 64 bytes
     * read from the file.
     */
    private static byte[] readEncryptedHeader(String path, String cryptoKey) {
        byte[] block = new byte[64];
        File fromFile = new File(path);
        FileInputStream reader = null;
        try {
            reader = new FileInputStream(fromFile);
            reader.read(block);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return AesUtil.encryptEcb(block, cryptoKey);
    }

    // Only the first 64 bytes are encrypted; the rest is copied unchanged.
    private static boolean encryptFile(String from, String to) {
        // writeMarker returns early when the "_e" marker already exists, so the call in
        // moveIntoVault and this one write it only once.
        writeMarker(from, to);
        Logger2.d("dev", "encryptFile start");
        File dest = new File(to);
        File src = new File(from);
        FileOutputStream writer = null;
        FileInputStream reader = null;
        boolean result = false;
        try {
            writer = new FileOutputStream(dest);
            reader = new FileInputStream(src);
            byte[] buffer = new byte[64];
            int length;
            int index = 0;
            while ((length = reader.read(buffer)) != -1) {
                // Only a full first read of 64 bytes is transformed; a file shorter than that is
                // copied unchanged. The buffer then grows to bufferSize, so a 100-byte file yields
                // one transformed 64-byte block followed by 36 raw bytes.
                if (index == 0 && length == 64) {
                    writer.write(AesUtil.encryptEcb(buffer, cryptoKey));
                    buffer = new byte[bufferSize];
                } else {
                    writer.write(buffer, 0, length);
                }
                index++;
            }
            writer.flush();
            writer.close();
            reader.close();
            // Reached only when every write and both closes finished without an IOException.
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger2.d("dev", "encryptFile done");
        return result;
    }

    // Stores the image rotation next to the vault file in a "_e" file.
    private static void writeMarker(String from, String to) {
        FileWriter markerWriter = null;
        // An existing marker is kept, and when no rotation degrees are found nothing is written,
        // so readMarkerValue then yields 0.
        File dest = new File(to + "_e");
        if (dest.exists()) {
            return;
        }
        String degrees = CommonUtils.getExifRotationDegrees(from);
        if (TextUtils.isEmpty(degrees)) {
            return;
        }
        try {
            markerWriter = new FileWriter(dest);
            markerWriter.write(degrees);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (markerWriter != null) {
                try {
                    markerWriter.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Parses the first line of path + "_e" as an int; a missing marker, an empty line or
     * non-numeric text all give 0.
     */
    public static int readMarkerValue(String path) {
        int result = 0;
        File markerFile = new File(path + "_e");
        if (markerFile.exists()) {
            BufferedReader reader = null;
            String value = null;
            try {
                reader = new BufferedReader(new FileReader(markerFile));
                value = reader.readLine();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        result = Integer.parseInt(value);
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    reader.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
        }
        return result;
    }

    // Overwrites the first 64 bytes of the file in place.
    private static boolean writeHeader(String path, byte[] newBytes) {
        // Only exactly 64 bytes are accepted, so a failed header transform returns false instead
        // of writing part of a header.
        if (newBytes == null || 64 != newBytes.length) {
            return false;
        }
        RandomAccessFile writer = null;
        FileChannel channel = null;
        try {
            writer = new RandomAccessFile(path, "rw");
            // Files shorter than 64 bytes are closed and left untouched, since the 64-byte mapping
            // below would reach past their end.
            if (writer.length() < 64) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
            channel = writer.getChannel();
            // Maps exactly the first 64 bytes read-write, and force() pushes the change to storage
            // before returning; the finally block closes the channel and the file on every path.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 64);
            for (int k = 0; k < 64; k++) {
                buffer.put(k, newBytes[k]);
            }
            buffer.force();
            buffer.clear();
            return true;
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Mirror of encryptFile that applies the decrypting transform to a full first 64-byte block
     * and copies the rest as is.
     */
    private static boolean decryptFile(String from, String to) {
        boolean result = false;
        Logger2.d("dev", "decryptFile start");
        File dest = new File(to);
        File src = new File(from);
        FileOutputStream writer = null;
        FileInputStream reader = null;
        try {
            writer = new FileOutputStream(dest);
            reader = new FileInputStream(src);
            byte[] buffer = new byte[64];
            int length;
            int index = 0;
            while ((length = reader.read(buffer)) != -1) {
                if (index == 0 && length == 64) {
                    writer.write(AesUtil.decryptEcb(buffer, cryptoKey));
                    buffer = new byte[bufferSize];
                } else {
                    writer.write(buffer, 0, length);
                }
                index++;
            }
            writer.flush();
            writer.close();
            reader.close();
            result = true;
            // Once the plain copy exists, the source's "_e" marker is deleted along with the vault
            // entry it belonged to.
            File markerFile = new File(from + "_e");
            markerFile.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        Logger2.d("dev", "decryptFile done");
        return result;
    }

    /**
     * Renames first and restores the header at the new path; on success the old marker is removed.
     * If the header cannot be written, the file is renamed back and false lets the caller fall
     * back to decryptFile.
     */
    private static boolean renameWithHeader(String from, String to) {
        File fromFile = new File(from);
        File toFile = new File(to);
        if (fromFile.renameTo(toFile)) {
            byte[] newHeader = readDecryptedHeader(to, cryptoKey);
            if (writeHeader(to, newHeader)) {
                File marker = new File(from + "_e");
                marker.delete();
                return true;
            }
            toFile.renameTo(fromFile);
        }
        return false;
    }

    // Local file for a downloaded image URL, named by the URL's md5 under the thumbnail folder.
    public static String getCachePath(String url) {
        return new File(MediaThumbnails.thumbnailDir, PasswordHasher.md5(url)).getAbsolutePath();
    }

    /**
     * Suffix for temporary sidecars; scanType skips names ending in "_t", and deleteSidecars
     * removes them.
     */
    public static String getTempPath(String fileName) {
        return fileName + "_t";
    }

    /**
     * Applies the encrypting transform in place to the first 64 bytes of whatever path it is
     * given; unmarkHidden uses it after renaming a file back.
     */
    public static void writeTempHeader(String tempPath) {
        byte[] encryptedHeader = readEncryptedHeader(tempPath, cryptoKey);
        writeHeader(tempPath, encryptedHeader);
    }

    /**
     * Applies the decrypting transform in place; markHidden uses it once the file carries the "_o"
     * name.
     */
    public static void restoreHeader(String from) {
        byte[] oldHeader = readDecryptedHeader(from, cryptoKey);
        writeHeader(from, oldHeader);
    }

    public static void deleteSidecars(String path) {
        File sidecar = new File(getTempPath(path));
        sidecar.delete();
        sidecar = new File(path + "_e");
        sidecar.delete();
    }

    /**
     * Renames a vault file to its "_o" form and restores its plain header there, which lets
     * scanType read video duration from it. If the "_o" file already exists nothing is renamed and
     * true is returned.
     */
    public static boolean markHidden(String fileName) {
        boolean result = true;
        String hiddenName = getHiddenPath(fileName);
        File src = new File(fileName);
        File dst = new File(hiddenName);
        if (!dst.exists()) {
            result = src.renameTo(dst);
            if (result) {
                restoreHeader(hiddenName);
            }
        }
        return result;
    }

    /**
     * Reverses markHidden by renaming to the name without "_o" and transforming the header again;
     * when the source does not exist it returns true without doing anything.
     */
    public static boolean unmarkHidden(String fileName) {
        boolean result = true;
        String unhiddenName = getUnhiddenPath(fileName);
        File src = new File(fileName);
        if (src.exists()) {
            result = src.renameTo(new File(unhiddenName));
            if (result) {
                writeTempHeader(unhiddenName);
            }
        }
        return result;
    }

    public static String getHiddenPath(String fileName) {
        return fileName + "_o";
    }

    /**
     * Strips a trailing "_o", so "1234_abcd_o" becomes "1234_abcd"; empty input and names without
     * that suffix give "".
     */
    private static String getUnhiddenPath(String hiddenName) {
        if (TextUtils.isEmpty(hiddenName)) {
            return "";
        }
        return !hiddenName.endsWith("_o") ? "" : hiddenName.substring(0, hiddenName.length() - 2);
    }

    public static String buildFileName(long timestamp, String rawName) {
        String safeName = rawName;
        // Keeps only the last 105 characters of long names before they are encrypted into the file
        // name.
        if (safeName.length() > 105) {
            safeName = safeName.substring(safeName.length() - 105);
        }
        // Gives "<timestamp>_<encrypted name>", for example "1234_" plus the encryptHex output.
        // scanType expects two underscore-separated parts here, or three with an "_o" suffix.
        String result = timestamp + "_" + AesUtil.encryptHex(safeName, cryptoKey);
        result.length();
        return result;
    }

    public final void scanAllTypes() {
        // Holds the class lock, so only one scan runs at a time across all instances. Only types 1
        // to 3 are scanned; the type-4 folder never is.
        synchronized (FileVault.class) {
            new AppPreferences(appContext);
            scanType(1);
            scanType(2);
            scanType(3);
        }
    }

    // Registers vault files that are missing from the database.
    private void scanType(int type) {
        File baseDir = getTypeDir(session.userKey, type, appContext);
        File[] files = baseDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // Paths already registered for this type and user; plain vault files listed here are
        // skipped.
        HashSet<String> knownPaths = database.queryPathsByType(type, session.userId);
        for (File child : files) {
            MediaItem item;
            String name = child.getName();
            boolean isValid = true;
            if (TextUtils.isEmpty(name)) {
                isValid = false;
            } else if (name.endsWith("_e") || name.endsWith("_t")) {
                isValid = false;
            } else {
                String[] parts = name.split("_");
                if (parts == null) {
                    isValid = false;
                } else if (parts.length >= 2 && parts.length <= 3) {
                    String pattern = "[0-9]*";
                    isValid = parts[0].matches(pattern);
                } else {
                    isValid = false;
                }
            }
            if (isValid) {
                long duration = 0;
                if (!child.getName().endsWith("_o")) {
                    if (knownPaths.contains(child.getAbsolutePath())) {
                        continue;
                    }
                    // For an unregistered video, the file briefly takes its "_o" form with a plain
                    // header so its duration can be read, then is switched back.
                    item = createItemFromFile(child.getAbsolutePath());
                    if (type == 2) {
                        String hiddenPath = FileVault.getHiddenPath(item.path);
                        boolean hidden = markHidden(item.path);
                        if (hidden) {
                            item.duration = MediaThumbnails.getVideoDuration(hiddenPath);
                            unmarkHidden(hiddenPath);
                        }
                    }
                } else {
                    if (type == 2) {
                        // Duration is read while the "_o" file still has its plain header, before
                        // unmarkHidden renames it and transforms the header again.
                        duration = MediaThumbnails.getVideoDuration(child.getAbsolutePath());
                    }
                    String originalPath = getUnhiddenPath(child.getAbsolutePath());
                    isValid = FileVault.unmarkHidden(child.getAbsolutePath());
                    // Skipped when the rename back fails or when its restored path is already
                    // registered.
                    if (!isValid || knownPaths.contains(originalPath)) {
                        continue;
                    }
                    item = createItemFromFile(originalPath);
                    item.duration = duration;
                }
                if (item != null) {
                    item.type = type;
                    item.userId = session.userId;
                    database.insert(item);
                }
            }
        }
    }

    /**
     * Rebuilds a row from the vault file alone: hideTime from the numeric prefix, the name by
     * decrypting the second part with the session key, and date and size from the file's
     * lastModified time and length.
     */
    private MediaItem createItemFromFile(String path) {
        MediaItem item = new MediaItem(path);
        File target = new File(path);
        String[] parts = target.getName().split("_");
        item.hideTime = Long.parseLong(parts[0]);
        item.dateTaken = target.lastModified();
        item.status = 0;
        item.size = target.length();
        String decrypted = AesUtil.decryptHex(parts[1], session.userKey);
        item.name = decrypted;
        return item;
    }

    /**
     * Reads the header decrypted with cryptoKey, encrypts it again under a separate fixed key
     * string, and writes it back in place; the return value is writeHeader's result.
     */
    public static boolean writeMaskedHeader(String path) {
        byte[] encryptHeader = readDecryptedHeader(path, cryptoKey);
        encryptHeader = AesUtil.encryptEcb(encryptHeader, "MASK_KEY_PLACEHOLDER");
        return writeHeader(path, encryptHeader);
    }
}
