/*
 * Caches decoded images by url in two parallel arrays, where an image and its url share an index.
 * load answers from the cache when it can. Otherwise it asks the shared DataLoader for the bytes,
 * using the url as the request tag, and an ImageReceiver decodes them, caches the image and
 * forwards it to the caller. New entries take the first empty slot. When every slot is full, index
 * 0 is dropped, the rest shift down, and the new entry takes the last slot.
 */
package com.ericsson.mmaps.util;

import com.ericsson.mmaps.graphics.RaveGeoImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ImageCache {
	private static final Logger log = Logger.get("ravegeo.misc.ImageLoader");

	public final static Object imageEvent = DataLoader.IMAGE_EVENT;

	private static ImageCache instance = null;
	private static int maxCache = 10;
	private static int maxPixels = 2500;

	private final RaveGeoImage[] images;
	private final String[] urls;
	private final int maxArea;

	/**
	 * Bridges one load to the caller: data is decoded into an image and errors pass on their
	 * message, both reported as imageEvent with the caller's argument as id.
	 */
	private final class ImageReceiver implements EventReceiver {
		private String imageName;
		private EventReceiver receiver;
		private Object tag;
		private String url;
		private ImageCache cache;

		ImageReceiver(Object t, String u, EventReceiver rec, String image) {
			cache = ImageCache.this;
			receiver = rec;
			tag = t;
			url = u;
			imageName = image;
		}

		public final void event(Object type, Object id, Object theTag, Object data) {
			try {
				// Another load of the same url may already have filled the cache, so a cached
				// image is reused instead of decoding again.
				RaveGeoImage image = cache.getCached(url);
				if (image == null) {
					InputStream bais = new ByteArrayInputStream((byte[]) data);
					image = RaveGeoImage.createImage(bais);
					bais.close();
					if (instance != null) {
						cache.put(url, image);
					}
				}
				receiver.event(ImageCache.imageEvent, tag, theTag, image);
			} catch (Throwable t) {
				t.printStackTrace();
				receiver.error(ImageCache.imageEvent, tag, imageName, t.getMessage());
			}
		}

		public final void error(Object type, Object id, Object theTag, String msg) {
			receiver.error(ImageCache.imageEvent, tag, imageName, msg);
		}
	}

	/**
	 * Constructor for the ImageCache class.
	 *
	 * @param cacheSize number of cached images
	 * @param maxArea   largest image area, in pixels, that is cached
	 */
	private ImageCache(int cacheSize, int maxArea) {
		images = new RaveGeoImage[cacheSize];
		urls = new String[cacheSize];
		this.maxArea = maxArea;
	}

	/**
	 * Returns the shared cache, creating it on first use.
	 *
	 * @return ImageCache
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache(maxCache, maxPixels);
		}
		return instance;
	}

	public final void load(String imageName, String url,
	                       byte priority, EventReceiver rec, Object arg) {
		// we use the url as identifier internally
		RaveGeoImage image = getCached(url);
		if (image != null) {
			rec.event(ImageCache.imageEvent, arg, imageName, image);
		} else {
			ImageReceiver imageRec = new ImageReceiver(arg, url, rec, imageName);
			DataLoader.getInstance().loadWithPriority(
					imageName, null, false, url, priority, imageRec, imageRec);
		}
	}

	private short indexOf(String url) {
		if (url != null) {
			for (short i = 0; i < urls.length; i++) {
				if (url.equals(urls[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	private synchronized RaveGeoImage getCached(String url) {
		try {
			short pos;
			if ((pos = indexOf(url)) < 0) {
				return null;
			}
			return images[pos];
		} catch (ArrayIndexOutOfBoundsException e) {
			log.warning("Image/image id cache out of synch");
			return null;
		}
	}

	private synchronized void put(String url, RaveGeoImage image) {
		// Images larger than maxArea are never cached; with the default of 2500, a 50x50 image is
		// stored and a 51x50 one is skipped.
		if ((image.getWidth() * image.getHeight()) > maxArea) {
			return;
		}
		short pos;
		// If already in cache, replace it
		if ((pos = indexOf(url)) >= 0) {
			// Removing first means a replaced url moves to the end as the newest entry.
			removeAt(pos);
		}

		short pos2 = -1;
		// Find an empty place to put the image in
		for (short i = 0; i < urls.length; i++) {
			if (urls[i] == null) {
				pos2 = i;
				break;
			}
		}

		// If cache is full, make place for this image
		if (pos2 == -1) {
			// Index 0 holds the longest-stored entry, so it is evicted; after the shift the last
			// slot is free.
			removeAt((short) 0);
			pos2 = (short) (images.length - 1);
		}

		images[pos2] = image;
		urls[pos2] = url;
	}

	/**
	 * Shifts later entries down one slot and clears the last, so used slots stay packed at the
	 * front.
	 */
	private synchronized void removeAt(short aPos) {
		for (short i = aPos; i < images.length - 1; i++) {
			images[i] = images[i + 1];
			urls[i] = urls[i + 1];
		}
		urls[images.length - 1] = null;
		images[images.length - 1] = null;
	}
}
