/*
 * Background service that restores the saved audio cache. It opens the private file, lets
 * AudioCacheMap.read parse it and reports the outcome by broadcast, so receivers can match the
 * reply to the file they asked for.
 */
package com.syribex.ben.atik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} from the private file named by
 * {@link AudioCacheService#EXTRA_FILENAME}, then broadcasts {@link #ACTION_LOADED} with the map in
 * {@link AudioCacheService#EXTRA_AUDIO_CACHE}, or {@link #ACTION_ERROR}; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

	public static final String ACTION_LOADED = "com.syribex.ben.atik.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_ERROR = "com.syribex.ben.atik.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starts as the success action and is switched to the error action when opening or reading
		// throws; in that case no map is attached.
		Intent broadcast = new Intent(ACTION_LOADED);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
			} finally {
				// Closed in finally, so the file is released even when parsing throws.
				in.close();
			}
		} catch (IOException e) {
			broadcast.setAction(ACTION_ERROR);
		}
		// The DEFAULT category lets receivers whose filters list that category get the reply.
		sendBroadcast(broadcast
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
