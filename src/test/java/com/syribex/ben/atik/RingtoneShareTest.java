/*
 * Exercises the track context menu's ringtone, notification, alarm and share entries and the
 * options menu's share entry, with SetRingtoneService and AudioService run by ServiceHost. Setup
 * reports external storage as mounted, fixes each track at 75 seconds and waits for a playlist of
 * at least three tracks. select finds the first track of a type, builds its context menu through
 * TrackInfoTest.contextItem, picks the entry by title and runs the host. Results are read back
 * from RingtoneManager, the media content provider, started activities and the application's
 * recorded broadcasts.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Ringtone, notification and alarm sounds and Share from the track context menu and the options
 * menu, with SetRingtoneService run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Audio169242 activity;

    @Before
    public void openPlayer() {
        // Storage is reported as mounted; the ringtone test later finds its copy under the
        // ringtones directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        host = new ServiceHost(AudioService.class);
        activity = Robolectric.buildActivity(Audio169242.class).setup().get();
        host.runUntil(() -> TrackInfoTest.playlist(activity) != null && TrackInfoTest.playlist(activity).size() >= 3);
    }

    @Test
    public void ringtoneFromTheAssetBecomesTheDefault() throws Exception {
        // The permission is granted up front so no request interrupts the flow;
        // deniedStoragePermissionSetsNothing covers the other branch.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(AudioItem.Type.ASSET, R.string.audio_context_menu_ringtone);
        host.run();

        // The default ringtone's URI is queried for its file path and IS_RINGTONE flag. The copy
        // must sit in a directory named DIRECTORY_RINGTONES and match the sample file byte for
        // byte.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File copy = new File(c.getString(0));
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertArrayEquals(Files.readAllBytes(Paths.get(RadioServer.DEFAULT_FILE)), Files.readAllBytes(copy.toPath()));
            assertEquals(1, c.getInt(1));
        }
        // The service announces success with its RINGTONE_SET broadcast.
        assertEquals("com.syribex.ben.atik.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void shareFromTheContextMenuSendsTheTrack() {
        // Share needs no permission or service: the activity starts an ACTION_SEND whose text
        // joins a fixed prefix, the title and the URI.
        select(AudioItem.Type.REMOTE, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Radio Tone Download http://localhost:8000/tone.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Live streams are refused with a toast before anything starts, so no service intent is
        // queued.
        select(AudioItem.Type.LIVE_STREAM, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        select(AudioItem.Type.ASSET, R.string.audio_context_menu_notification_sound);
        // No permission is granted here, so the activity requests it. Answering DENIED must leave
        // the notification sound unset and send no SetRingtoneService broadcast.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(lastBroadcast());
    }

    @Test
    public void optionsMenuShareUsesTheServiceNowPlayingText() {
        int remote = TrackInfoTest.index(activity, AudioItem.Type.REMOTE);
        // an artist would show in the playlist's text, not in the service's now-playing text
        TrackInfoTest.playlist(activity).getItem(remote).artist = "Tone Band";
        // The artist is set on the playlist item so that a text built from the playlist would
        // differ. Matching the text without the artist shows that the share uses the service's
        // now-playing text.
        activity.onTrackSelected(remote);
        host.run();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Radio Tone Download http://localhost:8000/tone.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void select(AudioItem.Type type, int title) {
        int index = TrackInfoTest.index(activity, type);
        activity.onContextItemSelected(TrackInfoTest.contextItem(activity, index, title));
        host.run();
    }

    /**
     * Scans the recorded broadcasts newest first and returns the latest SetRingtoneService action,
     * or null when none was sent.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith("com.syribex.ben.atik.SetRingtoneService.")) {
                return sent.get(i).getAction();
            }
        }
        return null;
    }
}
