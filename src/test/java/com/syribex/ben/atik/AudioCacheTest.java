/*
 * Each test sends intents to AudioCacheService and calls ServiceHost.runUntil until the expected
 * broadcast appears, then checks the broadcasts the application shadow recorded and the files on
 * disk. setUp starts the sample radio and a loopback HttpServer on a system-chosen port, and each
 * test adds its own handlers to that server; tearDown stops both. The send, sent and statuses
 * helpers filter the recorded broadcasts by action and by the file extra.
 */
package com.syribex.ben.atik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache: AudioCacheService downloads the radio stand-in's file through
 * FileDownloader, deletes it, and saves and loads its map through AudioCacheSaver and
 * AudioCacheLoader, all started by intents and run by ServiceHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The sample radio started in setUp serves this file; the HttpServer binds a different,
     * system-chosen port.
     */
    private static final String TONE = "http://localhost:8000/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private HttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        radio = ServiceHost.startSampleRadio();
        // Port 0 lets the system choose a free port, which tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (radio != null) {
            radio.stop();
        }
    }

    private void send(String action, String extra, String value) {
        // Each intent names AudioCacheService explicitly and carries the single string extra its
        // action expects.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    }

    /**
     * The shadow keeps every broadcast sent during the test, so each wait below looks for an
     * action not yet seen in that test.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns the status extras of the status broadcasts for uri in the order they were sent, for
     * example QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent(AudioCacheService.ACTION_STATUS_CHANGED)) {
            if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                found.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return found;
    }

    @Test
    public void downloadsDeletesSavesAndLoadsTheCache() {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, TONE);
        host.runUntil(() -> !sent(AudioCacheService.ACTION_DOWNLOADED).isEmpty());
        AudioCacheService service = host.service(AudioCacheService.class);
        // The path comes from the service's map, so it stays known after the delete for the exists
        // check.
        File file = new File(service.getPath(TONE));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TONE));
        assertTrue(file.length() > 0);

        // A second request for a URI already downloaded is answered with ALREADY_IN_CACHE instead
        // of a new download.
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, TONE);
        host.runUntil(() -> !sent(AudioCacheService.ACTION_ALREADY_IN_CACHE).isEmpty());

        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, TONE);
        host.runUntil(() -> !sent(AudioCacheService.ACTION_DELETED).isEmpty());
        assertFalse(file.exists());

        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        host.runUntil(() -> !sent(AudioCacheService.ACTION_SAVED).isEmpty());
        // The first service is destroyed and a new host is created, so the loaded map can come
        // only from test_cache.dat.
        service.onDestroy();
        host = new ServiceHost();
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        host.runUntil(() -> !sent(AudioCacheService.ACTION_LOADED).isEmpty());
        AudioCacheService loaded = host.service(AudioCacheService.class);
        assertTrue(loaded.contains(TONE));
        // The loaded entry keeps the path recorded before the delete.
        assertEquals(file.getPath(), loaded.getPath(TONE));
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() {
        // The service is called directly, not through intents, so both commands arrive before any
        // started service has run.
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        for (String action : new String[] {AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.ACTION_LOAD_CACHE}) {
            service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, "waiting_cache.dat"), 0, 1);
        }
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only AudioCacheSaver has started; the load is held back while the save of the same file
        // is pending.
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.runUntil(() -> !sent(AudioCacheService.ACTION_LOADED).isEmpty());
        // The entry set before the save is present after the load, which shows the loader read the
        // saved file.
        assertTrue(service.contains(TONE));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        // The handler answers 200 with an HTML page in place of audio.
        server.createContext("/tone.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        String uri = "http://localhost:" + server.getAddress().getPort() + "/tone.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        host.runUntil(() -> !sent(AudioCacheService.ACTION_ERROR).isEmpty());
        assertEquals(CacheItem.Status.ERROR, host.service(AudioCacheService.class).getStatus(uri));
        Intent error = sent(AudioCacheService.ACTION_ERROR).get(0);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The error message must name the refused content type.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // No partial file may remain at the entry's path.
        assertFalse(new File(host.service(AudioCacheService.class).getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String uri = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
        FileDownloader downloader = host.service(FileDownloader.class);
        // The handler sends 8192 bytes of a declared 1048576-byte body, cancels the download
        // itself, then keeps writing until the client drops the connection.
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 1 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[8192]);
            out.flush();
            // the user's cancel arrives while the body is still coming
            downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1000);
            try {
                out.write(new byte[1 << 20]);
            } catch (IOException e) {
                // the downloader hung up
            }
            exchange.close();
        });
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // Waits until CANCELLED appears among the status broadcasts for this URI.
        host.runUntil(() -> statuses(uri).contains("CANCELLED"));
        assertFalse(new File(host.service(AudioCacheService.class).getPath(uri)).exists());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no network, startDownload must report false.
        assertFalse(host.service(AudioCacheService.class).startDownload(TONE, false, false));
    }

    @Test
    public void activityDeleteCachedEntryReachesTheService() throws IOException {
        host = new ServiceHost(AudioService.class);
        AudioCacheService service = host.service(AudioCacheService.class);
        // Creates an empty file in the cache directory, which the next lines register as TONE's
        // downloaded copy without any download.
        File file = new File(app.getCacheDir(), "tone.wav");
        assertTrue(file.createNewFile());
        service.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        service.setPath(TONE, file.getPath());
        service.setDownloaded(TONE, true);

        Audio169242 activity = Robolectric.buildActivity(Audio169242.class).setup().get();
        host.run();
        RoboMenuItem item = new RoboMenuItem(1); // the sample playlist's remote file
        item.setGroupId(19); // MENU_TRACK_DELETE_CACHED
        // The context-menu handler must pass the delete to the service, and the service removes
        // the file.
        activity.onContextItemSelected(item);
        host.runUntil(() -> !sent(AudioCacheService.ACTION_DELETED).isEmpty());
        assertFalse(file.exists());
    }
}
