package hal8999.app.gui;

import hal8999.common.ui.ImageLoader;
import hal8999.core.Registry;
import hal8999.emu.gui.DeviceItem;
import hal8999.emu.gui.EmulatorFrame;
import hal8999.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A keypad or keyboard drawn from a picture and a layout. The layout "<name>.txt" has one key a
 * line: x, y, width, height, code and label, tab-separated. A mouse press on a key calls
 * pressKey, its release releaseKey; a release with Shift held leaves a matrix key down.
 */
public abstract class KeyboardBase extends DeviceItem implements Registry {
	private static final long serialVersionUID = 1L;
	protected final Registry keyMatrix;
	protected int[] keyStates = new int[0];
	protected int lastKey = -1;
	private int[][] keys = new int[0][];
	private long[] codes = new long[0];
	private String[] labels = new String[0];
	private Image image;
	private Image overlay;

	/** The machine's keypad: the PC keys of the keypad map press it too. */
	protected KeyboardBase(EmulatorFrame frame, Registry keyMatrix) {
		this(keyMatrix);
		keyMatrix.setKeypad(this);
	}

	/** A virtual keyboard. */
	protected KeyboardBase(EmulatorFrame frame, Registry keyMatrix, String image, String overlay, Color background) {
		this(keyMatrix);
		loadKeyboard(image, overlay, background);
	}

	private KeyboardBase(Registry keyMatrix) {
		this.keyMatrix = keyMatrix;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int i = keyAt(e.getX(), e.getY());
				if (i >= 0) {
					pressKey(i, codes[i], e.isShiftDown());
					repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (lastKey >= 0 && !releaseKey(lastKey, codes[lastKey], !e.isShiftDown())) {
					lastKey = -1;
				}
				repaint();
			}
		});
	}

	/** Reads the picture "<name>.png" and the layout "<name>.txt"; overlay is a picture file. */
	protected final void loadKeyboard(String name, String overlayFile, Color background) {
		setBackground(background);
		image = ImageLoader.load(Toolkit.getDefaultToolkit().getImage(getClass().getResource(name + ".png")), this);
		overlay = overlayFile == null ? null : ImageLoader.load(overlayFile, this);
		List<int[]> rects = new ArrayList<int[]>();
		List<String> names = new ArrayList<String>();
		List<Long> values = new ArrayList<Long>();
		URL layout = getClass().getResource(name + ".txt");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(layout.openStream(), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line, "\t");
					if (line.startsWith("//") || st.countTokens() < 6) {
						continue;
					}
					rects.add(new int[] { Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
							Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()) });
					values.add(Long.decode(st.nextToken()));
					names.add(st.nextToken());
				}
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			Debug.error(name, ex);
		}
		keys = rects.toArray(new int[0][]);
		labels = names.toArray(new String[0]);
		codes = new long[values.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = values.get(i);
		}
		keyStates = new int[codes.length];
		Dimension size = new Dimension(image.getWidth(this), image.getHeight(this));
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		revalidate();
		repaint();
	}

	private int keyAt(int x, int y) {
		for (int i = 0; i < keys.length; i++) {
			int[] k = keys[i];
			if (x >= k[0] && y >= k[1] && x < k[0] + k[2] && y < k[1] + k[3]) {
				return i;
			}
		}
		return -1;
	}

	/** Marks key i pressed; true keeps it drawn pressed. */
	protected final boolean markKeyPressed(int i, boolean shift) {
		keyStates[i] = 1;
		lastKey = i;
		return true;
	}

	protected final void setKeyState(int i, int state) {
		keyStates[i] = state;
		repaint();
	}

	/** True when no other held key has the code of key i. */
	protected final boolean shouldReleaseKey(int i) {
		for (int j = 0; j < codes.length; j++) {
			if (j != i && keyStates[j] != 0 && codes[j] == codes[i]) {
				return false;
			}
		}
		return true;
	}

	/** Starts with every key up. */
	public void init() {
		Arrays.fill(keyStates, 0);
		lastKey = -1;
		repaint();
	}

	public void update(String image, String overlay, Color background) {
		loadKeyboard(image, overlay, background);
	}

	/** A key of the PC keyboard's keypad map. */
	public void pushKey(int index, boolean down) {
		if (index < codes.length) {
			if (down) {
				pressKey(index, codes[index], false);
			} else {
				releaseKey(index, codes[index], true);
			}
			repaint();
		}
	}

	protected abstract boolean pressKey(int keyIndex, long code, boolean shift);

	protected abstract boolean releaseKey(int keyIndex, long code, boolean shift);

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
		for (int i = 0; i < keys.length; i++) {
			int[] k = keys[i];
			boolean light = getBackground().getGreen() > 128;
			g.setColor(keyStates[i] != 0 ? Color.orange : light ? Color.darkGray : Color.lightGray);
			g.drawRoundRect(k[0], k[1], k[2] - 1, k[3] - 1, 6, 6);
			g.drawString(labels[i], k[0] + 4, k[1] + k[3] / 2 + 5);
		}
		if (overlay != null) {
			g.drawImage(overlay, 0, 0, this);
		}
	}
}
