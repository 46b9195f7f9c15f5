// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** Handle of a document object. */
public class HSVR extends NSHandle {
}
