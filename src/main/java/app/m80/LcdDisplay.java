/*
 * Builds the LED digit display for the configured machine: a layout index chosen from the config
 * flags selects digit x positions, background and LED colors and the bundled image. The
 * constructor sets each digit's 32 by 48 cell at y 15 and paints a solid background. It loads the
 * LED image from ledName when that names an existing file, or from the resource otherwise, and
 * cuts it into two glyph sheets. filterEnabled picks which sheet is current.
 */
package app.m80;

import hal8999.app.gui.Display;
import hal8999.common.ui.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

public final class LcdDisplay extends Display {

	private static final String[] IMAGE_PATHS;
	private static final int[][] SEGMENT_X;
	private static final Color[] BACKGROUND_COLORS;
	private static final Color[][] LED_COLORS;
	static {
		IMAGE_PATHS = new String[] { "/res/display/fnd357.png", "/res/display/sn716a.png", "/res/display/sn716b.png", "/res/display/tr324.png", };
		SEGMENT_X = new int[][] {
			{ 136, 168, 200, 232, 264 },
			{ 43, 81, 119, 157, 207, 245 },
			{ 43, 81, 119, 157, 207, 245 },
			{ 78, 110, 144, 176, 214, 246 }
		};
		BACKGROUND_COLORS = new Color[] { MachineWindow.lightPanelColor, MachineWindow.panelColor, MachineWindow.darkPanelColor, MachineWindow.darkPanelColor };
		LED_COLORS = new Color[][] { 
			{ MachineWindow.lightPanelColor, MachineWindow.lightPanelColor }, 
			{ MachineWindow.darkPanelColor, MachineWindow.darkerPanelColor }, 
			{ MachineWindow.darkPanelColor, MachineWindow.darkestPanelColor }, 
			{ MachineWindow.darkPanelColor, MachineWindow.darkPanelColor } 
		};
	}

	public LcdDisplay(MachineConfig config) {
		// mp80 takes layout 0, mitec85a 1 and mp85 2; every other config, mp85mkII included, falls
		// to layout 3.
		final int xPattern = config.isMp80 ? 0 : config.isMitec85a ? 1 : config.isMp85 ? 2 : 3;
		final int x = SEGMENT_X[xPattern][0] + 3;
		// The window spans from 3 pixels inside the first digit to 3 pixels inside the last
		// digit's right edge; for layout 0 that is x 139 and width 264 + 32 - 136 - 6 = 154.
		final int width = SEGMENT_X[xPattern][SEGMENT_X[xPattern].length - 1] + 32 - SEGMENT_X[xPattern][0] - 3 - 3;
		final Color backgroundColor = BACKGROUND_COLORS[xPattern];
		final int[] xPositions = SEGMENT_X[xPattern];
		final Color[] ledColors = LED_COLORS[xPattern];
		final int[] yPositions = new int[xPositions.length];
		Arrays.fill(yPositions, 15);
		this.width = 320;
		this.height = 76;
		this.cellWidth = 32;
		this.cellHeight = 48;
		this.digitX = xPositions;
		this.digitY = yPositions;
		this.digitCount = xPositions.length;
		this.maxPattern = 512;
		this.digitRight = new int[this.digitCount];
		this.digitBottom = new int[this.digitCount];
		for (int i = 0; i < this.digitCount; i++) {
			this.digitRight[i] = xPositions[i] + 32;
			this.digitBottom[i] = yPositions[i] + 48;
		}
		this.windowRects = new int[][] { { x, 12 + 4, width, 23 * 2 } };
		this.ledColors = ledColors;
		this.backgroundImage = new BufferedImage(320, 76, BufferedImage.TYPE_INT_RGB);
		final Graphics graphics = this.backgroundImage.getGraphics();
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, 320, 76);
		graphics.dispose();
		final Dimension size = new Dimension(320, 76);
		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);
		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);
		this.shownPatterns = new int[this.digitCount];
		Arrays.fill(this.shownPatterns, -1);
		final String ledName = config.ledName;
		final Image ledImage;
		{
			final String imagePath = IMAGE_PATHS[xPattern];
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			File imageFile = null;
			// A ledName that is missing or not a regular file is dropped, so the bundled image for
			// the layout is used instead.
			if (ledName != null && ((imageFile = new File(ledName)).exists() == false || imageFile.isFile() == false)) {
				imageFile = null;
			}
			if (imageFile == null) {
				ledImage = ImageLoader.load(toolkit.getImage(getClass().getResource(imagePath)), this);
			}
			else {
				ledImage = ImageLoader.load(ledName, this);
			}
		}
		// the second sheet is cut from the image one cell height lower
		this.glyphSheets = new BufferedImage[2];
		// Each sheet is 32 cells across by 16 cells down, 1024 by 768 pixels, giving 512 slots to
		// match maxPattern.
		this.glyphSheets[0] = new BufferedImage(this.cellWidth << 5, this.cellHeight << 4, BufferedImage.TYPE_INT_ARGB);
		this.glyphSheets[1] = new BufferedImage(this.cellWidth << 5, this.cellHeight << 4, BufferedImage.TYPE_INT_ARGB);
		drawGlyphSheet(this.glyphSheets[0], ledImage, 0);
		drawGlyphSheet(this.glyphSheets[1], ledImage, this.cellHeight);
		// adjustImage runs with different arguments for the mp80/mitec85a and mp85/mp85mkII groups
		// and not at all for other configs.
		if (config.isMp80 || config.isMitec85a) {
			adjustImage(ledImage, 0, 3);
		}
		else if (config.isMp85 || config.isMp85mkII) {
			adjustImage(ledImage, 12, 63);
		}
		this.filtered = config.filterEnabled;
		this.currentSheet = this.glyphSheets[this.filtered ? 1 : 0];
		this.setFlickerLevel(config.flickerLevels.level);
	}
}
