/*
 * The background thread and the main thread share the error field: the IcyStreamReader status
 * callback writes it during doInBackground, and onPostExecute reads it afterwards. The return
 * value of read() is the only result that decides which listener method runs.
 */
package com.syribex.ben.atik;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a live stream's server status in the background with {@link IcyStreamReader} and hands
 * the result, or the reason there is none, to its listener on the main thread.
 */
public class StreamInfoTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoLoader {

    public interface Listener {
        void onMetadataReceiveResponse(MetadataInfo metadataInfo);

        void onMetadataReceiveError(Exception ex);
    }

    private final Listener listener;
    private Exception error;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(String... uris) {
        // Only the first URI passed to execute is read. Metadata callbacks are ignored, since the
        // listener gets only what read() returns.
        IcyStreamReader reader = new IcyStreamReader(uris[0], new IcyStreamReader.Listener() {

            @Override
            public void onMetadata(MetadataInfo metadata) {
            }

            @Override
            public void onStatus(String html, int status) {
                // A later status callback replaces an earlier one, so the listener hears only the
                // last status.
                error = new IOException("Status page of " + html + " unusable: " + status);
            }
        });
        return reader.read();
    }

    @Override
    protected void onPostExecute(MetadataInfo metadataInfo) {
        if (metadataInfo != null) {
            listener.onMetadataReceiveResponse(metadataInfo);
        } else {
            // error stays null if read returns null without any status callback, so the listener
            // can receive a null exception.
            listener.onMetadataReceiveError(error);
        }
    }
}
