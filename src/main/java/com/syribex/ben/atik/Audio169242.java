/*
 * Shows one audio playlist with transport controls and hands playback to a bound AudioService,
 * while Audio169242_PlaylistManager loads, expands and saves that playlist as a started service.
 * Playlists pass to and from the manager through its static current-playlist field, and the
 * manager answers with broadcasts that PlaylistManagerReceiver turns into the activity's playlist
 * and, through syncServicePlaylist, the service's playlist. Commands go to the service as intents
 * built from its own action strings, and its state and position broadcasts drive the seek bar, the
 * play/pause buttons and the blinking time. Receivers and the service binding exist from onStart
 * to onStop, and shuffle and repeat modes live in shared preferences.
 */
package com.syribex.ben.atik;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control button wired in onCreate, and as the adapter's
 * listener for taps (onTrackSelected) and long-press menus (onCreateTrackContextMenu). The track
 * index chosen in the list reaches the menu handlers as the menu item id.
 */
public class Audio169242 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" tag.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker =
            new AndromoActivity.ParentActivityChecker();

    /**
     * Ids for the managed dialogs. A track-info request first shows DIALOG_GETTING_TRACK_INFO,
     * whose onPrepareDialog starts the metadata load; showTrackInfo then removes it and shows
     * DIALOG_TRACK_INFO with the results.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value serves as the stored pendingPermissionType and as the request code passed to
     * requestPermissions, so onRequestPermissionsResult can tell which kind of sound to set. These
     * codes share values with some MENU_TRACK_* groups, but the two sets are matched in separate
     * switches and never mixed.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    // context menu group IDs
    private static final int MENU_TRACK_RINGTONE = 1;
    /**
     * Each constant is a menu group id that selects the action; the item id of the same menu entry
     * carries the track index. onCreateTrackContextMenu adds only the info, ringtone,
     * notification, alarm and share groups; onContextItemSelected also handles the cache and
     * playback groups.
     */
    private static final int MENU_TRACK_NOTIFICATION_SOUND = 2;
    private static final int MENU_TRACK_ALARM_SOUND = 3;
    private static final int MENU_TRACK_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_TRACK_CACHE_AND_PLAY = 11;
    private static final int MENU_TRACK_CACHE = 12;
    private static final int MENU_TRACK_CACHE_ABORT = 13;
    private static final int MENU_TRACK_PLAY = 14;
    private static final int MENU_TRACK_PLAY_CACHED = 15;
    private static final int MENU_TRACK_PAUSE = 16;
    private static final int MENU_TRACK_STOP = 17;
    private static final int MENU_TRACK_RESTART = 18;
    private static final int MENU_TRACK_DELETE_CACHED = 19;

    // saved preferences keys
    private static final String PREFS_NAME = "com.syribex.ben.atik.AudioActivity";
    /**
     * Both keys hold enum constant names (for example "SHUFFLE" or "ALL_TRACKS") in the PREFS_NAME
     * file, and the getters read them back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when
     * no entry matches. It is passed to ActivityTitles.getTitle when share text falls back to the
     * activity title.
     */
    int activityIndex = -1;

    /**
     * Carry a ringtone request across the write-settings screen, the rationale dialog and the
     * permission callback, since those steps return asynchronously. Both are reset to -1 whenever
     * a request finishes, is refused or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; almost every caller null-checks it
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Filled through cacheConnection; callers fall back to sending intents to AudioCacheService
     * when cacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // used for showing metadata information
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied when the
     * dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo, survive recreation through the saved
     * instance state, and are read by onPrepareDialog; an empty or null value hides that section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means a load is pending: onCreate
     * uses it to skip the cached playlist, and it is cleared when the load succeeds, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml compares against it.
     * Marked volatile because it is written from a task listener callback and read elsewhere.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the track list comes through the playlist manager
     * rather than being built directly from resources; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu; null when the menu has not been built or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can show it once the menu is built; also saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or cancel;
     * saved across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;

    // the playlist shown in this activity
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistTask pendingTask;

    /**
     * The seek bar and title view are looked up lazily and dropped in onStop, so they are found
     * again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether to blank the title on stop.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for controls; both start with the same value and are replaced by applyThemeColors from
     * the toolbar theme or a swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set before bindService so onStart does not bind again while a connection
     * is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate which context menu entries are offered and whether the matching actions run;
     * showShareAction decides whether the toolbar share item stays.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // toggled by the blink task while playback is paused
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;

    protected RecyclerView playlistView;

    /**
     * Receives the two SetRingtoneService result actions while registered between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syribex.ben.atik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syribex.ben.atik.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Turns the playlist manager's broadcasts into changes of the activity's playlist, the list
     * view, the mode indicators and the service playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the new playlist to the service if it has none
                // or is holding this same playlist
                boolean updateService = true;
                // Decided before the playlist field is replaced, so it compares against the old
                // activity playlist. Case by case: no service gives false; a service with no
                // playlist gives true; a service holding the same playlist gives true; a service
                // on another playlist gives false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // The saved modes are read before adopting the loaded playlist, so the user's
                // stored shuffle and repeat choices win over whatever the loaded file carried.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();

                // we replace the previous playlist in the activity
                Playlist p = Audio169242_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;

                    // Lets the service keep its current track in the newly loaded copy, which must
                    // happen before the list is redrawn and the service is given the playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted playlist back through the manager so the stored copy
                    // carries the current modes.
                    savePlaylist();

                    // updateService can only be true with a non-null audioService, so no further
                    // null check is needed here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // update the seek bar with the current track etc
                    updateSeekBar();

                    // if it's paused start blinking again so the user knows
                    // something is set up
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the track
                // resources; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the explicit save because
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // is hidden even when no playlist was published.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();

                Playlist p = Audio169242_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.syribex.ben.atik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other string; only ERROR_EXPANDING currently needs
                    // the progress indicator hidden.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING : {
                            hideRefreshProgress();
                            break;
                        }
                        default : {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts from AudioService, but only while the service holds this
     * activity's playlist, so events for another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.syribex.ben.atik.broadcast.STATE_CHANGED".equals(action)) {
                    // read state changed
                    String stateText = intent.getStringExtra("com.syribex.ben.atik.extra.STATE");
                    intent.getIntExtra("com.syribex.ben.atik.extra.PLAYER_TYPE", 0);

                    // The state extra must name an AudioService.State constant; valueOf rejects
                    // anything else.
                    AudioService.State state = AudioService.State.valueOf(stateText);
                    switch (state) {
                        case Preparing: {
                            // use the service's title text
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing counts as playing for the buttons, so the pause button
                            // appears while the track loads.
                            updatePlayPauseButtons(true);

                            // turn off blinking
                            stopBlinking();

                            // the track is being prepared, so reset the slider
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        }
                        case Stopped: {
                            // onStop nulls seekBar, so a Stopped event that arrives before
                            // updateSeekBar runs again looks it up here.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // turn off blinking
                            stopBlinking();

                            // clear out the title text, unless it's set to a
                            // no track message
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                        case Playing: {
                            // update the seekbar with the current track details
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // turn off blinking
                            stopBlinking();

                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);

                            // turn on blinking
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // repaint playlist
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syribex.ben.atik.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same unit as the seek bar maximum set from
                        // getDuration, and TimeFormatter turns it into the elapsed-time text.
                        int position = intent.getIntExtra("com.syribex.ben.atik.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.syribex.ben.atik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // set the text of the current or next track
                    String text = intent.getStringExtra("com.syribex.ben.atik.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message. When the service is stopped, any
                    // other text is blanked unless the title already shows no_track; for example,
                    // while stopped with the title "Song A", an incoming "Song B" becomes "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // once the player was stopped, keep the title empty
                        // unless it shows the no track message
                        if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.syribex.ben.atik.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.syribex.ben.atik.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.syribex.ben.atik.extra.ERROR_MESSAGE");
                    // A null message leaves the current title in place.
                    if (text != null) {
                        // show the supplied error message in place of the title
                        setTrackTitle(text);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // runs when binding to the audio service and hands it the
    // activity's playlist if it doesn't already hold one
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Adopts the bound service and reconciles playlists: a service with no playlist, or an
        // empty one, is given the activity's playlist; a service already holding the same playlist
        // has its object adopted so both sides share one current index; a service holding a
        // different playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before playlist adoption; updateSeekBar only enables the bar when
            // isServicePlayingPlaylist already holds.
            updateSeekBar();
            // if it's paused start blinking so the user knows
            // something is set up
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // if the service has no playlist give it ours; if it holds
                // the same playlist adopt the service's copy
                if (p != null && p.size() != 0) {
                    // With the same playlist, the service's copy replaces the activity's and the
                    // adapter is pointed at it, so list markers and the service's current index
                    // stay in step.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // A refresh that was waiting for the service now starts the first track.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * When connected, points the cache service at this activity's cache file. With nothing loaded
     * the file is loaded at once; with another file loaded, that file is saved and the new name is
     * left in pendingFileName; with the same file loaded, pendingFileName is cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() { // not bound

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            String cacheFileName = "Audio169242_cache.dat";
            if (cacheFileName.length() > 0) {
                // load the cache file if none is current; if another one is
                // current, save it and remember the new file name
                if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                    cacheService.loadCache(cacheFileName);
                } else {
                    if (!cacheFileName.equals(cacheService.loadedFileName)) {
                        cacheService.pendingFileName = cacheFileName;
                        cacheService.saveCache(cacheService.loadedFileName);
                    } else {
                        cacheService.pendingFileName = "";
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }

    };

    /**
     * Each run flips the current-time view: timeVisible holds the state to apply next. Starting
     * from false, the first run hides the view and sets true, and the next run shows it again.
     * startBlinking and stopBlinking control posting through the task's handler, interval and
     * running flag.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }

    });

    /**
     * Polls the service once a second and moves the seek bar and elapsed-time text. It reposts
     * itself only while the service reports playing, so the chain ends on pause, stop, or when
     * seekBar or audioService is null. A position of -1 means none is known, and the time shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update the seekbar to match the track's progress
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // as long as it's playing repeat
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Background pass that reconciles cache records with the files on storage, the network state
     * and the player state. It returns true when any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Must be assigned before execute, since both background and completion code reach the
         * playlist, services and list through it.
         */
        Audio169242 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Two loops: with a service, each cached track also gets its queued download restarted,
         * stale PLAYING or STREAMING marks reset, and the service's current track marked; without
         * a service, only the cached-file check runs. The loops stop early once the task is
         * cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean listUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Mounted read-only still counts, since checking that a file exists needs only
                // reading.
                boolean cacheExists = Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean networkAvailable = NetworkChecker.isConnected();

                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise an empty item stands in so no track counts as current.
                    boolean trackPlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (trackPlaylistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            // check if this is the track being played
                            boolean currentFile = false;
                            // URIs are normalized and compared ignoring case, so two forms of one
                            // address that differ only in letter case still count as the playing
                            // track.
                            if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
                                String first = AudioItem.normalizeUri(track.uri);
                                String second = AudioItem.normalizeUri(currentTrack.uri);
                                currentFile = first.equalsIgnoreCase(second);
                            }

                            // only do these ops if the file is in the cache
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // make sure any items flagged as cached really exist in cache
                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheExists) {
                                        cached = isCachedFilePresent(activity, uri);
                                    }
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        listUpdated = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads resume only when the network is up, and live
                                // streams and non-cacheable tracks are never downloaded.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    // restart a queued download now that the network is available
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is left over from earlier playback and
                                    // becomes STOPPED.
                                    if (!trackPlaylistIsCurrent || !currentFile) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }

                            // show the playing or paused state for the currently active file
                            if (trackPlaylistIsCurrent && currentFile) {
                                if (activity.audioService.isPlaying()) {
                                    // see if it's also streaming
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        listUpdated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        listUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track to mark, so only the cached-file
                    // check runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean cached = false;
                                    if (cacheExists) {
                                        cached = isCachedFilePresent(activity, uri);
                                    }
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        listUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return listUpdated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw when cancelled or when nothing changed.
            if (!isCancelled() && result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes from the shared static checker for the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Same array that onCreate scans to find activityIndex.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls, finds this activity's index, restores saved state, then obtains the
     * playlist. An expandable playlist is requested from the manager unless it is already loading;
     * a fixed playlist is built here directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio169242_activity_title);

        // Inflates the music controls into the stub; when the layout has no stub, the later
        // lookups simply find no buttons and skip them.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the ID from its own layout instead of taking
        // the stub's.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used without a null check; fixed
        // size lets it skip relayout when only item contents change.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this activity's position in activity_000_classes. Each entry is prefixed with the
        // package name, so "Audio169242" matches "com.syribex.ben.atik.Audio169242". If nothing
        // matches, the index stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String activityPackageName = getPackageName() + ".";

            int size = activityClasses.length;
            int i = 0;
            for (; i < size; i++) {
                String activityClassName = activityPackageName + activityClasses[i];
                if (currentClassName.equals(activityClassName)) {
                    break;
                }
            }
            if (i != size) {
                activityIndex = i;
            } else {
                activityIndex = -1;
            }
        }

        // True when restoring into a pending or showing track-info dialog.
        boolean overrideLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            overrideLoad = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title text at once so it is visible before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is already loading, no new request is sent; a fresh start only
        // recomputes the expandable flag, and an expansion in progress shows the refresh spinner.
        if (!Audio169242_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // read the persisted playlist through the playlist manager; if it
                // can't be loaded the manager asks this activity to expand it
                long playlistCacheMillisecs = (!showingTrackInfo && !overrideLoad ? DateUtils.DAY_IN_MILLIS : 0L);

                loadPlaylist(playlistCacheMillisecs);
            } else {
                // a playlist is NOT expandable, so it is built once from the
                // track info in the app resources
                // A non-expandable playlist is built at once from four parallel resource arrays.
                // The storage path must match the one used in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storagePath = "Audio169242/playlist_642252_631726_169242";
                builder.inputType = Playlist.PlaylistBuilder.InputType.RESOURCE_ARRAYS;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio169242_track_files),
                        res.getStringArray(R.array.Audio169242_track_titles),
                        res.getStringArray(R.array.Audio169242_track_descriptions),
                        res.getStringArray(R.array.Audio169242_track_types)
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.createdByName = getClass().getName();
                playlist = builder.build();

                // A fixed playlist is ready at once, so the list is attached immediately instead
                // of waiting for a broadcast.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio169242_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad integration layout code
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // initialize rotation check
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // A missing default display leaves displayRotation at -1.
            displayRotation = display.getRotation();
        }

        // set theme colors
        applyThemeColors(-1);
    }

    // asks the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the saved playlist file, accepting a copy no older than
        // maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // handled only while playlistReceiver is registered.
        Intent intent = new Intent("com.syribex.ben.atik.Audio169242.PlaylistManager.action.LOAD", null,
                this, Audio169242_PlaylistManager.class);
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME",
                "Audio169242_playlist.json");
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    // asks the playlist manager to save the current playlist
    private void savePlaylist() {
        Intent intent = new Intent("com.syribex.ben.atik.Audio169242.PlaylistManager.action.SAVE", null,
                this, Audio169242_PlaylistManager.class);
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME",
                "Audio169242_playlist.json");
        // The manager takes the playlist from this static field, so it must be set before the
        // service is started.
        Audio169242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // runs when no saved playlist could be loaded, on restart and on a refresh
    private void expandPlaylist() {
        // Rebuilds the playlist from resources in the manager. A shell playlist with the shared
        // storage path and current modes is published through the static field; the manager fills
        // in tracks from the four resource arrays, saves the result and answers with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.syribex.ben.atik.Audio169242.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio169242_PlaylistManager.class);

        // create a playlist locally and set the basics, and leave filling
        // the actual track entries to the playlist manager service
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storagePath = "Audio169242/playlist_642252_631726_169242";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.createdByName = getClass().getName();
        Playlist p = builder.build();

        // the playlist is handed to the manager through a static field
        Audio169242_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169242_track_files);
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169242_track_titles);
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio169242_track_descriptions);
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio169242_track_types);

        // save the playlist after expanding
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME",
                "Audio169242_playlist.json");
        intent.putExtra("com.syribex.ben.atik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // show progress so the user knows something is going on
        showRefreshProgress();
    }

    /**
     * Storage-permission step of setting a sound. The type and index are stored first because the
     * grant arrives later in onRequestPermissionsResult. With the permission denied, a rationale
     * dialog may be shown before requesting; with it already granted, the sound is set at once.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user and then try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound kind to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio169242.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType
                                        );
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
            }
        } else {
            // permission already granted, go ahead and start the task
            switch (type) {
                case PERMISSION_RINGTONE : {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION_SOUND : {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM_SOUND : {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default : {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage-permission request using pendingTrackIndex, since the request code
     * carries only the sound type. An empty grantResults array, as when the request is
     * interrupted, sets nothing; the pending fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_SOUND : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reconnects the activity: reloads the player type, binds the audio service unless bound or
     * binding, registers the three receivers and refreshes the seek bar. Binding is asynchronous,
     * so updateSeekBar here works from whatever service reference remains from earlier.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // restore last setting from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syribex.ben.atik.audio.action.START", null,
                    this, AudioService.class);
            // The player type extra is fixed at 0 here, matching the play intent built in onClick.
            intent.putExtra("com.syribex.ben.atik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register for service events
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syribex.ben.atik.broadcast.STATE_CHANGED");
            filter.addAction("com.syribex.ben.atik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syribex.ben.atik.broadcast.POSITION_CHANGED");
            filter.addAction("com.syribex.ben.atik.broadcast.TRACK_CHANGED");
            filter.addAction("com.syribex.ben.atik.broadcast.ERROR");
            // The default category is added because the broadcasts are matched against this filter
            // including categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // register for ringtone set events
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syribex.ben.atik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syribex.ben.atik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register for playlist manager events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // update the seek bar with the current track details
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart: an EXPANDED status rebuilds from
        // resources, SAVED reloads a copy up to a day old, and any other status leaves the current
        // playlist.
        if (playlistExpandable) {
            // expand the playlist again if it was expanded, or load the
            // saved version if it was saved
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio169242_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the list's scroll position
        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up, in order: saves the expandable playlist unless the manager
     * is already saving, cancels the cache pass, unbinds, unregisters all three receivers, drops
     * the cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the manager is already saving it
        if (playlistExpandable) {
            if (!Audio169242_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // terminate caching process
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // handle closing service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister from service events
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister for set ringtone service
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister for playlist manager service events
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear the view references loaded when activity is started
        trackTitleView = null;
        // Dropped so updateSeekBar and setTrackTitle look them up again after a restart.
        seekBar = null;

        // end the refresh progress animation
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A still-running metadata load is cancelled so its listener does not act after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when a load is in progress, so its absence after restore
        // means none was pending.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll offset only while the info dialog is showing; otherwise the last
        // value stays in the field but is not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog until removeDialog drops
     * them. Track info inflates its own view into trackInfoView, and both closing paths clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        );
                dialog = b.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog m = (ProgressDialog) dialog;
                m.setMessage(getString(R.string.getting_track_info));
                m.setIndeterminate(true);
                m.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog abandons the load and removes the dialog so
                    // the next request creates a fresh one.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills the view from the trackInfo* fields; for
     * the progress dialog it starts the metadata load for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the no-title string, while each later section
                    // hides its heading, divider and text when its field is null or empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumView != null) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearView != null) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descrView = trackInfoView.findViewById(R.id.description_heading);
                View descrLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descrTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrView != null) {
                        descrView.setVisibility(View.VISIBLE);
                    }
                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.VISIBLE);
                    }
                    if (descrTextView != null) {
                        descrTextView.setText(trackInfoDescription);
                        descrTextView.setVisibility(View.VISIBLE);

                        // scroll to the position the user was last in
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after layout has measured the content; it
                        // is restored only when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrView != null) {
                        descrView.setVisibility(View.GONE);
                    }
                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.GONE);
                    }
                    if (descrTextView != null) {
                        descrTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                // Live streams are queried through StreamInfoTask unless their URI equals
                // lastBadHtml, in which case the dialog appears at once with empty metadata.
                // Because lastBadHtml changes only on another failure, a failed stream keeps
                // showing empty metadata.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask.Listener streamInfoListener = new StreamInfoTask.Listener() {

                            @Override
                            public void onMetadataReceiveResponse(MetadataInfo metadataInfo) {
                                showTrackInfo(trackItem, metadataInfo);
                            }

                            @Override
                            public void onMetadataReceiveError(Exception ex) {
                                // Remembers the failed URI and defers the dialog removal and toast
                                // to the handler, since this callback may arrive off the UI
                                // thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                lastBadHtml = trackItem.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            Toast.makeText(Audio169242.this,
                                                    getString(R.string.error_getting_track_info),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        };

                        // hold on to the task so the user can abandon the load
                        StreamInfoTask streamTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamTask;

                        // get the details on the track in the background
                        streamTask.execute(new String[] {
                                trackItem.uri
                        });
                    } else {
                        showTrackInfo(trackItem, MetadataInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    FileInfoTask.Listener fileInfoListener = new FileInfoTask.Listener() {

                        @Override
                        public void onMetadataReceiveResponse(MetadataInfo metadataInfo) {
                            showTrackInfo(trackItem, metadataInfo);
                        }

                        @Override
                        public void onMetadataReceiveError(Exception ex) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        Toast.makeText(Audio169242.this,
                                                getString(R.string.error_getting_track_info),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                    };

                    // hold on to the task so the user can abandon the load;
                    // asset files are read through a file descriptor
                    if (trackItem.isAsset()) {
                        // Packaged assets are opened as file descriptors from the app's assets; a
                        // playlist folder is prefixed, so folder "music" and uri "a.mp3" give
                        // "music/a.mp3".
                        AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            // After a rotation the dialog is prepared again before the
                            // activity's playlist is loaded; the manager's copy has its folder.
                            Playlist current = (playlist != null ? playlist : Audio169242_PlaylistManager.getCurrentPlaylist());
                            String folder = (current != null ? current.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(fileName)
                            });
                        } catch (IOException ioex) {
                            // A missing asset ends the load with a file-not-found toast naming the
                            // track.
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String message = getString(R.string.error_file_not_found,
                                                trackItem.title);
                                        Toast.makeText(Audio169242.this,
                                                message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {
                                trackItem.uri
                        });
                    }
                }
            } else {
                // With no pending item there is nothing to load, so the dialog is dropped and the
                // user told no track is selected.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(Audio169242.this,
                                    getString(R.string.error_no_selected_track),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items from the flags. A spinner requested before the
     * menu existed is shown now that refreshMenuItem is known; the base class then finishes
     * building the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem i = menu.findItem(R.id.share);
            if (i != null) {
                i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                i.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null; // might have been left from a previous call
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
     * reflects preferences even before any playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu submenu = group.getSubMenu();
            if (submenu != null) {
                // check the item of the active shuffle mode
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem i = submenu.findItem(itemId);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu submenu = group.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode m = getRepeatMode();
                switch (m) {
                    case OFF : {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK : {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default : {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem i = submenu.findItem(itemId);
                if (i != null) {
                    i.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing title and shareable URI, then the
            // playlist's current item, and falls back to the activity title when nothing else
            // gives text.
            case R.id.share : {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item2);
                    }
                }

                // fall back to the activity title
                if (text.length() == 0) {
                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, activityTitle);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                result = true;
                break;
            }
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Saves the scroll position first so refreshPlaylistView can restore it after the
            // expanded playlist arrives.
            case R.id.refresh : {
                // save the current position before refreshing
                savePlaylistPosition();

                expandPlaylist();

                result = true;
                break;
            }
            // The shuffle entries return false after changing the mode, so the base class is also
            // offered the item.
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off : {
                // can't do these if there's no playlist yet
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            }
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default : {
                result = false;
            }
        }

        // The base class handles the item only when this switch did not.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index set by onCreateTrackContextMenu and the group id is the
     * action; -1 ids go straight to the base class. Sound entries first need write-settings access
     * (otherwise the settings screen is requested) and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_RINGTONE : {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_RINGTONE, itemId);
                            break;
                        }
                        requestWriteSettings(PERMISSION_RINGTONE, itemId);
                    }
                    break;
                }
                case MENU_TRACK_NOTIFICATION_SOUND : {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestWriteSettings(PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                }
                case MENU_TRACK_ALARM_SOUND : {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_ALARM_SOUND, itemId);
                            break;
                        }
                        requestWriteSettings(PERMISSION_ALARM_SOUND, itemId);
                    }
                    break;
                }
                // Shares the long-pressed item's text, or the activity title when
                // buildNowPlayingText returns an empty string; a missing playlist or item gets an
                // error toast instead.
                case MENU_TRACK_SHARE : {
                    if (showShareOption) {
                        // fall back to the activity title if there is no text for the item
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(itemId);
                            if (aItem != null) {
                                String postContent = buildNowPlayingText(aItem);
                                if (postContent.length() == 0) {
                                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                                    postContent = getString(R.string.listening_to, activityTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, postContent);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    getString(R.string.error_no_playlist),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_TRACK_INFO : {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(itemId);
                        if (a != null) {
                            a.type.isLiveStream();

                            // The pending item must be set before showDialog, because
                            // onPrepareDialog reads it to start the load.
                            pendingTrackItem = a;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_TRACK_CACHE_AND_PLAY : {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(itemId);
                        if (a != null && a.isCacheable() && !a.type.isLiveStream()) {
                            // A connected cache service is called directly; otherwise the download
                            // is requested through an intent, with AUTOPLAY telling the service to
                            // play it once downloaded.
                            if (cacheService != null) {
                                cacheService.startDownload(a.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.syribex.ben.atik.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syribex.ben.atik.extra.FROM_URI", a.uri);
                            intent.putExtra("com.syribex.ben.atik.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_TRACK_CACHE : {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(itemId);
                        if (a != null && a.isCacheable() && !a.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(a.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.syribex.ben.atik.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syribex.ben.atik.extra.FROM_URI", a.uri);
                            intent.putExtra("com.syribex.ben.atik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_TRACK_CACHE_ABORT : {
                    if (playlist != null && cacheService != null) {
                        AudioItem a = playlist.getItem(itemId);
                        if (a != null) {
                            // cancel the download if it is running
                            AudioCacheService service = cacheService;
                            String uri = a.uri;
                            // Only an entry that is currently DOWNLOADING gets a cancel sent to
                            // FileDownloader; queued or finished entries are left.
                            if (service.store != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.store.getStatus(uri);
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.syribex.ben.atik.FileDownloader.action.CANCEL", null,
                                            service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.syribex.ben.atik.extra.FROM_URI", uri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_TRACK_PLAY : {
                    playTrack(itemId);
                    break;
                }
                case MENU_TRACK_PLAY_CACHED : {
                    playTrack(itemId);
                    break;
                }
                case MENU_TRACK_PAUSE : {
                    // only pause if it's the service's current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case MENU_TRACK_STOP : {
                    // only stop if it's the service's current track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case MENU_TRACK_RESTART : {
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        // The service's current track is rewound and its stored progress reset;
                        // any other track only has its stored progress reset, which needs the
                        // cache service. The list is redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // rewind the current track
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(itemId), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemId), 0);
                            listChanged = true;
                        } else {
                            listChanged = false;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_TRACK_DELETE_CACHED : {
                    if (playlist != null) {
                        AudioItem a = playlist.getItem(itemId);
                        if (a != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(a.uri);
                                break;
                            }
                            Intent intent = new Intent("com.syribex.ben.atik.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syribex.ben.atik.extra.FROM_URI", a.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default : {
                    // Unknown groups return the base result directly, skipping result = true.
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Runs from task listener callbacks, so it clears the task fields at once and posts the dialog
     * work to the UI handler. The title becomes "Title" plus a blank line and the stream title
     * when one exists; the status block lists online state, listener counts and bitrate only for
     * non-empty metadata. Artist, album and year are always cleared.
     */
    void showTrackInfo(AudioItem trackItem, MetadataInfo metadataInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final MetadataInfo m = metadataInfo;
            final AudioItem t = trackItem;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress dialog and store what was loaded
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    // Compared by reference with MetadataInfo.empty(), the value the callers pass
                    // when no metadata was fetched.
                    if (m != null && m != MetadataInfo.empty()) {
                        if (m.getStreamTitle().length() > 0) {
                            trackInfoTitle = t.title + nl + nl + m.getStreamTitle();
                        } else {
                            trackInfoTitle = t.title;
                        }
                        trackInfoShoutcast =
                                (m.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                nl + getString(R.string.metadata_current_listeners,
                                        m.currentListeners, m.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, m.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, m.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, m.bitrate);
                    } else {
                        trackInfoTitle = t.title;
                        trackInfoShoutcast = "";
                    }
                    // reset the fields which didn't come from the metadata
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = t.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // then show track info as we have already loaded what we need
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(t.uri);
                }
            });
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * both listeners, then restores the scroll position from the activity's own preferences. A
     * pending refresh starts track 0 only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaylistPosition; 0 is used before anything was saved.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // start the first track if a refresh is pending and the service is
        // stopped, or paused on another playlist
        if (pendingPlaylistRefresh && playlist != null && audioService != null) {
            Playlist tempPlaylist = audioService.getPlaylist();
            boolean audioServiceUpToDate = playlist.isSameAs(tempPlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !audioServiceUpToDate)
                    ) {
                playTrack(0);
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Builds the long-press menu with the track index as each entry's item id. The info entry
     * needs a real item; the ringtone entry also needs telephony, since setRingtoneFromItem
     * refuses ringtones without it.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem a = playlist.getItem(index);
            if (a != null) {
                menu.setHeaderTitle(a.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_TRACK_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_TRACK_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_TRACK_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(MENU_TRACK_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text wrapped in the listening_to string. Present fields follow the title in
     * parentheses in album, artist, year order, then a shareable URI. For title "Song", no album,
     * artist "Band", year "1999": "Song (Band, 1999)". Without a title only the URI is used, and a
     * null item gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem aItem) {
        String postContent = "";
        if (aItem != null) {
            String title = aItem.title;
            if (title != null && title.length() > 0) {
                // add whichever metadata fields are present in parentheses,
                // in the order album, artist, year
                postContent = title;
                String album = aItem.album;
                String artist = aItem.artist;
                String year = aItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String s = title + " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveArtist) {
                        s += artist;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    postContent = s + ")";
                }
                // add the URI where it can be shared
                if (aItem.hasShareableUri()) {
                    if (postContent.length() > 0) {
                        postContent += " ";
                    }
                    postContent += aItem.uri;
                }
            } else {
                // without a title only the URI is used
                if (aItem.uri != null && aItem.uri.length() > 0) {
                    postContent = aItem.uri;
                } else {
                    postContent = "";
                }
            }
        }
        return getString(R.string.listening_to, postContent);
    }

    @Override
    public void onTrackSelected(int index) {
        // the user tapped the item; play it
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Selects the track in the playlist and starts it in the service. The item is taken from the
     * adapter's playlist, and nothing is sent unless it exists and the service is connected. The
     * activity's playlist replaces the service's before the play intent, and an unbound service is
     * bound with that same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            // hand the activity's playlist to the service and play the track
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.syribex.ben.atik.extra.TRACK_INDEX",
                    index);
            startService(intent);

            // Cleared so updateSeekBar looks up the title view again and copies the service's new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playOrPause) {
        // Pause shows only when playback is active on this activity's playlist; otherwise play
        // shows, so exactly one of the two buttons is visible when both exist.
        boolean isCurrentTrack = (playOrPause && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play gives the service this playlist and its current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // hand the playlist to the service and play its current track
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syribex.ben.atik.extra.TRACK_INDEX",
                            (playlist != null ?
                            playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.syribex.ben.atik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // let the service skip if it's playing this playlist
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // just step the track playlist back
                    playlist.previous();

                    // tell the list to repaint
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // warn no tracks added yet
                    Toast toast = Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                // let the service skip if it's playing this playlist
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // just advance the track playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // tell the list to repaint
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // warn no tracks added yet
                    Toast toast = Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // toggle shuffle and tell the user the new state
                Playlist.ShuffleMode m = getShuffleMode();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle the repeat mode
                Playlist.RepeatMode m = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (m) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default : {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sequential resets the icon and uses the inactive tint; shuffle keeps the drawable and only
     * switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode m) {
        ImageButton iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (m) {
                case SEQUENTIAL : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE : {
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon and ends tinted
     * activeColor, so only the tint tells it apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode m) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (m) {
                case OFF : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String text) {
        // set the cached title and update the text
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The running flag makes repeated calls post the blink only once until stopBlinking clears it.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            BlinkTask task = blinkTask;
            if (!task.running) {
                task.handler.postDelayed(task.blinkRunnable, task.intervalMillis);
                task.running = true;
            }
        }
    }

    /**
     * Removes the pending blink and leaves the time visible; does nothing when the time view has
     * not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            BlinkTask task = blinkTask;
            task.handler.removeCallbacks(task.blinkRunnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // checks that the cached file for the URI still exists
    private static boolean isCachedFilePresent(Audio169242 activity, String uri) {
        // Static so CacheSyncTask can call it with its activity; a disconnected cache service or
        // empty URI counts as not present.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * A null URI counts as not new; any other URI is new unless it equals lastBadHtml, so with
     * lastBadHtml null every non-null URI is new.
     */
    private boolean isNewHtml(String newHtml) {
        // true if the URI differs from the last one that failed
        boolean isNew = false;

        if (newHtml != null) {
            isNew = !newHtml.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * False without a service or playlist; otherwise defers to Playlist.isSameAs against the
     * service's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    // hands a newly loaded playlist to the service, keeping the service's
    // current track selected in the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded playlist while keeping its current track. A service
        // without a playlist simply receives it. Otherwise, when the activity's playlist does not
        // match the service's field by field, the service must still hold the same playlist as
        // newPlaylist, or the method returns without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist activityPlaylist = playlist;
                boolean samePlaylist;
                // Callers assign newPlaylist to the playlist field before calling, so this
                // compares the service's playlist with the new one, by identity or across all
                // listed fields.
                if (activityPlaylist == servicePlaylist) {
                    samePlaylist = true;
                } else if (activityPlaylist instanceof Playlist) {
                    samePlaylist = ObjectUtils.equal(servicePlaylist.source, activityPlaylist.source)
                            && ObjectUtils.equal(servicePlaylist.path, activityPlaylist.path)
                            && ObjectUtils.equal(servicePlaylist.creator, activityPlaylist.creator)
                            && ObjectUtils.equal(servicePlaylist.folder, activityPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.format, activityPlaylist.format)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.label, activityPlaylist.label)
                            && ObjectUtils.equal(servicePlaylist.items, activityPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder);
                } else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item the service is
                    // playing. Otherwise the item is searched in the new list, first with equals
                    // and then by URI ignoring case; for example, service on index 3 of an older
                    // copy whose item now sits at 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist,
                        // first by the item and then by its URI
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (current.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = current.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one past the new list's end leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live player state so saved state and list markers match the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings screen for
     * this package with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettings(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syribex.ben.atik"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Resumes a sound request after the write-settings screen. Only code 50 is handled: with
     * access granted and both pending values set, the storage-permission step follows; without
     * access the request is dropped. A track index of 0 is valid, so only -1 counts as unset.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives;
     * back or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to both playlists, stores it and optionally announces it. The
     * service's playlist copies the activity's shuffle order when sizes match or it is empty; for
     * example, a 10-entry order fits 10 items, but 12 items get their own shuffle. commit writes
     * the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode m, String toastMessage) {
        // set the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = m;
            if (m == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the activity playlist's shuffle order if it fits the
                // service playlist, otherwise shuffle it separately
                boolean setFromPlaylist = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (p.items == null || p.items.size() == 0
                            ||
                            playlist.shuffleOrder.size() == p.items.size()) {
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        setFromPlaylist = true;
                    }
                }
                if (!setFromPlaylist) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(m);

        // save the mode change
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, m.name());
                ed.commit();
            }
        }

        // show the mode change to the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through its own setter, while the activity's playlist field is
     * set directly; the stored value is what getRepeatMode later returns.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String toastMessage) {
        // set the repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(m);
        }
        if (playlist != null) {
            playlist.repeatMode = m;
        }
        updateRepeatIndicator(m);

        // save the mode change
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, m.name());
                ed.commit();
            }
        }

        // show the mode change to the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when nothing was saved; valueOf throws for a
     * name that is not a constant. The playlist and service fallbacks are reached only without a
     * preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode m = null;

        // read the saved mode; sequential by default
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String order = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            m = Playlist.ShuffleMode.valueOf(order);
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = null;

        // read the saved mode; off by default
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String order = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            m = Playlist.RepeatMode.valueOf(order);
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Re-finds the seek bar and enables it only while the service plays this playlist. The maximum
     * comes from the duration, elapsed and total times from the current position and duration
     * (with -1 shown as 0:00), and the poll restarts if playing. A fresh listener seeks the
     * service only for user drags.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // set the current track's title if the view isn't loaded yet
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // Play/pause visibility follows the service's playing state, so a paused track
                // shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager m = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so only an explicit PHONE_TYPE_NONE
        // disables ringtone options.
        return (m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item available the spinner replaces its view at once and nothing stays
     * pending; otherwise progressActive records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Also clears a pending request, so a spinner never appears after the work has finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state and current track, in the activity's own preferences file that
     * refreshPlaylistView reads.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstItemPositionOnScreen = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPositionOnScreen == RecyclerView.NO_POSITION) {
                firstItemPositionOnScreen = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // store the list position
                    ed.putInt("listIndex", firstItemPositionOnScreen);
                    // store the player state and current track
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * With -1 the active color comes from the toolbar theme's text color, keeping the previous
     * value when no theme attribute exists; any other value is used directly. The inactive color
     * is the theme's secondary text color, then both are applied to the controls.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    activeColor);
        }

        // then apply the colors to the controls
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // apply the toolbar color to the region behind the controls
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout l = findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    /**
     * Sets the chosen track as ringtone, notification or alarm sound through SetRingtoneService,
     * whose result arrives at SetRingtoneReceiver. Each refusal gets its own toast: storage not
     * writable, no playlist, invalid index, a live stream, or a ringtone on a device without
     * telephony.
     */
    private void setRingtoneFromItem(int index, int type) {
        // Read-only storage is not MEDIA_MOUNTED, so it refuses the request too.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem aItem = null;

                if (playlist.isValidIndex(index)) {
                    aItem = playlist.getItem(index);
                }

                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        // live streams can't be used as sounds
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syribex.ben.atik.SetRingtoneService.AUDIO_ITEM", aItem);
                        intent.putExtra("com.syribex.ben.atik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syribex.ben.atik.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; anything else throws, so
     * callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                label = getString(R.string.alarm_sound);
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

}
