package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's recognizer options (ML Kit is not served here): each names the tesseract language that reads its script. */
public interface TextRecognizerOptionsInterface {
    /**
     * ML Kit's own options interface has no such method.
     */
    String getTesseractLanguage();
}
