/*
 * Reads a bundled asset track on a background thread. The asset's slice of its file is handed to
 * MediaMetadataRetriever, the retriever and the descriptor are released whatever happens, and the
 * result or the caught exception reaches the listener on the main thread through FileInfoTask's
 * shared delivery.
 */
package com.syribex.ben.atik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Opens an asset track through its descriptor, as {@link FileInfoTask} does for files; the
 * descriptor is closed when done.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, MetadataInfo> implements TrackInfoLoader {

    private final FileInfoTask.Listener listener;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    private Exception error;

    public AssetInfoTask(FileInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset shares its file with others, so the start offset and length pick out its
            // bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MetadataInfo.empty();
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                fd.close();
            } catch (Exception ignored) {
                // nothing more to do with the descriptor
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataInfo metadataInfo) {
        FileInfoTask.deliver(listener, metadataInfo, error);
    }
}
