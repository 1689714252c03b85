/*
 * Tests the track info dialog that the activity opens from a track's context menu. Setup builds
 * the activity through an ActivityController, kept so it can be recreated, and waits for a
 * playlist of at least three tracks. trackInfo resets toasts, selects the context entry and runs
 * the host until the activity sets showingTrackInfo or a toast appears, then returns the latest
 * dialog, so success and error paths share one wait. The static helpers contextItem, playlist and
 * index are also used by RingtoneShareTest. Server status is checked against a RadioServer on a
 * free port and through IcyStreamReader.parse directly.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Track info from the track context menu: a live stream's server status from the radio
 * stand-in's 7.html, a file's tags, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private ServiceHost host;
    private ActivityController<Audio169242> controller;
    private Audio169242 activity;

    @Before
    public void openPlayer() {
        host = new ServiceHost(AudioService.class);
        controller = Robolectric.buildActivity(Audio169242.class).setup();
        activity = controller.get();
        // playlist returns null until the adapter exists, so both checks are needed.
        host.runUntil(() -> playlist(activity) != null && playlist(activity).size() >= 3);
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Port 0 takes any free port, which avoids a clash with whatever holds the sample port.
        RadioServer radio = RadioServer.start(0);
        String live = "http://localhost:" + radio.getPort() + "/live";
        // Opening the live stream and reading one byte makes one listener, which the status then
        // shows as Listeners: 1.
        try (InputStream listener = new URL(live).openStream()) {
            listener.read();
            Dialog dialog = trackInfo(liveStreamAt(live));
            // The title shows the track name, a blank line, then the stream title the server
            // reports.
            assertEquals("Radio Live\n\nsample_tone.wav", text(dialog, R.id.title_text));
            assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                    text(dialog, R.id.shoutcast_text));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void assetShowsTitleAndDescriptionWithoutServerLines() {
        assertFileInfo(trackInfo(index(activity, AudioItem.Type.ASSET)), "Sample Tone", "A short tone shipped with the app.");
    }

    @Test
    public void assetInfoStillLoadingIsShownAfterRotating() {
        activity.onContextItemSelected(contextItem(activity, index(activity, AudioItem.Type.ASSET), R.string.audio_context_menu_track_info));
        // recreate destroys and rebuilds the activity while the info is still loading.
        activity = controller.recreate().get();
        // the system prepares the restored progress dialog again, before the playlist is loaded;
        // Robolectric keeps no managed dialogs to restore, so it is shown here
        activity.showDialog(3);
        host.runUntil(() -> activity.showingTrackInfo || ShadowToast.getLatestToast() != null);
        assertFileInfo(ShadowDialog.getLatestDialog(), "Sample Tone", "A short tone shipped with the app.");
    }

    @Test
    public void readableRemoteFileShowsTitleAndDescriptionWithoutServerLines() {
        String tone = "http://localhost:8000/tone.wav";
        int remote = index(activity, AudioItem.Type.REMOTE);
        // A retriever that throws for the remote source produces the error toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tone), new IllegalArgumentException("unreadable"));
        trackInfo(remote);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());

        // With a TITLE tag added, the dialog still shows the playlist's own title rather than the
        // tag.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Tag");
        assertFileInfo(trackInfo(remote), "Radio Tone Download", "The same tone, downloaded from the radio server.");
    }

    @Test
    public void statusPageTitleKeepsItsCommasAndOtherPagesAreRefused() {
        // The body's fields are split on commas in the order current, status, peak, max, unique,
        // bitrate, and the rest is kept whole as the title, so its comma survives.
        MetadataInfo m = IcyStreamReader.parse("<HTML><BODY>3,1,5,32,2,128,Artist - Song, Part 2</BODY></HTML>");
        assertEquals("3 1 5 32 2 128 Artist - Song, Part 2", m.currentListeners + " " + m.serverStatus + " "
                + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        // A body without the comma-separated fields parses to null.
        assertNull(IcyStreamReader.parse("<html><body>Server is busy</body></html>"));
    }

    @Test
    public void unreachableServerGivesTheErrorAndIsNotAskedAgain() throws IOException {
        String unreachable;
        // The socket closes on leaving the block, so nothing listens on its port afterwards.
        try (ServerSocket closedAfterwards = new ServerSocket(0)) {
            unreachable = "http://localhost:" + closedAfterwards.getLocalPort() + "/live";
        }
        int live = liveStreamAt(unreachable);
        trackInfo(live);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
        // The failing URL is remembered in lastBadHtml. A second request therefore skips the
        // server and shows the dialog with the status line hidden.
        assertEquals(unreachable, activity.lastBadHtml);

        Dialog dialog = trackInfo(live);
        assertEquals("Radio Live", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void noSelectedTrackGivesItsToast() {
        // Showing the dialog directly, without choosing a track, produces the no-track toast once
        // the main looper runs.
        activity.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("No track is selected", ShadowToast.getTextOfLatestToast());
    }

    private Dialog trackInfo(int index) {
        // Toasts are reset first so the wait ends on this request's toast rather than an earlier
        // one.
        ShadowToast.reset();
        activity.onContextItemSelected(contextItem(activity, index, R.string.audio_context_menu_track_info));
        host.runUntil(() -> activity.showingTrackInfo || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** What the dialog shows for a file: the track's own title and description, no server lines. */
    private static void assertFileInfo(Dialog dialog, String title, String description) {
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Points the live stream track at uri: the README's radio stand-in may hold the sample data's port. */
    private int liveStreamAt(String uri) {
        int index = index(activity, AudioItem.Type.LIVE_STREAM);
        // The item's uri is rewritten in place in the list's own playlist.
        playlist(activity).getItem(index).uri = uri;
        return index;
    }

    /** The entry of a track's context menu, as the playlist row builds it on a long press. */
    static MenuItem contextItem(Audio169242 activity, int index, int title) {
        // The menu is built by calling the activity's onCreateTrackContextMenu directly. Entries
        // are matched by displayed title, and the test fails when none matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry " + activity.getString(title));
    }

    static Playlist playlist(Audio169242 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The result is null until the list's adapter is set.
        return (adapter != null ? adapter.playlist : null);
    }

    /**
     * Returns the first track of the given type; the test fails when the playlist has none.
     */
    static int index(Audio169242 activity, AudioItem.Type type) {
        Playlist playlist = playlist(activity);
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
