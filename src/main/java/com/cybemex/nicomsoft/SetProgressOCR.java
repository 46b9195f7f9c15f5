/*
 * Callback that implementers use to receive an integer progress value through bkSetProgress.
 */
package com.cybemex.nicomsoft;

public interface SetProgressOCR {
	public void bkSetProgress(int val);
}
