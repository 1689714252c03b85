/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records a status in private shared preferences
 * through setStatus, so other components can poll it with readStatus and the isLoading, isSaving
 * and isExpanding helpers. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE work from, so a LOAD or a setCurrentPlaylist call must come first. CANCEL
 * is acted on in onStartCommand on the main thread, where it flags and cancels whatever job the
 * worker thread is running.
 */
package com.syribex.ben.atik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169242_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance. Callers and later intents share it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.Storage playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Nothing resets this flag; once CANCEL sets it, the instance is stopped.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status that setStatus wrote. Broadcast extras read it from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio169242_PlaylistManager() {
		super("Audio169242_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load fails, is cancelled or the file is stale. The status is set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or FRESH on success; a cancelled load leaves it
	 * unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.Storage();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Storage.State.FAILED) {
					playlist = null;
					if (!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistLoader.timestamp; 
					// A maxAgeMillis of zero or less disables the check; with the default
					// of one day, a file saved 25 hours ago is stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // age < 0 means the clock went backwards
						// Abandon load and alert of stale playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// An absent key gives UNKNOWN. valueOf needs the stored string to be an enum constant
		// name, which holds because setStatus writes name().
		SharedPreferences settings = context.getSharedPreferences("com.example.audioapp.Audio169242.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		return status; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			// A missing playlist or a null or empty name fails at once, with ERROR_SAVING and an
			// error broadcast that carries the file name if there is one.
			if (playlist == null || fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Storage(playlist);
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Storage.State.RUNNING;
                DataOutputStream out = null;
				try { 
					try {
						// MODE_PRIVATE replaces any existing file of the same name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						playlistLoader.write(out);
						playlistLoader.state = Playlist.Storage.State.DONE;
					} catch (IOException e) {
						// Marks the storage failed, then rethrows so the outer catch reports
						// ERROR_SAVING and broadcasts the error instead of SAVED.
						playlistLoader.state = Playlist.Storage.State.FAILED;
						throw e;
					}  
				} finally {
					// Flushes, then closes; the nested finally still closes the stream if flushing
					// throws.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.example.audioapp.Audio169242.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers set the status before calling this.
		broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio169242_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and in isSaving it also counts as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio169242_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio169242_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override 
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.Storage.State.PENDING || playlistLoader.state == Playlist.Storage.State.RUNNING)) {
				playlistLoader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING || playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING )) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syribex.ben.atik.Audio169242.PlaylistManager.action.LOAD".equals(action)) {
		    	// Status becomes LOADING before the file name is checked, so pollers see it right
		    	// away.
		    	setStatus(PlaylistStatus.LOADING);
		    	final String fileName = intent.getStringExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME");
		    	// The maximum age defaults to one day when the extra is absent.
		    	final long maxAge = intent.getLongExtra("com.syribex.ben.atik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		    	if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
		    	} else {
		    		Playlist newPlaylist = loadPlaylist(fileName, maxAge);
		    		// A cancel from onStartCommand, a cancelled loader or an expander cancelled
		    		// earlier in this instance each override the load result.
		    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
		    		} else {
		    			if (newPlaylist != null) {
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = newPlaylist;
		    				broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME", fileName);
		    				sendBroadcast(broadcast);
		    			} else {
		    				// The status extra holds what loadPlaylist set: STALE, NOT_FOUND or
		    				// ERROR_LOADING.
		    				Intent broadcast = new Intent();
		    				broadcast.setAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.STATUS", status.name());
		    				broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME", fileName);
		    				sendBroadcast(broadcast);
		    			}
		    		}
		    	}
			} else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist currentPlaylist = Audio169242_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each resource id must name a string array; the four arrays go to the builder
					// together.
					int arrayRes = intent.getIntExtra("com.syribex.ben.atik.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.syribex.ben.atik.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.syribex.ben.atik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.syribex.ben.atik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off, but a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.syribex.ben.atik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources;
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null && (resources = getResources()) != null) {
						// The builder keeps the current playlist's id and name and copies its play
						// mode, sort order, source and format. The tracks come from the resource
						// arrays.
						playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							String[] 
							                streams = resources.getStringArray(arrayRes),
							                titles = resources.getStringArray(titlesRes),
							                descriptions = resources.getStringArray(descriptionsRes),
							                types = resources.getStringArray(trackTypesRes);
							Playlist.PlaylistBuilder builder = playlistExpander;
							builder.playMode = currentPlaylist.playMode;
							builder.sortOrder = currentPlaylist.sortOrder;
							builder.source = currentPlaylist.source;
							builder.format = currentPlaylist.format;
							newPlaylist = builder
									.addTracks(streams, titles, descriptions, types)
									.build();
						}
					} 
					// A cancel that arrived while building overrides a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.syribex.ben.atik.Audio169242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio169242_PlaylistManager.currentPlaylist = newPlaylist;
						broadcast.putExtra("com.syribex.ben.atik.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(broadcast);

						// The save starts only after currentPlaylist is replaced and the expanded
						// broadcast is sent.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.action.SAVE".equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	String fileName = intent.getStringExtra("com.syribex.ben.atik.PlaylistManager.extra.FILENAME");
		    	// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
		    	savePlaylist(currentPlaylist, fileName);
			} else if ("com.syribex.ben.atik.Audio169242.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService queues each intent from onStartCommand. This therefore runs on the main thread
	 * before CANCEL is queued, and can reach the job now on the worker thread.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syribex.ben.atik.Audio169242.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Storage.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() with no start id asks to stop the whole service, so intents still
				// queued may never be handled.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, whose branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
