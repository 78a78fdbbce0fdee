/*
 * Loads PNG images by resource name and keeps each one in a shared Vector, so repeat requests
 * return the cached Image. getImage first looks the name up with findCached. On a miss it counts
 * the load in GameScreen.imageLoads, then builds the path from GameScreen.resourcePath plus ".png"
 * and stores the new entry. If loading throws, the trace is printed and no entry is returned, so
 * getImage throws NullPointerException.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	public Image image;
	public String name;

	public static Vector cache;

	static {
		initCache();
	}

	private ImageCache(String name, int width, int height, Image image) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.image = image;
	}

	public int width;
	public int height;

	private static void initCache() {
		cache = new Vector();
	}

	private static ImageCache findCached(String resourceName) {
		Enumeration iter = cache.elements();
		synchronized (cache) {
			while (iter.hasMoreElements()) {
				ImageCache candidate = (ImageCache) iter.nextElement();
				// Names must match exactly; compareTo is case-sensitive.
				if (candidate.name.compareTo(resourceName) == 0) {
					return candidate;
				}
			}
		}
		return null;
	}

	public static Image getImage(String resourceName) {
		ImageCache entry = loadImage(resourceName);
		return entry.image;
	}

	private static ImageCache loadImage(String resourceName) {
		ImageCache entry;
		if ((entry = findCached(resourceName)) == null) {
			try {
				GameScreen.imageLoads += 1;

				Image image = Image.createImage(GameScreen
						.resourcePath(resourceName) + ".png");
				int width = image.getWidth();
				int height = image.getHeight();
				entry = new ImageCache(resourceName, width, height,
						image);
				cache.addElement(entry);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return entry;
	}
}
