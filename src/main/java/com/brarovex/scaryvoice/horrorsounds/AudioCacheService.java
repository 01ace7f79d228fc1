/*
 * Keeps an audio cache map in memory and serves it through AudioCacheInterface. When the map is
 * null, each accessor falls back to a neutral value instead. Slow work is handed to other services
 * with startService intents: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * file and AudioCacheLoader reads it back. Their result broadcasts arrive at three inner receivers
 * registered in onCreate, which update entry states and re-broadcast under this service's own
 * actions. savingFileName, loadingFileName, loadedFileName and pendingFileName link a save of the
 * current file to a load of the next one. Each entry state change is broadcast and also passed to
 * an optional listener.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.brarovex.scaryvoice.horrorsounds.CacheItem.CacheState;

public class AudioCacheService extends Service implements AudioCacheInterface
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy; every delegating
	 * method checks it for null.
	 */
	private AudioCacheInterface cache;
	/**
	 * Name of the file behind the last completed load, set only by the LOADED receiver; while it
	 * is empty, switchCache loads directly without saving first.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the save of the current file reports back; empty when no switch is
	 * waiting.
	 */
	private String pendingFileName = "";
	private AudioCacheInterface.StatusListener statusListener;
	private boolean isSaving, isLoading;
	/**
	 * Name of the save or load now in flight, or empty when there is none; used to drop a repeat
	 * request for the same file and to match result broadcasts to it.
	 */
	private String savingFileName, loadingFileName;
	private final android.os.Handler handler = new android.os.Handler();
	
	/**
	 * Creates a map at construction, so the delegating methods have data even before onCreate
	 * runs.
	 */
	public AudioCacheService()
	{
		
		cache = new AudioCacheMap();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to one fixed default file, so
			// SAVE_CACHE and LOAD_CACHE without the extra act on the same file.
			if(fileName == null || fileName.length() == 0) fileName = "com.brarovex.scaryvoice.horrorsounds_cache.dat";
			saveCache(fileName);
		}
		else if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
			if(fileName == null || fileName.length() == 0) fileName = "com.brarovex.scaryvoice.horrorsounds_cache.dat";
			loadCache(fileName);
		}
		else if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DOWNLOAD"))
		{
			// Both flags read false when their extras are absent; a missing FROM_URI gives null,
			// which download rejects by returning false.
			download(intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI"), intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.extra.OVERWRITE", false), intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false));
		}
		else if(action.equals("com.brarovex.scaryvoice.horrorsounds.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI"));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it just to
		// redeliver these commands.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver as an extra, which requires cache to be an
	 * AudioCacheMap.
	 */
	private void saveCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			// A request for the file already being saved is dropped. A request for another file
			// overwrites savingFileName, so results for the earlier save then stop matching in the
			// receiver.
			if(cache != null && fileName.equals(savingFileName) == false)
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
				isSaving = true;
				// Set before startService so the SAVED, CANCELLED or ERROR broadcast can be
				// matched against it.
				savingFileName = fileName;
				this.startService(intent);
			}
		}
	}
	/**
	 * Same dedupe as saveCache, keyed on loadingFileName; the loaded map arrives later in the
	 * LOADED broadcast, not here.
	 */
	void loadCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0)
		{
			if(cache != null && fileName.equals(loadingFileName) == false)
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
				isLoading = true;
				loadingFileName = fileName;
				this.startService(intent);
				// Clears a pending switch to this same file, so the saver receiver does not load
				// it a second time.
				if(fileName.equals(pendingFileName)) pendingFileName = "";
			}
		}
	}

	@Override
	public CacheItem getItem(String uri)
	{
		// Each delegate returns a neutral value (empty item, false, NONE or "") once onDestroy has
		// nulled the cache.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	@Override
	public boolean contains(String uri)
	{
		return cache != null ? cache.contains(uri) : false;
	}
	@Override
	public boolean isInCache(String uri)
	{
		return cache != null ? cache.isInCache(uri) : false;
	}
	@Override
	public CacheState getState(String uri)
	{
		return cache != null ? cache.getState(uri) : CacheState.NONE;
	}
	@Override
	public String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}
	@Override
	public String getFileName(String uri)
	{
		return cache != null ? cache.getFileName(uri) : "";
	}
	@Override
	public String createFilePath(String uri)
	{
		return cache != null ? cache.createFilePath(uri) : "";
	}
	@Override
	public String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}
	@Override
	public void setStatusListener(StatusListener statusListener)
	{
		this.statusListener = statusListener;
	}
	/**
	 * fileName must be non-null. Example: with "a.dat" loaded, switching to "b.dat" sets
	 * pendingFileName to "b.dat" and saves "a.dat". The saver receiver then calls
	 * loadCache("b.dat") on SAVED, CANCELLED or ERROR. Switching to the file already loaded
	 * cancels any waiting switch.
	 */
	public void switchCache(String fileName)
	{
		if(fileName.length() > 0)
		{
			if(loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(fileName);
			}
			else
			{
				if(fileName.equals(loadedFileName) == false)
				{
					this.pendingFileName = fileName;
					saveCache(loadedFileName);
				}
				else
				{
					this.pendingFileName = "";
				}
			}
		}
	}
	@Override
	public void setProgress(String uri, int progress) 
	{
		if(cache != null) cache.setProgress(uri, progress);
	}
	@Override
	public void setProgressAndState(String uri, int progress, CacheState state) 
	{
		if(cache != null) cache.setProgressAndState(uri, progress, state);
	}
	@Override
	public void setState(String uri, CacheState state) 
	{
		if(cache != null) cache.setState(uri, state);
	}
	@Override
	public void setFilePath(String uri, String filePath) 
	{
		if(cache != null) cache.setFilePath(uri, filePath);
	}
	@Override
	public void setDownloaded(String uri, boolean downloaded) 
	{
		if(cache != null) cache.setDownloaded(uri, downloaded);
	}
	/**
	 * Returns true when the file is already on disk or a download was started. Returns false for a
	 * null cache, a null or empty uri, or when CachePolicy.isAvailable() reports false.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if(cache == null || uri == null || uri.length() == 0)
		{
			return false;
		}
		else
		{
			// The shortcut needs both a cache entry and an existing file; an entry whose file was
			// removed from disk falls through to a fresh download.
			if(overwrite == false && cache.isInCache(uri))
			{
				String filePath = cache.getFilePath(uri);
				java.io.File file = new java.io.File(filePath);
				if(file.exists())
				{
					// Marked READY and announced with ALREADY_IN_CACHE; autoplay is passed along
					// so the receiver can decide whether to play.
					cache.setState(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.ALREADY_IN_CACHE"); // action string
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", uri);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH", filePath);
					intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			if(CachePolicy.isAvailable())
			{
				// The entry stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
				cache.setState(uri, CacheState.QUEUED);
				// Creates the cache directory before building a path inside it; the path stored on
				// the entry is what TO_PATH sends.
				new java.io.File(cache.getCacheDirectory()).mkdirs();
				String filePath = cache.createFilePath(uri);
				cache.setFilePath(uri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", uri);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", autoplay);
				// The downloader gets OVERWRITE as false whatever the caller passed; the caller's
				// flag only decides whether the existing-file shortcut above is tried.
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.OVERWRITE", false);
				java.util.ArrayList<String> list = new java.util.ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.brarovex.scaryvoice.horrorsounds.extra.UNACCEPTABLE_MIME_TYPES", list);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}
	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent; its state becomes CANCELLED only when the
	 * downloader's CANCELLED broadcast comes back.
	 */
	public void cancelDownload(String uri)
	{
		if(cache == null || uri == null || uri.length() == 0)
		{
		}
		else
		{
			CacheState state = cache.getState(uri);
			if(state == CacheState.QUEUED)
			{
			}
			else if(state == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.brarovex.scaryvoice.horrorsounds.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", uri);
				this.startService(intent);
			}
		}
	}
	/**
	 * Returns true for any entry in the cache while CachePolicy.isAvailable() holds, even before
	 * an async delete finishes or when the path is empty. A later delete failure is reported
	 * through an ERROR broadcast, not through this return value.
	 */
	public boolean deleteItem(final String uri)
	{
		if(cache == null || uri == null || uri.length() == 0)
		{
			return false;
		}
		else
		{
			if(CachePolicy.isAvailable())
			{
				if(cache.isInCache(uri))
				{
					final String path = cache.getFilePath(uri);
					if(path != null && path.length() > 0)
					{
						java.io.File file = new java.io.File(path);
						if(file.exists())
						{
							// The callback runs after the service may already be destroyed; the
							// service setters it calls do nothing when cache is null.
							new DeleteFileTask(new DeleteFileTask.DeleteFileCallback()
							{
								@Override
								public void onResult(boolean success)
								{
									if(success)
									{
										// The service's own setters, as the cache is gone once
										// the service is destroyed.
										setDownloaded(uri, false);
										// A deleted item goes back to READY with downloaded
										// cleared, the same end state as the branch below where
										// the file was already gone.
										setState(uri, CacheState.READY);
										broadcastFileDeleted(uri, path);
									}
									else
									{
										// The error text comes from a string resource formatted
										// with the file path.
										String errorMsg = getString(R.string.unable_to_delete_file, path);
										broadcastError(uri, errorMsg);
									}
								}
								
							}).execute(path);
						}
						else
						{
							// The file is already missing, so the entry is reset at once and no
							// DELETED broadcast is sent.
							cache.setDownloaded(uri, false);
							cache.setState(uri, CacheState.READY);
						}
						
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients reach this instance through the ServiceBinder wrapper.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public void onCreate()
	{
		// Keeps the constructor's map, creating a new one only if the field is null or holds the
		// EMPTY sentinel.
		if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		// Each entry state change is broadcast and passed to the external listener. The LOADED
		// receiver attaches the same forwarding to every map it installs.
		cache.setStatusListener(new AudioCacheInterface.StatusListener()
		{
			@Override
			public void onStatusChanged(String uri, CacheState state)
			{
				broadcastStatusChange(uri, state);
				if(statusListener != null) statusListener.onStatusChanged(uri, state);
			}
			
		});
		// The receivers are kept in fields so onDestroy can unregister the same instances.
		if(this.downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) registerAppReceiver(this.downloaderReceiver, filter);
		}
		if(this.saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				registerAppReceiver(this.saverReceiver, saverFilter);
				// Resets the in-flight save so the first save request is not taken for a repeat.
				isSaving = false;
				savingFileName = "";
			}
		}
		if(this.loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				registerAppReceiver(this.loaderReceiver, loaderFilter);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On TIRAMISU and later, RECEIVER_NOT_EXPORTED keeps other apps from sending to these
		// receivers; earlier versions register without that flag.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else this.registerReceiver(receiver, filter);
	}

	/**
	 * Order matters. Unregistering resets savingFileName, so the final saveCache is not dropped as
	 * a repeat. With no file loaded, loadedFileName is empty and saveCache does nothing. No SAVED
	 * broadcast is handled afterwards, since the saver receiver is already gone.
	 */
	@Override
	public void onDestroy()
	{
		if(this.downloaderReceiver != null)
		{
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null)
		{
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if(this.loaderReceiver != null)
		{
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		saveCache(this.loadedFileName);
		if(cache != null) cache.setStatusListener(null);
		// After this, delegates return neutral values and setters do nothing.
		cache = null;
	}
	void broadcastStatusChange(String uri, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.STATUS_CHANGE"); // action string
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name, and the uri under the FILE key.
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.STATUS", status.name());
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILE", uri);
		this.sendBroadcast(intent);
	}
	/**
	 * Message-less form for save, load and download failures; FILE is empty and no ERROR_MESSAGE
	 * is set.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.ERROR"); // action string
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	void broadcastError(String uri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILE", uri);
		this.sendBroadcast(intent);
	}
	/**
	 * Shared by save and load cancellations; it carries only the cache file name.
	 */
	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.CANCELLED"); // action string
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	void broadcastFileDeleted(String uri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.DELETED"); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", uri);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH", filePath);
		this.sendBroadcast(intent);
	}
	void broadcastAudioCacheSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	void broadcastAudioCacheLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}
	void broadcastAudioCacheDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH", toPath);
		this.sendBroadcast(intent);
	}
	void broadcastAudioCacheDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.brarovex.scaryvoice.horrorsounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI", fromUri);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH", toPath);
		intent.putExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Ignores results for any file other than the save in flight. All three outcomes clear the
	 * save state and start a waiting load, so a switch goes ahead even when the save failed or was
	 * cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastAudioCacheSaved(fileName);
					isSaving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					isSaving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					isSaving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
	}
	/**
	 * Acts only on uris the current map contains, so results for entries absent from a newly
	 * loaded map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH");
						// Moves a QUEUED entry to DOWNLOADING when the downloader reports it has
						// begun, then re-broadcasts with the target path.
						cache.setState(fromUri, CacheState.DOWNLOADING);
						
						broadcastAudioCacheDownloading(fromUri, toPath);
					}
				}
			}
			if("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.TO_PATH");
						// Marks the entry downloaded and DOWNLOADED, and passes autoplay back from
						// the downloader's broadcast.
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUTOPLAY", false);
						broadcastAudioCacheDownloaded(fromUri, toPath, autoplay);
					}
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						// A cancelled download only changes the entry state; no cancel broadcast
						// goes out for downloads.
						cache.setState(fromUri, CacheState.CANCELLED);
					}
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(cache.contains(fromUri))
					{
						cache.setState(fromUri, CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.ERROR_MESSAGE");
						// Sends the downloader's message when there is one, otherwise the
						// message-less error.
						if(errorMessage != null && errorMessage.length() > 0) 
						{
							broadcastError(fromUri, errorMessage);
						}
						else broadcastError();
					}
				}
			}
		}
		
	}
	/**
	 * Only LOADED changes the cache. CANCELLED and ERROR keep the previous map and loadedFileName,
	 * and just clear the load state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					// Records the new file so later switches save it first; the map from the
					// broadcast replaces the current one as a whole.
					loadedFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.brarovex.scaryvoice.horrorsounds.extra.AUDIO_CACHE");
					if(fileName.equals(pendingFileName)) pendingFileName = "";
					// The installed map has no listener of its own, so state forwarding is
					// attached again here.
					cache.setStatusListener(new AudioCacheInterface.StatusListener()
					{
						@Override
						public void onStatusChanged(String uri, CacheState state)
						{
							broadcastStatusChange(uri, state);
							if(statusListener != null) statusListener.onStatusChanged(uri, state);
						}
						
					});
					broadcastAudioCacheLoaded(fileName);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if("com.brarovex.scaryvoice.horrorsounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.brarovex.scaryvoice.horrorsounds.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();
					isLoading = false;
					loadingFileName = "";
				}
			}
		}
		
	}
}
