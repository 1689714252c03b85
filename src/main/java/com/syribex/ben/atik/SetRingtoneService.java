/*
 * Handles one intent at a time on the IntentService worker thread, so the blocking network and
 * file work in onHandleIntent is kept off the main thread. onHandleIntent opens the source through
 * openTrack, fills the media-store columns, and then takes one of two paths by API level: on
 * Android 10 and later it inserts the row first and writes through the content resolver; before
 * that it writes the file into the public folder and then inserts a row that points at it.
 * getDirectoryForType picks the folder for both paths, and copy moves the bytes and closes both
 * streams. The result broadcast has the default category and carries no extras.
 */
package com.syribex.ben.atik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it (an asset
 * from its playlist folder, or a remote file) into the shared folder for that kind of sound
 * (Ringtones, Notifications, Alarms), registers the copy with the media store as that kind of
 * sound and sets it as the default for the type. Broadcasts
 * RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = "com.syribex.ben.atik.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.syribex.ben.atik.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.syribex.ben.atik.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.syribex.ben.atik.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.syribex.ben.atik.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action, so any exception before the last step leaves it unchanged;
        // only a completed setActualDefaultRingtoneUri switches it.
        String action = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means a ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // The copy is named after the last segment of the track's URI; for example, a uri
            // ending in /songs/bell.mp3 gives bell.mp3. That name also feeds the MIME type guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The track is opened before any media-store row exists, so an unreadable source fails
            // before anything is inserted or written.
            InputStream in = openTrack(item, folder);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess works only from the file extension and gives null for an extension it
            // doesn't know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each of the three known types sets exactly one of these flags, matching the type
            // passed to setActualDefaultRingtoneUri below.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // from Android 10 the media store writes the shared folder itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The relative path is the folder name with a trailing slash; for example, a
                // notification gives Notifications/.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryForType(type) + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert can return null; copy is then skipped and the null check below turns the
                // refusal into an error.
                if (uri != null) {
                    // copy closes both the media-store output stream and the track stream.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
                // mkdirs runs only when the folder is missing; if it fails, the request ends with
                // an IOException and the error broadcast.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Can't create " + dir);
                }
                // A file of the same name already in that folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Android 10 the row points at the copy through its absolute path, which
                // already exists at this point.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // On Android 10 and later a refused insert skips copy, so the track stream is still
            // open here and is closed before throwing.
            if (uri == null) {
                in.close();
                throw new IOException("Media store refused " + name);
            }

            // Changes only the default for this one type; the other sound types keep theirs.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            // Every failure ends here, including a missing AUDIO_ITEM extra, which fails on
            // item.uri; the error broadcast then goes out.
            Log.e(TAG, "Unable to set the sound", e);
        }

        // Exactly one broadcast is sent per intent, success or failure, so a receiver registered
        // for both actions always gets an answer.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Any type other than notification or alarm, the ringtone type included, goes to the Ringtones
     * folder.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // an asset's uri is its file name inside the playlist folder
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String fileName = item.uri;
            // A null or empty folder opens the asset from the assets root; otherwise, for example,
            // folder pl1 and uri bell.mp3 open pl1/bell.mp3.
            if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        }
        // Any other track is read straight from its URI with URL.openStream on this worker thread.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Moves up to 8192 bytes per pass until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The finally closes the output first and then the input, even when a read or write
            // has failed.
            out.close();
            in.close();
        }
    }
}
