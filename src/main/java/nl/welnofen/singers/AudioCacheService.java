/*
 * Android service that owns the in-memory audio cache map and exposes it through the DownloadTask
 * methods, returning neutral values while no map is present. Downloads, saves and loads are handed
 * to separate services by intent: FileDownloader, AudioCacheSaver and AudioCacheLoader. Their
 * results come back as broadcasts to three receivers registered in onCreate. Those receivers
 * update the fields shared with this class: cache, the saving and loading flags with their file
 * names, cacheFileName and pendingFileName. Switching cache files goes through requestLoad, which
 * saves the current file first and lets the saver receiver start the pending load. Changes visible
 * to the rest of the app go out as AudioCache broadcasts.
 */
package nl.welnofen.singers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements DownloadTask {

	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	/**
	 * The live map. The loader receiver replaces it wholesale; onDestroy sets it to null.
	 */
	DownloadTask cache;
	/**
	 * Set by saveCache and cleared by the saver receiver; savingFileName names the save whose
	 * result is awaited and blocks a second save of the same name.
	 */
	boolean saving;
	String savingFileName;
	CacheListener listener;
	
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	final private Handler handler = new Handler();
	
	/**
	 * Loading counterpart of saving: set in loadCache and cleared by the loader receiver once a
	 * matching result arrives.
	 */
	boolean loading;
	String loadingFileName;
	
	/**
	 * File the live cache was loaded from. It is empty until the first LOADED result, and
	 * requestLoad loads at once while it is empty.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the current save finishes. Empty means no switch is waiting.
	 */
	String pendingFileName = "";
	
	/**
	 * The cache travels to the saver as a parcelable AudioCacheMap. The cast fails with
	 * ClassCastException if cache holds another DownloadTask.
	 */
	private void saveCache(String filename) {
		if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(savingFileName)){
			Intent intent = new Intent(this,AudioCacheSaver.class);
			intent.putExtra("nl.welnofen.singers.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * This and the DownloadTask methods below forward to cache. While cache is null, which is the
	 * case after onDestroy, they return empty strings, false, CacheItem.empty() or
	 * CacheState.NONE, or do nothing.
	 */
	@Override
	public final String getCacheDirPath(){
		if( cache !=null )
			return cache.getCacheDirPath();
		else
			return "";
	}
	
	@Override
	public final boolean hasItem(String uri){
		if( cache !=null )
			return cache.hasItem(uri);
		else
			return false;
	}
	
	@Override
	public final CacheItem getItem(String uri){
		if( cache !=null )
			return cache.getItem(uri);
		else
			return CacheItem.empty();
	}
	@Override
	public final void setProgress(String uri, int progress){
		if( cache !=null )
			cache.setProgress(uri, progress);
	}
	@Override
	public final void setItem(String uri, int totalBytes, CacheState downloadState){
		if( cache !=null )
			cache.setItem(uri, totalBytes, downloadState);
	}
	@Override
	public final boolean isCached(String uri){
		if( cache !=null )
			return cache.isCached(uri);
		else
			return false;
	}
	@Override
	public final String getFilePath(String uri) {
		if( cache !=null )
			return cache.getFilePath(uri);
		else
			return "";
	}
	@Override
	public final CacheState getStatus(String uri){
		if( cache !=null )
			return cache.getStatus(uri);
		else
			return CacheState.NONE;
	}
	@Override
	public final void setFilePath(String uri, String path){
		if( cache !=null )
			cache.setFilePath(uri, path);
	}
	@Override
	public final void setStatus(String uri, CacheState status) {
		if( cache !=null )
			cache.setStatus(uri, status);
	}
	@Override
	public final void setPlayable(String uri, boolean playable){
		if( cache !=null )
			cache.setPlayable(uri, playable);
	}
	@Override
	public final String getFileUrl(String path) {
		if( cache !=null )
			return cache.getFileUrl(path);
		else
			return "";
	}
	@Override
	public final String generateFileName(String url){
		if( cache !=null )
			return cache.generateFileName(url);
		else
			return "";
	}
	/**
	 * The listener is kept on the service only and is not passed to the map.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	public AudioCacheService() {
		// onCreate replaces this map only if it is null or AudioCacheMap.DEFAULT.
		cache = new AudioCacheMap();
	}
	
	/**
	 * A second request for the name already loading is ignored. Example: with loadingFileName
	 * "a.dat", loadCache("a.dat") does nothing. Loading is not blocked by a save in progress. The
	 * flag and name are set before the loader starts, so the loader receiver accepts the result.
	 */
	final void loadCache(String filename) {
		if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(loadingFileName)){
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}
	
	// Another file is loaded only after the current cache has been saved; until then it stays pending.
	public final void requestLoad(String filename) {
		if(filename==null || filename.length()==0) return;
		// With no file loaded yet there is nothing to save, so the load starts at once.
		if(cacheFileName==null || cacheFileName.length()==0){
			loadCache(filename);
			return;
		}
		// Example: with cacheFileName "x.dat", requestLoad("y.dat") stores y.dat and saves x.dat;
		// the saver receiver loads y.dat afterwards. If x.dat is already being saved, saveCache
		// skips the save and the running save's result picks up y.dat. Requesting "x.dat" itself
		// only drops any pending switch.
		if(!filename.equals(cacheFileName)){
			pendingFileName = filename;
			saveCache(cacheFileName);
		} else
			pendingFileName = "";
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    // Returning true makes Android call onRebind, not onBind, when a client binds again.
	    return true;
	}	

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 this overload is available, and RECEIVER_NOT_EXPORTED limits the receivers
		// to broadcasts from this app; older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	
	@Override
	public void onCreate() {
		// The cache settings and the cache folder are reached through the application context.
		PlaybackSettings.init(this);
		// Replaces a missing or shared default map with a fresh instance before a listener is
		// attached to it.
		if( cache == null || cache == AudioCacheMap.DEFAULT)
			cache = new AudioCacheMap();
		cache.setListener(new CacheListenerAdapter(this));
		// The null checks keep a second onCreate from registering the same receiver twice.
		// CATEGORY_DEFAULT is added to match the category that the broadcasts carry.
		if(downloaderReceiver == null ){
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("nl.welnofen.singers.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("nl.welnofen.singers.FileDownloader.broadcast.CANCELLED");
			filter.addAction("nl.welnofen.singers.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if(downloaderReceiver != null){
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if( saverReceiver == null ){
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("nl.welnofen.singers.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("nl.welnofen.singers.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if(saverReceiver != null){
				registerAppReceiver(saverReceiver, filter);
				// Save and load state is reset only when the receiver is newly registered.
				saving = false;
				savingFileName = "";
			}
		}
		if( loaderReceiver == null ){
			IntentFilter filter = new IntentFilter("nl.welnofen.singers.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("nl.welnofen.singers.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("nl.welnofen.singers.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null){
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is cleared, so a late result cannot reach a null
		// cache. Results of the save started below no longer reach this instance.
		if (downloaderReceiver != null ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null ) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null ) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// savingFileName was just reset, so this final save is not blocked by an earlier one. The
		// cache is handed to the saver before it is set to null. An empty cacheFileName skips the
		// save.
		saveCache(cacheFileName);
		if(cache !=null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is created for every bind.
		ServiceBinder binder = new ServiceBinder(this);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Start intents are expected to carry one of the action constants below. START and
		// SET_ITEM only start the service and change nothing.
		String action = intent.getAction();
		if (action.equals(START)) {
			
		} else if (action.equals(SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without a file name, saves and loads use the shared ALL_CACHE_FILENAME.
			if(filename == null || filename.length() == 0)
				filename = ALL_CACHE_FILENAME;			
			saveCache(filename);
		} else if (action.equals(LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = ALL_CACHE_FILENAME;			
			loadCache(filename);
		} else if (action.equals(SET_ITEM)) {

		} else if (action.equals(DOWNLOAD)) {
			String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("nl.welnofen.singers.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			startDownload(fromuri, overwrite, autoplay);
		} else if (action.equals(DELETE)) {
			String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteFromCache(fromuri);
		}
		// Android does not recreate the service after killing it unless new start intents are
		// waiting.
		return START_NOT_STICKY;
	}
	
	public final void cancelDownload(String fromuri){
		// Only an item whose status is DOWNLOADING gets a cancel request sent to FileDownloader;
		// queued, finished or unknown items are left alone.
		if(cache == null || fromuri==null || fromuri.length() == 0) return;
		CacheState status = cache.getStatus(fromuri);
		if( status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
			
			Intent intent = new Intent("nl.welnofen.singers.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromuri);
			startService(intent);
		}
	}
	public final boolean deleteFromCache(final String fromuri){
		// Returns false when caching is off or the URI is not cached; otherwise true, even when
		// the stored path is empty and nothing is done.
		if(cache == null || fromuri==null || fromuri.length() == 0 || !PlaybackSettings.isCacheEnabled()) return false;
		if(cache.isCached(fromuri)){
			final String path = cache.getFilePath(fromuri);
			if( path!=null && path.length() > 0){
				File file = new File(path);
				// An existing file is handed to FileExistsTask with a callback that holds the URI
				// and path. A file that is already gone only has its entry reset to READY and
				// marked unplayable.
				if(file.exists()){
					new FileExistsTask(new FileExistsCallback(this, fromuri, path)).
							execute(path);
				} else{
					cache.setPlayable(fromuri, false);
					cache.setStatus(fromuri, CacheState.READY);
				}				
			}
		} else
			return false;
		return true;
	}
	
	public final boolean startDownload(String fromuri, boolean overwrite, boolean autoplay){
		if(cache == null || fromuri==null || fromuri.length() == 0) return false;
		// Without overwrite, a cached item whose file still exists counts as done: it is marked
		// READY and ALREADY_IN_CACHE is broadcast. This returns true even when caching is off. A
		// cached entry whose file is missing falls through to a new download.
		if(!overwrite && cache.isCached(fromuri)){
			String path = cache.getFilePath(fromuri);
			File file = new File(path);
			if(file.exists()){
				cache.setStatus(fromuri, CacheState.READY);					
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromuri);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				this.sendBroadcast(intent);
				return true;
			}
		}
		if ( !PlaybackSettings.isCacheEnabled() )
			return false;
		// The item is queued before the download starts, so the downloader receiver's hasItem
		// check accepts its broadcasts. The result of mkdirs is ignored.
		cache.setStatus(fromuri, CacheState.QUEUED);
		File cacheDir = new File(cache.getCacheDirPath()); 
		cacheDir.mkdirs();
		// The target path is generated from the URI, stored in the entry and then read back from
		// it for the intent.
		String path = cache.generateFileName(fromuri);
		cache.setFilePath(fromuri, path);
		
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromuri));
		intent.putExtra("nl.welnofen.singers.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The downloader is always told not to overwrite. The caller's overwrite flag only decides
		// whether the cached-file check above is skipped.
		intent.putExtra("nl.welnofen.singers.extra.OVERWRITE", false);
		ArrayList<String> mimes = new ArrayList<String>();
		mimes.add("text/html");
		intent.putStringArrayListExtra("nl.welnofen.singers.extra.UNACCEPTABLE_MIME_TYPES", mimes);
		startService(intent);
		return true;
	}
	
	final void broadcastStatusChange(String fromuri, CacheState status){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum name, so a receiver can rebuild it with
		// CacheState.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromuri);
		this.sendBroadcast(intent);
	}
	final void broadcastError(){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error that is not tied to a file.
		intent.putExtra(EXTRA_FILE, "");
		this.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String fromuri, String error){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(EXTRA_FILE, fromuri);
		this.sendBroadcast(intent);
	}
	
	final void broadcastFileError(String path){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The downloader receiver passes the downloader's error message here, so FILE then holds
		// that message.
		intent.putExtra(EXTRA_FILE, path);
		this.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromuri, String path){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromuri, String path, boolean autoplay){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		this.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromuri, String path){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, path);
		this.sendBroadcast(intent);
	}
	final void broadcastSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.sendBroadcast(intent);
	}
	/**
	 * Action names that onStartCommand dispatches on.
	 */
	public static final String START = "nl.welnofen.singers.AudioCache.action.START";
	public static final String SAVE_CACHE = "nl.welnofen.singers.AudioCache.action.SAVE_CACHE";
	public static final String LOAD_CACHE = "nl.welnofen.singers.AudioCache.action.LOAD_CACHE";
	public static final String DOWNLOAD = "nl.welnofen.singers.AudioCache.action.DOWNLOAD";
	public static final String DELETE = "nl.welnofen.singers.AudioCache.action.DELETE";
	public static final String SET_ITEM = "nl.welnofen.singers.AudioCache.action.SET_ITEM";
	
	/**
	 * Default cache file for SAVE_CACHE and LOAD_CACHE intents that lack a file name.
	 */
	public static final String ALL_CACHE_FILENAME = "nl.welnofen.singers_cache.dat";
	/**
	 * Broadcast actions this service sends to the rest of the app.
	 */
	public static final String BROADCAST_DOWNLOADED = "nl.welnofen.singers.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "nl.welnofen.singers.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED = "nl.welnofen.singers.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "nl.welnofen.singers.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "nl.welnofen.singers.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "nl.welnofen.singers.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "nl.welnofen.singers.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "nl.welnofen.singers.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "nl.welnofen.singers.AudioCache.broadcast.ERROR";
	
	/**
	 * Extra keys shared with the downloader, saver and loader intents and with this service's
	 * broadcasts.
	 */
	public static final String EXTRA_FILE = "nl.welnofen.singers.extra.FILE";
	public static final String EXTRA_FILENAME = "nl.welnofen.singers.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "nl.welnofen.singers.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "nl.welnofen.singers.extra.TO_PATH";
	public static final String EXTRA_STATUS = "nl.welnofen.singers.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "nl.welnofen.singers.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "nl.welnofen.singers.extra.AUTOPLAY";
}
