/*
 * Drives the Audio169242 activity's views and menus against a real AudioService that ServiceHost
 * creates, binds and runs, then checks both the service's state and what the screen shows. Setup
 * fixes every track's duration at LENGTH through the shadow media player. It builds the service
 * before the activity and waits until the list has at least three rows and the service holds a
 * playlist. Each test clicks or selects something, then calls host.run so started intents and
 * loopers settle before it asserts. idle advances the main looper's clock so timed work, such as a
 * track's end or the paused time blinking, can fire.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback through the activity and AudioService, run by ServiceHost. Every track lasts 75 s
 * for Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every track lasts this many milliseconds: 75000 ms shows as 1:15 in time_total and is the
     * seek bar's maximum, and idling this long carries a track to its end.
     */
    private static final int LENGTH = 75000;

    private ServiceHost host;
    private Audio169242 activity;
    private AudioService service;

    @Before
    public void openPlayer() {
        // This must be set before any player is prepared; without it the shadow player has no
        // duration for the sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The host is built before the activity so that the activity's bindService is answered
        // with this service's own binder.
        host = new ServiceHost(AudioService.class);
        service = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio169242.class).setup().get();
        // The playlist arrives through background work, so this waits within the host's ten-second
        // limit; three rows are enough for tests that click rows 0 and 1.
        host.runUntil(() -> list().getChildCount() >= 3 && service.getPlaylist() != null);
    }

    @Test
    public void controlsDriveTheService() {
        // Row 0 is the asset track. The click only queues work, so host.run delivers it before the
        // asserts.
        list().getChildAt(0).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Sample Tone", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Half-second steps show time_current blinking while paused: it is hidden after 500 ms and
        // shown again 500 ms later.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Next from index 0 reaches the downloaded track, which the service reports as both
        // playing and streaming.
        click(R.id.next);
        assertEquals("Radio Tone Download", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Radio Tone Download", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Sample Tone", service.getCurrentItem().title);

        // Stop is reached through the toolbar menu rather than a view; afterwards the title clears
        // and the time resets to 0:00.
        menu().performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void refreshWhilePlayingKeepsTheCurrentTrack() {
        // Row 1 plays, then refresh reloads the playlist. The current index must survive at 1 with
        // its row still bold, and next must still move on to index 2.
        list().getChildAt(1).performClick();
        host.run();
        menu().performIdentifierAction(R.id.refresh, 0);
        host.run();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(Typeface.BOLD, ((TextView) list().getChildAt(1)).getTypeface().getStyle());
        click(R.id.next);
        assertEquals("Radio Live", service.getCurrentItem().title);
    }

    @Test
    public void repeatOneTrackReplaysIt() {
        // From the starting mode, one click on the repeat indicator selects repeating one track,
        // as the toast and icon checks in indicatorsAndMenusSetSaveAndShowTheModes confirm.
        click(R.id.indicator_repeat);
        int last = service.getPlaylist().size() - 1;
        playToEnd(last);
        assertEquals(last, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // A position below LENGTH shows that the track restarted rather than staying at its end.
        assertTrue(service.getCurrentPosition() < LENGTH);
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() {
        menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        // With repeat all, the end of the last track wraps playback to index 0.
        playToEnd(service.getPlaylist().size() - 1);
        assertEquals("Sample Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        // The default repeat mode is off: the end of track 0 moves to 1, but the end of the last
        // track stops the service and clears the title.
        playToEnd(0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        playToEnd(service.getPlaylist().size() - 1);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        // Shuffle is turned on so the service follows shuffleOrder. The order is then overwritten
        // with the reversed indices, for example 4,3,2,1,0 for a five-track list, so each expected
        // step differs from sequential order.
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            order.add(i);
        }
        Collections.reverse(order);
        playlist.shuffleOrder = order;
        // Ending order[0] must advance to order[1], and a manual next must advance to order[2];
        // sequential play would go the other way.
        playToEnd(order.get(0));
        assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void indicatorsAndMenusSetSaveAndShowTheModes() {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The tint before the click is kept so the test can tell that turning shuffle on changes
        // it.
        Object offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // The mode is saved as the enum name under PLAYLIST_MODE in the activity's preferences
        // file.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // A second click moves repeat on from one track to all tracks.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Menu menu = menu();
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        // onPrepareOptionsMenu is called directly so the check marks reflect the modes the menu
        // actions just set.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void seekBarSeeksTheTrack() {
        list().getChildAt(0).performClick();
        host.run();
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        // The listener is called as if the user dragged the bar (fromUser true) to 30000 ms.
        // host.run lets the service seek before the position, the progress and 0:30 are checked.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // Preparing this source throws, so selecting row 1 leaves the service stopped and the
        // title reports the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/tone.wav"),
                new IOException("unreachable"));
        list().getChildAt(1).performClick();
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Radio Tone Download", text(R.id.track_title));
    }

    /**
     * Selects a track through the activity and confirms it plays. It then idles the main looper
     * for one full track length so completion fires, and runs the host again so the service's
     * reaction to the end settles.
     */
    private void playToEnd(int index) {
        activity.onTrackSelected(index);
        host.run();
        assertTrue(service.isPlaying());
        idle(LENGTH);
        host.run();
    }

    /**
     * The host runs after the click so whatever the click starts is delivered before the caller
     * asserts.
     */
    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    /**
     * Advances the main looper's clock, firing every delayed message that falls due within millis.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Reads the preferences file the activity saves its modes to; the result is null when the key
     * was never written.
     */
    private String prefs(String key) {
        return activity.getSharedPreferences("com.syribex.ben.atik.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
