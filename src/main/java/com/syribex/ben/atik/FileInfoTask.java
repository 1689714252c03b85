/*
 * Checks in the background that MediaMetadataRetriever can open a track, then reports on the main
 * thread through the listener. Success always yields MetadataInfo.empty(), and failure yields the
 * exception that was caught. The null or non-null background result decides which listener method
 * deliver calls. The retriever is released on every path.
 */
package com.syribex.ben.atik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Opens a track file, a local path or an http(s) URL, in the background and tells its listener
 * on the main thread: a file that can be read gives {@link MetadataInfo#empty()}, for which the
 * activity shows the track's own title and description (server lines come only from a live
 * stream's status page); one that can't gives the error.
 */
public class FileInfoTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoLoader {

    public interface Listener {
        void onMetadataReceiveResponse(MetadataInfo metadataInfo);

        void onMetadataReceiveError(Exception ex);
    }

    private final Listener listener;
    private Exception error;

    public FileInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Network URIs use the overload that takes a header map, here empty; anything else is
            // passed as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            // No tags are read; a successful setDataSource is the whole result.
            return MetadataInfo.empty();
        } catch (Exception e) {
            // Kept for onPostExecute, which sees the failure only as a null result.
            error = e;
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo metadataInfo) {
        deliver(listener, metadataInfo, error);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release only throws for a retriever that is already gone
        }
    }

    /**
     * A null metadataInfo always means failure, so the error passed must be the one that caused
     * it.
     */
    static void deliver(Listener listener, MetadataInfo metadataInfo, Exception error) {
        if (metadataInfo != null) {
            listener.onMetadataReceiveResponse(metadataInfo);
        } else {
            listener.onMetadataReceiveError(error);
        }
    }
}
