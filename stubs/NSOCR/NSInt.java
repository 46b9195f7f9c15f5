// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** An int that an engine call sets. */
public class NSInt {
	int value;

	public NSInt(int value) {
		this.value = value;
	}

	public int GetValue() {
		return value;
	}
}
