package hal8999.app.gui;

import hal8999.core.Registry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A row of 7-segment digits fed by the LED matrix. Each pattern (bit 0 segment a to bit 6
 * segment g, bit 7 the point) has a cell in a glyph sheet; the LED filter picks the second sheet,
 * and the flicker level keeps a digit lit for that many refreshes after it went dark.
 */
public abstract class Display extends JComponent implements Registry {
	private static final long serialVersionUID = 1L;
	/** Segments a-g and the point as {x, y, width, height} in a 32x48 cell. */
	private static final int[][] SEGMENTS = { { 9, 4, 14, 4 }, { 24, 8, 4, 15 }, { 24, 26, 4, 15 },
			{ 9, 41, 14, 4 }, { 4, 26, 4, 15 }, { 4, 8, 4, 15 }, { 9, 22, 14, 4 }, { 28, 41, 4, 4 } };
	protected int width, height, cellWidth, cellHeight, digitCount, maxPattern;
	protected int[] digitX, digitY, digitRight, digitBottom, shownPatterns;
	protected int[][] windowRects;
	protected Color[] ledColors;
	protected BufferedImage backgroundImage, currentSheet;
	protected BufferedImage[] glyphSheets;
	protected boolean filtered;
	private int[] rows;
	private int[] holds = new int[0];
	private int flickerLevel;

	/**
	 * Draws every pattern into sheet: the segments in the panel's colours, then the cells of the
	 * LED picture's row at y for the lit segments (cell 0 to 7 for a to the point).
	 */
	protected final void drawGlyphSheet(BufferedImage sheet, Image led, int y) {
		Graphics2D g = sheet.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color lit = y == 0 ? Color.red : new Color(255, 96, 64);
		for (int p = 0; p < maxPattern; p++) {
			int x0 = (p & 31) * cellWidth, y0 = (p >> 5) * cellHeight;
			for (int s = 0; s < SEGMENTS.length; s++) {
				int[] r = SEGMENTS[s];
				boolean on = (p >> s & 1) != 0;
				g.setColor(on ? lit : ledColors[1]);
				g.fillRoundRect(x0 + r[0], y0 + r[1], r[2], r[3], 3, 3);
				if (on) {
					g.drawImage(led, x0, y0, x0 + cellWidth, y0 + cellHeight, s * cellWidth, y,
							(s + 1) * cellWidth, y + cellHeight, null);
				}
			}
		}
		g.dispose();
	}

	/** Paints the LED windows onto the background, grown by grow pixels, with corners of arc. */
	protected final void adjustImage(Image led, int grow, int arc) {
		Graphics g = backgroundImage.getGraphics();
		g.setColor(ledColors[0].darker());
		for (int[] r : windowRects) {
			g.fillRoundRect(r[0] - grow, r[1] - grow / 2, r[2] + 2 * grow, r[3] + grow, arc, arc);
		}
		g.dispose();
	}

	/** Digits stay lit for level refreshes after they went dark. */
	public int setFlickerLevel(int level) {
		flickerLevel = level;
		return level;
	}

	public void attachBuffer(int[] rows) {
		this.rows = rows;
		holds = new int[digitCount];
	}

	/** The LED matrix finished a refresh: rows holds the segments lit since the last one. */
	public void update(int row) {
		boolean changed = false;
		for (int i = 0; i < digitCount && i < rows.length; i++) {
			int p = rows[i] & (maxPattern - 1);
			if (p != 0) {
				holds[i] = flickerLevel;
			} else if (holds[i] > 0) {
				holds[i]--;
				continue;
			}
			if (p != shownPatterns[i]) {
				shownPatterns[i] = p;
				changed = true;
			}
		}
		if (changed) {
			repaint();
		}
	}

	public void refresh() {
		repaint();
	}

	public void redraw() {
		repaint();
	}

	/** The LED Filter item: switches the filter and returns its new state. */
	public boolean toggleFilter() {
		filtered = !filtered;
		currentSheet = glyphSheets[filtered ? 1 : 0];
		repaint();
		return filtered;
	}

	protected void paintComponent(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, null);
		for (int i = 0; i < digitCount; i++) {
			int p = Math.max(0, shownPatterns[i]);
			int sx = (p & 31) * cellWidth, sy = (p >> 5) * cellHeight;
			g.drawImage(currentSheet, digitX[i], digitY[i], digitRight[i], digitBottom[i], sx, sy,
					sx + cellWidth, sy + cellHeight, null);
		}
	}
}
