// Example: reads page images with the library, as a caller would.
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

import com.cybemex.nicomsoft.Main;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;

public class OCRExample {

	public static void main(String[] args) {
		List<String> files = new ArrayList<>();
		boolean debug = false;
		String[] box = null;
		// The loop stops at -box, which takes every remaining argument as PAGE X Y W H CHARS and
		// an optional REGEX. With fewer than six arguments after it, -box is added to the file
		// list instead. For "a.png -box 0 10 25 250 35 0123", i is 1 and 8-1 = 7 > 6, so box holds
		// six strings.
		for (int i = 0; i < args.length && box == null; i++) {
			if (args[i].equals("-debug"))
				debug = true;
			else if (args[i].equals("-box") && args.length-i > 6)
				box = List.of(args).subList(i+1, args.length).toArray(new String[0]);
			else
				files.add(args[i]);
		}
		if (files.isEmpty()) {
			System.out.println("Usage: OCRExample [-debug] IMAGE... [-box PAGE X Y W H CHARS [REGEX]]");
			System.out.println("  reads the page images (300 dpi scans); the box is in points");
			return;
		}
		System.out.println("Version " + Main.OCRVersion());
		JProgressBar bar = new JProgressBar();
		// The listener prints a progress line each time the bar's value changes during the page
		// pass.
		bar.addChangeListener(e -> System.out.println("Progress " + bar.getValue()));
		NicomOCR ocr = new NicomOCR("", files, bar, 0f, 0, true, debug);

		for (WordOCR word : ocr.doOCR(0, 100))
			System.out.println(word + ", page " + word.pagenum + ", chars " + chars(word));
		// There is one list of rules per file, in the order the files were given. A page number
		// here is therefore a position in the file list.
		ArrayList<ArrayList<Line2D.Float>> lines = ocr.getLines();
		for (int page = 0; page < lines.size(); page++)
			for (Line2D.Float line : lines.get(page))
				System.out.println("Page " + page + " rule from " + line.x1 + ", " + line.y1 + " to " + line.x2 + ", " + line.y2);

		if (box != null) {
			// box[0] is the page, box[1] to box[4] the rectangle in points, box[5] the allowed
			// characters and box[6], when present, a regex.
			Rectangle2D.Float rect = new Rectangle2D.Float(Float.parseFloat(box[1]), Float.parseFloat(box[2]),
					Float.parseFloat(box[3]), Float.parseFloat(box[4]));
			ArrayList<WordOCR> words = ocr.doOCR(Integer.parseInt(box[0]), rect, box[5], box.length > 6 ? box[6] : null);
			// A box in which no word is read gives null, not an empty list.
			if (words == null)
				System.out.println("Box: no words read");
			else
				for (WordOCR word : words)
					System.out.println("Box: " + word + ", chars " + chars(word));
		}
		ocr.closeOCR();
	}

	/**
	 * Joins the text of the word's characters, so the printout can show them next to the word
	 * itself.
	 */
	static String chars(WordOCR word) {
		String s = "";
		for (WordOCR.CharOCR c : word.chars)
			s += c.str;
		return s;
	}
}
