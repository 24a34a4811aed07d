/*
 * Blocks until a toolkit image has finished loading by registering it with a MediaTracker bound to
 * the component and waiting on its single id.
 */
package hal8999.common.ui;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

/**
 * Loads an image completely before it is drawn.
 */
public final class ImageLoader {
	private ImageLoader() {
	}

	public static Image load(Image image, Component component) {
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException ex) {
			// An interrupt ends the wait early, so the image may come back partly loaded; the
			// interrupt flag is set again so callers still see it.
			Thread.currentThread().interrupt();
		}
		return image;
	}

	public static Image load(String file, Component component) {
		return load(Toolkit.getDefaultToolkit().getImage(file), component);
	}
}
