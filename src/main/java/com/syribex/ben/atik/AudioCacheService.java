package com.syribex.ben.atik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.syribex.ben.atik.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that manages {@link com.syribex.ben.atik.AudioCacheMap}.
 * 
 * <br/><h3>Usage</h3>
 * 
 *       To start this service use <code>Context.startService()</code> method or
 * <code>Context.bindService()</code> if you need to obtain a reference 
 * to the service. It downloads and deletes cached audio files and
 * saves and loads the cache map in the background.
 * 
 */
public class AudioCacheService extends Service implements PlaylistTask{

	/**
	 * Broadcast sent when the status of one of the files is changed.
	 * Both {@link #EXTRA_STATUS} and {@link #EXTRA_FILE} are included with the broadcast.
	 */
	public static final String ACTION_STATUS_CHANGED = "com.syribex.ben.atik.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Broadcast sent in response to {@link #ACTION_DELETE}.
	 * This indicates that a file has been deleted from the device.
	 */
	public static final String ACTION_DELETED = "com.syribex.ben.atik.AudioCache.broadcast.DELETED";
	/**
	 * Broadcast sent when downloading, deleting, saving or loading has failed.
	 */
	public static final String ACTION_ERROR = "com.syribex.ben.atik.AudioCache.broadcast.ERROR";
	/**
	 * Broadcast sent when one of the files has been successfully downloaded.
	 */
	public static final String ACTION_DOWNLOADED = "com.syribex.ben.atik.AudioCache.broadcast.DOWNLOADED";
	/**
	 * Broadcast sent when one of the files is being downloaded.
	 */
	public static final String ACTION_DOWNLOADING = "com.syribex.ben.atik.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Broadcast sent when saving or loading the cache has been cancelled.
	 */
	public static final String ACTION_CANCELLED =  "com.syribex.ben.atik.AudioCache.broadcast.CANCELLED";
	/**
	 * Broadcast sent when an audio file requested to download is already in cache
	 * and download will not be started.
	 * {@link #EXTRA_FROM_URI}, {@link #EXTRA_TO_PATH} and {@link #EXTRA_AUTOPLAY} are included with this broadcast.
	 */
	public static final String ACTION_ALREADY_IN_CACHE = "com.syribex.ben.atik.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Broadcast sent after the cache has been saved following {@link #ACTION_SAVE_CACHE}.
	 */
	public static final String ACTION_SAVED = "com.syribex.ben.atik.AudioCache.broadcast.SAVED";
	/**
	 * Broadcast sent after the cache has been loaded following {@link #ACTION_LOAD_CACHE}.
	 */
	public static final String ACTION_LOADED = "com.syribex.ben.atik.AudioCache.broadcast.LOADED";
	/**
	 * Action that only starts the service.
	 */
	public static final String ACTION_START = "com.syribex.ben.atik.AudioCache.action.START";
	/**
	 * Action sent to the service to start downloading an audio file in background.
	 * Uses {@link #EXTRA_FROM_URI}, {@link #EXTRA_OVERWRITE} and {@link #EXTRA_AUTOPLAY}.
	 */
	public static final String ACTION_DOWNLOAD = "com.syribex.ben.atik.AudioCache.action.DOWNLOAD";
	/**
	 * Action sent to the service to save the {@link AudioCacheMap} object to the file
	 * named by {@link #EXTRA_FILENAME}.
	 * {@link #ACTION_SAVED} will be sent after the successful saving operation.
	 */
	public static final String ACTION_SAVE_CACHE = "com.syribex.ben.atik.AudioCache.action.SAVE_CACHE";
	/**
	 * Action used to load the {@link AudioCacheMap} object from the file named by {@link #EXTRA_FILENAME}.
	 * {@link #ACTION_LOADED} will be sent after the successful loading operation.
	 */
	public static final String ACTION_LOAD_CACHE = "com.syribex.ben.atik.AudioCache.action.LOAD_CACHE";
	/**
	 * Action accepted by the service without further handling.
	 */
	public static final String ACTION_SET_ITEM = "com.syribex.ben.atik.AudioCache.action.SET_ITEM";
	/**
	 * Action sent to the service to delete an audio file from cache and disk (local storage).
	 * {@link #EXTRA_FROM_URI} is used to send the item from URI.
	 * @see #EXTRA_FROM_URI
	 */
	public static final String ACTION_DELETE = "com.syribex.ben.atik.AudioCache.action.DELETE";
	/**
	 * Extra used with {@link #ACTION_STATUS_CHANGED} and {@link #ACTION_ERROR}
	 * 
	 * <p>
	 * Contains the file the broadcast is about.
	 * </p>
	 */
	public static final String EXTRA_FILE = "com.syribex.ben.atik.extra.FILE";
	/**
	 * Extra used with {@link #ACTION_SAVE_CACHE}, {@link #ACTION_LOAD_CACHE},
	 * {@link #ACTION_SAVED}, {@link #ACTION_LOADED} and {@link #ACTION_CANCELLED}
	 * 
	 * <p>
	 * Contains just the name of the cache file, the default name is <em>com.syribex.ben.atik_cache.dat</em>.
	 * </p>
	 */
	public static final String EXTRA_FILENAME = "com.syribex.ben.atik.extra.FILENAME";
	/**
	 * Extra used with {@link #ACTION_DOWNLOAD}, {@link #ACTION_ALREADY_IN_CACHE}
	 * and {@link #ACTION_DOWNLOADED}
	 * 
	 * <p>
	 * Indicates if the item should start playing automatically.
	 * </p>
	 */
	public static final String EXTRA_AUTOPLAY = "com.syribex.ben.atik.extra.AUTOPLAY";
	/**
	 * Extra used with {@link #ACTION_DOWNLOAD}, {@link #ACTION_DELETE}, {@link #ACTION_ALREADY_IN_CACHE},
	 * {@link #ACTION_DOWNLOADED}, {@link #ACTION_DOWNLOADING} and {@link #ACTION_DELETED}
	 * 
	 * <p>
	 * Indicates the original location of the file.
	 * </p>
	 */
	public static final String EXTRA_FROM_URI = "com.syribex.ben.atik.extra.FROM_URI";
	/**
	 * Extra used with {@link #ACTION_ALREADY_IN_CACHE}, {@link #ACTION_DOWNLOADED},
	 * {@link #ACTION_DOWNLOADING} and {@link #ACTION_DELETED}
	 * 
	 * <p>
	 * Indicates the location of the file on the device.
	 * </p>
	 */
	public static final String EXTRA_TO_PATH = "com.syribex.ben.atik.extra.TO_PATH";
	/**
	 * Extra used with {@link #ACTION_STATUS_CHANGED}
	 * 
	 * <p>
	 * Sent as a String object.
	 * </p>
	 */
	public static final String EXTRA_STATUS = "com.syribex.ben.atik.extra.STATUS";
	/**
	 * 
	 * Extra that carries the {@link AudioCacheMap} object to be saved or that has been loaded.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.syribex.ben.atik.extra.AUDIO_CACHE";
	/**
	 * Extra used with {@link #ACTION_DOWNLOAD}; forces the download even if the file is cached.
	 */
	public static final String EXTRA_OVERWRITE = "com.syribex.ben.atik.extra.OVERWRITE";
	/**
	 * Extra used with {@link #ACTION_ERROR}; contains the error message.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.syribex.ben.atik.extra.ERROR_MESSAGE";

	/**
	 * The store is replaced when a cache is loaded and set to null in onDestroy. Each delegate
	 * below returns an empty value (empty string, false, Status.NONE, CacheItem.empty()) when it
	 * is null.
	 */
	PlaylistTask store = new AudioCacheMap();
	/**
	 * This is the file the current store came from. onDestroy saves back to it. It stays empty
	 * until a load succeeds.
	 */
	String loadedFileName = "";
	/**
	 * This is a load that waits for the current save to finish. The saver receiver starts it on
	 * any save outcome, then clears it. An empty value means nothing is waiting.
	 */
	String pendingFileName = "";
	@Override
	public final CacheItem getItem(String fromURI)
	{
		if (store != null)
			return store.getItem(fromURI);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getDirectory()
	{
		if (store != null)
			return store.getDirectory();
		else
			return "";
	}

	private CacheListener listener;
	private boolean saving;
	private boolean loading;
	/**
	 * This is the file of the save in progress, or empty. It is both the duplicate guard and the
	 * key for matching saver results. loadingFileName plays the same role for loads.
	 */
	private String savingFileName;
	private String loadingFileName;
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	@Override
	public final void setProgress(String fromURI, int progress)
	{
		if (store != null)
			store.setProgress(fromURI, progress);
	}
	
	@Override
	public final void setStatus(String fromURI, int position, Status status)
	{
		if (store != null)
			store.setStatus(fromURI, position, status);
	}
	@Override
	public final void setStatus(String fromURI, Status status)
	{
		if (store != null)
			store.setStatus(fromURI, status);
	}
	@Override
	public final void setPath(String fromURI, String path)
	{
		if (store != null)
			store.setPath(fromURI, path);
	}
	@Override
	public final void setDownloaded(String fromURI, boolean downloaded)
	{
		if (store != null)
			store.setDownloaded(fromURI, downloaded);
	}

	/**
	 * Returns true when the item is already usable from cache or a download was handed to
	 * FileDownloader. Returns false for a null or empty URI, a null store, or no network.
	 */
	public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay)
	{
		if (store != null && fromURI != null && fromURI.length() > 0) {
			
			// A cached entry only counts if its file still exists. A missing file falls through to
			// a fresh download. overwrite skips this check entirely.
			if (!overwrite && store.isCached(fromURI)) {
				String toPath = store.getPath(fromURI);
				if (new File(toPath).exists()) {
					store.setStatus(fromURI, Status.READY);
					broadcastAlreadyInCache(fromURI, toPath, autoplay);
					return true;
				}
			}
			// The network is checked only after the cache hit, so cached items still work offline.
			if (!NetworkChecker.isAvailable())
				return false;
			store.setStatus(fromURI, Status.QUEUED);
			// The directory must exist before a path inside it is created and passed to the
			// downloader.
			new File(store.getDirectory()).mkdirs();
			String toPath = store.createPath(fromURI);
			store.setPath(fromURI, toPath);
			
			Intent service = new Intent(this, FileDownloader.class);
			service.putExtra(EXTRA_FROM_URI, fromURI);
			service.putExtra(EXTRA_TO_PATH, store.getPath(fromURI));
			service.putExtra("com.syribex.ben.atik.extra.ACCEPT_HEADER", "audio/*");
			service.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The overwrite decision has already been made above, so the downloader always gets
			// false here.
			service.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			service.putStringArrayListExtra("com.syribex.ben.atik.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(service);
			
			return true;
		}
		return false;
	}
	/**
	 * EXTRA_FILE is empty, so receivers cannot tell which item failed.
	 */
	final void broadcastError()
	{
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_ERROR)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(AudioCacheService.EXTRA_FILE, ""));
	}
	final private void broadcastDownloaded(String fromURI, String toPath, boolean autoplay)
	{
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_DOWNLOADED)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_FROM_URI, fromURI)
		   		.putExtra(EXTRA_TO_PATH, toPath)
		   		.putExtra(EXTRA_AUTOPLAY, autoplay));
	}
	final void broadcastStatus(String fromURI, Status status)
	{
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_STATUS_CHANGED)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_STATUS, status.name())
		   		.putExtra(EXTRA_FILE, fromURI));
	}
	@Override
	public final boolean contains(String fromURI)
	{
		if (store != null)
			return store.contains(fromURI);
		else
			return false;
	}

	@Override
	public final boolean isCached(String fromURI)
	{
		if (store != null)
			return store.isCached(fromURI);
		else
			return false;
	}

	@Override
	public final Status getStatus(String fromURI)
	{
		if (store != null)
			return store.getStatus(fromURI);
		else
			return Status.NONE;
	}

	@Override
	public final String getPath(String fromURI)
	{
		if (store != null)
			return store.getPath(fromURI);
		else
			return "";
	}
	@Override
	final public String getFileName(String fromURI) {
		if (store != null)
			return store.getFileName(fromURI);
		else
			return "";
	}

	@Override
	public final String createPath(String pathPrefix)
	{
		if (store != null)
			return store.createPath(pathPrefix);
		else
			return "";
	}

	final void saveCache(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;

		// A request for the file already being saved is ignored. A request for a different file
		// replaces savingFileName, so only the newest save's result is matched by the saver
		// receiver.
		if (store != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the store to be an AudioCacheMap, which is what is sent as the
			// parcel. Any other PlaylistTask would throw here.
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) store);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}

	final void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0)
			return;

		// A load of the file being saved waits until the saver receiver starts it.
		if (filename.equals(savingFileName)) {
			pendingFileName = filename;
			return;
		}

		// The same guard as in saveCache: a second load of the file already being loaded is
		// dropped.
		if (store != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			// The waiting load is now running, so it must not be started again when a save
			// finishes.
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Returns true once a delete is accepted, before the file is actually removed. The outcome
	 * arrives later as ACTION_DELETED or ACTION_ERROR. An entry with an empty path returns true
	 * without changing anything. It also returns false when the network is unavailable or the item
	 * is not cached.
	 */
	public final boolean deleteItem(final String fromURI)
	{
		if (store != null && fromURI != null && fromURI.length() > 0 &&
			NetworkChecker.isAvailable() && store.isCached(fromURI)) 
		{
			final String toPath = store.getPath(fromURI);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists())
					new FileDeleter(new FileDeleter.DeleteCallback() {

						@Override
						public void onResult(boolean deleted) {
							// The entry stays in the map, marked not downloaded and READY, so it
							// can be downloaded again.
							if (deleted) {
								store.setDownloaded(fromURI, false);
								store.setStatus(fromURI, Status.READY);
								
								broadcastDeleted(fromURI, toPath);
							}
							else
								broadcastDeleteError(fromURI, toPath);
						}
						
					}).execute(toPath);
				else {
					// The file is already gone; only the cache entry needs resetting.
					store.setDownloaded(fromURI, false);
					store.setStatus(fromURI, Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	final private void broadcastDeleted(String fromURI, String toPath) {
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_DELETED)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_FROM_URI, fromURI).putExtra(EXTRA_TO_PATH, toPath));
	}
	private void broadcastDeleteError(String fromURI, String toPath)
	{
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_ERROR)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_delete_file, toPath))
		   		.putExtra(EXTRA_FILE, fromURI));
	}
	final private void broadcastAlreadyInCache(String fromURI, String toPath, boolean autoplay) {
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_FROM_URI, fromURI)
		   		.putExtra(EXTRA_TO_PATH, toPath)
		   		.putExtra(EXTRA_AUTOPLAY, autoplay));
	}
	final void broadcastCancelled(String fileName) {
		this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_CANCELLED)
		   		.addCategory(Intent.CATEGORY_DEFAULT)
		   		.putExtra(EXTRA_FILENAME, fileName));
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() 
	{
		// The shared EMPTY instance is replaced so that a listener is never attached to it.
		if (store == null || store == AudioCacheMap.EMPTY)
			store = new AudioCacheMap();
		// Every status change becomes an ACTION_STATUS_CHANGED broadcast and is then passed to the
		// client listener, if one is set.
		store.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fromURI, Status status) {
				broadcastStatus(fromURI, status);
				if (listener != null) 
					listener.onStatusChanged(fromURI, status);
			}
		});
		
		// Each receiver is registered only once. The saving and loading state is reset together
		// with registration, because results from before it could not have been received.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.syribex.ben.atik.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.syribex.ben.atik.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.syribex.ben.atik.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.syribex.ben.atik.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.syribex.ben.atik.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.syribex.ben.atik.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.syribex.ben.atik.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.syribex.ben.atik.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 a runtime receiver can be marked not exported, so other apps cannot deliver
	 * these actions to it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	/**
	 * The saver receiver is unregistered and savingFileName reset before saveCache runs, so the
	 * final save is never skipped as a duplicate. The result of that save is not received here.
	 * When no cache was loaded, loadedFileName is empty and nothing is saved.
	 */
	@Override
	public void onDestroy() 
	{
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (store != null)
			store.setListener(null);
		// The store is cleared only after the final save, because saveCache needs it. Every
		// delegate method then falls back to an empty value.
		store = null;
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * This is attached to each map loaded from disk. It behaves the same as the listener set in
	 * onCreate.
	 */
	private CacheListener loadedMapListener = new CacheListener()
	{
		@Override
		public void onStatusChanged(String fromURI, Status status)
		{
			broadcastStatus(fromURI, status);
			if (listener != null) 
				listener.onStatusChanged(fromURI, status);
		}
	};
	final private Handler handler = new Handler();

	/**
	 * A missing or empty filename falls back to the default cache file name. START_NOT_STICKY
	 * means the system does not recreate the service after killing it unless new intents arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Starting the service is all this action does.
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.syribex.ben.atik_cache.dat";
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
				filename = "com.syribex.ben.atik_cache.dat";
			loadCache(filename);
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// Accepted but not handled.
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			startDownload(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), 
					intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		}
		else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
		
	/**
	 * Translates FileDownloader results into store status changes and this service's broadcasts.
	 * Results for URIs not in the current store are ignored, for example after another cache was
	 * loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			if ("com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = broadcast.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
					String toPath = broadcast.getStringExtra(EXTRA_TO_PATH);
					store.setStatus(fromURI, Status.DOWNLOADING);
					broadcastDownloading(fromURI, toPath);
				}
			}
			if ("com.syribex.ben.atik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = broadcast.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
					String toPath = broadcast.getStringExtra(EXTRA_TO_PATH);
					store.setDownloaded(fromURI, true);
					store.setStatus(fromURI, Status.DOWNLOADED);
					boolean autoplay = broadcast.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromURI, toPath, autoplay);
				}
			}
			else if ("com.syribex.ben.atik.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = broadcast.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
					store.setStatus(fromURI, Status.CANCELLED);
				}
			}
			else if ("com.syribex.ben.atik.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = broadcast.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && store.contains(fromURI)) {
					store.setStatus(fromURI, Status.ERROR);
					String message = broadcast.getStringExtra(EXTRA_ERROR_MESSAGE);
					// When the downloader gives no message, the generic error with an empty
					// EXTRA_FILE is sent instead.
					if (message != null && message.length() > 0)
						AudioCacheService.this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_ERROR)
						   		.addCategory(Intent.CATEGORY_DEFAULT)
						   		.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message)
						   		.putExtra(AudioCacheService.EXTRA_FILE, fromURI));
					else
						broadcastError();
				}
			}
		}
	
		final private void broadcastDownloading(String fromURI, String toPath)
		{
			AudioCacheService.this.sendBroadcast(new Intent().setAction(AudioCacheService.ACTION_DOWNLOADING)
			   		.addCategory(Intent.CATEGORY_DEFAULT)
			   		.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI)
			   		.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath));
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			// Once saving finishes, a load that was waiting for it is started.
			if ("com.syribex.ben.atik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				// Results of a save that has since been superseded by another filename are
				// ignored.
				if (filename != null && filename.equals(savingFileName)) {
					AudioCacheService.this.sendBroadcast(new Intent()
							.setAction(AudioCacheService.ACTION_SAVED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.syribex.ben.atik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					// A waiting load still starts when the save was cancelled or failed, so it
					// never stays blocked.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.syribex.ben.atik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent broadcast) {
			String action = broadcast.getAction();
			if ("com.syribex.ben.atik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				// Only the result of the load currently tracked is handled. Results of superseded
				// loads are ignored.
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The loaded map replaces the store as a whole, so statuses and progress held
					// by the previous map are dropped. loadedFileName records where onDestroy will
					// save it back.
					store = (AudioCacheMap) broadcast.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					if (filename.equals(pendingFileName))
						pendingFileName = "";
					// A fresh map has no listener, so this is attached before ACTION_LOADED goes
					// out. Status changes made in reaction to that broadcast are then forwarded.
					store.setListener(loadedMapListener);
					AudioCacheService.this.sendBroadcast(new Intent()
							.setAction(AudioCacheService.ACTION_LOADED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.syribex.ben.atik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.syribex.ben.atik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = broadcast.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
