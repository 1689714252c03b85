/*
 * Checks how Audio169242_PlaylistManager loads, expands and saves the playlist, by listening to
 * its broadcasts and inspecting the saved JSON file and the activity's list. setUp starts the
 * sample radio on port 8000 and registers a receiver that records each broadcast's action suffix
 * plus its STATUS extra, for example "PLAYLIST_NOT_LOADED NOT_FOUND". Each test starts the
 * activity through start, which runs the host so the manager's intents are processed, and then
 * compares the recorded sequence of events. The last test exercises Playlist's manual stepping
 * directly.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager: the activity asks Audio169242_PlaylistManager to load the saved
 * playlist, expand it from the resources (the radio stand-in serves the M3U link) and save it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is shared by the manager's broadcast actions; the receiver strips it so events
     * read as the bare action name.
     */
    private static final String BROADCAST = "com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.";
    private static final String STATUS = "com.syribex.ben.atik.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list in arrival order, and tests clear it between starts.
     */
    private final List<String> events = new ArrayList<>();
    private RadioServer radio;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        // The radio is null when the port is already taken, and in that case tearDown skips
        // stopping it.
        radio = ServiceHost.startSampleRadio();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + a);
        }
        // Every category of an intent must appear in the filter, so the default category is added
        // to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(STATUS);
                // For example, the ERROR action with status ERROR_LOADING is recorded as "ERROR
                // ERROR_LOADING"; without a status only the suffix is kept.
                events.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
        host = new ServiceHost(AudioService.class);
    }

    @After
    public void tearDown() {
        if (radio != null) {
            radio.stop();
        }
    }

    /**
     * Builds the activity through its full lifecycle and runs the host, so the manager's load,
     * expand and save finish before this returns.
     */
    private Audio169242 start() {
        Audio169242 activity = Robolectric.buildActivity(Audio169242.class).setup().get();
        host.run();
        return activity;
    }

    private File savedFile() {
        return new File(app.getFilesDir(), "Audio169242_playlist.json");
    }

    private static MenuItem refreshItem(Audio169242 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoads() {
        // On a first start there is no saved file, so the manager reports NOT_FOUND, expands the
        // playlist from resources and saves it.
        assertFalse(savedFile().exists());
        Audio169242 activity = start();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist p = Audio169242_PlaylistManager.getCurrentPlaylist();
        List<String> uris = new ArrayList<>();
        for (AudioItem a : p.items) {
            uris.add(a.type + " " + a.uri);
        }
        // the M3U link is replaced by the live stream and the download it names
        assertEquals(Arrays.asList("ASSET sample_tone.wav", "REMOTE http://localhost:8000/tone.wav",
                "LIVE_STREAM http://localhost:8000/live", "LIVE_STREAM http://localhost:8000/live",
                "REMOTE http://localhost:8000/tone.wav"), uris);
        assertEquals("Audio169242/playlist_642252_631726_169242", p.folder);
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(savedFile().exists());

        // A second start soon after finds the fresh file and loads it without expanding.
        events.clear();
        Audio169242 second = start();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void staleFileExpandsAgain() throws IOException {
        // 25 * 3600 * 1000 ms is 25 hours. A file with that timestamp is treated as stale and
        // expanded again, so the freshness limit lies below 25 hours.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        try (FileOutputStream out = new FileOutputStream(savedFile())) {
            out.write(("{\"timestamp\":" + dayAndHourAgo + ",\"playlist\":{\"id\":\"old\",\"items\":[]}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void refreshShowsProgressUntilExpanded() {
        Audio169242 activity = start();
        events.clear();
        // While the refresh runs, the item shows a progress action view; the view is removed once
        // PLAYLIST_EXPANDED arrives.
        activity.onOptionsItemSelected(refreshItem(activity));
        assertNotNull(refreshItem(activity).getActionView());

        host.run();
        assertEquals("PLAYLIST_EXPANDED", events.get(0));
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void expansionErrorHidesProgress() {
        Audio169242 activity = start();
        events.clear();
        activity.onOptionsItemSelected(refreshItem(activity));
        // the manager finds no playlist to expand
        Audio169242_PlaylistManager.setCurrentPlaylist(null);

        // The current playlist is cleared before the host delivers the refresh intent, so
        // expansion fails; the failure must still remove the progress view.
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), events);
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void emptyFileNameGivesErrorLoading() {
        // The load action is built from the broadcast prefix by replacing "broadcast." with
        // "action.LOAD". It is sent straight to the manager with an empty FILENAME.
        Intent load = new Intent(BROADCAST.replace("broadcast.", "action.LOAD"), null, app, Audio169242_PlaylistManager.class);
        load.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME", "");
        app.startService(load);
        host.run();

        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), events);
        // The error status is also persisted and can be read back through readStatus.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio169242_PlaylistManager.readStatus(app));
    }

    /** Track ends are PlaybackTest's; a manual step moves on whatever the repeat mode. */
    @Test
    public void manualStepsWrapAround() {
        // The list has three asset tracks with empty descriptions, so index 2 is the last.
        Playlist p = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                        new String[] {"asset", "asset", "asset"})
                .build();
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // Even under ONE_TRACK, a manual next from the last track wraps to 0 instead of repeating,
        // and previous from 0 wraps to 2; the same wrap holds with repeat off.
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
    }
}
