import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes every asset the game loads into src/main/assets: the resource files (formats of
 * Core.initLoadResources / loadResources), placeholder art, raster fonts copied from DejaVu Sans,
 * the menu texts packed from tools/texts.txt, the level maps and short silent sounds.
 * Run from the project root: java tools/GenerateAssets.java
 * The output is deterministic, so a rerun gives the same bytes.
 */
public class GenerateAssets {
	static final Path OUT = Paths.get("src/main/assets");
	static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
	static Font sans, bold;

	/** A size group of GameMainSetup.init(): screen, stone and backspot sizes, window frame, icon corner, touch button, fonts. */
	record Group(String dir, int w, int h, int sw, int sh, int bx, int by, int fw, int fh, int ico, int touch, Fonts f) {}
	/** The raster font heights of one locale/SIZE/res6.dat: big 86, small 87, score 94. */
	record Fonts(String dir, int big, int small, int score) {}

	static final Fonts LARGE = new Fonts("large", 11, 10, 13), VL = new Fonts("very_large", 17, 13, 18),
			VVL = new Fonts("very_very_large", 26, 20, 28), VVVL = new Fonts("very_very_very_large", 36, 28, 40);
	static final Group[] GROUPS = {
			new Group("240x320", 240, 320, 28, 24, 7, 7, 4, 4, 17, 30, LARGE),
			new Group("320x480", 320, 480, 40, 34, 9, 8, 9, 10, 40, 60, VL),
			new Group("480x800", 480, 800, 56, 49, 12, 12, 9, 10, 55, 60, VVL),
			new Group("720x1280", 720, 1280, 88, 76, 20, 19, 9, 10, 65, 120, VVVL),
			new Group("1080x1920", 1080, 1920, 112, 98, 24, 24, 9, 10, 140, 200, VVVL)};

	// Stones 0-6 (diamond, ruby, emerald, sapphire, opal, amethyst, aquamarine), then granite, lock and the multi stone
	static final int[] STONE = {0xE8E8F0, 0xE02030, 0x20B040, 0x2050E0, 0xF0C020, 0x9040D0, 0x30D0D0};
	static final int GRANITE = 0x808080, LOCK = 0x8B4513, MULTI = 0xFF70C0;
	// Bonus overlays 38-46: time, turn, small bomb, big bomb, star bomb, score x5, score x10, 45, empty slot
	static final int[] BONUS = {0xFFFFFF, 0xFF8000, 0x202020, 0x700000, 0xFFFF80, 0x80FF00, 0xFF00FF, 0x0000A0, 0x606000};

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		sans = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans.ttf"));
		bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf"));
		for (Group g : GROUPS) group(g);
		for (Fonts f : new Fonts[] {LARGE, VL, VVL, VVVL}) {
			// Fonts: 86 big, 87 small, 94 score digits; 86 and 87 get a doubled space, which afterLoadingSetup halves
			write("locale/" + f.dir + "/res6.dat", sprites(List.of(font(86, bold, f.big, 0xFFFFFF, true),
					font(87, sans, f.small, 0xE0E8FF, true), font(94, bold, f.score, 0xFFE070, false))));
		}
		// Array slots 0 and 1: sine and cosine, 100 x sin(i / 100) for i = 0..628
		byte[] sin = new byte[629], cos = new byte[629];
		for (int i = 0; i < 629; i++) {
			sin[i] = (byte) Math.round(100 * StrictMath.sin(i / 100.0));
			cos[i] = (byte) Math.round(100 * StrictMath.cos(i / 100.0));
		}
		write("common/res2.dat", dat(List.of(array(sin), array(cos))));
		write("locale/MULTI/res7.dat", dat(texts(Paths.get("tools/texts.txt"))));
		write("maps/res8.dat", dat(List.of(array(maps()))));
		for (String m : new String[] {"MZX_00_title", "MZX_01_level_start"}) write("sound/" + m + ".mid", midi());
		String[] sfx = {"01_menu_bttn", "02_cursor_move", "03_cursor_rotate", "04_line_eleminate", "05_stone_fall",
				"06_bonus_stone", "07_bomb_stone_1", "08_bomb_stone_2", "09_magic_cast"};
		for (int i = 0; i < sfx.length; i++) write("sound/SFX_" + sfx[i] + ".ogg", ogg(0x51F0 + i));
		// The root logo stands in for the ad banner when none is downloaded
		write("tgl.png", png(image(240, 120, (g, k, w, h) -> {
			fill(g, 0x207070, new RoundRectangle2D.Double(0, 0, w, h, h / 3.0, h / 3.0));
		})));
	}

	// ---------------------------------------------------------------- size groups

	static void group(Group g) throws IOException {
		int sw = g.sw, sh = g.sh, pw = sw + 2 * g.bx, ph = sh + 2 * g.by, fb = g.f.big;
		String d = g.dir + "/";
		// res0: the loading progress bar and the window parts
		List<Spr> r0 = new ArrayList<>();
		r0.add(spr(62, sw * 2, Math.max(6, sh / 3), 8, (c, k, w, h) -> fill(c, 0xF0F0F0, new Rectangle2D.Double(0, 0, w * (k + 1) / 8.0, h))));
		r0.add(spr(61, sw, sh, 1, (c, k, w, h) -> fill(c, 0xC0C0C0, round(1, 1, w - 2, h - 2))));
		r0.add(spr(80, g.fw, g.fh, 4, (c, k, w, h) -> fill(c, 0xC8A040, new Rectangle2D.Double(0, 0, w, h))));
		r0.add(spr(81, 16, g.fh, 6, (c, k, w, h) -> fill(c, 0xC8A040, new Rectangle2D.Double(0, 0, w, h))));
		r0.add(spr(82, g.fw, 16, 6, (c, k, w, h) -> fill(c, 0xC8A040, new Rectangle2D.Double(0, 0, w, h))));
		// Plain text lines get no gap below them, so a button only a little taller than the font keeps clear of a header above
		int lh = fb + fb / 8;
		// Selector: left end, middle, right end, then the two ends inactive
		r0.add(spr(83, lh / 2, lh, 5, (c, k, w, h) -> fill(c, k < 3 ? 0xC77F0B : 0x705020,
				k == 1 ? new Rectangle2D.Double(0, 0, w, h) : tri(0, 0, w, h, k == 0 || k == 3 ? 3 : 2))));
		// Control icons: the frames softKeyIconsPropSet names (Window.ICON_*)
		String[] icons = {"OK", "NO", "BACK", "NEXT", "EXIT", "HELP"};
		int[] iconColors = {0x208040, 0xA02020, 0x2050A0, 0x208080, 0x802020, 0x604090};
		r0.add(spr(84, g.ico * 2, g.ico, 6, (c, k, w, h) -> {
			fill(c, iconColors[k], round(0, 0, w, h));
			word(c, icons[k], w, h);
		}));
		r0.add(spr(85, tile(g), tile(g), 1, (c, k, w, h) -> fill(c, 0x182040, new Rectangle2D.Double(0, 0, w, h))));
		r0.add(spr(88, tile(g), tile(g), 1, (c, k, w, h) -> fill(c, 0x202838, new Rectangle2D.Double(0, 0, w, h))));
		r0.add(spr(89, g.w * 3 / 5, g.h / 20, 1, (c, k, w, h) -> fill(c, 0xD4A020, hex(0, 0, w, h, true))));
		r0.add(spr(90, tile(g), tile(g), 1, (c, k, w, h) -> fill(c, 0x101828, new Rectangle2D.Double(0, 0, w, h))));
		r0.add(spr(92, 8, 8, 1, (c, k, w, h) -> fill(c, 0x000000, new Rectangle2D.Double(0, 0, w, h))));
		// Menu and text input buttons: left end, middle, right end
		r0.add(button(91, lh, 0x2A6A60));
		r0.add(button(93, lh, 0x2A4A80));
		write(d + "res0.dat", sprites(r0));

		// res3: stones, granite, lock, multi stone, splinters and bonus overlays
		List<Spr> r3 = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			int col = STONE[i];
			r3.add(spr(i, sw, sh, 1, (c, k, w, h) -> fill(c, col, hex(1, 1, w - 2, h - 2, false))));
			for (int j = 0; j < 4; j++) {
				int dir = j;
				r3.add(spr(10 + i * 4 + j, Math.max(4, sw / 3), Math.max(4, sh / 3), 1, (c, k, w, h) -> fill(c, col, tri(0, 0, w, h, dir))));
			}
		}
		r3.add(spr(7, sw, sh, 1, (c, k, w, h) -> fill(c, GRANITE, round(w / 8.0, h / 8.0, w * 3 / 4.0, h * 3 / 4.0))));
		r3.add(spr(8, sw * 4 / 5, sh * 4 / 5, 1, (c, k, w, h) -> {
			c.setStroke(new BasicStroke(Math.max(2, w / 8f)));
			c.setColor(new Color(LOCK));
			c.draw(new Ellipse2D.Double(w / 8.0, h / 8.0, w * 3 / 4.0, h * 3 / 4.0));
		}));
		r3.add(spr(9, sw, sh, 1, (c, k, w, h) -> fill(c, MULTI, new Ellipse2D.Double(1, 1, w - 2, h - 2))));
		for (int i = 0; i < 9; i++) {
			int col = BONUS[i], kind = i;
			r3.add(spr(38 + i, sw / 2, sh / 2, 1, (c, k, w, h) -> fill(c, col, bonusShape(kind, w, h))));
		}
		write(d + "res3.dat", sprites(r3));

		// res4: rotation frames, shine, cell pads, explosions, stars, magic, shadow, triple touch marks
		List<Spr> r4 = new ArrayList<>();
		for (int up = 0; up < 2; up++) {
			boolean apexUp = up == 0;
			r4.add(spr(47 + up, 2 * sw + 2 * g.bx, 2 * sh + 2 * g.by, 2, (c, k, w, h) -> {
				double x0 = g.bx + sw / 2.0, x1 = g.bx + sw, x2 = g.bx + 1.5 * sw, ya = g.by + sh / 2.0, yb = g.by + 1.5 * sh;
				Path2D p = new Path2D.Double();
				p.moveTo(x1, apexUp ? ya : yb);
				p.lineTo(x0, apexUp ? yb : ya);
				p.lineTo(x2, apexUp ? yb : ya);
				p.closePath();
				c.setStroke(new BasicStroke(Math.max(2, sw / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				c.setColor(new Color(k == 0 ? 0xFFFFFF : 0xFFE040));
				c.draw(p);
			}));
		}
		r4.add(spr(49, pw, ph, 4, (c, k, w, h) -> fill(c, 0xFFFFFF,
				new Ellipse2D.Double(g.bx + sw * (0.15 + 0.15 * k), g.by + sh * (0.15 + 0.15 * k), sw / 5.0, sh / 5.0))));
		int[] pads = {0x283040, 0x405028, 0x503028};
		r4.add(spr(50, pw, ph, 3, (c, k, w, h) -> fill(c, pads[k], hex(g.bx / 2.0, g.by / 2.0, w - g.bx, h - g.by, false))));
		r4.add(spr(73, pw, ph, 1, (c, k, w, h) -> fill(c, 0x000000, hex(g.bx / 2.0, g.by / 2.0, w - g.bx, h - g.by, false))));
		for (int i = 0; i < 2; i++) {
			int col = i == 0 ? 0xFFFFFF : 0xFFD040;
			r4.add(spr(74 + i, pw, ph, 1, (c, k, w, h) -> {
				c.setStroke(new BasicStroke(Math.max(2, sw / 10f)));
				c.setColor(new Color(col));
				c.draw(hex(g.bx / 2.0, g.by / 2.0, w - g.bx, h - g.by, false));
			}));
		}
		r4.add(grow(54, pw, ph, 4, 0xFF8020));
		r4.add(grow(55, pw, ph, 4, 0xFFD040));
		r4.add(grow(59, pw, ph, 6, 0xB040FF));
		int[] stars = {0xFFD700, 0xFFFFFF, 0x80C0FF};
		for (int i = 0; i < 3; i++) {
			int col = stars[i];
			r4.add(spr(56 + i, sw / 2, sw / 2, 4, (c, k, w, h) -> fill(c, col, star(w / 2.0, h / 2.0, w / 2.0 * new double[] {1, 0.7, 0.4, 0.7}[k]))));
		}
		write(d + "res4.dat", sprites(r4));

		// res5: the bottom HUD panel (stones and their counters) and the turn time bars
		List<Spr> r5 = new ArrayList<>();
		int bar = Math.max(4, sh / 5);
		r5.add(spr(64, g.w, sh + g.f.small + 6, 1, (c, k, w, h) -> fill(c, 0x2A2418, new Rectangle2D.Double(0, 0, w, h))));
		int[] tris = {0x000000, 0xC08020, 0xFFFFFF};
		for (int i = 0; i < 4; i++) {
			int col = i < 3 ? tris[i] : -1;
			r5.add(spr(65 + i, sw / 2, sh / 2, i < 3 ? 1 : 2, (c, k, w, h) -> fill(c, col >= 0 ? col : k == 0 ? 0xFFFFFF : 0xFFE040, tri(0, 0, w, h, 0))));
		}
		int[] bars = {0x303030, 0x30C030, 0x303030, 0xD0B020};
		for (int i = 0; i < 4; i++) {
			int col = bars[i];
			r5.add(spr(69 + i, g.w, bar, 1, (c, k, w, h) -> fill(c, col, new Rectangle2D.Double(0, 0, w, h))));
		}
		write(d + "res5.dat", sprites(r5));

		// res10-13: level backgrounds (sprite 51), one per 13 levels
		int[] bgs = {0x102030, 0x201830, 0x103020, 0x302010};
		for (int i = 0; i < 4; i++) {
			int col = bgs[i];
			write(d + "res" + (10 + i) + ".dat", sprites(List.of(spr(51, g.w, g.h, 1, (c, k, w, h) -> fill(c, col, new Rectangle2D.Double(0, 0, w, h))))));
		}

		// Plain images: splash logo, loading title, game over and final backgrounds, wrong orientation icon
		int m = Math.min(g.w, g.h);
		write(d + "tgl.png", png(image(m / 2, m / 2, (c, k, w, h) -> fill(c, 0xA0C8FF, new Ellipse2D.Double(0, 0, w, h)))));
		write(d + "t.png", png(image(m * 3 / 4, m * 3 / 4, (c, k, w, h) -> fill(c, 0xD4A020, hex(0, 0, w, h, false)))));
		write(d + "d.png", png(image(m * 3 / 5, m * 3 / 5, (c, k, w, h) -> fill(c, 0x801818, new Ellipse2D.Double(0, 0, w, h)))));
		write(d + "w.png", png(image(m * 3 / 5, m * 3 / 5, (c, k, w, h) -> fill(c, 0xFFD700, star(w / 2.0, h / 2.0, w / 2.0)))));
		write(d + "wo.png", png(image(m / 4, m / 2, (c, k, w, h) -> fill(c, 0xFF8020, round(0, 0, w, h)))));
		// Touch buttons 0 in-game menu, 1 stones panel, 2 rate, 3 more games: bn normal, bp pressed
		String[] words = {"MENU", "STONES", "RATE", "MORE"};
		for (int i = 0; i < 4; i++) {
			String s = words[i];
			write(d + "buttons/bn" + i + ".png", png(image(g.touch, g.touch, (c, k, w, h) -> {
				fill(c, 0x3060C0, round(0, 0, w, h));
				word(c, s, w, h);
			})));
			write(d + "buttons/bp" + i + ".png", png(image(g.touch, g.touch, (c, k, w, h) -> {
				fill(c, 0xE07020, round(0, 0, w, h));
				word(c, s, w, h);
			})));
		}
	}

	static int tile(Group g) {
		return Math.min(240, g.w / 4);
	}

	static Spr button(int id, int h, int col) {
		return spr(id, h / 2, h, 3, (c, k, w, hh) -> fill(c, col, k == 1 ? new Rectangle2D.Double(0, 0, w, hh)
				: new Ellipse2D.Double(k == 0 ? 0 : -w, 0, 2 * w, hh)));
	}

	/** A circle growing over the phases (explosions, magic). */
	static Spr grow(int id, int w, int h, int n, int col) {
		return spr(id, w, h, n, (c, k, ww, hh) -> {
			double f = (k + 1.0) / n;
			fill(c, col, new Ellipse2D.Double(ww * (1 - f) / 2, hh * (1 - f) / 2, ww * f, hh * f));
		});
	}

	static Shape bonusShape(int kind, int w, int h) {
		switch (kind) {
			case 1: return tri(0, 0, w, h, 0);
			case 2: return new Ellipse2D.Double(w / 4.0, h / 4.0, w / 2.0, h / 2.0);
			case 4: return star(w / 2.0, h / 2.0, w / 2.0);
			case 5: return new Rectangle2D.Double(w / 6.0, h / 6.0, w * 2 / 3.0, h * 2 / 3.0);
			case 6: case 7: return hex(0, 0, w, h, true);
			default: return new Ellipse2D.Double(0, 0, w, h);
		}
	}

	// ---------------------------------------------------------------- drawing

	interface Art {
		void draw(Graphics2D g, int phase, int w, int h);
	}

	/** A sprite: its mainSprites id, frame size, phases and (fonts) glyph advances for framesInfo column 6. */
	static final class Spr {
		final int id, w, h, n;
		final BufferedImage[] ph;
		int[] adv;

		Spr(int id, int w, int h, int n) {
			this.id = id;
			this.w = w;
			this.h = h;
			this.n = n;
			ph = new BufferedImage[n];
		}
	}

	static Spr spr(int id, int w, int h, int n, Art a) {
		Spr s = new Spr(id, w, h, n);
		for (int k = 0; k < n; k++) {
			int phase = k;
			s.ph[k] = image(w, h, (g, p, ww, hh) -> a.draw(g, phase, ww, hh));
		}
		return s;
	}

	static BufferedImage image(int w, int h, Art a) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		a.draw(g, 0, w, h);
		g.dispose();
		return b;
	}

	static void fill(Graphics2D g, int rgb, Shape s) {
		g.setColor(new Color(rgb));
		g.fill(s);
	}

	/** A white bold word, centred and fitted into the box. */
	static void word(Graphics2D g, String s, int w, int h) {
		Font f = bold.deriveFont(100f);
		g.setFont(f);
		double size = Math.min(h * 0.45, 100.0 * w * 0.8 / g.getFontMetrics().stringWidth(s));
		g.setFont(bold.deriveFont((float) size));
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.WHITE);
		g.drawString(s, (w - fm.stringWidth(s)) / 2, (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
	}

	static Shape round(double x, double y, double w, double h) {
		double r = Math.min(w, h) / 3;
		return new RoundRectangle2D.Double(x, y, w, h, r, r);
	}

	/** A hexagon in the box, pointy top or (flat) pointy sides. */
	static Shape hex(double x, double y, double w, double h, boolean flat) {
		Path2D p = new Path2D.Double();
		double[] px = flat ? new double[] {0, .25, .75, 1, .75, .25} : new double[] {.5, 1, 1, .5, 0, 0};
		double[] py = flat ? new double[] {.5, 0, 0, .5, 1, 1} : new double[] {0, .25, .75, 1, .75, .25};
		p.moveTo(x + px[0] * w, y + py[0] * h);
		for (int i = 1; i < 6; i++) p.lineTo(x + px[i] * w, y + py[i] * h);
		p.closePath();
		return p;
	}

	/** A triangle pointing up (0), down (1), left (2) or right (3). */
	static Shape tri(double x, double y, double w, double h, int dir) {
		double[] t = new double[][] {{.5, 0, 1, 1, 0, 1}, {0, 0, 1, 0, .5, 1}, {0, .5, 1, 0, 1, 1}, {0, 0, 1, .5, 0, 1}}[dir];
		Path2D p = new Path2D.Double();
		p.moveTo(x + t[0] * w, y + t[1] * h);
		p.lineTo(x + t[2] * w, y + t[3] * h);
		p.lineTo(x + t[4] * w, y + t[5] * h);
		p.closePath();
		return p;
	}

	static Shape star(double cx, double cy, double r) {
		Path2D p = new Path2D.Double();
		for (int i = 0; i < 10; i++) {
			double a = Math.PI * i / 5 - Math.PI / 2, rr = i % 2 == 0 ? r : r * 0.45;
			if (i == 0) p.moveTo(cx + rr * Math.cos(a), cy + rr * Math.sin(a));
			else p.lineTo(cx + rr * Math.cos(a), cy + rr * Math.sin(a));
		}
		p.closePath();
		return p;
	}

	/** A raster font: one frame per character code 32..255 (Core draws frame (c & 255) - 32), glyph advance in column 6. */
	static Spr font(int id, Font base, int lineH, int rgb, boolean doubleSpace) {
		Font f = base.deriveFont(lineH / 1.17f);
		FontMetrics fm = image(1, 1, (g, k, w, h) -> {}).createGraphics().getFontMetrics(f);
		int[] adv = new int[224];
		int max = 0;
		for (int i = 0; i < 224; i++) {
			char ch = (char) (32 + i);
			adv[i] = drawable(f, ch) ? fm.charWidth(ch) : fm.charWidth(' ');
			if (i == 0 && doubleSpace) adv[i] *= 2;
			max = Math.max(max, adv[i]);
		}
		int baseLine = (lineH - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
		Spr s = spr(id, max, lineH, 224, (g, k, w, h) -> {
			char ch = (char) (32 + k);
			if (!drawable(f, ch)) return;
			g.setFont(f);
			g.setColor(new Color(rgb));
			g.drawString(String.valueOf(ch), 0, baseLine);
		});
		s.adv = adv;
		return s;
	}

	static boolean drawable(Font f, char ch) {
		return ch > 32 && (ch < 127 || ch > 160) && f.canDisplay(ch);
	}

	// ---------------------------------------------------------------- resource files

	/** A resource file: header int 5 x block count, a type byte and an int length per block, then the blocks. */
	static byte[] dat(List<byte[]> blocks) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		o.writeInt(5 * blocks.size());
		for (byte[] b : blocks) {
			o.writeByte(b[0]);
			o.writeInt(b.length - 1);
		}
		for (byte[] b : blocks) o.write(b, 1, b.length - 1);
		return bo.toByteArray();
	}

	/** A block as its type byte followed by the payload. */
	static byte[] block(int type, byte[]... parts) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(type);
		for (byte[] p : parts) bo.write(p);
		return bo.toByteArray();
	}

	/** Type 2: one (unused) type byte, then the bytes. */
	static byte[] array(byte[] data) throws IOException {
		return block(2, new byte[] {0}, data);
	}

	/**
	 * Image blocks (type 1, type flag 4: the payload is a whole PNG, no mirror). Sprites whose frames
	 * fit the byte-sized columns 6 and 7 share one atlas in a multi-sprite block; bigger ones get a
	 * grid block of their own.
	 */
	static byte[] sprites(List<Spr> list) throws IOException {
		List<byte[]> blocks = new ArrayList<>();
		List<Spr> small = new ArrayList<>();
		for (Spr s : list) {
			if (s.w <= 255 && s.h <= 255) small.add(s);
			else blocks.add(grid(s));
		}
		if (!small.isEmpty()) blocks.add(0, atlas(small));
		return dat(blocks);
	}

	static byte[] grid(Spr s) throws IOException {
		BufferedImage a = new BufferedImage(s.w * s.n, s.h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = a.createGraphics();
		for (int k = 0; k < s.n; k++) g.drawImage(s.ph[k], k * s.w, 0, null);
		g.dispose();
		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hb);
		// sprite type 0 (grid), id, png size, frames across and down, type flags, colour type, palette length, control flags
		h.writeByte(0);
		h.writeByte(s.id);
		h.writeShort(a.getWidth());
		h.writeShort(a.getHeight());
		h.writeByte(s.n);
		h.writeByte(1);
		h.writeByte(4);
		h.writeByte(0);
		h.writeShort(0);
		h.writeByte(0);
		return image(hb.toByteArray(), png(a));
	}

	static byte[] atlas(List<Spr> list) throws IOException {
		int aw = 0, ah = 0;
		for (Spr s : list) {
			aw = Math.max(aw, Math.min(s.n, 16) * s.w);
			ah += (s.n + 15) / 16 * s.h;
		}
		BufferedImage a = new BufferedImage(aw, ah, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = a.createGraphics();
		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hb);
		// sprite type 1 (several sprites), id (unused), png size, type flags, colour type, palette length, sprite count
		h.writeByte(1);
		h.writeByte(list.get(0).id);
		h.writeShort(aw);
		h.writeShort(ah);
		h.writeByte(4);
		h.writeByte(0);
		h.writeShort(0);
		h.writeByte(list.size());
		int y0 = 0;
		for (Spr s : list) {
			h.writeByte(s.id);
			h.writeShort(s.w);
			h.writeShort(s.h);
			h.writeByte(s.n);
			for (int k = 0; k < s.n; k++) {
				int x = k % 16 * s.w, y = y0 + k / 16 * s.h;
				g.drawImage(s.ph[k], x, y, null);
				// x, y in the image; x offset; y offset, width, height (framesInfo columns 0, 2, 3, 5, 6, 7)
				h.writeShort(x);
				h.writeShort(y);
				h.writeByte(0);
				h.writeByte(0);
				h.writeByte(s.adv == null ? s.w : s.adv[k]);
				h.writeByte(s.h);
			}
			h.writeByte(0); // control flags: plain phase sequence
			y0 += (s.n + 15) / 16 * s.h;
		}
		g.dispose();
		return image(hb.toByteArray(), png(a));
	}

	/** Type 1 payload: a short counting the header bytes, the header, the PNG. */
	static byte[] image(byte[] header, byte[] png) throws IOException {
		return block(1, new byte[] {(byte) (header.length >> 8), (byte) header.length}, header, png);
	}

	/** A PNG: indexed with transparency when 256 colours suffice, else RGBA. */
	static byte[] png(BufferedImage b) throws IOException {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = b.getRGB(0, 0, w, h, null, 0, w);
		Map<Integer, Integer> pal = new LinkedHashMap<>();
		for (int i = 0; i < px.length && pal.size() <= 256; i++) {
			if (px[i] >>> 24 == 0) px[i] = 0;
			pal.putIfAbsent(px[i], pal.size());
		}
		boolean indexed = pal.size() <= 256;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				if (indexed) raw.write(pal.get(p >>> 24 == 0 ? 0 : p));
				else raw.write(new byte[] {(byte) (p >> 16), (byte) (p >> 8), (byte) p, (byte) (p >>> 24)});
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(w);
		new DataOutputStream(ihdr).writeInt(h);
		ihdr.write(new byte[] {8, (byte) (indexed ? 3 : 6), 0, 0, 0});
		chunk(o, "IHDR", ihdr.toByteArray());
		if (indexed) {
			byte[] plte = new byte[pal.size() * 3], trns = new byte[pal.size()];
			for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
				int p = e.getKey(), i = e.getValue();
				plte[i * 3] = (byte) (p >> 16);
				plte[i * 3 + 1] = (byte) (p >> 8);
				plte[i * 3 + 2] = (byte) p;
				trns[i] = (byte) (p >>> 24);
			}
			chunk(o, "PLTE", plte);
			chunk(o, "tRNS", trns);
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
			raw.writeTo(d);
		}
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(o);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- texts

	/**
	 * Language blocks (type 4) from tools/texts.txt: '#' comment lines, '@N name' starts block N,
	 * 'NNN|text' items in order from 000; \n is byte 10, \\ a backslash; one byte per (Latin-1) char.
	 * A block: string type 0, language index, item count (short), the items joined by '\r'.
	 */
	static List<byte[]> texts(Path file) throws IOException {
		List<byte[]> blocks = new ArrayList<>();
		ByteArrayOutputStream cur = null;
		int lang = -1, items = 0, lineNo = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNo++;
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("@")) {
				if (cur != null) blocks.add(language(lang, items, cur));
				lang = Integer.parseInt(line.substring(1).trim().split("\\s+")[0]);
				cur = new ByteArrayOutputStream();
				items = 0;
				continue;
			}
			int bar = line.indexOf('|');
			if (cur == null || bar < 0 || Integer.parseInt(line.substring(0, bar).trim()) != items)
				throw new IOException(file + ":" + lineNo + ": expected item " + items);
			if (items++ > 0) cur.write('\r');
			String t = line.substring(bar + 1);
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c == '\\' && i + 1 < t.length() && (t.charAt(i + 1) == 'n' || t.charAt(i + 1) == '\\')) c = t.charAt(++i) == 'n' ? '\n' : '\\';
				if (c > 255 || c == '\r') throw new IOException(file + ":" + lineNo + ": character not in Latin-1: " + c);
				cur.write(c);
			}
		}
		if (cur != null) blocks.add(language(lang, items, cur));
		return blocks;
	}

	static byte[] language(int lang, int items, ByteArrayOutputStream text) throws IOException {
		return block(4, new byte[] {0, (byte) lang, (byte) (items >> 8), (byte) items}, text.toByteArray());
	}

	// ---------------------------------------------------------------- level maps

	/** The bonuses proceedBonus and addBonus know: multi-colour 1, time 2, bombs 4-6, score 7-8. */
	static final int[] BONUSES = {1, 2, 4, 5, 6, 7, 8};

	/**
	 * Array slot 2: 50 levels of 9 x 9 cell codes, row by row (prepareLevelMap, addCell). Codes: 0
	 * outside, 1-7 fixed colours, 8 granite, 9 random, 12 wall, 21-28 chained, 30 + 10 x (bonus - 1)
	 * + colour for the bonuses in BONUSES. Fields are 7 columns wide so they fit the narrow size
	 * groups.
	 */
	static byte[] maps() {
		byte[] m = new byte[50 * 81];
		int[][] walls = {{0, 1, 0, 7, 8, 1, 8, 7}, {2, 2, 2, 6, 6, 2, 6, 6}, {0, 4, 8, 4}, {3, 1, 5, 7}};
		int[][] granite = {{3, 2}, {3, 6}, {5, 4}, {1, 4}, {7, 2}, {7, 6}};
		int[][] chained = {{2, 4}, {4, 2}, {4, 6}, {6, 4}, {1, 2}, {1, 6}, {7, 4}};
		for (int n = 0; n < 50; n++) {
			int[][] c = new int[9][9];
			for (int r = 0; r < 9; r++) for (int x = 1; x <= 7; x++) c[r][x] = 9;
			if (n >= 8) for (int x = 1; x <= 7; x++) c[8][x] = 1 + (x + n) % 7;
			for (int i = 0; n >= 12 && i < Math.min(6, 1 + (n - 12) / 8); i++) c[granite[i][0]][granite[i][1]] = 8;
			for (int i = 0; n >= 16 && i < Math.min(7, 1 + (n - 16) / 6); i++) c[chained[i][0]][chained[i][1]] = 21 + (i + n) % 8;
			if (n >= 20) {
				c[3][4] = 30 + 10 * (BONUSES[n % 7] - 1) + 1 + n % 7;
				c[6][3] = 30 + 10 * (BONUSES[(n + 3) % 7] - 1) + 1 + (n + 2) % 7;
			}
			if (n >= 5) for (int i = 0; i < walls[n % 4].length; i += 2) c[walls[n % 4][i]][walls[n % 4][i + 1]] = 12;
			for (int r = 0; r < 9; r++) for (int x = 0; x < 9; x++) m[n * 81 + r * 9 + x] = (byte) c[r][x];
		}
		return m;
	}

	// ---------------------------------------------------------------- sounds

	/** A standard MIDI file, format 0, one track with a tempo and an end of track after two beats: silence. */
	static byte[] midi() {
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
				0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0};
	}

	/**
	 * An Ogg Vorbis file of about 0.1 s of mono silence: the three header packets (one codebook, one
	 * floor 1, one residue, mapping and mode) and audio packets whose floor is unused, so they decode
	 * to zeros.
	 */
	static byte[] ogg(int serial) throws IOException {
		Bits id = new Bits().bytes(1, "vorbis").put(0, 32).put(1, 8).put(22050, 32).put(0, 32).put(0, 32).put(0, 32).put(0xB8, 8).put(1, 8);
		String vendor = "silence";
		Bits comment = new Bits().bytes(3, "vorbis").put(vendor.length(), 32).bytes(-1, vendor).put(0, 32).put(1, 8);
		Bits setup = new Bits().bytes(5, "vorbis").put(0, 8) // one codebook
				.put(0x564342, 24).put(1, 16).put(2, 24).put(0, 1).put(0, 1).put(0, 5).put(0, 5).put(0, 4) // 1 dim, 2 entries of length 1, no lookup
				.put(0, 6).put(0, 16) // one time domain value
				.put(0, 6).put(1, 16) // one floor, type 1
				.put(1, 5).put(0, 4).put(0, 3).put(0, 2).put(0, 8).put(1, 2).put(8, 4).put(128, 8) // a partition of class 0 (dim 1, no books), x list 0, 256, 128
				.put(0, 6).put(0, 16).put(0, 24).put(128, 24).put(31, 24).put(0, 6).put(0, 8).put(0, 3).put(0, 1) // one residue type 0, no cascade books
				.put(0, 6).put(0, 16).put(0, 1).put(0, 1).put(0, 2).put(0, 8).put(0, 8).put(0, 8) // one mapping: one submap, floor 0, residue 0
				.put(0, 6).put(0, 1).put(0, 16).put(0, 16).put(0, 8) // one mode: short blocks, mapping 0
				.put(1, 1);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(page(2, 0, serial, 0, List.of(id.done())));
		o.write(page(0, 0, serial, 1, List.of(comment.done(), setup.done())));
		List<byte[]> audio = new ArrayList<>();
		// Each 256-sample block after the first adds 128 samples
		for (int i = 0; i < 18; i++) audio.add(new byte[] {0});
		o.write(page(4, 17 * 128, serial, 2, audio));
		return o.toByteArray();
	}

	static byte[] page(int flags, long granule, int serial, int seq, List<byte[]> packets) throws IOException {
		ByteArrayOutputStream lace = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		for (byte[] p : packets) {
			int len = p.length;
			for (; len >= 255; len -= 255) lace.write(255);
			lace.write(len);
			body.write(p);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("OggS".getBytes(StandardCharsets.US_ASCII));
		o.write(0);
		o.write(flags);
		for (int i = 0; i < 8; i++) o.write((int) (granule >> (8 * i)));
		for (int i = 0; i < 4; i++) o.write(serial >> (8 * i));
		for (int i = 0; i < 4; i++) o.write(seq >> (8 * i));
		o.write(new byte[4]);
		o.write(lace.size());
		lace.writeTo(o);
		body.writeTo(o);
		byte[] b = o.toByteArray();
		int crc = 0;
		for (byte x : b) {
			crc ^= (x & 255) << 24;
			for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		for (int i = 0; i < 4; i++) b[22 + i] = (byte) (crc >> (8 * i));
		return b;
	}

	/** Vorbis bit packing: values least significant bit first. */
	static final class Bits {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		int cur, n;

		Bits put(long v, int bits) {
			for (int i = 0; i < bits; i++) {
				cur |= (int) ((v >> i) & 1) << n;
				if (++n == 8) {
					o.write(cur);
					cur = n = 0;
				}
			}
			return this;
		}

		/** A packet type byte (none if negative) and ASCII text. */
		Bits bytes(int type, String s) {
			if (type >= 0) put(type, 8);
			for (char c : s.toCharArray()) put(c, 8);
			return this;
		}

		byte[] done() {
			if (n > 0) put(0, 8 - n);
			return o.toByteArray();
		}
	}

	static void write(String name, byte[] data) throws IOException {
		Path p = OUT.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}
}
