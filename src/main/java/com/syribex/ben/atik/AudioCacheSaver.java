/*
 * Background service that persists the audio cache. The map arrives parcelled in the intent, is
 * written with AudioCacheMap.write to a private file, and the outcome is broadcast with the file
 * name so receivers can tell which save finished.
 */
package com.syribex.ben.atik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} in {@link AudioCacheService#EXTRA_AUDIO_CACHE} to the private
 * file named by {@link AudioCacheService#EXTRA_FILENAME}, then broadcasts {@link #ACTION_SAVED}
 * or {@link #ACTION_ERROR} with that file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String ACTION_SAVED = "com.syribex.ben.atik.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.syribex.ben.atik.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// The map is rebuilt from its parcel through AudioCacheMap.CREATOR.
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// Stays the success action unless opening or writing throws an IOException.
		String action = ACTION_SAVED;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file instead of appending.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, MODE_PRIVATE)));
			try {
				map.write(out);
			} finally {
				// Closing flushes the buffered stream, so the data reaches the file only here; it
				// runs in finally so the file is also released on failure.
				out.close();
			}
		} catch (IOException e) {
			action = ACTION_ERROR;
		}
		sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
