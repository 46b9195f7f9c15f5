/*
 * Wraps a native OCR engine that recognizes a list of page image files and returns positioned
 * words in point units. The constructor creates and configures the engine's configuration, OCR and
 * image handles. doOCR(int,int) then loads each file in turn, recognizes it and collects long
 * vertical pixel lines. It passes every block to getWords, which scales pixel boxes into points
 * and filters each word through cleanword. doOCR(page, rect, ...) reuses the same handles to
 * recognize one rectangle on one page, keeping that page loaded between calls through currpage;
 * engine results above 0x70000000 are treated as errors throughout.
 */
package com.cybemex.nicomsoft;

import NSOCR.Engine;
import NSOCR.HBLK;
import NSOCR.HCFG;
import NSOCR.HIMG;
import NSOCR.HOCR;
import NSOCR.HSVR;
import NSOCR.NSInt;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JProgressBar;

public class NicomOCR {
	/**
	 * Inverse of dpi2pnt (25/6 × 0.24 = 1); the box OCR uses it to turn point coordinates back
	 * into engine pixels.
	 */
	static float pnt2dpi = 25/6f;	//units to dpi conversion factor
	/**
	 * Divided by the engine scale factor over 1000 to turn pixels into points; with a scale factor
	 * of 1000, a pixel x of 500 becomes 120.
	 */
	static float dpi2pnt = 0.24f;	//dpi to points conversion factor
	static final String dotchars = "";
	static final String allnoisechars = "";
	static final String frontnoisechars = "";
	static final String backnoisechars = "";
	static final String dotcharsregex = "";
	static final String dottedcharsregex = "";
	/**
	 * Compiled once and matched against whole word strings in cleanword and getWords; which
	 * pattern applies depends on the neighbouring words.
	 */
	static final Pattern pcents = Pattern.compile("");
	static final Pattern pallnoise = Pattern.compile("");
	static final Pattern pallnoisecontext = Pattern.compile("");
	static final Pattern pfrontnoise = Pattern.compile("");
	static final Pattern pfrontnoisenumb = Pattern.compile("");
	static final Pattern pbacknoise = Pattern.compile("");
	static final Pattern pnumber = Pattern.compile("");
	static final Pattern palpha = Pattern.compile("");
	private HCFG CfgObj;  //configuration object
	private HSVR SvrObj;  //server object
	private HIMG ImgObj;  //image object
	private HOCR OcrObj;  //document object (internal)
	public int pmBlockTag;
	private List<String> filenames;
	private BufferedOutputStream fos;
	private JProgressBar progressBar;
	private boolean dogarbage;
	private boolean debug;
	private boolean inited;
	/**
	 * Clamped aspect ratio from the constructor; it multiplies the vertical pixel-to-point scale
	 * in page output and divides it in the box OCR, so y values round-trip between the two.
	 */
	private float yscaleadjust = 1;
	boolean savepdf = true;
	boolean useoptions = true;
	boolean removebarcodes = true;
	boolean bintwicebin = false;
	/**
	 * Chooses the BinTwice path of the final recognition call; doOCR clears it when it finds short
	 * vertical pixel lines.
	 */
	boolean bintwicelast = true;
	/**
	 * One entry per filename, in order, holding that page's long vertical lines in points.
	 */
	ArrayList<ArrayList<Line2D.Float>> lines;
	/**
	 * Page whose image is currently loaded and recognized for box OCR; -1 means none, which forces
	 * a reload.
	 */
	private int currpage = -1;

	/**
	 * Applies steps in a fixed order: DLL check, version, license key, InitializeAdvanced, Cfg
	 * options, then the PDF server; each fatal failure returns early and leaves the later options
	 * unset.
	 */
	public NicomOCR(String key, List<String> filenames, JProgressBar progressBar, 
			float aspect, int blur, boolean dogarbage, boolean debug) {

		// An empty list returns before any engine handle is created.
		if (filenames.size() <= 0)
			return;
		this.filenames = filenames;
		this.progressBar = progressBar;
		this.dogarbage = dogarbage;
		this.debug = debug;
		CfgObj = new HCFG();
		// PDF output and the text log exist only in debug mode, because savepdf starts true and is
		// cleared otherwise.
		if (!debug) savepdf = false;
		if (savepdf)
			SvrObj = new HSVR();
		OcrObj = new HOCR();
		ImgObj = new HIMG();

		try{
			// A thrown exception is only printed, and construction continues to the version call.
			boolean ok = Engine.IsDllLoaded();
			if (!ok) return;
		}
		catch(Exception err){
			StackTraceElement[] errTrace = err.getStackTrace();
			System.out.println(err.getMessage());
			for(StackTraceElement e: errTrace)
				System.out.println(e.toString());
		}

		StringBuffer ver = new StringBuffer(""); //Get OCR engine version
		int error = Engine.Engine_GetVersion(ver);
		if (error > 0x70000000)
			{
				System.out.println("Error on getversion: " + error);
				return;
			}
		// A license error is reported but is not fatal.
		error = Engine.Engine_SetLicenseKey(key); //Set license key
		if (error > 0x70000000)
		{
			System.out.println("Error on setlicensekey: " + error);
		}

		//Initialize OCR engine
		error = Engine.Engine_InitializeAdvanced(CfgObj, OcrObj, ImgObj);
		if (error > 0x70000000) {
			System.out.println("Error on initialize: " + error);
			return;
		}
		// Set only after a successful initialization, so finalize calls Engine_Uninitialize only
		// when it is needed.
		inited = true;
		if (useoptions) {
			error = Engine.Cfg_SetOption(CfgObj, 0, "WordAlizer/CommaUp", "-0.3"); //sets up dropped comma
			if (error > 0x70000000)
			{
				System.out.println("Error on commaup option: " + error);
				return;
			}
			
			if (blur != 0) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "ImgAlizer/Blur", blur+""); //sets blur level
			}
			if (aspect != 0) { 
				// Example: an aspect of 0.5 is raised to 0.75 and SpaceFactor becomes 0.9/0.75 =
				// 1.2; an aspect of 1 gives 0.9.
				aspect = Math.max(aspect, 0.75f); // don't go lower than 0.75 (75%)
				error = Engine.Cfg_SetOption(CfgObj, 0, "ImgAlizer/AspectRatio", aspect+"");
				if (error > 0x70000000)
				{
					System.out.println("Error on aspectratio option: " + error);
					return;
				}
				
				error = Engine.Cfg_SetOption(CfgObj, 0, "Spacer/SpaceFactor", 0.9f/aspect+""); 
				if (error > 0x70000000)
				{
					System.out.println("Error on spacefactor option: " + error);
					return;
				}				
				// The clamped value, not the caller's, drives all later y scaling.
				this.yscaleadjust = aspect;
			}
			error = Engine.Cfg_SetOption(CfgObj, 0, "Main/DisabledChars", // disable certain characters altogether
					"");
			if (error > 0x70000000)
			{
				System.out.println("Error on disablechars option: " + error);
				return;
			}
		}
		
		/*
		 * make a pdf file
		 */
		if (savepdf) {
			error = Engine.Svr_Create(CfgObj, 1, SvrObj);		//Create new document
			if (error > 0x70000000)
			{
				System.out.println("Error on call to Svr_Create: " + error);
			}
			// Resolved against the working directory; if opening fails, fos stays null and
			// savetext writes nothing.
			File ocrlog = new File("ocrtext.txt");
			try {
				fos = new BufferedOutputStream(new FileOutputStream(ocrlog));
			} catch (FileNotFoundException ignore) {
			}
		}
	}
	
	/*
	 * get the words on the pdf
	 */
	public ArrayList<WordOCR> doOCR(int sper, int eper) {

		// Treats every file as one page and maps progress linearly into [sper, eper]; returns the
		// cleaned words of all pages in page, block, line and word order.
		ArrayList<WordOCR> words = new ArrayList<WordOCR>();
		lines = new ArrayList<ArrayList<Line2D.Float>>();
		int page = 0;
		if (useoptions) {
			int error = Engine.Cfg_SetOption(CfgObj, 0, "Linezer/SmallGarbageMaxLen", "3");
			error = Engine.Cfg_SetOption(CfgObj, 0, "Linezer/RemoveGarbage", dogarbage ? "1" : "0");
		}
		for (; page < filenames.size(); page++) {
			String filename = filenames.get(page);
			// Example: with sper 0, eper 100 and four files, page 1 spans 25 to 50.
			int spageper = (int)((page/(double)filenames.size())*(eper-sper))+sper;
			int epageper = (int)(((page+1.0)/filenames.size())*(eper-sper))+sper;
			ArrayList<Line2D.Float> plines = new ArrayList<Line2D.Float>();
			// Added before loading, so lines stays indexed by page even when a file fails and is
			// skipped.
			lines.add(plines);

			updatePer(spageper);
			// Handles left by the previous page or by box OCR are released before new ones are
			// created for this file.
			if (ImgObj.GetValue() != 0)
				Engine.Img_Destroy(ImgObj);
			if (OcrObj.GetValue() != 0)
				Engine.Ocr_Destroy(OcrObj);
			int error = Engine.Ocr_Create(CfgObj, OcrObj);
			error = Engine.Img_Create(OcrObj, ImgObj);
			error = Engine.Img_LoadFile(ImgObj, filename); //Load file
			if (error > 0x70000000)
			{
				System.out.println("Error on call to Img_LoadFile on " + filename + " : " + error);
				continue;
			}
			if (useoptions) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneZone", "0");  //sets up basic image options
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "0"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Cfg_SetOption(CfgObj, 0, "WordAlizer/GarbageThr", "25"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
			}

			if (useoptions) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "1");  //sets up basic image options
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
			}
			
			// With bintwicebin the pass is split: one call up to 0x4f with BinTwice on, then one
			// from 0x50 to 127 with it off; otherwise a single call runs 0 to 0x7f with BinTwice
			// off.
			if (bintwicebin) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "1"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Img_OCR(ImgObj, 0, 0x4f, 0); //Recognize image to get zones
				if (error > 0x70000000)
				{
					System.out.println("Error on call to Img_OCR get Zones: " + error);
					continue;
				}
				
				error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "0"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Img_OCR(ImgObj, 0x50, 127, 0); //Recognize image
				if (error > 0x70000000)
				{
					System.out.println("Error on call to Img_OCR get Zones: " + error);
					continue;
				}
			}
			else {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "0"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Img_OCR(ImgObj, 0, 0x7f, 0); //Recognize image
				if (error > 0x70000000)
				{
					System.out.println("Error on call to Img_OCR get Zones: " + error);
					continue;
				}
			}
					
			// Each block the engine reports as type 7 is retyped to 3 before the final recognition
			// call.
			if (removebarcodes) {
				NSInt nwidth = new NSInt(0);
				NSInt nheight = new NSInt(0);
				NSInt xpos = new NSInt(0);
				NSInt ypos = new NSInt(0);
				int cnt = Engine.Img_GetBlockCnt(ImgObj);
				HBLK blk = new HBLK();
				for (int i = 0; i < cnt; i++)
				{
					error = Engine.Img_GetBlock(ImgObj, i, blk);
					if (error > 0x70000000)
					{
						System.out.println("Error on call to Img_GetBlock: " + error);
					}
					int blocktype = Engine.Blk_GetType(blk); //Get block type
					if (blocktype == 7){
						Engine.Blk_GetRect(blk, xpos, ypos, nwidth, nheight);
						error = Engine.Blk_SetType(blk, 3);
						if (error > 0x70000000)
						{
							System.out.println("Error on call to Blk_SetType: " + error);
						}				
					}
				}
			}
			
			int pixlincnt = Engine.Img_GetPixLineCnt(ImgObj);
			int iscale = Engine.Img_GetScaleFactor(ImgObj);
			if (pixlincnt > 0) {
				// Same pixel-to-point mapping as getWords; a scale factor of 2000 gives an xscale
				// of 0.12.
				float xscale = dpi2pnt/(iscale/1000f);
				float yscale = xscale*yscaleadjust; 

				NSInt nx1 = new NSInt(0);
				NSInt ny1 = new NSInt(0);
				NSInt nx2 = new NSInt(0);
				NSInt ny2 = new NSInt(0);
				NSInt width = new NSInt(0);
				
				for (int i = 0; i < pixlincnt; i++) {
					error = Engine.Img_GetPixLine(ImgObj, i, nx1, ny1, nx2, ny2, width);
					if (error > 0x70000000) {
						System.out.println("Error on call to Img_GetPixLine: " + error);
					}
					else {
						int x1 = nx1.GetValue();
						int y1 = ny1.GetValue();
						int x2 = nx2.GetValue();
						int y2 = ny2.GetValue();
						int dx = Math.abs(x1-x2);
						int dy = Math.abs(y1-y2);
						if (dx <= 1 && dy > 50 && dy < 100)
							bintwicelast = false;
						// Only near-vertical lines taller than 1500 pixels are kept, converted to
						// points, in this page's entry.
						if (dx <= 1 && dy > 1500) {
							Line2D.Float line = new Line2D.Float(x1*xscale, y1*yscale, x2*xscale, y2*yscale);
							plines.add(line);
						}
					}
				}					
			}
			
			// The final call passes flag 1 and is completed by waitUntilDone below; it starts at
			// 0x20 with BinTwice on, or at 0x80 without it.
			if (bintwicelast) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "1"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Img_OCR(ImgObj, 0x20, 255, 1); //Recognize image
			}
			else
				error = Engine.Img_OCR(ImgObj, 0x80, 255, 1); //Recognize image
					
			if (error > 0x70000000) // check again if error 
			{
				System.out.println("Error on call to Img_OCR main call: " + error);
			}
			// Advances the progress bar only inside this page's span.
			error = waitUntilDone(ImgObj, spageper, epageper);
	
			if (error > 0x70000000)
			{
				System.out.println("Error on call to Img_OCR wait: " + error);
			}
			int bcnt = Engine.Img_GetBlockCnt(ImgObj);
			
			// All blocks append to the shared words list, so the count getWords returns also
			// includes earlier pages.
			for (int i = 0; i < bcnt; i++) {
				HBLK BlkObj = new HBLK();
				error = Engine.Img_GetBlock(ImgObj, i, BlkObj);
				getWords(BlkObj, page, i, words);
			}

			if (savepdf) {
				error = Engine.Svr_AddPage(SvrObj, ImgObj, 1);
				if (error > 0x70000000)
					System.out.println("Error on call to Svr_AddPage: " + error);
			}
			// Released after each page, so engine memory is held for one page at a time.
			if (ImgObj.GetValue() != 0)
				Engine.Img_Destroy(ImgObj);
			if (OcrObj.GetValue() != 0)
				Engine.Ocr_Destroy(OcrObj);

			savetext("");
			
			updatePer(epageper);
		}

		//Save the PDF document
		if (savepdf) {
			int error = Engine.Svr_SetDocumentInfo(SvrObj, 4, "");
			if (error > 0x70000000)
				System.out.println("Error on call to Svr_SetDocumentInfo: " + error);
			error = Engine.Svr_SaveToFile(SvrObj, "");
			if (error > 0x70000000)
				System.out.println("Error on call to Svr_SaveToFile: " + error);
		}

		if (fos != null) {
			try {
				fos.close();
			} catch (IOException ignore) {
			}
		}
		fos = null;
		// Reset because the handles were just destroyed; the next box OCR call must reload its
		// page.
		currpage = -1;

		return words;
	}

	/**
	 * Null until doOCR(int,int) has run; afterwards it holds one list per filename.
	 */
	public ArrayList<ArrayList<Line2D.Float>> getLines() {
		return lines;
	}

	/*
	 * get words for a single box on a page
	 */
	public ArrayList<WordOCR> doOCR(int page, Rectangle2D.Float rect, String allowedchars, String regex) {
		// SmallGarbageMaxLen is 2 when allowedchars contains a period and 3 otherwise; it lives in
		// the shared config, so it also applies to later calls.
		if (useoptions)
			Engine.Cfg_SetOption(CfgObj, 0, "Linezer/SmallGarbageMaxLen", 
					allowedchars.contains(".")?"2":"3");
		//Do OCR for zones (one OCR pass)
		if (page != currpage) {
			if (ImgObj.GetValue() != 0)
				Engine.Img_Destroy(ImgObj);
			if (OcrObj.GetValue() != 0)
				Engine.Ocr_Destroy(OcrObj);
			int error = Engine.Ocr_Create(CfgObj, OcrObj);
			error = Engine.Img_Create(OcrObj, ImgObj);
			error = Engine.Img_LoadFile(ImgObj, filenames.get(page)); //Load file
			if (error > 0x70000000)
			{
				System.out.println("Error on call to Img_LoadFile on pp: " + error);
				// currpage is left unchanged on a load failure, so the next call for this page
				// tries again.
				return null;
			}
			currpage = page;
			if (useoptions) {
				error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneZone", "0"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Cfg_SetOption(CfgObj, 0, "Zoning/OneColumn", "0");
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Cfg_SetOption(CfgObj, 0, "Binarizer/BinTwice", "0"); 
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
				error = Engine.Cfg_SetOption(CfgObj, 0, "WordAlizer/GarbageThr", "0");
				if (error > 0x70000000) {
					System.out.println("Error on call to SetOption: " + error);
				}
			}
			error = Engine.Img_OCR(ImgObj, 0, 0x6f, 0); //Recognize image
			if (error > 0x70000000)
			{
				System.out.println("Error on call to Img_LoadFile: " + error);
				return null;
			}
		}
		HBLK BlkObj = new HBLK();
		//add a block into the image
		int pagescale = Engine.Img_GetScaleFactor(ImgObj);
		// Inverse of the getWords scaling; with pagescale 1000, a rect.x of 72 gives 72 × 25/6 =
		// 300 pixels.
		float xscale = pnt2dpi * (pagescale/1000f);
		float yscale = xscale/yscaleadjust;
		// rect.y is taken modulo 1000, so y values of 1250 and 250 address the same pixel row.
		int error = Engine.Img_AddBlock(ImgObj, toDPI(xscale, rect.x), toDPI(yscale, rect.y % 1000f),
				toDPI(xscale, rect.width), toDPI(yscale, rect.height), BlkObj);
		if (error > 0x70000000)
		{
			System.out.println("Error on call to Img_AddBlock: " + error);
			return null;
		}
		if (useoptions) {
			error = Engine.Blk_SetType(BlkObj, 0x01); //Set it to be text like
			// EnabledChars stays in the shared config until the next box call overwrites it.
			error = Engine.Cfg_SetOption(CfgObj, 0, "Main/EnabledChars", allowedchars+dotchars); 
		}
		
		if (regex != null) {
			error = Engine.Blk_SetWordRegEx(BlkObj, 0, 0, regex, 0x0c);
		}

		error = Engine.Img_OCR(ImgObj, 0x70, 255, 0); //Recognize image
		if (error > 0x70000000)
		{
			System.out.println("Error on call to OCR for value: " + error);
			return null;
		}

		ArrayList<WordOCR> words = new ArrayList<WordOCR>();
		int cnt = getWords(BlkObj, page, 0, words);
		// The added block is removed, so later calls on the same cached page do not recognize it
		// again.
		if (BlkObj.GetValue() > 0) {
			error = Engine.Img_DeleteBlock(ImgObj, BlkObj); //Just in case delete block
			if (error > 0x70000000)
				System.out.println("Error on call to Img_DeleteBlock: " + error);
		}
		// Returns null rather than an empty list when no word survives cleaning.
		if (cnt > 0)
			return words;
		return null;
	}

	/*
	 * go through the block and get the words
	 */
	private int getWords(HBLK BlkObj, int page, int iblock, ArrayList<WordOCR> words) {
		// Reads one block line by line and word by word, and appends cleaned WordOCR objects with
		// point coordinates to words; returns the list's total size, not this block's share, and 0
		// if the block type or line count is an error value.
		int cnt = 0;
		NSInt nwidth = new NSInt(0);
		NSInt nheight = new NSInt(0);
		NSInt xpos = new NSInt(0);
		NSInt ypos = new NSInt(0);
		int blocktype = Engine.Blk_GetType(BlkObj);
		if (blocktype > 0x70000000)
		{
			return 0;
		}

		Engine.Blk_GetRect(BlkObj, xpos, ypos, nwidth, nheight);
		Engine.Blk_Inversion(BlkObj, -1);
		Engine.Blk_Rotation(BlkObj, -1);
		Engine.Blk_Mirror(BlkObj, -1);
		Engine.Blk_GetBackgroundColor(BlkObj);
		StringBuffer strbuf = new StringBuffer();
		Engine.Blk_GetText(BlkObj, strbuf, 0);

		int lcnt = Engine.Blk_GetLineCnt(BlkObj); //Get line count
		if (lcnt > 0x70000000)
		{
			return 0;
		}
		// The scale comes from the image handle, so every block on a page shares it.
		int iscale = Engine.Img_GetScaleFactor(ImgObj);
		float xscale = dpi2pnt/(iscale/1000f);
		float yscale = xscale*yscaleadjust; 
		savetext("PAGE SCALE "+(iscale/1000d)+"\n");

		for (int iline=0; iline < lcnt; iline++) {
			Engine.Blk_GetTextRect(BlkObj, iline, -1, xpos, ypos, nwidth, nheight);
			int liney = ypos.GetValue();
			int wcnt = Engine.Blk_GetWordCnt(BlkObj, iline);
			if (wcnt > 0x70000000)
			{
				continue;
			}
			// The 100000 starting values and maxsize only feed the debug log line written after
			// each line.
			int xmin = 100000;
			int ymin = 100000;
			float maxsize = 0;

			String lstr = "";
			// Reset for each line, so cleanword's neighbour context never crosses a line break.
			WordOCR prevnumb = null;
			WordOCR prevalpha = null;
			for (int iword=0; iword < wcnt; iword++) {
				Engine.Blk_GetTextRect(BlkObj, iline, iword, xpos, ypos, nwidth, nheight);
				Engine.Blk_GetWordFontColor(BlkObj, iline, iword);
				float fontsize = Engine.Blk_GetWordFontSize(BlkObj, iline, iword)/1000f;
				int fontstyle = Engine.Blk_GetWordFontStyle(BlkObj, iline, iword);
				int quality = Engine.Blk_GetWordQual(BlkObj, iline, iword);
				int dict = Engine.Blk_IsWordInDictionary(BlkObj, iline, iword);

				Engine.Blk_GetWordText(BlkObj, iline, iword, strbuf);
				if (strbuf.length() == 0)
					continue;
				int x = xpos.GetValue();
				int y = ypos.GetValue();
				xmin = Math.min(xmin, x);
				ymin = Math.min(ymin, y);
				int width = nwidth.GetValue();
				int height = nheight.GetValue();
				maxsize = Math.max(fontsize, maxsize);
				String str = new String(strbuf); 
				int charcnt = Engine.Blk_GetCharCnt(BlkObj, iline, iword);
				// A word whose character count exceeds its text is skipped; otherwise the text is
				// cut to charcnt so str and chars line up one to one, which cleanword's trimming
				// depends on.
				if (charcnt > str.length()) {
						continue;
				}
				str = str.substring(0,charcnt);
				// short words: use the box height when the reported font size is too small
				if (fontsize < height/2 && str.length() <= 2)
					fontsize = height;
				// Example of the fallback above: a height of 40 and a font size of 12 for "7"
				// gives 12 < 20, so fontsize becomes 40 before scaling; height/2 is integer
				// division.
				WordOCR word = new WordOCR(str, (x)*xscale, (y)*yscale, (liney)*yscale, 
						height*yscale, width*xscale, 
						fontsize*yscale, false, quality, dict==1, page, iblock, iline);
				StringBuffer chrbuf = new StringBuffer();
				savetext("    "+str+""+x+", "+y+(dict==1?("  [" + quality + "]"):"")+
						"  Style "+fontstyle+", fontsize "+fontsize+"\n");
				lstr += str+"  ";
				
				for (int ichar = 0; ichar < charcnt; ichar++) {
					Engine.Blk_GetCharRect(BlkObj, iline, iword, ichar, xpos, ypos, nwidth, nheight);
					quality = Engine.Blk_GetCharQual(BlkObj, iline, iword, ichar, 0);
					Engine.Blk_GetCharText(BlkObj, iline, iword, ichar, 0, chrbuf);
					int cwidth = nwidth.GetValue();
					int cheight = nheight.GetValue();
					// Only the first character of each character's text is kept.
					word.chars.add(word.new CharOCR(new String(chrbuf).substring(0,1), 
							xpos.GetValue()*xscale, ypos.GetValue()*yscale, cheight*yscale, cwidth*xscale));
				}
				// The neighbour context below is updated even when this word is dropped.
				if (cleanword(word, prevalpha, prevnumb) != null)
					words.add(word);
				// Matches the local str from before cleanword ran, not the trimmed word.str.
				prevnumb = (pnumber.matcher(str).matches())?word:null;
				prevalpha = (palpha.matcher(str).matches())?word:null;
			}
			savetext(lstr+" [@"+xmin+", "+ymin+" : "+maxsize+"]\n");
		}	
		return words.size();
	}

	/*
	 * clean up the word
	 */
	public static String cleanword(WordOCR word, WordOCR prevalpha, WordOCR prevnumb) {
		// Changes word in place and returns its final text, or null when the caller should drop
		// the word.
		word.str = word.str.replaceAll("", "-");
		Pattern allpattern = pallnoise;
		// Example: a previous alpha word at x 100 with width 40 gives a threshold of 190, so a
		// word starting at 180 uses the context pattern.
		if (prevalpha != null && prevalpha.x+prevalpha.width+50f > word.x) // context
			allpattern = pallnoisecontext;
		if (prevalpha != null && prevalpha.x+prevalpha.width+10f > word.x) // context
				allpattern = pallnoisecontext;
		if (allpattern.matcher(word.str).matches())
			return null;
		// Words matching pcents are returned without front or back trimming.
		if (pcents.matcher(word.str).matches()) {
			return word.str;
		}
		boolean  mod = false;
		Pattern frontpattern = pfrontnoise;
		if (prevnumb != null && prevnumb.x+prevnumb.width+10f > word.x) // context
			frontpattern = pfrontnoisenumb;
		// Each step drops one character from str and the matching CharOCR, which relies on the
		// one-to-one alignment set up in getWords.
		while (frontpattern.matcher(word.str).matches()) {
			word.str = word.str.substring(1); // remove first char
			word.chars.remove(word.chars.get(0));
			mod = true;
		}
		while (pbacknoise.matcher(word.str).matches()) {	
			word.str = word.str.substring(0, word.str.length()-1); // remove last char
			word.chars.remove(word.chars.get(word.chars.size()-1));
			mod = true;
		}
		word.str = word.str.replaceAll("", " ");
		// After trimming, the box is rebuilt from the remaining chars; example: first char x 10,
		// last char x 20 and width 6 gives x 10 and width 16.
		if (mod) {
			// The word is dropped if trimming removed every character or left only "0".
			if (word.chars.size() == 0 || word.str.equals("0"))
				return null;
			word.x = word.chars.get(0).x;
			WordOCR.CharOCR lastchr = word.chars.get(word.chars.size()-1);
			word.width = (lastchr.x - word.x) + lastchr.width;			
		}
		return word.str;
	}

	/**
	 * Releases everything by calling finalize directly; if finalize runs again later, inited stops
	 * a second uninitialize.
	 */
	public void closeOCR() {
		finalize();
	}
	
	/*
	 * wait until done compiling the OCR, and update the progress bar
	 */
	private int waitUntilDone(HIMG ImgObj, int spageper, int epageper) {
		// Polls every 500 ms; mode 2 returns the status and the loop repeats while it is
		// 0x7000001B, and a mode 3 value from 1 to 99 is mapped into the page span (span 25–50,
		// value 40 gives 35). The final status is returned for the caller's check.
		int error;
		do {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignore) {
			}
			error = Engine.Img_OCR(ImgObj, 0, 0, 2);
			int val = Engine.Img_OCR(ImgObj, 0, 0, 3);
			if (val > 0 && val < 100)
				updatePer((int) ((val/100.0)*(epageper-spageper))+spageper);
		} while (error == 0x7000001B);

		return error;
	}

	private void updatePer(int i) {
		if (progressBar != null)
			progressBar.setValue(i);
	}
	
	/*
	 * get rid of OCR objects that are no longer in use
	 */
	@Override
	public void finalize() {
		// Handles are released before the engine is uninitialized; fos is nulled so a repeat call
		// does not close it twice.
		if (ImgObj.GetValue() != 0)
			Engine.Img_Destroy(ImgObj);
		if (OcrObj.GetValue() != 0)
			Engine.Ocr_Destroy(OcrObj);
		if (CfgObj.GetValue() != 0)
			Engine.Cfg_Destroy(CfgObj);
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException ignore) {
			}
			fos = null;
		}
		if (inited) {
			Engine.Engine_Uninitialize();
			inited = false;
		}
	}

	private void savetext(String s) {
		// Writes only while the debug log is open; bytes use the platform default charset, and
		// write errors are ignored.
		if (fos != null)
			try {
				fos.write(s.getBytes());
			} catch (IOException ignore) {
			}
	}
	
	/**
	 * Rounds half up for non-negative values; for example 100 × 25/6 = 416.67 becomes 417.
	 */
	private static int toDPI(float scale, float pt) {
		return (int)((pt*scale)+0.5);
	}
}
