// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** Handle of a image object. */
public class HIMG extends NSHandle {
}
