/*
 * Downloads one HTTP resource to a local file per request on the IntentService worker thread,
 * refusing non-200 answers and listed content types, and reports each stage by broadcasts that
 * carry both URIs. onStartCommand runs on the main thread before an intent is queued. A cancel for
 * the URI now downloading therefore flips the shared volatile flag that the copy loop polls. The
 * same cancel intent later reaches onHandleIntent and is dropped there. currentURI names the
 * running download only from its start to its finally block.
 */
package com.syribex.ben.atik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads the file at {@link AudioCacheService#EXTRA_FROM_URI} to
 * {@link AudioCacheService#EXTRA_TO_PATH} in the background, one at a time, and broadcasts
 * {@link #ACTION_DOWNLOADING}, then {@link #ACTION_DOWNLOADED}, {@link #ACTION_CANCELLED} or
 * {@link #ACTION_ERROR}. {@link #ACTION_CANCEL} stops the download of its URI while it runs.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.syribex.ben.atik.FileDownloader.action.CANCEL";
	public static final String ACTION_DOWNLOADING = "com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.syribex.ben.atik.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.syribex.ben.atik.FileDownloader.broadcast.ERROR";
	/**
	 * The value of the request's Accept header.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.syribex.ben.atik.extra.ACCEPT_HEADER";
	/**
	 * A string list of content types that are refused with {@link #ACTION_ERROR}.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syribex.ben.atik.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Written by the worker thread and read by onStartCommand on the main thread, hence volatile;
	 * null while nothing downloads, so a cancel then matches nothing.
	 */
	private volatile String currentURI;
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A cancel is seen here, before it is queued behind the download it has to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Only the running download can be stopped; a cancel naming no URI or another URI
			// leaves the flag alone.
			if (fromURI != null && fromURI.equals(currentURI))
				cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Reset per download so a cancel aimed at the previous one does not stop this one; it is
		// cleared before currentURI is published, so a cancel that matches the new URI cannot be
		// wiped out.
		cancelled = false;
		currentURI = fromURI;
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (type != null && unacceptable != null) {
				// Parameters are stripped and case is folded before the lookup, so "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg"; list entries must therefore be lower
				// case.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType))
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromURI);
			}
			// Sent only after the response is accepted, so a refused download goes straight to
			// ACTION_ERROR.
			sendBroadcast(broadcast(ACTION_DOWNLOADING, fromURI, toPath));

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is tested before each read of up to 8192 bytes, so a cancel takes
				// effect within one buffer or one blocking read.
				while (!cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			// Cancel and error both delete the partial file, so only a completed download leaves a
			// file at toPath.
			if (cancelled) {
				file.delete();
				sendBroadcast(broadcast(ACTION_CANCELLED, fromURI, toPath));
			} else {
				// The request's EXTRA_AUTOPLAY is passed through, false when it is absent.
				sendBroadcast(broadcast(ACTION_DOWNLOADED, fromURI, toPath)
						.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
								intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
			}
		} catch (IOException e) {
			// Also reached for a malformed URL and for a file that can't be opened; the message is
			// the exception's toString.
			file.delete();
			sendBroadcast(broadcast(ACTION_ERROR, fromURI, toPath)
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
			// Cleared on every exit so later cancels for this URI are ignored.
			currentURI = null;
		}
	}

	private static Intent broadcast(String action, String fromURI, String toPath)
	{
		// Every broadcast carries both URIs so a receiver can match it to its request.
		return new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
	}
}
