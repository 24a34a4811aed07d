// Stand-in written for this project: draws the stub character generator MC6847.FON (README, stubs/).
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

/**
 * Writes the stub character generator (slot FONT), written for this project: 64 glyphs in the
 * MC6847's order (codes 0-31 are @, A-Z, [ \ ] and two arrows; 32-63 are space to ?), each as
 * 12 rows of 8 pixels, bit 7 leftmost, drawn from the monospaced font of this JDK.
 * Run: java -Djava.awt.headless=true MakeFont.java MC6847.FON
 */
public class MakeFont {
	public static void main(String[] args) throws Exception {
		String chars = "@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]\u2191\u2190 !\"#$%&'()*+,-./0123456789:;<=>?";
		BufferedImage img = new BufferedImage(8, 12, BufferedImage.TYPE_BYTE_BINARY);
		byte[] out = new byte[64 * 12];
		for (int code = 0; code < 64; code++) {
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.clearRect(0, 0, 8, 12);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
			g.drawString(String.valueOf(chars.charAt(code)), 1, 9);
			g.dispose();
			for (int y = 0; y < 12; y++) {
				int row = 0;
				for (int x = 0; x < 8; x++) {
					row = row << 1 | ((img.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0);
				}
				out[code * 12 + y] = (byte) row;
			}
		}
		FileOutputStream f = new FileOutputStream(args[0]);
		f.write(out);
		f.close();
	}
}
