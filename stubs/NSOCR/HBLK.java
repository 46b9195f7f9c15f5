// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** Handle of a block object. */
public class HBLK extends NSHandle {
}
