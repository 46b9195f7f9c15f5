/*
 * Builds one NicomOCR from empty, null and zero arguments, and reports a version string.
 */
package com.cybemex.nicomsoft;

import java.util.ArrayList;

public class Main {

	public static void main(String[] args) {
	
		new NicomOCR("", new ArrayList(), null, 0f, 0,true,false);
	}

	/**
	 * Public and non-final, so any caller can change what OCRVersion returns.
	 */
	public static String ver="3.0";
	
	public static String OCRVersion() {
		return ver;
	}

}
