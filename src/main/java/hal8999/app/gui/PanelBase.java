package hal8999.app.gui;

import app.gui.LaunchConfig;
import hal8999.core.Registry;
import hal8999.emu.gui.EmulatorFrame;
import hal8999.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A CRT screen: the display writes its frame into a shared buffer, and the panel scales it to the
 * window. The window's size in percent comes from screenGeometry[0]; the height follows the pitch.
 */
public abstract class PanelBase extends JPanel implements Registry {
	private static final long serialVersionUID = 1L;
	private final int frameWidth, frameHeight;
	private BufferedImage image;
	private final LaunchConfig config;

	protected PanelBase(EmulatorFrame frame, int width, int height, LaunchConfig config) {
		this.frameWidth = width;
		this.frameHeight = height;
		this.config = config;
		int zoom = Math.max(25, Math.abs(config.screenGeometry[0]));
		setPreferredSize(new Dimension(width * zoom / 100, height * zoom * config.heightScale / 10000));
		setBackground(Color.black);
		setFocusable(true);
	}

	public void attachBuffer(int[] frame, int background) {
		attachBuffer(frame, background, true);
	}

	public void attachBuffer(int[] frame, int background, boolean clear) {
		DirectColorModel cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
		WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(frame, frame.length), frameWidth,
				frameHeight, frameWidth, cm.getMasks(), null);
		image = new BufferedImage(cm, raster, false, null);
		setBackground(new Color(background));
	}

	/** The frame is complete. */
	public void update(int background) {
		repaint();
	}

	public void saveImage(File file) {
		saveImageRegion(file, 0, 0);
	}

	public void saveImageRegion(File file, int x, int y) {
		try {
			ImageIO.write(image.getSubimage(x, y, frameWidth - x, frameHeight - y), "png", file);
		} catch (IOException ex) {
			Debug.error("Screen", ex);
		}
	}

	/** Sends the PC keys typed in this screen to keys. */
	public void bindKeys(final Registry keys) {
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keys.keyPressed(e.getKeyCode());
			}

			public void keyReleased(KeyEvent e) {
				keys.keyReleased(e.getKeyCode());
			}
		});
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			// The picture keeps the chosen size however wide the window is.
			Dimension size = getPreferredSize();
			g.drawImage(image, 0, 0, size.width, size.height, null);
			if (config.displayMode != null && config.displayMode.value == 1) {
				g.setColor(new Color(0, 0, 0, 96));
				int step = Math.max(2, size.height / frameHeight);
				for (int y = step - 1; y < size.height; y += step) {
					g.drawLine(0, y, size.width, y);
				}
			}
		}
	}
}
