/*
 * Runs as an Android service that keeps a keyed store of audio files and coordinates the separate
 * services that download files, save the store and load it. Store calls forward to the held cache
 * and return empty defaults when it is null. download and delete update item status and hand the
 * work to FileDownloader or DeleteTask. Three inner receivers turn progress broadcasts from
 * FileDownloader, AudioCacheSaver and AudioCacheLoader into status updates and AudioCache
 * broadcasts. onCreate must register those receivers before any replies can be handled, and
 * onDestroy unregisters them and then starts a final save of the last loaded file.
 */
package com.mivorio.dev137436.app248515;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
	private final Handler handler = new Handler();

    /**
     * External listener. It is called after the status-change broadcast by the listener installed
     * on the cache in onCreate and after each successful load.
     */
    private CacheStore.StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Filename of the save in flight, or empty when idle. Replies from AudioCacheSaver are acted
	 * on only when their FILENAME equals this value.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Filename of the load in flight, or empty when idle. AudioCacheLoader replies must match it
	 * to be handled.
	 */
	private String loadingFileName;
	/**
	 * Name of the file from the last completed load. onDestroy saves back to this name, and while
	 * it is empty that final save does nothing.
	 */
	String loadedFileName = "";
	/**
	 * A load set aside until the current save ends. It is started by each save outcome, and
	 * cleared when startLoad starts that name or a load of that name completes.
	 */
	String pendingLoadFileName = "";
	/**
	 * The backing store. It is replaced by the parcelled map on LOADED and set to null in
	 * onDestroy, which is why every forwarding method checks it for null first.
	 */
	CacheStore cache = new AudioCacheMap();

	@Override
	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

    @Override
    public final void setStatusListener(CacheStore.StatusListener listener) {
        this.listener = listener;
    }

	@Override
	public final void setEncodingBPS(String key, int encodingBPS) {
		if (cache != null) {
			cache.setEncodingBPS(key, encodingBPS);
		}
	}

    @Override
    public final void setEncodingBPSAndStatus(String key, int encodingBPS, CacheItem.Status status) {
        if (cache != null) {
            cache.setEncodingBPSAndStatus(key, encodingBPS, status);
        }
    }

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null) {
			cache.setPath(key, path); 
		}
	}

	@Override
	public final void setCached(String key, boolean downloaded) {
		if (cache != null) {
			cache.setCached(key, downloaded);
		}
	}
	
	/**
	 * Returns true either when the file is already cached on disk and ALREADY_IN_CACHE was
	 * broadcast, or when a download was handed to FileDownloader. It returns false for a null or
	 * empty URI, a null cache, or no network. Example: with overwrite false and a cached item
	 * whose file exists, the status becomes READY, the broadcast is sent, and the network is never
	 * checked.
	 */
	public final boolean download(final String fromURI, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if (cache != null && fromURI != null && fromURI.length() > 0) {
			// If the file is already cached and present, don't download it
			if (!overwrite && cache.isCached(fromURI)) {
				String path = cache.getPath(fromURI);
				// The cached flag alone is not enough. If the recorded file is missing from disk,
				// control falls through to a fresh download.
				if (new File(path).exists()) {
					cache.setStatus(fromURI, CacheItem.Status.READY);
					// tell everyone this URI is ready
					Intent i = new Intent();
					i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI", fromURI);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH", path);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
					return true;
				}
			}
			// The network check gates only the fresh-download path, not the already-cached path
			// above.
			if (NetworkChecks.isNetworkAvailable(this)) {
				// QUEUED is the only status set here. DOWNLOADING and DOWNLOADED are set later by
				// FileDownloaderReceiver when FileDownloader reports progress.
				cache.setStatus(fromURI, CacheItem.Status.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				String destPath = cache.generatePath(fromURI);
				cache.setPath(fromURI, destPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI", fromURI);
				downloadIntent.putExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH", cache.getPath(fromURI));
				downloadIntent.putExtra("com.mivorio.dev137436." + "app248515.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev137436." + "app248515.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.mivorio.dev137436." + "app248515.extra.OVERWRITE", overwrite);
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev137436." + "app248515.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(downloadIntent);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Generic ERROR broadcast with an empty FILE extra and no message. It is used when a failure
	 * has no message to report.
	 */
	final void broadcastError() {
	    Intent i = new Intent();
    	i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILE", "");
    	sendBroadcast(i);
	}

	/**
	 * The status is sent as its enum name string, so receivers compare or parse names rather than
	 * ordinals.
	 */
	final void broadcastStatusChange(String fileURI, CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436." + "app248515.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILE", fileURI);
		sendBroadcast(i);
		
	}

	@Override
	public final boolean contains(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	@Override
	public final CacheItem.Status getStatus(String key) {
		if (cache != null) {
			return cache.getStatus(key);
		}
		return CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	@Override
	public final String generatePath(String key) {
		if (cache != null) {
			return cache.generatePath(key);
		}
		return "";
	}

	/**
	 * Maps FileDownloader broadcasts onto cache status and re-broadcasts them as AudioCache
	 * events. Events with a null or empty URI, or a URI the cache does not contain, are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            Intent i;
			String action = intent.getAction();
			if (("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.DOWNLOADING").equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					String path = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH");
					cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
					i = new Intent();
					i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI", fromURI);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH", path);
					sendBroadcast(i);
				}
			}
			// This check starts its own if/else chain after the DOWNLOADING check. An action
			// equals only one string, so at most one branch runs per broadcast.
			if (("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.DOWNLOADED").equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					String path = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH");
					// The cached flag is set before the status, so code reacting to the DOWNLOADED
					// status already finds the item marked cached.
					cache.setCached(fromURI, true);
					cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436." + "app248515.extra.AUTOPLAY", false);
					// tell everyone this audio is ready
					i = new Intent();
					i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI", fromURI);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH", path);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.AUTOPLAY", autoplay);
					sendBroadcast(i);
				}
			} else if (("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.CANCELLED").equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					// A cancellation only updates the status and sends no AudioCache broadcast.
					cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
				}
			} else if (("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.ERROR").equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
					cache.setStatus(fromURI, CacheItem.Status.ERROR);
					String msg = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.ERROR_MESSAGE");
					// A non-empty message produces an ERROR broadcast carrying the URI and the
					// message. Otherwise the generic broadcastError is used, whose FILE extra is
					// empty.
					if (msg != null && msg.length() > 0) {
            			i = new Intent();
            			i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.ERROR");
            			i.addCategory(Intent.CATEGORY_DEFAULT);
            			i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILE", fromURI);
            			i.putExtra("com.mivorio.dev137436." + "app248515.extra.ERROR_MESSAGE", msg);
            			sendBroadcast(i);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Hands the whole cache, cast to AudioCacheMap so it can go in the intent, to AudioCacheSaver.
	 * The call is ignored for an empty name, a null cache, or the name already being saved.
	 * Example: calling startSave("a.dat") twice before SAVED starts one save. Calling
	 * startSave("b.dat") next replaces savingFileName, so a later SAVED for "a.dat" is ignored.
	 */
	final void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev137436." + "app248515.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file, guarded like startSave against an empty name, a null
	 * cache or the name already loading. If this name was the pending load, the pending entry is
	 * cleared so the same load is not started again.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}
	
	/**
	 * Handles only replies for the save in flight. Each outcome (saved, cancelled or error) clears
	 * the save state and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.SAVED").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// tell everyone the cache was saved
					Intent i = new Intent();
					i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME", filename);
					sendBroadcast(i);
					saving = false;
					savingFileName = "";
					// See whether another filename was set-aside while we were saving
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						// startLoad already clears pendingLoadFileName when the names match. The
						// reset on the next line covers names startLoad declined, such as one
						// equal to the load already in flight.
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if (("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				
				if (filename != null && filename.equals(savingFileName)) {
					// tell everyone the save was cancelled
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					// See whether another filename was set-aside while we were saving
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if (("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.ERROR").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					// See whether another filename was set-aside while we were saving
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles only replies for the load in flight. On LOADED the whole cache object is replaced by
	 * the parcelled map, so the previous map and the listener attached to it are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i;
			String action = intent.getAction();
			
			if (("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.LOADED").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The listener from onCreate belongs to the old map, so an equivalent listener
					// is attached to the new one below. Without it, status changes would no longer
					// be broadcast or forwarded.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436." + "app248515.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					cache.setStatusListener(new CacheStore.StatusListener() {

                        @Override
                        public final void onStatusChanged(String key, CacheItem.Status status) {
                            broadcastStatusChange(key, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(key, status);
                            }
                        }
                    });
					// tell everyone the cache was loaded
					i = new Intent();
					i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME", filename);
					sendBroadcast(i);
					loading = false;
					loadingFileName = "";
				}
			} else if (("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFileName)) {
					// tell everyone the load was cancelled
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if (("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.ERROR").equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	/**
	 * Returns true when the network is available and the URI is cached, even though the file
	 * deletion itself finishes later and may fail. That outcome arrives as a DELETED or ERROR
	 * broadcast from the callback. If the file is already gone from disk, the flags are reset at
	 * once and nothing is broadcast.
	 */
	public final boolean delete(final String fromURI) {
		boolean result = false;
		if (cache != null && fromURI != null && fromURI.length() > 0) {
			if (NetworkChecks.isNetworkAvailable(this)) {
				if (cache.isCached(fromURI)) {
					result = true;
					final String path = cache.getPath(fromURI);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							// fromURI and path are final so the callback can use them after delete
							// has returned.
							DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {

								@Override
								public final void onDeleted(boolean success) {
									if (success) {
										cache.setCached(fromURI, false);
										// After deletion the item stays in the store as not cached
										// with status READY, so a later download writes it again.
										cache.setStatus(fromURI, CacheItem.Status.READY);
										// tell everyone this file no longer exists
										Intent i = new Intent();
										i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.DELETED");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										i.putExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI", fromURI);
										i.putExtra("com.mivorio.dev137436." + "app248515.extra.TO_PATH", path);
										sendBroadcast(i);
									} else {
										// The error text comes from a string resource formatted
										// with the path, and it is sent with the URI as FILE.
										String error = getString(R.string.unable_to_delete_file, path);
										Intent i = new Intent();
										i.setAction("com.mivorio.dev137436.app248515.AudioCache.broadcast.ERROR");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										i.putExtra("com.mivorio.dev137436." + "app248515.extra.ERROR_MESSAGE", error);
										i.putExtra("com.mivorio.dev137436." + "app248515.extra.FILE", fromURI);
										sendBroadcast(i);
									}
								}});
							task.execute(new String[] { path });
						} else {
							cache.setCached(fromURI, false);
							cache.setStatus(fromURI, CacheItem.Status.READY);
						}
					}
				}
			}
		}
		return result;
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind receive a ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// Replaces a null cache or the shared AudioCacheMap.EMPTY instance, so status listeners
		// are never attached to the shared empty map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

        // Every cache status change becomes a STATUS_CHANGE broadcast and is then passed to the
        // external listener, if one is set.
        cache.setStatusListener(new CacheStore.StatusListener() {

            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                broadcastStatusChange(key, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, status);
                }
            }
        });

		// Each receiver is created and registered only once, guarded by its field. Its save or
		// load tracking state is reset, so no stale filename blocks the first operation.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev137436." + "app248515.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
		    	registerReceiver(downloaderReceiver, filter);
	    	}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev137436." + "app248515.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
		    	registerReceiver(saverReceiver, filter);
		    	this.saving = false;
		    	this.savingFileName = "";
	    	}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev137436." + "app248515.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
		    	registerReceiver(loaderReceiver, filter);
		    	this.loading = false;
		    	this.loadingFileName = "";
	    	}
		}
	}
	
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
	    	unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		startSave(loadedFileName);
		if (cache != null) {
			cache.setStatusListener((CacheStore.StatusListener) null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.START")) {
			// ignore
		} else if (action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// Save and load requests without a filename fall back to this shared default cache
				// file.
				filename = "com.mivorio.dev137436." + "app248515_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev137436." + "app248515_cache.dat";
			}
			startLoad(filename);
        } else if (!action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.DOWNLOAD")) {
                String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436." + "app248515.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436." + "app248515.extra.AUTOPLAY", false);
                download(fromURI, overwrite, autoplay);
            } else if (action.equals("com.mivorio.dev137436." + "app248515.AudioCache.action.DELETE")) {
                String fromURI = intent.getStringExtra("com.mivorio.dev137436." + "app248515.extra.FROM_URI");
                delete(fromURI);
            }
        }
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

}
