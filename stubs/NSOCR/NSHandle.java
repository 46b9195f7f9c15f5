// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/**
 * An engine object's handle: 0 for no object; create calls set it, destroy calls set it back to 0.
 */
public abstract class NSHandle {
	int value;

	public int GetValue() {
		return value;
	}
}
