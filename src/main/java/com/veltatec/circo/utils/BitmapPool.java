package com.veltatec.circo.utils;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small in-memory bitmap cache keyed by image name, shared by adapters and AsyncTasks. When full,
 * the least recently used entry is dropped. Bitmaps are never recycled here: a view may still show
 * one that was dropped.
 */
public class BitmapPool {

	private final LinkedHashMap<String, Bitmap> pool;

	public BitmapPool(final int maxCount) {
		// Access order (true) makes get move an entry to the end, so the eldest entry is the least
		// recently used. With maxCount 3, a fourth key drops it.
		pool = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > maxCount;
			}
		};
	}

	public synchronized Bitmap get(String key) {
		return pool.get(key);
	}

	/**
	 * A null bitmap (no file yet) is not kept, so the next get tries the file again.
	 */
	public synchronized void add(String key, Bitmap bitmap) {
		// A null bitmap is never put in the pool, so get keeps returning null for that key.
		if (bitmap != null)
			pool.put(key, bitmap);
	}

	/**
	 * Drops every entry; the pool stays usable.
	 */
	public synchronized void release() {
		pool.clear();
	}
}
