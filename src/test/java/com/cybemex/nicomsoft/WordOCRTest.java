/*
 * Tests how WordOCR splits, joins, inserts into and sorts words that are built by hand, with no
 * image or engine involved. Each check compares the word's string, its character list, and the
 * positions and widths that the edit recomputes.
 */
package com.cybemex.nicomsoft;

import static com.cybemex.nicomsoft.NicomOCRTest.chars;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WordOCRTest {

	/** A word on page 0 with a character 10 wide every 10 points from x. */
	static WordOCR word(String str, float x) {
		// The word width is 10 per character, which matches the characters added below.
		WordOCR w = new WordOCR(str, x, 5, 5, 12, 10*str.length(), 12, false, 90, true, 0, 0, 0);
		for (int i = 0; i < str.length(); i++)
			w.chars.add(w.new CharOCR(str.substring(i, i+1), x+10*i, 5, 12, 10));
		return w;
	}

	@Test
	void splitDropsTheCharAndDividesTheWidth() {
		WordOCR w = word("ab-cd", 100);
		// The '-' at index 2 is dropped. The first part keeps x 100 and width 20, and the second
		// part starts at 100 + 3*10 = 130 with width 20.
		WordOCR after = w.split(2);
		assertEquals("ab", w.str);
		assertEquals("ab", chars(w));
		assertEquals(20, w.width);
		assertEquals("cd", after.str);
		assertEquals("cd", chars(after));
		assertEquals(130, after.x);
		assertEquals(20, after.width);
	}

	@Test
	void joinSpansTheGapWithTheInsertedText() {
		WordOCR w = word("ab", 100);
		// The gap from 120 to 130 is taken by the inserted "-", which gets x 120 and width 10, so
		// the joined word spans 50.
		assertEquals("ab-cd", w.join(word("cd", 130), "-"));
		assertEquals("ab-cd", chars(w));
		assertEquals(120, w.chars.get(2).x);
		assertEquals(10, w.chars.get(2).width);
		assertEquals(50, w.width);
	}

	@Test
	void insertcharKeepsTheWidth() {
		WordOCR w = word("abcde", 100);
		assertEquals("abcXde", w.insertchar(2, "X"));
		assertEquals("abcXde", chars(w));
		// The six characters now share the width of 50, and the slack 50/6/10 is about 0.833. "X"
		// is centred on the old boundary at 130 with width 2*delta.
		float delta = 50/6f/10;
		assertEquals(130-delta, w.chars.get(3).x, 1e-4);
		assertEquals(2*delta, w.chars.get(3).width, 1e-4);
		assertEquals(130+delta, w.chars.get(4).x, 1e-4);
		float sum = 0;
		for (WordOCR.CharOCR c : w.chars)
			sum += c.width;
		assertEquals(50, sum, 1e-4);
	}

	@Test
	void sortsByPageThenLineThenX() {
		WordOCR first = word("a", 300), second = word("b", 100), third = word("c", 50), fourth = word("d", 10);
		second.liney = 20;
		third.liney = 20;
		third.x = 200;
		fourth.pagenum = 1;
		List<WordOCR> words = new ArrayList<>(List.of(fourth, third, second, first));
		// The order is by page, then by liney, then by x. "a" has liney 0, "b" comes before "c" on
		// x (100 against 200), and "d" is on page 1.
		Collections.sort(words);
		assertEquals(List.of(first, second, third, fourth), words);
	}
}
