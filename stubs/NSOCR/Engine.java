// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.ITessAPI.TessPolyBlockType;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.util.ImageIOHelper;
import net.sourceforge.tess4j.util.LoadLibs;

/**
 * The engine's calls. Each returns an int; values above 0x70000000 are errors.
 * Images are read as they are (scale factor 1000), in 8-bit grey; coordinates are their pixels.
 */
public class Engine {
	static final int ERR_FAIL = 0x70000001;		// Tesseract failed
	static final int ERR_HANDLE = 0x70000002;	// no such object
	static final int ERR_INDEX = 0x70000003;	// index out of range
	static final int ERR_FILE = 0x70000004;		// file cannot be read or written
	static final int ERR_LICENSE = 0x70000005;	// licence key refused
	static final int ERR_BUSY = 0x7000001B;		// a background run still works
	static final int MINLINE = 50;	// shortest straight line, in pixels
	static final int MARGIN = 10;	// white read around a block: Tesseract misreads letters at its edge

	private static final Map<Integer, Object> objs = new ConcurrentHashMap<>();
	private static final AtomicInteger nextid = new AtomicInteger(1);
	private static String tessdata;

	private static class Cfg {
		Map<String, String> options = new HashMap<>();
	}
	private static class Ocr {
		int cfg;
		TessBaseAPI api;
	}
	private static class Img {
		Ocr ocr;
		BufferedImage image;
		List<Blk> blocks = new ArrayList<>();
		List<int[]> pixlines = new ArrayList<>();	// x1, y1, x2, y2, thickness
		Thread worker;
		volatile int progress;
		int result;
	}
	private static class Blk {
		int id, type = 1, x, y, w, h;
		Img img;
		Pattern regex;
		boolean read;
		List<Line> lines = new ArrayList<>();
	}
	private static class Line {
		int[] rect;
		List<Word> words = new ArrayList<>();
	}
	private static class Word {
		String text;
		int[] rect;
		int qual, dict, style;
		List<Word> chars = new ArrayList<>();
	}
	private static class Svr {
		List<String> pages = new ArrayList<>();
		Map<Integer, String> info = new HashMap<>();
	}

	private static int add(NSHandle h, Object o) {
		h.value = nextid.getAndIncrement();
		objs.put(h.value, o);
		return 0;
	}

	private static <T> T get(NSHandle h, Class<T> c) {
		Object o = objs.get(h.value);
		return c.isInstance(o) ? c.cast(o) : null;
	}

	private static int destroy(NSHandle h, Class<?> c) {
		Object o = get(h, c);
		if (o == null)
			return ERR_HANDLE;
		if (o instanceof Ocr)
			TessAPI.INSTANCE.TessBaseAPIDelete(((Ocr) o).api);
		objs.remove(h.value);
		h.value = 0;
		return 0;
	}

	public static boolean IsDllLoaded() {
		try {
			return TessAPI.INSTANCE.TessVersion() != null;
		} catch (LinkageError e) {
			return false;
		}
	}

	public static int Engine_GetVersion(StringBuffer ver) {
		ver.append("stand-in over Tesseract " + TessAPI.INSTANCE.TessVersion());
		return 0;
	}

	/** No key is taken: every key is refused. */
	public static int Engine_SetLicenseKey(String key) {
		return ERR_LICENSE;
	}

	public static int Engine_InitializeAdvanced(HCFG cfg, HOCR ocr, HIMG img) {
		add(cfg, new Cfg());
		int error = Ocr_Create(cfg, ocr);
		return error != 0 ? error : Img_Create(ocr, img);
	}

	/** Releases every object. */
	public static int Engine_Uninitialize() {
		for (Object o : objs.values())
			if (o instanceof Ocr)
				TessAPI.INSTANCE.TessBaseAPIDelete(((Ocr) o).api);
		objs.clear();
		return 0;
	}

	/**
	 * This stub ignores blockType and keeps one option map for all blocks, whereas NSOCR's
	 * Cfg_SetOption sets the option only for the block type it is given; run reads just
	 * Zoning/OneZone, Zoning/OneColumn, Main/EnabledChars and Main/DisabledChars from that map.
	 */
	public static int Cfg_SetOption(HCFG cfg, int blockType, String name, String value) {
		Cfg c = get(cfg, Cfg.class);
		if (c == null)
			return ERR_HANDLE;
		c.options.put(name, value);
		return 0;
	}

	public static int Cfg_Destroy(HCFG cfg) {
		return destroy(cfg, Cfg.class);
	}

	/** Starts a Tesseract instance for English at 300 dpi. */
	public static int Ocr_Create(HCFG cfg, HOCR ocr) {
		if (get(cfg, Cfg.class) == null)
			return ERR_HANDLE;
		synchronized (Engine.class) {
			if (tessdata == null)
				tessdata = LoadLibs.extractTessResources("tessdata").getPath();
		}
		Ocr o = new Ocr();
		o.cfg = cfg.value;
		o.api = TessAPI.INSTANCE.TessBaseAPICreate();
		if (TessAPI.INSTANCE.TessBaseAPIInit3(o.api, tessdata, "eng") != 0) {
			TessAPI.INSTANCE.TessBaseAPIDelete(o.api);
			return ERR_FAIL;
		}
		TessAPI.INSTANCE.TessBaseAPISetVariable(o.api, "user_defined_dpi", "300");
		return add(ocr, o);
	}

	public static int Ocr_Destroy(HOCR ocr) {
		return destroy(ocr, Ocr.class);
	}

	public static int Img_Create(HOCR ocr, HIMG img) {
		Img im = new Img();
		im.ocr = get(ocr, Ocr.class);
		return im.ocr == null ? ERR_HANDLE : add(img, im);
	}

	public static int Img_Destroy(HIMG img) {
		Img im = get(img, Img.class);
		if (im != null)
			for (Blk b : im.blocks)
				objs.remove(b.id);
		return destroy(img, Img.class);
	}

	public static int Img_LoadFile(HIMG img, String path) {
		Img im = get(img, Img.class);
		if (im == null)
			return ERR_HANDLE;
		BufferedImage src;
		try {
			src = ImageIO.read(new File(path));
		} catch (IOException e) {
			src = null;
		}
		if (src == null)
			return ERR_FILE;
		im.image = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		im.image.getGraphics().drawImage(src, 0, 0, null);
		clearBlocks(im);
		im.pixlines.clear();
		return 0;
	}

	public static int Img_GetScaleFactor(HIMG img) {
		return get(img, Img.class) == null ? ERR_HANDLE : 1000;
	}

	/**
	 * Steps below 0x50 zone the page, a last step of 0x70 and up reads the text blocks not read yet.
	 * flags 0 runs at once, 1 starts a background run, 2 gives its result (ERR_BUSY while it works),
	 * 3 its progress.
	 */
	public static int Img_OCR(HIMG img, int firstStep, int lastStep, int flags) {
		Img im = get(img, Img.class);
		if (im == null)
			return ERR_HANDLE;
		if (flags == 2)
			return im.worker != null && im.worker.isAlive() ? ERR_BUSY : im.result;
		if (flags == 3)
			return im.progress;
		if (im.image == null)
			return ERR_FILE;
		if (flags == 0)
			return run(im, firstStep, lastStep);
		im.progress = 0;
		im.worker = new Thread(() -> im.result = run(im, firstStep, lastStep));
		im.worker.start();
		return 0;
	}

	private static int run(Img im, int firstStep, int lastStep) {
		TessAPI api = TessAPI.INSTANCE;
		Map<String, String> options = options(im);
		BufferedImage image = im.image;
		ByteBuffer data = ImageIOHelper.convertImageData(image);
		api.TessBaseAPISetImage(im.ocr.api, data, image.getWidth(), image.getHeight(), 1, image.getWidth());
		if (firstStep < 0x50) {
			clearBlocks(im);
			im.pixlines.clear();
			findLines(im, true);
			findLines(im, false);
			if ("1".equals(options.get("Zoning/OneZone")))
				addBlock(im, 0, 0, image.getWidth(), image.getHeight());
			else
				zone(im, "1".equals(options.get("Zoning/OneColumn")));
		}
		if (lastStep >= 0x70) {
			api.TessBaseAPISetVariable(im.ocr.api, "tessedit_char_whitelist", options.getOrDefault("Main/EnabledChars", ""));
			api.TessBaseAPISetVariable(im.ocr.api, "tessedit_char_blacklist", options.getOrDefault("Main/DisabledChars", ""));
			api.TessBaseAPISetPageSegMode(im.ocr.api, TessPageSegMode.PSM_SINGLE_BLOCK);
			List<Blk> blocks = new ArrayList<>(im.blocks);
			for (int i = 0; i < blocks.size(); i++) {
				Blk b = blocks.get(i);
				if (b.type == 1 && !b.read && read(im, b) != 0)
					return ERR_FAIL;
				im.progress = 100*(i+1)/blocks.size();
			}
		}
		im.progress = 100;
		return 0;
	}

	private static Map<String, String> options(Img im) {
		Cfg c = (Cfg) objs.get(im.ocr.cfg);
		return c == null ? new HashMap<>() : c.options;
	}

	/** Blocks from Tesseract's layout analysis: type 1 for text, 2 for the rest. */
	private static void zone(Img im, boolean onecolumn) {
		TessAPI api = TessAPI.INSTANCE;
		api.TessBaseAPISetPageSegMode(im.ocr.api, onecolumn ? TessPageSegMode.PSM_SINGLE_COLUMN : TessPageSegMode.PSM_AUTO);
		TessPageIterator it = api.TessBaseAPIAnalyseLayout(im.ocr.api);
		if (it == null)
			return;
		do {
			int[] r = box(it, TessPageIteratorLevel.RIL_BLOCK);
			int pt = api.TessPageIteratorBlockType(it);
			addBlock(im, r[0], r[1], r[2], r[3]).type =
					pt >= TessPolyBlockType.PT_FLOWING_TEXT && pt <= TessPolyBlockType.PT_CAPTION_TEXT ? 1 : 2;
		} while (api.TessPageIteratorNext(it, TessPageIteratorLevel.RIL_BLOCK) != 0);
		api.TessPageIteratorDelete(it);
	}

	/** x, y, width and height of the iterator's element at that level. */
	private static int[] box(TessPageIterator it, int level) {
		IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
		TessAPI.INSTANCE.TessPageIteratorBoundingBox(it, level, l, t, r, b);
		return new int[] {l.get(0), t.get(0), r.get(0)-l.get(0), b.get(0)-t.get(0)};
	}

	private static String text(TessResultIterator ri, int level) {
		Pointer p = TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(ri, level);
		if (p == null)
			return "";
		String s = p.getString(0, StandardCharsets.UTF_8.name());
		TessAPI.INSTANCE.TessDeleteText(p);
		return s;
	}

	/** Reads the block's rectangle as one block of text; words that don't match its regex are left out. */
	private static int read(Img im, Blk b) {
		TessAPI api = TessAPI.INSTANCE;
		b.lines.clear();
		b.read = true;
		int[] r = clip(im, new int[] {b.x-MARGIN, b.y-MARGIN, b.w+2*MARGIN, b.h+2*MARGIN});
		if (r == null)
			return 0;
		api.TessBaseAPISetRectangle(im.ocr.api, r[0], r[1], r[2], r[3]);
		if (api.TessBaseAPIRecognize(im.ocr.api, null) != 0)
			return ERR_FAIL;
		TessResultIterator ri = api.TessBaseAPIGetIterator(im.ocr.api);
		if (ri == null)
			return 0;
		TessPageIterator it = api.TessResultIteratorGetPageIterator(ri);
		int[] linerect = null;
		Line line = null;
		Word word = null;
		do {
			if (api.TessPageIteratorIsAtBeginningOf(it, TessPageIteratorLevel.RIL_TEXTLINE) != 0) {
				linerect = box(it, TessPageIteratorLevel.RIL_TEXTLINE);
				line = null;
			}
			if (api.TessPageIteratorIsAtBeginningOf(it, TessPageIteratorLevel.RIL_WORD) != 0) {
				word = new Word();
				word.text = text(ri, TessPageIteratorLevel.RIL_WORD);
				word.rect = box(it, TessPageIteratorLevel.RIL_WORD);
				word.qual = (int) api.TessResultIteratorConfidence(ri, TessPageIteratorLevel.RIL_WORD);
				word.dict = api.TessResultIteratorWordIsFromDictionary(ri) != 0 ? 1 : 0;
				IntBuffer bold = IntBuffer.allocate(1), italic = IntBuffer.allocate(1), under = IntBuffer.allocate(1);
				IntBuffer rest = IntBuffer.allocate(1);
				if (api.TessResultIteratorWordFontAttributes(ri, bold, italic, under, rest, rest, rest, rest, rest) != null)
					word.style = bold.get(0) | italic.get(0) << 1 | under.get(0) << 2;
				if (word.text.isEmpty() || b.regex != null && !b.regex.matcher(word.text).matches())
					word = null;
				else {
					if (line == null) {
						line = new Line();
						line.rect = linerect;
						b.lines.add(line);
					}
					line.words.add(word);
				}
			}
			if (word != null) {
				Word c = new Word();
				c.text = text(ri, TessPageIteratorLevel.RIL_SYMBOL);
				c.rect = box(it, TessPageIteratorLevel.RIL_SYMBOL);
				c.qual = (int) api.TessResultIteratorConfidence(ri, TessPageIteratorLevel.RIL_SYMBOL);
				word.chars.add(c);
			}
		} while (api.TessPageIteratorNext(it, TessPageIteratorLevel.RIL_SYMBOL) != 0);
		api.TessResultIteratorDelete(ri);
		return 0;
	}

	/**
	 * Straight dark lines: runs of at least MINLINE dark pixels in neighbouring columns (or rows),
	 * kept when 20 times as long as they are thick, so that a text stroke is no line.
	 */
	private static void findLines(Img im, boolean vertical) {
		int across = vertical ? im.image.getWidth() : im.image.getHeight();
		int along = vertical ? im.image.getHeight() : im.image.getWidth();
		List<int[]> groups = new ArrayList<>();	// first and last column, start and end of the run
		for (int a = 0; a <= across; a++) {
			List<int[]> runs = new ArrayList<>();
			for (int s = 0, start = -1; a < across && s <= along; s++) {
				boolean dark = s < along && (im.image.getRaster().getSample(vertical ? a : s, vertical ? s : a, 0) < 128);
				if (dark && start < 0)
					start = s;
				else if (!dark && start >= 0) {
					if (s-start >= MINLINE)
						runs.add(new int[] {start, s-1});
					start = -1;
				}
			}
			for (int[] r : runs) {	// a run joins the group it overlaps, else starts one
				int[] group = null;
				for (int[] g : groups)
					if (r[0] <= g[3] && r[1] >= g[2])
						group = g;
				if (group == null)
					groups.add(group = new int[] {a, a, r[0], r[1]});
				group[1] = a;
				group[2] = Math.min(group[2], r[0]);
				group[3] = Math.max(group[3], r[1]);
			}
			for (int[] g : new ArrayList<>(groups)) {	// a group not continued here has ended
				if (g[1] == a)
					continue;
				groups.remove(g);
				int thick = g[1]-g[0]+1, mid = (g[0]+g[1])/2;
				if (g[3]-g[2]+1 >= 20*thick)
					im.pixlines.add(vertical ? new int[] {mid, g[2], mid, g[3], thick} : new int[] {g[2], mid, g[3], mid, thick});
			}
		}
	}

	public static int Img_GetPixLineCnt(HIMG img) {
		Img im = get(img, Img.class);
		return im == null ? ERR_HANDLE : im.pixlines.size();
	}

	public static int Img_GetPixLine(HIMG img, int i, NSInt x1, NSInt y1, NSInt x2, NSInt y2, NSInt width) {
		Img im = get(img, Img.class);
		if (im == null)
			return ERR_HANDLE;
		if (i < 0 || i >= im.pixlines.size())
			return ERR_INDEX;
		int[] l = im.pixlines.get(i);
		x1.value = l[0];
		y1.value = l[1];
		x2.value = l[2];
		y2.value = l[3];
		width.value = l[4];
		return 0;
	}

	private static Blk addBlock(Img im, int x, int y, int w, int h) {
		Blk b = new Blk();
		b.img = im;
		b.x = x;
		b.y = y;
		b.w = w;
		b.h = h;
		b.id = nextid.getAndIncrement();
		objs.put(b.id, b);
		im.blocks.add(b);
		return b;
	}

	private static void clearBlocks(Img im) {
		for (Blk b : im.blocks)
			objs.remove(b.id);
		im.blocks.clear();
	}

	public static int Img_GetBlockCnt(HIMG img) {
		Img im = get(img, Img.class);
		return im == null ? ERR_HANDLE : im.blocks.size();
	}

	public static int Img_GetBlock(HIMG img, int i, HBLK blk) {
		Img im = get(img, Img.class);
		if (im == null)
			return ERR_HANDLE;
		if (i < 0 || i >= im.blocks.size())
			return ERR_INDEX;
		blk.value = im.blocks.get(i).id;
		return 0;
	}

	/** Adds a text block over that pixel rectangle. */
	public static int Img_AddBlock(HIMG img, int x, int y, int w, int h, HBLK blk) {
		Img im = get(img, Img.class);
		if (im == null)
			return ERR_HANDLE;
		blk.value = addBlock(im, x, y, w, h).id;
		return 0;
	}

	public static int Img_DeleteBlock(HIMG img, HBLK blk) {
		Img im = get(img, Img.class);
		Blk b = get(blk, Blk.class);
		if (im == null || b == null || !im.blocks.remove(b))
			return ERR_HANDLE;
		objs.remove(b.id);
		blk.value = 0;
		return 0;
	}

	public static int Blk_GetType(HBLK blk) {
		Blk b = get(blk, Blk.class);
		return b == null ? ERR_HANDLE : b.type;
	}

	public static int Blk_SetType(HBLK blk, int type) {
		Blk b = get(blk, Blk.class);
		if (b == null)
			return ERR_HANDLE;
		b.type = type;
		return 0;
	}

	public static int Blk_GetRect(HBLK blk, NSInt x, NSInt y, NSInt w, NSInt h) {
		Blk b = get(blk, Blk.class);
		return b == null ? ERR_HANDLE : rect(new int[] {b.x, b.y, b.w, b.h}, x, y, w, h);
	}

	private static int rect(int[] r, NSInt x, NSInt y, NSInt w, NSInt h) {
		if (r == null)
			return ERR_INDEX;
		x.value = r[0];
		y.value = r[1];
		w.value = r[2];
		h.value = r[3];
		return 0;
	}

	/** The block is never inverted, rotated or mirrored: its state is 0. */
	public static int Blk_Inversion(HBLK blk, int inversion) {
		return get(blk, Blk.class) == null ? ERR_HANDLE : 0;
	}

	public static int Blk_Rotation(HBLK blk, int rotation) {
		return get(blk, Blk.class) == null ? ERR_HANDLE : 0;
	}

	public static int Blk_Mirror(HBLK blk, int mirror) {
		return get(blk, Blk.class) == null ? ERR_HANDLE : 0;
	}

	/** The most common colour of the block, as 0xRRGGBB. */
	public static int Blk_GetBackgroundColor(HBLK blk) {
		Blk b = get(blk, Blk.class);
		if (b == null)
			return ERR_HANDLE;
		int[] count = new int[256];
		for (int v : samples(b.img, new int[] {b.x, b.y, b.w, b.h}))
			count[v]++;
		int most = 255;
		for (int v = 0; v < 256; v++)
			if (count[v] > count[most])
				most = v;
		return most*0x010101;
	}

	/** The part of the rectangle (x, y, width, height) inside the image; null when none is. */
	private static int[] clip(Img im, int[] r) {
		int x = Math.max(r[0], 0), y = Math.max(r[1], 0);
		int w = Math.min(r[0]+r[2], im.image.getWidth())-x, h = Math.min(r[1]+r[3], im.image.getHeight())-y;
		return w <= 0 || h <= 0 ? null : new int[] {x, y, w, h};
	}

	/** The grey values of the image inside the rectangle. */
	private static int[] samples(Img im, int[] r) {
		r = clip(im, r);
		return r == null ? new int[0] : im.image.getRaster().getSamples(r[0], r[1], r[2], r[3], 0, (int[]) null);
	}

	public static int Blk_SetWordRegEx(HBLK blk, int line, int word, String regex, int flags) {
		Blk b = get(blk, Blk.class);
		if (b == null)
			return ERR_HANDLE;
		b.regex = Pattern.compile(regex);
		return 0;
	}

	/** The text calls leave the text in the buffer. */
	private static int put(StringBuffer buf, String s) {
		buf.setLength(0);
		buf.append(s);
		return 0;
	}

	public static int Blk_GetText(HBLK blk, StringBuffer buf, int flags) {
		Blk b = get(blk, Blk.class);
		return b == null ? ERR_HANDLE : put(buf, text(b));
	}

	private static String text(Blk b) {
		StringBuilder sb = new StringBuilder();
		for (Line l : b.lines) {
			for (Word w : l.words)
				sb.append(w.text).append(w == l.words.get(l.words.size()-1) ? "\n" : " ");
		}
		return sb.toString();
	}

	public static int Blk_GetLineCnt(HBLK blk) {
		Blk b = get(blk, Blk.class);
		return b == null ? ERR_HANDLE : b.lines.size();
	}

	public static int Blk_GetWordCnt(HBLK blk, int line) {
		Blk b = get(blk, Blk.class);
		if (b == null)
			return ERR_HANDLE;
		return line < 0 || line >= b.lines.size() ? ERR_INDEX : b.lines.get(line).words.size();
	}

	/** The word, or with char >= 0 its character; null when there is none. */
	private static Word word(HBLK blk, int line, int word, int chr) {
		Blk b = get(blk, Blk.class);
		if (b == null || line < 0 || line >= b.lines.size())
			return null;
		List<Word> words = b.lines.get(line).words;
		if (word < 0 || word >= words.size())
			return null;
		Word w = words.get(word);
		if (chr < 0)
			return w;
		return chr < w.chars.size() ? w.chars.get(chr) : null;
	}

	/** Word -1 is the whole line. */
	public static int Blk_GetTextRect(HBLK blk, int line, int word, NSInt x, NSInt y, NSInt w, NSInt h) {
		if (word == -1) {
			Blk b = get(blk, Blk.class);
			return rect(b != null && line >= 0 && line < b.lines.size() ? b.lines.get(line).rect : null, x, y, w, h);
		}
		Word wd = word(blk, line, word, -1);
		return rect(wd == null ? null : wd.rect, x, y, w, h);
	}

	public static int Blk_GetWordText(HBLK blk, int line, int word, StringBuffer buf) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : put(buf, w.text);
	}

	public static int Blk_GetCharCnt(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : w.chars.size();
	}

	public static int Blk_GetCharRect(HBLK blk, int line, int word, int chr, NSInt x, NSInt y, NSInt w, NSInt h) {
		Word c = word(blk, line, word, chr);
		return rect(c == null ? null : c.rect, x, y, w, h);
	}

	public static int Blk_GetCharText(HBLK blk, int line, int word, int chr, int result, StringBuffer buf) {
		Word c = word(blk, line, word, chr);
		return c == null ? ERR_INDEX : put(buf, c.text);
	}

	public static int Blk_GetCharQual(HBLK blk, int line, int word, int chr, int result) {
		Word c = word(blk, line, word, chr);
		return c == null ? ERR_INDEX : c.qual;
	}

	public static int Blk_GetWordQual(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : w.qual;
	}

	public static int Blk_IsWordInDictionary(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : w.dict;
	}

	/** The height of the word's line in pixels, times 1000. */
	public static int Blk_GetWordFontSize(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : get(blk, Blk.class).lines.get(line).rect[3]*1000;
	}

	/** Bold 1, italic 2, underlined 4. */
	public static int Blk_GetWordFontStyle(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		return w == null ? ERR_INDEX : w.style;
	}

	/** The darkest colour in the word, as 0xRRGGBB. */
	public static int Blk_GetWordFontColor(HBLK blk, int line, int word) {
		Word w = word(blk, line, word, -1);
		if (w == null)
			return ERR_INDEX;
		int min = 255;
		for (int v : samples(get(blk, Blk.class).img, w.rect))
			min = Math.min(min, v);
		return min*0x010101;
	}

	/**
	 * This stub ignores format: Svr_SaveToFile always writes plain UTF-8 text, whereas NSOCR saves
	 * the document in the chosen format, such as PDF.
	 */
	public static int Svr_Create(HCFG cfg, int format, HSVR svr) {
		return get(cfg, Cfg.class) == null ? ERR_HANDLE : add(svr, new Svr());
	}

	/** Keeps the text of the page. */
	public static int Svr_AddPage(HSVR svr, HIMG img, int flags) {
		Svr s = get(svr, Svr.class);
		Img im = get(img, Img.class);
		if (s == null || im == null)
			return ERR_HANDLE;
		StringBuilder sb = new StringBuilder();
		for (Blk b : im.blocks)
			sb.append(text(b));
		s.pages.add(sb.toString());
		return 0;
	}

	public static int Svr_SetDocumentInfo(HSVR svr, int type, String value) {
		Svr s = get(svr, Svr.class);
		if (s == null)
			return ERR_HANDLE;
		s.info.put(type, value);
		return 0;
	}

	/** Writes the text of the pages, a form feed between two pages. */
	public static int Svr_SaveToFile(HSVR svr, String name) {
		Svr s = get(svr, Svr.class);
		if (s == null)
			return ERR_HANDLE;
		try (FileOutputStream out = new FileOutputStream(name)) {
			out.write(String.join("\f", s.pages).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return ERR_FILE;
		}
		return 0;
	}
}
