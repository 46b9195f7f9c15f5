package com.cybemex.nicomsoft;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Word from OCR output, with its position, size and characters.
 * Words sort by page, then line position, then x.
 */
public class WordOCR implements Comparable<Object>,Comparator<Object>, Cloneable {
	public String str;
	public int pagenum;
	public int quality;
	public boolean dict;
	public int linenum;
	public float liney;
	public float x,y, height, width, fontsize;
	public boolean bold;
	
	public ArrayList<CharOCR> chars= new ArrayList<CharOCR>();
	public class CharOCR {
		public String str;
		public float x,y,height,width;
		public CharOCR(String str,float x,float y,float height,float width) {
			this.str=str;
			this.x=x;
			this.y=y;
			this.width=width;
			this.height=height;
		}
		@Override
		public String toString() {
			return "CharOCR "+str+" at "+df1.format(x)+", "+df1.format(y)+
					" size "+df1.format(height)+", width "+df1.format(width);
		}
	}
	
	public WordOCR(String str, float x, float y, float liney, float height, float width, float fontsize, boolean bold, int quality, boolean dict,
			int pagenum, int block, int linenum) {
		super();
		this.str = str;
		this.x = x;
		this.y = y;
		this.liney = liney;
		this.fontsize = fontsize;
		this.width = width;
		this.height = height;
		this.bold = bold;
		this.dict = dict;
		this.pagenum = pagenum;
		this.quality = quality;
		// Page-wide line key: page 2, block 3, line 4 gives 2304; keys stay distinct only while
		// block < 10 and line < 100.
		this.linenum = pagenum*1000+block*100+linenum; // all blocks and lines on same page
	}
	
	@Override
	public int compareTo(Object arg0) {
		return compare(this,arg0);
	}

	/**
	 * Orders by page, then liney, then x; linenum and y are ignored, so words with equal keys
	 * compare as 0.
	 */
	public int compare(Object a1, Object a2) {
		int cmp=Integer.compare(((WordOCR)a1).pagenum, ((WordOCR)a2).pagenum);
		if (cmp!=0) return cmp;
		cmp=Float.compare(((WordOCR)a1).liney, ((WordOCR)a2).liney);
		if (cmp!=0) return cmp;
		cmp=Float.compare(((WordOCR)a1).x, ((WordOCR)a2).x);
		return cmp;
	}

	@Override
	public WordOCR clone() {
		WordOCR clone=null;
		try {
			// Shallow copy: the clone shares the chars list and its CharOCR objects with this
			// word.
			clone = (WordOCR) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return clone;
	}
	
	/**
	 * Describes the word, for debugging.
	 */
	@Override
	public String toString() {
		return "WordOCR "+str+" at "+df1.format(x)+", "+df1.format(y)+
				" size "+df1.format(fontsize)+", width "+df1.format(width);
	}

	/** Split word at pos, dropping the character there; this word keeps the part
	 * before and the returned word holds the part after.
	 */
	public WordOCR split(int pos) {
		WordOCR nword=null;
		try {
			nword=(WordOCR) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Needs 0 < pos < str.length()-1, with chars matching str one to one, else substring or
		// get throws.
		nword.str=str.substring(pos+1);
		str=str.substring(0,pos);
		nword.chars=new ArrayList<>(chars.subList(pos+1,chars.size()));
		chars=new ArrayList<>(chars.subList(0,pos));
		nword.x=nword.chars.get(0).x;
		nword.width=width-(nword.x-x);
		CharOCR lastchr=chars.get(chars.size()-1);
		width=(lastchr.x-x)+lastchr.width;
		return nword;
	}

	/** Append string and word into this word.
	 */
	public String join(WordOCR nword, String insert) {
		// The inserted text gets a CharOCR spanning the gap up to nword's left edge; nword's
		// CharOCRs become shared with this word.
		chars.add(new CharOCR(insert,x+width,y,height,nword.x-(x+width)));
		chars.addAll(nword.chars);
		width=nword.x+nword.width-x;
		str+=insert+nword.str;
		return str;
	}

	/** Insert text at a position rindex from end of string, keeping same width
	 */
	public String insertchar(int rindex, String insert) {
		str=str.substring(0,str.length()-rindex)+insert+
				str.substring(str.length()-rindex);
		ArrayList<CharOCR> nchars=new ArrayList<>(chars.subList(0, chars.size()-rindex));
		ArrayList<CharOCR> echars=new ArrayList<>(chars.subList(chars.size()-rindex, chars.size()));
		// Width 60 and new length 6 give delta 1: both neighbours shrink by 1 and the new char
		// takes 2, so total width is unchanged; needs 1 <= rindex < chars.size().
		float delta=width/str.length()/10;
		nchars.get(nchars.size()-1).width-=delta;
		nchars.add(new CharOCR(insert,echars.get(0).x-delta,y,height,2*delta));
		echars.get(0).x+=delta;
		echars.get(0).width-=delta;
		nchars.addAll(echars);
		chars=nchars;
		return str;
	}
	
	static DecimalFormat df1 = new DecimalFormat("##0.0");
	static DecimalFormat df3 = new DecimalFormat("##0.000");
}
