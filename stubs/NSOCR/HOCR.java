// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** Handle of a recogniser object. */
public class HOCR extends NSHandle {
}
