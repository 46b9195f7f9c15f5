// Stand-in for the NSOCR engine, which hands the recognition to Tesseract.
package NSOCR;

/** Handle of a configuration object. */
public class HCFG extends NSHandle {
}
