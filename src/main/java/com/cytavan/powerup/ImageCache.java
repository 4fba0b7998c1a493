/*
 * Keeps a two-level cache of BitmapResource objects by string key: a static in-memory map and one
 * file per key in the app cache directory. Reads check memory first and fall back to the file,
 * dropping entries that have no bitmap or whose expiration date has passed. Writes update memory
 * and then the file, either inline or on App.THREAD_POOL_EXECUTOR when called from the UI thread.
 * File access holds the cache-wide clean lock for reading plus a striped per-file lock. Cleaning
 * holds the clean lock for writing and deletes the oldest files until the directory is under the
 * size limit.
 */
package com.cytavan.powerup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import com.cytavan.utilities.utils.LogUtil.Log;

public class ImageCache {
	private static final String TAG = "ImageCache";
	
	/**
	 * In-memory entries; every access goes through _bmLock because reads, writes and the cleanup
	 * task can run on different threads.
	 */
	private static final HashMap<String, BitmapResource> _bitmapResources = new HashMap<String, BitmapResource>();
	private static final ReentrantLock _bmLock = new ReentrantLock();
	private static File _cacheDir = null;
	/**
	 * Time of the last dead-reference sweep; cleanDeadReferences uses it to throttle sweeps to one
	 * per 10 seconds.
	 */
	private static final AtomicLong _lastCleanTimeMs = new AtomicLong();
	private static final LruCache<String, ReadWriteLock> _fileLockMap = new LruCache<String, ReadWriteLock>(32); 
	/**
	 * Readers and writers of single cache files take the read side, so many files can be used at
	 * once; cleanCacheFilesAtomically takes the write side so no file is open while files are
	 * being deleted.
	 */
	private static final ReentrantReadWriteLock _cacheCleanLock = new ReentrantReadWriteLock();
	private static final Object _getCacheDirLock = new Object();
	
	/**
	 * 40 * 1024 * 1024 / 4 = 10,485,760 bytes, the size cleaning shrinks the cache directory
	 * below.
	 */
	private static final int DISK_CACHE_MAX_SIZE = (40 * 1024 * 1024 / 4);

	public static void setBitmapResource(String key, BitmapResource val) {
		setBitmapResource(key, val, false);
	}
	
	/**
	 * Off the UI thread, the dead-reference sweep and the file write both run inline on the
	 * caller. On the UI thread, both are handed to the thread pool. With memOnly set, no file is
	 * written.
	 */
	public static void setBitmapResource(String key, BitmapResource val, boolean memOnly) {
		boolean onUiThread = App.currentThreadIsUIThread();
		cleanDeadReferences(!onUiThread);
		_bmLock.lock();
		_bitmapResources.put(key, val);
		_bmLock.unlock();
		
		if (memOnly == false) {
			if (onUiThread) {
				setBitmapResourceToFile(key, val);
			} else {
				setBitmapResourceToFileAtomically(key, val);
			}
		}
	}
	
	public static BitmapResource getBitmapResource(String key) {
		return getBitmapResource(key, false);
	}
	
	/**
	 * A hit needs a non-null bitmap from getValue() and an expiration date that has not passed;
	 * anything else returns null and removes the memory entry.
	 */
	public static BitmapResource getBitmapResource(String key, boolean memOnly) {
		boolean onUiThread = App.currentThreadIsUIThread();
		cleanDeadReferences(!onUiThread);
		
		if (onUiThread) {
			Log.e(TAG, "getBitmapResource problem: this should not be called from the UI thread!");
		}
		
		boolean fromFile = false;
		
		_bmLock.lock();
		BitmapResource retVal = _bitmapResources.get(key);
		
		// An entry whose bitmap is gone counts as a miss, so the stale entry is removed before
		// trying the file.
		if (retVal == null || retVal.getValue() == null) {
			_bitmapResources.remove(key);
			
			if (memOnly == false) {
				// _bmLock is released during the file read so other threads are not blocked on
				// disk I/O; another thread may store the same key meanwhile, and the put below
				// then overwrites it.
				_bmLock.unlock();
				retVal = getBitmapResourceFromFile(key); // potentially, a huge operation.
				_bmLock.lock();
			}
			
			if (retVal != null && retVal.getValue() != null) {
				fromFile = true;
				_bitmapResources.put(key, retVal);
			} else {
				_bmLock.unlock();
				return null;
			}
		}
		
		// check expiration date
		if (retVal.getExpirationDate().before(new Date())) {
			_bitmapResources.remove(key);
			_bmLock.unlock();
			if (fromFile == true && memOnly == false) {
				deleteBitmapResourceFromFile(key, true);
			}
			retVal = null;
		} else {
			_bmLock.unlock();
		}
		
		return retVal;
	}

	/**
	 * Empties only the memory level; cached files stay on disk.
	 */
	public static void clear() {
		_bmLock.lock();
		_bitmapResources.clear();
		_bmLock.unlock();
	}

	public static void cleanCacheFiles() {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Lowers the pool thread to background priority for the scan and restores the
				// previous priority only if setThreadPriority returned one.
				Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				cleanCacheFilesAtomically();
				if (oPriority != null) {
					App.setThreadPriority(oPriority);
				}
			}
		});
	}
	
	public static void cleanCacheFilesAtomically() {
		if (App.currentThreadIsUIThread()) {
			Log.e(TAG, "cleanCacheFilesAtomically problem: this should not be called from the UI thread!");
		}
		
		_cacheCleanLock.writeLock().lock();
		
		try {
			File cacheDir = getCacheDir();
			long dirSize = calculateDirSizeBytes(cacheDir);
			Log.e(TAG, "cleanCacheFilesAtomically: initial size = " + dirSize);
			
			// Files come out of the TreeSet oldest first, and deletion stops once the size drops
			// below the limit. For example, at 12 MB with 1 MB files, deleting the three oldest
			// leaves 9 MB, which is under about 10 MB, and the loop stops.
			if (dirSize > DISK_CACHE_MAX_SIZE) {
				TreeSet<File> cacheDeletionSet = new TreeSet<File>(new CacheFileDeletionComparator());
				
				addCacheFilesToDeletionSet(cacheDir, cacheDeletionSet);
				
				for (File f : cacheDeletionSet) {
					long len = f.length();
					if (f.delete()) {
						// Only a successful delete is subtracted, so a file that fails to delete
						// does not make the size look smaller.
						dirSize -= len;
					}
					if (dirSize < DISK_CACHE_MAX_SIZE) {
						break;
					}
				}
			}
			Log.e(TAG, "cleanCacheFilesAtomically: final size = " + dirSize);
		} catch (Exception ex) {
			Log.e(TAG, "cleanFileCacheAtomically failed: " + ex);
		}
		
		_cacheCleanLock.writeLock().unlock();
	}
	
	private static void cleanDeadReferences(boolean atomically) {
		long currentTimeMs = System.currentTimeMillis();
		// Runs at most once per 10 seconds: with a last sweep at 0 ms, a call at 9,999 ms does
		// nothing and a call at 10,000 ms sweeps. The timestamp is set before the task runs, so
		// callers arriving meanwhile skip.
		if (System.currentTimeMillis() - _lastCleanTimeMs.get() >= 10000) { 
			_lastCleanTimeMs.set(currentTimeMs);
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Integer oPriority;
					if (atomically) {
						oPriority = null;
					} else {
						oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
					}
					HashSet<String> keysToRemove = new HashSet<String>();
					_bmLock.lock();
					// Keys are collected first and removed afterwards, because removing from a
					// HashMap while iterating its keySet throws ConcurrentModificationException.
					for (String key : _bitmapResources.keySet()) {
						if (_bitmapResources.get(key).getValue() == null) {
							keysToRemove.add(key);
						}
					}
					for (String key : keysToRemove) {
						_bitmapResources.remove(key);
					}
					_bmLock.unlock();
					if (oPriority != null) {
						App.setThreadPriority(oPriority);
					}
				}
			};
			if (atomically) {
				task.run();
			} else {
				App.THREAD_POOL_EXECUTOR.execute(task);
			}
		}
	}
	
	private static long calculateDirSizeBytes(File rootDir) {
		long totalSizeBytes = 0;
		
		// Adds file sizes recursively through subdirectories; entries that are neither files nor
		// directories add nothing.
		for (File f : rootDir.listFiles()) {
			if (f.isDirectory()) {
				totalSizeBytes += calculateDirSizeBytes(f);
			} else {
				if (f.isFile()) {
					totalSizeBytes += f.length();
				}
			}
		}
		
		return totalSizeBytes;
	}
	
	private static void addCacheFilesToDeletionSet(File rootDir, TreeSet<File> cacheDeletionSet) {
		for (File f : rootDir.listFiles()) {
			if (f.isDirectory()) {
				addCacheFilesToDeletionSet(f, cacheDeletionSet);
			}
			if (f.isFile()) {
				// Distinct files always compare unequal because the comparator breaks ties by
				// path, so the TreeSet never drops a file as a duplicate.
				cacheDeletionSet.add(f);
			}
		}
	}
	
	/**
	 * Per-file locks are kept in a bounded LruCache keyed by a stripe derived from the cache file
	 * name, so there are never more stripes than the cache can hold and no lock is evicted.
	 */
	private static String fileLockKey(String file) {
		// The mask clears the sign bit so the remainder is never negative. For example, hash -5
		// masks to 2147483643, which gives stripe 27 of 32. Different files can share a stripe and
		// then serialize each other.
		return String.valueOf((file.hashCode() & 0x7fffffff) % _fileLockMap.maxSize());
	}
	
	private static final void acquireFileReadLock(String key) {
		key = fileLockKey(key);
		ReadWriteLock lock;
		
		synchronized (_fileLockMap) {
			lock = _fileLockMap.get(key);
			if (lock == null) {
				lock = new ReentrantReadWriteLock();
				_fileLockMap.put(key, lock);
			}
		}
		
		lock.readLock().lock();
	}
	
	private static final void releaseFileReadLock(String key) {
		key = fileLockKey(key);
		ReadWriteLock lock;
		
		synchronized (_fileLockMap) {
			lock = _fileLockMap.get(key);
			// Both release methods look up the same stripe as the acquire; an unlock on a lock
			// this thread does not hold throws, and that is swallowed.
			if (lock == null) {
				lock = new ReentrantReadWriteLock();
				_fileLockMap.put(key, lock);
			}
		}
		
		try {
			lock.readLock().unlock();
		} catch (Exception e) {
			// ignore
		}
	}
	
	private static final void acquireFileWriteLock(String key) {
		key = fileLockKey(key);
		ReadWriteLock lock;
		
		synchronized (_fileLockMap) {
			lock = _fileLockMap.get(key);
			if (lock == null) {
				lock = new ReentrantReadWriteLock();
				_fileLockMap.put(key, lock);
			}
		}
		
		lock.writeLock().lock();
	}
	
	private static final void releaseFileWriteLock(String key) {
		key = fileLockKey(key);
		ReadWriteLock lock;
		
		synchronized (_fileLockMap) {
			lock = _fileLockMap.get(key);
			if (lock == null) {
				lock = new ReentrantReadWriteLock();
				_fileLockMap.put(key, lock);
			}
		}
		
		try {
			lock.writeLock().unlock();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Runs the file write on the thread pool at background priority, then restores the previous
	 * priority.
	 */
	private static void setBitmapResourceToFile(final String key, final BitmapResource val) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				setBitmapResourceToFileAtomically(key, val);
				if (oPriority != null) {
					App.setThreadPriority(oPriority);
				}
			}
		});
	}

	
	private static void setBitmapResourceToFileAtomically(final String key, final BitmapResource val) {
		if (App.currentThreadIsUIThread()) {
			Log.e(TAG, "setBitmapResourceToFileAtomically problem: this should not be called from the UI thread!");
		}
		
		Bitmap bmp = val.getValue();

		if (bmp != null) {

			// Lock order is clean lock first, then file lock, the same as in
			// getBitmapResourceFromFile; releases happen in reverse.
			_cacheCleanLock.readLock().lock();
			
			String file = convertCacheKeyToFilename(key);
			boolean save = false;
			FileOutputStream fileOut = null;
			ObjectOutputStream objOut = null;
			
			acquireFileWriteLock(file);

			try {
				fileOut = new FileOutputStream(new File(getCacheDir(),file));
				objOut = new ObjectOutputStream(fileOut);
				// File layout is the PNG-compressed bitmap followed by the serialized
				// BitmapResource on the same object stream; getBitmapResourceFromFile reads them
				// back in this order.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, objOut);
				objOut.writeObject(val);
				objOut.flush();
				objOut.close();
				objOut = null;
				fileOut.flush();
				fileOut.close();
				fileOut = null;
			} catch(OutOfMemoryError ex) {
				Log.e(TAG, "--- OUT OF MEMORY TRYING TO FLUSH BITMAP, CHECK FOR LEAKS ---");
				System.gc();
			} catch(Exception ex) {
				Log.e(TAG, "setBitmapResourceToFileAtomically failed: " + ex);
				// A partly written file is removed. acquireLock is false because this thread
				// already holds the file's write lock.
				save = true;
			} finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (OutOfMemoryError e) {
						System.gc();
					} catch (Exception e) {
						// ignore
					}
				}
				if (objOut != null) {
					try {
						objOut.close();
					} catch (OutOfMemoryError e) {
						System.gc();
					} catch (Exception e) {
						// ignore
					}
				}
			}

			if (save) {
				// An OutOfMemoryError does not set save, so in that case the file is not deleted
				// here.
				deleteBitmapResourceFromFile(key, false);
			}
			
			releaseFileWriteLock(file);
			
			_cacheCleanLock.readLock().unlock();
		}
	}
	
	private static BitmapResource getBitmapResourceFromFile(String key) {
		if (App.currentThreadIsUIThread()) {
			Log.e(TAG, "getBitmapResourceFromFile problem: this should not be called from the UI thread!");
		}
		
		_cacheCleanLock.readLock().lock();
		
		String file = convertCacheKeyToFilename(key);
		boolean delete = false;
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;
		Bitmap bmp = null;
		BitmapResource bmpRes = null;
		
		acquireFileReadLock(file);
		
		try {
			fileIn = new FileInputStream(new File(getCacheDir(),file));
			objIn = new ObjectInputStream(fileIn);
			// The bitmap is decoded from the object stream before readObject, matching the order
			// in which they were written.
			bmp = BitmapFactory.decodeStream(objIn);
			bmpRes = (BitmapResource)objIn.readObject();
		} catch(OutOfMemoryError ex) {
			Log.e(TAG, "--- OUT OF MEMORY TRYING TO LOAD BITMAP, CHECK FOR LEAKS ---");
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
			System.gc();
		} catch(FileNotFoundException ex) {
			// no cached file for this key
		} catch(Exception ex) {
			Log.e(TAG, "getBitmapResourceFromFile failed: " + ex);
			delete = true;
		} finally {
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (Exception e) {
					// ignore
				}
			}
			if (objIn != null) {
				try {
					objIn.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		
		// The read lock is released before deleting because a ReentrantReadWriteLock cannot
		// upgrade a held read lock to a write lock; acquiring the write lock here would block
		// forever.
		releaseFileReadLock(file);
		
		if (delete) {
			deleteBitmapResourceFromFile(key, true);
		}
		
		_cacheCleanLock.readLock().unlock();
		
		// Loading succeeds only if both the bitmap and the metadata were read. The decoded bitmap
		// is then put into the deserialized resource with setValue.
		if (bmpRes != null && bmp != null) { // both parts must have been read
			bmpRes.setValue(bmp);
		} else {
			bmpRes = null;
		}

		return bmpRes;
	}
	
	/**
	 * Pass acquireLock false only when the caller already holds this file's write lock.
	 */
	private static void deleteBitmapResourceFromFile(String key, boolean acquireLock) {
		String file = convertCacheKeyToFilename(key);
		if (acquireLock) {
			acquireFileWriteLock(file);
		}
		try {
			new File(getCacheDir(),file).delete();
		} catch (Exception e) {
			// ignore
		}
		if (acquireLock) {
			releaseFileWriteLock(file);
		}
	}
	
	private static String convertCacheKeyToFilename(String key) {
		// Prefix plus the key with every character outside [a-zA-Z0-9.-] replaced by '_', e.g.
		// "a/b c" becomes "com.cytavan.powerup.ImageCache.a_b_c".
		return "com.cytavan.powerup.ImageCache." + key.replaceAll("[^a-zA-Z0-9.-]", "_");
	}
	
	private static File getCacheDir() {
		synchronized (_getCacheDirLock) {
			// The lookup is retried whenever no directory is cached or its File.length() is 0; if
			// it fails, the method may return null.
			if (_cacheDir == null || _cacheDir.length() == 0) {
				try {
					_cacheDir = App.context().getCacheDir();
				} catch(Exception e) {
					// do nothing
				}
				
				if (_cacheDir == null || _cacheDir.length() == 0) {
					Log.e(TAG, "getCacheDir failed: no cache dir available!");
				}
			}
			
			return _cacheDir;
		}
	}
	
	/**
	 * Orders files by last-modified time, oldest first, then by length, smaller first, then by
	 * absolute path. It returns 0 only for equal files, which keeps the ordering total.
	 */
	private static class CacheFileDeletionComparator implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			if (lhs == rhs || lhs.equals(rhs)) {
				return 0;
			} else {
				long lhsLastMod = lhs.lastModified();
				long rhsLastMod = rhs.lastModified();
				
				if (lhsLastMod == rhsLastMod) {
					long lhsLength = lhs.length();
					long rhsLength = rhs.length();
					
					if (lhsLength == rhsLength) {
						return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
					} else if (lhsLength < rhsLength) {
						return -1;
					} else {
						return 1;
					}
				} else if (lhsLastMod < rhsLastMod) {
					return -1;
				} else {
					return 1;
				}
			}
		}
	}
	
	/**
	 * Only static members; the private constructor prevents instances.
	 */
	private ImageCache() { }

}
