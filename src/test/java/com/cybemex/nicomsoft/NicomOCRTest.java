/*
 * Tests NicomOCR against page images that are drawn into a temporary folder. The first three tests
 * share one page pass, run once in pagePass through static fields, over three files of which the
 * middle one does not exist. The box and debug tests each build and close their own instance. The
 * printed output of the shared pass is captured so that its load error can be checked afterwards.
 * Positions are given in pixels of the drawn page and are multiplied by NicomOCR.dpi2pnt before
 * they are compared.
 */
package com.cybemex.nicomsoft;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Page pass, box read and debug mode, on page images drawn here: a word at x 100 px, a number
 * at x 600 px, a line of text below, and a vertical rule at x 1100 px.
 */
public class NicomOCRTest {
	@TempDir
	static Path dir;
	static String page0, page2;
	static NicomOCR ocr;
	static JProgressBar bar = new JProgressBar();
	static ArrayList<WordOCR> words;
	static String out;

	static String page(String name, String word, String number, int rule) throws Exception {
		// The background is filled white, so the only dark pixels are the two words, the text line
		// and the rule.
		BufferedImage im = new BufferedImage(1300, 1900, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1300, 1900);
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 60));
		// drawString puts the baseline at y 200, so the word's top, which the pass test expects
		// near 150 px, lies above it.
		g.drawString(word, 100, 200);
		g.drawString(number, 600, 200);
		g.drawString("Paid in full", 100, 500);
		// The rule is 4 px wide, covering columns 1100 to 1103, and starts at y 150 with a length
		// of rule pixels.
		g.fillRect(1100, 150, 4, rule);
		File f = dir.resolve(name).toFile();
		ImageIO.write(im, "png", f);
		return f.getPath();
	}

	static String chars(WordOCR w) {
		String s = "";
		for (WordOCR.CharOCR c : w.chars)
			s += c.str;
		return s;
	}

	static WordOCR find(List<WordOCR> words, String text) {
		for (WordOCR w : words)
			if (chars(w).equals(text))
				return w;
		return null;
	}

	/** One page pass over a page with a long rule, a missing file and a page with a short rule. */
	@BeforeAll
	static void pagePass() throws Exception {
		page0 = page("p0.png", "Invoice", "4711", 1600);
		page2 = page("p2.png", "Second", "2025", 1000);
		out = output(() -> {
			// Because the missing file is page 1, page2 has to keep page number 2 rather than move
			// up.
			ocr = new NicomOCR("", List.of(page0, dir.resolve("missing.png").toString(), page2), bar, 0f, 0, true, false);
			words = ocr.doOCR(10, 90);
		});
	}

	/** What the job prints. */
	static String output(Runnable job) {
		// The old stream is restored in finally, so a failing job cannot leave later output going
		// into the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so everything printed has reached buf before toString reads it.
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(stdout);
		}
		return buf.toString();
	}

	@AfterAll
	static void close() {
		ocr.closeOCR();
		// The second call checks that closing an instance that is already closed does not throw.
		ocr.closeOCR();
	}

	@Test
	void pagePassReadsWordsOfEveryPage() {
		WordOCR w = find(words, "Invoice");
		assertNotNull(w, "words: " + words);
		assertEquals(0, w.pagenum);
		assertEquals(100*NicomOCR.dpi2pnt, w.x, 2f);
		assertEquals(150*NicomOCR.dpi2pnt, w.y, 3f);
		assertTrue(w.quality > 50 && w.dict);
		assertEquals(w.x, w.chars.get(0).x);
		assertEquals(600*NicomOCR.dpi2pnt, find(words, "4711").x, 2f);
		assertEquals(2, find(words, "Second").pagenum);
		// The bar is expected to end at 90, the second argument of doOCR.
		assertEquals(90, bar.getValue());
	}

	@Test
	void verticalRulesLongerThan1500PixelsPerPage() {
		ArrayList<ArrayList<Line2D.Float>> lines = ocr.getLines();
		assertEquals(3, lines.size());
		assertEquals(1, lines.get(0).size());
		Line2D.Float rule = lines.get(0).get(0);
		// The expected x is 1101, between the rule's four columns 1100 to 1103.
		assertEquals(1101*NicomOCR.dpi2pnt, rule.x1, 1f);
		assertEquals(rule.x1, rule.x2);
		assertEquals(1600*NicomOCR.dpi2pnt, Math.abs(rule.y2-rule.y1), 2f);
		// The 1000 px rule on page 2 must yield nothing, which sets the minimum length between
		// 1000 and 1600 px.
		assertTrue(lines.get(2).isEmpty(), "a rule of 1000 px is no rule");
	}

	@Test
	void missingPageIsSkippedAndOthersKeepTheirNumbers() {
		assertTrue(out.contains("Error on call to Img_LoadFile on " + dir.resolve("missing.png")), out);
		assertTrue(ocr.getLines().get(1).isEmpty());
		for (WordOCR w : words)
			assertNotEquals(1, w.pagenum);
		// Reads a box on page 2, after the missing page, with the letters of "Second" among the
		// allowed characters.
		ArrayList<WordOCR> box = ocr.doOCR(2, new Rectangle2D.Float(10, 25, 250, 35), "0123456789Secnod", null);
		assertEquals("Second", chars(box.get(0)));
	}

	@Test
	void boxReadWithAllowedCharsAndRegex() throws Exception {
		NicomOCR box = new NicomOCR("", List.of(page0), null, 0f, 0, true, false);
		try {
			// before any page pass: the page is loaded
			ArrayList<WordOCR> all = box.doOCR(0, new Rectangle2D.Float(10, 25, 250, 35), "0123456789Invoice", null);
			// Both words in the box are expected, in reading order.
			assertEquals(List.of("Invoice", "4711"), List.of(chars(all.get(0)), chars(all.get(1))));
			// With the regex, only words made entirely of digits are kept.
			ArrayList<WordOCR> number = box.doOCR(0, new Rectangle2D.Float(10, 25, 250, 35), "0123456789Invoice", "[0-9]+");
			assertEquals(1, number.size());
			assertEquals("4711", chars(number.get(0)));
			assertEquals(0, number.get(0).pagenum);
			// With only digits allowed and no digits in the box, the read gives null.
			assertNull(box.doOCR(0, new Rectangle2D.Float(10, 100, 250, 35), "0123456789", null), "no digits in that box");
		} finally {
			box.closeOCR();
		}
	}

	@Test
	void debugModeWritesOcrText() throws Exception {
		// The file is deleted first, so that one left by an earlier run cannot make the test pass.
		Path text = Path.of("ocrtext.txt");
		Files.deleteIfExists(text);
		NicomOCR debug = new NicomOCR("", List.of(page0), null, 0f, 0, true, true);
		String printed;
		try {
			printed = output(() -> debug.doOCR(0, 100));
		} finally {
			debug.closeOCR();
		}
		String log = Files.readString(text);
		// The log is expected to start with a scale line and to hold the words of the page.
		assertTrue(log.startsWith("PAGE SCALE 1.0\n"), log);
		assertTrue(log.contains("Invoice10") && log.contains("Paid  in  full"), log);
		// An error from Svr_SaveToFile is also expected in the printed output, even though
		// ocrtext.txt is still written.
		assertTrue(printed.contains("Error on call to Svr_SaveToFile"), printed);
	}
}
