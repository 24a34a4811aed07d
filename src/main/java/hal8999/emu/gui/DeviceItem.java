package hal8999.emu.gui;

import javax.swing.JPanel;

import java.awt.Color;

/**
 * A device the window shows as a picture, such as a keypad or a virtual keyboard.
 */
public abstract class DeviceItem extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Shows another picture: image and overlay are resource or file names, null for none. */
	public abstract void update(String image, String overlay, Color background);
}
