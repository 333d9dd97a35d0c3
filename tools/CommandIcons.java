import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Regenerates the command icons src/main/res/drawable/ic_quickmenu_N[_state].png.
 * Each is one solid rounded square whose letters (the command's short word, from the names in
 * arrays.xml quickmenu_item) are cut out, so the icon still says its command once the app tints
 * its opaque pixels with the theme's icon colour. A state variant adds a cut-out mark.
 * Run from the project root: java tools/CommandIcons.java [src/main/res/drawable]
 * It rewrites only the ic_quickmenu_* files that already exist, keeping their names, and ic_tabbar_add (a "+").
 */
public class CommandIcons {

	static final int SIZE = 48;

	/**
	 * Short word per command id ("/" breaks the line). TABS has two blank lines under it: the quick menu draws
	 * the tab count in the middle of its icon.
	 */
	static final String[] WORDS = {
		"NONE", "BACK", "FWD", "RE/LOAD", "TOP", "BTM", "NEW/TAB", "PREV/TAB", "NEXT/TAB", "CLOSE/TAB",
		"TABS/ / ", "BOOK/MARK", "ADD/BKMK", "SHARE", "URL", "FIND", "NIGHT", "EXIT", "PREFS", "FULL",
		"MENU", "HOME", "HIST", "ADD/DIAL", "DOWN/LOAD", "SRCH", "MOUSE", "TOOL/BAR", "CLOSE/OTHER", "TAB/BAR",
		"SHOT", "RE/OPEN", "UA", "TEXT/SIZE", "VOL/KEYS", "URL/PTN", "PREV/APP", "OPEN/APP", "PAGE/UP", "PAGE/DOWN",
		"TRANS", "ALL/MENU", "USER/JS", "INV", "JS", "ZOOM/IN", "ZOOM/OUT", "DIAL", "PRIV", "UA/PTN",
		"ENC", "PLUG", "TAB/HIST", "FEED/BACK", "APP", "IMG", "SEL/TEXT", "WAKE", "HOME/ICON", "AD/BLOCK",
		"COOK/IES", "TAB/UA", "DUP/TAB", "THEME", "64", "PDF", "STAT/BAR", "TAB/RIGHT", "TAB/LEFT", "COPY/URL",
		"FLICK", "PROXY", "VOICE", "APPLY/PTN", "FAST/BACK", "LATER", "SAVED", "LIGHT", "ROT/LOCK", "DL/SUPP",
		"CLOSE/ALL", "CLOSE/RIGHT", "CLOSE/LEFT", "AD/ALLOW", "AD/OFF", "GEST", "QM/LEFT", "QM/RIGHT", "BLACK/LIST", "WHITE/LIST",
		"PAGE/ALLOW", "SAVE/PDF", "LOCK/TAB", "SHIFT/LOCK", "PROT/TAB", "AUTO/SCRL", "SET/PTN", "FAST/SCRL", "URI", "ALL/PANEL",
		"COPY/TITLE", "COPY/BOTH", "POPUP", "VOL/UP", "VOL/DOWN", "CLIP", "SHARE/DEF", "NIGHT/SET", "BKMK/ALL", "SAVE/HTML",
	};

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File dir = new File(args.length > 0 ? args[0] : "src/main/res/drawable");
		Font base = Font.createFont(Font.TRUETYPE_FONT,
				new File("/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf"));
		Pattern name = Pattern.compile("ic_quickmenu_(\\d+)(?:_(\\w+))?\\.png");
		int count = 0;
		for (File f : dir.listFiles()) {
			Matcher m = name.matcher(f.getName());
			if (!m.matches()) continue;
			int id = Integer.parseInt(m.group(1));
			String state = m.group(2);
			String word = "stop".equals(state) ? "STOP" : WORDS[id];
			ImageIO.write(draw(base, word, state), "png", f);
			count++;
		}
		// the speed dial's and the tab bars' add button
		ImageIO.write(draw(base, "+", null), "png", new File(dir, "ic_tabbar_add.png"));
		System.out.println(count + " icons and ic_tabbar_add written to " + dir);
	}

	static BufferedImage draw(Font base, String word, String state) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fill(new RoundRectangle2D.Float(1, 1, SIZE - 2, SIZE - 2, 12, 12));

		// Everything drawn from here on cuts a hole.
		g.setComposite(AlphaComposite.Clear);
		String[] lines = word.split("/");
		float size = word.length() == 1 ? 44f : lines.length == 1 ? 18f : 14f;
		Font font = base.deriveFont(size);
		FontMetrics fm = g.getFontMetrics(font);
		int widest = 0;
		for (String l : lines) widest = Math.max(widest, fm.stringWidth(l));
		if (widest > SIZE - 8) {
			font = base.deriveFont(size * (SIZE - 8) / widest);
			fm = g.getFontMetrics(font);
		}
		g.setFont(font);
		int lineHeight = fm.getAscent();
		int top = (SIZE - lineHeight * lines.length - 2 * (lines.length - 1)) / 2;
		for (int i = 0; i < lines.length; i++) {
			int y = top + lineHeight * (i + 1) + 2 * i - 1;
			g.fill(font.createGlyphVector(g.getFontRenderContext(), lines[i])
					.getOutline((SIZE - fm.stringWidth(lines[i])) / 2f, y));
		}

		if (state != null) {
			g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			switch (state) {
				case "disable": g.draw(new Line2D.Float(4, 4, SIZE - 4, SIZE - 4)); break;
				case "off": g.draw(new Line2D.Float(4, SIZE - 4, SIZE - 4, 4)); break;
				case "already": case "stop": g.fill(new Ellipse2D.Float(SIZE - 10, 3, 6, 6)); break;
				case "2": g.fill(new Ellipse2D.Float(SIZE - 10, 3, 6, 6)); g.fill(new Ellipse2D.Float(4, 3, 6, 6)); break;
				case "sun": g.setStroke(new BasicStroke(2f)); g.draw(new Ellipse2D.Float(SIZE - 11, 3, 7, 7)); break;
				case "normal": g.draw(new Line2D.Float(8, SIZE - 5, SIZE - 8, SIZE - 5)); break;
				default: throw new IllegalArgumentException("unknown state " + state);
			}
		}
		g.dispose();
		return img;
	}
}
